/*
 * Turns one anchored drawing node of a sheet into a placed shape and a cached bitmap of it. bind
 * keeps the provider and copies embedded pictures to cache files, recording each path in a "file"
 * attribute on the blip node, which build later reads as the picture's image path. layout places
 * the anchor by its cells only once bind has set the provider, then builds a library Shape tree
 * from the node, recursing through groups and turning fills, lines and colours into library
 * objects. draw renders that tree once into a padded bitmap at a capped scale and reuses the
 * bitmap while the built shape and scale stay the same. layout and draw share the built shape and
 * the rendering through volatile fields.
 */
package com.quaviza.sheet.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;

import com.IxraNia.BaseReader;
import com.quaviza.arrow.TextRun;
import com.quaviza.document.DocumentContext;
import com.quaviza.dom.XmlNode;
import com.quaviza.render.DrawCanvas;
import com.quaviza.shape.BlipFill;
import com.quaviza.shape.CxnShape;
import com.quaviza.shape.FillBase;
import com.quaviza.shape.GeometryPath;
import com.quaviza.shape.GradientFill;
import com.quaviza.shape.GroupShape;
import com.quaviza.shape.LineFill;
import com.quaviza.shape.LineStyle;
import com.quaviza.shape.PathSegment;
import com.quaviza.shape.PatternFill;
import com.quaviza.shape.PictureShape;
import com.quaviza.shape.Shape;
import com.quaviza.shape.ShapeBase;
import com.quaviza.shape.ShapeGeometry;
import com.quaviza.shape.ShapeTransform;
import com.quaviza.shape.ZOrderItem;
import com.quaviza.sheet.model.drawing.Drawing;
import com.quaviza.sheet.model.drawing.DrawingContext;
import com.quaviza.util.UnitConverter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * One anchored drawing object of a sheet and where it lies. bind writes the pictures it shows to
 * the app's cache; layout places it in sheet pixels at zoom 1 (EMU offsets are 9525 to a pixel;
 * a legacy anchor keeps its pixel offsets in EMU too) and builds the library shape of its node: sp
 * and cxnSp, grpSp, pic, a chart's chartSpace (a plain frame with the title) or a VML shape.
 */
public class DrawingAnchor {
    /**
     * Cell-anchored unless set otherwise; ABSOLUTE keeps left, top, right and bottom as they are,
     * and ONE_CELL (or TWO_CELL without its to cell) takes its size from extWidth and extHeight.
     */
    public AnchorType anchorType = AnchorType.TWO_CELL;
    public Integer fromCol;
    public Float fromColOffset;
    public Integer toCol;
    public Float toColOffset;
    /**
     * The offsets beside each cell index are in EMU and are converted by edge; a null offset
     * counts as 0.
     */
    public Integer fromRow;
    public Float fromRowOffset;
    public Integer toRow;
    public Float toRowOffset;
    /**
     * Extent in EMU, used only when the far cell is not known.
     */
    public Float extWidth;
    public Float extHeight;
    /**
     * The placed box in sheet pixels at zoom 1, written by layout; draw skips the object while
     * right < left or bottom < top.
     */
    public float left;
    public float top;
    public float right;
    public float bottom;
    /**
     * The node this anchor draws (sp, cxnSp, grpSp, pic, chartSpace or a VML shape); null draws
     * nothing.
     */
    public XmlNode shape;
    protected final ParseContext context;

