/*
 * Passes conversion-finished callbacks to the reader's uiHandler as a posted
 * ConversionFinishedTask, leaving the calling thread at once.
 */
package com.IxraNia;

import android.view.View;

import com.quaviza.result.ResultCode;

final class ConversionListenerBridge
  implements ConversionListener
{
  final XLSXReader reader;

  ConversionListenerBridge(XLSXReader reader)
  {
	this.reader = reader;
  }

  @Override
  public final void onConversionFinished(final ResultCode ret, final ReaderHandler handler, View v)
  {
    this.reader.uiHandler.post(new ConversionFinishedTask(this, ret, handler, v));
  }
}
