/*
 * Draws one tab per sheet in the list given to setPreview and switches the page view to a sheet
 * when its tab is tapped. onDraw and tabAt both get tab edges from tabRights, so the drawn and the
 * touched tabs line up. The highlighted tab is the one holding the sheet the PageScrollHandler
 * reports as current. A tap counts only when the finger goes down and up on the same tab. toFinish
 * drops the handler, so later taps change nothing.
 */
package com.quaviza.sheet.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import com.quaviza.sheet.view.ParseContext;
import com.quaviza.sheet.view.SheetProvider;

import java.util.ArrayList;
import java.util.List;

/** One tab per visible sheet; a tap on a tab shows that sheet in the page view. */
public class SheetTabBar extends View {
    public static int tabBarHeight = 0;
    /**
     * Multiplies every dp size below (text, padding, minimum tab width, marks) into pixels.
     */
    public static float density = 1f;
    private static final int BAR_COLOR = 0xFFE6E6E6;
    private static final int MARK_COLOR = 0xFF217346;
    protected final ParseContext context;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Replaced whole, never changed in place, so a reader that copies the reference to a local
     * sees one consistent list for a whole pass.
     */
    private volatile List<SheetProvider> sheets = new ArrayList<>();
    private PageScrollHandler pageView;
    private int viewWidth;
    private int viewHeight;
    /** The tab under the finger when it went down, -1 when none. */
    private int downTab = -1;

    public SheetTabBar(Context context, ParseContext parseContext) {
        super(context);
        this.context = parseContext;
    }

    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        invalidate();
    }

    public void setSheetSelectInterface(PageScrollHandler pageView) {
        this.pageView = pageView;
    }

    /** The sheets to show as tabs; any thread. */
    public void setPreview(List<SheetProvider> sheets) {
        this.sheets = new ArrayList<>(sheets);
        postInvalidate();
    }

    public void toFinish() {
        pageView = null;
        sheets = new ArrayList<>();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Falls back to the laid-out height when setViewSize was not called or was given zero.
        int height = viewHeight > 0 ? viewHeight : getHeight();
        canvas.drawColor(BAR_COLOR);
        List<SheetProvider> tabs = sheets;
        float[] rights = tabRights(tabs);
        int current = currentTab(tabs);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < tabs.size(); i++) {
            float left = i == 0 ? 0 : rights[i - 1];
            if (i == current) {
                paint.setColor(0xFFFFFFFF);
                canvas.drawRect(left, 0, rights[i], height, paint);
                paint.setColor(MARK_COLOR);
                // A 3 dp underline at the bottom of the current tab.
                canvas.drawRect(left, height - 3 * density, rights[i], height, paint);
            } else {
                paint.setColor(0xFFC8C8C8);
                // A 1 dp separator on the right edge of each other tab, over the middle half of
                // the bar's height.
                canvas.drawRect(rights[i] - density, height / 4f, rights[i], height * 3 / 4f, paint);
            }
            setTextStyle(i == current);
            paint.setColor(i == current ? MARK_COLOR : 0xFF444444);
            // Ascent is negative, so the baseline is centred: with height 40, ascent -13 and
            // descent 3, y is (40 + 13 - 3) / 2 = 25.
            canvas.drawText(name(tabs.get(i)), (left + rights[i]) / 2,
                    (height - paint.ascent() - paint.descent()) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downTab = tabAt(event.getX());
        } else if (action == MotionEvent.ACTION_UP) {
            List<SheetProvider> tabs = sheets;
            int tab = tabAt(event.getX());
            if (tab >= 0 && tab == downTab && pageView != null) {
                // Passes the sheet's index in the context's full sheet list, not the tab index,
                // since the tabs may hold only some sheets.
                pageView.showSheet(context.getSheets().indexOf(tabs.get(tab)));
                invalidate();
            }
            downTab = -1;
        } else if (action == MotionEvent.ACTION_CANCEL) {
            downTab = -1;
        }
        // Consuming every event keeps the later events of the gesture, ACTION_UP among them,
        // coming to this view.
        return true;
    }

    /** The shown sheet's tab, or the first before one is shown. */
    private int currentTab(List<SheetProvider> tabs) {
        SheetProvider shown = pageView == null ? null : pageView.getCurrentSheet();
        // Gives -1 when the shown sheet is not among the tabs, so no tab is highlighted.
        return shown == null ? 0 : tabs.indexOf(shown);
    }

    private int tabAt(float x) {
        float[] rights = tabRights(sheets);
        for (int i = 0; i < rights.length; i++) {
            // Edges ascend, so the first edge past x marks the tab; an x past the last edge gives
            // -1.
            if (x >= 0 && x < rights[i]) {
                return i;
            }
        }
        return -1;
    }

    /** The right edge of each tab: its name's width in bold plus padding, at least 64 dp. */
    private float[] tabRights(List<SheetProvider> tabs) {
        // Measured in bold so a tab's width stays the same whether or not it is the current one.
        setTextStyle(true);
        float[] rights = new float[tabs.size()];
        float x = 0;
        for (int i = 0; i < rights.length; i++) {
            // With density 2 and a 40 px name, the width is max(128, 40 + 64) = 128.
            x += Math.max(64 * density, paint.measureText(name(tabs.get(i))) + 32 * density);
            rights[i] = x;
        }
        return rights;
    }

    private static String name(SheetProvider sheet) {
        return sheet.getName() == null ? "" : sheet.getName();
    }

    private void setTextStyle(boolean bold) {
        paint.setTextSize(14 * density);
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }
}
