package com.quaviza.sheet.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.IxraNia.BaseReader;
import com.quaviza.dom.XmlNode;
import com.quaviza.sheet.model.strings.TextRun;
import com.quaviza.sheet.view.CellLayer;
import com.quaviza.sheet.view.CellStyle;
import com.quaviza.sheet.view.ColumnInfo;
import com.quaviza.sheet.view.DrawingAnchor;
import com.quaviza.sheet.view.FontRecord;
import com.quaviza.sheet.view.ParseContext;
import com.quaviza.sheet.view.RenderTarget;
import com.quaviza.sheet.view.RowInfo;
import com.quaviza.sheet.view.SheetItem;
import com.quaviza.sheet.view.SheetListener;
import com.quaviza.sheet.view.SheetProvider;
import com.quaviza.sheet.view.SheetStatus;
import com.quaviza.sheet.view.task.CellInfo;
import com.quaviza.sheet.view.task.ParseEvent;
import com.quaviza.view.PageContentView;

import java.util.List;

/**
 * The page view: shows the current sheet of its ParseContext, scrolled by DocumentScrollLayout's
 * drags and flings. The scroll is kept in sheet pixels at zoom 1 and is that of the scrolling
 * pane: 0 shows the first row and column after the frozen ones. It can reach the last cell or
 * drawing plus a margin of rows and columns, and never less than what the view shows.
 */
public class PageScrollHandler extends PageContentView {
    private static final int MARGIN_ROWS = 10;
    private static final int MARGIN_COLS = 3;
    private static final int MAX_ROW = 1048575;
    private static final int MAX_COL = 16383;
    /** Column header height in sheet pixels, the default row height. */
    private static final float HEADER_HEIGHT = 20f;
    protected final ParseContext context;
    protected final float density;
    private final Scroller scroller;
    private final SheetListener listener = new SpanListener();
    private SheetProvider sheet;
    private EditText editor;
    /** The shown sheet was not READY when shown, so its top-left cell is applied once it is. */
    private boolean topLeftPending;
    /** Scrolled since the last CLEANUP_EXPIRED_BLOCK. */
    private boolean scrolled;
    private int viewWidth;
    private int viewHeight;
    private float scrollX;
    private float scrollY;
    /** The selected cell {sheet index, row, col} (a tap, a find match, a link's target), null when none. */
    private int[] selected;
    /** The cell message (showCellMessage) with its sheet index, null when none. */
    private Bundle message;
    private GestureDetector taps;
    /** The down time of the gesture whose ACTION_DOWN the tap detector saw. */
    private long tapDown = -1;
    private final Paint marks = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PageScrollHandler(Context context, ParseContext parseContext, float density) {
        super(context);
        this.context = parseContext;
        this.density = density;
        this.scroller = new Scroller(context);
    }

