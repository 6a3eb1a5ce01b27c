package com.galvadex.motionphotoutil;

/**
 * Static export counters shared by handlers; exportCount is rebuilt from baseCount.
 */
final class ExportState {

    static boolean running = false;
    static int baseCount = 0;
    static int exportCount = 0;
}
