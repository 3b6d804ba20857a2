/*
 * Three anchor kinds, as bare constants with no fields or behaviour.
 */
package com.quaviza.sheet.view;

public enum AnchorType {
    TWO_CELL, ONE_CELL, ABSOLUTE
}
