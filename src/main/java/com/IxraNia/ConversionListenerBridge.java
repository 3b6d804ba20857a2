package com.IxraNia;

import android.view.View;

import com.quaviza.result.ResultCode;

final class ConversionListenerBridge
  implements ConversionListener
{
  final XLSXReader reader;

  ConversionListenerBridge(XLSXReader xLSXReader)
  {
	this.reader = xLSXReader;
  }

  /**
   * Posts the result to uiHandler instead of running it on the calling thread, which may be the
   * conversion worker.
   */
  @Override
  public final void onConversionFinished(final ResultCode ret, final ReaderHandler fc, View v)
  {
    this.reader.uiHandler.post(new ConversionFinishedTask(this, ret, fc, v));
  }
}
