/*
 * Lets the user pick a new working directory with the shared directory chooser, which opens at the
 * current working directory, and switches the application to the chosen folder.
 */
package com.galvadex.motionphotoutil;

import java.io.File;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.stage.Stage;

final class ChooseDirHandler implements EventHandler {

    private Stage stage;
    private MotionPhotoUtil util;

    ChooseDirHandler(MotionPhotoUtil util, Stage stage) {
        this.util = util;
        this.stage = stage;
    }

    @Override
    public final void handle(Event event) {
        Controls.dirChooser.setTitle("Choose Starting Image Dir");
        Controls.dirChooser.setInitialDirectory(MotionPhotoUtil.workingDir);
        // Show directory chooser dialog
        File file;
        file = Controls.dirChooser.showDialog(stage);
        // showDialog returns null when the dialog is cancelled, and the exists and isDirectory
        // checks keep a missing path or plain file away from changeDirectory.
        if (file != null && file.exists() && file.isDirectory()) {
            MotionPhotoUtil.changeDirectory(file);
        }
    }
}
