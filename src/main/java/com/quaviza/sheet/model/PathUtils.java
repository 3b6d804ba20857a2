package com.quaviza.sheet.model;

import java.util.ArrayList;

/**
 * Part names inside the package zip: "xl/worksheets/sheet1.xml", with no leading slash.
 */
public final class PathUtils {
    private PathUtils() {
    }

    /**
     * Resolves "." and ".." and drops empty segments, so "/xl/worksheets/../media/image1.png"
     * gives "xl/media/image1.png". A ".." above the root is dropped.
     */
    public static String normalize(String path) {
        ArrayList<String> parts = new ArrayList<>();
        for (String segment : path.split("/")) {
            if ("..".equals(segment)) {
                if (!parts.isEmpty()) {
                    parts.remove(parts.size() - 1);
                }
            } else if (!segment.isEmpty() && !".".equals(segment)) {
                parts.add(segment);
            }
        }
        return String.join("/", parts);
    }

    /** The relationships part of a part: "xl/worksheets/_rels/sheet1.xml.rels". */
    public static String toRelsPath(String path) {
        int slash = path.lastIndexOf('/');
        return path.substring(0, slash + 1) + "_rels/" + path.substring(slash + 1) + ".rels";
    }

    /** The folder of a part, "" at the root: "xl/worksheets" for "xl/worksheets/sheet1.xml". */
    public static String getDirectory(String path) {
        int slash = path.lastIndexOf('/');
        return slash < 0 ? "" : path.substring(0, slash);
    }
}
