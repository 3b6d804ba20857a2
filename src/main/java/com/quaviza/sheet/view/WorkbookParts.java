package com.quaviza.sheet.view;

import com.quaviza.dom.XmlNode;
import com.quaviza.result.ResultCode;
import com.quaviza.result.ResultException;
import com.quaviza.sheet.handler.NodeHandler;
import com.quaviza.sheet.handler.RelationshipHandler;
import com.quaviza.sheet.handler.element.NodeFactory;
import com.quaviza.sheet.model.PathUtils;
import com.quaviza.sheet.model.rels.Relationships;
import com.quaviza.sheet.view.task.ParseEvent;
import com.quaviza.xml.parser.XmlParser;

import org.apache.poi.poifs.crypt.Decryptor;
import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The opened workbook package: its parts, the workbook's sheet list, the style table and the
 * shared strings.
 */
public class WorkbookParts {
    protected final ParseContext context;
    private StyleTable styleTable;
    private RichTextTable richTextTable;
    /** The core properties part (docProps/core.xml), null before a package is open. */
    private String corePath;
    /** The read password of an old workbook, kept by applyPassword. */
    String readPassword;

    public WorkbookParts(ParseContext context) {
        this.context = context;
    }

    public StyleTable getStyleTable() {
        return styleTable;
    }

    public RichTextTable getRichTextTable() {
        return richTextTable;
    }

    /**
     * Opens an .xlsx package and creates a SheetProvider for each of its sheets. The workbook,
     * its styles and shared strings are read here; each sheet's data is queued on the parse worker,
     * the first visible sheet first. Throws FAILED when the file is not a package or holds no
     * workbook part.
     */
    public void openXlsx(String path) throws ResultException {
        try {
            context.openPackage(path);
        } catch (IOException ex) {
            throw new ResultException(ResultCode.FAILED, "not a workbook package: " + path);
        }
        XmlParser parser = new XmlParser(false, StandardCharsets.UTF_8);
        try {
            Relationships packageRels = readRels(parser, "");
            String workbookPath = target(packageRels, "/officeDocument", "xl/workbook.xml");
            corePath = target(packageRels, "/core-properties", "docProps/core.xml");
            XmlNode workbook = read(parser, workbookPath);
            if (workbook == null || !"workbook".equals(workbook.name)) {
                throw new ResultException(ResultCode.FAILED, "no workbook part: " + path);
            }
            Relationships rels = readRels(parser, workbookPath);
            String folder = PathUtils.getDirectory(workbookPath) + "/";
            styleTable = new StyleTable(read(parser, target(rels, "/styles", folder + "styles.xml")),
                    readTheme(parser, target(rels, "/theme", null)));
            richTextTable = new RichTextTable(read(parser, target(rels, "/sharedStrings", folder + "sharedStrings.xml")));
            XmlNode sheets = workbook.getChild("sheets");
            int first = -1;
            for (int i = 0; sheets != null && sheets.children != null && i < sheets.children.size(); i++) {
                XmlNode sheet = sheets.children.get(i);
                String id = sheet.getAttribute("id");
                String sheetPath = rels != null && id != null ? rels.getTarget(id) : null;
                String state = sheet.getAttribute("state");
                SheetProvider provider = new SheetProvider(context, StyleTable.toInt(sheet.getAttribute("sheetId"), i + 1),
                        sheet.getAttribute("name"), sheetPath != null ? sheetPath : PathUtils.normalize(folder + "worksheets/sheet" + (i + 1) + ".xml"));
                provider.setVisibility(state == null ? "visible" : state);
                provider.setSheetIndex(i);
                provider.initParsers();
                context.sheets.add(provider);
                first = first < 0 && ParseContext.isShown(provider) ? i : first;
            }
            context.result = ResultCode.OK;
            ArrayList<SheetProvider> order = new ArrayList<>(context.sheets);
            if (first > 0) {
                order.add(0, order.remove(first));
            }
            for (SheetProvider provider : order) {
                context.enqueue(() -> provider.onParse(ParseEvent.SHEET_DATA, null));
            }
        } catch (IOException ex) {
            throw new ResultException(ResultCode.FAILED, "unreadable workbook: " + ex.getMessage());
        }
    }

