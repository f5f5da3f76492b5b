/*
 * Ties the game canvas to the MIDlet lifecycle: the first startApp, with nothing on the display,
 * builds a GameCanvas, loads its images and shows it, while a later start shows whatever is
 * current again; every start with a canvas calls start(false), and pause and destroy go to pause
 * and reset.
 */
package net.obranor.game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet {

    private GameCanvas screen = null;

    protected void pauseApp() {
        screen.pause();
    }

    protected void startApp()
            throws MIDletStateChangeException {

        Displayable currentScreen = Display.getDisplay(this).getCurrent();

        if ( currentScreen == null ) {

            screen = new GameCanvas(this);
            screen.loadImages();
            Display.getDisplay(this).setCurrent(
                              screen);
           
        } else {

            Display.getDisplay(this).setCurrent(currentScreen);
        }

        if ( screen != null) {
            screen.start(false);
        }
    }

    protected void destroyApp(boolean unconditional)
            throws MIDletStateChangeException {

        screen.reset();
    }
}
