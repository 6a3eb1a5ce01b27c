/*
 * Keeps a JPEG's EXIF as an in-memory output set that the constructor builds once. setTag edits
 * that set, getTag and hasTag read it, and nothing reaches the file until save rewrites it. A tag
 * name is resolved by searching the baseline, EXIF and GPS tag sets in that order, and the index
 * of the first set that knows the name picks the matching directory. Values cross the API as text
 * and are turned into raw field bytes, and back, in the output set's byte order. XMP is read
 * straight from the file, so it shows the saved state and not pending edits.
 */
package com.galvadex.motionphotoutil.photo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.ExifGPSTagSet;
import javax.imageio.plugins.tiff.ExifTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.plugins.tiff.TIFFTagSet;

import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.constants.TiffDirectoryConstants;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.fieldtypes.AbstractFieldType;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputField;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;

/**
 * Reads and changes the EXIF tags of a JPEG by their EXIF 2.2 names, and reads its XMP ("Xmp").
 * Values are text: ASCII tags as they are, numbers separated by ", ", rationals as "n/d".
 */
final class ExifEditor {

    /**
     * Where each name is looked up, and the directory its tags live in.
     */
    private static final TIFFTagSet[] tagSets = {BaselineTIFFTagSet.getInstance(),
        ExifTIFFTagSet.getInstance(), ExifGPSTagSet.getInstance()};
    /**
     * Parallel to tagSets: entry i is the directory type that holds the tags of set i, and
     * findField looks it up by that shared index.
     */
    private static final int[] directoryTypes = {TiffDirectoryConstants.DIRECTORY_TYPE_ROOT,
        TiffDirectoryConstants.DIRECTORY_TYPE_EXIF, TiffDirectoryConstants.DIRECTORY_TYPE_GPS};

    private File file;
    /**
     * Holds every pending change. It starts from the file's EXIF, or empty when the file is not a
     * JPEG or carries no EXIF.
     */
    private TiffOutputSet outputSet;

    ExifEditor(File file) throws IOException {
        this.file = file;
        ImageMetadata metadata = Imaging.getMetadata(file);
        TiffImageMetadata exif = null;
        // Only JPEG metadata yields EXIF here, so any other format starts from an empty set, as a
        // JPEG without EXIF does, and setTag fills it.
        if (metadata instanceof JpegImageMetadata) {
            exif = ((JpegImageMetadata) metadata).getExif();
        }
        this.outputSet = exif == null ? new TiffOutputSet() : exif.getOutputSet();
    }

    ExifEditor(String path) throws IOException {
        this(new File(path));
    }

    /**
     * Looks only at the in-memory set, so it sees tags added by setTag before save.
     */
    final boolean hasTag(String name) {
        return findField(name) != null;
    }

    /**
     * @return the tag's value, the XMP packet for "Xmp", or null when the file has neither
     */
    final String getTag(String name) throws IOException {
        if ("Xmp".equals(name)) {
            // Read from the file on disk, so unsaved edits made through setTag don't show here.
            return Imaging.getXmpXml(file);
        }
        TiffOutputField field = findField(name);
        if (field == null) {
            return null;
        }
        int type = field.abstractFieldType.getType();
        byte[] data = field.getData();
        if (type == TIFFTag.TIFF_ASCII) {
            // only the closing NUL is dropped, so the bytes come back as they were
            int end = data.length > 0 && data[data.length - 1] == 0 ? data.length - 1 : data.length;
            // ISO-8859-1 maps each byte to one char and back, matching the encoding setTag uses
            // for ASCII values.
            return new String(data, 0, end, StandardCharsets.ISO_8859_1);
        }
        // Bytes per value: 1, 2 or 4, or 8 for a rational, which the loop below reads as two
        // 4-byte halves.
        int size = field.abstractFieldType.getSize();
        boolean signed = isSigned(type);
        // The order must match the output set's, which encode also writes with, or multi-byte
        // numbers would read back with their bytes swapped.
        ByteBuffer buffer = ByteBuffer.wrap(data).order(outputSet.byteOrder);
        StringBuilder value = new StringBuilder();
        // Each of count values is read in turn. A rational is numerator then denominator, so a GPS
        // field with count 3 comes back as "37/1, 25/1, 1234/100".
        for (int i = 0; i < field.count; i++) {
            if (i > 0) {
                value.append(", ");
            }
            if (size == 8) {
                value.append(readNumber(buffer, 4, signed)).append('/').append(readNumber(buffer, 4, signed));
            } else {
                value.append(readNumber(buffer, size, signed));
            }
        }
        return value.toString();
    }

