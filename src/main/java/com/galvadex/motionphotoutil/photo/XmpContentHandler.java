/*
 * Reads motion-photo layout numbers from an XMP packet into a shared MotionPhotoMetadata while a
 * SAX parser walks the document. startElement pushes each element's local name onto a
 * slash-separated path and endElement pops it, so the path mirrors the current nesting. Only
 * elements whose path contains RDF/Description are examined. Item elements supply the length and
 * padding of the image or the video, and any other element there can supply MicroVideoOffset.
 * Results go straight into the metadata object's fields, so callers read that same object once
 * parsing has finished.
 */
package com.galvadex.motionphotoutil.photo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;

final class XmpContentHandler implements ContentHandler
{
    private MotionPhotoMetadata metadata;

    private MotionPhotoParser parser;

    private Locator locator;

    /**
     * Starts as "/" and gains "/localName" for each open element, e.g. "//xmpmeta/RDF/Description"
     * after three starts. It must stay balanced with endElement, or the indexOf checks in
     * startElement see the wrong nesting.
     */
    private StringBuffer path;

    /**
     * Keyed by namespace URI with the prefix as value, filled and emptied only through the
     * prefix-mapping callbacks.
     */
    private Map namespaces;

    public XmpContentHandler(MotionPhotoParser parserA, MotionPhotoMetadata metadataA)
    {
        parser = parserA;
        metadata = metadataA;
        path = new StringBuffer();
        path.append("/");
        namespaces = new ConcurrentHashMap();
    }

    public final void setDocumentLocator(Locator locatorA)
    {
        locator = locatorA;
    }

    public final void startDocument() { }

    public final void endDocument() { }

    public final void startPrefixMapping(String prefixA, String uriA)
    {
        namespaces.put(uriA, prefixA);
    }

    public final void endPrefixMapping(String prefixA)
    {
        // Removes every URI bound to the closing prefix; removing from a ConcurrentHashMap while
        // iterating its key set does not throw ConcurrentModificationException.
        for (Object uri : namespaces.keySet())
        {
            final String prefix = (String) namespaces.get(uri);
            if (prefixA.equals(prefix))
            {
                namespaces.remove(uri);
            }
        }
    }

    /**
     * Returns -1 for any text Integer.parseInt rejects, so an unreadable value looks the same as a
     * field that was never set in MotionPhotoMetadata.
     */
    private static int parseIntOrNegative(String value)
    {
        int i;

        try
        {
            i = Integer.parseInt(value);
        }
        catch (NumberFormatException e)
        {
            i = -1;
        }

        return i;
    }

    public final void startElement(String uri, String localName, String qName, Attributes atts)
    {
        // Push path
        path.append("/" + localName);

        // Process element AND sub elements...
        // ...just because we know what to expect in sub elems here.
        if (path.indexOf("RDF/Description") > 0)
        {
            // This is a substring test on the whole path, so any segment containing "Item" takes
            // this branch, including elements nested below an Item.
            if (path.indexOf("Item") >= 0)
            {
                // Length and padding fall back to 0 when their attribute is absent, while an Item
                // whose type stays UNKNOWN writes nothing at all.
                int mediaType = MediaType.UNKNOWN;
                int length = 0;
                int padding = 0;
                // Names and values are lower-cased, so matching ignores case, and when several
                // attributes set the type the later one wins. Example: Semantic="MotionPhoto"
                // Mime="video/mp4" Length="4200" Padding="0" gives VIDEO, length 4200, padding 0.
                for (int i = 0; i < atts.getLength(); i++)
                {
                    final String attName = atts.getLocalName(i).toLowerCase();
                    final String attValue = atts.getValue(i).toLowerCase();

                    if (attName.equals("length"))
                    {
                        length = parseIntOrNegative(attValue);
                    }
                    else if (attName.contains("padding"))
                    {
                        padding = parseIntOrNegative(attValue);
                    }
                    else if (attName.equals("semantic"))
                    {
                        if (attValue.contains("motion"))
                        {
                            mediaType = MediaType.VIDEO;
                        }
                    }
                    else if (attName.equals("mime"))
                    {
                        if (attValue.contains("image"))
                        {
                            mediaType = MediaType.IMAGE;
                        }
                        else if (attValue.contains("video"))
                        {
                            mediaType = MediaType.VIDEO;
                        }
                    }
                }

                if (mediaType == MediaType.IMAGE)
                {
                    metadata.jpegLength = length;
                    metadata.jpegPadding = padding;
                }
                else if (mediaType == MediaType.VIDEO)
                {
                    metadata.motionPhotoLength = length;
                    metadata.motionPhotoPadding = padding;
                }
            }
            else // sub elem is not Item
            {
                // Outside Item, the attribute name must equal MicroVideoOffset exactly, case
                // included; other attributes are ignored.
                for (int i = 0; i < atts.getLength(); i++)
                {
                    final String attName = atts.getLocalName(i);
                    final String attValue = atts.getValue(i);

                    if (attName.equals("MicroVideoOffset"))
                    {
                        metadata.microVideoOffset = parseIntOrNegative(attValue);
                    }
                }
            }
        }
    }

    public final void endElement(String uri, String localName, String qName)
    {
        // Cuts from the last slash to the end, dropping just the segment that startElement pushed
        // for this element.
        final int start = path.lastIndexOf("/");
        path.delete(start, path.length());
    }

    public final void characters(char[] charsA, int startA, int lengthA)
    {
        // do nothing
    }

    public final void ignorableWhitespace(char[] charsA, int startA, int lengthA)
    {
        // do nothing
    }

    public final void processingInstruction(String targetA, String dataA)
    {
        // do nothing
    }

    public final void skippedEntity(String nameA)
    {
        // do nothing
    }
}
