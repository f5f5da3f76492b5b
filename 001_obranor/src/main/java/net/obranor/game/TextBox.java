/*
 * Splits a string into wrapped lines and pages, and draws them in a clipped box either one page at
 * a time or as a block scrolling upward. setup stores the text, box size, colour and font, then
 * calls layout, which fills the line list, page count and page-break numbers that the drawing and
 * paging methods read. Lines break character by character when they outgrow the box width minus
 * one line height, and also on '~'; a '^' starts a new page by padding the current one with blank
 * lines. The paging methods share one page index, while drawScrolling keeps its own offset and
 * timer, which setup or resetScroll reset.
 */
package net.obranor.game;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// word-wrapped text shown page by page or as a scrolling block
public class TextBox {

    // text vars
    private String      	text;
    private Font 	        font;
    private int 	        lineHeight;
    private int 	        textColor;
    private int 	        width, height;
    private int 	        pageCount, pageIndex;
    private boolean 	    layoutDone;
    private boolean 	    finished     = true;
    private Vector          lines        = new Vector();
    private Vector 	        pageBreaks   = null;
    private int 	        linesPerPage;

    // scrolling vars
    private long            lastScrollTime = 0;
    private int          	scrollY;


    public TextBox() {
    }
    // this must be called before a scroll can begin
    public void setup(String text, int width, int height, int textColor, Font font) {

        this.font   = font;
        this.text 	= text;
        this.width 	= width;
        this.height = height;

        this.textColor = textColor;
        this.finished = false;

        // Three pixels of spacing under each row; a 13 px font gives 16 px rows, and half a row is
        // also the left margin used when drawing.
        lineHeight = this.font.getHeight() + 3;
        layoutDone =false;
        lastScrollTime = 0;
        scrollY = 0;

        if (!layoutDone) layout();
    }

    // move on to the next page; returns true once past the last page
    public boolean advance() {
        // Unlike nextPage this never wraps; once past the last page the index stays out of range
        // and finished stays set until setup or resetScroll.
        pageIndex++;
        if (pageIndex>pageCount-1) {
            finished=true;
        }
        return finished;
    }

    public void nextPage() {
        pageIndex++;
        if (pageIndex > pageCount-1) {
            pageIndex = 0;
        }
    }



    public void previousPage() {
        pageIndex--;
        if (pageIndex < 0) {
            pageIndex = pageCount-1;
        }
    }

    public boolean isFinished() { return finished; }

    public int getPageCount() {
        return pageCount;
    }

    public int getPageNumber() {
        return pageIndex +1;
    }

    public int getPageStage() {
        // pageBreaks holds the 1-based number of the page each '^' opens, compared here with the
        // current 1-based page: with breaks [2, 4], page 1 is stage 0, pages 2 and 3 are stage 1,
        // and page 4 on is stage 2. The second entry is read only once the first break has been
        // reached.
        if (((Integer) pageBreaks.elementAt(0)).intValue() > pageIndex + 1) {
            return 0;
        }
        else if (((Integer) pageBreaks.elementAt(1)).intValue() > pageIndex + 1) {
            return 1;
        }
        else {
            return 2;

        }
    }

    public void resetScroll() {
        scrollY=0;
        finished = false;
    }


    public boolean drawScrolling (Graphics g, int x, int y, int speed) {


        if (!layoutDone) layout();
        int oldx=g.getClipX();
        int oldy=g.getClipY();
        int oldwidth=g.getClipWidth();
        int oldheight=g.getClipHeight();
        g.setClip(x, y, width, height);
        g.setFont(font);

        // Here finished marks that scrolling has begun; the first call puts the text top at the
        // box's bottom edge so it rises into view, e.g. y 0 and height 100 start at scrollY 100.
        if (scrollY==0 && !finished) {
            finished=true;
            scrollY = y+height;
        }

        // The clock is stamped on one call and the move happens on a later call more than 10 ms
        // after it; the stamp is then cleared, so the text moves by speed at most every other
        // call.
        if (lastScrollTime==0) lastScrollTime = System.currentTimeMillis();

        if (System.currentTimeMillis()-lastScrollTime>10) {
            lastScrollTime = 0;
            // move the text up by speed
            scrollY-=speed;

            // all lines have scrolled past the top of the box
            if (scrollY + lineHeight*lines.size() < y - lineHeight) {
                // E.g. with y 0, 16 px rows and 10 lines the scroll ends once scrollY drops below
                // -176; the caller's clip is restored before returning.
                g.setClip(oldx, oldy, oldwidth, oldheight);
                return true;
            }
        }

        for (int index=0; index<lines.size(); index++) {

            // Only lines whose top lies between one row above the box and its bottom edge are
            // drawn; the first line below the box ends the loop because every later line is lower
            // still.
            if (scrollY + lineHeight*index >= y - lineHeight )  {
                if (scrollY + lineHeight*index> y + height) break;

                // draw a dropshadow
                g.setColor(0x808080);
                g.drawString((String)lines.elementAt(index), x + lineHeight / 2 + 1, scrollY + lineHeight*index + 1, Graphics.LEFT|Graphics.TOP);
                // draw the text
                g.setColor(textColor);
                g.drawString((String)lines.elementAt(index), x + lineHeight / 2, scrollY + lineHeight*index, Graphics.LEFT|Graphics.TOP);

            }

        }
        g.setClip(oldx, oldy, oldwidth, oldheight);
        return false;
    }

