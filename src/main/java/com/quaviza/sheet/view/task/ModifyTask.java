package com.quaviza.sheet.view.task;

import android.os.Bundle;

import com.IxraNia.BaseReader;
import com.quaviza.result.ResultCode;
import com.quaviza.sheet.model.CellRef;
import com.quaviza.sheet.model.PathUtils;
import com.quaviza.sheet.view.FilterState;
import com.quaviza.sheet.view.ParseContext;
import com.quaviza.sheet.view.ParseKeys;
import com.quaviza.sheet.view.SheetProvider;
import com.quaviza.sheet.view.SheetStatus;
import com.quaviza.sheet.view.action.FilterAction;
import com.quaviza.sheet.view.action.SaveListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * An edit, revert or save, run on the parse worker. What the host sends (SheetViewHandler):
 * <ul>
 * <li>318 or 344, an edit: "sheet" (the sheet's index in the workbook; the shown sheet when left
 * out), "row" and "col" (0-based) and "text" (any value, as its string): a number when the trimmed
 * text reads as one, else a string ("" leaves the cell without a value). The cell keeps its style.
 * Refused while the reader is read-only (isEditEnabled false).
 * <li>318 or 344 with "filter_values" (a String[], a list or one value), a filter: "sheet", and
 * "filter_col" (0-based; else the autoFilter's filtered column, else the range's first). The range
 * is the sheet's autoFilter, else A1 to the last cell. The sheet's distinct values of the column
 * are built (INIT_FILTER_COLUMN, getFilterRules), the FilterAction is set pending and applied by
 * CLEANUP_SHEET: the rows under the header row whose text is none of the values are hidden.
 * <li>10008 undoes the last edit; 341 ("revertAll") every edit since the last save.
 * <li>317, a save: "path" is the file written (an existing one is replaced). Every part of the
 * opened package is copied; each sheet with changed cells is written again (flushChanges): its
 * other rows and cells as the file holds them, changed cells with their text inline
 * (t="inlineStr"), so sharedStrings.xml is copied unchanged. The host hears 317 with {"path"} and
 * ResultCode.OK, or 19 with the ResultCode of the failure.
 * </ul>
 */
public class ModifyTask implements Runnable {
    private final ParseContext context;
    private final Bundle data;
    private final TaskType type;

    public ModifyTask(ParseContext context, Bundle data, TaskType type) {
        this.context = context;
        this.data = data;
        this.type = type;
    }

    @Override
    public void run() {
        List<SheetProvider> edited = context.editedSheets;
        if (type == TaskType.SAVE_FILE) {
            save(data == null ? null : data.getString("path"));
        } else if (type == TaskType.HANDLE_REVERT) {
            boolean all = data != null && data.getBoolean("revertAll");
            while (!edited.isEmpty()) {
                edited.remove(edited.size() - 1).consumeEdit(true);
                if (!all) {
                    break;
                }
            }
        } else if (data != null) {
            modify();
        }
        context.refreshView();
    }

    private void modify() {
        int index = data.getInt("sheet", -1);
        List<SheetProvider> sheets = context.getSheets();
        SheetProvider sheet = index < 0 ? (context.getPageView() == null ? null : context.getPageView().getCurrentSheet())
                : index < sheets.size() ? sheets.get(index) : null;
        if (sheet == null || sheet.getStatus() != SheetStatus.READY) {
            return;
        }
        if (data.containsKey("filter_values")) {
            filter(sheet, data.get("filter_values"));
            return;
        }
        BaseReader host = context.getHost();
        int row = data.getInt("row", -1);
        int col = data.getInt("col", -1);
        if (host != null && !host.isEditEnabled() || row < 0 || col < 0 || row > 1048575 || col > 16383) {
            return;
        }
        Object text = data.get("text");
        sheet.cellLayer.edit(row, col, text == null ? "" : String.valueOf(text));
        context.editedSheets.add(sheet);
    }

    private void filter(SheetProvider sheet, Object values) {
        FilterState state = sheet.getFilterState();
        if (state.getFilterRange() == null) {
            state.setFilterRange("A1:" + new CellRef(Math.max(sheet.cellLayer.getLastRow(), 0), Math.max(sheet.cellLayer.getLastCol(), 0)));
        }
        int first = ParseKeys.range(state.getFilterRange()).col;
        state.setFilterColumn(data.getInt("filter_col", state.getFilterColumn() >= 0 ? state.getFilterColumn() : first));
        sheet.onParse(ParseEvent.INIT_FILTER_COLUMN, null);
        Collection<String> chosen = values instanceof String[] ? Arrays.asList((String[]) values)
                : values instanceof Collection ? new ArrayList<>((Collection<String>) values)
                : Collections.singletonList(String.valueOf(values));
        FilterAction action = new FilterAction(state, chosen);
        action.pending = true;
        state.setPendingAction(action);
        sheet.onParse(ParseEvent.CLEANUP_SHEET, null);
    }

    private void save(String path) {
        BaseReader host = context.getHost();
        SaveListener listener = (code, target) -> {
            Bundle result = new Bundle();
            result.putString("path", target);
            if (host != null) {
                host.sendAction(code == ResultCode.OK ? 317 : 19, code == ResultCode.OK ? result : null, code);
            }
        };
        File temp = path == null || path.isEmpty() ? null : new File(path + ".tmp");
        try {
            List<String> parts = context.getPartNames();
            if (temp == null || parts.isEmpty()) {
                throw new IOException("no path or no workbook");
            }
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(temp))) {
                for (String name : parts) {
                    zip.putNextEntry(new ZipEntry(name));
                    SheetProvider sheet = changedSheet(name);
                    if (sheet != null && !sheet.flushChanges(zip, listener)) {
                        throw new IOException("sheet not written: " + name);
                    }
                    try (InputStream in = sheet != null ? null : context.openStream(name)) {
                        if (in != null) {
                            in.transferTo(zip);
                        }
                    }
                    zip.closeEntry();
                }
            }
            Files.move(temp.toPath(), new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
            for (SheetProvider sheet : context.getSheets()) {
                if (sheet.cellLayer != null) {
                    sheet.cellLayer.markSaved();
                }
            }
            context.editedSheets.clear();
            listener.onSaved(ResultCode.OK, path);
        } catch (Exception ex) {
            ex.printStackTrace();
            if (temp != null) {
                temp.delete();
            }
            listener.onSaved(ResultCode.FAILED, path);
        }
    }

    /** The sheet stored in part name whose cells differ from the file, or null. */
    private SheetProvider changedSheet(String name) {
        for (SheetProvider sheet : context.getSheets()) {
            if (sheet.cellLayer != null && PathUtils.normalize(name).equalsIgnoreCase(PathUtils.normalize(sheet.getSheetPath()))
                    && sheet.cellLayer.isModified()) {
                return sheet;
            }
        }
        return null;
    }
}
