/*
 * Tests how MotionPhotoParser reads a video length from XMP text: the video item's length plus its
 * padding, and no positive length when the XML is cut short.
 */
package com.galvadex.motionphotoutil.photo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MotionPhotoParserTest {

    @Test
    void videoItemLengthAddsItsPaddingAndIgnoresTheImageItem() throws Exception {
        MotionPhotoParser parser = new MotionPhotoParser();
        // The replace matches only the video item, since the image item's length is 0, so 3000 +
        // 59 = 3059.
        parser.parse(MotionPhotos.newXmp(3000).replace("Item:Length='3000'", "Item:Length='3000' Item:Padding='59'"));
        assertEquals(3059, parser.getVideoLength());
    }

    @Test
    void malformedXmpGivesNoLengthWithoutThrowing() throws Exception {
        MotionPhotoParser parser = new MotionPhotoParser();
        parser.parse("<x:xmpmeta xmlns:x='adobe:ns:meta/'><rdf:RDF");
        // Any length of 0 or below passes.
        assertTrue(parser.getVideoLength() <= 0);
    }
}
