/*
 * Runnable posted to the JavaFX thread when an output folder is created, which adds the folder's
 * name to the split entries.
 */
package com.galvadex.motionphotoutil.photo;

import com.galvadex.motionphotoutil.MotionPhotoUtil;

import java.io.File;

final class FolderCreatedTask implements Runnable {

    private MotionPhotoFile owner;
    private File folder;

    FolderCreatedTask(MotionPhotoFile owner, File folder) {
        this.owner = owner;
        this.folder = folder;
    }

    @Override
    public final void run() {
        MotionPhotoUtil.addSplitEntry(folder.getName());
    }
}
