/*
 * Parses one sprite's binary description from a stream and draws its parts from a shared image
 * table. load reads, in order, two skipped shorts, a table of region rectangles, a table of part
 * lists with bounds, and a table of frames holding tile bytes, a flag byte and extra shorts; it
 * must run before paint or getTile. paint walks one part list, looks up each part's region,
 * combines whole-sprite and per-part mirroring, culls and clips against SpriteRenderer's clip
 * edges, and draws the region from SpriteRenderer.frames at imageIndex.
 */
package net.obranor.game.sprite;

import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Sprite {
    public static final int ROTATE_0 = 0;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;

    public static final int FLIP_X = 8192;
    public static final int FLIP_X_ROTATE_90 = 8282;
    public static final int FLIP_Y = 16384;
    public static final int FLIP_Y_ROTATE_90 = ROTATE_270 | FLIP_X; // 8462

    static final int STRIDE_SHORT = 2;
    static final int STRIDE_QUAD = 4;

    static final int BOUNDS_SIZE = 4;
    static final int PART_SIZE = 4;
    static final int REGION_SIZE = 4;
    static final int EXTRA_SIZE = 4;

    int imageIndex;
    byte[][] frameTiles;
    byte[] frameTileCount;
    short[] frameExtras;
    byte[] frameFlags;
    byte[][] partRecords;
    byte[] partBoundsX;
    byte[] partBoundsY;
    short[] regionRects;

    public Sprite() {
    }

    public void load(DataInputStream input, int imageId) throws Exception {
        imageIndex = imageId;
        int regionCount = 0;
        input.readUnsignedShort();
        input.readUnsignedShort();

        // Each region is four unsigned bytes, which paint uses as source x, y, width and height.
        regionCount = input.readUnsignedShort();
        regionRects = new short[regionCount * STRIDE_QUAD];
        for (int i = 0; i < regionCount; i++) {
            regionRects[i * STRIDE_QUAD] = (short)(input.readByte() & 0xFF);
            regionRects[i * STRIDE_QUAD + 1] = (short)(input.readByte() & 0xFF);
            regionRects[i * STRIDE_QUAD + 2] = (short)(input.readByte() & 0xFF);
            regionRects[i * STRIDE_QUAD + 3] = (short)(input.readByte() & 0xFF);
        }

        regionCount = input.readUnsignedShort();
        partBoundsX = new byte[regionCount << 2];
        partBoundsY = new byte[regionCount << 2];
        partRecords = new byte[regionCount][];
        // Each part list is a size byte, a part count, count four-byte part records, then four
        // X-bound and four Y-bound bytes stored from i * 4.
        for (int i = 0; i < regionCount; i++) {
            int sizeByte = input.readUnsignedByte();
            int count = input.readUnsignedByte();
            partRecords[i] = new byte[count * STRIDE_QUAD];
            input.readFully(partRecords[i], 0, count * STRIDE_QUAD);
            input.readFully(partBoundsX, i << 2, BOUNDS_SIZE);
            input.readFully(partBoundsY, i << 2, BOUNDS_SIZE);
        }

        regionCount = input.readUnsignedShort();
        System.out.println("  count=" + regionCount);
        frameTileCount = new byte[regionCount];
        frameTiles = new byte[regionCount][];
        frameFlags = new byte[regionCount];
        frameExtras = new short[regionCount * STRIDE_QUAD];

        // recordSize counts the tile count byte, the tile bytes, the flag byte and the extras:
        // recordSize 8 with 2 tiles leaves 8 - 1 - 4 - 1 = 2 bytes, one extra short. Extras go to
        // four slots per frame at i * 4 + j.
        for (int i = 0; i < regionCount; i++) {
            int recordSize = input.readUnsignedByte();
            int tileCount = input.readUnsignedByte();

            frameTileCount[i] = (byte)tileCount;
            frameTiles[i] = new byte[tileCount * STRIDE_SHORT];
            input.readFully(frameTiles[i], 0, tileCount * STRIDE_SHORT);

            frameFlags[i] = (byte)input.readUnsignedByte();
            int remaining = recordSize - 1 - tileCount * STRIDE_SHORT - 1;
            int extraCount = remaining / STRIDE_SHORT;
            for (int j = 0; j < extraCount; j++) {
                frameExtras[i * STRIDE_QUAD + j] = input.readShort();
            }
        }
    }

    /**
     * Returns the first byte of the two-byte tile entry as 0..255, so offset 3 reads byte 6; an
     * out-of-range frame or offset gives -1.
     */
    public int getTile(int frameIndex, int offset) {
        if (frameIndex < 0 || frameIndex >= frameTileCount.length) {
            return -1;
        }
        if (offset < 0 || offset >= frameTileCount[frameIndex]) {
            return -1;
        }
        return frameTiles[frameIndex][offset << 1] & 0xFF;
    }

    public void paint(Graphics g, int x, int y, boolean flipX, boolean flipY, int frameIndex) {
        byte[] recs = partRecords[frameIndex];
        // Each record is a region index, flag bits (1 mirrors horizontally, 2 vertically), then
        // signed x and y offsets from the anchor.
        for (int i = 0; i < recs.length; i += 4) {
            int regionIndex = (recs[i] & 0xFF) << 2;
            int regionFlags = recs[i + 1] & 0xFF;

            short srcX = regionRects[regionIndex];
            short srcY = regionRects[regionIndex + 1];
            short srcW = regionRects[regionIndex + 2];
            short srcH = regionRects[regionIndex + 3];

            boolean f1 = flipX ^ (0 != (regionFlags & 1));
            boolean f2 = flipY ^ (0 != (regionFlags & 2));

            int tx = x;
            int ty = y;
            // Whole-sprite flipping mirrors the offset around the anchor; when the part itself
            // ends up mirrored, its width or height is subtracted so the rectangle extends back
            // from the mirrored edge.
            tx = flipX ? (tx - recs[i + 2]) : (tx + recs[i + 2]);
            ty = flipY ? (ty - recs[i + 3]) : (ty + recs[i + 3]);

            tx -= (short)(f1 ? srcW : 0);
            ty -= (short)(f2 ? srcH : 0);

            int flipFlags = flipFlags(f1, f2);
            // Parts wholly below clipBottom, right of clipRight, or above or left of 0 are
            // skipped.
            if (ty > SpriteRenderer.clipBottom || ty + srcH < 0) {
                continue;
            }
            if (tx > SpriteRenderer.clipRight || tx + srcW < 0) {
                continue;
            }

            // Partial overlap trims the clip: a part at ty -5 with height 20 is clipped to y 0 and
            // height 15.
            if (ty + srcH > SpriteRenderer.clipBottom) {
                g.setClip(tx, ty, (int)srcW, SpriteRenderer.clipBottom - ty);
            } else if (ty < 0) {
                g.setClip(tx, 0, (int)srcW, srcH + ty);
            } else {
                g.setClip(tx, ty, (int)srcW, (int)srcH);
            }

            drawPart(g, imageIndex, 0, srcX, srcY, srcW, srcH, flipFlags, tx, ty);
        }
    }

    /**
     * Mirroring both axes equals a 180-degree rotation, so both flags map to ROTATE_180.
     */
    static int flipFlags(boolean f1, boolean f2) {
        if (!f1 && !f2) {
            return ROTATE_0;
        }
        if (f1 && !f2) {
            return FLIP_X;
        }
        if (!f1 && f2) {
            return FLIP_Y;
        }
        return ROTATE_180;
    }

    private void drawImage2(Graphics g, Image img, int source_x, int source_y, int width, int height, int _type, int start_x, int start_y) {
        if (img == null || g == null) {
            return;
        }
        // Anchor 20 is MIDP's TOP | LEFT. Unflipped, the whole image is drawn shifted so the
        // source rectangle lands at the start point, and clipRect hides the rest.
        if (_type == ROTATE_0) {
            g.clipRect(start_x, start_y, width, height);
            g.drawImage(img, start_x - source_x, start_y - source_y, 20);
        } else {
            // mirror the source rectangle inside the image for the transformed draw
            if (_type == FLIP_X) {
                // Image width 100, source_x 10 and width 20 give 70, where that strip lies once
                // the image is mirrored horizontally.
                source_x = img.getWidth() - source_x - width;
            } else if (_type == FLIP_Y) {
                source_y = img.getHeight() - source_y - height;
            } else if (_type == ROTATE_180) {
                source_x = img.getWidth() - source_x - width;
                source_y = img.getHeight() - source_y - height;
            }
            // Nokia's DirectGraphics transforms the whole image before placing it, which is why
            // the source rectangle is mirrored first; clipRect narrows the clip that paint already
            // set.
            g.clipRect(start_x, start_y, width, height);
            DirectUtils.getDirectGraphics(g).drawImage(img, start_x - source_x, start_y - source_y, 20, _type);
        }
    }

    void drawPart(Graphics g, int id, int frameIndex, int source_x, int source_y, int width, int height, int _type, int start_x, int start_y) {
        drawImage2(g, SpriteRenderer.frames[id], source_x, source_y, width, height, _type, start_x, start_y);
    }

    void onPartStart(int a, int b, int c, int d, int e, int f, int g, int h, int i) {
    }

    void onPartEnd(int a, int b, int c, int d, int e, int f, int g, int h, int i) {
    }

    void onPartDraw(int a, int b, int c, int d, int e, int f, int g, int h, int i) {
    }
}
