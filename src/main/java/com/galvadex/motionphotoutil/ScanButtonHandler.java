/*
 * Toggles scanning on the shared scanner. One press starts or resumes it and the next press pauses
 * it, and the button text shows which state it is in.
 */
package com.galvadex.motionphotoutil;

import javafx.event.Event;
import javafx.event.EventHandler;

final class ScanButtonHandler implements EventHandler {

    private MotionPhotoUtil util;

    ScanButtonHandler(MotionPhotoUtil util) {
        this.util = util;
    }

    @Override
    public final void handle(Event event) {
        if (!MotionPhotoUtil.scanning) {
            MotionPhotoUtil.scanning = true;
            Controls.scanButton.setText("|| Scan Images");
            // If startOrResume returns false, a new scanner over the current file entries replaces
            // the old one and is started.
            if (!MotionPhotoUtil.scanThread.startOrResume()) {
                MotionPhotoUtil.scanThread = new MotionPhotoScanner(
                    MotionPhotoUtil.fileEntries);
                MotionPhotoUtil.scanThread.startOrResume();
            }
        } else {
            MotionPhotoUtil.scanning = false;
            Controls.scanButton.setText(">  Scan Images");
            MotionPhotoUtil.scanThread.pause();
        }
    }
}
