package com.galvadex.motionphotoutil.photo;

/**
 * Values read from the XMP of a motion photo. A value of -1 means nothing was read or the text did
 * not parse as an int.
 */
public final class MotionPhotoMetadata
{
    /** MicroVideoOffset is the offset from end of file backwards where the embedded video starts */
    int microVideoOffset;

    /** MotionPhotoLength is the length of the embedded video */
    int motionPhotoLength;

    /** MotionPhotoPadding is the padding of the embedded video */
    int motionPhotoPadding;

    /** jpeg length */
    int jpegLength;

    /** jpeg padding */
    int jpegPadding;

    /** Related parser instance */
    @SuppressWarnings("unused")
    private MotionPhotoParser parser;

    public MotionPhotoMetadata(MotionPhotoParser parserA)
    {
        parser = parserA;

        // All fields start at -1 so callers can tell an unset value from a real length or offset
        // of 0.
        microVideoOffset = -1;
        motionPhotoLength = -1;
        motionPhotoPadding = -1;

        jpegLength = -1;
        jpegPadding = -1;
    }

    public final String toString()
    {
        return "microVideoOffset: " + microVideoOffset + //
                " motionPhotoLength: " + motionPhotoLength + //
                " motionPhotoPadding: " + motionPhotoPadding + //
                " jpegLength: " + jpegLength + //
                " jpegPadding: " + jpegPadding;
    }
}
