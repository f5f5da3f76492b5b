/*
 * An enemy that follows the hero over its half of the map, lowers itself step by step to strike
 * when the hero is next to it, then rises and waits before following again. update runs this as
 * the states IDLE, MOVE, CHOP_START and DONE. Moves go through faceTowards, applyMovement and
 * stepOffset as pixel offsets inside a tile. paint and paintShadow draw it only before chapter 3,
 * with the image lifted chopHeight pixels above its shadow. setWorld, setMap and setUnit must run
 * before the first update.
 */
package net.obranor.game.odysseus;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.obranor.game.human.Entity;
import net.obranor.game.human.Human;
import net.obranor.game.human.Layer;
import net.obranor.game.human.Point;

public class Lumberjack implements Entity {
	/* State */
	private static final byte STATE_MOVE = 1;
	private static final byte STATE_DONE = 3;;
	private static final byte STATE_CHOP_START = 2;
	private static final byte STATE_IDLE = 0;
	/**
	 * Despite its name, STATE_MOVE is the chopping phase; moving happens in STATE_IDLE.
	 */
	private byte state = STATE_IDLE;
	/* Facing */
	public static final byte FACING_LEFT = 0;
	public static final byte FACING_RIGHT = 1;

	private Point position;
	private Layer map;
	private int moveStep = 7;
	/**
	 * Eight-way heading used by applyMovement: 0 is right, then anticlockwise through 7,
	 * down-right.
	 */
	private byte direction;
	private Human unit;
	private GameController world;

	public Lumberjack(int x, int y) {
		this.chopSpeed = 100;
		this.position = new Point(x, y);
		this.direction = FACING_LEFT;
		offsetX = 0;
		offsetY = 0;
		this.chopHeight = 250;
		this.startTime = 0;
	}

	/**
	 * Which half of the map this one covers, set from outside; it is separate from the eight-way
	 * direction.
	 */
	private byte facing = FACING_LEFT;
	private int chopSpeed;
	/**
	 * Pixel height of the image above its tile; the constructor sets 250.
	 */
	public int chopHeight;
	/**
	 * Zero means the wait in STATE_DONE has not started.
	 */
	private long startTime;

	public void update() {
		Human hero = world.getHero();
		switch (state) {
		case STATE_IDLE:
			if (unit.getState() == 4 || unit.getState() == 5)
				return;
				
			// One facing left ignores a hero left of the centre column, and one facing right
			// ignores a hero right of it.
			if (facing == FACING_LEFT
					&& hero.getPosition().x < map.getCols() / 2)
				return;// Don't approach
			else if (facing == FACING_RIGHT
					&& hero.getPosition().x > map.getCols() / 2)
				return;// Don't approach

			// Under one row and under three columns from the hero counts as in reach; the strike
			// and the chopat message use the same test.
			if (Math.abs(position.y - hero.getPosition().y) < 1
					&& Math.abs(position.x - hero.getPosition().x) < 3)
				state = STATE_MOVE;
			else {
				// A hero above row 15 is chased directly; otherwise it heads for (30,30) or
				// (30,0), depending on facing.
				if (world.getHero().getPosition().y < 15) {
					faceTowards(world.getHero().getPosition());
					applyMovement();
				} else {
					if (facing == FACING_LEFT)
						faceTowards(new Point(30, 30));
					else
						faceTowards(new Point(30, 0));
					applyMovement();
				}
			}
			break;

		case STATE_MOVE: // Chopping
		{
			if (unit.getState() == 4 || unit.getState() == 5)
				return;
				
			// With chopSpeed 100 and a start of 250, three ticks give 150, 50 and -50. Each of
			// these ticks breaks early, so the hero can be struck only on a later tick.
			if (chopHeight > 25) {
				chopHeight -= chopSpeed;
				break;
			} else {
				// Strike player
				if (Math.abs(position.y - hero.getPosition().y) < 1
						&& Math.abs(position.x - hero.getPosition().x) < 3) {
					hero.strike();
					chopHeight -= chopSpeed;
				}
			}

			// Reached on the first tick that starts at 25 or below, whether or not the hero was
			// struck; e.g. -50 is clamped to 0.
			if (chopHeight <= 0) {
				chopHeight = 0;
				state = STATE_CHOP_START;
			}
		}
			break;

		case STATE_CHOP_START:
			if (Math.abs(position.y - hero.getPosition().y) < 1
					&& Math.abs(position.x - hero.getPosition().x) < 3)
				hero.onInteract(this, "chopat", 10, 0);
			state = STATE_DONE;
			break;

		case STATE_DONE: // Return
			// Rises 0, 100, 200, 300, then waits over 500 ms before chasing again.
			if (chopHeight < 250)
				chopHeight += chopSpeed;
			else {
				if (startTime == 0)
					startTime = System.currentTimeMillis();
				if (System.currentTimeMillis() - startTime > 500) {
					state = STATE_IDLE;
					startTime = 0;
				}
			}
			break;
		default:
		}
	}

