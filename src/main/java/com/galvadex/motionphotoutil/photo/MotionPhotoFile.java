package com.galvadex.motionphotoutil.photo;

import com.galvadex.motionphotoutil.MotionPhotoUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

import javax.imageio.ImageIO;

/**
 * One scanned image plus its list label. videoOffset caches the parse result: -1 means not yet
 * parsed, 0 means no valid video, and a positive value is the MP4 start.
 */
public class MotionPhotoFile {

    /**
     * Brand tags accepted as valid MP4 video in the ftyp box.
     */
    private static String[] ftypBrands = {
        "avc1", "iso2", "isom", "mmp4", "mp41", "mp42", "mp71",
        "msnv", "ndas", "ndsc", "ndsh", "ndsm", "ndsp", "ndss",
        "ndxc", "ndxh", "ndxm", "ndxp", "ndxs"};

    /**
     * Name of the output subfolder created beside each source file. It is static, so changing it
     * affects every instance.
     */
    public static String outputDirName = "out";

    private File file;
    private boolean isJpeg = false;
    private Text label;
    private long videoOffset;

    public static final Color blue = Color.BLUE;
    public static final Color green = Color.GREEN;
    public static final Color orange = Color.ORANGE;
    public static final Color red = Color.RED;

    /**
     * Matched as suffixes of the lower-cased name, so "IMG.JPG" qualifies.
     */
    private static final String[] jpegExtensions = {"jpg", "jpeg", "jpe"};

    /**
     * Repeated names are harmless, since the second pass finds the tag already present in the
     * destination.
     */
    private static final String[] exifTags = {"Artist",
        "BitsPerSample", "Compression", "Copyright", "DateTime",
        "ImageDescription", "ImageLength", "ImageWidth",
        "JPEGInterchangeFormat", "JPEGInterchangeFormatLength", "Make", "Model",
        "Orientation", "PhotometricInterpretation", "PlanarConfiguration",
        "PrimaryChromaticities", "ReferenceBlackWhite", "ResolutionUnit",
        "RowsPerStrip", "SamplesPerPixel", "Software", "StripByteCounts",
        "StripOffsets", "TransferFunction", "WhitePoint", "XResolution",
        "YCbCrCoefficients", "YCbCrPositioning", "YCbCrSubSampling",
        "YResolution", "ApertureValue", "BrightnessValue", "CFAPattern",
        "ColorSpace", "ComponentsConfiguration", "CompressedBitsPerPixel",
        "Contrast", "CustomRendered", "DateTimeDigitized", "DateTimeOriginal",
        "DeviceSettingDescription", "DigitalZoomRatio", "ExifVersion",
        "ExposureBiasValue", "ExposureIndex", "ExposureMode", "ExposureProgram",
        "ExposureTime", "FNumber", "FNumber", "FileSource", "Flash",
        "FlashEnergy", "FlashpixVersion", "FocalLength", "FocalLengthIn35mmFilm",
        "FocalPlaneResolutionUnit", "FocalPlaneXResolution", "FocalPlaneYResolution",
        "GainControl", "ISOSpeedRatings", "ISOSpeedRatings", "ImageUniqueID",
        "LightSource", "MakerNote", "MaxApertureValue", "MeteringMode",
        "NewSubfileType", "OECF", "OffsetTime", "OffsetTimeOriginal",
        "OffsetTimeDigitized", "PixelXDimension", "PixelYDimension", "RelatedSoundFile",
        "Saturation", "SceneCaptureType", "SceneType", "SensingMethod", "Sharpness",
        "ShutterSpeedValue", "SpatialFrequencyResponse", "SpectralSensitivity", "SubfileType",
        "SubSecTime", "SubSecTimeDigitized", "SubSecTimeDigitized", "SubSecTimeOriginal",
        "SubSecTimeOriginal", "SubjectArea", "SubjectDistance", "SubjectDistanceRange",
        "SubjectLocation", "UserComment", "WhiteBalance", "GPSAltitude",
        "GPSAltitudeRef", "GPSAreaInformation", "GPSDOP", "GPSDateStamp",
        "GPSDestBearing", "GPSDestBearingRef", "GPSDestDistance", "GPSDestDistanceRef",
        "GPSDestLatitude", "GPSDestLatitudeRef", "GPSDestLongitude", "GPSDestLongitudeRef",
        "GPSDifferential", "GPSImgDirection", "GPSImgDirectionRef", "GPSLatitude",
        "GPSLatitudeRef", "GPSLongitude", "GPSLongitudeRef", "GPSMapDatum",
        "GPSMeasureMode", "GPSProcessingMethod", "GPSSatellites", "GPSSpeed",
        "GPSSpeedRef", "GPSStatus", "GPSTimeStamp", "GPSTrack", "GPSTrackRef",
        "GPSVersionID", "DNGVersion", "DefaultCropSize"
    };

    private MotionPhotoFile() {
    }

