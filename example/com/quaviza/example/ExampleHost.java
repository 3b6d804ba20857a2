package com.quaviza.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.IxraNia.ReaderListener;
import com.IxraNia.XLSXReader;
import com.quaviza.sheet.ui.widget.PageScrollHandler;
import com.quaviza.sheet.view.RowInfo;
import com.quaviza.sheet.view.SheetItem;
import com.quaviza.sheet.view.SheetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;
import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example host: the host's part, and no more. An Activity whose content frame holds the
 * reader, a listener that prints every callback, and the host UI's actions taken from the command
 * line (the system property "args"; see README.md), run inside Robolectric:
 *
 * <pre>
 * args = FILE [ACTION...]
 *   ACTION: NUMBER [key=value...]  an action the host's UI sends, with its bundle
 *           tap X,Y                 a single tap at X,Y of the reader's view (as in its PNG)
 *           drag X,Y X2,Y2          a slow finger drag from X,Y to X2,Y2 of the reader's view
 *           sheet N                 select the N-th tab (1-based)
 *           reload PATH             open another file in the same reader
 *           readonly                refuse edits from here on
 *           noencrypt               answer 312 without encrypt_support
 *           png PATH                write the reader's view as a PNG now (reader.png at the end)
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp")
public class ExampleHost {
    private volatile long lastCallback = 0;
    private volatile boolean resultHeard = false;
    private Activity activity;
    private XLSXReader reader;

