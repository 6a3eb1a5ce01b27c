/*
 * Opens the help page in the system browser on a separate thread. A URI or browser failure is
 * logged instead of being shown to the user.
 */
package com.galvadex.motionphotoutil;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.Event;
import javafx.event.EventHandler;

final class HelpLinkHandler implements EventHandler {

    @Override
    public final void handle(Event event) {
        // Desktop would wait forever for the GTK lock that the JavaFX thread holds.
        new Thread(() -> {
            try {
                URI uri;
                uri = new URI("https://www.vendor.example/motionphotoutility/index.html#help");
                Desktop.getDesktop().browse(uri);
            } catch (URISyntaxException ex) {
                // Both failures are logged at INFO level, and the click has no other effect.
                Logger.getLogger(MotionPhotoUtil.class.getName()).log(Level.INFO,
                    "can't resolve help URI, internet connection down...", ex);
            } catch (IOException ex) {
                Logger.getLogger(MotionPhotoUtil.class.getName()).log(Level.INFO,
                    "Desktop caused IOE on open URL", ex);
            }
        }).start();
    }
}
