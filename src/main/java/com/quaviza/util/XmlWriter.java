package com.quaviza.util;

import android.text.TextUtils;

import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * xml writer
 */
public final class XmlWriter {
	
	private XmlBufferedWriter writer = null;
    private OutputStream output = null;
    private char[] charBuffer = new char[1024];
    private boolean startTagOpen = false;

    /**
     * Instantiates a new xml writer.
     * 
     * @param output output
     */
    public XmlWriter(OutputStream output) {
		// The OutputStreamWriter encodes with the platform default charset.
    	this.writer = new XmlBufferedWriter(this, new OutputStreamWriter(output));
    	this.output = output;
	}
    
    /**
     * write str
     * 
     * @param val val
     */
    public final void write(String val){
    	this.writer.write(val);
    }
    
    /**
     * write start tag
     * 
     * @param namespace xmlns
     * @param tag tag
     */
    public final void writeStartTag(String namespace, String tag){
		// Leaves the tag open as "<tag" so attributes can follow. The ">" comes only from
		// closeStartTag, after openStartTag.
		if(!TextUtils.isEmpty(namespace)) {
	    	this.writer.write("<");
			this.writer.write(tag);
			this.writer.write(String.format(" xmlns=\"%s\"", namespace));
		}else {
	    	this.writer.write("<");
			this.writer.write(tag);
		}
	}
    
    /**
     * open
     */
    public final void openStartTag() {
        // Must be called after writeStartTag, or closeStartTag writes nothing.
        this.startTagOpen = true;
    }

    /**
     * flag
     * 
     * @param ifAlreadyClosed ifAlreadyClosed
     */
    public final void closeStartTag(boolean ifAlreadyClosed) {
        if(!this.startTagOpen) {
            return;
        }

        this.writer.write(">");
        this.startTagOpen = false;
    }
    
    /**
     * write end tag
     * 
     * @param tag tag
     */
    public final void writeEndTag(String tag){
    	this.writer.write("</");
    	this.writer.write(tag);
    	this.writer.write(">");
    }
     
    /**
     * write
     * 
     * @param buffer buffer
     * @param _offset _offset
     * @param _length _length
     */
    private void writeRaw(char[] buffer, int _offset, int _length) {
        try {
        	// Write failures are swallowed and the characters are lost.
        	this.writer.write(buffer, _offset, _length); 
        }catch(Exception ignored) {
        }
    }
    
    /**
     * write attribute
     * 
     * @param name name
     * @param value value
     */
    public final void writeAttribute(String name, String value) {
    	this.writer.write(" ");
    	this.writer.write(name);
    	// A null or empty value still writes name="".
    	if(TextUtils.isEmpty(value)) {
        	this.writer.write("=");
        	this.writer.write("\"");
        	this.writer.write("\"");
        	return;
    	}
    	this.writer.write("=");
    	this.writer.write("\"");
    	char[] chars = value.toCharArray();
    	if(chars != null) {
    		try {
    			writeEscaped(chars, 0, chars.length);
    		}catch(Throwable ignored) {
    			ignored.printStackTrace();
    		}
    	}
    	this.writer.write("\"");
	}
    
    /**
     * write escaped, dropping control characters
     * 
     * @param chars chars
     * @param index start index
     * @param end end index
     */
    public final void writeEscaped(char[] chars, int index, int end) {
        // end is an exclusive index, not a length. Characters 0 to 31, including tab and newline,
        // and U+FFFF are dropped. Both quote kinds are escaped, so the output fits either
        // attribute delimiter.
        for (; index < end; index++) {
            char ch = chars[index];
            if (ch == '<') {
                writeRaw("&lt;".toCharArray(), 0, 4);
            } else if (ch == '>') {
                writeRaw("&gt;".toCharArray(), 0, 4);
            } else if (ch == '&') {
                writeRaw("&amp;".toCharArray(), 0, 5);
            } else if (ch == '"') {
                writeRaw("&quot;".toCharArray(), 0, 6);
            } else if (ch == '\'') {
                writeRaw("&apos;".toCharArray(), 0, 6);
            } else if (!isControlChar(ch) && ch != '\uffff') {
                writeRaw(chars, index, 1);
            }
        }
    }
    
    private static boolean isControlChar(char c) {
        return c <= 31;
    }
    
    /**
     * close
     * 
     * @throws java.io.IOException java.io.IOException
     */
    public final void close() {
    	try {
            // Closing flushes the buffered characters and closes the output stream. Until then
            // nothing reaches the stream unless the buffer fills.
            if(this.writer != null) {
            	this.writer.close();
            }
            this.output = null;
     	}catch (Throwable thrown) {
			throw rethrow(thrown);
		}
    }

    /**
     * rethrows a checked exception without declaring it
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Casting to the inferred type lets checked exceptions escape undeclared, and "throw
        // rethrow(...)" marks the caller's path as ending there.
        throw (T) thrown;
    }
}