    /**
     * Changes the tag in memory. The value is stored in the first type the tag allows that can
     * hold it, else as ASCII text.
     */
    final void setTag(String name, String value) throws IOException {
        // An unknown name changes nothing and raises no error.
        int set = findSet(name);
        if (set < 0) {
            return;
        }
        TIFFTag info = tagSets[set].getTag(name);
        int type = TIFFTag.TIFF_ASCII;
        // ASCII is the fallback: the text plus its closing NUL, so "N" becomes 2 bytes with count
        // 2.
        byte[] data = (value + "\0").getBytes(StandardCharsets.ISO_8859_1);
        int count = data.length;
        // Tries the types in numeric order: BYTE, SHORT, LONG, RATIONAL, SBYTE, UNDEFINED, SSHORT,
        // SLONG, SRATIONAL. It skips ASCII and any type the tag does not allow, and the first that
        // encodes wins. For example, a tag allowing SHORT and LONG that is given "70000" fails
        // SHORT's 65535 ceiling and lands in LONG.
        for (int t = TIFFTag.TIFF_BYTE; t <= TIFFTag.TIFF_SRATIONAL; t++) {
            if (t != TIFFTag.TIFF_ASCII && info.isDataTypeOK(t)) {
                // Text such as "Cam Co" makes Long.parseLong throw NumberFormatException, a
                // subclass of IllegalArgumentException, so it is caught here and the value falls
                // through to ASCII.
                try {
                    data = encode(t, value);
                    type = t;
                    // One value per comma-separated item, the same split that encode uses, so
                    // "1/120" counts as 1.
                    count = value.split(",").length;
                    break;
                } catch (IllegalArgumentException ex) {
                    // the value does not fit this type, try the next
                }
            }
        }
        TiffOutputDirectory dir;
        // The index follows tagSets: 0 is the root directory, 1 is EXIF and 2 is GPS, each created
        // on first use.
        if (set == 0) {
            dir = outputSet.getOrCreateRootDirectory();
        } else if (set == 1) {
            dir = outputSet.getOrCreateExifDirectory();
        } else {
            dir = outputSet.getOrCreateGpsDirectory();
        }
        // Removing first leaves a single field per tag number, so setting a tag again replaces its
        // old value.
        dir.removeField(info.getNumber());
        dir.add(new TiffOutputField(info.getNumber(), TiffTagConstants.TIFF_TAG_UNKNOWN,
            AbstractFieldType.getFieldType(type), count, data));
    }

    /**
     * Writes the changed tags into the file in place; the image data is kept as it is.
     */
    final void save() throws IOException {
        // The output is built in memory first, because opening the file for output would truncate
        // it before the rewriter has read it.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new ExifRewriter().updateExifMetadataLossless(file, out, outputSet);
        Files.write(file.toPath(), out.toByteArray());
    }

    /**
     * The first set that knows the name wins, so a name found in several sets resolves to the
     * earliest.
     */
    private static int findSet(String name) {
        for (int i = 0; i < tagSets.length; i++) {
            if (tagSets[i].getTag(name) != null) {
                return i;
            }
        }
        return -1;
    }

    private TiffOutputField findField(String name) {
        int set = findSet(name);
        if (set < 0) {
            return null;
        }
        TiffOutputDirectory dir = outputSet.findDirectory(directoryTypes[set]);
        // Null when the directory does not exist yet or does not hold the tag.
        return dir == null ? null : dir.findField(tagSets[set].getTag(name).getNumber());
    }

    private static boolean isSigned(int type) {
        return type == TIFFTag.TIFF_SBYTE || type == TIFFTag.TIFF_SSHORT
            || type == TIFFTag.TIFF_SLONG || type == TIFFTag.TIFF_SRATIONAL;
    }

    /**
     * Reads size bytes and advances the buffer. Unsigned values are masked, so a byte 0xFF reads
     * as 255 rather than -1, and a 4-byte unsigned value up to 4294967295 still fits in the long.
     */
    private static long readNumber(ByteBuffer buffer, int size, boolean signed) {
        if (size == 1) {
            return signed ? buffer.get() : buffer.get() & 0xFF;
        }
        if (size == 2) {
            return signed ? buffer.getShort() : buffer.getShort() & 0xFFFF;
        }
        return signed ? buffer.getInt() : buffer.getInt() & 0xFFFFFFFFL;
    }

    /**
     * @throws IllegalArgumentException when the value is not a list of numbers of that type
     */
    private byte[] encode(int type, String value) {
        boolean rational = type == TIFFTag.TIFF_RATIONAL || type == TIFFTag.TIFF_SRATIONAL;
        int size = TIFFTag.getSizeOfType(type);
        boolean signed = isSigned(type);
        String[] items = value.split(",");
        // Rationals have size 8, so each item gets room for its two 4-byte halves.
        ByteBuffer buffer = ByteBuffer.allocate(items.length * size).order(outputSet.byteOrder);
        for (String item : items) {
            String[] parts = item.trim().split("/");
            // A rational needs exactly one "/" and a plain number none, so "1/120" fails here
            // against SHORT and the caller moves on.
            if (parts.length != (rational ? 2 : 1)) {
                throw new IllegalArgumentException(item);
            }
            for (String part : parts) {
                writeNumber(buffer, rational ? 4 : size, signed, Long.parseLong(part));
            }
        }
        return buffer.array();
    }

    private static void writeNumber(ByteBuffer buffer, int size, boolean signed, long number) {
        // For size 2 the range is 0..65535 unsigned or -32768..32767 signed. An out-of-range
        // number throws so setTag can try the next type. The check must come before the casts
        // below, which keep only the low bytes.
        long bits = 8L * size;
        long min = signed ? -(1L << (bits - 1)) : 0;
        long max = signed ? (1L << (bits - 1)) - 1 : (1L << bits) - 1;
        if (number < min || number > max) {
            throw new IllegalArgumentException(Long.toString(number));
        }
        if (size == 1) {
            buffer.put((byte) number);
        } else if (size == 2) {
            buffer.putShort((short) number);
        } else {
            buffer.putInt((int) number);
        }
    }
}
