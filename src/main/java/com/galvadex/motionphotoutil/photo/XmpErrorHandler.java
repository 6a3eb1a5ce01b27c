/*
 * Handles XMP parse problems, acting only when MotionPhotoParser.isDebug() is true.
 */
package com.galvadex.motionphotoutil.photo;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

final class XmpErrorHandler implements ErrorHandler
{
    @SuppressWarnings("unused")
    private MotionPhotoParser parser;

    XmpErrorHandler(MotionPhotoParser parserA)
    {
        parser = parserA;
    }

    /**
     * In debug mode each of the three callbacks prints the line, system id and message and then
     * throws SAXException. That ends the parse at the first problem, even a mere warning. Outside
     * debug mode they return silently, so warnings and recoverable errors let parsing continue.
     */
    public final void warning(SAXParseException exception) throws SAXException
    {
        if (MotionPhotoParser.isDebug())
        {
            System.out.println("Parser WARNING");
            System.out.println("  Line: " + exception.getLineNumber());
            System.out.println("  URI: " + exception.getSystemId() + "\n  Message: "
                    + exception.getMessage());
            throw new SAXException("Warning encountered");
        }
    }

    public final void error(SAXParseException exception) throws SAXException
    {
        if (MotionPhotoParser.isDebug())
        {
            System.out.println("Parser ERROR");
            System.out.println("  Line: " + exception.getLineNumber());
            System.out.println("  URI: " + exception.getSystemId() + "\n  Message: "
                    + exception.getMessage());
            throw new SAXException("Error encountered");
        }
    }

    public final void fatalError(SAXParseException exception) throws SAXException
    {
        if (MotionPhotoParser.isDebug())
        {
            System.out.println("Parser FATAL ERROR");
            System.out.println("  Line: " + exception.getLineNumber());
            System.out.println("  URI: " + exception.getSystemId() + "\n  Message: "
                    + exception.getMessage());
            throw new SAXException("Fatal Error encountered");
        }
    }
}
