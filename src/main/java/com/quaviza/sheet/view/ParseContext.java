package com.quaviza.sheet.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.IxraNia.BaseReader;
import com.quaviza.error.DocumentException;
import com.quaviza.error.ErrorCodes;
import com.quaviza.result.ResultCode;
import com.quaviza.sheet.model.PathUtils;
import com.quaviza.sheet.ui.widget.PageScrollHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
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
    protected volatile boolean active = true;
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
        String path = packagePath != null ? packagePath : host != null ? host.getFilePath() : null;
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
        postToUi(this::refreshView);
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

    public void setActive(boolean active) {
        this.active = active;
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

    public boolean showSheetSelect() {
        return false;
    }

    // ---- lifecycle ----

    /** Stops parsing: sheets not yet ready become CANCEL, queued tasks are dropped, no errors follow. */
    public void stop() {
        stopLoading();
        for (SheetProvider provider : new ArrayList<>(sheets)) {
            if (provider.getStatus() != SheetStatus.READY) {
                provider.setStatus(SheetStatus.CANCEL);
            }
        }
    }

    /** From now on checkAborted throws, queued tasks are dropped and errors are not reported. */
    public void stopLoading() {
        aborted = true;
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

    public void find(String text, FindMode mode) {
    }

    public void clearFind() {
    }

    public void requestPages(int startPage, int width, int height) {
    }

    public void adjustPage(Bundle from, Bundle to) {
    }

    public Bundle getLinkData() {
        return new Bundle();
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
