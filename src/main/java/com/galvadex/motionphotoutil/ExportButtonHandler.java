/*
 * Toggles exporting. One press starts or resumes the shared scanner in export mode and disables
 * the scan button. The next press pauses the scanner and enables the scan button again.
 */
package com.galvadex.motionphotoutil;

import javafx.event.Event;
import javafx.event.EventHandler;

final class ExportButtonHandler implements EventHandler {

    private MotionPhotoUtil util;

    ExportButtonHandler(MotionPhotoUtil util) {
        this.util = util;
    }

    @Override
    public final void handle(Event event) {
        if (!MotionPhotoUtil.exporting) {
            MotionPhotoUtil.exporting = true;
            Controls.exportButton.setText("|| Export Images");
            // Exporting also marks scanning as active, and the scan button is disabled so the user
            // can't toggle scanning by itself while an export runs.
            MotionPhotoUtil.scanning = true;
            Controls.scanButton.setDisable(MotionPhotoUtil.scanning);
            Controls.scanButton.setText("|| Scan Images");
            MotionPhotoUtil.scanThread.setExportMode(MotionPhotoUtil.exporting);
            // If startOrResume returns false, a new scanner is built over the current file
            // entries. Export mode has to be set again on the new scanner before it starts.
            if (!MotionPhotoUtil.scanThread.startOrResume()) {
                MotionPhotoUtil.scanThread = new MotionPhotoScanner(
                    MotionPhotoUtil.fileEntries);
                MotionPhotoUtil.scanThread.setExportMode(MotionPhotoUtil.exporting);
                MotionPhotoUtil.scanThread.startOrResume();
            }
        } else {
            MotionPhotoUtil.exporting = false;
            Controls.exportButton.setText(">  Export Images");
            // Export mode is switched off and scanning is reset before the pause, so both buttons
            // show the stopped state.
            MotionPhotoUtil.scanThread.setExportMode(MotionPhotoUtil.exporting);
            MotionPhotoUtil.scanning = false;
            Controls.scanButton.setDisable(MotionPhotoUtil.scanning);
            Controls.scanButton.setText(">  Scan Images");
            MotionPhotoUtil.scanThread.pause();
        }
    }
}
