/*
 * Maps stored integers 0–2 to detection display styles.
 */
package com.dratelor.retail.stitch.common;

public enum DetectingStyle {
    DOTS(0),
    BOXES(1),
    SUPER_BOX(2);

    private final int value;

    DetectingStyle(int value) {
        this.value = value;
    }

    /**
     * Linear search over the constants. Unknown values fall back to DOTS, e.g. 5 gives DOTS.
     */
    public static DetectingStyle fromValue(int value) {
        for (DetectingStyle style : DetectingStyle.values()) {
            if (style.value == value) {
                return style;
            }
        }
        return DOTS;
    }
}
