/*
 * Converts a BIFF8 workbook in two calls that must come in order. open builds POI's HSSFWorkbook,
 * applies the password only while POI reads the file, and notes whether the file was encrypted.
 * parse streams every part of an xlsx package through one UTF-8 Writer over a ZipOutputStream,
 * then drops the POI model and hands the copy to the book. XlsSheetWriter writes the worksheet
 * parts and collects shared strings as it goes, so all sheets are written before
 * sharedStrings.xml. This class writes the styles, workbook, relationships and content types
 * around them, reusing the sheet writer's static XML helpers.
 */
package com.quaviza.reader.xls;

import com.quaviza.reader.BookReader;
import com.quaviza.result.ResultCode;
import com.quaviza.result.ResultException;
import com.quaviza.sheet.view.ParseContext;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.hssf.record.FilePassRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.crypto.Biff8EncryptionKey;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.BuiltinFormats;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.quaviza.reader.xls.XlsSheetWriter.color;
import static com.quaviza.reader.xls.XlsSheetWriter.esc;
import static com.quaviza.reader.xls.XlsSheetWriter.font;
import static com.quaviza.reader.xls.XlsSheetWriter.rel;

/**
 * Reads a BIFF8 .xls workbook with Apache POI and converts it into an .xlsx package in the app's
 * cache dir, which the ParseContext's book then opens as it opens any .xlsx.
 */
public class XlsBookReader implements BookReader {
    /**
     * Namespaces of SpreadsheetML and of relationship ids; XlsSheetWriter uses both on its
     * worksheet root.
     */
    static final String NS = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";
    static final String NS_R = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
    /**
     * Common prefix of every content type written; override and the rels Default append the rest.
     */
    private static final String TYPE = "application/vnd.openxmlformats-";
    /**
     * Indexed by BIFF fill pattern code: code 1 maps to solid, 17 to gray125 and 18 to gray0625.
     */
    private static final String[] PATTERNS = {"none", "solid", "mediumGray", "darkGray", "lightGray",
            "darkHorizontal", "darkVertical", "darkDown", "darkUp", "darkGrid", "darkTrellis",
            "lightHorizontal", "lightVertical", "lightDown", "lightUp", "lightGrid", "lightTrellis",
            "gray125", "gray0625"};

    private final ParseContext context;
    /**
     * Set by open and cleared by parse once the package is written; write and writeStyles need it
     * non-null.
     */
    private HSSFWorkbook workbook = null;
    private String readPassword = null;

    public XlsBookReader(ParseContext context) {
        this.context = context;
    }

    /**
     * False for a file POI cannot read (damaged); ENCRYPTED when the file is encrypted and the
     * password is missing or wrong.
     */
    @Override
    public boolean open(String path, String password) throws ResultException {
        // POI takes the decryption key from Biff8EncryptionKey while the HSSFWorkbook is built, so
        // the key is set just around that call and reset to null in finally, whatever the outcome.
        Biff8EncryptionKey.setCurrentUserPassword(password);
        try (POIFSFileSystem fs = new POIFSFileSystem(new File(path), true)) {
            // The file system is opened read-only and closed when try ends; false skips POI's node
            // preservation, so entries other than the workbook records are not kept.
            workbook = new HSSFWorkbook(fs.getRoot(), false);
        } catch (EncryptedDocumentException e) {
            throw new ResultException(ResultCode.ENCRYPTED, e.getMessage());
        } catch (Exception e) {
            // Any other failure, I/O or record errors included, counts as a damaged file and
            // returns false without throwing.
            return false;
        } finally {
            Biff8EncryptionKey.setCurrentUserPassword(null);
        }
        // A FilePass record appears only in an encrypted file, so the password is kept only when
        // it was actually needed; for a plain file getReadPassword stays null even if a password
        // was given.
        for (Record record : workbook.getInternalWorkbook().getRecords()) {
            if (record instanceof FilePassRecord) {
                readPassword = password;
            }
        }
        return true;
    }

