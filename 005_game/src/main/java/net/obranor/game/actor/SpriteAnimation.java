/*
 * Plays one actor's actions from a SpriteData table, where an action is a list of frames and each
 * frame names a draw list and a duration. loadData reads the table and selects action 0, frame 0.
 * setActionId or setActionFrame switch the action and reload that action's offset and scale
 * parameters. drawFrame draws the current frame, counts ticks and advances frames, and the
 * finished flag set on wrap-around stays true until the action is set again.
 */
package net.obranor.game.actor;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

class SpriteAnimation {

    public static final int FLAG_MASK = 0x0F; // 1111
    public static final int FLAG_OFFSET_X = 1;
    public static final int FLAG_OFFSET_Y = 2;
    public static final int FLAG_SCALE_X = 4;
    public static final int FLAG_SCALE_Y = 8;
    static final int FLAG_NONE = 0;
    private int x;
    private int y;
    private int reserved;
    private int offsetX;
    private int offsetY;
    private int scaleX;
    private int scaleY;
    private SpriteData spriteData;
    private int startFrame;
    private int actionId;
    private int elapsed;
    private boolean finished;
    private int frameImage;
    private int frame;
    private byte frameTicks;
    /**
     * Index 0 is the horizontal mirror flag; drawing uses it, and it negates the X offset.
     */
    private boolean[] flipped;
    private byte[] buffer;
    private int reserved1;
    private int reserved2;
    private int reserved3;
    private int reserved4;
    private boolean reserved5;
    private byte reserved6;
    private byte reserved7;
    int counter;
    public SpriteAnimation() {
        counter = 0;
        buffer = new byte[15];
        flipped = new boolean[4];
    }

    public void setStartFrame(int startFrame) {
        this.startFrame = startFrame;
        y = 0;
        x = 0;
    }

    /**
     * imageId becomes SpriteData.imageId, which is the index into ActorManager.images used for
     * every draw.
     */
    public void loadData(String path, int imageId)
            throws Exception {
        spriteData = new SpriteData();
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
        try {
            spriteData.load(stream, imageId);
        } finally {
            stream.close();
        }
        setActionFrame(0, 0);
    }

    public int getFrame() {
        return frame;
    }

    /**
     * Setting the action already playing is ignored, so its current frame keeps running; right
     * after loadData the action is 0, so setActionId(0) does nothing.
     */
    public void setActionId(int newActionId) {
        if (newActionId == actionId) {
            return;
        }
        elapsed = 0;
        finished = false;
        this.actionId = newActionId;
        frame = 0;
        frameTicks = 0;
        frameImage = spriteData.getFrameImage(actionId, frame);
        loadActionParams();
    }

    public void setActionFrame(int newActionId, int newFrame) {
        finished = false;
        this.actionId = newActionId;
        frame = newFrame;
        frameTicks = 0;
        // A frame past the last one wraps to 0 and counts as finished; for example, with 4 frames,
        // newFrame 4 gives frame 0 and finished true.
        if (frame > spriteData.frameCounts[actionId] - 1) {
            frame = 0;
            finished = true;
        }
        frameImage = spriteData.getFrameImage(actionId, frame);
        loadActionParams();
    }

    private void loadActionParams() {
        try {
            // Each action owns four parameter slots starting at actionId * 4: X offset, Y offset,
            // X scale and Y scale. A slot is read only when its flag bit is set, and otherwise the
            // previous value stays.
            byte f = spriteData.actionFlags[actionId];
            if ((f & FLAG_OFFSET_X) != FLAG_NONE) {
                offsetX = spriteData.actionParams[(actionId << 2)];
                if (flipped[0]) {
                	offsetX = -offsetX;
                }
            }
            if ((f & FLAG_OFFSET_Y) != FLAG_NONE) {
                offsetY = spriteData.actionParams[(actionId << 2) + 1];
            }
            if ((f & FLAG_SCALE_X) != FLAG_NONE) {
                scaleX = spriteData.actionParams[(actionId << 2) + 2];
            }
            if ((f & FLAG_SCALE_Y) != FLAG_NONE) {
                scaleY = spriteData.actionParams[(actionId << 2) + 3];
            }
        } catch (Exception ex) {
        	System.out.println(spriteData.actionFlags.length+" & m_currentActionID="+actionId);
        }
    }

    public boolean drawFrame(Graphics g, int cameraX, int cameraY) {
        // positions are stored in 1/256 pixel units
        int drawX = (x >> 8) - cameraX;
        int drawY = (y >> 8) - cameraY;
        spriteData.drawAction(g, drawX, drawY, flipped[0], false, frameImage);
        frameTicks=(byte) (frameTicks+1);
        // The second byte of each frame pair is its duration in draws. With duration 3, draws one
        // and two return early and the third moves to the next frame, so a duration of 0 or 1
        // lasts a single draw.
        if (frameTicks < spriteData.frames[actionId][(frame << 1) + 1]) {
            return finished;
        }
        try {
            frame += 1;
            // Wrapping back to frame 0 sets finished, which is returned from then on while the
            // action keeps looping.
            if (frame > spriteData.frameCounts[actionId] - 1) {
                frame = 0;
                finished = true;
            }
            frameImage = spriteData.getFrameImage(actionId, frame);
            frameTicks = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return finished;
    }
}
