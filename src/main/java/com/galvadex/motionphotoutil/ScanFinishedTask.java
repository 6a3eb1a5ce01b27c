/*
 * Posted by the scanner to the JavaFX thread when its loop ends unstopped; reports export or scan
 * completion according to the scanner's export mode.
 */
package com.galvadex.motionphotoutil;

final class ScanFinishedTask implements Runnable {
	private MotionPhotoScanner scanner;
	
	ScanFinishedTask(MotionPhotoScanner scanner){
		this.scanner = scanner;
	}

	@Override
	public final void run() {
		if (scanner.exportMode) {
			MotionPhotoUtil.onExportComplete();
			return;
		}
		MotionPhotoUtil.onScanComplete();
	}

}
