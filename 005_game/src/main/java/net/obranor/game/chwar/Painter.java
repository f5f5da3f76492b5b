package net.obranor.game.chwar;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 数字图块绘制: cuts one cell of w x h out of a sheet of perRow cells per row.
 */
public class Painter {
	public static Image sprites;
	public static int mode;

	public static void draw(Graphics g, Image sheet, int x, int y, int w, int h, int perRow, int index) {
		if (sheet == null) return;
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(x, y, w, h);
		g.drawImage(sheet, x - (index % perRow) * w, y - (index / perRow) * h, 0);
		g.setClip(cx, cy, cw, ch);
	}
}
