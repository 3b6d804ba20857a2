/*
 * Writes an XML document to an output stream through com.quaviza.util.XmlWriter, taking SAX-style
 * calls for start tags with attributes, character data and end tags. An XML declaration may be
 * written first, and tags named ?xml or empty are skipped.
 */
package com.quaviza.xml;

import android.text.TextUtils;

import java.io.OutputStream;

import org.xml.sax.Attributes;

public final class XmlWriter
{
    private com.quaviza.util.XmlWriter writer = null;

    private String currentTag = "";

    public XmlWriter(OutputStream output)
    {
        setOutput(output, true);
    }

    public XmlWriter(OutputStream output, boolean header)
    {
        setOutput(output, header);
    }

    private void setOutput(OutputStream output, boolean header)
    {
        writer = new com.quaviza.util.XmlWriter(output);
        // The one-argument constructor always passes true, so only the two-argument form can omit
        // the declaration.
        if (header)
        {
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
        }
    }

    /**
     * if tag equals "?xml"/"", do not write in XML data.
     */
    public final void startTag(String namespace, String tag, Attributes attrs)
    {
        if (!"?xml".equals(tag) && !TextUtils.isEmpty(tag))
        {
            writer.writeStartTag(namespace, tag);
            writer.openStartTag();
            if (attrs != null)
            {
                int n = attrs.getLength();
                for (int i = 0; i < n; i++)
                {
                    // Attributes are written under their qualified names, in the order the
                    // Attributes object lists them.
                    writer.writeAttribute(attrs.getQName(i), attrs.getValue(i));
                }
            }
            currentTag = tag;
            writer.closeStartTag(false);
        }
    }

    public final void endTag(String tag)
    {
        if (!"?xml".equals(tag) && !TextUtils.isEmpty(tag))
        {
            writer.writeEndTag(tag);
            currentTag = "";
        }
    }

    public final void characters(char[] ch, int start, int length)
    {
        // The third argument is an end index, start + length, rather than a length.
        writer.writeEscaped(ch, start, start + length);
    }

    public final void close()
    {
        if (writer != null)
        {
            writer.close();
        }
    }
}
