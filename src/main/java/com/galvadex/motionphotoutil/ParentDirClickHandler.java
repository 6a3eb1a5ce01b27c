/*
 * Moves the working directory up one level when a Text label is clicked, and stays where it is at
 * the filesystem root.
 */
package com.galvadex.motionphotoutil;

import java.io.File;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.text.Text;

final class ParentDirClickHandler implements EventHandler {

    private MotionPhotoUtil util;

    ParentDirClickHandler(MotionPhotoUtil util) {
        this.util = util;
    }

    @Override
    public final void handle(Event event) {
        if (event.getSource() instanceof Text) {
            // The absolute form is needed because a one-part relative path such as "photos" has no
            // parent, which would look like the root.
            File workingDir = MotionPhotoUtil.workingDir.getAbsoluteFile();
            File parentDir = workingDir.getParentFile();
            if (parentDir == null) {
                System.out.println("you probably hit the root dir");
                return;
            } else {
                MotionPhotoUtil.changeDirectory(parentDir);
            }
        }
    }
}
