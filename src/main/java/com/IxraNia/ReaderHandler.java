package com.IxraNia;

import android.widget.FrameLayout;

import com.quaviza.sheet.view.task.CellInfo;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shows one document and answers the reader's actions. Holders count themselves with ref and
 * unref; the last unref destroys it.
 */
public abstract class ReaderHandler {
    private final AtomicInteger refs = new AtomicInteger();

    public abstract void attachTo(FrameLayout parent);

    public abstract void openBook(int fileType);

    public abstract void handleAction(int action, Object from, Object to);

    public abstract boolean openSheetSelect();

    public abstract void destroy();

    public abstract void abort();

    public abstract void showCellInfo(CellInfo cell, boolean activeEdit);

    public abstract boolean isDocumentTop();

    public abstract void stop();

    public abstract void refresh();

    public final void ref() {
        refs.incrementAndGet();
    }

    public final void unref() {
        if (refs.decrementAndGet() == 0) {
            destroy();
        }
    }
}
