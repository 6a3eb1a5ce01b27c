/*
 * Opens the donate page in the system browser on a background thread, and updates the shared
 * export count after the browser call returns.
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

final class DonateLinkHandler implements EventHandler {

    @Override
    public final void handle(Event event) {
        // Desktop would wait forever for the GTK lock that the JavaFX thread holds.
        new Thread(() -> {
            try {
                URI uri;
                uri = new URI("https://www.vendor.example/motionphotoutility/donate.html");
                Desktop.getDesktop().browse(uri);
                // The count is rebuilt from the base count plus the scanner's split total, then
                // raised by 1000. This runs only when browse did not throw.
                ExportState.exportCount = ExportState.baseCount + MotionPhotoScanner.totalSplit;
                ExportState.exportCount += 1000;
            } catch (URISyntaxException ex) {
                // Both failures are only logged at INFO level, and the export count is left
                // unchanged.
                Logger.getLogger(MotionPhotoUtil.class.getName()).log(Level.INFO,
                    "can't resolve donate URI, internet connection down...", ex);
            } catch (IOException ex) {
                Logger.getLogger(MotionPhotoUtil.class.getName()).log(Level.INFO,
                    "Desktop caused IOE on open URL", ex);
            }
        }).start();
    }
}
