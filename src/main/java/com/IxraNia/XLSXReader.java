package com.IxraNia;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.quaviza.format.FormatDetector;
import com.quaviza.result.ResultCode;
import com.quaviza.sheet.view.task.CellInfo;

/**
 * The spreadsheet reader a host Activity creates with its file and listener. openDocument shows
 * the workbook in the Activity's content frame; the host sends its actions through handleAction
 * and hears back through its ReaderListener.
 */
public class XLSXReader extends BaseReader {
    /** Whether edits are refused; isEditEnabled is its opposite. */
    public static boolean readOnly = false;
    final String TAG = "XLSXReader";
    final Handler uiHandler = new Handler(Looper.getMainLooper());
    final ReaderListener readerListener;
    volatile ReaderHandler handler = null;
    volatile int fileType = -1;
    volatile Thread openThread = null;
    volatile String documentPath;
    private final Activity activity;
    private volatile String password = null;
    private volatile boolean awaitingPassword = false;
    private ConversionController converter = null;

    public XLSXReader(Activity activity, String path, ReaderListener listener) {
        this.activity = activity;
        this.documentPath = path;
        this.readerListener = listener;
    }

    /** Shows the document: the handler goes into the Activity's content frame and the book opens on openThread. */
    public void openDocument() {
        if (FormatDetector.isXls(documentPath)) {
            // An .xls is converted on the controller's thread with a handler of its own, which
            // onConversionFinished shows.
            ConversionController controller = new ConversionController(this, new ConversionListenerBridge(this));
            setConverter(controller);
            controller.handleRequest(new Bundle(), null);
            return;
        }
        if (handler == null) {
            SheetViewHandler sheetHandler = new SheetViewHandler(this);
            sheetHandler.ref();
            sheetHandler.attachTo((FrameLayout) activity.findViewById(android.R.id.content));
            handler = sheetHandler;
        }
        // An encrypted workbook waits for the host's answer to 312 and then for its password (309).
        if (FormatDetector.detectType(documentPath) == 2) {
            fileType = 2;
            awaitingPassword = true;
            uiHandler.post(new EncryptCheckTask(this));
            return;
        }
        startOpen();
    }

    private void startOpen() {
        openThread = new Thread(new OpenBookTask(this), "OpenBookThread");
        openThread.start();
    }

    /** An action from the host's UI. */
    public void handleAction(int action, Object from, Object to) {
        if (action == 309 && from instanceof Bundle) {
            password = ((Bundle) from).getString("pwd");
        }
        if (converter != null && from instanceof Bundle && "cancel".equalsIgnoreCase(((Bundle) from).getString("action"))) {
            converter.handleRequest((Bundle) from, null);
            return;
        }
        if (handler != null) {
            handler.handleAction(action, from, to);
        }
        if (action == 309 && awaitingPassword && handler != null) {
            startOpen();
        }
    }

    @Override
    public void onPasswordChecked(boolean valid) {
        awaitingPassword = !valid;
        uiHandler.post(new PasswordValidationTask(this, valid));
    }

    /** Releases the handler and its views. */
    public void close() {
        setConverter(null);
        if (handler != null) {
            ReaderHandler old = handler;
            handler = null;
            old.unref();
        }
    }

    public ReaderHandler getHandler() {
        return handler;
    }

    final void setConverter(ConversionController controller) {
        if (converter != null && converter != controller) {
            converter.stopConversion();
        }
        converter = controller;
    }

    /** A finished conversion (on the UI thread): its view is shown and the result goes to the host. */
    final void onConversionFinished(ResultCode ret, ReaderHandler fc, View v) {
        if (converter == null || fc != converter.handler) {
            return; // from a conversion dropped since
        }
        // A cancelled conversion goes on unseen until close or reload drops the converter.
        if (ret != ResultCode.CANCELLED && fc != handler) {
            FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
            if (handler instanceof SheetViewHandler) {
                content.removeView(((SheetViewHandler) handler).documentView);
            }
            if (v != null && v.getParent() == null) {
                content.addView(v);
            }
            fc.ref();
            ReaderHandler old = handler;
            handler = fc;
            if (old != null) {
                old.unref();
            }
        }
        if (ret != ResultCode.OK) {
            sendAction(19, null, ret);
        }
    }

    /** Opens another file in this reader once the current open has ended (on the UI thread). */
    public void reload(String path) {
        if (openThread == null) {
            openThread = new Thread(); // an .xls opens on the converter's thread: nothing to wait for
        }
        uiHandler.post(new ReloadTask(this, path));
    }

    final void reportFailure(ResultCode code, String message) {
        Log.w(TAG, code + ": " + message);
    }

    @Override
    public void reportError(ResultCode code, String message, Throwable error) {
        Log.e(TAG, code + ": " + message, error);
    }

    @Override
    public void sendAction(final int action, Bundle from, final Object to) {
        if (readerListener == null) {
            return;
        }
        final Bundle data = from == null && to instanceof ResultCode ? ((ResultCode) to).getDetails() : from;
        final Object target = to instanceof ResultCode ? ((ResultCode) to).normalized() : to;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            readerListener.callbackAction(action, data, target);
        } else {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    readerListener.callbackAction(action, data, target);
                }
            });
        }
    }

    /** The cell tapped last: a second tap on it asks for the in-place editor (activeedit). */
    private CellInfo tapped;

    /** A tap goes to the host (onSingleTap) and a tapped cell also as 222 (showCellInfo). */
    @Override
    public void onSingleTap(int x, int y, CellInfo cell) {
        uiHandler.post(new SingleTapTask(this, x, y));
        boolean again = cell != null && tapped != null && tapped.sheetIndex == cell.sheetIndex
                && tapped.row == cell.row && tapped.col == cell.col;
        tapped = cell;
        if (cell != null && handler != null) {
            handler.showCellInfo(cell, again);
        }
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    private DisplayMetrics metrics() {
        return activity.getResources().getDisplayMetrics();
    }

    @Override
    public float getDensity() {
        return metrics().density;
    }

    @Override
    public int getWidth() {
        return metrics().widthPixels;
    }

    @Override
    public int getHeight() {
        return metrics().heightPixels;
    }

    @Override
    public String getFilePath() {
        return documentPath;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public boolean isEditEnabled() {
        return !readOnly;
    }
}