    /** Writes the .xlsx package, then opens it through the book as an .xlsx. */
    @Override
    public void parse() throws ResultException {
        File converted;
        try {
            // Temporary copy in the activity's cache dir, with prefix xls and suffix .xlsx.
            converted = File.createTempFile("xls", ".xlsx", context.getHost().getActivity().getCacheDir());
            // Closing the ZipOutputStream finishes the archive; the Writer over it is never closed
            // itself, so write must flush its last part before returning.
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(converted))) {
                write(zip, new BufferedWriter(new OutputStreamWriter(zip, StandardCharsets.UTF_8)));
            }
        } catch (IOException e) {
            // Failures while creating or writing the copy become FAILED with the exception text.
            throw new ResultException(ResultCode.FAILED, "xls conversion: " + e);
        }
        // Releases the POI model before the book opens the copy; a second parse needs a new open
        // first.
        workbook = null;
        // prepareOpen runs while holding the host's monitor, so it cannot interleave with other
        // code synchronized on the same host object.
        synchronized (context.getHost()) {
            context.prepareOpen();
        }
        // 1 is the code FormatDetector.detectType gives an OOXML zip workbook, which is the format
        // of the converted copy.
        if (!context.initForType(1)) {
            throw new ResultException(ResultCode.FAILED, "no book for the converted workbook");
        }
        try {
            context.getBook().openXlsx(converted.getPath());
        } finally {
            // The open package keeps its handle; the converted copy leaves the disk at once.
            converted.delete();
        }
    }

    /** The password that opened an encrypted file, else null. */
    @Override
    public String getReadPassword() {
        return readPassword;
    }

    /**
     * Writes every part in a fixed order. Sheet i gets part sheet(i+1).xml, sheetId i+1 and rId
     * i+1, and styles and sharedStrings take the next two ids; with 3 sheets, for example, they
     * are rId4 and rId5. sharedStrings.xml follows all the sheets because its items are gathered
     * while the cells are written.
     */
    private void write(ZipOutputStream zip, Writer w) throws IOException {
        StringBuilder sheets = new StringBuilder(), rels = new StringBuilder(), types = new StringBuilder();
        XlsSheetWriter sheetWriter = new XlsSheetWriter(workbook, w);
        int count = workbook.getNumberOfSheets();
        for (int i = 0; i < count; i++) {
            String part = "worksheets/sheet" + (i + 1) + ".xml";
            // veryHidden is tested first, so it wins when POI reports a sheet as both.
            String state = workbook.isSheetVeryHidden(i) ? " state=\"veryHidden\""
                    : workbook.isSheetHidden(i) ? " state=\"hidden\"" : "";
            sheets.append("<sheet name=\"").append(esc(workbook.getSheetName(i))).append("\" sheetId=\"")
                    .append(i + 1).append('"').append(state).append(" r:id=\"rId").append(i + 1).append("\"/>");
            rels.append(rel(i + 1, "worksheet", part, false));
            types.append(override("xl/" + part, "spreadsheetml.worksheet"));
            // The sheet's XML goes into this entry through the same Writer w that the sheet writer
            // holds.
            entry(zip, w, "xl/" + part);
            String links = sheetWriter.write(workbook.getSheetAt(i), i == workbook.getActiveSheetIndex());
            // Only external hyperlinks produce relationships; the sheet's rels part is added right
            // after its sheet part, and sheets without such links get none.
            if (links != null) {
                entry(zip, w, "xl/worksheets/_rels/sheet" + (i + 1) + ".xml.rels");
                w.write(relationships(links));
            }
        }
        entry(zip, w, "xl/sharedStrings.xml");
        sheetWriter.writeStrings();
        entry(zip, w, "xl/styles.xml");
        writeStyles(w);
        entry(zip, w, "xl/workbook.xml");
        // date1904 is written only for the 1904 date system, so cached date serials keep their
        // meaning; activeTab matches the sheet that was written with tabSelected.
        w.write(XlsSheetWriter.HEAD + "<workbook xmlns=\"" + NS + "\" xmlns:r=\"" + NS_R + "\">"
                + (workbook.getInternalWorkbook().isUsing1904DateWindowing() ? "<workbookPr date1904=\"1\"/>" : "")
                + "<bookViews><workbookView activeTab=\"" + workbook.getActiveSheetIndex() + "\"/></bookViews>"
                + "<sheets>" + sheets + "</sheets></workbook>");
        entry(zip, w, "xl/_rels/workbook.xml.rels");
        w.write(relationships(rels + rel(count + 1, "styles", "styles.xml", false)
                + rel(count + 2, "sharedStrings", "sharedStrings.xml", false)));
        // Package-root relationship pointing at the workbook part; its own id space starts again
        // at rId1.
        entry(zip, w, "_rels/.rels");
        w.write(relationships(rel(1, "officeDocument", "xl/workbook.xml", false)));
        entry(zip, w, "[Content_Types].xml");
        // Each part gets an Override with its full content type; rels files and any other xml fall
        // back to the two Defaults.
        w.write(XlsSheetWriter.HEAD + "<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\">"
                + "<Default Extension=\"rels\" ContentType=\"" + TYPE + "package.relationships+xml\"/>"
                + "<Default Extension=\"xml\" ContentType=\"application/xml\"/>"
                + override("xl/workbook.xml", "spreadsheetml.sheet.main") + types
                + override("xl/styles.xml", "spreadsheetml.styles")
                + override("xl/sharedStrings.xml", "spreadsheetml.sharedStrings") + "</Types>");
        // Pushes the buffered tail of the content types into its entry before the caller closes
        // the zip.
        w.flush();
    }

    /**
     * Flushing first matters: text still buffered for the previous part would otherwise land in
     * the new entry.
     */
    private static void entry(ZipOutputStream zip, Writer w, String name) throws IOException {
        w.flush();
        zip.putNextEntry(new ZipEntry(name));
    }

    /**
     * For example, override("xl/styles.xml", "spreadsheetml.styles") gives the ContentType
     * application/vnd.openxmlformats-officedocument.spreadsheetml.styles+xml.
     */
    private static String override(String part, String type) {
        return "<Override PartName=\"/" + part + "\" ContentType=\"" + TYPE + "officedocument." + type + "+xml\"/>";
    }

    private static String relationships(String rels) {
        return XlsSheetWriter.HEAD + "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">"
                + rels + "</Relationships>";
    }

    /** Every XF of the file is written as the cellXfs entry of the same index, so a cell keeps its s. */
    private void writeStyles(Writer w) throws IOException {
        // The palette turns BIFF color indices into RGB for fonts and borders.
        HSSFPalette palette = workbook.getCustomPalette();
        StringBuilder formats = new StringBuilder(), fonts = new StringBuilder(), xfs = new StringBuilder();
        int fontCount = workbook.getNumberOfFonts();
        // BIFF has no font 4: indices past it are one above their record's position.
        for (int k = 0; k < fontCount; k++) {
            // With 6 fonts, k runs 0..5 and reads font indices 0, 1, 2, 3, 5 and 6, so a font's
            // position in fonts equals its record position.
            fonts.append(font("font", "name", workbook.getFontAt(k < 4 ? k : k + 1), palette));
        }
        Map<String, Integer> fills = new LinkedHashMap<>(), borders = new LinkedHashMap<>();
        // The first two fills are the ones the xlsx format reserves as ids 0 and 1; a style's fill
        // gets id 2 or above unless it equals one of these.
        fills.put("<fill><patternFill patternType=\"none\"/></fill>", 0);
        fills.put("<fill><patternFill patternType=\"gray125\"/></fill>", 1);
        // Sorted set of the custom format ids already written, so each numFmt appears only once.
        TreeSet<Integer> formatIds = new TreeSet<>();
        int count = workbook.getNumCellStyles();
        for (int i = 0; i < count; i++) {
            HSSFCellStyle s = workbook.getCellStyleAt(i);
            // getDataFormat returns a short; masking keeps ids above 32767 positive, so -1 becomes
            // 65535.
            int format = s.getDataFormat() & 0xffff;
            String code = s.getDataFormatString();
            // Only codes that differ from the built-in text for their id need a numFmt entry;
            // built-in ids resolve by number alone.
            if (code != null && !code.equals(BuiltinFormats.getBuiltinFormat(format)) && formatIds.add(format)) {
                formats.append("<numFmt numFmtId=\"").append(format).append("\" formatCode=\"").append(esc(code)).append("\"/>");
            }
            int pattern = s.getFillPattern().getCode();
            // Pattern 0, or a code past the table, becomes the plain none fill, which matches fill
            // 0.
            String fill = pattern == 0 || pattern >= PATTERNS.length ? "<fill><patternFill patternType=\"none\"/></fill>"
                    : "<fill><patternFill patternType=\"" + PATTERNS[pattern] + "\">"
                    + color("fgColor", s.getFillForegroundColorColor()) + color("bgColor", s.getFillBackgroundColorColor())
                    + "</patternFill></fill>";
            String border = "<border>" + side("left", s.getBorderLeft(), s.getLeftBorderColor(), palette)
                    + side("right", s.getBorderRight(), s.getRightBorderColor(), palette)
                    + side("top", s.getBorderTop(), s.getTopBorderColor(), palette)
                    + side("bottom", s.getBorderBottom(), s.getBottomBorderColor(), palette) + "<diagonal/></border>";
            // Undoes the gap at font 4 used above: font index 5 becomes fontId 4, and indices up
            // to 4 stay as they are.
            int fontId = s.getFontIndex() > 4 ? s.getFontIndex() - 1 : s.getFontIndex();
            // A fill or border string not seen yet gets the next id, the current map size, while
            // equal strings share one id; the first new fill, for example, gets id 2.
            fills.putIfAbsent(fill, fills.size());
            borders.putIfAbsent(border, borders.size());
            // xfId 0 points at the single cellStyleXfs entry written below.
            xfs.append("<xf numFmtId=\"").append(format).append("\" fontId=\"").append(fontId)
                    .append("\" fillId=\"").append(fills.get(fill)).append("\" borderId=\"").append(borders.get(border))
                    .append("\" xfId=\"0\">").append(alignment(s)).append("</xf>");
        }
        w.write(XlsSheetWriter.HEAD + "<styleSheet xmlns=\"" + NS + "\">");
        // numFmts is left out when every format is built in.
        if (formatIds.size() > 0) {
            w.write("<numFmts count=\"" + formatIds.size() + "\">" + formats + "</numFmts>");
        }
        w.write("<fonts count=\"" + fontCount + "\">" + fonts + "</fonts>");
        w.write("<fills count=\"" + fills.size() + "\">" + String.join("", fills.keySet()) + "</fills>");
        w.write("<borders count=\"" + borders.size() + "\">" + String.join("", borders.keySet()) + "</borders>");
        w.write("<cellStyleXfs count=\"1\"><xf numFmtId=\"0\" fontId=\"0\" fillId=\"0\" borderId=\"0\"/></cellStyleXfs>");
        // count is the XF count, so cellXfs index i is XF i, and the s values written by the sheet
        // writer need no remapping.
        w.write("<cellXfs count=\"" + count + "\">" + xfs + "</cellXfs>");
        w.write("<cellStyles count=\"1\"><cellStyle name=\"Normal\" xfId=\"0\" builtinId=\"0\"/></cellStyles></styleSheet>");
    }

    /**
     * A side without a style is written as an empty element; a styled side takes its color from
     * the palette index.
     */
    private static String side(String tag, BorderStyle style, short color, HSSFPalette palette) {
        if (style == BorderStyle.NONE) {
            return "<" + tag + "/>";
        }
        // SLANTED_DASH_DOT needs its own name, since camel would give slantedDashDot; other styles
        // convert directly, so DASH_DOT_DOT becomes dashDotDot.
        String name = style == BorderStyle.SLANTED_DASH_DOT ? "slantDashDot" : camel(style.name());
        return "<" + tag + " style=\"" + name + "\">" + color("color", palette.getColor(color)) + "</" + tag + ">";
    }

    private static String alignment(HSSFCellStyle s) {
        StringBuilder b = new StringBuilder("<alignment");
        HorizontalAlignment h = s.getAlignment();
        if (h != HorizontalAlignment.GENERAL) {
            // CENTER_SELECTION becomes xlsx centerContinuous; other values are camel-cased, so
            // CENTER becomes center.
            b.append(" horizontal=\"").append(h == HorizontalAlignment.CENTER_SELECTION ? "centerContinuous" : camel(h.name())).append('"');
        }
        // bottom is the default vertical alignment, so it is left out.
        if (s.getVerticalAlignment() != VerticalAlignment.BOTTOM) {
            b.append(" vertical=\"").append(camel(s.getVerticalAlignment().name())).append('"');
        }
        // POI gives downward angles as negatives: -45 is written as 135, 30 stays 30, and 255
        // passes unchanged.
        int rotation = s.getRotation();
        if (rotation != 0) {
            // xlsx keeps downward angles as 91..180 and stacked text as 255.
            b.append(" textRotation=\"").append(rotation < 0 ? 90 - rotation : rotation).append('"');
        }
        if (s.getWrapText()) {
            b.append(" wrapText=\"1\"");
        }
        if (s.getIndention() != 0) {
            b.append(" indent=\"").append(s.getIndention()).append('"');
        }
        if (s.getShrinkToFit()) {
            b.append(" shrinkToFit=\"1\"");
        }
        // Length 10 is the bare "<alignment" prefix: when nothing was added, the xf gets no
        // alignment child at all.
        return b.length() == 10 ? "" : b.append("/>").toString();
    }

    /** MEDIUM_DASH_DOT -> mediumDashDot */
    private static String camel(String name) {
        // Lowercases, splits on underscores and capitalizes every word after the first.
        StringBuilder b = new StringBuilder();
        for (String word : name.toLowerCase().split("_")) {
            b.append(b.length() == 0 ? word : Character.toUpperCase(word.charAt(0)) + word.substring(1));
        }
        return b.toString();
    }
}
