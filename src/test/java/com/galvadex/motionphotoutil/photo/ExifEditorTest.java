/*
 * Writes seven tags one at a time onto a plain fixture JPEG through the MotionPhotos helpers,
 * covering ASCII text, small and large integers, rationals and GPS fields. It then reads them all
 * back, expecting the same text, and checks the image still decodes at width 64.
 */
package com.galvadex.motionphotoutil.photo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExifEditorTest {

    @TempDir
    File dir;

    @Test
    void textIntegerAndRationalTagsSurviveSave() throws Exception {
        File file = MotionPhotos.jpeg(dir, "a.jpg", null, new byte[0]);
        // The fresh fixture has no Orientation, so reading it back later proves the write.
        assertFalse(new ExifEditor(file).hasTag("Orientation"));
        String[] names = {"Make", "Orientation", "ISOSpeedRatings", "PixelXDimension", "ExposureTime", "GPSLatitude", "GPSLatitudeRef"};
        List<String> values = List.of("Cam Co", "6", "100", "70000", "1/120", "37/1, 25/1, 1234/100", "N");
        for (int i = 0; i < names.length; i++) {
            MotionPhotos.setTags(file, names[i], values.get(i));
        }
        assertEquals(values, MotionPhotos.getTags(file, names));
        assertEquals(64, ImageIO.read(file).getWidth());
    }
}
