/*
 * The four states a sheet reports through getStatus and setStatus.
 */
package com.quaviza.sheet.view;

public enum SheetStatus {
    INIT, READY, FAILED, CANCEL
}
