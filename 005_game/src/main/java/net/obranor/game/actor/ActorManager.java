/*
 * Keeps one sprite animation and one image per actor id in two parallel static arrays. allocate
 * must run before loadActor, and loadActor must run before any call that draws or changes that
 * actor. Each call forwards to the actor's SpriteAnimation, which reads its sprite sheet back
 * through the images array by the same id.
 */
package net.obranor.game.actor;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ActorManager {

    public static short screenWidth = 240;
    public static short screenHeight = 320;
    private static SpriteAnimation[] animations;
    public static Image[] images;

    public static void allocate(int num) {
        animations = new SpriteAnimation[num];
        images=new Image[num];
    }

    /**
     * Load failures are printed and swallowed, so the slot may keep an animation whose data did
     * not finish loading.
     */
    public static void loadActor(int actorId, String dataPath,Image image) {
        try {
        	System.out.print("actorId="+actorId+" dataPath="+dataPath);
            animations[actorId] = new SpriteAnimation();
            animations[actorId].loadData(dataPath, actorId);
            animations[actorId].setStartFrame(actorId);
            images[actorId]=image;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void setAction(int actorId,int action) {
        animations[actorId].setActionId(action);
    }
    public static void setActionFrame(int actorId, int action, int frame) {
        animations[actorId].setActionFrame(action, frame);
    }

    /**
     * Returns the animation's finished flag, which is true once the current action has wrapped
     * past its last frame.
     */
    public static boolean drawActor(Graphics g, int actorId, int x, int y) {
        return animations[actorId].drawFrame(g, x, y);
    }
    
    public static int getFrame(int actorId) {
        return animations[actorId].getFrame();
    }
}
