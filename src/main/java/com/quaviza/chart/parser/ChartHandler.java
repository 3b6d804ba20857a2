package com.quaviza.chart.parser;

import com.quaviza.sheet.handler.NodeHandler;
import com.quaviza.sheet.handler.element.NodeFactory;

/**
 * Reads a chart part (c:chartSpace) into an XmlNode tree; getResult gives its root.
 */
public class ChartHandler extends NodeHandler {
    public ChartHandler(NodeFactory factory) {
        super(factory);
    }
}
