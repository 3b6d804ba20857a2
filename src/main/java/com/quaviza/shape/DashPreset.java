/*
 * Named dash patterns as on/off length pairs; none carries no pattern.
 */
package com.quaviza.shape;

public enum DashPreset {
    dashSmallGap(new float[] {4.0f, 1.0f}),
    dotted(new float[] {2.0f, 2.0f}),
    none(null);

    float[] dashPattern;

    DashPreset(float[] dp) {
        dashPattern = dp;
    }
}
