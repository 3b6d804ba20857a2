/*
 * Worker body for the controller's conversion thread. It stops the handler, applies each queued
 * request Bundle as action 58 and parses the file with openXls. It then stores the normalized code
 * and notifies the listener unless the request was cancelled.
 */
package com.IxraNia;

import android.os.Bundle;

import com.quaviza.result.ResultCode;

import java.util.Iterator;
import java.util.Vector;

final class ConversionRunnable
  implements Runnable
{
  private Vector requests;
  private ConversionController owner;

  ConversionRunnable(ConversionController owner, Vector requests)
  {
    this.owner = owner; this.requests = requests;
  }

  public final void run()
  {
	  // Stays FAILED when anything throws before openXls returns.
	  ResultCode ret = ResultCode.FAILED;
	  try {
		  owner.handler.stop();
		  
		  if(requests != null) {
			  for(Iterator it = requests.iterator(); it.hasNext(); ) {
				  // Each element is cast to Bundle; any other type throws ClassCastException,
				  // which ends in the catch with FAILED.
				  owner.handler.handleAction(58, (Bundle)it.next(), null);
			  }
		  }
		  
		  ret = owner.handler.openXls();
	  } catch (Exception e) {
		  e.printStackTrace();
		  owner.host.reportError(ResultCode.FAILED, "XLSConvertHandler catch exception", e);
	  }finally {
		
		  // Storing and notifying under the owner lock keeps this step from interleaving with
		  // handleRequest's cancel report.
		  synchronized (owner) {
			  owner.result.set(ret.normalized());
			  if(!owner.cancelled.get()) {
				  owner.listener.onConversionFinished(owner.result.get(),
						  owner.handler, owner.handler.documentView) ;
			  }
		  }
	  }
  }
}
