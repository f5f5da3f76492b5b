/*
 * Animation holds a one-based array of frames plus playback settings; Actor reads its frames,
 * length, looping flag and end mode. setFrameCount must run before setFrame, because frames is
 * null until then. The copy constructor lets several animations share one frame array.
 */
package net.obranor.game.actor;

class Animation {
	/**
	 * How Actor.advanceFrame treats a non-looping end: MODE_NONE holds the last frame, MODE_ONE
	 * clears tiles and MODE_PINGPONG hides the actor. MODE_ALL has no case there.
	 */
	public final static int MODE_NONE = 0;
	public final static int MODE_ONE = 1;
	public final static int MODE_PINGPONG = 2;
	public final static int MODE_ALL = 3;

	private int loopMode;
	private Frame[] frames;
	private int frameCount;

	private boolean looping;
	private int priority;
	private String tag;
	private int delay;
	private int repeat;
	private int offset;
	private int originX;

	private boolean reversed;
	private int speed;
	private int startX;
	private int endFrame;
	private int startFrame;

	private String label;

	/**
	 * Copies label, looping flag, start X and the start and end frame values. It keeps a reference
	 * to the same frames array. Mode, priority, delay, repeat and the origin values keep their
	 * defaults.
	 */
	public Animation(Animation animation) {
		this.looping = false;
		this.speed = 0;
		this.startX = 0;
		this.reversed = false;
		this.priority = 0;
		this.label = "";
		this.loopMode = 0;
		this.startFrame = 0;
		this.delay = 0;
		this.repeat = 0;
		this.originX = 0;
		this.offset = 0;
		this.frameCount = 0;
		this.frames = null;

		this.setEndFrame(animation.getEndFrame());
		this.setStartX(animation.getStartX());
		this.setLabelText(animation.getLabelText());
		this.setLooping(animation.isLooping());
		this.frames = animation.getFrames();
		this.setStartFrame(animation.getStartFrame());
	}

	public Animation() {
		this.looping = false;
		this.speed = 0;
		this.startX = 0;
		this.reversed = false;
		this.priority = 0;
		this.label = "";
		this.loopMode = 0;
		this.startFrame = 0;
		this.delay = 0;
		this.repeat = 0;
		this.originX = 0;
		this.offset = 0;
		this.frameCount = 0;
		this.frames = null;
	}

	public void setFrame(Frame frame) {
		// A frame with index 3 goes into slot 2; index 0 or one above the count throws
		// ArrayIndexOutOfBoundsException.
		this.frames[frame.getIndex() - 1] = frame;
	}

	public Frame getFrame(int p) {
		// p runs from 1 to getLength.
		return this.frames[p - 1];
	}

	public Frame[] getFrames() {
		return this.frames;
	}

	public int getMode() {
		return this.loopMode;
	}

	public int getLength() {
		// The count given to setFrameCount, not the number of frames set; unset slots are null,
		// and Actor's paint methods return early on a null frame.
		return this.frames.length;
	}

	public int getPriority() {
		return this.priority;
	}

	public String getTag() {
		return this.tag;
	}

	public int getDelay() {
		return this.delay;
	}

	public int getOffset() {
		return this.offset;
	}

	public int getOriginX() {
		return this.originX;
	}

	public int getSpeed() {
		return this.startFrame;
	}

	public int getStartFrame() {
		return this.endFrame;
	}

	public int getEndFrame() {
		return this.speed;
	}

	public int getStartX() {
		return this.startX;
	}

	public String getLabelText() {
		return this.label;
	}

	public boolean isLooping() {
		return this.looping;
	}

	public void setLooping(boolean looping) {
		this.looping = looping;
	}

	public boolean isReversed() {
		return this.reversed;
	}

	public void setReversed(boolean reversed) {
		this.reversed = reversed;
	}

	public void setMode(int v) {
		this.loopMode = v;
	}

	public void setFrameCount(int count) {
		this.frameCount = count;
		// Allocates a new array, dropping any frames set before.
		this.frames = new Frame[this.frameCount];
	}

	public void setPriority(int p) {
		this.priority = p;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setDelay(int d) {
		this.delay = d;
	}

	public void setRepeat(int more) {
		this.repeat = more;
	}

	public int getRepeat() {
		return this.repeat;
	}

	public void setSpeed(int s) {
		this.startFrame = s;
	}

	/**
	 * The first argument becomes originX and the second the offset.
	 */
	public void setOrigin(int o, int s) {
		this.offset = s;
		this.originX = o;
	}

	public void setStartFrame(int b) {
		this.endFrame = b;
	}

	public void setEndFrame(int e) {
		this.speed = e;
	}

	public void setStartX(int offset) {
		this.startX = offset;
	}

	public void setLabelText(String text) {
		this.label = text;
	}

}
