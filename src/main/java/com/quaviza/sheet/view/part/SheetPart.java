package com.quaviza.sheet.view.part;

/** An extra part of a sheet kept by key. */
public class SheetPart {
}
