/*
 * Loads one worksheet part of a spreadsheet package and serves its rows, columns, merges, links,
 * styles, shared strings, drawings and filter state to the view. onParse dispatches parse events.
 * SHEET_DATA runs handleSheetParse, which reads the sheet relationships, indexes the sheet XML
 * with VTD, fills the parsed sections, builds the top-level RowLayer, then loads the background
 * picture and drawings either inline or through an enqueued DrawingParseTask. initParsers must run
 * before any parse, because it creates xmlBinder, cellLayer and columnLayout. sheetLock serialises
 * rendering, filtering, edit consumption, column and merge updates, and saving.
 */
package com.quaviza.sheet.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.quaviza.chart.parser.ChartHandler;
import com.quaviza.dom.XmlNode;
import com.quaviza.error.DocumentException;
import com.quaviza.error.ErrorCodes;
import com.quaviza.sheet.handler.DrawingHandler;
import com.quaviza.sheet.handler.DrawingRelsHandler;
import com.quaviza.sheet.handler.RelationshipHandler;
import com.quaviza.sheet.handler.element.NodeFactory;
import com.quaviza.sheet.model.CellRef;
import com.quaviza.sheet.model.PathUtils;
import com.quaviza.sheet.model.drawing.AbsoluteAnchor;
import com.quaviza.sheet.model.drawing.AnchorMarker;
import com.quaviza.sheet.model.drawing.Drawing;
import com.quaviza.sheet.model.drawing.DrawingContext;
import com.quaviza.sheet.model.drawing.Graphic;
import com.quaviza.sheet.model.drawing.GraphicData;
import com.quaviza.sheet.model.drawing.GraphicFrame;
import com.quaviza.sheet.model.drawing.OneCellAnchor;
import com.quaviza.sheet.model.drawing.TwoCellAnchor;
import com.quaviza.sheet.model.rels.Relationships;
import com.quaviza.sheet.model.strings.SharedStringItem;
import com.quaviza.sheet.model.strings.TextElement;
import com.quaviza.sheet.model.strings.TextRun;
import com.quaviza.sheet.view.action.FilterAction;
import com.quaviza.sheet.view.action.SaveListener;
import com.quaviza.sheet.view.DrawingSerializer;
import com.quaviza.sheet.view.part.SheetPart;
import com.quaviza.sheet.view.task.DrawingParseTask;
import com.quaviza.sheet.view.task.CellInfo;
import com.quaviza.sheet.view.task.ParseEvent;
import com.quaviza.util.io.StreamUtils;
import com.quaviza.vtd.VtdHelper;
import com.quaviza.xml.parser.XmlParser;
import com.ximpleware.AutoPilot;
import com.ximpleware.EOFException;
import com.ximpleware.EncodingException;
import com.ximpleware.EntityException;
import com.ximpleware.NavException;
import com.ximpleware.ParseException;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;
import com.ximpleware.XPathEvalException;
import com.ximpleware.XPathParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

import lombok.SneakyThrows;

/**
 * Per-sheet SheetSource. Query methods mostly forward to cellLayer, columnLayout, mergeCells or
 * hyperlinks; the methods that check for null return null, -1 or false before those helpers exist
 * or after close.
 */
public class SheetProvider implements SheetSource {
    private final String TAG = "SheetPrvd";
    /**
     * Created by initParsers and set to null by close; it receives the top-level RowLayer,
     * visible-range block releases, filter actions and flushes.
     */
    public CellLayer cellLayer = null;
    /**
     * Reset to STATE_DEFAULT at each sheet parse; flushChanges takes the head/cells/tail streaming
     * path only when this equals STATE_STREAMING.
     */
    public int sheetState = SheetConstants.STATE_DEFAULT;
    private String sheetPath = null;
    /**
     * This sheet's dimension. It starts at -1, is written by setDimension and is read in
     * processSheetCommon.
     */
    private int dimensionFlag = -1;

    /**
     * NaN until setSheetViews finds a zoom value in the bundle. The view fields are volatile so
     * writes made while parsing are visible to threads that read them.
     */
    volatile float scale = Float.NaN;
    volatile float pageScale = Float.NaN;
    /**
     * Both default to true, and setSheetViews also falls back to true when the bundle lacks the
     * key.
     */
    volatile boolean showGridLines = true;
    volatile boolean showRowHeaders = true;
    // cell shown in the upper left corner when opening the sheet
    volatile String topLeftCell = null;
    // active cell to be scrolled to
    volatile String activeCell = null;
    /**
     * VTD parser, navigator and XPath pilot are all created together in parseSheetXml and dropped
     * together in close. The pilot moves vtdNav's cursor, which is why attribute reads follow each
     * evalXPath.
     */
    private VTDGen vtdParser = null;

    protected VTDNav vtdNav = null;

    protected AutoPilot autoPilot = null;
    private XmlParser xmlBinder = null;
    /**
     * Parsed once from the sheet's relationships part. It maps r:id values to the drawing, legacy
     * drawing and picture paths, and it is passed to conditional-format parsing; it stays null if
     * that part is missing or fails to parse.
     */
    private Relationships sheetRelations = null;
    protected ParseContext context = null;
    /**
     * Column geometry used by the column queries and getActiveCellPoint; replaced through setCols
     * under sheetLock.
     */
    private ColumnLayout columnLayout = null;
    protected MergeCellList mergeCells = null;
    private HyperlinkList hyperlinks = new HyperlinkList();

    /**
     * Cached result of parseSheetViews: NOT_CHECKED until the first full check, then NONE, NORMAL
     * or HUGE.
     */
    private int drawingMode = DrawingMode.NOT_CHECKED;
    /**
     * Raw Vector of DrawingAnchor. parseDrawing clears and refills it, and getDrawingAnchors
     * returns this same instance.
     */
    private Vector drawingAnchors = new Vector<>();
    /**
     * Both paths are resolved from relationship targets by parseSheetViews and read by
     * parseDrawing; null means the sheet has no such part.
     */
    private String drawingPath = null;
    private String legacyDrawingPath = null;

    /**
     * Guards cellLayer, columnLayout and mergeCells against concurrent rendering, filtering, edits
     * and saving.
     */
    protected ReentrantLock sheetLock = new ReentrantLock();
    protected SheetListener listener = null;
    private FilterState filterState = new FilterState();
    /**
     * processSheetCommon skips a section whose flag is already true and counts a section only if
     * its flag is true after the ParseKeys call, so a section is filled at most once per provider.
     */
    boolean colsParsed = false;
    boolean rowsParsed = false;
    boolean hyperlinksParsed = false;
    boolean sheetViewsParsed = false;
    boolean mergeCellsParsed = false;
    boolean conditionalParsed = false;

