/*
 * Static drawing helpers that keep their progress in static fields, so they must be called once
 * per frame. Text is wrapped by a fixed character count, not by words. scrollText moves a clipped
 * block of text upward a few pixels after each delay, and resetScroll restarts it. drawTypedText
 * reveals text one character at a time in pages; requestAdvance, called on a key press, turns the
 * page, and resetTyping must run before new text.
 */
package net.obranor.game.odysseus;

import javax.microedition.lcdui.Graphics;

public class TextRenderer{
    public static int SCREEN_WIDTH = 176;
    public static int SCREEN_HEIGHT = 208;
    public static final int FLAG_BIT_13 = 8192;
    public static final int FLAG_BIT_14 = 16384;
    private static int textStart = 0;
    private static int textEnd = 0;
    private static long charTimestamp = 0L;
    private static boolean advanceRequested = false;
    public static final int ANGLE_180 = 180;
    public static final int ANGLE_270 = 270;
    public static final int ANGLE_90 = 90;
    private static long scrollTimestamp = 0L;
    public static int scrollY = 100;
    public static final byte STATE_DONE = 0;
    public static final byte STATE_WAITING = 1;
    public static final byte STATE_TYPING = 2;
    /**
     * Shared by drawTypedText and requestAdvance: 2 means typing, 1 means waiting at a full page,
     * and 0 means all text is shown.
     */
    public static byte state = 2;
    public static int lineHeight = 15;

    public static void resetScroll() {
        scrollY = 100;
        scrollTimestamp = 0L;
    }

    public static boolean scrollText(Graphics g, String text, int x, int y, int width, int height, int charsPerLine, long delay, int pixelsMoving) {
        g.setClip(x, y, width, height);

        int line = drawWrappedText(g, text, x, scrollY, 0, charsPerLine);

        // Ends once the block's top is more than its own height above the clip top; for example, 4
        // lines at 15 px end when scrollY falls below y - 60.
        if (scrollY < y - line * lineHeight) {
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

            return false;
        }

        // A zero timestamp starts a new wait; after delay ms the text moves up by pixelsMoving and
        // the timer is cleared again.
        if (scrollTimestamp == 0L) {
            scrollTimestamp = System.currentTimeMillis();
        }

        if (System.currentTimeMillis() - scrollTimestamp >= delay) {
            scrollY -= pixelsMoving;
            scrollTimestamp = 0L;
        }

        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        return true;
    }

    public static int drawWrappedText(Graphics g, String text, int x, int y, int anchor, int charsPerLine) {
        if (text == null) {
            text = "";
        }

        int totalChars = text.length();
        if (totalChars <= charsPerLine) {
            g.drawString(text, x, y, 0);

            return 1;
        }

        int line = 0;
        // Lines are cut every charsPerLine characters, so charsPerLine must be positive for
        // non-empty text; for example, 25 characters at 10 per line give 3 lines, the last being
        // substring(20, 25).
        int totalLines = totalChars / charsPerLine;
        if (totalChars % charsPerLine != 0) {
            totalLines++;
        }
        for (int i = 0; i < totalLines; i++) {
            int e = charsPerLine * i + charsPerLine;

            if (e > totalChars) {
                g.drawString(text.substring(i * charsPerLine, totalChars), x, y + i * lineHeight, 0);

                line++;
            }
            else {
                g.drawString(text.substring(i * charsPerLine, e), x, y + i * lineHeight, 0);

                line++;
            }
        }

        return line;
    }

    public static void fillColorRect(Graphics g, int color, int x, int y, int width, int height) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    public static void requestAdvance() {
        // A key press counts as a page turn only while waiting at a full page; otherwise it merely
        // keeps the state at typing.
        advanceRequested = state == 1;
        state = 2;
    }

    public static void resetTyping() {
        textStart = 0;
        textEnd = 0;
        charTimestamp = 0L;
        advanceRequested = false;
        state = 2;
    }

    public static boolean drawTypedText(Graphics g, String text, int x, int y, int charDelay, int charsPerLine, int linesPerPage, boolean anyKeyToAdvance) {
        // Once every character is revealed, the last page is redrawn each frame and false tells
        // the caller the text is finished.
        if (textEnd >= text.length()) {
            drawWrappedText(g, text.substring(textStart, textEnd), x, y, 0, charsPerLine);
            state = 0;

            return false;
        }

        // A page holds charsPerLine * linesPerPage characters, for example 20 * 3 = 60. With
        // anyKeyToAdvance set it flips at once; otherwise it waits in state 1 until
        // requestAdvance.
        if (textEnd - textStart >= charsPerLine * linesPerPage) {
            if (anyKeyToAdvance) {
                textStart += charsPerLine * linesPerPage;
                textEnd = textStart;
                charTimestamp = 0L;
            }
            else if (advanceRequested) {
                textStart += charsPerLine * linesPerPage;
                textEnd = textStart;
                charTimestamp = 0L;
                advanceRequested = false;
            }
            else {
                state = 1;
            }
        }

        if (charTimestamp == 0L) {
            charTimestamp = System.currentTimeMillis();
        }

        // Only one character is added per charDelay ms, and only in the typing state, so a page
        // that is waiting stays frozen.
        if ((System.currentTimeMillis() - charTimestamp >= charDelay) && (state == 2)) {
            textEnd += 1;
            charTimestamp = 0L;
        }

        drawWrappedText(g, text.substring(textStart, textEnd), x, y, 0, charsPerLine);

        return true;
    }
}
