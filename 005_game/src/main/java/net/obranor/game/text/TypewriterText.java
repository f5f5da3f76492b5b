/*
 * Reveals text one character at a time, page by page, like a typewriter. Each drawTyping call,
 * made once per frame, may advance endIndex by one after delay milliseconds. It then draws the
 * slice from startIndex to endIndex through drawWrapped, which cuts it into maxchar-wide lines.
 * When a page of maxchar * maxchar_line characters is full, the next page starts either at once
 * or, without auto paging, after requestAdvance. All progress is static, so only one text runs at
 * a time, and reset is needed before a new one.
 */
package net.obranor.game.text;

import javax.microedition.lcdui.Graphics;

public class TypewriterText
{
    public static final byte STATE_DONE    = 0;
    public static final byte STATE_WAITING = 1;
    public static final byte STATE_TYPING  = 2;

    /**
     * Returned by drawTyping: TYPING while characters appear, WAITING at a full page, and DONE
     * once the end is shown.
     */
    public static byte   state;
    public static byte   lineHeight;
    public static byte   wrapMode;
    /**
     * startIndex is the first character of the current page and endIndex is one past the last
     * character shown. Both index into the full text passed to drawTyping.
     */
    private static int   startIndex;
    private static int   endIndex;
    private static long  lastTick;
    /**
     * Set by requestAdvance only while a page waits, and cleared when drawTyping turns the page.
     */
    private static boolean advanceRequested;

    public static final byte WRAP_NONE  = 0; // 根据输入字符串自动分行
    public static final byte WRAP_WORDS = 1; // 根据单词把输入字符串进行分行

    static
    {
        state = STATE_TYPING;
        wrapMode = WRAP_NONE;
        lineHeight = 15;
        startIndex = 0;
        endIndex = 0;
        lastTick = 0L;
        advanceRequested = false;
    }

    /**
     * Splits lines as TextRenderer.drawText does, without the shadow. It returns the line count,
     * which is 1 for text of maxchar characters or fewer.
     */
    public static int drawWrapped(Graphics g, String text, int x, int y, int maxchar)
    {
        int ll = 0;
        text = (text == null) ? "" : text;

        String s = "";
        if(wrapMode == WRAP_WORDS) s = new String(wrapText(new String(text), maxchar));
        else if(wrapMode == WRAP_NONE) s = text;

        int length = s.length();
        if(length <= maxchar)
        {
            g.drawString(s, x, y, 0);
            return 1;
        }

        int max = length / maxchar;
        if(length % maxchar != 0) max++;

        for(int i = 0; i < max; i++, ll++)
        {
            int k = maxchar * i + maxchar;
            if(k > length)
            {
                g.drawString(s.substring(i * maxchar, length), x, y + i * lineHeight, 0);
                ll++;
                break;
            }
            g.drawString(s.substring(i * maxchar, k), x, y + i * lineHeight, 0);
        }

        return ll;
    }

    /**
     * Any call resumes typing. When a page is waiting, it also lets drawTyping turn the page on
     * its next call.
     */
    public static void requestAdvance()
    {
        if(state == STATE_WAITING) advanceRequested = true;
        state = STATE_TYPING;
    }

    // 打字机效果
    // NOTE: 如果自动翻页模式为 false 且玩家没有点击
    // 继续，则 endIndex 将不会改变，状态保持为等待
    public static byte drawTyping(Graphics g, String text, int x, int y, int maxchar, int maxchar_line, int delay, boolean auto_next_page)
    {
        // Once every character is shown, the rest of the page is drawn, and DONE is returned on
        // every later call until reset.
        if(endIndex >= text.length())
        {
            TypewriterText.drawWrapped(g, text.substring(startIndex, endIndex), x, y, maxchar);
            state = STATE_DONE;
            return state;
        }

        // With maxchar 10 and maxchar_line 3 a page holds 30 characters. After the 30th appears,
        // startIndex moves to 30 and the page restarts empty.
        if(endIndex - startIndex >= maxchar * maxchar_line)
        {
            if(auto_next_page)
            {
                startIndex += maxchar * maxchar_line;
                endIndex = startIndex;
                lastTick = 0L;
            }
            else
            {
                // Without auto paging the full page stays until requestAdvance. Until then the
                // state is WAITING, which stops endIndex from growing.
                if(advanceRequested)
                {
                    startIndex += maxchar * maxchar_line;
                    endIndex = startIndex;
                    lastTick = 0L;
                    advanceRequested = false;
                }
                else state = STATE_WAITING;
            }
        }

        // The timer starts on the first frame after each step, so delay is the gap between
        // characters.
        if(lastTick == 0L) lastTick = System.currentTimeMillis();
        if (System.currentTimeMillis() - lastTick >= delay)
        {
            // Only TYPING advances, so a waiting page is redrawn unchanged.
            if(state == STATE_TYPING)
            {
                endIndex++;
                lastTick = 0L;
            }
        }
        // Only the current slice is wrapped, so word wrapping applies per page, not to the full
        // text.
        TypewriterText.drawWrapped(g, text.substring(startIndex, endIndex), x, y, maxchar);
        return state;
    }

    public static void reset()
    {
        startIndex = 0;
        endIndex = 0;
        lastTick = 0L;
        advanceRequested = false;
        state = STATE_TYPING;
    }

    /**
     * Wraps with hyphens as TextRenderer does. A chunk that would split a word gives its last
     * character up for a hyphen, and a hyphen that follows a space becomes a space.
     */
    private static String wrapText(String text, int maxchar)
    {
        String word = "";
        String front = "";
        String back = "";
        int max = text.length() % maxchar == 0 ? text.length() / maxchar : text.length() / maxchar + 1;
        for(int i = 0; i < max; i++)
        {
            if(i < max - 1)
            {
                front = text.substring((i + 1) * maxchar - 1, (i + 1) * maxchar);
                back = text.substring((i + 1) * maxchar, (i + 1) * maxchar + 1);
                if(front.equals(" ") || back.equals(" ") || front.equals("-") || back.equals("-"))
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
                if(new_max > max)
                {
                    max = new_max;
                }
            }
            else
                word += text.substring(i * maxchar);
        }
        // a hyphen right after a space becomes a space
        while(word.indexOf(" -") > -1)
            word = word.substring(0, word.indexOf(" -") + 1) + " " + word.substring(word.indexOf(" -") + 2);

        return word;
    }
}
