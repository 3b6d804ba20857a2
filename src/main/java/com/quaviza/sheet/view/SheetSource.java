/*
 * Declares what the page view and the parse worker can ask of one sheet: rows, columns, cells and
 * merges looked up by pixel position or by index, and its styles, strings, filters and display
 * settings. It also covers its parse lifecycle: status, parse events, locking and closing.
 */
package com.quaviza.sheet.view;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.text.SpannableStringBuilder;

import com.quaviza.sheet.model.CellRef;
import com.quaviza.sheet.view.action.FilterAction;
import com.quaviza.sheet.view.part.SheetPart;
import com.quaviza.sheet.view.task.CellInfo;
import com.quaviza.sheet.view.task.ParseEvent;

import java.util.ArrayList;
import java.util.TreeMap;
import java.util.Vector;

/**
 * One sheet as the page view and the parse worker see it. Positions are sheet pixels at zoom 1.
 */
public interface SheetSource {
    /**
     * The status is one of SheetStatus's four values: INIT, READY, FAILED or CANCEL.
     */
    SheetStatus getStatus();

    void setStatus(SheetStatus status);

    int getState();

    /**
     * The listener's visibleTop and visibleBottom are volatile, so a write on one thread is seen
     * on another without locking.
     */
    void setListener(SheetListener listener);

    /**
     * para may be null: the SHEET_DATA event queued for each sheet when a workbook opens carries
     * no bundle.
     */
    void onParse(ParseEvent evt, Bundle para);

    void notifyDone();

    ArrayList getColumnsInRange(float x, float deltaX);

    ColumnInfo getColumnAt(float x);

    ArrayList getVisibleItems(float y, float rowHeight, boolean isFrozen);

    ArrayList getItemsAt(float x, float y);

    int getRowIndexAt(float y);

    TreeMap getColumnRangeMap(float start, float end);

    void refreshMerges();

    CellStyle getCellStyle(int id);

    String getHyperlinkUrl(int row, int col);

    CellInfo getMergeAt(int row, int col);

    boolean isCellMerged(int row);

    Bundle getColumnInfo(int start, int end);

    Vector getDrawingAnchors();

    void lockSheet();

    void unlockSheet();

    void close();

    String getName();

    Bitmap getBackground();

    String getVisibility();

    void renderTo(RenderTarget target);

    int getFreezeRow();

    Point getActiveCellPoint();

    float getScale();

    /**
     * The SheetItem carries its own row and col, so no position is passed with it.
     */
    void addSheetItem(SheetItem item);

    boolean isGridShown();

    boolean isRowHeaderShown();

    Point getTopLeftPoint();

    int getSheetId();

    int getSheetIndex();

    void setSheetIndex(int index);

    StyleTable getStyles();

    DrawingSerializer getFilterRules();

    /**
     * Any RichTextCell fits, for example a SheetItem, which supplies its value, style index and
     * font id.
     */
    SpannableStringBuilder getRichText(RichTextCell richTextCell, CellStyle cellStyle);

    String getSharedString(int index);

    boolean applyPendingFilter();

    /**
     * FilterAction.apply returns false and changes nothing until the action's cellLayer is set.
     */
    boolean applyFilter(FilterAction wrapper);

    CellRef consumeEdit(boolean includeCells);

    /**
     * The returned RowInfo's cells map is null while its row block is released, so callers must
     * not assume cells are loaded.
     */
    RowInfo getRowInfo(int row);

    ColumnInfo getColumnInfoAt(int index);

    boolean hasPendingChanges();

    FilterState getFilterState();

    SheetPart getExtraPart(int key);
}
