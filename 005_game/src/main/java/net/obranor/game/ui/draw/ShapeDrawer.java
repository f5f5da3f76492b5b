/*
 * Draws framed boxes: nested coloured border strips, an optional filled interior, and one corner
 * image mirrored into all four corners. setBorderArrays sets the static colour and width arrays
 * that every later drawBorder uses. The two arrays are indexed together, so borderWidths needs at
 * least as many entries as colors.
 */
package net.obranor.game.ui.draw;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ShapeDrawer {

    public static final int FLIP_X = 8192;
    public static final int FLIP_Y = 16384;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;
    public static final int ROTATE_90 = 90;
    private static DirectGraphics directGraphics = null;
    private static int[] colors = new int[1];
    private static int[] borderWidths = new int[1];

    /**
     * Border rings are drawn from the outside in, each inset by the sum of the earlier widths:
     * widths {2, 3} put the second ring 2 pixels in and start the fill 5 pixels in. Horizontal
     * strips stop short by the corner image's width, and vertical strips by its height, which
     * leaves room for the corners.
     */
    public static void drawBorder(Graphics g, Image image, int fillColor, int left, int top, int width, int height) {
        int offsetShape = 0;
        int imageWidth = 0;
        int imageHeight = 0;
        if (image != null) {
            imageWidth = image.getWidth();
            imageHeight = image.getHeight();
        }
        for (int i = 0; i < colors.length; ++i) {
            ShapeDrawer.fillColorRect(g, colors[i], left + imageWidth, top + offsetShape, width - 2 * imageWidth, borderWidths[i]);
            ShapeDrawer.fillColorRect(g, colors[i], left + imageWidth, top + height - offsetShape - borderWidths[i], width - 2 * imageWidth, borderWidths[i]);
            ShapeDrawer.fillColorRect(g, colors[i], left + offsetShape, top + imageHeight, borderWidths[i], height - 2 * imageHeight);
            ShapeDrawer.fillColorRect(g, colors[i], left + width - offsetShape - borderWidths[i], top + imageHeight, borderWidths[i], height - 2 * imageHeight);
            offsetShape += borderWidths[i];
        }
        // Only positive colours are filled, so 0 and any value with the top bit set leave the
        // interior unpainted.
        if (fillColor > 0) {
            ShapeDrawer.fillColorRect(g, fillColor, left + offsetShape, top + offsetShape, width - 2 * offsetShape, height - 2 * offsetShape);
        }
        if (image != null) {
            // The single corner image is mirrored vertically, horizontally and both ways
            // (ROTATE_180) to fill the other three corners.
            g.drawImage(image, left, top, 0);
            ShapeDrawer.drawTransformed(g, image, left, top + height - image.getHeight(), FLIP_Y);
            ShapeDrawer.drawTransformed(g, image, left + width - image.getWidth(), top, FLIP_X);
            ShapeDrawer.drawTransformed(g, image, left + width - image.getWidth(), top + height - image.getHeight(), ROTATE_180);
        }
    }

    public static void drawTransformed(Graphics g, Image image, int x, int y,int trans) {
        // The DirectGraphics wrapper is fetched again from the given Graphics on every call.
        directGraphics = DirectUtils.getDirectGraphics(g);
        directGraphics.drawImage(image, x, y, 0, trans);
    }

    public static void fillColorRect(Graphics g, int color, int x, int y, int width, int height) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    /**
     * Both arrays are kept by reference. The defaults hold one entry of 0 each, which draws
     * zero-size strips.
     */
    public static void setBorderArrays(int[] colors, int[] borderWidths) {
        ShapeDrawer.colors = colors;
        ShapeDrawer.borderWidths = borderWidths;
    }

}
