/*
 * Holds one actor's animation tables, which load reads from a binary stream, and draws frame
 * images by placing rectangular pieces cut from one sprite sheet. frameRects lists the source
 * rectangles. drawLists gives, for each frame image, the pieces to place: rectangle, flip bits,
 * and x and y offset. frames maps each action's frames to a frame image and a duration. drawAction
 * walks a draw list, mirrors pieces around the anchor, skips pieces that are off screen and passes
 * each remaining piece to drawImagePart, which uses the Nokia DirectGraphics extension when a
 * transform is needed.
 */
package net.obranor.game.actor;

import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SpriteData {

    /**
     * The derived shift constants all equal 4 (2 << 1).
     */
    static final int SHIFT_2 = 2;
    static final int LONG_SHIFT = SHIFT_2 << 1;
    static final int WORD_SHIFT = LONG_SHIFT;
    static final int QUAD_SHIFT = LONG_SHIFT;
    static final int FRAME_SHIFT = LONG_SHIFT;
    static final int ELEMENT_SHIFT = LONG_SHIFT;
    public static final int FLIP_X = 8192;
    public static final int FLIP_Y = 16384;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;
    public static final int ROTATE_90 = 90;
    byte[][] frames;//[actionNumber][frameNumber * 2]: {frame image, ticks}
    byte[] boundsA;
    byte[] boundsB;
    byte[][] drawLists;//[frameImage]
    //byte number = 4，part:{rect index, draw flip, offx,offy}
    
    int imageId;
    byte[] actionFlags;
    short[] actionParams;
    short[] frameRects;//[rectIndex * 4]
    //short number = 4，rect:{x,y,width,height}
    byte[] frameCounts;//[actionNumber]

    public SpriteData() {
    }

    void onActionStart(int imageId, int unused, int srcX, int srcY, int width, int height, int transform, int x, int y) {
    }

    void onFrameEnd(int imageId, int unused, int srcX, int srcY, int width, int height, int transform, int x, int y) {
    }
    
    /**
     * id is a frame image index from getFrameImage and selects the draw list.
     */
    public void drawAction(Graphics g, int left, int top, boolean flipX, boolean flipY, int id) {
        byte[] parts = drawLists[id];
        int n = 0;
        for (int i=0;i<parts.length;i+=4) {
            // Each piece is four bytes; the rectangle index is read unsigned, and multiplying it
            // by four locates its x, y, width and height in frameRects.
            int rectIndex=(parts[i]& 0xFF) << 2;
            int partFlags=parts[i+1]& 0xFF;
            short x1 = frameRects[rectIndex];
            short y1 = frameRects[rectIndex + 1];
            short w1 = frameRects[rectIndex + 2];
            short h1 = frameRects[rectIndex + 3];
            
            // A piece's own flip bits (bit 0 horizontal, bit 1 vertical) are combined with the
            // actor's flip by exclusive or, so a flipped piece on a flipped actor draws unflipped.
            boolean bFlipX = flipX != ((partFlags & 1) != 0);
            boolean bFlipY = flipY != ((partFlags & 2) != 0);
            
            int offX = left;
            int offY = top;
            // Offsets are signed bytes. Mirroring negates the offset and then shifts the piece
            // left by its width, so the piece reflects around the anchor: with left 100, offset 10
            // and width 20, the unflipped piece covers 110 to 130 and the flipped one covers 70 to
            // 90.
            if (flipX) {
                offX -= parts[i + 2];
            } else {
                offX += parts[i + 2];
            }
            if (flipY) {
                offY -= parts[i + 3];
            } else {
                offY += parts[i + 3];
            }
            
            int x = offX - (bFlipX?w1:0);
			int y = offY - (bFlipY?h1:0);
			
			int transform = getTransformFlags(bFlipX, bFlipY);
			// skip parts that lie fully outside the screen
			if (y > ActorManager.screenHeight || y + h1 < 0 || x > ActorManager.screenWidth || x + w1 < 0) {
				continue;
			}
			// The clip is trimmed to the part of the piece that lies inside the screen height.
			if (y + h1 > ActorManager.screenHeight) {
				g.setClip(x, y, w1, ActorManager.screenHeight - y);
			}else if (y < 0) {
				g.setClip(x, 0, w1, h1 + y);
			}else {
				g.setClip(x, y, w1, h1);
			}
            this.drawPart(g, this.imageId, 0, x1, y1, w1, h1, transform, x, y);
        }
    }

    void drawPart(Graphics g, int imageId, int unused, int srcX, int srcY, int width, int height, int transform, int x, int y) {
        // load set imageId from the actor id, so the sheet is the one in ActorManager.images at
        // that index.
        drawImagePart(g, ActorManager.images[imageId], srcX, srcY, width, height, transform, x, y);
    }

	/**
	 * x, y, w and h are the source rectangle, and px and py are the destination. The whole image
	 * is drawn shifted by the rectangle's origin, and the clip leaves only the rectangle visible.
	 * A null image or null graphics draws nothing.
	 */
	private void drawImagePart(Graphics g, Image image, int x, int y, int w,int h,
			int tran, int px, int py) {
		if (image == null || g == null) {
			return;
		} else if (tran == 0) {
			g.setClip(px, py, w, h);
			g.drawImage(image, px - x, py - y, Graphics.TOP|Graphics.LEFT);
		} else {
			// Mirroring the whole sheet moves the source rectangle: with image width 64, x 10 and
			// w 20, the flipped rectangle starts at 64 - 10 - 20 = 34. The 90 and 270 rotations
			// leave x and y unchanged.
			if (tran==FLIP_X) {
				x = image.getWidth() - x - w;
			} else if (tran==FLIP_Y) {
				y = image.getHeight() - y - h;
			} else if (tran==ROTATE_180) {
				x = image.getWidth() - x - w;
				y = image.getHeight() - y - h;
			}
			g.setClip(px, py, w, h);
			g.clipRect(px, py, w, h);
			DirectUtils.getDirectGraphics(g).drawImage(image, px - x, py - y, Graphics.TOP | Graphics.LEFT, tran);
		}
	}

    void onTick(int imageId, int unused, int srcX, int srcY, int width, int height, int transform, int x, int y) {
    }

	/**
	 * Returns the unsigned frame image byte for the given action and frame, or -1 when either
	 * index is out of range.
	 */
	public int getFrameImage(int id0, int id1) {
		if(id0<0||id0>=frameCounts.length){
			return -1;
		}
		if(id1<0||id1>=frameCounts[id0]){
			return -1;
		}
		return frames[id0][id1<<1]&0xFF;
	}
	
    public void load(DataInputStream ds, int id) throws Exception {
        imageId = id;
        // These two values are read only so that their bytes are skipped.
        int startActionNameSize=ds.readUnsignedShort();
        int startFrameNaemSize=ds.readUnsignedShort();
        int rectCount=ds.readUnsignedShort();
        frameRects = new short[rectCount<<2];
        for (int i=0;i<rectCount;i++) {
            // Rectangle fields are stored as unsigned bytes, so each lies between 0 and 255.
            frameRects[4*i]=(short)(ds.readByte() & 0xFF);
            frameRects[4*i+1]=(short)(ds.readByte()& 0xFF);
            frameRects[4*i+2]=(short)(ds.readByte()& 0xFF);
            frameRects[4*i+3]=(short)(ds.readByte()& 0xFF);
        }
        int drawListNumber = ds.readUnsignedShort();
        boundsA = new byte[drawListNumber<<2];
		boundsB = new byte[drawListNumber<<2];
		drawLists = new byte[drawListNumber][];
        for (int i = 0; i < drawListNumber; i++) {
            // One byte per draw list is skipped. The piece count follows, then the pieces, then
            // four bytes for boundsB and four for boundsA, in that order.
            ds.readUnsignedByte();
            int partCount= ds.readUnsignedByte();
            drawLists[i]=new byte[partCount<<2];
            ds.readFully(drawLists[i], 0, partCount<<2);
            ds.readFully(boundsB, i<<2, 4);
            ds.readFully(boundsA, i<<2, 4);
        }
        int actionNumber = ds.readUnsignedShort();
        System.out.println("  count=" + actionNumber);
        frameCounts = new byte[actionNumber];
        frames = new byte[actionNumber][];
        actionFlags = new byte[actionNumber];
        actionParams = new short[actionNumber<<2];
        for (int i = 0; i < actionNumber; i++) {
            int blockSize = ds.readUnsignedByte();
            int frameCount = ds.readUnsignedByte();
            frameCounts[i] = (byte)(frameCount&0xFF);
            frames[i]=new byte[frameCount<<1];
            ds.readFully(frames[i], 0, frameCount<<1);
            actionFlags[i] = (byte)(ds.readUnsignedByte()&0xFF);
            // blockSize counts the frame count byte, the frame pairs, the flags byte and the
            // parameters. For example, 3 frames and 4 parameters give blockSize 16, and (16 - 1 -
            // 6 - 1) / 2 = 4 shorts are read into the action's four slots.
            int paramNumber = (blockSize - 1 - (frameCount<<1) - 1) / 2;
            for (int j = 0; j < paramNumber; j++) {
                actionParams[(i<<2)+j] = ds.readShort();
            }
        }
    }

    /**
     * Flipping both axes is the same as a 180 degree rotation, so that case maps to ROTATE_180.
     */
    static int getTransformFlags(boolean flipX, boolean flipY) {
        if (!flipX && !flipY) {
            return 0;
        } else if (flipX && !flipY) {
            return FLIP_X;
        } else if (!flipX && flipY) {
            return FLIP_Y;
        } else {
            return ROTATE_180;
        }
    }
}