	public void onEnter() {
	}

	public boolean isBlocked() {
		return false;
	}

	public boolean canAct() {
		return true;
	}

	public void paint(Graphics g) {
		if (GameController.chapter >= 3)
			return;
		// Facing consider
		Image lumberImg = GameCanvas.dragonHandImage;
		int w = lumberImg.getWidth();
		int h = lumberImg.getHeight();
		if (facing == FACING_RIGHT) {
			GameCanvas.drawImageDirect(g, lumberImg, position.x
					* Point.getTileWidth() - w / 2, position.y
					* Point.getTileHeight()
					- chopHeight - h, 8192);
		} else {
			// Anchor 0 is top-left in MIDP, so the image is centred on the tile's left edge and
			// its bottom sits chopHeight above the tile top.
			g.drawImage(lumberImg, position.x
					* Point.getTileWidth() - w / 2, position.y
					* Point.getTileHeight()
					- chopHeight
					- h,
					0);
		}
	}

	public void paintShadow(Graphics g) {
		if (GameController.chapter >= 3)
			return;
		// The 64x40 black ellipse stays on the tile centre, so the gap to the image shows
		// chopHeight.
		g.setColor(0x00000000);
		int w = 64;
		int h = 40;
		g.fillArc(
				position.x * Point.getTileWidth() - w / 2
						+ Point.getTileWidth() / 2,
				position.y * Point.getTileHeight() - h / 2
						+ Point.getTileHeight() / 2, w, h, 0, 360);
	}

	public byte getState() {
		return state;
	}

	public int getPriority() {
		return 0;
	}

	public void onInteract(Entity sender, String message, int x, int y) {
	}

	private int offsetX = 0, offsetY = 0;

	/**
	 * Adds moveStep pixels to the offsets along direction, lets stepOffset turn overflow into tile
	 * steps, then clamps the tile position to the map.
	 */
	private void applyMovement() {
		switch (direction) {
		case 0: // RIGHT
			offsetX += moveStep;
			break;
		case 1: // TOP RIGHT
			offsetX += moveStep;
			offsetY -= moveStep;
			break;
		case 2: // TOP
			offsetY -= moveStep;
			break;
		case 3: // TOP LEFT
			offsetX -= moveStep;
			offsetY -= moveStep;
			break;
		case 4: // LEFT
			offsetX -= moveStep;
			break;
		case 5: // DOWN LEFT
			offsetX -= moveStep;
			offsetY += moveStep;
			break;
		case 6: // DOWN
			offsetY += moveStep;
			break;
		case 7: // DOWN RIGHT
			offsetX += moveStep;
			offsetY += moveStep;
			break;
		default:
		}

		stepOffset(direction);

		if (position.y > map.getRows() - 1)
			position.y = map.getRows() - 1;
		else if (position.y < 0)
			position.y = 0;

		if (position.x > map.getCols() - 1)
			position.x = map.getCols() - 1;
		else if (position.x < 0)
			position.x = 0;
	}

	/**
	 * 朝目标输入目的地
	 * 
	 * @param dest
	 */
	private void faceTowards(Point dest) {
		// Picks the heading from the signs of dx and dy; if dest equals position, direction is
		// left unchanged.
		if (dest.x > position.x && dest.y < position.y) // TOP RIGHT
			direction = 1;
		else if (dest.x > position.x && dest.y == position.y) // RIGHT
			direction = 0;
		else if (dest.x > position.x && dest.y > position.y) // DOWN RIGHT
			direction = 7;
		else if (dest.x == position.x && dest.y > position.y) // DOWN
			direction = 6;
		else if (dest.x < position.x && dest.y > position.y) // DOWN LEFT
			direction = 5;
		else if (dest.x < position.x && dest.y == position.y) // LEFT
			direction = 4;
		else if (dest.x < position.x && dest.y < position.y) // TOP LEFT
			direction = 3;
		else if (dest.x == position.x && dest.y < position.y) // TOP
			direction = 2;
	}

	// Util
	public void setWorld(GameController world) {
		// update and applyMovement read world, unit and map without checks, so these setters must
		// be called first.
		this.world = world;
	}

	public void stepOffset(byte direction) {
		position.normalize();
		// With a tile width of 20, steps of 7 give 7, 14 and 21, and the third step moves one tile
		// right and resets to 0. Going below 0 moves one tile left and restarts at the full width.
		if (offsetX > Point.getTileWidth()) {
			offsetX = 0;
			position.x++;
		} else if (offsetX < 0) {
			offsetX = Point.getTileWidth();
			position.x--;
		}
		if (offsetY > Point.getTileHeight()) {
			offsetY = 0;
			position.y++;
		} else if (offsetY < 0) {
			offsetY = Point.getTileHeight();
			position.y--;
		}
	}

	public void setMap(Layer map) {
		this.map = map;
	}

	public void setUnit(Human unit) {
		this.unit = unit;
	}

	public void setFacing(byte facing) {
		this.facing = facing;
	}
}