    public MotionPhotoFile(File file, Text label) {
        String filename = file.getName();
        label.setText(filename);
        String lowerName = filename.toLowerCase();

        for (String ext : this.jpegExtensions) {
            if (lowerName.endsWith(ext)) {
                this.isJpeg = true;
                // Blue marks a JPEG that has not been parsed yet.
                label.setFill(blue);
                break;
            }
        }

        this.file = file;
        this.label = label;
        this.videoOffset = -1;
    }

    /**
     * Used only as the monitor in exportFiles. It must be set before any export, since
     * synchronizing on null throws NullPointerException.
     */
    private static Object util;

    /**
     * Set reference to the main instance, used as a lock when posting export
     * results to the UI.
     *
     * @param util reference to main instance
     */
    public static void setUtil(MotionPhotoUtil util) {
        MotionPhotoFile.util = util;
    }

    /**
     * Find out if this file is a jpeg by checking extension, read the video
     * length from the XMP data, and look for the start of the MP4 box inside
     * the image.
     *
     * @return true if this image is a motion photo and its video is a valid
     * MP4 file, false otherwise.
     */
    public final boolean isMotionPhoto() {

        // if file not an image, return false
        if (!this.isJpeg) {
            return false;
        }

        // if we haven't parsed the XMP yet, video offset will be -1
        if (this.videoOffset == -1) {
            // assume not a motion photo until parse says otherwise
            this.videoOffset = 0;

            // if no video length in XMP, update UI and give up
            int videoFileSize = getXmpVideoLength(file);
            if (videoFileSize <= 0) {
                synchronized (label) {
                    label.setFill(orange);
                }
                return false;
            }

            // if video would not fit in the file, return false and update UI
            long fileSize = this.file.length();
            // The video is assumed to sit at the end of the file. For example, a 5,000,000-byte
            // file with a 3,000,000-byte video gives a search start of 2,000,000.
            int maybeStart = (int) (fileSize - videoFileSize);
            // Zero or less means the claimed video is at least as large as the whole file.
            if (maybeStart <= 0) {
                synchronized (label) {
                    label.setFill(red);
                }
                return false;
            }

            // make sure we have a valid ftyp box where we think it should be...
            boolean hasFtyp = false;
            int ftypOffset = FileUtil.findBoxOffset(this.file, "ftyp", maybeStart);
            // An offset of 0 is treated the same as not found.
            if (ftypOffset > 0) {

                // check contents of ftyp box
                maybeStart = ftypOffset - 4;
                hasFtyp = isFtypBoxAt(this.file, maybeStart);
                if (hasFtyp) {
                    // cache offset and update UI
                    this.videoOffset = maybeStart;
                    synchronized (label) {
                        this.label.setFill(green);
                    }
                }
            }

            if (!hasFtyp) {
                // found XMP and start is inside the file,
                // but we didn't find a matching MP4 header
                // update UI but keep videoOffset at 0
                synchronized (label) {
                    this.label.setFill(orange);
                }
            }
        }

        // check if we parsed an ftyp header
        if (videoOffset == 0) {
            // parsed xmp, but didn't find video
            return false;
        }

        // Reached only when a nonzero start was cached by an earlier or current parse.
        return true;
    }

