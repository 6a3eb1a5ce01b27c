package com.galvadex.motionphotoutil;

import com.galvadex.motionphotoutil.photo.FileUtil;
import com.galvadex.motionphotoutil.photo.MotionPhotoFile;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;

/**
 * A single thread walks the shared entry list for both scanning and exporting. It cannot be
 * restarted once it has terminated.
 */
public final class MotionPhotoScanner extends Thread {
	private volatile boolean running = true;
	private List items;
	private volatile boolean paused = false;
	boolean exportMode = false; 
	private int index = 0;
	private File logFile = null;
	private int splitCount = 0;
	static int totalSplit = 0;
	private BufferedWriter writer;

    public MotionPhotoScanner(ArrayList items) {
    	this.items = items;
	}

    @Override
    public final void run() {

    	index = 0;
    	while(index<items.size() && running) {
    		// The monitor is held for one item at a time, so startOrResume and setExportMode wait
    		// for the current item only.
    		synchronized (this) {
    			if (paused) {
    				try {
						// This is a single wait, not a loop. After waking, the current item is
						// processed if still running.
						this.wait();
					} catch (InterruptedException e) {
						// We should not be interupting this thread
					}
    			}
    			if (running) {
    				Thread.yield();
    				MotionPhotoFile mpf = (MotionPhotoFile)items.get(index);
    				// Every item is checked, even in export mode.
    				mpf.isMotionPhoto();
    				if(exportMode && mpf.exportFiles()) {
    					// The log file is created on the first successful export, in that file's
    					// output folder. If creation fails, splitCount stays 0 and the next export
    					// tries again.
    					if (splitCount == 0) {
    						File outDir = mpf.getOutputDir();
    						try {
    							logFile = FileUtil.createUniqueFile(outDir, "exportedList", "txt");
    							FileOutputStream fos = new FileOutputStream(logFile);
    							writer = new BufferedWriter(new OutputStreamWriter(fos));
    							writer.append(mpf.getName());
    							writer.newLine();
    							splitCount++;
    						} catch (IOException e) {
    							Logger.getLogger(FileUtil.class.getName()).log(Level.WARNING, "problem creating split file log", e);
    						}
    					}
    					else {
    						try {
    							writer.append(mpf.getName());
								writer.newLine();
								splitCount++;
							} catch (IOException e) {
								Logger.getLogger(FileUtil.class.getName()).log(Level.WARNING, "problem creating split file log", e);
							}
    					}
    				}
    			}
    			index++;
    		}
    	}
    	// A log that ended with no entries is deleted.
    	if (writer != null) {
    		try {
    			try {
    				writer.flush();
    			} finally {
    				writer.close();
    			}
    			if (splitCount == 0 && logFile != null && logFile.exists())
    				logFile.delete();
    			logFile = null;
    		} catch (IOException ex) {
				Logger.getLogger(FileUtil.class.getName()).log(Level.FINE, "Flush and close buffer caused error", ex);
			}

    	}
    	// Wakes any thread waiting on this scanner.
    	synchronized (this) {
    		notify();
    	}
    	if(running) // If stopped then ignore the command to do gui stuff
    		Platform.runLater(new ScanFinishedTask(this));
    	// A static total across all scanner runs. stop() adds it to the saved count.
    	totalSplit += splitCount; // Cumulative count for this session
    }
    
    public final void stopScan() {
    	running = false;
    	startOrResume();
    }
    
    public final synchronized void setExportMode(boolean mode) {
    	if (exportMode == mode) {
    		return; // Already set
    	}
    	// Leaving export mode keeps the position. Entering it restarts at 0 so every file is
    	// revisited for export.
    	if (exportMode) {	// Leaving export mode, keep the current index
    		exportMode = mode;
    		return;
    	}
    	// The loop is ending, so nothing is reset and startOrResume returns false.
    	if (pastLastItem())
    		return;
    	// Enter export mode, change mode, and restart from index 0 all photo files
    	exportMode = mode;
    	index = 0;
    }

   public final synchronized boolean startOrResume() {
	   Thread.State ts = this.getState();

	   if (ts == Thread.State.TERMINATED || pastLastItem())
		   return false;
	   
	   // NEW starts the thread. Any other live state clears the pause and notifies.
	   if (ts == Thread.State.NEW)
		   start();
	   else {
		   paused = false;
		   notify();
	   }
	   
	   return true;
   }
   
   // A started loop whose index is past the last item is ending.
   private boolean pastLastItem() {
	   return getState() != Thread.State.NEW && index >= items.size();
   }
   
   public final void pause() {
	   // Takes effect at the next item, not mid-item.
	   paused = true;
   }
}
