package net.obranor.game.actor;

/**
 * One frame of an Animation, read in this order: index (1-based), image id, transform (0 plain,
 * 1 and 2 mirrored), x and y offsets in pixels, and the duration in ms.
 */
class Frame {
    private int index;
    private int imageId;
    private int transform;
    private int offsetX;
    private int offsetY;
    private long duration;

    Frame() {
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setX(int imageId) {
        this.imageId = imageId;
    }

    public void setY(int transform) {
        this.transform = transform;
    }

    public void setWidth(int offsetX) {
        this.offsetX = offsetX;
    }

    public void setHeight(int offsetY) {
        this.offsetY = offsetY;
    }

    public void setTimestamp(long duration) {
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }

    public int getImageIndex() {
        return imageId;
    }

    public int getImageId() {
        return imageId;
    }

    public int getOffset() {
        return imageId;
    }

    public int getTransform() {
        return transform;
    }

    public int getType() {
        return transform;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }
}
