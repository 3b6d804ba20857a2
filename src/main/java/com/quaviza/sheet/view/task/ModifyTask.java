package com.quaviza.sheet.view.task;

import android.os.Bundle;

import com.quaviza.sheet.view.ParseContext;

/** An edit, revert or save, run on the parse worker. */
public class ModifyTask implements Runnable {
    private final ParseContext context;
    private final Bundle data;
    private final TaskType type;

    public ModifyTask(ParseContext context, Bundle data, TaskType type) {
        this.context = context;
        this.data = data;
        this.type = type;
    }

    @Override
    public void run() {
    }
}
