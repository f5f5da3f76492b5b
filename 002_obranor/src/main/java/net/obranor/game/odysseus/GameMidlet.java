/*
 * Bridges the MIDlet lifecycle to the game canvas. The first start builds the canvas, loads its
 * cover images, starts it with this MIDlet and 10, and shows it. Every start then calls
 * startGame(false). Pausing pauses the game, and destroying clears the canvas loader.
 */
package net.obranor.game.odysseus;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet{
    private GameCanvas canvas = null;

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        canvas.clearLoader();
    }

    protected void pauseApp() {
        this.canvas.pauseGame();
    }

    public void startApp() throws MIDletStateChangeException {
        Displayable d = Display.getDisplay(this).getCurrent();

        // With no current screen the canvas is created; otherwise the screen already shown is put
        // back and the existing canvas is kept.
        if (d == null) {
            this.canvas = new GameCanvas();
            this.canvas.loadCoverImages();

            this.canvas.startWith(this, 10);
            Display.getDisplay(this).setCurrent(this.canvas);
        }
        else {
            Display.getDisplay(this).setCurrent(d);
        }

        if (this.canvas != null) {
            this.canvas.startGame(false);
        }

    }
}
