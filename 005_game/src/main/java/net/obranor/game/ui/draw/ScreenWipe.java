/*
 * Draws full-width colour bars for screen transitions and keeps its progress in static fields
 * shared by every caller. drawProgress, and update which wraps it, grows bars from the top and
 * bottom until they cover the screen, then reports STATE_FINISHED. After a finished wipe or a
 * reset, drawBars shrinks bars from a start size toward a letterbox band or to nothing. reset must
 * run before a new transition, because both counters keep their last values.
 */
package net.obranor.game.ui.draw;

import javax.microedition.lcdui.Graphics;

public class ScreenWipe {

    public static byte STATE_IDLE = 0;
    public static byte STATE_FINISHED = 1;
    public static byte STATE_CLOSING = 2;
    public static byte STATE_OPENING = 3;
    public static byte state = STATE_IDLE;
    public static int screenHeight = 0;
    private static int progress = 0;
    private static int barSize = 0;

    public static void update(Graphics g, int color, int speed, int screenWidth, int screenHeight) {
        drawProgress(g, color, speed, screenWidth, screenHeight);
        // drawProgress leaves STATE_IDLE while the bars are still growing, and update turns that
        // into STATE_OPENING.
        if (state != STATE_FINISHED) {
            state = STATE_OPENING;
        }
    }

    public static void drawBars(Graphics g, int color, int moveSpeed, int marginBottom, int screenWidth, boolean closedPart) {
        if (ScreenWipe.screenHeight == 0) {
            // The cached height comes from the screenWidth argument, and every later bar position
            // in drawBars uses it.
            ScreenWipe.screenHeight = screenWidth;//set screen height
        }
        // After reset or a finished wipe, the bars start at half of screenWidth. For example, with
        // a cached height of 320, screenWidth 240 and closedPart false, the first draw covers 0 to
        // 160 and 160 to 320, and shrinking opens the middle down to 40-pixel bands at top and
        // bottom.
        if (barSize == 0 && state == STATE_FINISHED) {
            barSize = screenWidth / 2;
        }
        if (barSize <= 0) {
            g.setColor(color);
            if (!closedPart) {
                g.fillRect(0, 0, marginBottom, screenHeight / 2 - screenWidth / 2);
                g.fillRect(0, screenHeight / 2 + screenWidth / 2, marginBottom, screenHeight / 2 - screenWidth / 2);
            }
            state = STATE_FINISHED;
            // The value -1 keeps the start-size check false, so later calls stay in this branch
            // until reset or setBarSize.
            barSize = -1;
            return;
        }
        g.setColor(color);
        if (closedPart) {
            g.fillRect(0, 0, marginBottom, barSize);
            g.fillRect(0, screenHeight - barSize, marginBottom, barSize);
        } else {
            g.fillRect(0, 0, marginBottom, barSize + screenHeight / 2 - screenWidth / 2);
            g.fillRect(0, screenHeight / 2 + screenWidth / 2 - barSize, marginBottom, barSize + screenHeight / 2 - screenWidth / 2);
        }
        barSize -= moveSpeed;
        state = STATE_CLOSING;
    }

    public static void reset() {
        progress = 0;
        barSize = 0;
        state = STATE_FINISHED;
    }

    public static void setBarSize(int size) {
        barSize = size / 2;
    }

    /**
     * Grows bars from the top and bottom edges until they meet in the middle.
     */
    public static void drawProgress(Graphics g, int color, int speed, int barsWidth, int screenHeight) {
        if (ScreenWipe.screenHeight == 0) {
            ScreenWipe.screenHeight = screenHeight;//set screen height
        }
        // With height 320 and speed 20, the bars grow by 20 per call, and the tenth call, at
        // progress 180, draws the fully closed screen.
        if (progress > screenHeight / 2) {
            state = STATE_FINISHED;
            g.setColor(color);
            g.fillRect(0, 0, barsWidth, screenHeight / 2);
            g.fillRect(0, ScreenWipe.screenHeight - screenHeight / 2, barsWidth, screenHeight / 2);
            return;
        } else {
            g.setColor(color);
            g.fillRect(0, 0, barsWidth, progress);
            g.fillRect(0, ScreenWipe.screenHeight - progress, barsWidth, progress);
        }
        progress += speed;
        state = STATE_IDLE;
    }
}
