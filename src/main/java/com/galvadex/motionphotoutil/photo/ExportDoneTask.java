/*
 * Runnable posted to the JavaFX thread after an export. It adds the image file name and then the
 * video file name to the status messages.
 */
package com.galvadex.motionphotoutil.photo;

import com.galvadex.motionphotoutil.MotionPhotoUtil;

import java.io.File;

final class ExportDoneTask implements Runnable {

    private MotionPhotoFile owner;
    private File imageFile;
    private File videoFile;

    ExportDoneTask(MotionPhotoFile owner, File imageFile, File videoFile) {
        this.owner = owner;
        this.imageFile = imageFile;
        this.videoFile = videoFile;
    }

    @Override
    public final void run() {
        MotionPhotoUtil.addStatusMessage(imageFile.getName());
        MotionPhotoUtil.addStatusMessage(videoFile.getName());
    }
}
