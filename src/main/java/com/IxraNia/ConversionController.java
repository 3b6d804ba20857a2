package com.IxraNia;

import android.os.Bundle;

import com.quaviza.result.ResultCode;
import com.ximpleware.TranscodeException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Drives one sheet conversion on a background thread and reports the outcome to the listener. A
 * cancel request also reports, with CANCELLED if no result has been set yet.
 */
public class ConversionController {

	SheetViewHandler handler = null;
	BaseReader host = null;
	ConversionListener listener = null;
	AtomicBoolean cancelled = new AtomicBoolean();
	AtomicReference<ResultCode> result = new AtomicReference<ResultCode>(ResultCode.NONE);
	private Thread conversionThread = null;

	public ConversionController(BaseReader host, ConversionListener listener) {
		this.host = host;
		this.listener = listener;
	}

	/**
	 * An "action" of "cancel" (any case) reports at once and returns. Any other request creates
	 * the handler on first use, and starts a worker only if none is held.
	 */
	public final void handleRequest(Bundle args, Vector requests) {
		ResultCode ret = ResultCode.NONE;
		
		String action = args != null ? args.getString("action") : null;
		boolean proceed = !(action != null && action.equalsIgnoreCase("cancel"));
		if(!proceed){
			cancelled.set(true);
			// This lock is shared with the worker's finally block, so the result read here is
			// either NONE or the worker's final value.
			synchronized (this) {
				if(result.get() == ResultCode.NONE) {
					ret = ResultCode.CANCELLED;
				} else {
					ret = result.get();
				}
				listener.onConversionFinished(ret, handler, handler != null ? handler.documentView : null) ;
				
				
			}
			return;
		}
		
		// A result left over from an earlier run is reported again before the new run starts.
		if(result.get() != ResultCode.NONE) {
			synchronized (this) {
				listener.onConversionFinished(result.get(), handler, handler != null ? handler.documentView : null) ;
			}
		}

		// Cleared before starting so the new worker is allowed to report.
		cancelled.set(false);
		if(handler == null){
			handler = new SheetViewHandler(host);
			handler.ref();
			handler.layoutViews();
		}
		
		if(conversionThread == null){
			conversionThread = new Thread(new ConversionRunnable(this, requests), "ConversionThread");
			conversionThread.start();
		}
	}

	/**
	 * The worker is neither interrupted nor awaited. Clearing the field lets the next
	 * handleRequest start another thread.
	 */
	public final void stopConversion() {
		if(handler != null) {
			handler.stop();
			handler.unref();
		}
		conversionThread = null;
	}
	
	// high 32 bits hold index + 1, low bits the unsigned byte at that index
	public static long packIndexedByte(byte abyte0[], int i)
    {
        // For i = 2 and byte 0xF0 the result is 0x00000003000000F0.
        return (long)(i + 1) << 32 | abyte0[i] & 0xff;
    }
	
	public static void writeLatin1Char(OutputStream outputstream, int i)
        throws TranscodeException, IOException
    {
        // Only values up to 255 fit in a single ISO-8859-1 byte.
        if(i > 255)
            throw new TranscodeException("Invalid UCS char for ISO-8859-1 format");
        else{
        	outputstream.write(i);
        	return;
        }
    }
	
	/**
	 * Reads bytes i..i+3, least significant first. Bytes 01 02 03 04 give 0x04030201, and a top
	 * byte of 0x80 or more gives a negative result.
	 */
	public static int readLeInt(byte abyte0[], int i)
    {
        int j = i + 1;
        int k = abyte0[i] & 0xff;
        int l = j + 1;
        int i1 = abyte0[j] & 0xff;
        int j1 = abyte0[l] & 0xff;
        int k1 = abyte0[l + 1] & 0xff;
        return (k1 << 24) + (j1 << 16) + (i1 << 8) + k;
    }
	
	public static long readLeLong(byte abyte0[], int i)
    {
		long l = abyte0[i + 7] & 0xff;
        // The seed byte is shifted out by the eight passes, so the result is bytes i+7 down to i.
        // For example, 01 00 00 00 00 00 00 00 gives 1.
        for(int j = (i + 8) - 1; j >= i; j--)
            l = l << 8 | abyte0[j] & 0xff;

        return l;
    }
	
	/**
	 * Signed result: bytes FF FF give -1.
	 */
	public static short readLeShort(byte abyte0[], int i)
    {
        int j = i + 1;
        int k = abyte0[i] & 0xff;
        int l = abyte0[j] & 0xff;
        return (short)((l << 8) + k);
    }
	
	/**
	 * Widened without sign extension: bytes FF FF FF FF give 4294967295.
	 */
	public static long readLeUnsignedInt(byte abyte0[], int i)
    {
        int j = readLeInt(abyte0, i);
        return j & 0xffffffffL;
    }
	
	/**
	 * Range 0..65535: bytes FF FF give 65535.
	 */
	public static int readLeUnsignedShort(byte abyte0[], int i)
    {
        int j = i + 1;
        int k = abyte0[i] & 0xff;
        int l = abyte0[j] & 0xff;
        return (l << 8) + k;
    }
	
	/**
	 * Inverse of readLeInt. Needs i+3 inside the array.
	 */
	public static void writeLeInt(byte abyte0[], int i, int j)
    {
        int k = i + 1;
        abyte0[i] = (byte)j;
        int l = k + 1;
        abyte0[k] = (byte)(j >>> 8);
        abyte0[l] = (byte)(j >>> 16);
        abyte0[l + 1] = (byte)(j >>> 24);
    }
	
	public static void writeLeShort(byte abyte0[], int i, short word0)
    {
        abyte0[i] = (byte)word0;
        abyte0[i + 1] = (byte)(word0 >>> 8);
    }
	
	/**
	 * Only the low 16 bits of j are written.
	 */
	public static void writeLeUnsignedShort(byte abyte0[], int i, int j)
    {
        abyte0[i] = (byte)j;
        abyte0[i + 1] = (byte)(j >>> 8);
    }
	
	public int invalidIndex()
    {
        return -1;
    }
}
