package com.quaviza.sheet.view.task;

import com.quaviza.sheet.view.SheetProvider;

/** Parses a sheet's large drawing parts later, on the parse worker (the DRAWING event). */
public class DrawingParseTask implements Runnable {
    private final SheetProvider provider;

    public DrawingParseTask(SheetProvider provider) {
        this.provider = provider;
    }

    @Override
    public void run() {
        provider.onParse(ParseEvent.DRAWING, null);
    }
}
