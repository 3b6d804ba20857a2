package com.quaviza.sheet.view;

/** A font of styles.xml: size in points, ARGB colour and the flags. */
public class FontRecord {
    public String name;
    public float size = 11f;
    public int color = 0xFF000000;
    public boolean bold;
    public boolean italic;
    public boolean strike;
    public boolean underline;
}
