/*
 * Turns each element's local name into the node that NodeHandler adds to its tree; NodeHandler
 * calls createNode once per start tag. The choice rests on the name alone, with no check of
 * namespace or parent. A Drawing takes whatever context was set when its wsDr tag was read, so
 * setDrawingContext must come before that drawing part is parsed.
 */
package com.quaviza.sheet.handler.element;

import com.quaviza.dom.XmlNode;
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

/**
 * Makes the node for an element from its local name: the typed nodes of relationships, shared
 * strings and drawings, a plain XmlNode for any other element.
 */
public class NodeFactory {
    /**
     * Null until set, and then a Drawing keeps null as its context.
     */
    private DrawingContext drawingContext;

    /** The context that a Drawing made from now on keeps. */
    public void setDrawingContext(DrawingContext drawingContext) {
        this.drawingContext = drawingContext;
    }

    public XmlNode createNode(String name) {
        switch (name) {
            case "Relationships":
                return new Relationships(name);
            case "si":
                return new SharedStringItem(name);
            // Any r or t element in any part becomes a TextRun or TextElement. A TextElement
            // starts with value "", so an empty t stays "".
            case "r":
                return new TextRun(name);
            case "t":
                return new TextElement(name);
            case "wsDr":
                // The context is read at creation, so a later setDrawingContext does not reach a
                // Drawing already made.
                return new Drawing(name, drawingContext);
            case "twoCellAnchor":
                return new TwoCellAnchor(name);
            case "oneCellAnchor":
                return new OneCellAnchor(name);
            case "absoluteAnchor":
                return new AbsoluteAnchor(name);
            case "from":
            // Both markers share one class; the node's name tells from and to apart.
            case "to":
                return new AnchorMarker(name);
            case "graphicFrame":
                return new GraphicFrame(name);
            case "graphic":
                return new Graphic(name);
            case "graphicData":
                return new GraphicData(name);
            default:
                return new XmlNode(name);
        }
    }
}
