/*
 * Runs the game's MIDlet lifecycle around one GameCanvas: the first start builds it, loads its
 * resources, starts it and shows it, and every start then restarts its timer. Pause and destroy
 * are passed on to the same canvas.
 */
package net.obranor.game.odysseus;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet {

	private GameCanvas canvas = null;

	/**
	 * 构造函数
	 */
	public GameMidlet() {

	}

	/**
	 * 销毁时调用
	 */
	protected void destroyApp(boolean arg0) throws MIDletStateChangeException {
		canvas.release();
	}
	/**
	 * 暂停时调用
	 */
	protected void pauseApp() {
		canvas.pauseGame();
	}
	/**
	 * 被启动时候调用
	 */
	public void startApp() throws MIDletStateChangeException {

		Displayable now = Display.getDisplay(this).getCurrent();
		// No current screen means a first launch; on a resume the existing screen is shown again
		// and the canvas field is kept.
		if (now == null) {
			// 初始化
			canvas = new GameCanvas();
			// 加载资源
			canvas.loadResources();
			// 初始化Canvas
			canvas.start(this, 10);
			// 将Canvas交给屏幕
			Display.getDisplay(this).setCurrent(canvas);
		} else
			Display.getDisplay(this).setCurrent(now);

		if (canvas != null)
			canvas.startTimer();
	}
}
