package com.quaviza.sheet.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.IxraNia.BaseReader;
import com.quaviza.error.DocumentException;
import com.quaviza.error.ErrorCodes;
import com.quaviza.result.ResultCode;
import com.quaviza.sheet.model.CellRef;
import com.quaviza.sheet.model.PathUtils;
import com.quaviza.sheet.ui.widget.PageScrollHandler;
import com.quaviza.sheet.ui.widget.SheetTabBar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * One open workbook: its parts, its sheets and their parse worker, the page view that shows them,
 * and the actions the handler routes to them. Made by SheetViewHandler with the reader (host).
 */
public class ParseContext {
    protected final BaseReader host;
    protected WorkbookParts book;
    protected final ArrayList<SheetProvider> sheets = new ArrayList<>();
    protected volatile PageScrollHandler pageView;
    /** OK once WorkbookParts has read a workbook. */
    volatile ResultCode result = ResultCode.FAILED;
    volatile String password;
    private volatile ZipFile zip;
    private volatile String packagePath;
    private volatile boolean aborted;
    private volatile boolean closed;
    private ExecutorService worker;
    private Handler mainHandler;
    private volatile float defaultColumnWidth = 64f / 7f;
    private volatile float defaultRowHeight = 15f;

    public ParseContext(BaseReader host) {
        this.host = host;
    }

    public BaseReader getHost() {
        return host;
    }

    // ---- opening ----

    /** Closes what an earlier open left and resets the context for a new one. */
    public void prepareOpen() {
        close();
        synchronized (this) {
            closed = false;
            aborted = false;
        }
        book = null;
        result = ResultCode.FAILED;
        packagePath = null;
        defaultColumnWidth = 64f / 7f;
        defaultRowHeight = 15f;
    }

    /**
     * Makes the book for a type that FormatDetector reports (1 .xlsx, 2 encrypted .xlsx); false for
     * a type it can't open.
     */
    public boolean initForType(int type) {
        if (type != 1 && type != 2) {
            return false;
        }
        book = new WorkbookParts(this);
        return true;
    }

    public WorkbookParts getBook() {
        return book;
    }

    /** OK once the package and its workbook part are read; FAILED before and after a failed open. */
    public ResultCode getResult() {
        return result;
    }

    /** What the tab bar previews. */
    public ParseContext getRenderer() {
        return this;
    }

    /** The visible sheets, in workbook order. */
    public List<SheetProvider> getPreview() {
        List<SheetProvider> preview = new ArrayList<>();
        for (SheetProvider provider : sheets) {
            if (isShown(provider)) {
                preview.add(provider);
            }
        }
        return preview;
    }

    /** A sheet whose state is neither hidden nor veryHidden. */
    static boolean isShown(SheetProvider provider) {
        return !"hidden".equals(provider.getVisibility()) && !"veryHidden".equals(provider.getVisibility());
    }

    /** Every sheet, in workbook order. */
    public List<SheetProvider> getSheets() {
        return sheets;
    }

    /** The book's style and string tables (a WorkbookParts once a workbook is open). */
    public Object getStyles() {
        return book;
    }

