/*
 * Feeds small XML strings through one reused XmlParser and checks the typed nodes built by
 * NodeHandler and its subclasses. It covers relationship parts resolving targets against a folder,
 * shared-string items with rich runs, and drawing anchors whose chart reference resolves through a
 * DrawingContext. read is the one path for every test: it attaches the handler, parses, detaches
 * it and returns the handler's result, so the same parser serves each part in turn.
 */
package com.quaviza.sheet.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quaviza.dom.XmlNode;
import com.quaviza.sheet.handler.DrawingHandler;
import com.quaviza.sheet.handler.DrawingRelsHandler;
import com.quaviza.sheet.handler.NodeHandler;
import com.quaviza.sheet.handler.RelationshipHandler;
import com.quaviza.sheet.handler.element.NodeFactory;
import com.quaviza.sheet.model.drawing.AnchorMarker;
import com.quaviza.sheet.model.drawing.Drawing;
import com.quaviza.sheet.model.drawing.DrawingContext;
import com.quaviza.sheet.model.drawing.GraphicData;
import com.quaviza.sheet.model.drawing.OneCellAnchor;
import com.quaviza.sheet.model.drawing.TwoCellAnchor;
import com.quaviza.sheet.model.rels.Relationships;
import com.quaviza.sheet.model.strings.SharedStringItem;
import com.quaviza.sheet.model.strings.TextRun;
import com.quaviza.xml.parser.XmlParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Parts read through one shared XmlParser into typed nodes, as SheetProvider reads them.
 */
public class ModelParseTest {
    private static final String RELS = "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">";
    private final XmlParser parser = new XmlParser(false, Charset.defaultCharset());

    private XmlNode read(NodeHandler handler, String xml) throws IOException {
        parser.setHandler(handler);
        parser.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        // The handler is detached after each part because the parser is shared, and its result
        // stays available from the handler.
        parser.detachHandler(handler);
        return handler.getResult();
    }

    @Test
    public void relationshipTargetsResolveAgainstTheOwnersFolder() throws IOException {
        RelationshipHandler handler = new RelationshipHandler(new NodeFactory());
        // Relative targets resolve against this folder: "../drawings/drawing1.xml" from
        // xl/worksheets becomes xl/drawings/drawing1.xml, and an absolute target loses its leading
        // slash.
        handler.setPath("xl/worksheets");
        Relationships rels = (Relationships) read(handler, RELS
                + "<Relationship Id=\"rId1\" Target=\"../drawings/drawing1.xml\"/>"
                + "<Relationship Id=\"rId2\" Target=\"/xl/media/image2.png\"/>"
                + "<Relationship Id=\"rId3\" Target=\"http://a.example/?q=1&amp;p=2\" TargetMode=\"External\"/>"
                + "</Relationships>");
        assertEquals("xl/drawings/drawing1.xml", rels.getTarget("rId1"));
        assertEquals("xl/media/image2.png", rels.getTarget("rId2"));
        // The external target comes back with &amp; unescaped and is otherwise left as written; an
        // unknown id gives null.
        assertEquals("http://a.example/?q=1&p=2", rels.getTarget("rId3"));
        assertNull(rels.getTarget("rId9"));
    }

    @Test(expected = IOException.class)
    public void malformedPartThrowsIOException() throws IOException {
        // The si element is never closed, so the parse fails and surfaces as IOException.
        read(new NodeHandler(new NodeFactory()), "<sst><si></sst>");
    }

