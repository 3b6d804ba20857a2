package com.quaviza.sheet.view.action;

/** Told how a save went. */
public interface SaveListener {
}
