/*
 * Keeps static arrays of animators and images indexed by actor id, plus the screen size that
 * sprite drawing uses to cull and clip. initActors must run first to size both arrays; loadActor
 * then fills one slot, and the other methods forward to that slot's animator.
 */
package net.obranor.game.actor;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ActorManager {
    public static short screenWidth = 240;
    public static short screenHeight = 320;
    public static Image[] images;
    private static Animator[] actors;

    public ActorManager() {
    }


    public static void initActors(int count) {
        actors = new Animator[count];
        images = new Image[count];
    }

    // loads an actor's sprite data and its image
    public static void
    loadActor(int actor, String str, String str2) {
        try {
            System.out.print("actorId=" + actor + " dataPath="+str);
            actors[actor] = new Animator();
            actors[actor].loadData(str, actor);
            actors[actor].setBaseFlags(actor);
            images[actor] = Image.createImage(str2);

        } catch (Exception exception) {
            // Errors are printed and swallowed, so a failed load can leave the slot's image null,
            // which drawing then skips.
            exception.printStackTrace();
        }
    }

    public static void setAction(int actorId, int action) {
        actors[actorId].setAction(action);
    }

    public static void setActionFrame(int actorId, int action, int frame) {
        actors[actorId].setActionFrame(action, frame);
    }

    public static boolean drawActor(Graphics g, int actorId, int i, int j) {
        return actors[actorId].drawAndAdvance(g, i, j);
    }

    public static int getFrameIndex(int actorId) {
        return actors[actorId].getFrameIndex();
    }

}
