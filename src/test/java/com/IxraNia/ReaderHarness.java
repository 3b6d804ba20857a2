/*
 * Opens a spreadsheet file in an XLSXReader hosted by a Robolectric Activity, and serves as the
 * reader's own ReaderListener so every callback and tap is recorded for later checks. open must
 * run first, because view, shown and text search that Activity's content view. await pumps the
 * main looper so work posted there by the reader runs, and awaitShown pairs it with shown to wait
 * for a parsed sheet.
 */
package com.IxraNia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.quaviza.sheet.ui.widget.PageScrollHandler;
import com.quaviza.sheet.view.SheetItem;
import com.quaviza.sheet.view.SheetProvider;
import com.quaviza.sheet.view.SheetStatus;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

/** A host for the tests: an Activity, an XLSXReader on a file, and the callbacks it heard. */
public class ReaderHarness implements ReaderListener {
    /** Each callback as {action, bundle, object}. */
    public final List<Object[]> calls = new Vector<>();
    public final List<int[]> taps = new Vector<>();
    /**
     * Written into the Bundle of action 312 under "encrypt_support"; set it before open to change
     * what the reader gets back.
     */
    public boolean encryptSupport = true;
    public Activity activity;
    public XLSXReader reader;

    public ReaderHarness open(File file) throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        reader = new XLSXReader(activity, file.getPath(), this);
        reader.openDocument();
        return this;
    }

    @Override
    public void callbackAction(int action, Bundle from, Object to) {
        // The answer goes into the passed Bundle before the call is recorded, so the recorded
        // object already holds it.
        if (action == 312 && to instanceof Bundle) {
            ((Bundle) to).putBoolean("encrypt_support", encryptSupport);
        }
        calls.add(new Object[] {action, from, to});
    }

    @Override
    public void onSingleTap(int x, int y) {
        taps.add(new int[] {x, y});
    }

    /** Runs the UI thread until done holds (at most 10 s). */
    public static boolean await(BooleanSupplier done) throws Exception {
        // 400 rounds of 25 ms sleep give the 10 s bound; each round first idles the main looper so
        // posted tasks run.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        return done.getAsBoolean();
    }

    /** Waits until the shown sheet is parsed. */
    public SheetProvider awaitShown() throws Exception {
        // A timeout is not reported here: shown() is returned as it is, which may be null or a
        // sheet not yet READY.
        await(() -> shown() != null && shown().getStatus() == SheetStatus.READY);
        return shown();
    }

    /** The last callback of an action: {action, bundle, object}, or null. */
    public Object[] last(int action) {
        // Scans from the end so the newest matching callback wins; the stored action unboxes from
        // Integer.
        for (int i = calls.size() - 1; i >= 0; i--) {
            if ((Integer) calls.get(i)[0] == action) {
                return calls.get(i);
            }
        }
        return null;
    }

    public PageScrollHandler view() {
        return find(activity.findViewById(android.R.id.content));
    }

    public SheetProvider shown() {
        PageScrollHandler view = view();
        return view == null ? null : view.getCurrentSheet();
    }

    public String text(int row, int col) {
        SheetProvider sheet = shown();
        // Null when no sheet is shown, it has no cellLayer, or the cell is absent.
        SheetItem item = sheet == null || sheet.cellLayer == null ? null : sheet.cellLayer.getCell(row, col);
        return item == null ? null : sheet.cellLayer.getText(item);
    }

    private static PageScrollHandler find(View view) {
        // Depth-first with the node checked before its children, so the outermost match in child
        // order is returned.
        if (view instanceof PageScrollHandler) {
            return (PageScrollHandler) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            PageScrollHandler found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
