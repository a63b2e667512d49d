/*
 * Stand-in for the InMobi Choice CMP SDK's style resources (not served): the style sheet's raw
 * resource and two optional font resources; the stand-in's plain dialog takes the app's theme.
 */
package com.inmobi.choice.data.model;

public class ChoiceStylesResources {
    private final int styleSheet;
    private final Integer regularFont;
    private final Integer boldFont;

    public ChoiceStylesResources(int styleSheet, Integer regularFont, Integer boldFont) {
        this.styleSheet = styleSheet;
        this.regularFont = regularFont;
        this.boldFont = boldFont;
    }
}
