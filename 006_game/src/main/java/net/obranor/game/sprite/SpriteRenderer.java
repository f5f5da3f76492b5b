package net.obranor.game.sprite;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static registry where one slot indexes a Sprite, its image in frames and the animation it
 * plays: the animation id, the step within it and the draws spent on that step.
 */
public class SpriteRenderer {
    /**
     * Screen bounds Sprite uses to cull and clip parts.
     */
    public static int clipRight = 176;
    public static int clipBottom = 208;
    public static Image[] frames;
    private static Sprite[] sprites;
    private static int[] animations;
    private static int[] steps;
    private static int[] ticks;
    /** set once the last step of the animation has played. */
    private static boolean[] finished;

    /**
     * Must run before load; replaces every loaded sprite.
     */
    public static void init(int count) {
        sprites = new Sprite[count];
        frames = new Image[count];
        animations = new int[count];
        steps = new int[count];
        ticks = new int[count];
        finished = new boolean[count];
    }

    /**
     * The slot becomes Sprite.imageIndex, which picks frames[slot] when drawing. Failures are
     * printed, leaving the slot part-filled. Paths need a leading '/'.
     */
    public static void load(int slot, String dataPath, String imagePath) {
        try {
            sprites[slot] = new Sprite();
            DataInputStream input = new DataInputStream(SpriteRenderer.class.getResourceAsStream(dataPath));
            try {
                sprites[slot].load(input, slot);
            } finally {
                input.close();
            }
            frames[slot] = Image.createImage(imagePath);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Repeating the current animation is ignored, so calling this every tick does not restart it;
     * the three-argument form always restarts.
     */
    public static void setAnimation(byte slot, int animation) {
        if (animation == animations[slot]) return;
        setAnimation(slot, animation, 0);
    }

    /**
     * Starts the animation at step; a step past the last one wraps to 0 and marks it finished.
     */
    public static void setAnimation(byte slot, int animation, int step) {
        finished[slot] = false;
        animations[slot] = animation;
        steps[slot] = step;
        ticks[slot] = 0;
        if (step > sprites[slot].frameTileCount[animation] - 1) {
            steps[slot] = 0;
            finished[slot] = true;
        }
    }

    /**
     * Draws the current step at (-cameraX, -cameraY) and advances the animation. Returns true
     * once the animation has played to its end; it stays true while the animation loops, until
     * setAnimation clears it.
     */
    public static boolean drawLayer(Graphics g, byte slot, int cameraX, int cameraY) {
        Sprite sprite = sprites[slot];
        int animation = animations[slot];
        sprite.paint(g, -cameraX, -cameraY, false, false, sprite.getTile(animation, steps[slot]));
        ticks[slot]++;

        // frameTiles holds (part set, ticks) pairs; ticks is how many draws the step stays, so 3
        // shows it for 3 calls.
        if (ticks[slot] < sprite.frameTiles[animation][(steps[slot] << 1) + 1]) {
            return finished[slot];
        }
        steps[slot]++;
        if (steps[slot] > sprite.frameTileCount[animation] - 1) {
            steps[slot] = 0;
            finished[slot] = true;
        }
        ticks[slot] = 0;
        return finished[slot];
    }

    public static int getFrameIndex(byte slot) {
        return steps[slot];
    }
}
