package com.quaviza.xml.parser;

import com.quaviza.util.io.StreamUtils;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * One SAX parser shared by many handlers in turn: attach a handler, parse a part, detach it. The
 * document's own encoding (byte-order mark or XML declaration) wins; the charset given here is
 * used only for a part that has neither.
 */
public class XmlParser {
    private final SAXParser parser;
    private final Charset charset;
    private DefaultHandler handler;

    public XmlParser(boolean namespaceAware, Charset charset) {
        this.charset = charset;
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(namespaceAware);
            try {
                // Parts of a workbook never carry a DTD; refusing one keeps entities out.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception ex) {
                // Android's parser does not know the feature; it loads no external entities.
            }
            parser = factory.newSAXParser();
        } catch (ParserConfigurationException | SAXException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public void setHandler(DefaultHandler handler) {
        this.handler = handler;
    }

    /** Detaches handler if it is the attached one. */
    public void detachHandler(DefaultHandler handler) {
        if (this.handler == handler) {
            this.handler = null;
        }
    }

    /**
     * Parses in with the attached handler. A malformed document is thrown as an IOException that
     * carries the SAXException.
     */
    public void parse(InputStream in) throws IOException {
        if (in == null) {
            throw new IOException("no stream to parse");
        }
        PushbackInputStream input = new PushbackInputStream(in, 5);
        byte[] head = new byte[5];
        int count = StreamUtils.readFully(input, head, head.length);
        if (count > 0) {
            input.unread(head, 0, count);
        }
        InputSource source = new InputSource(input);
        if (charset != null && !declaresEncoding(head, count)) {
            source.setEncoding(charset.name());
        }
        try {
            parser.reset();
            parser.parse(source, handler);
        } catch (SAXException ex) {
            throw new IOException(ex.getMessage(), ex);
        }
    }

    /** True when the first bytes are a byte-order mark, an UTF-16 "<" or "<?xml". */
    private static boolean declaresEncoding(byte[] head, int count) {
        if (count < 2) {
            return false;
        }
        int b0 = head[0] & 0xFF;
        int b1 = head[1] & 0xFF;
        if (b0 == 0xEF || b0 == 0xFE || b0 == 0xFF || b0 == 0 || b1 == 0) {
            return true;
        }
        return count == 5 && new String(head, 0, 5, StandardCharsets.US_ASCII).equals("<?xml");
    }
}
