/*
 * Holds a conversion's result code, handler and view, and passes all three to the bridge's reader
 * when run.
 */
package com.IxraNia;

import android.view.View;

import com.quaviza.result.ResultCode;

/** Hands a finished conversion to the reader on the UI thread. */
final class ConversionFinishedTask implements Runnable {
    private final ConversionListenerBridge bridge;
    private final ResultCode ret;
    private final ReaderHandler handler;
    private final View view;

    ConversionFinishedTask(ConversionListenerBridge bridge, ResultCode ret, ReaderHandler handler, View view) {
        this.bridge = bridge;
        this.ret = ret;
        this.handler = handler;
        this.view = view;
    }

    @Override
    public void run() {
        // onConversionFinished returns early when the converter is gone or no longer owns this
        // handler, so a task that runs after close or reload has no effect.
        bridge.reader.onConversionFinished(ret, handler, view);
    }
}
