/*
 * Stand-in: the product's metafile renderer is not rebuilt here. This is the error that the
 * stand-in MetafileRenderer throws for a metafile whose header it cannot read.
 */
package com.quaviza.image.metafile;

public class MetafileException extends RuntimeException {
    public MetafileException(String message) {
        super(message);
    }
}
