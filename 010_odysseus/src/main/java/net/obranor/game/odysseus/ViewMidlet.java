/*
 * Builds the view once on the first startApp, loading its assets and starting the game. Every
 * start then shows the view and restarts its timer, so a resume reuses the same view. Pause and
 * destroy are passed on to the view.
 */
package net.obranor.game.odysseus;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts GameView, the second canvas of the castle game, beside 004's GameMidlet.
 */
public class ViewMidlet extends MIDlet {

    private GameView view = null;

    protected void startApp() {
        if (view == null) {
            view = new GameView();
            view.loadAssets();
            view.startGame(this, 10);
        }
        Display.getDisplay(this).setCurrent(view);
        view.startTimer();
    }

    protected void pauseApp() {
        view.pauseIfNeeded();
    }

    protected void destroyApp(boolean unconditional) {
        view.onGameExit();
    }
}
