/*
 * Holds the settings of one named animation state: frame range, duration, repeat and delay counts,
 * speed, pivot, and looping and paused flags. Actor keys these objects by name and passes
 * getDuration to ActorManager when a state is applied. When a non-looping animation finishes,
 * Actor reads getStartFrame as a code for what to do next. Both constructors zero every number,
 * and animation starts null.
 */
package net.obranor.game.human;

class ActorState
{
    public static final int MODE_NONE = 0;
    public static final int MODE_ONCE = 1;
    public static final int MODE_LOOP = 2;
    public static final int MODE_HOLD = 3;

    private String name;
    private int duration;
    private int startFrame;
    private int endFrame;
    private String animation;
    private int repeatCount;
    /**
     * When true, Actor's handleState ignores the end of the animation, so no end action runs.
     */
    private boolean looping;
    private boolean paused;
    private int delay;
    private int speed;
    private int pivotX;
    private int pivotY;

    /**
     * Copies only the name and looping flag from proto; all timing, frame and pivot values start
     * at 0. A null proto throws NullPointerException.
     */
    public ActorState(ActorState proto)
    {
        this.name = "";
        this.looping = false;
        this.paused = false;
        this.endFrame = 0;
        this.startFrame = 0;
        this.speed = 0;
        this.repeatCount = 0;
        this.delay = 0;
        this.pivotX = 0;
        this.pivotY = 0;
        this.duration = 0;
        setName(proto.getName());
        setLooping(proto.isLooping());
    }

    public ActorState()
    {
        this.name = "";
        this.looping = false;
        this.paused = false;
        this.endFrame = 0;
        this.startFrame = 0;
        this.speed = 0;
        this.repeatCount = 0;
        this.delay = 0;
        this.pivotX = 0;
        this.pivotY = 0;
        this.duration = 0;
    }

    public int getDuration() {
        return this.duration;
    }

    public int getStartFrame() {
        return this.startFrame;
    }

    public int getEndFrame() {
        return this.endFrame;
    }

    public String getAnimation() {
        return this.animation;
    }

    public int getRepeatCount() {
        return this.repeatCount;
    }

    public int getDelay() {
        return this.delay;
    }

    public int getPivotX() {
        return this.pivotX;
    }

    public int getPivotY() {
        return this.pivotY;
    }

    public void onLoopEnd(int currentLoop) {
    }

    public void onFrameChanged(int frame) {
    }

    public void onStep(int braveTime) {
    }

    public int getSpeed() {
        return this.speed;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public boolean isLooping() {
        return this.looping;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isPaused() {
        return this.paused;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setStartFrame(int startFrame) {
        this.startFrame = startFrame;
    }

    public void setEndFrame(int endFrame) {
        this.endFrame = endFrame;
    }

    public void setAnimation(String animation) {
        this.animation = animation;
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    /**
     * The argument order is y then x: setPivot(3, 5) stores pivotY 3 and pivotX 5.
     */
    public void setPivot(int pivotY, int pivotX) {
        this.pivotX = pivotX;
        this.pivotY = pivotY;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }
}
