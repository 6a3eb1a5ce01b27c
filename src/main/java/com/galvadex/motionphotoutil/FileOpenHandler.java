/*
 * Opens a subfolder when its Text label is clicked, by resolving the label's text against the
 * current working directory. Events from any other source are ignored.
 */
package com.galvadex.motionphotoutil;

import java.io.File;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.text.Text;

final class FileOpenHandler implements EventHandler {

    @Override
    public final void handle(Event event) {
        Object source;
        if ((source = event.getSource()) instanceof Text) {
            Text text = (Text) source;
            File newDir = new File(MotionPhotoUtil.workingDir, text.getText());
            MotionPhotoUtil.changeDirectory(newDir);
        }
    }
}