    @Test
    public void sharedStringRunsGatherUnderOneRNode() throws IOException {
        XmlNode sst = read(new NodeHandler(new NodeFactory()), "<sst xmlns=\"s\">"
                + "<si><t xml:space=\"preserve\"> a </t></si>"
                + "<si><r><rPr><b/><sz val=\"11\"/></rPr><t>Bold</t></r><r><t xml:space=\"preserve\"> plain</t></r></si>"
                + "<si><t/></si></sst>");
        // Three si items; the first keeps its surrounding spaces and has no r child.
        assertEquals(3, sst.children.size());
        SharedStringItem plain = (SharedStringItem) sst.getChildAt(0);
        assertEquals(" a ", plain.getText().value);
        assertNull(plain.getChild("r"));
        SharedStringItem rich = (SharedStringItem) sst.getChildAt(1);
        // A rich item has no direct text; both runs gather under one r node, with their run
        // properties kept as child nodes.
        assertNull(rich.getText());
        XmlNode runs = rich.getChild("r");
        assertEquals(2, runs.children.size());
        TextRun bold = (TextRun) runs.getChildAt(0);
        assertEquals("Bold", bold.getText().getValue());
        assertNotNull(bold.getChild("rPr").getChild("b"));
        assertEquals("11", bold.getChild("rPr").getChild("sz").getAttribute("val"));
        assertEquals(" plain", ((TextRun) runs.getChildAt(1)).getText().getValue());
        // An empty t element gives an empty string, not null.
        assertEquals("", ((SharedStringItem) sst.getChildAt(2)).getText().value);
    }

    @Test
    public void drawingAnchorsCarryMarkersAndTheChartResolves() throws IOException {
        DrawingRelsHandler relsHandler = new DrawingRelsHandler(new NodeFactory());
        // Pointed at xl/drawings, the rels handler resolves rId1 to xl/charts/chart1.xml, and the
        // result is stored in the context under KEY_RELATIONSHIPS for the drawing to use.
        relsHandler.setPath("xl/drawings");
        DrawingContext context = new DrawingContext();
        context.put(DrawingContext.KEY_RELATIONSHIPS, read(relsHandler, RELS
                + "<Relationship Id=\"rId1\" Target=\"../charts/chart1.xml\"/></Relationships>"));
        NodeFactory factory = new NodeFactory();
        factory.setDrawingContext(context);
        Drawing drawing = (Drawing) read(new DrawingHandler(factory), "<xdr:wsDr xmlns:xdr=\"x\" xmlns:a=\"a\" xmlns:r=\"r\">"
                + "<xdr:twoCellAnchor><xdr:from><xdr:col>1</xdr:col><xdr:colOff>9525</xdr:colOff>"
                + "<xdr:row>2</xdr:row><xdr:rowOff>0</xdr:rowOff></xdr:from>"
                + "<xdr:to><xdr:col>4</xdr:col><xdr:colOff>0</xdr:colOff><xdr:row>6</xdr:row><xdr:rowOff>19050</xdr:rowOff></xdr:to>"
                + "<xdr:graphicFrame><a:graphic><a:graphicData uri=\"u\"><c:chart xmlns:c=\"c\" r:id=\"rId1\"/>"
                + "</a:graphicData></a:graphic></xdr:graphicFrame><xdr:clientData/></xdr:twoCellAnchor>"
                + "<mc:AlternateContent xmlns:mc=\"m\"><mc:Choice Requires=\"cx1\"><xdr:absoluteAnchor/></mc:Choice>"
                + "<mc:Fallback><xdr:oneCellAnchor/></mc:Fallback></mc:AlternateContent></xdr:wsDr>");
        // The AlternateContent block yields only its Fallback's oneCellAnchor, so the drawing
        // holds two anchors and the Choice's absoluteAnchor is absent.
        assertEquals(2, drawing.children.size());
        assertTrue(drawing.getChildAt(1) instanceof OneCellAnchor);
        TwoCellAnchor anchor = (TwoCellAnchor) drawing.getChildAt(0);
        AnchorMarker from = (AnchorMarker) anchor.getChild("from");
        AnchorMarker to = (AnchorMarker) anchor.getChild("to");
        // Marker values come from the from and to children as numbers: column 1 with offset 9525
        // and row 2 at the start, row 6 with offset 19050 at the end.
        assertEquals(1, from.getCol());
        assertEquals(9525, from.getColOffset());
        assertEquals(2, from.getRow());
        assertEquals(6, to.getRow());
        assertEquals(19050, to.getRowOffset());
        GraphicData data = (GraphicData) anchor.getChild("graphicFrame").getChild("graphic").getChild("graphicData");
        // The r:id attribute is read by its local name id, and the context maps it through the
        // stored relationships to the chart part.
        assertEquals("xl/charts/chart1.xml", context.resolveTarget(data.getAttribute("id")));
    }
}
