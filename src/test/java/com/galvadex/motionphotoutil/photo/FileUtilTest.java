/*
 * Tests FileUtil's search for a four-character box name from a start offset, and its choice of a
 * free numbered file name, using files in a JUnit temporary directory.
 */
package com.galvadex.motionphotoutil.photo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilTest {

    @TempDir
    File dir;

    @Test
    void boxOffsetIsTheFirstAtOrAfterTheStart() throws Exception {
        File file = new File(dir, "a.bin");
        // The name occurs at offsets 0 and 6 in this 12-byte text, so a start of 1 finds 6 and a
        // start of 7 finds none, giving -1.
        Files.writeString(file.toPath(), "ftyp..ftyp..");
        assertEquals(0, FileUtil.findBoxOffset(file, "ftyp", 0));
        assertEquals(6, FileUtil.findBoxOffset(file, "ftyp", 1));
        assertEquals(-1, FileUtil.findBoxOffset(file, "ftyp", 7));
    }

    @Test
    void uniqueFileNeverTakesAnExistingName() throws Exception {
        Files.writeString(new File(dir, "exportedList.txt").toPath(), "kept");
        // The taken base name moves numbering to 1. The second call can get 2 only if the first
        // call left its file in the directory.
        assertEquals("exportedList1.txt", FileUtil.createUniqueFile(dir, "exportedList", "txt").getName());
        assertEquals("exportedList2.txt", FileUtil.createUniqueFile(dir, "exportedList", "txt").getName());
        assertEquals("kept", Files.readString(new File(dir, "exportedList.txt").toPath()));
    }
}
