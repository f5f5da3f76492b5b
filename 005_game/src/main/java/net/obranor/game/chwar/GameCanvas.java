package net.obranor.game.chwar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏界面
 */
public class GameCanvas extends Canvas implements Runnable {
	public static Image imageArmy, imageHero, imageNormal, imageSelected, imageEnemy, imageSelectedEnemy;

	public void init() {
	}

	public void start(MIDlet midlet, int delay) {
	}

	public void setPaused(boolean paused) {
	}

	public void pause() {
	}

	public void destroy() {
	}

	public void run() {
	}

	protected void paint(Graphics g) {
	}

	public static void drawLine(Graphics g, int rgb, int x1, int y1, int x2, int y2) {
		g.setColor(rgb);
		g.drawLine(x1, y1, x2, y2);
	}
}
