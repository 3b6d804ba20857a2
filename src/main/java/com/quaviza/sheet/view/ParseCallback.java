package com.quaviza.sheet.view;

import android.os.Bundle;

import com.quaviza.sheet.handler.RelationshipHandler;
import com.quaviza.sheet.handler.element.NodeFactory;
import com.quaviza.sheet.model.PathUtils;
import com.quaviza.sheet.model.rels.Relationships;
import com.quaviza.sheet.view.task.CellInfo;
import com.quaviza.xml.parser.XmlParser;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Receives what ParseKeys reads from the sheet part and hands it to its provider, marking each
 * section parsed.
 */
public class ParseCallback {
    protected final SheetProvider provider;
    /** The sheet's relationships, read when a hyperlink first needs them. */
    private Relationships relations;
    private boolean relationsRead;

    public ParseCallback(SheetProvider provider) {
        this.provider = provider;
    }

    void onSheetFormat(Bundle bundle) {
        provider.setSheetFormat(bundle);
    }

    void onCols(ArrayList<ColumnInfo> columns) {
        provider.setCols(columns);
        provider.colsParsed = true;
    }

    void onDimension(Bundle bundle) {
        provider.setDimension(bundle);
        provider.rowsParsed = true;
    }

    /** The sheet's autoFilter: its range, and its filtered column as a sheet column (-1 when none). */
    void onAutoFilter(String ref, int colId) {
        if (ref != null) {
            provider.getFilterState().setFilterRange(ref);
            provider.getFilterState().setFilterColumn(colId < 0 ? -1 : ParseKeys.range(ref).col + colId);
        }
    }

    void onHyperlinks(ArrayList<CellInfo> links) {
        provider.setHyperLinks(links);
        provider.hyperlinksParsed = true;
    }

    void onSheetViews(Bundle bundle, int freezeRow, int freezeCol) {
        provider.cellLayer.freezeRow = Math.max(freezeRow, 0);
        provider.cellLayer.freezeCol = Math.max(freezeCol, 0);
        SheetProvider.setSheetViews(provider, bundle);
        provider.sheetViewsParsed = true;
    }

    void onMergeCells(ArrayList<CellInfo> merges) {
        provider.setMergeCells(merges);
        provider.mergeCellsParsed = true;
    }

    /** The conditional formatting rules read; they are not drawn, so nothing keeps them. */
    void onConditionalFormats(ArrayList<Bundle> rules) {
        provider.conditionalParsed = true;
    }

    /** The target of a relationship id of the sheet (a URL for an external link), or null. */
    String getTarget(String id) {
        if (!relationsRead) {
            relationsRead = true;
            String path = provider.getSheetPath();
            try (InputStream in = provider.context.openStream(PathUtils.normalize(PathUtils.toRelsPath(path)))) {
                if (in == null) {
                    return null;
                }
                RelationshipHandler handler = new RelationshipHandler(new NodeFactory());
                handler.setPath(PathUtils.normalize(PathUtils.getDirectory(path)));
                XmlParser parser = new XmlParser(false, null);
                parser.setHandler(handler);
                parser.parse(in);
                relations = handler.getResult();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return relations == null ? null : relations.getTarget(id);
    }
}
