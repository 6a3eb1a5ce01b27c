/*
 * Builds small motion-photo test files: XMP text in a container-directory form or a single
 * camera-attribute form, and a JPEG carrying that XMP with other bytes appended. setTags and
 * getTags then write and read tags on such a file through ExifEditor.
 */
package com.galvadex.motionphotoutil.photo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.imaging.formats.jpeg.xmp.JpegXmpRewriter;

/**
 * Makes small test images: a JPEG, optionally with XMP, with bytes appended after it.
 */
public final class MotionPhotos {

    /** An MP4 start: an ftyp box of brand isom, then a small mdat box. */
    public static final byte[] MP4 = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
        'i', 's', 'o', 'm', 'i', 's', 'o', '2', 0, 0, 0, 16, 'm', 'd', 'a', 't', 1, 2, 3, 4, 5, 6, 7, 8};

    /**
     * The primary image item has length 0 and padding 0, and the video item has no padding
     * attribute, so a length of 3000 yields the exact text Item:Length='3000' that the parser test
     * replaces.
     */
    public static String newXmp(int videoLength) {
        return "<x:xmpmeta xmlns:x='adobe:ns:meta/'><rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#'>"
            + "<rdf:Description xmlns:Container='http://ns.google.com/photos/1.0/container/'"
            + " xmlns:Item='http://ns.google.com/photos/1.0/container/item/'><Container:Directory><rdf:Seq>"
            + "<rdf:li rdf:parseType='Resource'><Container:Item Item:Mime='image/jpeg' Item:Semantic='Primary' Item:Length='0' Item:Padding='0'/></rdf:li>"
            + "<rdf:li rdf:parseType='Resource'><Container:Item Item:Mime='video/mp4' Item:Semantic='MotionPhoto' Item:Length='"
            + videoLength + "'/></rdf:li></rdf:Seq></Container:Directory></rdf:Description></rdf:RDF></x:xmpmeta>";
    }

    /**
     * Flags a micro video and gives its offset as one attribute, instead of listing items.
     */
    public static String oldXmp(int microVideoOffset) {
        return "<x:xmpmeta xmlns:x='adobe:ns:meta/'><rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#'>"
            + "<rdf:Description xmlns:GCamera='http://ns.google.com/photos/1.0/camera/' GCamera:MicroVideo='1'"
            + " GCamera:MicroVideoOffset='" + microVideoOffset + "'/></rdf:RDF></x:xmpmeta>";
    }

    /** Writes a 64x48 JPEG to dir/name, with the XMP when it is not null, and tail appended. */
    public static File jpeg(File dir, String name, String xmp, byte[] tail) throws IOException {
        File file = new File(dir, name);
        // ImageIO writes a plain all-black JPEG with no XMP, which the rewriter then reads.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
        if (xmp != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The new JPEG is built in memory from the file before the file is overwritten.
            new JpegXmpRewriter().updateXmpXml(file, out, xmp);
            Files.write(file.toPath(), out.toByteArray());
        }
        // Appended last, so the tail comes after the JPEG and its XMP.
        try (OutputStream out = Files.newOutputStream(file.toPath(), StandardOpenOption.APPEND)) {
            out.write(tail);
        }
        return file;
    }

    /** Sets each name's value, given as name, value, name, value, ..., and saves the file. */
    public static void setTags(File file, String... namesAndValues) throws IOException {
        // Edits reach the file only on save. With an odd argument count, the last name throws
        // ArrayIndexOutOfBoundsException before save.
        ExifEditor editor = new ExifEditor(file);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            editor.setTag(namesAndValues[i], namesAndValues[i + 1]);
        }
        editor.save();
    }

    /**
     * Gives one value per name, in order and including repeats, and saves nothing.
     */
    public static List<String> getTags(File file, String... names) throws IOException {
        ExifEditor editor = new ExifEditor(file);
        List<String> values = new ArrayList<>();
        for (String name : names) {
            values.add(editor.getTag(name));
        }
        return values;
    }
}
