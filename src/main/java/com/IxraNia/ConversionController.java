/*
 * Runs one background conversion of the host's file and reports how it ended. handleRequest either
 * cancels, reporting CANCELLED or the result already stored, or creates a SheetViewHandler and
 * starts one ConversionRunnable thread. The runnable later stores its result and notifies the
 * listener unless cancelled. The cancelled flag and result are shared between threads, and both
 * report paths lock this object. Static helpers read and write little-endian integers in byte
 * arrays.
 */
package com.IxraNia;

import android.os.Bundle;

import com.quaviza.result.ResultCode;
import com.ximpleware.TranscodeException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class ConversionController {

	/**
	 * Created on the first request that is not a cancel, then reused; the worker thread reads it
	 * through the owner.
	 */
	SheetViewHandler handler = null;
	BaseReader host = null;
	ConversionListener listener = null;
	AtomicBoolean cancelled = new AtomicBoolean();
	/**
	 * Stays NONE until the worker stores its normalized code, which is how the cancel branch tells
	 * finished from unfinished.
	 */
	AtomicReference<ResultCode> result = new AtomicReference<ResultCode>(ResultCode.NONE);
	private Thread conversionThread = null;

	public ConversionController(BaseReader host, ConversionListener listener) {
		this.host = host;
		this.listener = listener;
	}

	public final void handleRequest(Bundle args, Vector requests) {
		ResultCode ret = ResultCode.NONE;
		
		String action = args != null ? args.getString("action") : null;
		// Only an "action" of "cancel", in any letter case, stops here; null args or a missing
		// action proceed.
		boolean proceed = !(action != null && action.equalsIgnoreCase("cancel"));
		if(!proceed){
			cancelled.set(true);
			synchronized (this) {
				// Holding the same lock as the worker's finally block means the worker either has
				// not stored a result yet (CANCELLED is reported) or has stored it (that code is
				// reported).
				if(result.get() == ResultCode.NONE) {
					ret = ResultCode.CANCELLED;
				} else {
					ret = result.get();
				}
				listener.onConversionFinished(ret, handler, handler != null ? handler.documentView : null) ;
				
			}
			return;
		}
		
		// A repeat request after the worker finished reports the stored result again at once;
		// result is not reset here.
		if(result.get() != ResultCode.NONE) {
			synchronized (this) {
				listener.onConversionFinished(result.get(), handler, handler != null ? handler.documentView : null) ;
			}
		}

		// Clearing the flag lets a still-running worker notify the listener even after an earlier
		// cancel.
		cancelled.set(false);
		if(handler == null){
			handler = new SheetViewHandler(host);
			// This reference is released by the unref in stopConversion.
			handler.ref();
			handler.layoutViews();
		}
		
		// One worker per controller while the field is set. After stopConversion clears it, the
		// next request starts a new thread, first repeating the old result through the branch
		// above.
		if(conversionThread == null){
			conversionThread = new Thread(new ConversionRunnable(this, requests), "ConversionThread");
			conversionThread.start();
		}
	}

	/**
	 * Stops and releases the handler and forgets the thread without waiting for it to end.
	 */
	public final void stopConversion() {
		if(handler != null) {
			handler.stop();
			handler.unref();
		}
		conversionThread = null;
	}
	
	// high 32 bits hold index + 1, low bits the unsigned byte at that index
	public static long packIndexedByte(byte bytes[], int index)
    {
        // For index = 2 and byte 0xF0 the result is 0x00000003000000F0.
        return (long)(index + 1) << 32 | bytes[index] & 0xff;
    }
	
	/**
	 * Writes a single byte. For example, 0xE9 writes 0xE9, while 0x20AC throws and writes nothing.
	 */
	public static void writeLatin1Char(OutputStream out, int ch)
        throws TranscodeException, IOException
    {
        if(ch > 255)
            throw new TranscodeException("Invalid UCS char for ISO-8859-1 format");
        else{
        	out.write(ch);
        	return;
        }
    }
	
	/**
	 * Reads bytes offset..offset+3, least significant first. Bytes 01 02 03 04 give 0x04030201, and a top
	 * byte of 0x80 or more gives a negative result.
	 */
	public static int readLeInt(byte bytes[], int offset)
    {
        // Masking with 0xff stops a byte such as 0xF0 from sign-extending to 0xFFFFFFF0 and
        // corrupting the higher bytes.
        int b0 = bytes[offset] & 0xff;
        int b1 = bytes[offset + 1] & 0xff;
        int b2 = bytes[offset + 2] & 0xff;
        int b3 = bytes[offset + 3] & 0xff;
        return (b3 << 24) + (b2 << 16) + (b1 << 8) + b0;
    }
	
	/**
	 * Needs offset+7 inside the array; it reads eight bytes.
	 */
	public static long readLeLong(byte bytes[], int offset)
    {
		long value = bytes[offset + 7] & 0xff;
        // The seed byte is shifted out by the eight passes, so the result is bytes offset+7 down to offset.
        // For example, 01 00 00 00 00 00 00 00 gives 1.
        for(int j = offset + 7; j >= offset; j--)
            value = value << 8 | bytes[j] & 0xff;

        return value;
    }
	
	/**
	 * Bytes 34 12 give 0x1234. Bytes FF FF give -1 after the cast to short.
	 */
	public static short readLeShort(byte bytes[], int offset)
    {
        int low = bytes[offset] & 0xff;
        int high = bytes[offset + 1] & 0xff;
        return (short)((high << 8) + low);
    }
	
	/**
	 * Masks to the range 0 to 4294967295, so FF FF FF FF gives 4294967295 instead of -1.
	 */
	public static long readLeUnsignedInt(byte bytes[], int offset)
    {
        return readLeInt(bytes, offset) & 0xffffffffL;
    }
	
	/**
	 * Returns 0 to 65535; FF FF gives 65535.
	 */
	public static int readLeUnsignedShort(byte bytes[], int offset)
    {
        int low = bytes[offset] & 0xff;
        int high = bytes[offset + 1] & 0xff;
        return (high << 8) + low;
    }
	
	/**
	 * Inverse of readLeInt. Needs offset+3 inside the array.
	 */
	public static void writeLeInt(byte bytes[], int offset, int value)
    {
        bytes[offset] = (byte)value;
        bytes[offset + 1] = (byte)(value >>> 8);
        bytes[offset + 2] = (byte)(value >>> 16);
        bytes[offset + 3] = (byte)(value >>> 24);
    }
	
	/**
	 * The low byte is written first; a value of -1 writes FF FF.
	 */
	public static void writeLeShort(byte bytes[], int offset, short value)
    {
        bytes[offset] = (byte)value;
        bytes[offset + 1] = (byte)(value >>> 8);
    }
	
	/**
	 * Only the low 16 bits of value are written.
	 */
	public static void writeLeUnsignedShort(byte bytes[], int offset, int value)
    {
        bytes[offset] = (byte)value;
        bytes[offset + 1] = (byte)(value >>> 8);
    }
	
	public int invalidIndex()
    {
        return -1;
    }
}
