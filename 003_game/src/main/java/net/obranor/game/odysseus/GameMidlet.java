/*
 * Runs the game as a MIDlet. The first start builds a GameCanvas, loads its resources, initialises
 * it and shows it, while a later start shows the current screen again. Destroy, pause and start
 * each call one method on that canvas.
 */
package net.obranor.game.odysseus;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet {

	private GameCanvas canvas = null;

	protected void destroyApp(boolean arg0) throws MIDletStateChangeException {
		canvas.clearState();
	}

	protected void pauseApp() {
		canvas.pauseGame();
	}

	public void startApp() throws MIDletStateChangeException {
		// startApp also runs when resuming from pause: the canvas is then reused.
		Displayable now = Display.getDisplay(this).getCurrent();
		// A null current screen means the canvas has not been built yet.
		if (now == null) {
			canvas = new GameCanvas();
			canvas.loadResources();
			canvas.init(this, (byte) 10);
			Display.getDisplay(this).setCurrent(canvas);
		} else
			Display.getDisplay(this).setCurrent(now);
		// This call is reached on both paths, so a first start and a resume both end here.
		canvas.resumeGame(false);
	}
}