    /** Room kept around the frame for line widths and arrowheads, in sheet pixels. */
    private static final float PAD = 12f;
    /**
     * Upper bound on the pixel count of one rendering bitmap, applied through the scale k in draw.
     */
    private static final float MAX_PIXELS = 4e6f;
    /** Draws the kept renderings; used on the UI thread only. */
    private static final Paint BITMAP_PAINT = new Paint(Paint.FILTER_BITMAP_FLAG);
    /** Theme colour names in the theme's index order; the last four name the first four again. */
    private static final String[] SCHEME = {"lt1", "dk1", "lt2", "dk2", "accent1", "accent2", "accent3",
            "accent4", "accent5", "accent6", "hlink", "folHlink", "bg1", "tx1", "bg2", "tx2"};
    /** Preset patterns in PatternPaints' type order. */
    private static final String[] PATTERNS = {"solid", "pct5", "pct10", "pct20", "pct25", "pct30", "pct40",
            "pct50", "pct60", "pct70", "pct75", "pct80", "pct90", "horz", "vert", "ltHorz", "ltVert", "dkHorz",
            "dkVert", "narHorz", "narVert", "dashHorz", "dashVert", "cross", "dnDiag", "upDiag", "ltDnDiag",
            "ltUpDiag", "dkDnDiag", "dkUpDiag", "wdDnDiag", "wdUpDiag", "dashDnDiag", "dashUpDiag", "diagCross",
            "smCheck", "lgCheck", "smGrid", "lgGrid"};
    /**
     * Set by bind; until then layout cannot use cell edges and color cannot reach the book's
     * theme.
     */
    private SheetProvider provider;
    /**
     * Written by layout and read by draw; a new object after each layout, which also makes draw's
     * cached bitmap stale because the cache compares by identity.
     */
    private volatile Shape drawn;
    /** The last rendering: the shape it shows, its bitmap and scale. */
    private volatile Object[] rendering;

    public DrawingAnchor(ParseContext context) {
        this.context = context;
    }

    /** Keeps the provider and writes each picture's media part, once, to the app's cache. */
    public void bind(SheetProvider provider) {
        // Kept before the media walk so that later layout and color calls can reach the sheet's
        // rows, columns and styles.
        this.provider = provider;
        // Walks up from the shape to the enclosing Drawing, whose context resolves the embed
        // relationship ids of blips.
        XmlNode root = shape;
        while (root != null && !(root instanceof Drawing)) {
            root = root.parent;
        }
        // Without a Drawing root or its context nothing is cached, and pictures then get no "file"
        // attribute, leaving a null image path.
        if (root != null && ((Drawing) root).getContext() != null) {
            cacheMedia(shape, ((Drawing) root).getContext());
        }
    }

    /** Places the anchor by its cells (or keeps its absolute place) and builds its shape. */
    public void layout() {
        // A cell-anchored object needs both from cells and a provider; otherwise the previous
        // left, top, right and bottom stay as they are.
        if (provider != null && anchorType != AnchorType.ABSOLUTE && fromCol != null && fromRow != null) {
            left = edge(fromCol, fromColOffset, false);
            top = edge(fromRow, fromRowOffset, true);
            if (anchorType == AnchorType.TWO_CELL && toCol != null && toRow != null) {
                right = edge(toCol, toColOffset, false);
                bottom = edge(toRow, toRowOffset, true);
            } else if (extWidth != null && extHeight != null) {
                right = left + UnitConverter.emuToPixels(extWidth);
                bottom = top + UnitConverter.emuToPixels(extHeight);
            }
        }
        // The shape is built in its own frame at 0, 0 with the anchor's size; draw moves it to
        // left, top.
        try {
            drawn = shape == null ? null : build(shape, 0, 0, right - left, bottom - top);
        } catch (RuntimeException ex) {
            // a shape the file describes badly is left out; the sheet still shows
            drawn = null;
            ex.printStackTrace();
        }
    }

