/*
 * Connects the game canvas to the MIDlet life cycle. The first startApp builds, starts and shows
 * the canvas, later calls show the current screen again and unpause it, and pause and destroy are
 * passed on to the canvas.
 */
package net.obranor.game.chwar;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * 程序入口
 */
public class GameMidlet extends MIDlet {
	private GameCanvas canvas = null; // 游戏界面

	/**
	 * 应用程序启动
	 */
	protected void startApp() throws MIDletStateChangeException {
		Displayable current = Display.getDisplay(this).getCurrent();
		// A null current screen means this is the first start; on a resume, the screen already
		// shown is kept.
		if (current == null) {
			canvas = new GameCanvas();
			canvas.init();
			canvas.start(this, 10); // 启动游戏界面
			Display.getDisplay(this).setCurrent(canvas);
		} else {
			Display.getDisplay(this).setCurrent(current);
		}

		// 使游戏继续
		if (canvas != null) {
			canvas.setPaused(false);
		}
	}

	/**
	 * 暂停应用程序
	 */
	protected void pauseApp() {
		canvas.pause();
	}

	/**
	 * 销毁应用程序
	 */
	protected void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
		canvas.destroy();
	}
}
