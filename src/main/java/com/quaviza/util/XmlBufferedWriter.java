/*
 * Buffers text for an XmlWriter in 8192-char blocks; each write overload catches what its
 * BufferedWriter call throws and prints the stack trace, so callers need no IOException handling.
 */
package com.quaviza.util;

import java.io.BufferedWriter;
import java.io.Writer;

final class XmlBufferedWriter extends BufferedWriter {
   public XmlBufferedWriter(XmlWriter owner, Writer writer) {
      super(writer, 8192);
      this.owner = owner;
   }

   public final void write(String text) {
      try {
         // Failures in the three-argument overload are printed there, not silenced by this empty
         // catch.
         this.write(text, 0, text.length());
      } catch (Exception e) {
	         ;
	  }
   }

   public final void write(int value) {
      try {
         super.write(value);
	  } catch (Exception e) {
		  e.printStackTrace();
      }
   }

   public final void write(String text, int offset, int length) {
      try {
         super.write(text, offset, length);
	  } catch (Exception e) {
		  e.printStackTrace();
	  }
   }

   public final void write(char[] buffer, int offset, int length) {
      try {
         super.write(buffer, offset, length);
	  } catch (Exception e) {
		  e.printStackTrace();
	  }
   }


   private XmlWriter owner;
}
