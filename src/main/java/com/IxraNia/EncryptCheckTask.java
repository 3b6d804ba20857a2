/*
 * Asks the reader listener, through callback action 312, whether encrypted files are supported,
 * reading "encrypt_support" from the reply. On no, it aborts any handler and reports an ENCRYPTED
 * failure. Action 19 then carries the result either way. Exceptions are dropped.
 */
package com.IxraNia;

import android.os.Bundle;

import com.quaviza.result.ResultCode;

final class EncryptCheckTask
  implements Runnable
{
  private XLSXReader reader;

  EncryptCheckTask(XLSXReader reader)
  {
	this.reader = reader; 
  }

  public final void run()
  {
    try
    {
      Bundle reply = new Bundle();
      reader.readerListener.callbackAction(312, null, reply);
      ResultCode result = ResultCode.ENCRYPTED;
      // A reply without the key counts as false, giving ENCRYPTED.
      if (reply.getBoolean("encrypt_support", false))
      {
        result = ResultCode.OK;
      }
      else
      {
     
        if(reader.handler != null) {
        	reader.handler.abort();
        }
        result = ResultCode.ENCRYPTED;
        reader.reportFailure(ResultCode.ENCRYPTED, "File is encrypted");
      }
      reader.readerListener.callbackAction(19, result.getDetails(), result.normalized());
    }
    catch (Exception e)
    {
    }
  }
}
