/*
 * Static screen transitions that cover the screen with two bars of one colour, one from the top
 * and one from the bottom. The fade grows the bars by step each call until they meet; the slide
 * starts from setMaxOffset and shrinks them. state reports progress to callers.
 */
package net.obranor.game.transition;

import javax.microedition.lcdui.Graphics;

public class ScreenWipe {
    public static byte state;
    public static byte STATE_NONE = 0;
    public static byte STATE_FULL = 1;
    public static byte STATE_SHRINKING = 2;
    public static byte STATE_DONE = 3;
    private static int offset = 0;
    private static int maxOffset = 0;

    /**
     * While the bars still grow, stepFade leaves STATE_NONE and this turns it into STATE_DONE;
     * once the screen is covered, state stays STATE_FULL.
     */
    public static void drawFade(Graphics g, int color, int step, int screenW, int screenH) {
        stepFade(g, color, step, screenW, screenH);
        if (state != STATE_FULL) {
            state = STATE_DONE;
        }
    }

    public static void drawSlide(Graphics g, int color, int step, int screenW, int screenH, int length) {
        // Draw slide
        if (maxOffset <= screenH / 2 - length / 2) {
            g.setColor(color);
            g.fillRect(0, 0, screenW, maxOffset);
            g.fillRect(0, screenH - maxOffset, screenW, maxOffset);
            state = STATE_FULL;
        } else {
            g.setColor(color);
            g.fillRect(0, 0, screenW, maxOffset);
            g.fillRect(0, screenH - maxOffset, screenW, maxOffset);
            maxOffset -= step;
            state = STATE_SHRINKING;
        }
    }

    /**
     * Resets only the fade offset; the slide offset is set through setMaxOffset.
     */
    public static void reset() {
        offset = 0;
    }

    public static void setMaxOffset(int length) {
        maxOffset = length / 2;
    }

    /**
     * Full cover comes only once offset exceeds half of screenH, so an offset exactly at half
     * still draws bars.
     */
    public static void stepFade(Graphics g, int color, int step, int screenW, int screenH) {
        if (offset > screenH / 2) {
            state = STATE_FULL;
            g.setColor(color);
            g.fillRect(0, 0, screenW, screenH);
        } else {
            g.setColor(color);
            g.fillRect(0, 0, screenW, offset);
            g.fillRect(0, screenH - offset, screenW, offset);
            offset += step;
            state = STATE_NONE;
        }
    }
}