    /** A fresh stream of a part of the package, or null when it is absent. */
    public InputStream openStream(String partPath) {
        ZipFile file = zip;
        if (file == null || partPath == null) {
            return null;
        }
        String name = PathUtils.normalize(partPath);
        try {
            ZipEntry entry = file.getEntry(name);
            if (entry == null) {
                // Part names are case-insensitive in a package.
                entry = file.stream().filter(e -> e.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
            }
            return entry == null ? null : file.getInputStream(entry);
        } catch (IOException | IllegalStateException ex) {
            return null;
        }
    }

    /** Opens the zip package at path for openStream; it stays open until close. */
    void openPackage(String path) throws IOException {
        ZipFile file = new ZipFile(path);
        synchronized (this) {
            closeZip();
            zip = file;
            packagePath = path;
        }
    }

    /** The core properties' dc:title, else the file name without its extension. */
    public String getTitle() {
        String title = book != null ? book.readTitle() : null;
        if (title != null && !title.trim().isEmpty()) {
            return title;
        }
        // The host's file first: a decrypted or converted workbook's package is a temporary copy.
        String path = host != null && host.getFilePath() != null ? host.getFilePath() : packagePath;
        if (path == null) {
            return null;
        }
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** The font of cell style xf, null when the book has no such style. */
    public FontRecord getFont(int xf) {
        StyleTable table = book != null ? book.getStyleTable() : null;
        CellStyle style = table != null ? table.getStyle(xf) : null;
        return style != null ? style.font : null;
    }

    /** The default column width in characters, padding included (64 px at 7 px a character). */
    public void setDefaultColumnWidth(float width) {
        defaultColumnWidth = width;
    }

    public float getDefaultColumnWidth() {
        return defaultColumnWidth;
    }

    /** The default row height in points (15 pt, 20 px). */
    public void setDefaultRowHeight(float height) {
        defaultRowHeight = height;
    }

    public float getDefaultRowHeight() {
        return defaultRowHeight;
    }

    // ---- the parse worker ----

    /** Runs a task on the one parse worker thread, after those already queued. */
    public void enqueue(Runnable task) {
        synchronized (this) {
            if (closed) {
                return;
            }
            if (worker == null) {
                worker = Executors.newSingleThreadExecutor(runnable -> {
                    Thread thread = new Thread(runnable, "parseWorker");
                    thread.setDaemon(true);
                    return thread;
                });
            }
            worker.execute(() -> {
                if (aborted) {
                    return;
                }
                try {
                    task.run();
                } catch (DocumentException ex) {
                    reportError(ex.code, "parse task", ex);
                } catch (RuntimeException | OutOfMemoryError ex) {
                    reportError(ErrorCodes.RUNTIME, "parse task", ex);
                }
            });
        }
    }

    public void postTask(Runnable task) {
        enqueue(task);
    }

    /** Throws DocumentException(INTERRUPTED) once loading is stopped. */
    public void checkAborted() {
        if (aborted) {
            throw new DocumentException(ErrorCodes.INTERRUPTED, "loading stopped");
        }
    }

    /** Tells the page view on the UI thread that provider is parsed (or its drawings are). */
    public void onSheetReady(SheetProvider provider) {
        postToUi(() -> {
            PageScrollHandler view = pageView;
            if (view != null) {
                view.onSheetReady(provider);
            }
        });
    }

    /** A sheet's parse ended without a ready sheet: the view is refreshed on the UI thread. */
    public void finishParse() {
        refreshView();
    }

    private void postToUi(Runnable action) {
        synchronized (this) {
            if (closed) {
                return;
            }
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
        }
        mainHandler.post(() -> {
            if (!closed) {
                action.run();
            }
        });
    }

    public void reportError(int code, String message) {
        reportError(code, message, null);
    }

    /** Reports to the host as FAILED; nothing once loading is stopped, nor for an interruption. */
    public void reportError(int code, String message, Throwable error) {
        if (aborted || host == null || code == ErrorCodes.INTERRUPTED || code == ErrorCodes.CANCELLED) {
            return;
        }
        host.reportError(ResultCode.FAILED, message + " (code " + code + ")", error);
    }

    public void reportSheetError(SheetProvider provider, int code) {
        reportError(code, "sheet " + provider.getName() + " failed", null);
    }

    // ---- the view ----

    public void setPageView(PageScrollHandler pageView) {
        this.pageView = pageView;
    }

    public PageScrollHandler getPageView() {
        return pageView;
    }

    /** false stops parsing as stop does (the handler's stop and destroy). */
    public void setActive(boolean active) {
        if (!active) {
            stop();
        }
    }

    /** Invalidates the page view; any thread (the drawing happens on the UI thread). */
    public void refreshView() {
        PageScrollHandler view = pageView;
        if (view != null) {
            view.postInvalidate();
        }
    }

    public void redraw() {
        refreshView();
    }

    /** Shows the sheet tabs to choose from (the tab bar beside the page view); false when there is none. */
    public boolean showSheetSelect() {
        PageScrollHandler view = pageView;
        ViewGroup layout = view != null && view.getParent() instanceof ViewGroup ? (ViewGroup) view.getParent() : null;
        for (int i = 0; layout != null && i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof SheetTabBar) {
                child.setVisibility(View.VISIBLE);
                child.invalidate();
                return !getPreview().isEmpty();
            }
        }
        return false;
    }

    // ---- lifecycle ----

    /** Stops parsing: sheets not yet ready become CANCEL, queued tasks are dropped, no errors follow. */
    public void stop() {
        stopLoading();
    }

    /** As stop (the handler's abort): from now on checkAborted throws and errors are not reported. */
    public void stopLoading() {
        aborted = true;
        for (SheetProvider provider : new ArrayList<>(sheets)) {
            if (provider.getStatus() != SheetStatus.READY) {
                provider.setStatus(SheetStatus.CANCEL);
            }
        }
    }

    /** Stops the worker (waiting briefly for its task), then closes every sheet and the package. */
    public void close() {
        ExecutorService running;
        synchronized (this) {
            closed = true;
            aborted = true;
            running = worker;
            worker = null;
        }
        if (running != null) {
            running.shutdownNow();
            try {
                running.awaitTermination(500, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
        for (SheetProvider provider : new ArrayList<>(sheets)) {
            provider.close();
        }
        sheets.clear();
        synchronized (this) {
            closeZip();
        }
    }

    private void closeZip() {
        if (zip != null) {
            try {
                zip.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            zip = null;
        }
    }

    // ---- actions ----

    /** Keeps the password the host sent (action 309) for the next open of an encrypted workbook. */
    public void setPassword(String password) {
        this.password = password;
    }

    /** The find matches {sheet index, row, col} in sheet, row, column order, and the current one (-1 when none). */
    private final ArrayList<int[]> matches = new ArrayList<>();
    private int match = -1;

    /**
     * Finds text case-insensitively in the shown text of the cells of every visible sheet
     * (FIND_FIRST), or steps to the next or previous match, wrapping around; on the parse worker,
     * after the sheets queued before. The page view selects the match and the host hears 101 with
     * find_curIdx (1-based, 0 when none) and find_total.
     */
    public void find(String text, FindMode mode) {
        act(() -> {
            if (mode == FindMode.FIND_FIRST) {
                matches.clear();
                for (SheetProvider provider : getPreview()) {
                    collect(provider, text == null ? "" : text.toLowerCase(Locale.ROOT));
                }
                match = matches.isEmpty() ? -1 : 0;
            } else if (!matches.isEmpty()) {
                match = (match + (mode == FindMode.FIND_NEXT ? 1 : matches.size() - 1)) % matches.size();
            }
            int[] found = match < 0 ? null : matches.get(match);
            Bundle data = new Bundle();
            data.putInt("find_curIdx", match + 1);
            data.putInt("find_total", matches.size());
            postToUi(() -> {
                if (found != null && pageView != null) {
                    pageView.select(found[0], found[1], found[2]);
                }
                if (host != null) {
                    host.sendAction(101, data, null);
                }
            });
        });
    }

    /** Lists the shown cells of a parsed sheet holding query, then lets their rows be read again when shown. */
    private void collect(SheetProvider provider, String query) {
        CellLayer cells = provider.cellLayer;
        if (cells == null || provider.getStatus() != SheetStatus.READY || query.isEmpty()) {
            return;
        }
        for (int r = 0; r <= cells.getLastRow(); r++) {
            RowInfo row = cells.getRowInfo(r);
            if (row.cells == null || row.hidden && !cells.showHidden) {
                continue;
            }
            for (SheetItem item : new ArrayList<>(row.cells.values())) {
                String text = cells.getText(item);
                if (text != null && text.toLowerCase(Locale.ROOT).contains(query)
                        && provider.getColumnInfoAt(item.col).width > 0) {
                    matches.add(new int[] {sheets.indexOf(provider), item.row, item.col});
                }
            }
        }
        cells.releaseBlocks(-1f, -1f);
    }

    /** Drops the find matches and the page view's selection. */
    public void clearFind() {
        act(() -> {
            matches.clear();
            match = -1;
            postToUi(() -> {
                if (pageView != null) {
                    pageView.select(-1, 0, 0);
                }
            });
        });
    }

    /** Runs an action's task on the parse worker, after those queued; here once loading is stopped. */
    private void act(Runnable task) {
        if (aborted) {
            task.run();
        } else {
            enqueue(task);
        }
    }

    /**
     * Renders page startPage of the shown sheet into a width x height Bitmap on the parse worker and
     * hands it to the host as action 331 with {page, pagecount, width, height} (no Bitmap when there
     * is no such page). Pages are width x height view pixels at the view's scale over the sheet's
     * cells, numbered from 0 across, then down.
     */
    public void requestPages(int startPage, int width, int height) {
        PageScrollHandler view = pageView;
        SheetProvider shown = view == null ? null : view.getCurrentSheet();
        act(() -> {
            SheetProvider provider = shown != null || getPreview().isEmpty() ? shown : getPreview().get(0);
            float[] pages = pages(provider, width, height);
            int count = pages == null ? 0 : (int) (pages[0] * pages[1]);
            Bundle data = new Bundle();
            data.putInt("page", startPage);
            data.putInt("pagecount", count);
            data.putInt("width", width);
            data.putInt("height", height);
            Bitmap bitmap = null;
            if (startPage >= 0 && startPage < count) {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                RenderTarget target = new RenderTarget();
                target.canvas = new Canvas(bitmap);
                target.canvas.drawColor(Color.WHITE);
                target.scale = pages[4];
                target.width = width;
                target.height = height;
                target.left = startPage % (int) pages[0] * pages[2];
                target.top = startPage / (int) pages[0] * pages[3];
                provider.renderTo(target);
            }
            if (host != null) {
                host.sendAction(331, data, bitmap);
            }
        });
    }

    /**
     * Answers 333: "pagecount" of the shown sheet in pages of the from-bundle's "width" x "height"
     * (the page view's size when absent), and "curpage", the page (0-based) at the view's top-left.
     */
    public void adjustPage(Bundle from, Bundle to) {
        PageScrollHandler view = pageView;
        float[] pages = view == null ? null : pages(view.getCurrentSheet(),
                from.getInt("width", view.getWidth()), from.getInt("height", view.getHeight()));
        int across = pages == null ? 0 : (int) pages[0];
        PointF at = pages == null ? null : view.getScrollPoint();
        to.putInt("pagecount", pages == null ? 0 : across * (int) pages[1]);
        to.putInt("curpage", pages == null ? 0 : Math.min((int) (at.y / pages[3]), (int) pages[1] - 1) * across
                + Math.min((int) (at.x / pages[2]), across - 1));
    }

    /** {pages across, pages down, page width and height in sheet pixels, scale} of a parsed sheet's cells; null when none. */
    private float[] pages(SheetProvider provider, int width, int height) {
        CellLayer cells = provider == null || provider.getStatus() != SheetStatus.READY ? null : provider.cellLayer;
        if (cells == null || width <= 0 || height <= 0) {
            return null;
        }
        float zoom = provider.getScale();
        float scale = (Float.isNaN(zoom) || zoom <= 0 ? 1 : zoom) * (host == null ? 1 : host.getDensity());
        ColumnInfo col = provider.getColumnInfoAt(Math.max(cells.getLastCol(), 0));
        RowInfo row = provider.getRowInfo(Math.max(cells.getLastRow(), 0));
        float w = width / scale;
        float h = height / scale;
        return new float[] {Math.max(1, (float) Math.ceil((col.left + col.width) / w)),
                Math.max(1, (float) Math.ceil((row.top + row.height) / h)), w, h, scale};
    }

    /**
     * The link of the page view's selected cell, for 313: "url" for an address (or a place this
     * can't resolve), "sheet" (the name) and "cell" ("B3") for a link into the workbook; empty
     * when the cell has none.
     */
    public Bundle getLinkData() {
        Bundle data = new Bundle();
        int[] cell = pageView == null ? null : pageView.getSelection();
        String link = cell == null || cell[0] >= sheets.size() ? null : sheets.get(cell[0]).getHyperlinkUrl(cell[1], cell[2]);
        int[] target = getLinkTarget(link, cell == null ? -1 : cell[0]);
        if (target != null) {
            data.putString("sheet", sheets.get(target[0]).getName());
            data.putString("cell", new CellRef(target[1], target[2]).toString());
        } else if (link != null) {
            data.putString("url", link);
        }
        return data;
    }

    /**
     * The {sheet index, row, col} of a visible cell that an internal link names ("#Sheet2!B3",
     * "#'My sheet'!B3:C4", or "#B3" on the sheet at index from); null for any other link.
     */
    public int[] getLinkTarget(String link, int from) {
        if (link == null || !link.startsWith("#")) {
            return null;
        }
        int bang = link.lastIndexOf('!');
        int index = from;
        if (bang > 0) {
            String name = link.substring(1, bang);
            if (name.length() > 1 && name.startsWith("'") && name.endsWith("'")) {
                name = name.substring(1, name.length() - 1).replace("''", "'");
            }
            index = -1;
            for (int i = 0; i < sheets.size(); i++) {
                index = sheets.get(i).getName().equalsIgnoreCase(name) ? i : index;
            }
        }
        CellRef ref = CellRef.parse(link.substring(Math.max(bang, 0) + 1).split(":")[0]);
        return index < 0 || index >= sheets.size() || ref.row < 0 || ref.col < 0 || !isShown(sheets.get(index))
                ? null : new int[] {index, ref.row, ref.col};
    }

    /** A sheet's filter (the values kept, filterText) is being applied: the view is refreshed. */
    public void onFilterApplied(String filterText) {
        refreshView();
    }

    // ---- edits and saving ----

    /** The sheet of each edit since the last save, oldest first: revert goes back through it. */
    public final ArrayList<SheetProvider> editedSheets = new ArrayList<>();

    /** The names of the package's parts (its zip entries) in their order; empty when none is open. */
    public List<String> getPartNames() {
        ZipFile file = zip;
        List<String> names = new ArrayList<>();
        if (file != null) {
            file.stream().forEach(entry -> names.add(entry.getName()));
        }
        return names;
    }
}
