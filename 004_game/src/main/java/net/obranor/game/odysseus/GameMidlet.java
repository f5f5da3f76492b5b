/*
 * Runs the game as a MIDlet that owns a single GameCanvas: startApp builds it on first launch, and
 * pauseApp and destroyApp pass their events on to it.
 */
package net.obranor.game.odysseus;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet {

    private GameCanvas canvas = null;

    protected void destroyApp(boolean arg0)
            throws javax.microedition.midlet.MIDletStateChangeException {
        canvas.onGameReset();
    }

    protected void pauseApp() {
        canvas.pauseGame();
    }

    protected void startApp() throws MIDletStateChangeException {
        Displayable tempdisplayable = Display.getDisplay(this).getCurrent();
        // A null current screen means this is the first launch; otherwise the app is resuming and
        // the screen shown before is put back.
        if(tempdisplayable == null) {
            canvas = new GameCanvas();
            canvas.loadCoverImages();
            canvas.initGame(this, 10);
            Display.getDisplay(this).setCurrent(canvas);
        } else {
            Display.getDisplay(this).setCurrent(tempdisplayable);
        }
        // This runs on every start, so the timer starts again after pauseApp.
        if (canvas != null) {
            canvas.startTimer();
        }
    }

}
