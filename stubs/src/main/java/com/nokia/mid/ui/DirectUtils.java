/*
 * Stand-in for the Nokia UI API's com.nokia.mid.ui.DirectUtils, which no registry serves:
 * only getDirectGraphics, on top of MIDP 2.0.
 */
package com.nokia.mid.ui;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class DirectUtils {

    /** MIDP transforms by [mirrored][clockwise quarter turns]. */
    private static final int[][] TRANSFORMS = {
        { Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270 },
        { Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270 } };

    /** The Graphics of the screen paint under way; the emulator hands a new one to every paint. */
    static volatile Graphics screen;

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        watchScreenPaints();
        return new Direct(g, g == screen);
    }

    static int transform(int manipulation) {
        boolean flipX = (manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0;
        boolean flipY = (manipulation & DirectGraphics.FLIP_VERTICAL) != 0;
        int counterClockwise = (manipulation & 0x1ff) / 90;
        int clockwise = (4 - counterClockwise % 4 + (flipY ? 2 : 0)) % 4;
        return TRANSFORMS[flipX != flipY ? 1 : 0][clockwise];
    }

    /**
     * Notes the Graphics of each screen paint, so that a DirectGraphics a canvas keeps from an
     * earlier paint draws on the current one instead of a stale Graphics.
     */
    static synchronized void watchScreenPaints() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        if (access == null) {
            return;
        }
        Display.getDisplay(access.midlet);
        if (Proxy.isProxyClass(access.getDisplayAccess().getClass())) {
            return;
        }
        final DisplayAccess display = access.getDisplayAccess();
        access.setDisplayAccess((DisplayAccess) Proxy.newProxyInstance(DisplayAccess.class.getClassLoader(),
                new Class[] { DisplayAccess.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("paint")) {
                            screen = (Graphics) args[0];
                        }
                        try {
                            return method.invoke(display, args);
                        } catch (java.lang.reflect.InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                }));
    }

    private static final class Direct implements DirectGraphics {
        private final Graphics graphics;
        private final boolean onScreen;

        Direct(Graphics graphics, boolean onScreen) {
            this.graphics = graphics;
            this.onScreen = onScreen;
        }

        public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
            Graphics g = onScreen && screen != null ? screen : graphics;
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y,
                    anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
        }
    }
}
