/*
 * Draws text on an LCDUI Graphics as lines of maxchar characters, with an optional one-pixel
 * shadow, and scrolls a block of text upward through a clipped box. drawText may first pass the
 * text through wrapText, then cuts it every maxchar characters and returns the number of lines
 * drawn. drawScrolling calls drawText each frame at a rising position until the whole block has
 * left the top, then sets active to 0. Scroll position, timer and shadow settings are static, so
 * only one scroll runs at a time, and reset is needed before the next.
 */
package net.obranor.game.text;

import javax.microedition.lcdui.Graphics;

public class TextRenderer
{
    /**
     * Becomes 0 once the text has scrolled out; drawScrolling then returns at once until reset.
     */
    public static byte active;

    public static final byte STATE_IDLE      = 0;
    public static final byte STATE_SCROLLING = 1;

    public static byte lineHeight;
    /**
     * -1000 marks a scroll that has not started; the first drawScrolling call replaces it with the
     * bottom edge of the box.
     */
    private static int  scrollY;
    private static long lastTime;
    private static boolean shadowEnabled;
    private static int shadowColor;

    public static final byte WRAP_NONE  = 0; // 根据输入字符串自动分行
    public static final byte WRAP_WORDS = 1; // 根据单词把输入字符串进行分行
    public static byte wrapMode;

    private static int reserved;

    static
    {
        shadowEnabled = false;
        shadowColor = 0;
        wrapMode = WRAP_NONE;
        lineHeight = 20;
        reserved = 0;

        active = 1;
        scrollY = -1000;
        lastTime = 0L;
    }

    /**
     * drawScrolling clears the shadow at the end of every call, so scrolling text must set it
     * again each frame.
     */
    public static void setShadowColor(int shadow)
    {
        shadowEnabled = true;
        shadowColor = shadow;
    }
    
    /**
     * Lines are cut by character count, not pixel width, and stacked lineHeight pixels apart. Text
     * of maxchar characters or fewer, including null or empty text, counts as one line.
     */
    public static int drawText(Graphics canvas, int argb, String text, int x, int y, int maxchar)
    {
        // all lines that rendered.
        int ll = 0;
        text = (text == null) ? "" : text;

        // apply the wrapping mode.
        String s = "";
        if (wrapMode == WRAP_WORDS) s = wrapText(new String(text), maxchar);
        else if (wrapMode == WRAP_NONE) s = text;

        int length = s.length();

        // text fits on a single line.
        if (length <= maxchar)
        {
            if (shadowEnabled)
            {
                canvas.setColor(shadowColor);
                canvas.drawString(s, x + 1, y + 1, 0);
            }
            canvas.setColor(argb);
            canvas.drawString(s, x, y, 0);
            return 1;
        }

        // Ceiling division: 25 characters with maxchar 10 give 3 lines, of 10, 10 and 5
        // characters.
        int max = length / maxchar;
        if (length % maxchar != 0) max++;

        if (shadowEnabled)
        {
            canvas.setColor(shadowColor);
            for (int i = 0; i < max; i++, ll++)
            {
                int k = maxchar * i + maxchar;
                if (k > length)
                {
                    canvas.drawString(s.substring(i * maxchar, length), x + 1, y + i * lineHeight + 1, 0);
                    break;
                }
                canvas.drawString(s.substring(i * maxchar, k), x + 1, y + i * lineHeight + 1, 0);
            }
            // The shadow pass also advanced ll, so ll is cleared before the main pass counts the
            // lines.
            ll = 0;
        }

        canvas.setColor(argb);
        for (int i = 0; i < max; i++, ll++)
        {
            int k = maxchar * i + maxchar;
            if (k > length)
            {
                canvas.drawString(s.substring(i * maxchar, length), x, y + i * lineHeight, 0);
                // break skips the loop's own increment, so the short last line is counted here.
                // With 25 characters the result is 3.
                ll++;
                break;
            }
            canvas.drawString(s.substring(i * maxchar, k), x, y + i * lineHeight, 0);
        }

        return ll;
    }

    public static void reset()
    {
        scrollY = -1000;
        lastTime = 0L;
        active = 1;
    }
    
    /**
     * Call once per frame. The text starts just below the box and moves up by scroll pixels
     * whenever delay milliseconds have passed. The clip stays set after return.
     */
    public static void drawScrolling(Graphics canvas, int argb, String text, int x, int y, int width, int height, int maxchar, long delay, int scroll)
    {
        // if cannot scrolling, renderer won't be trigger once more.
        if (active == 0) return;
        canvas.setClip(x, y, width, height);
        if (scrollY == -1000) scrollY = y + height;
        int ll = drawText(canvas, argb, text, x, scrollY, maxchar);
        // Stops once the top line is more than the block's height above the box. For 3 lines of 20
        // pixels and y = 100, that happens when scrollY drops below 40.
        if (scrollY < y - ll * lineHeight)
        {
            active = 0;
            shadowEnabled = false;
            return;
        }

        // The timer is cleared after each move, so the delay is counted from the first frame drawn
        // after the previous move.
        if (lastTime == 0L) lastTime = System.currentTimeMillis();
        if (System.currentTimeMillis() - lastTime >= delay)
        {
            scrollY -= scroll;
            lastTime = 0L;
        }
        shadowEnabled = false;
        active = 1;
    }
    
    /**
     * Walks the text in maxchar-wide chunks. If the character on either side of a chunk boundary
     * is a space or a hyphen, the chunk is kept whole. Otherwise the chunk's last character is
     * replaced by a hyphen and pushed to the next chunk. text is rebuilt as the output so far plus
     * the rest, and the chunk count is recomputed as it grows. With maxchar 4, abcdefg becomes
     * abc-defg.
     */
    private static String wrapText(String text, int maxchar)
    {
        String word = "";
        String front = "";
        String back = "";
        int max = text.length() % maxchar == 0 ? text.length() / maxchar : text.length() / maxchar + 1;
        for (int i = 0; i < max; i++)
        {
            if (i < max - 1)
            {
                front = text.substring((i + 1) * maxchar - 1, (i + 1) * maxchar);
                back = text.substring((i + 1) * maxchar, (i + 1) * maxchar + 1);
                if (front.equals(" ") || back.equals(" ") || front.equals("-") || back.equals("-"))
                {
                    word += text.substring(i * maxchar, (i + 1) * maxchar);
                    text = word + text.substring((i + 1) * maxchar);
                }
                else
                {
                    word += text.substring(i * maxchar, (i + 1) * maxchar - 1) + "-";
                    text = word + text.substring((i + 1) * maxchar - 1);
                }
                int new_max = text.length() % maxchar == 0 ? text.length() / maxchar : text.length() / maxchar + 1;
                if (new_max > max)
                {
                    max = new_max;
                }
            }
            else
                word += text.substring(i * maxchar);
        }
        // a hyphen right after a space becomes a space
        while (word.indexOf(" -") > -1)
        {
            // Keeps the space and turns the hyphen into a second space, so the length is
            // unchanged.
            word = word.substring(0, word.indexOf(" -") + 1) + " " + word.substring(word.indexOf(" -") + 2);

        }

        return word;
    }
    
}
