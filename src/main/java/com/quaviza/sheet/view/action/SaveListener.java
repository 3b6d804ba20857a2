package com.quaviza.sheet.view.action;

import com.quaviza.result.ResultCode;

/** Told how a save went: OK with the path written, or the code of its failure. */
public interface SaveListener {
    void onSaved(ResultCode code, String path);
}