    /**
     * Decrypts an encrypted OOXML package (agile or standard encryption) with the password, tells
     * the host whether the password was right, then opens the plain package as openXlsx does. A
     * wrong password opens nothing and ends with ENCRYPTED.
     */
    public void openWithPassword(String path, String password) throws ResultException {
        String pwd = password != null ? password : context.password;
        File plain = null;
        try (POIFSFileSystem fs = new POIFSFileSystem(new File(path), true)) {
            Decryptor decryptor = Decryptor.getInstance(new EncryptionInfo(fs));
            boolean valid = pwd != null && decryptor.verifyPassword(pwd);
            context.getHost().onPasswordChecked(valid);
            if (!valid) {
                throw new ResultException(ResultCode.ENCRYPTED, "wrong password");
            }
            plain = File.createTempFile("decrypted", ".xlsx", context.getHost().getActivity().getCacheDir());
            try (InputStream in = decryptor.getDataStream(fs); OutputStream out = new FileOutputStream(plain)) {
                in.transferTo(out);
            }
            openXlsx(plain.getPath());
        } catch (IOException | GeneralSecurityException ex) {
            throw new ResultException(ResultCode.FAILED, "can't decrypt: " + ex.getMessage());
        } finally {
            // The open package keeps its handle; the plain copy leaves the disk at once.
            if (plain != null) {
                plain.delete();
            }
        }
    }

    /** Opens a file of another type. */
    public void openBook(String path) throws ResultException {
    }

    /** Keeps the read password that an old workbook holds. */
    public void applyPassword(String password) {
        readPassword = password;
    }

    /** The dc:title of the core properties, or null. */
    String readTitle() {
        try {
            XmlNode title = corePath == null ? null : read(new XmlParser(false, StandardCharsets.UTF_8), corePath);
            title = title == null ? null : title.getChild("title");
            return title == null ? null : title.value;
        } catch (IOException ex) {
            return null;
        }
    }

    /** The theme's colour scheme in theme-index order (lt1, dk1, lt2, dk2, ...). */
    private int[] readTheme(XmlParser parser, String path) throws IOException {
        int[] colors = StyleTable.DEFAULT_THEME.clone();
        XmlNode scheme = path == null ? null : read(parser, path);
        for (String name : new String[] {"themeElements", "clrScheme"}) {
            scheme = scheme == null ? null : scheme.getChild(name);
        }
        for (int i = 0; scheme != null && i < colors.length; i++) {
            XmlNode color = scheme.getChildAt(i) == null ? null : scheme.getChildAt(i).getChildAt(0);
            String rgb = color == null ? null : color.getAttribute("srgbClr".equals(color.name) ? "val" : "lastClr");
            if (rgb != null) {
                colors[i < 4 ? i ^ 1 : i] = Integer.parseInt(rgb, 16);
            }
        }
        return colors;
    }

    private Relationships readRels(XmlParser parser, String partPath) throws IOException {
        RelationshipHandler handler = new RelationshipHandler(new NodeFactory());
        handler.setPath(PathUtils.getDirectory(partPath));
        return read(parser, handler, PathUtils.toRelsPath(partPath)) != null ? handler.getResult() : null;
    }

    private XmlNode read(XmlParser parser, String path) throws IOException {
        return read(parser, new NodeHandler(new NodeFactory()), path);
    }

    /** The root of a part read with handler, null when the package has no such part. */
    private XmlNode read(XmlParser parser, NodeHandler handler, String path) throws IOException {
        InputStream in = context.openStream(path);
        if (in == null) {
            return null;
        }
        try {
            parser.setHandler(handler);
            parser.parse(in);
            parser.detachHandler(handler);
            return handler.getResult();
        } finally {
            in.close();
        }
    }

    /** The target of the first relationship whose type ends with typeSuffix, else fallback. */
    private static String target(Relationships rels, String typeSuffix, String fallback) {
        for (int i = 0; rels != null && rels.children != null && i < rels.children.size(); i++) {
            XmlNode rel = rels.children.get(i);
            String type = rel.getAttribute("Type");
            if (type != null && type.endsWith(typeSuffix)) {
                return rels.getTarget(rel.getAttribute("Id"));
            }
        }
        return fallback;
    }
}
