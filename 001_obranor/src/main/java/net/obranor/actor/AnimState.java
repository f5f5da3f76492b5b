/*
 * Holds the settings of one named animation state that Actor stores by name and plays through
 * ActorManager. Actor reads the index to select the ActorManager action, the looping flag to
 * decide whether a finished run is handled, and the type to choose that handling.
 */
package net.obranor.actor;

public class AnimState {
    /**
     * Type codes matched in Actor's finish handling: restore the last frame, remove via
     * scheduleEffects, hide, or nothing; Actor also handles type 4, which has no constant here.
     */
    public static final int KIND_RESTORE = 0;
    public static final int KIND_SCHEDULE = 1;
    public static final int KIND_HIDE = 2;
    public static final int KIND_OTHER = 3;

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return this.index;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getSpeed() {
        return this.speed;
    }

    public void setEndFrame(int endFrame) {
        this.endFrame = endFrame;
    }

    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public String getSound() {
        return this.sound;
    }

    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    public boolean isFlipped() {
        return this.flipped;
    }

    public void setLoopStart(int loopStart) {
        this.loopStart = loopStart;
    }

    public int getLoopStart() {
        return this.loopStart;
    }

    public void setLoopEnd(int loopEnd) {
        this.loopEnd = loopEnd;
    }

    public int getLoopEnd() {
        return this.loopEnd;
    }

    public int getSubtype() {
        return this.subtype;
    }

    public int getEndFrame() {
        return this.endFrame;
    }

    public void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }

    public void setStartFrame(int startFrame) {
        this.startFrame = startFrame;
    }

    public int getFrameCount() {
        return this.frameCount;
    }

    public int getStartFrame() {
        return this.startFrame;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public boolean isLooping() {
        return this.looping;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return this.priority;
    }

    public int getDuration() {
        return this.duration;
    }

    public void setDurationAndSubtype(int duration, int subtype) {
        this.subtype = subtype;
        this.duration = duration;
    }

    public AnimState() {
    }

    /**
     * Copies only frame count, start and end frame, name and looping. Index, type, speed, sound,
     * priority, loop bounds, duration, subtype and flipped keep their defaults, so a copy played
     * by Actor uses index 0 and type 0.
     */
    public AnimState(AnimState other) {
        this.setFrameCount(other.getFrameCount());
        this.setStartFrame(other.getStartFrame());
        this.setName(other.getName());
        this.setLooping(other.isLooping());
        this.setEndFrame(other.getEndFrame());
    }

    /**
     * Empty by default; Actor's table keys on the name, so unnamed states share one key.
     */
    private String name = "";
    private boolean looping = false;
    private int frameCount = 0;
    private int startFrame = 0;
    private int endFrame;
    private boolean flipped = false;
    private int speed = 0;
    private int type = 0;
    private String sound;
    private int priority = 0;
    private int loopStart = 0;
    private int loopEnd = 0;
    private int duration = 0;
    private int subtype = 0;
    /**
     * ActorManager action index passed by Actor.playAnimation; 0 until set.
     */
    private int index = 0;
}
