/*
 * Stand-in for the Nokia UI API's com.nokia.mid.ui.DirectGraphics, which no registry serves:
 * only the members the game folders call, drawn through MIDP 2.0 Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;
    int ROTATE_90 = 90;
    int ROTATE_180 = 180;
    int ROTATE_270 = 270;

    /**
     * Draws the image turned by manipulation: flips first, then a counter-clockwise turn
     * of ROTATE_90/180/270; the anchor places the turned image (0 is TOP|LEFT).
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
