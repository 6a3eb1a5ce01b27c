package com.galvadex.motionphotoutil.photo;

/**
 * Kinds of item listed in a motion photo's XMP container directory.
 */
final class MediaType
{
    static final int UNKNOWN = 0;
    static final int IMAGE = 1;
    static final int VIDEO = 2;
}