    /**
     * True once the drawing and legacy drawing parts have been read; parseDrawing then only
     * rebinds and lays out the cached anchors.
     */
    private volatile boolean drawingLoaded = false;
    private String sheetName = null;
    private int sheetId = -1;
    /**
     * The default is "visible" until setVisibility replaces it.
     */
    private String visibility = "visible";
    private int sheetIndex = -1;
    private StyleTable cellStyles = null;
    private RichTextTable richStrings = null;
    private SheetWriter sheetWriter = new SheetWriter();
    /**
     * Decoded once by parseBackgroundPicture and kept across close.
     */
    private volatile Bitmap backgroundBitmap = null;
    private volatile SheetStatus status = SheetStatus.INIT;
    private volatile int loadStep = 0;
    /**
     * 10 * 0x100000 = 10,485,760 bytes.
     */
    private int sizeLimit = 10 * 0x100000;
    /**
     * Root element name of the sheet XML, taken in processSheetCommon; the XPaths for the drawing,
     * legacyDrawing and picture elements are built from it, e.g. "/worksheet/drawing".
     */
    private String sheetTag = "worksheet";
    /**
     * Created on the first INIT_FILTER_COLUMN event and re-initialised on each later one.
     */
    private DrawingSerializer filterRules = null;
    /**
     * Created on first putExtraPart; int keys are boxed to Integer.
     */
    private HashMap extraParts = null;

    /**
     * Stores identity and location only; initParsers must still be called before onParse.
     */
    SheetProvider(ParseContext context, int sheetId, String sheetName, String sheetPath) {
        this.context = context;
        this.sheetId = sheetId;
        this.sheetName = sheetName;
        this.sheetPath = sheetPath;
    }

    @Override
    public final SheetStatus getStatus() {
        return status;
    }

    @Override
    public final void setStatus(SheetStatus status) {
        this.status = status;
    }

    @Override
    public final int getState() {
        return this.sheetState;
    }

    @Override
    public final void setListener(SheetListener listener) {
        this.listener = listener;
    }

    /**
     * Builds the XML binder used for relationships, drawings and charts, and picks up the workbook
     * style and rich-text tables when the context's styles object is a WorkbookParts. Otherwise
     * cellStyles and richStrings stay null, so getCellStyle, getRichText and getSharedString
     * return null or empty results. It always returns true.
     */
    public final boolean initParsers() {
        xmlBinder = new XmlParser(false, Charset.defaultCharset());
        if (context.getStyles() instanceof WorkbookParts) {
            WorkbookParts wParts = (WorkbookParts) context.getStyles();
            this.cellStyles = wParts.getStyleTable();
            this.richStrings = wParts.getRichTextTable();
        }

        cellLayer = new CellLayer(context, this);
        columnLayout = new ColumnLayout(context);
        return true;
    }

