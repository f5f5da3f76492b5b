package net.obranor.game.actor;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Plays one actor's actions from its SpriteData, tracking action, frame and ticks, and draws at a
 * fixed-point position.
 */
class Animator {
    public static final int FLAG_MASK	=0x0f;
    public static final int FLAG_OFFSET_X	=0x01;
    public static final int FLAG_OFFSET_Y		=0x02;
    public static final int FLAG_VALUE_C		=0x04;
    public static final int FLAG_VALUE_D		=0x08;
    static final int FLAG_NONE	=0x00;

    /**	X position multiplied by 256.<br> */
    private int			x;
    /**	Y position multiplied by 256.<br> */
    private int 		y;

    private int 		spare;
    private int 		offsetX;
    private int 		offsetY;

    private int  		valueC;

    private int 		valueD;
    private SpriteData 	data;
    private int 		baseFlags;
    private int 		actionId;
    private int 	actionTicks;
    /**	 set once the last frame of the action has played.<br> */
    private boolean 	finished;
    /** current sprite frame used in actor animation. <br> */
    private int 		frameId;
    /** current frame index within the action. <br> */
    private int 		frameIndex;
    /** ticks spent on the current frame. <br> */
    private byte 		frameTicks;

    private boolean[] flipFlags;
    private byte[] scratchBytes;

    private int spareJ;
    int spareG = 0;
    private int spareI;

    private int spareH;
    private int spareInt;
    private boolean spareBoolean;
    private byte spareByte;
    private byte spareO;



    public Animator() {

        this.scratchBytes = new byte[15];
        this.flipFlags = new boolean[4];

    }

    public void setBaseFlags(int flags) {
        this.baseFlags = flags;
        // Setting flags also moves the position back to the origin.
        this.y = 0;
        this.x = 0;
    }

    public void loadData(String name, int params) throws Exception {
        // read the sprite data resource
        data = new SpriteData();
        // Read through this class, so the resource comes from the game's own classpath; names need
        // a leading '/'.
        DataInputStream input = new DataInputStream(getClass().getResourceAsStream(name));
        try {
            data.load(input, params);
        } finally {
            input.close();
        }
        // start the current action on the new data so its first sprite and offsets are in place
        setActionFrame(this.actionId, 0);
    }

    public int getFrameIndex() {
        return this.frameIndex;
    }

    public void setAction (int actionID) {
        // Repeating the current action is ignored, so calling this every tick does not restart it;
        // setActionFrame always restarts.
        if (actionID==this.actionId) return;
        this.actionTicks = 0;
        this.finished = false;
        this.actionId = actionID;
        this.frameIndex = 0;
        this.frameTicks = 0;
        this.frameId = data.getSpriteIndex(this.actionId, this.frameIndex);
        applyActionFlags();

    }

    public void setActionFrame(int actionID, int frameId) {
        this.finished = false;
        this.actionId=actionID;
        this.frameIndex = frameId;
        this.frameTicks = 0;
        // past the last frame: wrap around and mark finished
        if (this.frameIndex > this.data.actionCounts[this.actionId]-1) {
            this.frameIndex = 0;
            this.finished = true;
        }
        this.frameId = data.getSpriteIndex(this.actionId, this.frameIndex);
        applyActionFlags();
    }

    private void applyActionFlags() {
        try {
            byte flagMask = this.data.actionFlags[this.actionId];
            if ((flagMask & FLAG_OFFSET_X) != 0) {
                // Each action owns four extraShorts slots at actionId*4 for X, Y, C and D; action
                // 3 uses 12 to 15. Fields whose bit is clear keep earlier values.
                this.offsetX = this.data.extraShorts[(this.actionId << 2)];
                // The X offset mirrors when the actor is flipped.
                if (this.flipFlags[0]) this.offsetX = -this.offsetX;
            }
            if ((flagMask & FLAG_OFFSET_Y) != 0) {
                this.offsetY = this.data.extraShorts[(this.actionId << 2)+1];
            }
            if ((flagMask & FLAG_VALUE_C) != 0) {
                this.valueC = this.data.extraShorts[(this.actionId << 2)+2];
            }
            if ((flagMask & FLAG_VALUE_D) != 0) {
                this.valueD = this.data.extraShorts[(this.actionId << 2)+3];
            }
        } catch (Exception ex) {
            System.out.println(this.data.actionFlags.length + " & m_currentActionID="+this.actionId);
        }
    }

    /**	 draws the current frame relative to the camera position and advances the animation.<br>
	 returns true once the current action has played to its end.<br>
	 */

    public boolean drawAndAdvance(Graphics g, int cameraX, int cameraY){


        // Positions are 8.8 fixed point: x of 5120 is pixel 20 before the camera shift.
        int drawX = (this.x>>8) - cameraX;
        int drawY = (this.y>>8) - cameraY;

        this.data.drawFrame(g, drawX, drawY, flipFlags[0], false, this.frameId);

        this.frameTicks++;

        // actionFrames holds (sprite index, ticks) pairs; ticks is how many draws the frame stays,
        // so 3 shows it for 3 calls.
        if (this.frameTicks<this.data.actionFrames[this.actionId][(this.frameIndex<<1)+1]) {
            return this.finished;
        }

        // move to the next frame, wrapping after the last one
        try {
            frameIndex++;
            if (this.frameIndex>(this.data.actionCounts[this.actionId]-1)) {
                this.frameIndex=0;
                // finished stays true while the action loops, until setAction or setActionFrame
                // clears it.
                this.finished=true;
            }
            this.frameId = this.data.getSpriteIndex(this.actionId, this.frameIndex);
            this.frameTicks=0;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return this.finished;
    }
}