    /**
     * Extracts the .mp4 video, and metadata enriched jpeg from the source file.
     *
     * @return true if the missing target files were written without error,
     * false otherwise or if both already existed.
     */
    public final boolean exportFiles() {
        // give up if this isn't valid
        if (!this.isMotionPhoto()) {
            // This call may trigger the XMP parse. The later call is then answered from the cached
            // offset.
            return false;
        }

        // create output dir if it doesn't exist
        File out = this.getOutputDir();
        // The folder-created notice is posted only when the folder did not exist beforehand. The
        // mkdir result is not checked.
        if (!out.exists()) {
            out.mkdir();
            Platform.runLater(new FolderCreatedTask(this, out));
        }

        // get filename parts
        String fileName = file.getName();
        String lowerName = fileName.toLowerCase();
        // ".jpg" is searched first. Otherwise the name is cut at the last dot, and a name with no
        // dot is kept whole. For example, "PXL_1.MP.jpg" gives "PXL_1.MP" and "IMG_1.JPEG" gives
        // "IMG_1".
        int jpegIndex = lowerName.lastIndexOf(".jpg");
        if (jpegIndex < 0) {
            // other jpeg extensions, strip whatever follows the last dot
            jpegIndex = lowerName.lastIndexOf('.');
            if (jpegIndex < 0) {
                jpegIndex = fileName.length();
            }
        }
        String jpgBase = fileName.substring(0, jpegIndex);

        boolean result = false;
        // check if video was found in scan...
        if (!this.isMotionPhoto()) {
            // no video found, quit now
            return false;
        }

        boolean videoExists;
        boolean jpegExists;
        File videoFile;
        File jpegFile;

        // set output file names and check if they exist
        videoFile = new File(out, jpgBase + "_video.mp4");
        jpegFile = new File(out, jpgBase + "_img.jpg");

        // check which target files exist
        videoExists = videoFile.exists();
        jpegExists = jpegFile.exists();
        // Existing outputs are never overwritten. When both exist, no completion message is
        // posted.
        if (videoExists && jpegExists) {
            // both files already exist, nothing exported
            return false;
        }

        // at least one file missing, write the missing ones
        try {
            // create image
            if (!jpegExists) {
                BufferedImage img = ImageIO.read(this.file);
                // The image is re-encoded from pixels only, so the listed EXIF tags are copied
                // separately below.
                ImageIO.write(img, "jpg", jpegFile);

                // copy the exif metadata we care about
                try {
                    ExifEditor srcEd = new ExifEditor(this.file);
                    ExifEditor dstEd = new ExifEditor(jpegFile);

                    // copy the listed tags
                    for (String tag : this.exifTags) {
                        // if source doesn't have tag, continue
                        if (!srcEd.hasTag(tag)) {
                            continue;
                        }

                        // if destination doesn't have tag, copy from source
                        if (!dstEd.hasTag(tag)) {
                            // destination doesn't have that tag, set it
                            dstEd.setTag(tag, srcEd.getTag(tag));
                        } else if (tag.startsWith("Orient")) {
                            // orientation is overwritten even if the
                            // destination already has it
                            dstEd.setTag(tag, srcEd.getTag(tag));
                        }
                    }

                    // save updated image file
                    dstEd.save();
                } catch (IOException ex) {
                    // do nothing, try leaving bad file instead of nothing
                }
            }

            // write video file
            if (!videoFile.exists()) {
                // Copies the embedded video starting at the cached MP4 offset.
                FileUtil.extractVideo(this.file, this.videoOffset, videoFile);
            }

            result = true;

        } catch (IOException ex) {
            result = false;
        }

        // Posted whether or not writing succeeded.
        synchronized (util) {
            Platform.runLater(new ExportDoneTask(this, jpegFile, videoFile));
        }
        return result;
    }

    /**
     * Read the XMP block of the file using the ExifEditor class and parse the
     * length of the embedded video from it.
     *
     * @param file to read
     * @return the number of bytes that make up the MP4 video, or 0 if none was
     * found.
     */
    private static int getXmpVideoLength(File file) {
        // Returns 0 when there is no Xmp tag or reading fails. The caller treats anything at or
        // below 0 as no video.
        int videoLength = 0;
        ExifEditor ed;
        try {
            ed = new ExifEditor(file.getAbsolutePath());
            String xmp = ed.getTag("Xmp");
            if (xmp != null) {
                MotionPhotoParser parser = new MotionPhotoParser();
                parser.parse(xmp);
                videoLength = parser.getVideoLength();
            }
        } catch (IOException ex) {
            Logger.getLogger(MotionPhotoFile.class.getName()).log(
                Level.SEVERE, null, ex);
        }
        return videoLength;
    }

    /**
     * Read 32 bytes at offset and check for a valid 'ftyp' header.
     *
     * @param file to check
     * @param offset where to seek to reading
     * @return true if valid MP4 header is found
     */
    private static boolean isFtypBoxAt(File file, long offset) {
        byte[] bytes = new byte[32];
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(offset);
            int readCnt = raf.read(bytes);
            // Fewer than 32 bytes means a box lying within 32 bytes of the end is rejected, even
            // though only 12 bytes are examined.
            if (readCnt < bytes.length) {
                return false;
            }
        } catch (IOException ex) {
            Logger.getLogger(MotionPhotoFile.class.getName()).log(
                Level.SEVERE, null, ex);
            return false;
        }

        char[] four = new char[4];
        // Bytes are widened to chars, so ASCII letters map directly and the comparison works on
        // the four type characters.
        four[0] = (char) bytes[4];
        four[1] = (char) bytes[5];
        four[2] = (char) bytes[6];
        four[3] = (char) bytes[7];

        String ftyp = new String(four);

        if (!"ftyp".equals(ftyp)) {
            // signature mismatch
            return false;
        }

        four[0] = (char) bytes[8];
        four[1] = (char) bytes[9];
        four[2] = (char) bytes[10];
        four[3] = (char) bytes[11];

        String brand = new String(four);

        for (String s : ftypBrands) {
            // The brand match is case-insensitive, so "ISOM" is accepted as well.
            if (brand.equalsIgnoreCase(s)) {
                return true;
            }
        }

        // no matching brand
        return false;
    }

    public final Text getLabel() {
        return label;
    }

    /**
     * Filename only.
     *
     * @return the source file name
     */
    public final String getName() {
        return file.getName();
    }

    public final File getOutputDir() {
        File parent = file.getParentFile();
        // The output folder sits beside the source. For example, /photos/IMG.jpg gives
        // /photos/out.
        return new File(parent, outputDirName);
    }
}
