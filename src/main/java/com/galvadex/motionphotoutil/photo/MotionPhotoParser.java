package com.galvadex.motionphotoutil.photo;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Reads the embedded video's length from the XMP text of a motion photo.
 */
public final class MotionPhotoParser
{
    private static boolean debug = false;

    private MotionPhotoMetadata metadata;

    public MotionPhotoParser()
    {
        metadata = new MotionPhotoMetadata(this);
    }

    public static boolean isDebug()
    {
        return debug;
    }

    /**
     * Outside debug mode a malformed XMP only stops the parse; whatever was read before the error
     * is kept.
     */
    public final void parse(String xmp) throws IOException
    {
        try
        {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(new XmpContentHandler(this, metadata));
            reader.setErrorHandler(new XmpErrorHandler(this));
            reader.parse(new InputSource(new StringReader(xmp)));
        }
        catch (ParserConfigurationException | SAXException e)
        {
            if (debug)
            {
                throw new IOException(e);
            }
        }
    }

    /**
     * Bytes from the start of the embedded video to the end of the file: the video item's length
     * plus its padding, else the older MicroVideoOffset. 0 or less when the XMP says neither.
     */
    public final int getVideoLength()
    {
        if (metadata.motionPhotoLength > 0)
        {
            return metadata.motionPhotoLength + Math.max(metadata.motionPhotoPadding, 0);
        }
        return metadata.microVideoOffset;
    }
}
