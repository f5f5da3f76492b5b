/*
 * Reads one actor's binary sprite description and draws its frames from a shared image held by
 * ActorManager. load fills rectangles into the image, frames built from 4-byte parts, and actions
 * made of frame/tick pairs with optional extra values. drawFrame walks a frame's parts, merges the
 * caller's flips with each part's own, culls and clips against the screen, and passes the
 * rectangle on to drawSprite and drawImageRegion. getSpriteIndex turns an action and step into the
 * frame number that drawFrame takes.
 */
package net.obranor.game.actor;

import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SpriteData {

    static final int CODE_2 = 2;
    static final int CODE_4A = 4;
    static final int CODE_4B = 4;
    static final int CODE_4C = 4;
    static final int CODE_4D = 4;
    static final int CODE_4E = 4;

    // FLIP_*: Sprite render flags.
    public static final int FLIP_X = 0x2000;
    public static final int FLIP_Y = 0x4000;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;
    public static final int ROTATE_90 = 90;

    /**
     * Per action, byte pairs: the even byte is a frame number, the odd byte how many draw calls
     * that frame is held.
     */
    byte[][] actionFrames;

    byte[] originsX;

    byte[] originsY;

    /**
     * Four entries per rectangle: x, y, width and height in the source image, each 0 to 255.
     */
    short[] spriteRects;

    byte[][] frameData;

    byte[] actionFlags;

    /**
     * Four slots per action at actionId << 2, selected by the bits of actionFlags.
     */
    short[] extraShorts;

    byte[] actionCounts;

    /**
     * Key into ActorManager.images for this actor's bitmap.
     */
    int actorId;

    public SpriteData() {
    }

    public void drawFrame(Graphics g, int ox, int oy, boolean flipX, boolean flipY, int frame) {
        byte[] parts = frameData[frame];
        int baseIndex = 0;

        while (baseIndex < parts.length) {
            // Each part is rectangle index, flag bits, x offset, y offset; index 3 reaches
            // spriteRects entries 12 to 15.
            int regionIndex = (parts[baseIndex] & 0xFF) << 2;
            int rawFlags = parts[baseIndex + 1] & 0xff;
            short rawx = this.spriteRects[regionIndex];
            short rawy = this.spriteRects[regionIndex + 1];
            short width = this.spriteRects[regionIndex + 2];
            short height = this.spriteRects[regionIndex + 3];
            // A part flipped in the data and drawn by a flipped frame ends up unflipped, hence the
            // XOR.
            boolean effectiveFlipX = (flipX ^ ((rawFlags & 1) != 0));
            boolean effectiveFlipY = (flipY ^ ((rawFlags & 2) != 0));
            int drawX = ox;
            int drawY = oy;
            // Offsets mirror with the frame, and a mirrored region is moved left by its width: ox
            // 100, offset 10, width 20 flipped gives 70, covering 70 to 90 instead of 110 to 130.
            drawX = ((flipX) ? -1 : 1) * parts[baseIndex + 2] + ox;
            drawY = ((flipY) ? -1 : 1) * parts[baseIndex + 3] + oy;
            drawX -= effectiveFlipX ? width : (short) 0;
            drawY -= effectiveFlipY ? height : (short) 0;
            int transformFlag = transformFor(effectiveFlipX, effectiveFlipY);

            // Parts fully off screen are skipped; those crossing the bottom or top edge get a clip
            // cut to the visible height.
            if (drawY <= ActorManager.screenHeight && (drawY + height) >= 0 && drawX <= ActorManager.screenWidth && (drawX + width) >= 0) {
                if ((drawY + height) > ActorManager.screenHeight) {
                    int visibleHeight = ActorManager.screenHeight - drawY;

                    g.setClip(drawX, drawY, width, visibleHeight);
                } else if (drawY < 0) {
                    int visibleHeight = height + drawY;

                    g.setClip(drawX, 0, width, visibleHeight);
                } else {
                    g.setClip(drawX, drawY, width, height);
                }

                // The computed transform goes in the last flags argument, which drawImageRegion
                // acts on.
                drawSprite(g, this.actorId, 0, rawx, rawy, width, height, transformFlag, drawX, drawY);
            }

            baseIndex += 4;
        }
    }

    void drawSprite(Graphics g, int imageKey, int transformFlag, int rawx, int rawy, int actualWidth, int actualHeight, int flags, int x, int y) {
        Image bitmap = ActorManager.images[imageKey];

        drawImageRegion(g, bitmap, rawx, rawy, actualWidth, actualHeight, flags, x, y);
    }

    private void drawImageRegion(Graphics g, Image img, int srcX, int srcY, int w, int h, int flipFlags, int x, int y) {
        // A missing bitmap, as after a failed load, draws nothing.
        if (img == null || g == null) {
            return;
        }
        int newImgX = srcX;
        int newImgY = srcY;

        if (flipFlags == 0) {
            g.setClip(x, y, w, h);
            // The whole image is offset so the source rectangle lands at (x, y) and the clip hides
            // the rest; srcX 32 at x 100 draws the image from 68.
            g.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        } else {
            if (flipFlags == FLIP_X) {
                // flip horizontally
                newImgX = img.getWidth() - srcX - w;
            } else if (flipFlags == FLIP_Y) {
                // flip vertically
                newImgY = img.getHeight() - srcY - h;
            } else if (flipFlags == ROTATE_180) //flip both horz. and vertical
            {
                newImgX = img.getWidth() - srcX - w;
                newImgY = img.getHeight() - srcY - h;
            }

            g.setClip(x, y, w, h);
            g.clipRect(x, y, w, h);
            DirectUtils.getDirectGraphics(g).drawImage(img, x - newImgX, y - newImgY, Graphics.TOP | Graphics.LEFT, flipFlags);
        }
    }

    void stubDraw(int x, int trans, int x1, int y1, int w, int h, int x2, int y2, int transparencyFlag) {
    }

    void stubDrawAlt(int x, int trans, int x1, int y1, int w, int h, int x2, int y2, int transparencyFlag) {
    }

    void stubDrawSpare(int x, int trans, int x1, int y1, int w, int h, int x2, int y2, int transparencyFlag) {
    }

    public int getSpriteIndex(int actionIndex, int frameIndex) {
        // Out-of-range actions or steps yield -1 instead of reading past the arrays.
        if(actionIndex<0 || actionIndex>=this.actionCounts.length)
            return -1;
        if (frameIndex < 0 || frameIndex >= this.actionCounts[actionIndex])
            return -1;
        return this.actionFrames[actionIndex][frameIndex << 1] & 0xff;
    }

    /**
     * Reads the sprite data: a header of two shorts, the sprite rectangles, the frames (each a list of
     * 4-byte parts plus two 4-byte origin blocks) and the actions (frame/tick pairs, a flag byte and up to
     * four extra shorts).
     *
     * @param conn
     * @param spriteIndex
     * @throws Exception
     */
    public void load(DataInputStream conn, int spriteIndex) throws Exception {
        this.actorId = spriteIndex;
        int versionHi = conn.readUnsignedShort();
        int versionLo = conn.readUnsignedShort();
        int rectCount = conn.readUnsignedShort();

        // Each rectangle is four unsigned bytes widened to shorts.
        this.spriteRects = new short[rectCount << 2];
        for (int i = 0; i < rectCount; ++i) {
            this.spriteRects[i << 2] = (short) (conn.readByte() & 0xFF);
            this.spriteRects[(i << 2) + 1] = (short) (conn.readByte() & 0xFF);
            this.spriteRects[(i << 2) + 2] = (short) (conn.readByte() & 0xFF);
            this.spriteRects[(i << 2) + 3] = (short) (conn.readByte() & 0xFF);
        }


        int frameCount = conn.readUnsignedShort();
        this.originsX = new byte[frameCount << 2];
        this.originsY = new byte[frameCount << 2];
        this.frameData = new byte[frameCount][];
        for (int i = 0; i < frameCount; i++) {
            // Each frame: a size byte, a part count, four bytes per part, then four X and four Y
            // origin bytes.
            int fileSize = conn.readUnsignedByte();
            int partCount = conn.readUnsignedByte();
            this.frameData[i] = new byte[partCount << 2];

            conn.readFully(this.frameData[i], 0, partCount << 2);
            conn.readFully(this.originsX, i << 2, 4);
            conn.readFully(this.originsY, i << 2, 4);
        }


        int actionCount = conn.readUnsignedShort();
        System.out.println("  count=" + actionCount);
        this.actionCounts = new byte[actionCount];
        this.actionFrames = new byte[actionCount][];
        this.actionFlags = new byte[actionCount];
        this.extraShorts = new short[actionCount << 2];
        for (int i = 0; i < actionCount; i++) {
            int fileSize = conn.readUnsignedByte();
            int realFrameCount = conn.readUnsignedByte();
            this.actionCounts[i] = (byte) realFrameCount;
            this.actionFrames[i] = new byte[realFrameCount << 1];

            conn.readFully(this.actionFrames[i], 0, realFrameCount << 1);
            this.actionFlags[i] = (byte) conn.readUnsignedByte();

            // The size byte covers the count byte, frame pairs, flag byte and the extra shorts, so
            // fileSize 12 with 3 frames leaves (12-1-6-1)/2 = 2 shorts.
            int extraMax = (fileSize - 1 - (realFrameCount << 1) - 1) / 2;

            for (int j = 0; j < extraMax; j++) {
                this.extraShorts[(i << 2) + j] = conn.readShort();
            }
        }
    }

    /**
     * No flip is 0, one axis maps to its flip flag, and both axes to a 180-degree rotation.
     */
    static int transformFor(boolean flipX, boolean flipY) {
        if (!(flipX) && !(flipY)) {
            return 0;
        }
        if ((flipX) && !(flipY)) {
            return FLIP_X;
        }
        if (!(flipX) && (flipY)) {
            return FLIP_Y;
        }

        return ROTATE_180;
    }
}
