package com.galvadex.motionphotoutil.photo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class FileUtil {

    private FileUtil() {
    }

    /**
     * Offset of the first occurrence of the four bytes of type at or after from, or -1 when there
     * is none or the file can't be read.
     */
    public static int findBoxOffset(File file, String type, int from) {
        byte[] pattern = type.getBytes(StandardCharsets.US_ASCII);
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            byte[] bytes = new byte[(int) (raf.length() - from)];
            raf.seek(from);
            raf.readFully(bytes);
            for (int i = 0; i + pattern.length <= bytes.length; i++) {
                int j = 0;
                while (j < pattern.length && bytes[i + j] == pattern[j]) {
                    j++;
                }
                if (j == pattern.length) {
                    return from + i;
                }
            }
        } catch (IOException ex) {
            Logger.getLogger(FileUtil.class.getName()).log(Level.WARNING, null, ex);
        }
        return -1;
    }

    /**
     * Copies the bytes of source from offset to its end into target.
     */
    static void extractVideo(File source, long offset, File target) throws IOException {
        try (InputStream in = new FileInputStream(source);
            OutputStream out = new FileOutputStream(target)) {
            in.skipNBytes(offset);
            in.transferTo(out);
        }
    }

    /**
     * Creates base.ext in dir, or base1.ext, base2.ext, ... when that name is taken. Never
     * overwrites.
     */
    public static File createUniqueFile(File dir, String base, String ext) throws IOException {
        File file = new File(dir, base + "." + ext);
        for (int i = 1; !file.createNewFile(); i++) {
            file = new File(dir, base + i + "." + ext);
        }
        return file;
    }
}