    // draw the current page
    public void drawPage (Graphics g, int x, int y) {


        if (!layoutDone) layout();

        int oldx=g.getClipX();
        int oldy=g.getClipY();
        int oldwidth=g.getClipWidth();
        int oldheight=g.getClipHeight();
        g.setClip(x, y, width, height);
        g.setFont(font);

        int index=0;
        for (int i=pageIndex*linesPerPage; i<(pageIndex+1)*linesPerPage && i<lines.size(); i++) {

            // draw a dropshadow
            g.setColor(0x808080);
            g.drawString((String)lines.elementAt(i), x + lineHeight / 2 + 1, y + index*lineHeight + 1, Graphics.LEFT|Graphics.TOP);
            // draw the text
            g.setColor(textColor);
            g.drawString((String)lines.elementAt(i), x + lineHeight / 2, y + index*lineHeight, Graphics.LEFT|Graphics.TOP);

            index++;
        }
        g.setClip(oldx, oldy, oldwidth, oldheight);
    }


    // this just uses the width and height that has been set
    private void layout() {

        pageIndex = 0;
        pageCount = 1;
        // Rows that fit in the box, e.g. 100 px / 16 px = 6.
        linesPerPage = height / lineHeight;
        lines.removeAllElements();
        if (pageBreaks!=null) pageBreaks.removeAllElements();

        StringBuffer current = new StringBuffer();

        for (int i=0;i<text.length();i++) {

            char c = text.charAt(i);

            // insert a new page mark
            if (c=='^') {
                // A '^' right after a full page with nothing pending adds no empty page; otherwise
                // the pending text becomes a line before padding.
                if (current.length()!=0 || lines.size()==0 || lines.size() % linesPerPage != 0) {
                    lines.addElement(current.toString());
                    current.delete(0, current.length());
                    // pad the page
                    for (int k=lines.size() % linesPerPage; k<=linesPerPage && lines.size() % linesPerPage !=0; k++) {
                        lines.addElement("");
                    }
                    pageCount++;
                }
                if (pageBreaks==null) {
                    pageBreaks = new Vector();
                }
                pageBreaks.addElement(new Integer(pageCount));


            } else {

                current.append(c);
                // wrap when the line gets too wide, on '~' or at the end of the text
                if (font.stringWidth(current.toString())>width-lineHeight || c=='~' || i==text.length()-1)  {

                    boolean carry = false;
                    // The character that made the line too wide is removed and carried to start
                    // the next line, while a '~' is dropped so it only ends the line.
                    if (font.stringWidth(current.toString())>width-lineHeight || c=='~') {
                        // remove last char and add to the next current
                        current.deleteCharAt(current.length()-1);
                        carry = c!='~';
                    }

                    if (current.length()!=0) {
                        lines.addElement(current.toString());
                        current.delete(0, current.length());
                        if (carry) current.append(c);
                        // A page that has just filled counts as a new page only if more text
                        // follows or a carried character will begin it.
                        if (lines.size() % linesPerPage==0 && (i!=text.length()-1 || carry)) pageCount++;
                    }


                }

            }



        }


        // Catches text still pending after the loop, such as a character carried off the final
        // line.
        if (current.length()!=0) lines.addElement(current.toString());

        layoutDone=true;
    }

}
