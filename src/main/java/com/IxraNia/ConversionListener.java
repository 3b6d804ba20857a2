/*
 * Callback receiving a conversion's final code, handler and view.
 */
package com.IxraNia;

import android.view.View;

import com.quaviza.result.ResultCode;

public interface ConversionListener {
	public void onConversionFinished(ResultCode ret, ReaderHandler handler, View v);
}
