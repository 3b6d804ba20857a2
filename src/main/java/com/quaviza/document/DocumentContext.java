package com.quaviza.document;

import android.content.Context;

/**
 * What fills need from the open document: the Android context that decoders run in, and the scale
 * the document is drawn at, which pattern tiles follow.
 */
public class DocumentContext {
    private final Context context;
    private final float renderScale;

    public DocumentContext(Context context, float renderScale) {
        this.context = context;
        this.renderScale = renderScale;
    }

    public final float getRenderScale() {
        return renderScale;
    }

    /**
     * Null when the document was opened without a context.
     */
    public final Context getApplicationContext() {
        return context == null ? null : context.getApplicationContext();
    }
}
