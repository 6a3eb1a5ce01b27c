/*
 * Rebuilds the export count from the base count plus the scanner's split total, and shows the
 * donate dialog with that number.
 */
package com.galvadex.motionphotoutil;

import javafx.event.Event;
import javafx.event.EventHandler;

final class ExportCountHandler implements EventHandler {

    @Override
    public final void handle(Event event) {
        ExportState.exportCount = ExportState.baseCount + MotionPhotoScanner.totalSplit;
        MotionPhotoUtil.showDonateDialog(ExportState.exportCount);
    }
}