    /**
     * Draws the object unless it lies outside the clip: the sheet's origin falls at x, y of the
     * canvas, and scale is view pixels per sheet pixel. The rendering is kept until the scale or
     * the layout changes.
     */
    public void draw(Canvas canvas, float x, float y, float scale) {
        // Read once so a layout running at the same time cannot swap the shape between the check
        // and the drawing.
        Shape built = drawn;
        float w = right - left + 2 * PAD;
        float h = bottom - top + 2 * PAD;
        // The padded box in view pixels: PAD sheet pixels on each side, scaled, with the sheet
        // origin at x, y.
        RectF box = new RectF(x + (left - PAD) * scale, y + (top - PAD) * scale, 0, 0);
        box.right = box.left + w * scale;
        box.bottom = box.top + h * scale;
        // quickReject with AA tests the padded box against the current clip, so off-screen objects
        // cost no bitmap.
        if (built == null || right < left || bottom < top || canvas.quickReject(box, Canvas.EdgeType.AA)) {
            return;
        }
        // Caps the bitmap area near MAX_PIXELS: for a padded 2000 by 1000 box, sqrt(4e6 / 2e6)
        // gives about 1.414, so at scale 3 the bitmap is about 2828 by 1414 and is stretched into
        // the box.
        float k = Math.min(scale, (float) Math.sqrt(MAX_PIXELS / (w * h)));
        Object[] last = rendering;
        // The cache holds for the same built shape at the same k; a new layout or zoom renders
        // again.
        if (last == null || last[0] != built || (Float) last[2] != k) {
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(w * k)), Math.max(1, Math.round(h * k)),
                    Bitmap.Config.ARGB_8888);
            // Both the scale fields and the canvas transform are set to k, so the shape library
            // sees the same scale the canvas applies.
            DrawCanvas dc = new DrawCanvas(bitmap);
            dc.widthScale = k;
            dc.heightScale = k;
            dc.scale(k, k);
            // Moves the shape's origin PAD pixels in, leaving room on each side for line widths
            // and arrowheads.
            dc.translate(PAD, PAD);
            built.draw(dc);
            // All three values go into one new array assigned in one step, so draw never reads a
            // shape with another shape's bitmap or scale.
            rendering = last = new Object[] {built, bitmap, k};
        }
        // A null source rect draws the whole bitmap, scaled into the padded box.
        canvas.drawBitmap((Bitmap) last[1], null, box, BITMAP_PAINT);
    }

    /** The edge of a column (or row) plus an offset in EMU, which stops at the cell's far edge. */
    private float edge(int index, Float offset, boolean row) {
        float start;
        float size;
        if (row) {
            // A missing row counts as top 0 and size 0, and a hidden row has size 0, so an offset
            // cannot move past its top edge.
            RowInfo info = provider.getRowInfo(index);
            start = info == null ? 0 : info.top;
            size = info == null || info.hidden ? 0 : info.height;
        } else {
            ColumnInfo info = provider.getColumnInfoAt(index);
            start = info == null ? 0 : info.left;
            size = info == null ? 0 : info.width;
        }
        // The offset is capped at the cell's size: an offset worth 100 pixels in a column 64
        // pixels wide gives start + 64.
        return start + Math.min(size, offset == null ? 0 : UnitConverter.emuToPixels(offset));
    }

    private void cacheMedia(XmlNode node, DrawingContext drawing) {
        // Only blips not yet given a file are resolved, so a second bind over the same nodes
        // copies nothing again.
        String part = "blip".equals(node.name) && node.getAttribute("file") == null
                ? drawing.resolveTarget(node.getAttribute("embed")) : null;
        if (part != null) {
            BaseReader host = context.getHost();
            String path = host == null ? null : host.getFilePath();
            // The cache name depends on the book's path and modification time, so a changed file
            // gets new names; without a path, the context's identity hash keeps books apart within
            // one run.
            String book = path == null ? String.valueOf(System.identityHashCode(context))
                    : path + new File(path).lastModified();
            // Falls back to the JVM temp directory when no activity is reachable.
            File dir = host != null && host.getActivity() != null ? host.getActivity().getCacheDir()
                    : new File(System.getProperty("java.io.tmpdir"));
            // Slashes in the part name become underscores so the part maps to a single file in the
            // drawings directory.
            File file = new File(new File(dir, "drawings"),
                    Integer.toHexString(book.hashCode()) + "_" + part.replace('/', '_'));
            // A non-empty file left by an earlier run is reused without copying.
            if (file.length() > 0 || copy(part, file)) {
                // build reads this attribute back as the picture's image path.
                node.setAttribute("file", file.getPath());
            }
        }
        // Recurses through every child, so blips inside groups are cached too.
        for (int i = 0; node.children != null && i < node.children.size(); i++) {
            cacheMedia(node.children.get(i), drawing);
        }
    }

    /** Writes a part to file through a temporary name, so a half-written file is never taken. */
    private boolean copy(String part, File file) {
        // The data goes to a ".part" name first and is only renamed when fully written, so a
        // non-empty file under the final name is always complete.
        File temp = new File(file.getPath() + ".part");
        try (InputStream in = context.openStream(part)) {
            // A part that does not open, or a directory that cannot be made, gives false and
            // leaves the blip without a file.
            if (in == null || !file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) {
                return false;
            }
            try (OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB blocks until read reports the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            // The rename's result is the result, so the caller sets the attribute only when the
            // final file exists.
            return temp.renameTo(file);
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /** The shape of node in the box x, y, w, h of its parent's frame, or null for none. */
    private Shape build(XmlNode node, float x, float y, float w, float h) {
        // Each branch gives a shape for the box w, h; the transform below then places it at x, y
        // in the parent's frame.
        Shape result;
        if ("grpSp".equals(node.name)) {
            result = group(node, w, h);
        } else if ("pic".equals(node.name)) {
            PictureShape picture = new PictureShape();
            XmlNode blipFill = node.getChild("blipFill");
            XmlNode crop = child(blipFill, "srcRect");
            picture.fill = new BlipFill(document());
            picture.fill.imagePath = attr(child(blipFill, "blip"), "file");
            if (crop != null) {
                picture.fill.cropRect = new RectF(num(crop, "l", 0) / 1e5f, num(crop, "t", 0) / 1e5f,
                        num(crop, "r", 0) / 1e5f, num(crop, "b", 0) / 1e5f);
            }
            result = picture;
        } else if ("chartSpace".equals(node.name)) {
            StringBuilder title = new StringBuilder();
            text(child(node, "chart", "title"), title);
            result = new Frame(title.toString());
        } else if ("sp".equals(node.name) || "cxnSp".equals(node.name)) {
            result = shape(node, w, h);
        } else if (node.getChild("ClientData") != null) {
            result = legacyShape(node, w, h);
        } else {
            // Unknown nodes give no shape; this early return skips the transform code below.
            return null;
        }
        // The box comes from the caller, not from the node's own xfrm; the xfrm supplies only
        // rotation and flips.
        ShapeTransform transform = result.transform;
        transform.translateX = x;
        transform.translateY = y;
        transform.width = w;
        transform.height = h;
        XmlNode xfrm = xfrm(node);
        // rot is in 60000ths of a degree: 5400000 gives 90 degrees.
        transform.rotationAngle = num(xfrm, "rot", 0) / 60000f;
        transform.flipHorizontal = flag(attr(xfrm, "flipH"));
        transform.flipVerticalFlag = flag(attr(xfrm, "flipV"));
        // The hidden flag sits on cNvPr inside the node's first child, the non-visual properties.
        result.setHidden(flag(attr(child(node.getChildAt(0), "cNvPr"), "hidden")));
        return result;
    }

    /** A group whose children's boxes map its chOff/chExt onto w, h. */
    private Shape group(XmlNode node, float w, float h) {
        // Children are placed from their xfrm off and ext, relative to the group's chOff and
        // scaled by the ratio of w, h to chExt.
        GroupShape group = new GroupShape();
        XmlNode xfrm = xfrm(node);
        XmlNode origin = child(xfrm, "chOff");
        float width = num(child(xfrm, "chExt"), "cx", 0);
        float height = num(child(xfrm, "chExt"), "cy", 0);
        // With chExt cx 2000000 and w 200, sx is 0.0001, so a child at off x 1000000 with chOff x
        // 0 lands at 100 and ext cx 500000 becomes 50 wide; with no chExt the scale is a plain EMU
        // to pixel conversion.
        float sx = width > 0 ? w / width : UnitConverter.emuToPixels(1);
        float sy = height > 0 ? h / height : UnitConverter.emuToPixels(1);
        for (int i = 0; node.children != null && i < node.children.size(); i++) {
            XmlNode child = node.children.get(i);
            XmlNode box = xfrm(child);
            XmlNode off = child(box, "off");
            XmlNode ext = child(box, "ext");
            // Only drawable children are built; the group's own property nodes are skipped.
            if (child.name.matches("sp|cxnSp|grpSp|pic")) {
                group.addChild(build(child, (num(off, "x", 0) - num(origin, "x", 0)) * sx,
                        (num(off, "y", 0) - num(origin, "y", 0)) * sy, num(ext, "cx", 0) * sx, num(ext, "cy", 0) * sy));
            }
        }
        return group;
    }

    /** An sp or cxnSp: its preset geometry, fill and line, falling back to its style's refs. */
    private Shape shape(XmlNode node, float w, float h) {
        // A CxnShape carries both the fill and the line for any sp or cxnSp.
        CxnShape result = new CxnShape();
        XmlNode properties = node.getChild("spPr");
        XmlNode style = node.getChild("style");
        XmlNode geometry = child(properties, "prstGeom");
        // A missing prstGeom means a line for a connector and a rectangle otherwise; a prstGeom
        // without prst gives the text "null", which geometry does not know and draws as a
        // rectangle.
        String preset = geometry != null ? String.valueOf(attr(geometry, "prst")) : "cxnSp".equals(node.name) ? "line" : "rect";
        // An adjust such as "val 50000" becomes 0.5; any other form falls back to 0.16667.
        String adjust = attr(child(geometry, "avLst", "gd"), "fmla");
        result.lineStyle = line(child(properties, "ln"), child(style, "lnRef"));
        // The adjust only matters to roundRect, as the corner size against the shorter side.
        result.connector = geometry(preset, w, h,
                adjust != null && adjust.startsWith("val ") ? Float.parseFloat(adjust.substring(4)) / 1e5f : 0.16667f);
        // Lines and connectors get no fill even when spPr has one.
        if (!isLine(preset)) {
            result.fillStyle = fill(properties, child(style, "fillRef"));
        }
        return result;
    }

    /** A VML shape: filled (fillcolor, white) and stroked (strokecolor, black, strokeweight) unless "f". */
    private Shape legacyShape(XmlNode node, float w, float h) {
        CxnShape result = new CxnShape();
        // VML names are mapped to preset names; "line" passes through unchanged, and other names
        // fall to the plain rectangle in geometry.
        String preset = "oval".equals(node.name) ? "ellipse" : "roundrect".equals(node.name) ? "roundRect" : node.name;
        // flag("!" + value) is true only for "f" or "false", so a missing filled attribute (giving
        // "!null") still fills.
        if (!isLine(preset) && !flag("!" + node.getAttribute("filled"))) {
            result.fillStyle = solid(vmlColor(node.getAttribute("fillcolor"), Color.WHITE));
        }
        // Stroked unless stroked is "f" or "false", with the same rule as filled.
        if (!flag("!" + node.getAttribute("stroked"))) {
            String weight = String.valueOf(node.getAttribute("strokeweight"));
            float size;
            try {
                // Digits and dots are kept and points are turned into pixels: "2pt" gives 2 * 4 /
                // 3, about 2.67, and "2px" gives 2.
                size = Float.parseFloat(weight.replaceAll("[^0-9.]", "")) * (weight.endsWith("px") ? 1 : 4f / 3);
            } catch (NumberFormatException ex) {
                // A missing weight becomes the text "null", strips to an empty string and fails to
                // parse, giving 1.
                size = 1;
            }
            result.lineStyle = lineStyle(vmlColor(node.getAttribute("strokecolor"), Color.BLACK), size);
        }
        result.connector = geometry(preset, w, h, 0.16667f);
        return result;
    }

    /**
     * Covers line and every preset whose name contains "Connector", such as the bent and straight
     * connectors.
     */
    private static boolean isLine(String preset) {
        return "line".equals(preset) || preset.contains("Connector");
    }

    /**
     * The paths of a preset: ellipse, roundRect (corner adjust as a fraction of the shorter side),
     * line and connectors (with their end points and directions for arrowheads); null draws the
     * plain rectangle.
     */
    private static ShapeGeometry geometry(String preset, float w, float h, float adjust) {
        // The path is always stroked; whether a line shows is up to the shape's line style.
        GeometryPath path = new GeometryPath();
        path.stroked = true;
        if ("ellipse".equals(preset)) {
            arc(path, 0, 0, w, h, 0, 360);
        } else if ("roundRect".equals(preset)) {
            // d is the corner diameter: w 100, h 60 and adjust 0.16667 give d 20, so each corner
            // is a quarter of a 20 by 20 oval.
            float d = 2 * Math.min(w, h) * adjust;
            // Starts at the end of the top-left corner; the arcs then run clockwise from the
            // top-right corner and the close returns to the start.
            segment(path, PathSegment.SEG_MOVE, d / 2, 0);
            arc(path, w - d, 0, w, d, -90, 90);
            arc(path, w - d, h - d, w, h, 0, 90);
            arc(path, 0, h - d, d, h, 90, 90);
            arc(path, 0, 0, d, d, 180, 90);
            segment(path, PathSegment.SEG_CLOSE, 0, 0);
        } else if (isLine(preset)) {
            // Bent connectors go across to half the width, down the full height, then on to the
            // far corner.
            boolean bent = preset.startsWith("bent");
            segment(path, PathSegment.SEG_MOVE, 0, 0);
            if (bent) {
                segment(path, PathSegment.SEG_LINE, w / 2, 0);
                segment(path, PathSegment.SEG_LINE, w / 2, h);
            }
            segment(path, PathSegment.SEG_LINE, w, h);
            path.startPoint = new Point(0, 0);
            path.endPoint = new Point(Math.round(w), Math.round(h));
            // A straight line's arrowheads follow its slope, and the end points the other way by
            // adding pi; bent ones use 0 and pi, along their first and last legs.
            path.startRotation = bent ? 0 : (float) Math.atan2(h, w);
            path.endRotation = path.startRotation + (float) Math.PI;
        } else {
            return null;
        }
        ShapeGeometry geometry = new ShapeGeometry();
        geometry.shapes.add(path);
        return geometry;
    }

    /**
     * Only x1 and y1 are set, for move and line; arc adds its oval and angles afterwards.
     */
    private static PathSegment segment(GeometryPath path, int type, float x, float y) {
        PathSegment segment = new PathSegment();
        segment.type = type;
        segment.x1 = x;
        segment.y1 = y;
        path.segments.add(segment);
        return segment;
    }

    private static void arc(GeometryPath path, float l, float t, float r, float b, float start, float sweep) {
        PathSegment segment = segment(path, PathSegment.SEG_ARC, 0, 0);
        segment.oval = new RectF(l, t, r, b);
        segment.startAngle = start;
        segment.sweepAngle = sweep;
    }

    /** The first of noFill, solidFill, gradFill, pattFill among holder's children, else the style's fillRef. */
    private FillBase fill(XmlNode holder, XmlNode reference) {
        // The first fill child found wins, so a noFill before a solidFill means no fill.
        for (int i = 0; holder != null && holder.children != null && i < holder.children.size(); i++) {
            XmlNode fill = holder.children.get(i);
            if ("noFill".equals(fill.name)) {
                return null;
            } else if ("solidFill".equals(fill.name)) {
                return solid(color(fill, Color.BLACK));
            } else if ("pattFill".equals(fill.name)) {
                PatternFill pattern = new PatternFill(document());
                // An unknown prst gives -1.
                pattern.type = Arrays.asList(PATTERNS).indexOf(attr(fill, "prst"));
                pattern.fgColor = color(fill.getChild("fgClr"), Color.BLACK);
                pattern.bgColor = color(fill.getChild("bgClr"), Color.WHITE);
                return pattern;
            } else if ("gradFill".equals(fill.name)) {
                GradientFill gradient = new GradientFill();
                XmlNode stops = fill.getChild("gsLst");
                for (int j = 0; stops != null && stops.children != null && j < stops.children.size(); j++) {
                    ZOrderItem stop = new ZOrderItem();
                    stop.color = color(stops.children.get(j), Color.BLACK);
                    // pos is in thousandths of a percent: 50000 puts the stop halfway.
                    stop.zOrder = num(stops.children.get(j), "pos", 0) / 1e5f;
                    gradient.stops.add(stop);
                }
                XmlNode linear = fill.getChild("lin");
                XmlNode path = fill.getChild("path");
                if (linear != null) {
                    // ang is in 60000ths of a degree, taken modulo 360 and turned into radians:
                    // 5400000 gives pi / 2.
                    gradient.angle = (float) Math.toRadians(num(linear, "ang", 0) / 60000f % 360);
                } else if (path != null) {
                    XmlNode to = path.getChild("fillToRect");
                    // The path type is passed through as written, with fillToRect's edges as
                    // fractions of the box.
                    gradient.gradientType = attr(path, "path");
                    gradient.center = new RectF(num(to, "l", 0) / 1e5f, num(to, "t", 0) / 1e5f,
                            num(to, "r", 0) / 1e5f, num(to, "b", 0) / 1e5f);
                }
                return gradient;
            }
        }
        // A style reference with idx 0 means no fill; any other idx fills with the reference's own
        // colour child.
        return reference != null && num(reference, "idx", 0) > 0 ? solid(color(reference, Color.BLACK)) : null;
    }

    /** An a:ln with a solidFill (else the style's lnRef colour): width, dash, cap, head and tail ends. */
    private LineStyle line(XmlNode line, XmlNode reference) {
        XmlNode solid = child(line, "solidFill");
        // No line for noFill, or for a line with neither its own solidFill nor a style reference
        // with idx above 0.
        if (child(line, "noFill") != null || solid == null && num(reference, "idx", 0) <= 0) {
            return null;
        }
        // Width is the w attribute in EMU turned into pixels, or 1 when absent.
        LineStyle result = lineStyle(color(solid != null ? solid : reference, Color.BLACK), UnitConverter.emuToPixelsOrDefault(attr(line, "w"), 1));
        // The dash name is passed through as written; null means solid.
        result.dashType = attr(child(line, "prstDash"), "val");
        result.startDecoration = lineEnd(child(line, "headEnd"));
        result.endDecoration = lineEnd(child(line, "tailEnd"));
        if ("rnd".equals(attr(line, "cap"))) {
            result.cap = Paint.Cap.ROUND;
        }
        return result;
    }

    private static LineStyle lineStyle(int color, float width) {
        LineStyle line = new LineStyle();
        line.lineWidth = width;
        line.lineFill = new LineFill();
        line.lineFill.color = color;
        return line;
    }

    private static TextRun lineEnd(XmlNode end) {
        String type = attr(end, "type");
        // "none" and a missing type both mean no arrowhead.
        return type == null || "none".equals(type) ? null : new TextRun(type);
    }

    /**
     * A solid colour is a PatternFill of type 0, "solid" in PATTERNS.
     */
    private FillBase solid(int color) {
        PatternFill fill = new PatternFill(document());
        fill.type = 0;
        fill.fgColor = color;
        return fill;
    }

    /**
     * The colour element inside holder (srgbClr, schemeClr through the book's theme, sysClr,
     * prstClr) with its lumMod, lumOff, shade, tint and alpha applied channel by channel.
     */
    private int color(XmlNode holder, int fallback) {
        // Only the holder's first child is read as the colour; a null holder leaves node null, the
        // name test throws and the fallback is returned.
        XmlNode node = holder == null ? null : holder.getChildAt(0);
        String value = attr(node, "val");
        int rgb;
        try {
            if ("srgbClr".equals(node.name)) {
                rgb = Integer.parseInt(value, 16);
            } else if ("sysClr".equals(node.name)) {
                rgb = node.getAttribute("lastClr") != null ? Integer.parseInt(node.getAttribute("lastClr"), 16)
                        : "window".equals(value) ? 0xFFFFFF : 0;
            } else if ("schemeClr".equals(node.name)) {
                StyleTable styles = provider == null ? null : provider.getStyles();
                int[] theme = styles != null && styles.getTheme() != null ? styles.getTheme()
                        : StyleTable.DEFAULT_THEME;
                // The modulo maps the last four names onto the first four, so "tx1" at 13 uses
                // slot 1; an unknown name gives -1, an index error and the fallback.
                rgb = theme[Arrays.asList(SCHEME).indexOf(value) % 12];
            } else {
                rgb = Color.parseColor(value);
            }
        } catch (RuntimeException ex) {
            // Unparsable hex, unknown names and missing nodes all end here with the fallback
            // colour.
            return fallback;
        }
        // Alpha starts opaque; alpha is the only modifier that changes it.
        int[] argb = {0xFF, rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF};
        for (int i = 0; node.children != null && i < node.children.size(); i++) {
            XmlNode change = node.children.get(i);
            // Modifiers are applied in the order they appear, with val in thousandths of a percent
            // and 100000 when absent.
            float f = num(change, "val", 1e5f) / 1e5f;
            argb[0] = "alpha".equals(change.name) ? Math.round(255 * f) : argb[0];
            for (int c = 1; c < 4; c++) {
                float v = argb[c];
                // A channel of 200 with lumMod 75000 becomes 150, and a following lumOff 25000
                // adds 63.75, rounded to 214; results are clamped to 0..255.
                v = "lumMod".equals(change.name) || "shade".equals(change.name) ? v * f
                        : "lumOff".equals(change.name) ? v + 255 * f
                        : "tint".equals(change.name) ? 255 - (255 - v) * f : v;
                argb[c] = Math.max(0, Math.min(255, Math.round(v)));
            }
        }
        return Color.argb(argb[0], argb[1], argb[2], argb[3]);
    }

    /** A VML colour: "#rrggbb", "#rgb" or a name, with any " [index]" after it dropped. */
    private static int vmlColor(String value, int fallback) {
        try {
            // Keeps the text before the first space, so "red [10]" becomes "red"; a null value
            // throws and gives the fallback.
            String color = value.trim().split(" ")[0];
            if (color.matches("#[0-9a-fA-F]{3}")) {
                // Doubles each digit of a short form: "#f0a" becomes "#ff00aa".
                color = color.replaceAll("([0-9a-fA-F])", "$1$1");
            }
            return Color.parseColor(color);
        } catch (RuntimeException ex) {
            return fallback;
        }
    }

    /**
     * A new context on each call, at scale 1, tied to the host's activity when there is one.
     */
    private DocumentContext document() {
        BaseReader host = context.getHost();
        return new DocumentContext(host == null ? null : host.getActivity(), 1f);
    }

    /**
     * Reads spPr's xfrm, else grpSpPr's, and only without either a direct xfrm child; the result
     * may be null.
     */
    private static XmlNode xfrm(XmlNode node) {
        XmlNode properties = node.getChild("spPr") != null ? node.getChild("spPr") : node.getChild("grpSpPr");
        return properties != null ? properties.getChild("xfrm") : node.getChild("xfrm");
    }

    /**
     * Joins the values of all t nodes depth first, in document order and with no separator.
     */
    private static void text(XmlNode node, StringBuilder out) {
        if (node != null && "t".equals(node.name) && node.value != null) {
            out.append(node.value);
        }
        for (int i = 0; node != null && node.children != null && i < node.children.size(); i++) {
            text(node.children.get(i), out);
        }
    }

    /**
     * Follows path one child name at a time and gives null as soon as a step is missing.
     */
    private static XmlNode child(XmlNode node, String... path) {
        for (int i = 0; node != null && i < path.length; i++) {
            node = node.getChild(path[i]);
        }
        return node;
    }

    private static String attr(XmlNode node, String name) {
        return node == null ? null : node.getAttribute(name);
    }

    /**
     * A missing attribute or a non-number gives the fallback.
     */
    private static float num(XmlNode node, String name, float fallback) {
        try {
            return Float.parseFloat(attr(node, name));
        } catch (RuntimeException ex) {
            return fallback;
        }
    }

    /** "1" or "true" (OOXML) and "t" (VML); a leading "!" asks for "f" or "false". */
    private static boolean flag(String value) {
        // "!f" and "!false" are true and "!t" is false, which lets the VML filled and stroked
        // tests default to true.
        return value != null && (value.startsWith("!") ? value.matches("!(f|false)")
                : value.equals("1") || value.equals("true") || value.equals("t"));
    }

    /** A chart drawn as a plain frame with its title text at the top. */
    private static final class Frame extends Shape {
        /**
         * The joined text of the chart's title, empty when the chart has none.
         */
        private final String title;

        Frame(String title) {
            this.title = title;
        }

        /**
         * No fill is reported to callers; the white background is painted directly in draw.
         */
        @Override
        public FillBase getFill(ShapeBase from) {
            return null;
        }

        @Override
        public void draw(DrawCanvas canvas) {
            // save and restore keep the transform and the clip inside this call, away from the
            // caller's canvas.
            canvas.save();
            transform.draw(canvas);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            canvas.drawRect(0, 0, transform.width, transform.height, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xFF898989);
            canvas.drawRect(0, 0, transform.width, transform.height, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF595959);
            paint.setTextSize(18.67f);
            paint.setTextAlign(Paint.Align.CENTER);
            // The clip keeps a long title inside the frame; it follows both rectangles, so the
            // border is not clipped.
            canvas.clipRect(0, 0, transform.width, transform.height);
            canvas.drawText(title, transform.width / 2, 28, paint);
            canvas.restore();
        }
    }
}
