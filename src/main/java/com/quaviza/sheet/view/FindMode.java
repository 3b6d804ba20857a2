/*
 * Tells ParseContext.find to search anew or step through its matches.
 */
package com.quaviza.sheet.view;

public enum FindMode {
    FIND_FIRST, FIND_NEXT, FIND_PREV
}