    /** The visible size; the view itself may be laid out taller than what shows. */
    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        moveTo(scrollX, scrollY);
        invalidate();
    }

    /**
     * Shows a message over a cell (action 319): "message" (or "text") over the cell at "row" and
     * "col" (0-based) of the sheet at index "sheet" (the shown one when absent), scrolled into view
     * when that sheet shows; an empty message removes it.
     */
    public void showCellMessage(Bundle data) {
        String text = data.getString("message", data.getString("text"));
        int index = data.getInt("sheet", context.getSheets().indexOf(sheet));
        message = text == null || text.isEmpty() ? null : new Bundle(data);
        if (message != null) {
            message.putString("message", text);
            message.putInt("sheet", index);
            if (sheet != null && index == context.getSheets().indexOf(sheet)) {
                reveal(data.getInt("row"), data.getInt("col"));
            }
        }
        invalidate();
    }

    public void toFinish() {
        scroller.forceFinished(true);
        sheet = null;
    }

    /** Called on the UI thread when a sheet is parsed (or its drawings are): the first shows the first visible sheet. */
    public void onSheetReady(SheetProvider provider) {
        // a sheet of a book opened before (a reload into the same context) is replaced too
        if (sheet == null || !context.getSheets().contains(sheet)) {
            List<SheetProvider> preview = context.getPreview();
            if (!preview.isEmpty()) {
                showSheet(context.getSheets().indexOf(preview.get(0)));
            }
        } else if (provider == sheet && topLeftPending) {
            resetScroll();
        }
        invalidate();
    }

    /** Shows the sheet at index of the ParseContext's sheets. */
    public void showSheet(int index) {
        List<SheetProvider> sheets = context.getSheets();
        if (index < 0 || index >= sheets.size()) {
            return;
        }
        scroller.forceFinished(true);
        sheet = sheets.get(index);
        sheet.setListener(listener);
        resetScroll();
        invalidate();
    }

    /** The shown sheet, null before the first is ready. */
    public SheetProvider getCurrentSheet() {
        return sheet;
    }

    /**
     * The in-place editor (on the UI thread): an EditText over the cell of the shown sheet, in the
     * frame around the page's layout, holding the cell's text, with {sheet, row, col} as its tag
     * and listener for its IME action (SheetEditorActionListener, which closes it).
     */
    public void startEdit(CellInfo cell, TextView.OnEditorActionListener listener) {
        post(() -> {
            RenderTarget t = target();
            ViewParent layout = getParent();
            if (t == null || layout == null || !(layout.getParent() instanceof FrameLayout)) {
                return;
            }
            FrameLayout frame = (FrameLayout) layout.getParent();
            if (editor == null) {
                editor = new EditText(getContext());
                editor.setSingleLine();
                editor.setImeOptions(EditorInfo.IME_ACTION_DONE);
                editor.setBackgroundColor(Color.WHITE);
                editor.setPadding(2, 0, 2, 0);
            } else if (editor.getParent() != null) {
                ((ViewGroup) editor.getParent()).removeView(editor);
            }
            RowInfo row = sheet.getRowInfo(cell.row);
            ColumnInfo col = sheet.getColumnInfoAt(cell.col);
            ColumnInfo last = sheet.getColumnInfoAt(Math.max(cell.col, cell.lastCol));
            int[] page = new int[2];
            int[] origin = new int[2];
            getLocationInWindow(page);
            frame.getLocationInWindow(origin);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    Math.round((last.left + last.width - col.left) * t.scale), ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = page[0] - origin[0] + Math.round(t.headerWidth
                    + (col.left < t.frozenWidth ? col.left : col.left - t.left + t.frozenWidth) * t.scale);
            lp.topMargin = page[1] - origin[1] + Math.round(t.headerHeight
                    + (row.top < t.frozenHeight ? row.top : row.top - t.top + t.frozenHeight) * t.scale);
            Bundle tag = new Bundle();
            tag.putInt("sheet", cell.sheetIndex >= 0 ? cell.sheetIndex : context.getSheets().indexOf(sheet));
            tag.putInt("row", cell.row);
            tag.putInt("col", cell.col);
            editor.setTextSize(TypedValue.COMPLEX_UNIT_PX, 11 * 4 / 3f * t.scale);
            editor.setMinHeight(Math.round(row.height * t.scale));
            editor.setTag(tag);
            editor.setText(cell.text);
            editor.setOnEditorActionListener(listener);
            frame.addView(editor, lp);
            editor.requestFocus();
        });
    }

    public void fling(int velocityX, int velocityY) {
        RenderTarget t = target();
        if (t == null) {
            return;
        }
        float[] max = maxScroll(t);
        scroller.forceFinished(true);
        scroller.fling(Math.round(scrollX * t.scale), Math.round(scrollY * t.scale),
                velocityX, velocityY, 0, (int) (max[0] * t.scale), 0, (int) (max[1] * t.scale));
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset() && sheet != null) {
            float scale = scale(sheet);
            moveTo(scroller.getCurrX() / scale, scroller.getCurrY() / scale);
            if (scroller.isFinished()) {
                releaseHidden();
            } else {
                postInvalidateOnAnimation();
            }
        }
    }

    @Override
    public float getContentMaxY() {
        RenderTarget t = target();
        return t == null ? 0 : maxScroll(t)[1] * t.scale;
    }

    @Override
    public float getContentCurY() {
        return sheet == null ? 0 : scrollY * scale(sheet);
    }

    @Override
    public float scrollContent(int eventId, float dx, float dy) {
        if (sheet == null) {
            return dy;
        }
        float scale = scale(sheet);
        float oldY = scrollY;
        moveTo(scrollX + dx / scale, scrollY + dy / scale);
        return dy - (scrollY - oldY) * scale;
    }

    @Override
    public void onScrollStateChanged(int mode) {
        if (mode == 1 && scroller.isFinished()) {
            releaseHidden();
        }
    }

    @Override
    public void onDragEnd(float x, float y) {
        if (scroller.isFinished()) {
            releaseHidden();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        RenderTarget t = target();
        if (t == null || sheet.getStatus() != SheetStatus.READY) {
            return;
        }
        t.canvas = canvas;
        setVisibleRange(t);
        sheet.renderTo(t);
        drawMarks(canvas, t);
    }

    // ---- taps, the selection and cell messages ----

    /** A single tap (its ACTION_DOWN comes here, the rest through the scroll layout) hits a cell. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (taps == null) {
            taps = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    onTap(e.getX(), e.getY());
                    return true;
                }
            });
            taps.setOnDoubleTapListener(null); // every tap of a quick pair is a tap
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            tapDown = event.getDownTime();
        }
        if (event.getDownTime() == tapDown) {
            taps.onTouchEvent(event);
        }
        return false;
    }

    @Override
    public void dispatchParentTouch(MotionEvent event, float top) {
        ViewParent parent = getParent();
        if (event.getActionMasked() != MotionEvent.ACTION_DOWN && event.getDownTime() == tapDown && parent instanceof View) {
            MotionEvent local = MotionEvent.obtain(event);
            local.offsetLocation(((View) parent).getScrollX() - getLeft(), ((View) parent).getScrollY() - getTop());
            taps.onTouchEvent(local);
            local.recycle();
        }
    }

    /** A tap selects the cell there, goes to the host with it and follows a link into the workbook. */
    private void onTap(float x, float y) {
        CellInfo cell = cellAt(x, y);
        if (cell != null) {
            select(cell.sheetIndex, cell.row, cell.col);
        }
        BaseReader host = context.getHost();
        if (host != null) {
            host.onSingleTap(Math.round(x), Math.round(y), cell);
        }
        int[] link = cell == null ? null : context.getLinkTarget(cell.hyperlink, cell.sheetIndex);
        if (link != null) {
            select(link[0], link[1], link[2]);
        }
    }

    /** The cell (its merged range) at a view point, filled as showCellInfo reads it; null off the cells. */
    private CellInfo cellAt(float x, float y) {
        RenderTarget t = target();
        if (t == null || sheet.getStatus() != SheetStatus.READY || x < t.headerWidth || y < t.headerHeight) {
            return null;
        }
        float sx = (x - t.headerWidth) / t.scale;
        float sy = (y - t.headerHeight) / t.scale;
        List items = sheet.getItemsAt(sx < t.frozenWidth ? sx : sx - t.frozenWidth + t.left,
                sy < t.frozenHeight ? sy : sy - t.frozenHeight + t.top);
        if (items.isEmpty()) {
            return null;
        }
        SheetItem item = (SheetItem) items.get(0);
        CellInfo merge = sheet.getMergeAt(item.row, item.col);
        CellInfo cell = merge == null ? new CellInfo(item.row, item.col) : new CellInfo(item.row, item.col, merge.lastRow, merge.lastCol);
        cell.sheetIndex = context.getSheets().indexOf(sheet);
        cell.xfIndex = item.styleIndex;
        cell.text = sheet.cellLayer.getText(item);
        cell.hyperlink = sheet.getHyperlinkUrl(item.row, item.col);
        cell.formula = item.formula;
        cell.hasFormula = item.formula != null;
        return cell;
    }

    /** Selects a cell of the sheet at index, showing that sheet and scrolling the cell into view; -1 clears. */
    public void select(int index, int row, int col) {
        selected = index < 0 || index >= context.getSheets().size() ? null : new int[] {index, row, col};
        if (selected != null) {
            if (context.getSheets().get(index) != sheet) {
                showSheet(index);
                context.showSheetSelect(); // the tab bar marks the sheet shown now
            }
            reveal(row, col);
        }
        invalidate();
    }

    /** The selected cell {sheet index, row, col}, null when none. */
    public int[] getSelection() {
        return selected;
    }

    /** The sheet point (zoom 1) at the top-left of the scrolling pane. */
    public PointF getScrollPoint() {
        RenderTarget t = target();
        return t == null ? new PointF() : new PointF(t.left, t.top);
    }

    /** Scrolls the least that shows the cell at row, col of the shown sheet (frozen ones always show). */
    private void reveal(int row, int col) {
        RenderTarget t = target();
        RowInfo r = t == null ? null : sheet.getRowInfo(row);
        ColumnInfo c = t == null ? null : sheet.getColumnInfoAt(col);
        if (r != null && c != null) {
            moveTo(shift(c.left, c.left + c.width, t.left, (t.width - t.headerWidth) / t.scale - t.frozenWidth, t.frozenWidth),
                    shift(r.top, r.top + r.height, t.top, (t.height - t.headerHeight) / t.scale - t.frozenHeight, t.frozenHeight));
        }
    }

    /** The scroll along an axis showing start..end in a pane of size that shows from shown. */
    private static float shift(float start, float end, float shown, float size, float frozen) {
        float to = start < frozen ? shown : start < shown ? start : end > shown + size ? Math.min(start, end - size) : shown;
        return to - frozen;
    }

    /** The selection's frame and the cell message, over their cells of the shown sheet. */
    private void drawMarks(Canvas canvas, RenderTarget t) {
        int index = context.getSheets().indexOf(sheet);
        canvas.save();
        canvas.clipRect(t.headerWidth, t.headerHeight, t.width, t.height);
        if (selected != null && selected[0] == index) {
            float[] b = box(t, selected[1], selected[2]);
            marks.setStyle(Paint.Style.STROKE);
            marks.setStrokeWidth(2 * density);
            marks.setColor(0xFF217346);
            canvas.drawRect(b[0], b[1], b[2] - 1, b[3] - 1, marks);
        }
        if (message != null && message.getInt("sheet") == index) {
            float[] b = box(t, message.getInt("row"), message.getInt("col"));
            String text = message.getString("message");
            float pad = 4 * density;
            marks.setStyle(Paint.Style.FILL);
            marks.setTextSize(12 * density);
            marks.setColor(0xFFFFF2B3);
            canvas.drawRect(b[0], b[1], Math.max(b[2], b[0] + marks.measureText(text) + 2 * pad),
                    b[1] + marks.getFontSpacing() + 2 * pad, marks);
            marks.setColor(0xFF333333);
            canvas.drawText(text, b[0] + pad, b[1] + pad - marks.ascent(), marks);
        }
        canvas.restore();
    }

    /** The view box {left, top, right, bottom} of the cell (its merged range) at row, col of the shown sheet. */
    private float[] box(RenderTarget t, int row, int col) {
        CellInfo m = sheet.getMergeAt(row, col);
        m = m != null ? m : new CellInfo(row, col);
        RowInfo top = sheet.getRowInfo(m.row);
        RowInfo bottom = sheet.getRowInfo(m.lastRow);
        ColumnInfo left = sheet.getColumnInfoAt(m.col);
        ColumnInfo right = sheet.getColumnInfoAt(m.lastCol);
        float x = Math.round(t.headerWidth + (left.left < t.frozenWidth ? left.left : left.left - t.left + t.frozenWidth) * t.scale);
        float y = Math.round(t.headerHeight + (top.top < t.frozenHeight ? top.top : top.top - t.top + t.frozenHeight) * t.scale);
        return new float[] {x, y, x + (right.left + right.width - left.left) * t.scale, y + (bottom.top + bottom.height - top.top) * t.scale};
    }

    private void resetScroll() {
        Point p = sheet.getTopLeftPoint();
        topLeftPending = p == null;
        RenderTarget t = target();
        scrollX = 0;
        scrollY = 0;
        if (p != null) {
            moveTo(p.x - t.frozenWidth, p.y - t.frozenHeight);
        }
        scrolled = true;
    }

    /** Clamps to the bounds and invalidates when the scroll changes. */
    private void moveTo(float x, float y) {
        RenderTarget t = target();
        if (t == null) {
            return;
        }
        float[] max = maxScroll(t);
        x = Math.max(0, Math.min(x, max[0]));
        y = Math.max(0, Math.min(y, max[1]));
        if (x != scrollX || y != scrollY) {
            scrollX = x;
            scrollY = y;
            scrolled = true;
            invalidate();
        }
    }

    /** Enqueues the release of the rows outside the view, once after each scroll; none for a closed sheet. */
    private void releaseHidden() {
        final SheetProvider provider = sheet;
        RenderTarget t = target();
        if (!scrolled || t == null || provider.cellLayer == null) {
            return;
        }
        scrolled = false;
        setVisibleRange(t);
        context.enqueue(() -> provider.onParse(ParseEvent.CLEANUP_EXPIRED_BLOCK, null));
    }

    private void setVisibleRange(RenderTarget t) {
        listener.visibleTop = t.top;
        listener.visibleBottom = t.top + (t.height - t.headerHeight) / t.scale;
    }

    private float scale(SheetProvider provider) {
        float zoom = provider.getScale();
        return (Float.isNaN(zoom) || zoom <= 0 ? 1 : zoom) * density;
    }

    /** The target for the shown sheet and scroll, without a canvas; null when no sheet is shown. */
    private RenderTarget target() {
        SheetProvider provider = sheet;
        if (provider == null) {
            return null;
        }
        RenderTarget t = new RenderTarget();
        t.scale = scale(provider);
        t.width = viewWidth > 0 ? viewWidth : getWidth();
        t.height = viewHeight > 0 ? viewHeight : getHeight();
        CellLayer cells = provider.cellLayer;
        if (provider.isRowHeaderShown()) {
            int digits = String.valueOf(lastIndex(cells, true) + MARGIN_ROWS + 1).length();
            t.headerWidth = (Math.max(3, digits) * 7 + 10) * t.scale;
            t.headerHeight = HEADER_HEIGHT * t.scale;
        }
        int freezeRow = provider.getFreezeRow();
        int freezeCol = cells == null ? 0 : cells.freezeCol;
        RowInfo row = freezeRow > 0 ? provider.getRowInfo(freezeRow) : null;
        ColumnInfo col = freezeCol > 0 ? provider.getColumnInfoAt(freezeCol) : null;
        t.frozenHeight = row == null ? 0 : row.top;
        t.frozenWidth = col == null ? 0 : col.left;
        t.left = t.frozenWidth + scrollX;
        t.top = t.frozenHeight + scrollY;
        return t;
    }

    private static int lastIndex(CellLayer cells, boolean row) {
        return cells == null ? -1 : row ? cells.getLastRow() : cells.getLastCol();
    }

    /**
     * The largest scroll {x, y}: the furthest of the last cell and each drawing's bottom-right, plus
     * the margin, less what the view shows past the headers. A closed sheet (a failed reload) shows
     * neither cells nor drawings.
     */
    private float[] maxScroll(RenderTarget t) {
        CellLayer cells = sheet.cellLayer;
        int lastRow = lastIndex(cells, true);
        int lastCol = lastIndex(cells, false);
        java.util.Vector anchors = sheet.getDrawingAnchors();
        for (int i = 0; cells != null && i < anchors.size(); i++) {
            DrawingAnchor anchor = (DrawingAnchor) anchors.get(i);
            lastRow = Math.max(lastRow, sheet.getRowIndexAt(anchor.bottom));
            lastCol = Math.max(lastCol, sheet.getColumnAt(Math.max(anchor.right, 0)).index);
        }
        RowInfo row = sheet.getRowInfo(Math.min(lastRow + 1 + MARGIN_ROWS, MAX_ROW));
        ColumnInfo col = sheet.getColumnInfoAt(Math.min(lastCol + 1 + MARGIN_COLS, MAX_COL));
        float bottom = row == null ? 0 : row.top;
        float right = col == null ? 0 : col.left;
        return new float[] {Math.max(0, right - (t.width - t.headerWidth) / t.scale),
                Math.max(0, bottom - (t.height - t.headerHeight) / t.scale)};
    }

    /**
     * The shown sheet's listener: rich text as spans. Sizes are AbsoluteSizeSpans in sheet pixels
     * at zoom 1 (points * 4 / 3), which the painting scales.
     */
    private static final class SpanListener extends SheetListener {
        @Override
        public SpannableStringBuilder createSpan(String text, int fontId, CellStyle style) {
            SpannableStringBuilder sb = new SpannableStringBuilder(text == null ? "" : text);
            FontRecord font = style == null || style.font == null ? new FontRecord() : style.font;
            span(sb, 0, font.bold, font.italic, font.underline, font.strike, font.size, font.color);
            return sb;
        }

        @Override
        public SpannableStringBuilder createSpan(XmlNode runs, int fontId, CellStyle style) {
            SpannableStringBuilder sb = new SpannableStringBuilder();
            FontRecord font = style == null || style.font == null ? new FontRecord() : style.font;
            for (int i = 0; runs.children != null && i < runs.children.size(); i++) {
                XmlNode run = runs.getChildAt(i);
                if (!(run instanceof TextRun) || !((TextRun) run).hasText()) {
                    continue;
                }
                int start = sb.length();
                sb.append(((TextRun) run).getText().getValue());
                XmlNode pr = run.getChild("rPr");
                if (pr == null) {
                    span(sb, start, font.bold, font.italic, font.underline, font.strike, font.size, font.color);
                } else {
                    String sz = attribute(pr, "sz", "val");
                    String rgb = attribute(pr, "color", "rgb");
                    span(sb, start, flag(pr, "b"), flag(pr, "i"), flag(pr, "u"), flag(pr, "strike"),
                            sz == null ? font.size : Float.parseFloat(sz),
                            rgb == null ? font.color : (int) Long.parseLong(rgb, 16));
                }
            }
            return sb;
        }

        private static String attribute(XmlNode node, String child, String name) {
            XmlNode c = node.getChild(child);
            return c == null ? null : c.getAttribute(name);
        }

        /** A b, i, u or strike element: on unless its val is 0, false or none. */
        private static boolean flag(XmlNode pr, String name) {
            XmlNode c = pr.getChild(name);
            String val = c == null ? null : c.getAttribute("val");
            return c != null && !"0".equals(val) && !"false".equals(val) && !"none".equals(val);
        }

        private static void span(SpannableStringBuilder sb, int start, boolean bold, boolean italic,
                boolean underline, boolean strike, float size, int color) {
            int end = sb.length();
            if (end == start) {
                return;
            }
            int flags = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
            int style = (bold ? Typeface.BOLD : 0) | (italic ? Typeface.ITALIC : 0);
            if (style != 0) {
                sb.setSpan(new StyleSpan(style), start, end, flags);
            }
            if (underline) {
                sb.setSpan(new UnderlineSpan(), start, end, flags);
            }
            if (strike) {
                sb.setSpan(new StrikethroughSpan(), start, end, flags);
            }
            sb.setSpan(new AbsoluteSizeSpan(Math.round(size * 4 / 3)), start, end, flags);
            sb.setSpan(new ForegroundColorSpan(RenderTarget.opaque(color)), start, end, flags);
        }
    }
}