    /**
     * Builds a fresh VTD index over the whole sheet, parsed with namespace awareness so prefixed
     * attributes such as r:id can be read. Each VTD parse failure is reported as XML_PARSE; a
     * DocumentException is only printed. On failure it returns false and leaves vtdNav and
     * autoPilot from any earlier parse unchanged.
     */
    protected final boolean parseSheetXml(byte[] parseData) {
        try {
            vtdParser = new VTDGen();
            vtdParser.setDoc(parseData);
            vtdParser.parse(true);
            vtdNav = vtdParser.getNav();
            this.autoPilot = new AutoPilot(vtdNav);
            return true;
        } catch (EncodingException ex) {
            context.reportError(ErrorCodes.XML_PARSE, "SheetPrvd:parse", ex);
            ex.printStackTrace();
        } catch (EOFException ex) {
            context.reportError(ErrorCodes.XML_PARSE, "SheetPrvd:parse", ex);
            ex.printStackTrace();
        } catch (EntityException ex) {
            context.reportError(ErrorCodes.XML_PARSE, "SheetPrvd:parse", ex);
            ex.printStackTrace();
        } catch (ParseException ex) {
            context.reportError(ErrorCodes.XML_PARSE, "SheetPrvd:parse", ex);
            ex.printStackTrace();
        } catch (DocumentException ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Opens a new stream on the sheet part for each call; handleSheetParse and flushChanges close
     * what they get.
     */
    public final synchronized InputStream openSheetStream() {
        return context.openStream(sheetPath);
    }

    @Override
    public void onParse(ParseEvent evt, Bundle para) {
        try {

            if (evt != ParseEvent.SHEET_DATA) {
                // Deferred drawing load: parses without the chart size limit, then signals the
                // sheet as ready again so the anchors can be shown.
                if (evt == ParseEvent.DRAWING) {
                    parseDrawing(false);
                    context.onSheetReady(this);
                } else if (evt == ParseEvent.CLEANUP_EXPIRED_BLOCK) {
                    // Drops cached row blocks outside the listener's visible range; requires a
                    // listener to be set.
                    checkCancelled();
                    cellLayer.releaseBlocks(listener.visibleTop, listener.visibleBottom);
                } else if (evt == ParseEvent.CLEANUP_SHEET) {
                    // Applies a filter that was queued but not yet run.
                    this.applyPendingFilter();
                } else if (evt == ParseEvent.INIT_FILTER_COLUMN) {
                    if (this.filterRules == null) {
                        this.filterRules = new DrawingSerializer();
                    }

                    this.filterRules.init(context, this, this.filterState.getFilterRange(), this.filterState.getFilterColumn());
                }
            } else {
                // Full sheet load. Failure marks the sheet FAILED, reports it and ends the parse;
                // success marks it READY before notifying the context.
                checkCancelled();
                boolean parsed = handleSheetParse();
                if (!parsed) {
                    this.status = SheetStatus.FAILED;
                    this.context.reportSheetError(this, ErrorCodes.SHEET_FAILED);
                    this.context.finishParse();
                } else {
                    this.status = SheetStatus.READY;
                    this.context.onSheetReady(this);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public final void notifyDone() {
        this.context.finishParse();
    }

    @Override
    public final ArrayList getColumnsInRange(float x, float deltaX) {
        return columnLayout.getColumnsInRange(x, deltaX);
    }

    @Override
    public final ColumnInfo getColumnAt(float x) {
        return columnLayout.getColumnAt(x);
    }

    @Override
    public final ArrayList getVisibleItems(float y, float rowHeight, boolean isFrozen) {
        return cellLayer.getVisibleItems(y, rowHeight, isFrozen);
    }

    @Override
    public final ArrayList getItemsAt(float x, float y) {
        return cellLayer.getItemsAt(x, y);
    }

    @Override
    public final int getRowIndexAt(float y) {
        return cellLayer.getRowIndexAt(y);
    }

    @Override
    public final TreeMap getColumnRangeMap(float start, float end) {
        return columnLayout.getColumnRangeMap(start, end);
    }

    @Override
    public final void refreshMerges() {
        if (this.mergeCells != null) {
            this.mergeCells.refresh();
        }

    }

    @Override
    public final CellStyle getCellStyle(int id) {
        return this.cellStyles == null ? null : this.cellStyles.getStyle(id);
    }

    @Override
    public final String getHyperlinkUrl(int row, int col) {
        return this.hyperlinks != null ? this.hyperlinks.getUrl(row, col) : null;
    }

    @Override
    public final CellInfo getMergeAt(int row, int col) {
        return this.mergeCells != null ? this.mergeCells.getMergeAt(row, col) : null;
    }

    @Override
    public final boolean isCellMerged(int row) {
        return this.mergeCells != null && this.mergeCells.isMerged(row);
    }

    @Override
    public final Bundle getColumnInfo(int start, int end) {
        return columnLayout.getColumnInfo(start, end);
    }

    @Override
    public final Vector getDrawingAnchors() {
        return this.drawingAnchors;
    }

    @Override
    public final void lockSheet() {
        this.sheetLock.lock();
    }

    @Override
    public final void unlockSheet() {
        this.sheetLock.unlock();
    }

    private boolean handleSheetParse() {
        InputStream stream = null;

        try {
            // Relationships must be read first, because processSheetCommon, parseBackgroundPicture
            // and parseSheetViews resolve r:id values through sheetRelations.
            this.parseRelationship();
            stream = this.openSheetStream();
            if (stream == null) {
                this.context.reportError(ErrorCodes.SHEET_STREAM, "SheetPrvd:handleSheetParse, get sheet stream failed," + this.sheetPath);
                return false;
            }

            // available() is taken as the whole part size and exactly that many bytes are read; a
            // stream that reports 0 fails the load even if it could be read.
            int available = stream.available();
            if (available <= 0) {
                this.context.reportError(ErrorCodes.SHEET_STREAM, "SheetPrvd:handleSheetParse, sheet stream not avaiable," + this.sheetPath);
                return false;
            }

            this.sheetState = SheetConstants.STATE_DEFAULT;
            byte[] sheetData = new byte[available];
            StreamUtils.readFully(stream, sheetData, available);
            if (!this.parseSheetXml(sheetData)) {
                this.context.reportError(ErrorCodes.SHEET_STREAM, "SheetPrvd:handleSheetParse, setDrawing VTD failed");
                this.context.reportSheetError(this, ErrorCodes.VTD_PARSE);
                return false;
            }

            // Fills the columns, rows, hyperlinks, sheet views, merges and conditional formats
            // through ParseKeys callbacks while the navigator is at the root element.
            this.processSheetCommon(this.vtdNav, this.autoPilot);
            // One top-level row layer starting at index 0, loaded from the same navigator; merges
            // are attached only after load, then the layer is handed to cellLayer.
            RowLayer rowLayer = new RowLayer(this.context, 0, this.cellLayer, null);
            rowLayer.setNav(this.vtdNav);
            rowLayer.topLevel = true;
            rowLayer.load();
            rowLayer.setMergeCells(this.mergeCells);
            this.cellLayer.addRowLayer(rowLayer);
            this.parseBackgroundPicture();
            // Only a NORMAL drawing is parsed inline, with the 1 MiB chart limit on. A chart over
            // the limit throws IllegalThreadStateException, and since drawingLoaded is still
            // false, the DrawingParseTask parses everything again into a cleared list. HUGE, NONE,
            // or an unresolved check all go straight to the task.
            if (this.parseSheetViews() == DrawingMode.NORMAL) {
                try {
                    this.parseDrawing(true);
                } catch (IllegalThreadStateException e) {
                    this.context.enqueue(new DrawingParseTask(this));
                }
            } else {
                this.context.enqueue(new DrawingParseTask(this));
            }

            return true;
        } catch (OutOfMemoryError error) {
            this.context.reportError(ErrorCodes.OUT_OF_MEMORY, "SheetPrvd:parse", error);
            return false;
        } catch (DocumentException ex) {
            // Cancellation and interruption still fail the load but are not reported as errors.
            if (ex.code != ErrorCodes.INTERRUPTED && ex.code != ErrorCodes.CANCELLED) {
                this.context.reportError(ex.code, "SheetPrvd:parse", ex);
            }

            ex.printStackTrace();
            return false;
        } catch (NullPointerException ex) {
            this.context.reportError(ErrorCodes.RUNTIME, "SheetPrvd:parse", ex);
            ex.printStackTrace();
            return false;
        } catch (IOException ex) {
            this.context.reportError(ErrorCodes.IO, "SheetPrvd:parse", ex);
            ex.printStackTrace();
            return false;
        } catch (Exception ex) {
            this.context.reportError(ErrorCodes.RUNTIME, "SheetPrvd:parse", ex);
            ex.printStackTrace();
            return false;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds drawingAnchors from the drawing part and legacy drawing part on the first successful
     * call, then binds and lays out every anchor. It returns true when at least one anchor exists.
     * When forThread is true, a chart part over 1,048,576 bytes throws IllegalThreadStateException
     * so the caller can defer the work.
     */
    protected final boolean parseDrawing(boolean forThread) throws IOException {
        // Parts are read once per provider. drawingLoaded is set only after both the drawing and
        // the legacy drawing are read, so an exception thrown out of this block leaves it false
        // and the next call reads them again, into an emptied list.
        if (!this.drawingLoaded) {
            this.drawingAnchors.clear();
            String drawingPath = this.drawingPath;
            if (drawingPath != null) {
                ParseContext parseContext = this.context;
                Vector anchors = this.drawingAnchors;
                XmlParser binder = this.xmlBinder;
                // Needs the binder from initParsers and a non-empty path; otherwise the drawing
                // part is skipped and only the legacy part is read.
                if (binder != null && drawingPath != null && !drawingPath.isEmpty()) {
                    DrawingContext drawingContext = new DrawingContext();
                    NodeFactory nodeFactory = new NodeFactory();
                    // The drawing's own relationships part, found next to the drawing path; a null
                    // stream means no relationships and charts cannot be resolved.
                    InputStream relsStream = parseContext.openStream(PathUtils.normalize(PathUtils.toRelsPath(drawingPath)));
                    InputStream drawingStream = null;
                    try {
                        if (relsStream != null) {
                            // Targets are resolved against the drawing's directory. The result is
                            // stored in drawingContext so resolveTarget can map graphicData ids to
                            // chart paths below.
                            DrawingRelsHandler relsHandler = new DrawingRelsHandler(new NodeFactory());
                            relsHandler.setPath(PathUtils.getDirectory(drawingPath));
                            binder.setHandler(relsHandler);
                            binder.parse(relsStream);
                            // Each handler is detached after its parse so the shared binder can
                            // take the next handler.
                            binder.detachHandler(relsHandler);
                            drawingContext.put("TAG_KEY_Drawing_RelationShip", relsHandler.getResult());
                        }

                        drawingStream = parseContext.openStream(drawingPath);
                        // The context is attached before the drawing parse, and the same factory
                        // is reused for charts, so both see the drawing relationships.
                        nodeFactory.setDrawingContext(drawingContext);
                        DrawingHandler drawingHandler = new DrawingHandler(nodeFactory);
                        binder.setHandler(drawingHandler);
                        binder.parse(drawingStream);
                        binder.detachHandler(drawingHandler);
                        XmlNode drawingResult = drawingHandler.getResult();
                        if (drawingResult != null) {
                            drawingContext.put("TAG_KEY_Drawing", (Drawing) drawingResult);
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    } finally {
                        if (relsStream != null) {
                            try {
                                relsStream.close();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                        if (drawingStream != null) {
                            try {
                                drawingStream.close();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    Drawing drawing = (Drawing) drawingContext.get("TAG_KEY_Drawing");

                    if (drawing != null && drawing.children != null && !drawing.children.isEmpty()) {
                        Iterator iterator = drawing.children.iterator();
                        while (iterator.hasNext()) {
                            // Checked once per anchor so a long drawing can be aborted between
                            // anchors.
                            parseContext.checkAborted();
                            XmlNode anchorNode = (XmlNode) iterator.next();
                            // The anchor is added before its type is known, so a node that is none
                            // of the three anchor kinds still yields an anchor with default
                            // fields.
                            DrawingAnchor anchor = new DrawingAnchor(parseContext);
                            anchors.add(anchor);
                            if (anchorNode.name.equalsIgnoreCase("twoCellAnchor")) {
                                TwoCellAnchor twoCellAnchor = (TwoCellAnchor) anchorNode;
                                AnchorMarker from = (AnchorMarker) twoCellAnchor.getChild("from");

                                AnchorMarker to = (AnchorMarker) twoCellAnchor.getChild("to");

                                // Two-cell anchors keep both markers' cell indexes and offsets; a
                                // missing "from" or "to" child throws NullPointerException out of
                                // this loop.
                                anchor.anchorType = AnchorType.TWO_CELL;
                                anchor.fromCol = from.getCol();
                                anchor.fromColOffset = Float.valueOf(from.getColOffset());
                                anchor.toCol = to.getCol();
                                anchor.toColOffset = Float.valueOf(to.getColOffset());
                                anchor.fromRow = from.getRow();
                                anchor.fromRowOffset = Float.valueOf(from.getRowOffset());
                                anchor.toRow = to.getRow();
                                anchor.toRowOffset = Float.valueOf(to.getRowOffset());
                            } else if (anchorNode.name.equalsIgnoreCase("oneCellAnchor")) {
                                OneCellAnchor oneCellAnchor = (OneCellAnchor) anchorNode;
                                AnchorMarker from = (AnchorMarker) oneCellAnchor.getChild("from");

                                XmlNode extNode = oneCellAnchor.getChild("ext");
                                anchor.anchorType = AnchorType.ONE_CELL;
                                anchor.fromCol = from.getCol();
                                anchor.fromColOffset = Float.valueOf(from.getColOffset());
                                anchor.fromRow = from.getRow();
                                anchor.fromRowOffset = Float.valueOf(from.getRowOffset());
                                // Extent values are stored as read from cx and cy, without unit
                                // conversion.
                                anchor.extWidth = Float.valueOf(extNode.getAttribute("cx"));
                                anchor.extHeight = Float.valueOf(extNode.getAttribute("cy"));
                            } else if (anchorNode.name.equalsIgnoreCase("absoluteAnchor")) {
                                anchor.anchorType = AnchorType.ABSOLUTE;
                                AbsoluteAnchor absoluteAnchor = (AbsoluteAnchor) anchorNode;
                                XmlNode posNode = absoluteAnchor.getChild("pos");
                                XmlNode extNode = absoluteAnchor.getChild("ext");
                                // EMU to points
                                anchor.left = Integer.parseInt(posNode.getAttribute("x")) / 9525;
                                anchor.top = Integer.parseInt(posNode.getAttribute("y")) / 9525;
                                anchor.extWidth = Float.valueOf(extNode.getAttribute("cx"));
                                anchor.extHeight = Float.valueOf(extNode.getAttribute("cy"));
                                // Right and bottom use float division of the extent. For example,
                                // left 10 with cx = 190500 gives right = 10 + 20.0 = 30.0.
                                anchor.right = anchor.left + anchor.extWidth / 9525.0F;
                                anchor.bottom = anchor.top + anchor.extHeight / 9525.0F;
                            }

                            // The first child found in the order sp, grpSp, cxnSp, pic,
                            // graphicFrame becomes the shape; continue skips the later checks.
                            XmlNode shapeNode = anchorNode.getChild("sp");
                            if (shapeNode != null) {
                                anchor.shape = shapeNode;
                                continue;
                            }

                            XmlNode groupNode = anchorNode.getChild("grpSp");
                            if (groupNode != null) {
                                anchor.shape = groupNode;
                                continue;
                            }

                            XmlNode connectorNode = anchorNode.getChild("cxnSp");
                            if (connectorNode != null) {
                                anchor.shape = connectorNode;
                                continue;
                            }

                            XmlNode pictureNode = anchorNode.getChild("pic");
                            if (pictureNode != null) {
                                anchor.shape = pictureNode;
                                continue;
                            }

                            // A graphic frame becomes a parsed chart only when graphic/graphicData
                            // exists; otherwise the anchor keeps no shape.
                            XmlNode frameNode = anchorNode.getChild("graphicFrame");
                            if (frameNode != null) {
                                XmlNode graphicNode = ((GraphicFrame) frameNode).getChild("graphic");
                                XmlNode graphicDataNode;
                                GraphicData graphicData;
                                if (graphicNode != null
                                        && (graphicDataNode = ((Graphic) graphicNode).getChild("graphicData")) != null) {
                                    graphicData = (GraphicData) graphicDataNode;
                                } else {
                                    graphicData = null;
                                }

                                if (graphicData != null) {
                                    // The graphicData id attribute is mapped through the drawing
                                    // relationships to the chart part path.
                                    String chartPath = drawingContext.resolveTarget(graphicData.getAttribute("id"));
                                    InputStream chartStream = null;
                                    try {
                                        chartStream = parseContext.openStream(chartPath);
                                        // With forThread true, a chart larger than 1,048,576 bytes
                                        // aborts this call; no catch surrounds this block, so the
                                        // exception leaves parseDrawing with drawingLoaded still
                                        // false.
                                        if (forThread && chartStream.available() > 1048576) {
                                            throw new IllegalThreadStateException("Huge chart");
                                        }

                                        ChartHandler chartHandler = new ChartHandler(nodeFactory);
                                        binder.setHandler(chartHandler);
                                        binder.parse(chartStream);
                                        binder.detachHandler(chartHandler);
                                        chartStream.close();
                                        // The chart's root node is used as the anchor shape.
                                        anchor.shape = chartHandler.getResult();
                                    } finally {
                                        if (chartStream != null) {
                                            chartStream.close();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            String legacyPath = this.legacyDrawingPath;
            if (legacyPath != null) {
                // Legacy drawing anchors are appended to the same list after the drawing's own
                // anchors.
                LegacyDrawingParser.parse(this.context, this.drawingAnchors, this.xmlBinder, legacyPath);
            }

            // Set only after both parts are done, so later calls skip straight to binding and
            // layout.
            this.drawingLoaded = true;
        }

        // Runs on every call, including calls made after the parts were already loaded.
        if (!this.drawingAnchors.isEmpty()) {
            for (DrawingAnchor anchor : (Vector<DrawingAnchor>) this.drawingAnchors) {
                anchor.bind(this);
                anchor.layout();
            }
        }

        return !this.drawingAnchors.isEmpty();
    }

    /**
     * Despite its name, this decides how drawings are loaded. It resolves the drawing and legacy
     * drawing paths from the sheet's r:id attributes and grades the parts by size. The result is
     * cached in drawingMode, except when an exception leaves it NOT_CHECKED; that value is then
     * returned and the next call checks again.
     */
    protected final int parseSheetViews() {
        int mode;
        if (this.drawingMode != DrawingMode.NOT_CHECKED) {
            mode = this.drawingMode;
        } else {
            try {
                if (this.autoPilot != null) {
                    String drawingXPath = String.format("/%s/drawing", this.sheetTag);
                    this.autoPilot.selectXPath(drawingXPath);
                    // evalXPath leaves vtdNav on the matched element, so getAttribute reads that
                    // element's r:id; without relationships, no path is resolved.
                    if (this.autoPilot.evalXPath() != -1 && this.sheetRelations != null) {
                        String relId = VtdHelper.getAttribute(this.vtdNav, "r:id");
                        if (relId != null && !relId.isEmpty()) {
                            this.drawingPath = this.sheetRelations.getTarget(relId);
                        }
                    }

                    String legacyXPath = String.format("/%s/legacyDrawing", this.sheetTag);
                    this.autoPilot.selectXPath(legacyXPath);
                    if (this.autoPilot.evalXPath() != -1 && this.sheetRelations != null) {
                        String legacyRelId = VtdHelper.getAttribute(this.vtdNav, "r:id");
                        if (legacyRelId != null && !legacyRelId.isEmpty()) {
                            this.legacyDrawingPath = this.sheetRelations.getTarget(legacyRelId);
                        }
                    }

                    // A drawing part that reports more than 1,048,576 available bytes marks the
                    // sheet HUGE; a missing stream counts as NORMAL.
                    if (this.drawingPath != null) {
                        InputStream drawingStream = this.context.openStream(this.drawingPath);
                        if (drawingStream != null && drawingStream.available() > 1048576) {
                            this.drawingMode = DrawingMode.HUGE;
                        } else {
                            this.drawingMode = DrawingMode.NORMAL;
                        }
                        if (drawingStream != null) {
                            drawingStream.close();
                        }
                    }

                    // The legacy part is checked only when the drawing is not already HUGE. A
                    // small legacy part sets NORMAL, while a legacy part over the limit makes the
                    // sheet HUGE.
                    if (DrawingMode.HUGE != this.drawingMode && this.legacyDrawingPath != null) {
                        InputStream legacyStream = this.context.openStream(this.legacyDrawingPath);
                        if (legacyStream != null && legacyStream.available() > 1048576) {
                            this.drawingMode = DrawingMode.HUGE;
                        } else {
                            this.drawingMode = DrawingMode.NORMAL;
                        }
                        if (legacyStream != null) {
                            legacyStream.close();
                        }
                    }
                }

                // Neither part was found, so the sheet is marked NONE.
                if (this.drawingMode == DrawingMode.NOT_CHECKED) {
                    this.drawingMode = DrawingMode.NONE;
                }
            } catch (NavException ex) {
                this.context.reportError(ErrorCodes.XML_PARSE, "SheetPrvd:parseSheetViews", ex);
                ex.printStackTrace();
            } catch (XPathParseException ex) {
                this.context.reportError(ErrorCodes.XML_PARSE, "SheetPrvd:parseSheetViews", ex);
                ex.printStackTrace();
            } catch (XPathEvalException ex) {
                this.context.reportError(ErrorCodes.XML_PARSE, "SheetPrvd:parseSheetViews", ex);
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            mode = this.drawingMode;
        }

        return mode;
    }

    /**
     * Loads the sheet's background picture once through its r:id relationship. It returns true as
     * soon as a relationship target was decoded, even if decodeStream gave null, in which case the
     * next call tries again. A null picture stream ends in the NullPointerException branch and
     * returns false.
     */
    protected final boolean parseBackgroundPicture() {
        if (this.backgroundBitmap != null) {
            return true;
        } else {
            try {
                this.autoPilot.selectXPath(String.format("/%s/picture", this.sheetTag));
                if (this.autoPilot.evalXPath() != -1 && this.sheetRelations != null) {
                    String relId = VtdHelper.getAttribute(this.vtdNav, "r:id");
                    if (relId != null && !relId.isEmpty()) {
                        String picturePath = this.sheetRelations.getTarget(relId);
                        InputStream pictureStream = this.context.openStream(picturePath);
                        this.backgroundBitmap = BitmapFactory.decodeStream(pictureStream);
                        pictureStream.close();
                        return true;
                    }
                }
            } catch (NavException ex) {
                this.context.reportError(ErrorCodes.XML_PARSE, "SheetPrvd:parseBGPicture", ex);
                ex.printStackTrace();
            } catch (XPathParseException ex) {
                this.context.reportError(ErrorCodes.XML_PARSE, "SheetPrvd:parseBGPicture", ex);
                ex.printStackTrace();
            } catch (XPathEvalException ex) {
                this.context.reportError(ErrorCodes.XML_PARSE, "SheetPrvd:parseBGPicture", ex);
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (NullPointerException ex) {
                this.context.reportError(ErrorCodes.XML_PARSE, "SheetPrvd:parseBGPicture", ex);
                ex.printStackTrace();
            }

            return false;
        }
    }

    /**
     * Reads the sheet's relationships part only while sheetRelations is null, so a missing or
     * failed part is retried on the next call. The stream is closed by try-with-resources, parse
     * errors are reported as RUNTIME, and targets are resolved against the sheet's directory.
     */
    protected final void parseRelationship() {
        if (this.sheetRelations == null) {
            String relsPath = PathUtils.normalize(PathUtils.toRelsPath(this.sheetPath));
            InputStream relsStream = this.context.openStream(relsPath);
            if (relsStream != null) {
                try (relsStream) {
                    RelationshipHandler handler = new RelationshipHandler(new NodeFactory());
                    handler.setPath(PathUtils.normalize(PathUtils.getDirectory(this.sheetPath)));
                    this.xmlBinder.setHandler(handler);
                    this.xmlBinder.parse(relsStream);
                    this.xmlBinder.detachHandler(handler);
                    XmlNode result = handler.getResult();
                    if (result != null) {
                        this.sheetRelations = (Relationships) result;
                    }
                } catch (Exception ex) {
                    this.context.reportError(ErrorCodes.RUNTIME, "SheetPrvd:parseRelationShip", ex);
                }
            }

        }
    }

    /**
     * Releases the parsed data and resets the status to INIT. The drawing anchors, drawing flags,
     * background bitmap, view settings and parse flags are kept, so a later processSheetCommon
     * skips the sections already flagged.
     */
    @Override
    public final void close() {
        this.cellStyles = null;
        this.sheetRelations = null;

        this.status = SheetStatus.INIT;
        if (columnLayout != null) {
            columnLayout.recycle();
        }

        if (mergeCells != null) {
            mergeCells.recycle();
        }

        if (hyperlinks != null) {
            hyperlinks.recycle();
        }

        if (cellLayer != null) {
            // Releases every cached block with the range -1..-1 before dropping the layer.
            cellLayer.releaseBlocks(-1.0F, -1.0F);
            cellLayer = null;
        }

        if (vtdParser != null) {
            vtdNav = null;
            autoPilot = null;
            vtdParser.clear();
            vtdParser = null;
        }

    }

    @Override
    public final String getName() {
        return this.sheetName;
    }

    @Override
    public final Bitmap getBackground() {
        return this.backgroundBitmap;
    }

    @Override
    public final String getVisibility() {
        return this.visibility;
    }

    public final void setVisibility(String visible) {
        this.visibility = visible;
    }

    /**
     * Rendering holds sheetLock so it never sees columns, merges or filtered rows mid-update.
     */
    @Override
    public final void renderTo(RenderTarget target) {
        try {
            this.sheetLock.lock();
            if (this.cellLayer != null) {
                this.cellLayer.render(target, this.listener);
            }

        } finally {
            this.sheetLock.unlock();
        }
    }

    @Override
    public final int getFreezeRow() {
        // -1 when there is no cell layer.
        return this.cellLayer != null ? this.cellLayer.freezeRow : -1;
    }

    /**
     * Returns null until the sheet is READY, and the origin when no active cell is set. It returns
     * null when the row is unknown, or hidden while hidden rows are not shown. Otherwise the
     * column's left and the row's top, truncated to int, form the point; a DocumentException also
     * yields the origin.
     */
    @Override
    public final Point getActiveCellPoint() {
        if (this.status != SheetStatus.READY) {
            return null;
        }
        if (TextUtils.isEmpty(this.activeCell)) {
            return new Point(0, 0);
        }
        CellRef cellRef = CellRef.parse(this.activeCell);
        try {
            RowInfo rowInfo = getRowInfo(cellRef.row);
            if (rowInfo == null || (rowInfo.hidden && !this.cellLayer.showHidden)) {
                return null;
            }
            ColumnInfo columnInfo = getColumnInfoAt(cellRef.col);
            return new Point((int) columnInfo.left, (int) rowInfo.top);
        } catch (DocumentException ex) {
            ex.printStackTrace();
            return new Point(0, 0);
        }
    }

    @Override
    public final float getScale() {
        return this.scale;
    }

    @Override
    public final void addSheetItem(SheetItem item) {
        this.cellLayer.addItem(item);
    }

    @Override
    public final boolean isGridShown() {
        return this.showGridLines;
    }

    @Override
    public final boolean isRowHeaderShown() {
        return this.showRowHeaders;
    }

    /**
     * Same lookup as getActiveCellPoint but for the top-left cell from the sheet view: null before
     * READY or for a missing or hidden row, the origin when unset.
     */
    @Override
    public final Point getTopLeftPoint() {
        SheetStatus currentStatus = this.status;
        Point point = null;
        if (currentStatus != SheetStatus.READY) {
            return null;
        }
        if (TextUtils.isEmpty(this.topLeftCell)) {
            return new Point(0, 0);
        }
        CellRef cellRef = CellRef.parse(this.topLeftCell);
        try {
            RowInfo rowInfo = getRowInfo(cellRef.row);
            if (rowInfo != null && (!rowInfo.hidden || this.cellLayer.showHidden)) {
                ColumnInfo columnInfo = getColumnInfoAt(cellRef.col);
                point = new Point((int) columnInfo.left, (int) rowInfo.top);
            }
            return point;
        } catch (DocumentException ex) {
            ex.printStackTrace();
            return new Point(0, 0);
        }
    }

    @Override
    public final int getSheetId() {
        return this.sheetId;
    }

    @Override
    public final int getSheetIndex() {
        return this.sheetIndex;
    }

    @Override
    public final void setSheetIndex(int index) {
        this.sheetIndex = index;
    }

    @Override
    public final StyleTable getStyles() {
        return this.cellStyles;
    }

    @Override
    public final DrawingSerializer getFilterRules() {
        return this.filterRules;
    }

    /**
     * The cell value is an index into the rich-text table; for example, value "12" selects item
     * 12. A span cached for the cell's style index is returned directly. Otherwise the plain text
     * span and the spans of the "r" runs are joined, then cached, even when null. A non-numeric
     * value or any other Throwable is printed and the span built so far, possibly null, is
     * returned.
     */
    @Override
    public final SpannableStringBuilder getRichText(RichTextCell richTextCell, CellStyle cellStyle) {
        RichTextTable strings = this.richStrings;
        SpannableStringBuilder spanBuilder = null;
        if (strings != null && !TextUtils.isEmpty(richTextCell.getValue())) {
            try {
                int sharedStringId = Integer.valueOf(richTextCell.getValue());
                SharedStringItem richTextEntry = this.richStrings.getItem(sharedStringId);
                if (richTextEntry != null) {
                    spanBuilder = richTextEntry.getCachedSpan(richTextCell.getStyleIndex());
                    if (spanBuilder != null) {
                        return spanBuilder;
                    }

                    TextElement textElement = richTextEntry.getText();
                    if (textElement != null) {
                        spanBuilder = this.listener.createSpan(textElement.value, richTextCell.getFontId(), cellStyle);
                    }

                    XmlNode runs = richTextEntry.getChild("r");
                    if (runs != null && runs.children != null) {
                        // With no plain text, the run spans become the whole result; otherwise
                        // they are appended after it.
                        if (spanBuilder == null) {
                            spanBuilder = this.listener.createSpan(runs, richTextCell.getFontId(), cellStyle);
                        } else {
                            spanBuilder.append(this.listener.createSpan(runs, richTextCell.getFontId(), cellStyle));
                        }
                    }

                    richTextEntry.cacheSpan(richTextCell.getStyleIndex(), spanBuilder);
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }

        return spanBuilder;
    }

    /**
     * Joins the item's plain text with the text of each run that has any, and caches the joined
     * string on the item. Runs "Hello" and " World" give "Hello World". A missing item or table
     * yields "", which is not cached.
     */
    @Override
    public final String getSharedString(int index) {
        SharedStringItem item = this.richStrings == null ? null : this.richStrings.getItem(index);
        StringBuilder text = new StringBuilder();
        if (item != null) {
            if (item.getCachedText() != null) {
                return item.getCachedText();
            }

            TextElement textElement = item.getText();
            if (textElement != null) {
                text.append(textElement.value);
            }

            XmlNode runs = item.getChild("r");
            if (runs != null && runs.children != null) {
                for (int i = 0; i < runs.children.size(); ++i) {
                    TextRun run = (TextRun) runs.getChildAt(i);
                    if (run.hasText()) {
                        TextElement runText = run.getText();
                        if (runText != null) {
                            text.append(runText.getValue());
                        }
                    }
                }
            }

            item.setCachedText(text.toString());
        }

        return text.toString();
    }

    /**
     * Runs only an action still marked pending. The action is cleared before it is applied, so a
     * failing apply is not retried, and the context is told the filter text first.
     */
    @Override
    public final boolean applyPendingFilter() {
        FilterAction wrapper = this.filterState.getPendingAction();
        if (wrapper != null && wrapper.pending) {
            String filterStr = wrapper.getFilterText();
            this.context.onFilterApplied(filterStr);
            this.filterState.setPendingAction(null);
            return this.applyFilter(wrapper);
        } else {
            return false;
        }
    }

    /**
     * Under sheetLock, the old filtered-row list is emptied and the action is pointed at the
     * current cell layer before it runs.
     */
    @Override
    public final boolean applyFilter(FilterAction wrapper) {
        try {
            sheetLock.lock();
            filterState.getFilteredRows().clear();
            wrapper.cellLayer = cellLayer;
            return wrapper.apply();
        } finally {
            sheetLock.unlock();
        }
    }

    /**
     * A queued filter action is taken and cleared whether or not it is still pending. If
     * includeCells is false, its anchor cell is returned at once; otherwise the cell layer's edit
     * wins and the filter anchor is only the fallback.
     */
    @Override
    public final CellRef consumeEdit(boolean includeCells) {
        try {
            sheetLock.lock();
            FilterAction wrapper = this.filterState.getPendingAction();
            CellRef filterRef = null;
            if (wrapper != null) {
                this.filterState.setPendingAction(null);
                filterRef = new CellRef(wrapper.anchorRow, wrapper.anchorCol);
                if (!includeCells) {
                    return filterRef;
                }
            }

            CellRef editRef = this.cellLayer.consumeEdit(includeCells);
            return editRef == null ? filterRef : editRef;
        } finally {
            this.sheetLock.unlock();
        }
    }

    @Override
    public final RowInfo getRowInfo(int row) {
        return cellLayer != null ? cellLayer.getRowInfo(row) : null;
    }

    @Override
    public final ColumnInfo getColumnInfoAt(int index) {
        return columnLayout != null ? columnLayout.getColumn(index) : null;
    }

    /**
     * SneakyThrows lets checked exceptions from the streams escape without being declared. In
     * streaming mode, the sheet part is opened twice: the writer copies its head, the cells are
     * written, then its tail is copied. Otherwise the cell layer writes the whole sheet.
     */
    @SneakyThrows
    public boolean flushChanges(OutputStream writer, SaveListener listener) {
        try {
            sheetLock.lock();
            if (SheetConstants.STATE_STREAMING == this.sheetState) {
                InputStream headStream = openSheetStream();
                if (headStream != null) {
                    sheetWriter.writeHead(headStream, writer);
                    headStream.close();
                }
                cellLayer.writeCells(writer, listener);
                InputStream tailStream = openSheetStream();
                if (tailStream != null) {
                    sheetWriter.writeTail(tailStream, writer);
                    tailStream.close();
                }
                return true;
            } else {
                return cellLayer.flush(writer, listener);
            }
        } finally {
            sheetLock.unlock();
        }
    }

    @Override
    public final boolean hasPendingChanges() {
        // && binds tighter than ||, so the result is true for a pending filter action or any
        // cell-layer change.
        return this.filterState.getPendingAction() != null && this.filterState.getPendingAction().pending || cellLayer.hasPendingChanges();
    }

    @Override
    public final FilterState getFilterState() {
        return this.filterState;
    }

    public final String getSheetPath() {
        return this.sheetPath;
    }

    /**
     * Called between parse steps; a CANCEL status turns into a CANCELLED DocumentException that
     * handleSheetParse fails without reporting.
     */
    public final void checkCancelled() throws DocumentException {
        if (this.status == SheetStatus.CANCEL) {
            throw new DocumentException(ErrorCodes.CANCELLED, "");
        }
    }

    /**
     * Runs each section parser whose flag is still false, in the order cols, rows, hyperlinks,
     * sheet views, merges, conditional formats. It returns true if at least one flag turned true
     * during this call. A DocumentException or NavException stops the remaining sections and is
     * only printed.
     */
    protected final boolean processSheetCommon(VTDNav nav, AutoPilot pilot) {
        int parsedCount = 0;

        try {
            ParseCallback callback = new ParseCallback(this);
            // Expects the navigator on the root element, which is where a fresh VTDNav starts, and
            // takes its name as sheetTag.
            this.sheetTag = nav.toString(nav.getCurrentIndex());
            if (!colsParsed) {
                ParseKeys.parseCols(callback, nav, pilot);
                if (colsParsed) {
                    ++parsedCount;
                }
            }

            if (!rowsParsed) {
                ParseKeys.parseRows(callback, nav, pilot);
                if (rowsParsed) {
                    ++parsedCount;
                }
            }

            if (!hyperlinksParsed) {
                ParseKeys.parseHyperlinks(callback, nav, pilot);
                if (hyperlinksParsed) {
                    ++parsedCount;
                }
            }

            if (!sheetViewsParsed) {
                // Receives dimensionFlag as it stands now, -1 if setDimension has not run yet.
                ParseKeys.parseSheetViews(context, callback, nav, pilot, dimensionFlag);
                if (sheetViewsParsed) {
                    ++parsedCount;
                }
            }

            if (!mergeCellsParsed) {
                ParseKeys.parseMergeCells(callback, nav, pilot);
                if (mergeCellsParsed) {
                    ++parsedCount;
                }
            }

            if (!conditionalParsed) {
                ParseKeys.parseConditionalFormats(callback, nav, pilot, sheetRelations);
                if (conditionalParsed) {
                    ++parsedCount;
                }
            }
        } catch (DocumentException ex) {
            ex.printStackTrace();
        } catch (NavException ex) {
            ex.printStackTrace();
        }

        return parsedCount > 0;
    }

    /**
     * Column replacement holds sheetLock so rendering never sees a half-updated layout.
     */
    protected final void setCols(ArrayList columns) {
        try {
            this.sheetLock.lock();
            this.columnLayout.setColumns(columns);
        } finally {
            this.sheetLock.unlock();
        }

    }

    protected final void setDimension(Bundle bundle) {
        dimensionFlag = bundle.getInt(ParseKeys.KEY_DIMENSION);
    }

    /**
     * Only positive widths and heights are passed to the context. A missing key reads as 0 from
     * the Bundle, so it leaves the context's defaults unchanged.
     */
    protected final void setSheetFormat(Bundle bundle) {
        float columnWidth = bundle.getFloat(ParseKeys.KEY_DEFAULT_COL_WIDTH);
        float rowHeight = bundle.getFloat(ParseKeys.KEY_DEFAULT_ROW_HEIGHT);
        if (Float.compare(columnWidth, 0.0F) > 0) {
            this.context.setDefaultColumnWidth(columnWidth);
        }

        if (Float.compare(rowHeight, 0.0F) > 0) {
            this.context.setDefaultRowHeight(rowHeight);
        }

    }

    protected final void setHyperLinks(ArrayList links) {
        this.hyperlinks.setLinks(links);
    }

    /**
     * The merge list is created on first use and then refilled in place, under sheetLock.
     */
    protected final void setMergeCells(ArrayList merges) {
        try {
            this.sheetLock.lock();
            if (this.mergeCells == null) {
                this.mergeCells = new MergeCellList();
            }

            this.mergeCells.setMerges(merges);
        } finally {
            this.sheetLock.unlock();
        }

    }

    /**
     * A second part stored under the same key replaces the first.
     */
    public final void putExtraPart(int key, SheetPart part) {
        if (this.extraParts == null) {
            this.extraParts = new HashMap<>();
        }

        this.extraParts.put(key, part);
    }

    @Override
    public final SheetPart getExtraPart(int key) {
        return this.extraParts == null ? null : (SheetPart) this.extraParts.get(key);
    }

    /**
     * Zoom, page scale and top-left cell change only when their keys are present. The grid and
     * header flags default to true, and activeCell is always overwritten, becoming null when the
     * key is absent.
     */
    static void setSheetViews(SheetProvider provider, Bundle bundle) {
        if (bundle.containsKey(ParseKeys.KEY_ZOOM_SCALE)) {
            provider.scale = bundle.getFloat(ParseKeys.KEY_ZOOM_SCALE);
        }
        if (bundle.containsKey(ParseKeys.KEY_PAGE_SCALE)) {
            provider.pageScale = bundle.getFloat(ParseKeys.KEY_PAGE_SCALE);
        }
        if (bundle.containsKey(ParseKeys.KEY_TOP_LEFT_CELL)) {
            provider.topLeftCell = bundle.getString(ParseKeys.KEY_TOP_LEFT_CELL);
        }
        provider.showGridLines = bundle.getBoolean(ParseKeys.KEY_SHOW_GRID, true);
        provider.showRowHeaders = bundle.getBoolean(ParseKeys.KEY_SHOW_HEADERS, true);
        provider.activeCell = bundle.getString(ParseKeys.KEY_ACTIVE_CELL);
    }
}