    @Test
    public void host() throws Exception {
        String[] args = System.getProperty("args", "").trim().split("\\s+");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The host's answer to 312: it can take an encrypted workbook's password unless told not to.
        final boolean encryptSupport = !java.util.Arrays.asList(args).contains("noencrypt");
        reader = new XLSXReader(activity, args[0], new ReaderListener() {
            @Override
            public void callbackAction(int action, Bundle from, Object to) {
                if (action == 312 && to instanceof Bundle) {
                    ((Bundle) to).putBoolean("encrypt_support", encryptSupport);
                }
                lastCallback = System.currentTimeMillis();
                resultHeard |= action == 19;
                System.out.println("callback " + action + " " + text(from) + (to == null ? "" : " " + text(to)));
                if (to instanceof Bitmap) { // a page (331) is written as page-N.png
                    String path = "page-" + from.getInt("page") + ".png";
                    try (FileOutputStream out = new FileOutputStream(path)) {
                        ((Bitmap) to).compress(Bitmap.CompressFormat.PNG, 100, out);
                        System.out.println("png " + path);
                    } catch (java.io.IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onSingleTap(int x, int y) {
                System.out.println("tap " + x + "," + y);
            }
        });
        reader.openDocument();
        settle();
        printSheet();
        for (int i = 1; i < args.length; i++) {
            String word = args[i];
            if (word.equals("png")) {
                writePng(args[++i]);
                continue;
            } else if (word.equals("noencrypt")) {
                continue;
            } else if (word.equals("readonly")) {
                XLSXReader.readOnly = true;
            } else if (word.equals("tap")) {
                String[] xy = args[++i].split(",");
                tap(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
            } else if (word.equals("drag")) {
                drag(args[++i].split(","), args[++i].split(","));
            } else if (word.equals("reload")) {
                resultHeard = false;
                reader.reload(args[++i]);
            } else if (word.equals("sheet")) {
                selectTab(Integer.parseInt(args[++i]));
            } else {
                Bundle from = new Bundle();
                while (i + 1 < args.length && args[i + 1].contains("=")) {
                    String[] kv = args[++i].split("=", 2);
                    putValue(from, kv[0], kv[1]);
                }
                Bundle to = new Bundle();
                int action = Integer.parseInt(word);
                Object fromObject = action == 310 ? (Object) Boolean.valueOf(from.getBoolean("valid")) : from;
                System.out.println("action " + action + " " + text(from));
                reader.handleAction(action, fromObject, to);
                if (!to.isEmpty()) {
                    System.out.println("answer " + action + " " + text(to));
                }
            }
            settle();
            printSheet();
        }
        writePng("reader.png");
        reader.close();
        settle();
    }

    private static void putValue(Bundle bundle, String key, String value) {
        if (value.equals("true") || value.equals("false")) {
            bundle.putBoolean(key, Boolean.parseBoolean(value));
        } else if (value.matches("-?\\d+")) {
            bundle.putInt(key, Integer.parseInt(value));
        } else {
            bundle.putString(key, value);
        }
    }

    private static String text(Object value) {
        if (!(value instanceof Bundle)) {
            return String.valueOf(value);
        }
        Bundle bundle = (Bundle) value;
        StringBuilder out = new StringBuilder("{");
        for (String key : new java.util.TreeSet<>(bundle.keySet())) {
            out.append(out.length() > 1 ? ", " : "").append(key).append('=').append(bundle.get(key));
        }
        return out.append('}').toString();
    }

    /** Runs the UI thread until the reader has been quiet for a while (at most 30 s). */
    private void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            layout();
            SheetProvider sheet = pageView() == null ? null : pageView().getCurrentSheet();
            // Busy while nothing is shown yet and no result came, or the shown sheet is still parsing.
            boolean busy = sheet == null ? !resultHeard : sheet.getStatus() == com.quaviza.sheet.view.SheetStatus.INIT;
            long now = System.currentTimeMillis();
            if (busy || now - lastCallback < 300) {
                quietSince = now;
            } else if (now - quietSince > 500) {
                return;
            }
            Thread.sleep(20);
        }
    }

    private View content() {
        return activity.findViewById(android.R.id.content);
    }

    private void layout() {
        View root = content().getRootView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
    }

    private PageScrollHandler pageView() {
        return find(content(), PageScrollHandler.class);
    }

    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Prints the shown sheet's name and the text of its visible cells, row by row. */
    private void printSheet() {
        PageScrollHandler view = pageView();
        SheetProvider sheet = view == null ? null : view.getCurrentSheet();
        if (sheet == null || sheet.cellLayer == null) {
            System.out.println("no sheet shown");
            return;
        }
        System.out.println("sheet \"" + sheet.getName() + "\" (" + sheet.getStatus() + ")");
        // The frozen rows, then those of the scrolled area, each once.
        java.util.TreeMap<Integer, RowInfo> rows = new java.util.TreeMap<>();
        ArrayList shown = sheet.getVisibleItems(0, Float.MAX_VALUE, true);
        shown.addAll(sheet.getVisibleItems(view.getScrollPoint().y, view.getHeight(), false));
        for (Object item : shown) {
            rows.put(((RowInfo) item).index, (RowInfo) item);
        }
        for (RowInfo row : rows.values()) {
            if (row.cells == null || row.cells.isEmpty()) {
                continue;
            }
            StringBuilder line = new StringBuilder("  row " + (row.index + 1) + ":");
            for (SheetItem cell : row.cells.values()) {
                String text = sheet.cellLayer.getText(cell);
                if (text != null && !text.isEmpty()) {
                    line.append(' ').append(new com.quaviza.sheet.model.CellRef(cell.row, cell.col)).append('=').append(text);
                }
            }
            System.out.println(line);
        }
    }

    /** Taps along the tab bar, as a user would, until the n-th tab's sheet is shown. */
    private void selectTab(int n) {
        View bar = find(content(), com.quaviza.sheet.ui.widget.SheetTabBar.class);
        SheetProvider last = null;
        for (float x = 1; x < bar.getWidth() && n > 0; x += 4) {
            tap(content(), x, bar.getTop() + bar.getHeight() / 2f);
            if (pageView().getCurrentSheet() != last) {
                last = pageView().getCurrentSheet();
                n--;
            }
        }
        System.out.println("selected tab of \"" + last.getName() + "\"");
    }

    private void tap(float x, float y) {
        tap(content(), x, y);
        System.out.println("tapped " + x + "," + y);
    }

    /** Down at one point, ten moves a tenth of a second apart to the other, a rest there, then up. */
    private void drag(String[] from, String[] to) {
        float x = Float.parseFloat(from[0]);
        float y = Float.parseFloat(from[1]);
        float dx = Float.parseFloat(to[0]) - x;
        float dy = Float.parseFloat(to[1]) - y;
        long now = SystemClock.uptimeMillis();
        content().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int k = 1; k <= 11; k++) {
            float part = Math.min(k, 10) / 10f;
            content().dispatchTouchEvent(MotionEvent.obtain(now, now + 100 * k, MotionEvent.ACTION_MOVE, x + dx * part, y + dy * part, 0));
        }
        content().dispatchTouchEvent(MotionEvent.obtain(now, now + 1200, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        PointF p = pageView().getScrollPoint();
        System.out.println("dragged to " + (x + dx) + "," + (y + dy) + ", scroll point " + p.x + "," + p.y);
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private void writePng(String path) throws Exception {
        layout();
        View root = content();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("png " + path);
    }
}
