/*
 * Holds one game object: a grid-of-frames image with its animation state, a position that moves by
 * direction and speed, and many plain fields for stats, timers and bounds. Drawing crops one cell
 * of the image by clipping to frameWidth by frameHeight and shifting the whole image, with frames
 * mapping the animation step to a column and rowIndex picking the row. Animation is a handshake:
 * startAnimation arms a switch, setAnimation installs a new frame array, and updateAnimation
 * counts repeats and finally restores framesBackup. Movement and steering methods set direction
 * (0-3) and flipped together, and collision boxes come from size through the two half-extent
 * tables.
 */
package net.obranor.game.mobilepetII;

import com.nokia.mid.ui.DirectGraphics;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
	public Image image = null;
	// sprite type
	public byte kind;
	public int frameCols;
	public int frameRows;
	public int frameIndex;
	public int rowIndex;
	public int startCol;
	public int startRow;
	public int x;
	public int y;
	// probe points for map collision
	public int[] xs = new int[3];
	public int[] ys = new int[3];
	public int frameWidth;
	public int frameHeight;
	// animation frames for sprite
	public byte[] frames = null;
	// animation frame backup
	public byte[] framesBackup = null;
	public byte[] palette = null;
	
	// animation variables
	public int repeatCount = 0;
	public boolean flipped;
	/**
	 * True after setFrames, which makes updateAnimation return at once; setAnimation clears it
	 * when it installs a new sequence.
	 */
	public boolean framesSet;
	public boolean started = false;
	public boolean transitioning = false;
	/**
	 * Set by startAnimation and at the last frame of a repeating pass; only while it is set can
	 * the next setAnimation call arm pending.
	 */
	private boolean firstFrame = true;
	/**
	 * Armed by setAnimation when firstFrame is set, and consumed when a different frame array is
	 * installed; passing the same array leaves it armed.
	 */
	private boolean pending = false;
	
	// extra vars
	public int mode;
	public int modeTimer;
	public int damage;
	public int tick;
	public int strength;
	public int energy;
	public int attempts;
	public int level;
	public int timer;
	public int health;
	public boolean alive = false;
	public int range;
	public int timer2;
	public int homeX;
	public int homeY;
	public int boundLeft;
	public int boundTop;
	public int boundRight;
	public int boundBottom;
	public int boundLimit;
	public int turnCount;
	public boolean done = false;
	public String[] labels = null;
	
	public int targetId = -1;
	public int index = 0;
	public Sprite target = null;
	public int flags = 0;
	public int zOrder = 0;
	public int cooldown = 0;
	public int phase = 0;
	public int count = 0;
	public int adjust = 0;
	public int gap = 0;
	public int weight = 0;
	public int delay;
	
	// direction of sprite
	public int direction;	/* 0 up, 1 down, 2 left, 3 right */
	// sprite speed
	public int speed;
	public int width;
	// sprite size for collision
	public int size = 0;
	public int option = 0;
	public int counter = 0;
	public int lastDirection = -1;
	public int bonus = 0;
	
	public byte[] buffer = null;
	public boolean visible = false;
	public boolean enabled = false;
	// half extents of the collision box, indexed by size - 1
	public static final byte HALF_WIDTHS[] = { 8, 8, 8, 8, 12, 12, 12, 12, 12, 12, 10, 8, 8, 8, 8, 8, 8, 8, 8, 8 };
	/**
	 * Both tables hold 20 entries, so size must be 1 to 20 wherever they are read; size 0, as set
	 * by the field default, makes index size - 1 throw ArrayIndexOutOfBoundsException.
	 */
	public static final byte HALF_HEIGHTS[] = { 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 7, 7, 7, 7, 7, 7, 7, 7, 7 };
	public int score = 0;
	// experience, talking flag, and battle stats set by BattleRules
	public int lives;
	public boolean talking = false;
	public boolean inactive = false;
	public int maxHp, elseSlot, frameCount, retreatTimer, waitTimer;
	public int attackLazy, moveDelay, accuracy, attackRate, baseCooldown;
	// empty sprite
	public Sprite ()
	{
		
	}
	// simple sprite(for various purpose)
	public Sprite (byte kind)
	{
		this.kind = kind;
	}
	// normal sprite
	public Sprite (Image img, byte kind, int sfCols, int sfRows)
	{
		// Frame size comes from integer division, so a 50 pixel wide image with 3 columns gives
		// frameWidth 16 and leaves 2 unused pixels; zero columns or rows throws
		// ArithmeticException.
		image = img;
		this.kind = kind;
		this.frameCols = sfCols;
		this.frameRows = sfRows;
		frameIndex = 0;
		rowIndex = 0;
		startCol = 0;
		startRow = 0;
		frameWidth = image.getWidth () / frameCols;
		frameHeight = image.getHeight () / frameRows;
		flipped = false;
	}
	// sprite sharing the image of another sprite
	public Sprite (Sprite src, byte kind)
	{
		// Refers to the same Image object as src and copies its grid, frame size and size;
		// position, frames and stats start from field defaults.
		this.kind = kind;		
		this.frameCols = src.frameCols;
		this.frameRows = src.frameRows;
		frameIndex = 0;
		rowIndex = 0;
		startCol = 0;
		startRow = 0;
		flipped = false;
		image = src.image;
		this.size = src.size;
		this.frameWidth = src.frameWidth;
		this.frameHeight = src.frameHeight;
	}	
	public void setImage (Image image) {
		this.image = image;
	}
	// set stats and speed
	public void setSpeed (int health, int width, int strength, int speed)
	{
		this.health = health;
		this.width = width;
		this.speed = speed;
		this.strength = strength;
	}
	// set frames
	public void setFrames (byte[] frames)
	{
		// frames and framesBackup refer to the same array here, so the backup is what
		// updateAnimation later restores after a setAnimation sequence.
		this.frames = frames;
		framesBackup = frames;
		framesSet = true;
	}
	public void startAnimation ()
	{
		// A second call while started is still true keeps the running state; only setAnimation
		// clears started.
		if (started) return;
		frameIndex = 0;
		repeatCount = 0;
		transitioning = false;
		firstFrame = true;
		pending = false;
		started = true;
	}
	public void updateAnimation () 
	{
		// frameIndex is never changed in this method; the end-of-pass checks read whatever value
		// it holds.
		if (framesSet) return;
		if (transitioning) 
		{
			// A positive repeatCount is decremented each time frameIndex sits on the last entry,
			// so repeat 2 allows two passes before the count reaches 0 and the next call ends the
			// transition.
			if (repeatCount > 0) {
				if (frameIndex + 1 == frames.length) {
					firstFrame = true;
					repeatCount--;
				}
			} 
			else if (repeatCount == -1){ 
				if (frameIndex + 1 == frames.length) {
					firstFrame = true;
					repeatCount = -1;
				}
			}
			else
			{
				repeatCount = 0;
				transitioning = false;
			}
		} else {
			// Restoring the backup sets framesSet again, so later calls return at the top until a
			// new sequence is installed.
			setFrames (framesBackup);
		}
	}
	public void paintFrame (Graphics g, int x, int y) 
	{
		g.setClip (x, y, frameWidth, frameHeight);
		g.clipRect (x, y, frameWidth, frameHeight);
		
		// The whole image is shifted so the wanted cell lands at x, y inside the clip; with
		// frameWidth 16 and frames[frameIndex] 2, the image is drawn at x - 32, so pixels 32 to 47
		// of the strip appear at x to x + 15.
		g.drawImage (image, -frameWidth * frames[frameIndex] + x, -frameHeight * rowIndex + y, Graphics.LEFT | Graphics.TOP);
	}
	public void paintMirrored (Graphics g, int x, int y, int manipulation, DirectGraphics dg) 
	{
		g.setClip (x, y, frameWidth, frameHeight);
		g.clipRect (x, y, frameWidth, frameHeight);
		
		// The column is counted from the right edge to suit an image reversed horizontally by
		// manipulation; with frameCols 4 and frame value 1, column 2 is used.
		dg.drawImage (image, -frameWidth * (frameCols - 1 - frames [frameIndex])+ x, - frameHeight * rowIndex + y, Graphics.LEFT | Graphics.TOP, manipulation);
	}
	public void paint (Graphics g, int x, int y, int manipulation, DirectGraphics dg) 
	{
		if (flipped)
			paintMirrored (g, x, y, manipulation, dg);
		else
			paintFrame (g, x, y);		
	}
	// update animation
	public void setAnimation (int repeat, byte[] frames) 
	{
		started = false;
		if (firstFrame) 
		{
			firstFrame = false;
			pending = true;
		}
		// Arrays are compared by reference, so an equal but separate array still counts as new.
		if (this.frames == frames) return;
		if (pending) 
		{
			pending = false;
			frameIndex = 0;
			this.frames = frames;
			transitioning = true;
			framesSet = false;
			repeatCount = repeat;
		}
	}
	public void moveRight (int xmax)
	{
		flipped = false;
		direction = 3;
		// Kind 12 uses row 1 for sideways moves and row 2 for upward moves, while moveDown sets
		// row 0 for every kind.
		if (kind == 12)
			rowIndex = 1;
		// The bound is checked before the step, so x can pass xmax by up to speed - 1; x 98, xmax
		// 100, speed 4 ends at 102.
		if (x < xmax)
			x += speed;
	}
	public void moveLeft (int xmin)
	{
		flipped = true;
		direction = 2;
		if (kind == 12)
			rowIndex = 1;
		if (x > xmin)
			x -= speed;
	}
	public void moveUp (int ymin)
	{
		flipped = false;
		direction = 0;
		if (kind == 12)
			rowIndex = 2;
		if (y > ymin)
			y -= speed;
	}  
	public void moveDown (int ymax)	
	{
		flipped = false;
		direction = 1;
		rowIndex = 0;
		if (y < ymax)
			y += speed;
	}  
	// moves against the current direction
	public void advance (int step, boolean bigMove) {
		// With bigMove the distance is speed * step, so direction 3, speed 2 and step 3 move x
		// back by 6; a direction outside 0-3 leaves the position unchanged.
		if (bigMove) {
			switch (direction) {
				case 0: {
					y += speed * step;
					return;
				}
				case 1: {
					y -= speed * step;
					return;
				}
				case 2: {
					x += speed * step;
					return;
				} 
				case 3: {
					x -= speed * step;
					return;
				}
			}
			return;
		}
		switch (direction) {
			case 0: {
				y += step;
				return;
			}
			case 1: {
				y -= step;
				return;
			}
			case 2: {
				x += step;
				return;
			} 
			case 3: {
				x -= step;
				return;
			}
		}
	}	
	// DEBUG
	public void drawHitbox (Graphics g, int cx, int cy) {
		// x and y are the box centre; cx and cy are subtracted to turn map coordinates into screen
		// coordinates, and the clip and colour stay set afterwards.
		int xh = x - Sprite.HALF_WIDTHS[size - 1];
		int yh = y - Sprite.HALF_HEIGHTS[size - 1];
		g.setColor (0xff0000);
		g.setClip (xh - cx, yh - cy, Sprite.HALF_WIDTHS[size - 1] * 2, Sprite.HALF_HEIGHTS[size - 1] * 2);
		g.fillRect (xh - cx, yh - cy, Sprite.HALF_WIDTHS[size - 1] * 2, Sprite.HALF_HEIGHTS[size - 1] * 2);
	}
	public boolean collidesWith (Sprite target) {
		// Sprites of the same kind never collide with each other.
		if (kind == target.kind)
			return false;
		boolean collides = true;
		int x1l = x - HALF_WIDTHS[size - 1], x1r = x + HALF_WIDTHS[size - 1];
		int y1u = y - HALF_HEIGHTS[size - 1], y1d = y + HALF_HEIGHTS[size - 1];
		
		int x2l = target.x - HALF_WIDTHS[target.size - 1], x2r = target.x + HALF_WIDTHS[target.size - 1];
		int y2u = target.y - HALF_HEIGHTS[target.size - 1], y2d = target.y + HALF_HEIGHTS[target.size - 1];
		
		// extend the box by 2 in the facing direction
		switch (direction) {
			case 0: {
				y1u -= 2;
				break;
			}
			case 1: {
				y1d += 2;
				break;
			}
			case 2: {
				x1l -= 2;
				break;
			}
			case 3: {
				x1r += 2;
				break;
			}
		}
		
		// Each test rules out a box lying wholly to one side, so touching edges still count as a
		// hit; x1 spanning 10-26 and x2 spanning 26-42 give x1r == x2l, neither test fires, and
		// the call returns true.
		if ((x1l > x2r) && (x1r > x2l)) collides = false;
		if ((x1l < x2r) && (x1r < x2l)) collides = false;
		
		if ((y1u > y2d) && (y1d > y2u)) collides = false;
		if ((y1u < y2d) && (y1d < y2u)) collides = false;
		return collides;	
	}
	// bullets
	public boolean moveIfFree (MapLoader map, int step) {
		boolean moved = false;
		// test all 3 probe points
		for (int i = 0; i < 3; i++) {
			// The shift divides by 16 to get the tile, so probe x 37 checks column 2; the first
			// blocked probe pushes the sprite back by speed * step and the loop stops.
			if (map.isBlocked (xs[i] >> 4, ys[i] >> 4)) {
				advance (step, true);
				moved = true;
				break;
			}
		}
		return moved;
	}
	public void updateBounds () {
		int r = 4;
		switch (direction)
		{
			case 0: {
				xs[0] = x;
				xs[1] = x - range;
				xs[2] = x + range;
				// For up or down the probes form a row 4 pixels ahead; with x 100, y 50, range 6
				// and direction 0 they are (100, 46), (94, 46) and (106, 46).
				ys[0] = ys[1] = ys[2] = y - r;
				break;
			}
			case 1: {
				xs[0] = x;
				xs[1] = x - range;
				xs[2] = x + range;
				ys[0] = ys[1] = ys[2] = y + r;
				break;
			}
			case 2: {
				// For left or right the probes form a column range pixels ahead, spread 4 pixels
				// above and below the centre.
				xs[0] = xs[1] = xs[2] = x - range;
				ys[0] = y;
				ys[1] = y - r;
				ys[2] = y + r;
				break;
			}
			case 3: {
				xs[0] = xs[1] = xs[2] = x + range;
				ys[0] = y;
				ys[1] = y - r;
				ys[2] = y + r;
				break;
			}
		}
	}
	public void aimAt (int x2, int y2, int delta) {
		flipped = false;
		//	0: up, 1: down, 2: left, 3: right
		if (y2 <= y) {
			// A vertical direction wins only when the vertical gap exceeds delta; with y 50, y2 40
			// and delta 8 the sprite faces up, but with y2 45 it turns toward x2 instead.
			if (Math.abs (y2 - y) > delta) direction = 0;
			else if (x2 > x) 
				direction = 3;
			else {
				direction = 2;
				flipped = true;
			}
		} else if (y2 > y) {	
			if (Math.abs (y2 - y) > delta) direction = 1;
			else if (x2 > x) 
				direction = 3;
			else {
				direction = 2;
				flipped = true;
			}
		}
	}
	public void chaseTarget (Sprite target, int delta) {
		flipped = false;
		//	0: up, 1: down, 2: left, 3: right
		if (target.y <= y) {
			// Unlike aimAt, the choice rests on the horizontal gap: within delta the sprite goes
			// straight up or down, otherwise it lines up sideways first.
			if (Math.abs (target.x - x) < delta) {
				direction = 0; 
				// caterpillar only
				if (kind == 12)
					rowIndex = 2;
			}
			else {
				// caterpillar only
				if (kind == 12)
					rowIndex = 1;
				if (target.x > x) 
					direction = 3;
				else {
					direction = 2;
					flipped = true;
				}
			}
		} else if (target.y > y) {
			if (Math.abs (target.x - x) < delta) {
				direction = 1; 
				rowIndex = 0;
			}
			else if (target.x > x) 
				direction = 3;
			else {
				direction = 2;
				flipped = true;
			}
		}
	}
	public void turnAtEdge (int side, int x2, int y2, boolean clockwise) {
		switch (side) {
			// up, down
			case 0: case 1: {
				// For an up or down edge the sprite turns sideways, toward x2 when clockwise and
				// away from it otherwise; x 20, x2 50 and clockwise give direction 3.
				if (x <= x2) {
					if (clockwise) direction = 3;
					else {
						direction = 2;
						flipped = true;
					}
				} else {
					if (clockwise) {
						direction = 2;
						flipped = true;
					}
					else direction = 3;
				}
				break;
			}
			// left, right
			case 2: case 3: {
				// For a left or right edge y2 decides the vertical turn in the same way, and
				// flipped is left as it was.
				if (y <= y2) direction = clockwise ? 1 : 0;
				else direction = clockwise ? 0 : 1; 				
				break;
			}	
		}
	}
	/** turns right/left 
	 * @param side side to turn away from
	 * @param target target sprite 
	 * @param clockwise rotating direction (clock/anti-clock)
	 */
	public void turnTowards (int side, Sprite target, boolean clockwise) 
	{
		switch (side) {
			// up, down
			case 0: case 1: {					
				if (x <= target.x) {
					if (clockwise) direction = 3;
					else {
						direction = 2;
						flipped = true;
					}
				} else { 
					direction = clockwise ? 2 : 3; 
					if (clockwise) 
						flipped = true;
				}
				break;
			}
			// left, right
			case 2: case 3: {
				if (y <= target.y) direction = clockwise ? 1 : 0;
				else direction = clockwise ? 0 : 1; 				
				break;
			}	
		}	
	}
	// turn without clock
	public void randomTurn (int side, Random r) {
		// kol ends up in 1 to 10, and values above 5 choose left or up, otherwise right or down.
		int kol = Math.abs (r.nextInt () % 10) + 1;
		switch (side) {
			// up, down
			case 0: case 1: 
				if (kol > 5) {
					direction = 2;
					flipped = true;
				}
				else 
					direction = 3; 
				break;
			// left, right
			case 2: case 3:
				if (kol > 5) direction = 0;
				else direction = 1; 				
				break;
			}
	}
	// change direction only
	public void turnRandomly (Random rand)
	{
		int newDir = -1;
		// Values 6 to 9 reverse the direction; 0 to 5 apply the fixed sideways mapping up to
		// right, down to left, left to down, right to up; a direction outside 0-3 becomes -1.
		int kol = Math.abs (rand.nextInt () % 10);
		if (kol > 5)
		{
			if (direction == 0) newDir = 1;
			else if (direction == 1) newDir = 0;
			else if (direction == 2) newDir = 3;
			else if (direction == 3) newDir = 2;
		}
		else
		{
			if (direction == 0) newDir = 3;
			else if (direction == 1) newDir = 2;
			else if (direction == 2) newDir = 1;
			else if (direction == 3) newDir = 0;
		}
		direction = newDir;	
		// change object image orientation
		updateFlip (newDir);
	}
	private void updateFlip (int direction) {
		switch (direction)
		{
			case 0:
				flipped = false; break;
			case 1:
				flipped = false; break;
			case 2:
				flipped = true; break;
			case 3:
				flipped = false; break;
		}
	}
	public void chooseDirection (boolean randomTurn, Random r) {
		 int newDir = -1;
		// 0: up, 1: down, 2: left, 3: right
		 if (!randomTurn) {
			 // Without randomTurn a random direction is drawn until it differs from the current
			 // one; with randomTurn the direction is simply reversed.
			 while (newDir == -1 || newDir == direction) 
				newDir = Math.abs (r.nextInt () % 4); 
		 	}
		 else {
			 if (direction == 0) newDir = 1;
			 else if (direction == 1) newDir = 0;
			 else if (direction == 2) newDir = 3;
			 else if (direction == 3) newDir = 2;
		 }
		 direction = newDir;			 
		 
		 updateFlip (newDir);
	}
	// hand over thinking
	public void think (boolean randomTurn, Random r) 
	{
		 switch (direction) {
			 case 0: {
				 moveUp (boundTop);
				 break;
			 	} 
			 case 1: {
				 // boundTop and boundRight are the least and largest y, boundBottom and
				 // boundLimit the least and largest x.
				 moveDown (boundRight);
				 break;
			 	} 
			 case 2: {
				 moveLeft (boundBottom);
				 break;
			 	}
			 case 3: {
				 moveRight (boundLimit);
				 break;
			 	}
		 }
		 
		 // Each move checks the bound before stepping, so the sprite can pass it; y 12, boundTop
		 // 10 and speed 4 end at y 8, which meets this test and picks a new direction.
		 if (y <= boundTop || y >= boundRight|| x <= boundBottom ||x >= boundLimit) {			 
			chooseDirection (randomTurn, r);
		 }
	}
	// set movement bounds	
	public void setBounds (int w, int h, int x1, int x2, int y)
	{
		boundLeft = w;
		boundTop = h;
		boundRight = x1;
		boundBottom = x2;
		boundLimit = y;
	}
	// set bounds relative to the home position
	public void setBoundsFromHome (int w, int h, int x1, int x2, int y)
	{
		boundLeft = w;
		// All four limits are offsets from the home point; homeX 100, homeY 80 and arguments 20,
		// 30, 40, 50 give boundTop 60, boundRight 110, boundBottom 60 and boundLimit 150.
		boundTop = homeY - h;
		boundRight = homeY + x1;
		boundBottom = homeX - x2;
		boundLimit = homeX + y;
	}
	public void setBoundsFromBytes (byte[] bounds) {
		// Java bytes are signed, so each offset is limited to -128 to 127 and must be set after
		// homeX and homeY.
		boundLeft = bounds[0];
		boundTop = homeY - bounds[1];
		boundRight = homeY + bounds[2];
		boundBottom = homeX - bounds[3];
		boundLimit = homeX + bounds[4];
	}
	public void setPosition (int x, int y, boolean homeDefault) {
		this.x = x;
		this.y = y;
		if (homeDefault) {
			homeX = x;
			homeY = y;
		}
	}
	public void resetToHome () {
		setPosition (homeX, homeY, false);
		// Only direction is reset; flipped and rowIndex keep their last values.
		direction = 0;
	}
	public void setSpeed (int range, int speed) {
		this.range = range;
		// The second value is the vertical draw offset, not the speed.
		this.timer = speed;
	}
	/* sets target sprite */
	public void setTarget (Sprite target) {
		this.target = target;
	}
	/* clears target sprite */
	public void clearTarget () {
		if (target != null) target = null;
	}
}
