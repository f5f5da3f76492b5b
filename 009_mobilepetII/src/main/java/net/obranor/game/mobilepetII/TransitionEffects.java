/*
 * Draws one frame of a screen transition per call, then sleeps the calling thread briefly to pace
 * the next frame. The caller supplies the progress value for each frame.
 */
package net.obranor.game.mobilepetII;

import javax.microedition.lcdui.Graphics;

public final class TransitionEffects {

    private TransitionEffects() {}

    public static void drawTileWipe(Graphics graphics, int progress, int width, int height) {
        graphics.setColor(255, 255, 255);
        for (int i = 0; i < 15;i++ ) {
            graphics.setColor(0xEFF2D1);
            // Strips start every 16 pixels. At progress 4 each vertical strip is 12 wide and each
            // horizontal strip 11 high; vertical strips vanish from progress 16 and horizontal
            // ones from 15.
            graphics.fillRect(0 + (16 * i), 0, 16 - progress, height);
            graphics.fillRect(0, 0 + (16 * i), width, 15 - progress);
            graphics.setColor(0xFFFF00);
        }

        if (progress < 32) {
            progress += 2;
        }
        try {
            Thread.sleep(5L);
        } catch (InterruptedException e) {
        }
    }

    public static void drawConcentricRects(Graphics graphics, int progress, int width, int height) {
        graphics.setColor(0xFFFFFF);
        graphics.setClip(0, 0, width, height);

        // Each pass insets the outline by one more pixel, so progress 3 draws three nested
        // rectangles.
        for (int i = 0; i < progress; i += 1) {
            graphics.drawRect(0 + i, 0 + i, width - 2 * i, height - 2 * i);
        }

        if (progress < 105) {
            progress += 4;
        }
        try {
            Thread.sleep(10L);
        } catch (InterruptedException e) {
        }
    }

}
