package com.galvadex.motionphotoutil;

/*
 * Entry point used when JavaFX is not working; only prints a notice.
 */
public class NoJavaFXFallback {
    /**
     * Prints a notice only. No window is opened and arguments are ignored.
     */
    public static void main(String[] args) {
       System.out.println("Fallback Class executed.  JavaFX not working properly. Note this app works best with Java 8.");
    }
}
