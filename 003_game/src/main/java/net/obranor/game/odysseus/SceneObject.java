/*
 * Moves a hand unit across the map toward the hero, lowers it when the hero is in reach, strikes
 * the hero with a "chopat" event at the bottom, then raises it and pauses before starting again.
 * Each idle tick of update steers with faceTowards, adds pixel offsets in applyMovement and turns
 * them into whole tiles in stepOffset. drawBack paints a shadow on the tile, and drawFront draws
 * the image lifted by chopHeight; both draw nothing once the stage reaches 3. getFacing reports
 * the cycle state rather than a facing.
 */
package net.obranor.game.odysseus;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.obranor.game.human.Human;
import net.obranor.game.human.MapArray;
import net.obranor.game.human.Position;
import net.obranor.game.human.Unit;

/**
 * A dragon hand on map 11. Setters for owner, map and target must run before update, which uses
 * all three.
 */
public class SceneObject implements Unit {
	/* State */
	private static final byte STATE_IDLE = 0;
	private static final byte STATE_MOVE = 1;
	private static final byte STATE_CHOP_START = 2;
	private static final byte STATE_DONE = 3;
	private byte state = STATE_IDLE;
	/* Facing */
	public static final byte FACING_LEFT = 0;
	public static final byte FACING_RIGHT = 1;

	private Position position;
	private MapArray map;
	/**
	 * Pixels added to the offset on each idle tick; with 16-pixel tiles the offset goes 7, 14, 21,
	 * so the third tick crosses into the next tile.
	 */
	private int moveStep = 7;
	/**
	 * A compass code from 0 to 7 set by faceTowards; facing is separate and picks the map half and
	 * the drawing branch.
	 */
	private byte direction;
	private Human target;
	private GameSession owner;
	private byte facing = FACING_LEFT;
	private int chopSpeed = 100;
	public int chopHeight = 250;
	/**
	 * Zero means the pause at the top has not begun.
	 */
	private long startTime = 0;
	private int offsetX = 0, offsetY = 0;

	public SceneObject(int row, int col) {
		this.position = new Position(row, col);
		this.direction = FACING_LEFT;
	}

	/**
	 * Cycle is IDLE, then MOVE (the hand comes down), then CHOP_START, then DONE, then back to
	 * IDLE.
	 */
	public void update() {
		Human hero = owner.getPlayer();
		Position hp = hero.getPosition();
		switch (state) {
		case STATE_IDLE:
			if (target.getFacing() == Human.STATE_DYING || target.getFacing() == Human.STATE_DEAD)
				return;
			// A left-facing hand acts only while the hero is in the right half of the map, and
			// the reverse for right-facing.
			if (facing == FACING_LEFT && hp.col < map.getHeight() / 2)
				return;
			else if (facing == FACING_RIGHT && hp.col > map.getHeight() / 2)
				return;

			// A row difference below 1 means the same row, and the column may differ by at most 2.
			if (Math.abs(position.row - hp.row) < 1 && Math.abs(position.col - hp.col) < 3)
				state = STATE_MOVE;
			else {
				// Below row 15 it chases the hero; otherwise it steers to a far position that
				// depends on facing.
				if (hp.row < 15)
					faceTowards(hp);
				else if (facing == FACING_LEFT)
					faceTowards(new Position(30, 30));
				else
					faceTowards(new Position(0, 30));
				applyMovement();
			}
			break;

		case STATE_MOVE:
			if (target.getFacing() == Human.STATE_DYING || target.getFacing() == Human.STATE_DEAD)
				return;
			// With 250 and 100, height drops 250, 150, 50, -50, then clamps to 0.
			if (chopHeight > 25) {
				chopHeight -= chopSpeed;
				break;
			} else if (Math.abs(position.row - hp.row) < 1 && Math.abs(position.col - hp.col) < 3) {
				chopHeight -= chopSpeed;
			}
			if (chopHeight <= 0) {
				chopHeight = 0;
				state = STATE_CHOP_START;
			}
			break;

		case STATE_CHOP_START:
			// Reach is checked again here, so a hero who stepped away takes no hit, but the cycle
			// still moves on to DONE.
			if (Math.abs(position.row - hp.row) < 1 && Math.abs(position.col - hp.col) < 3)
				hero.receiveEvent(this, "chopat", 10, 0);
			state = STATE_DONE;
			break;

		case STATE_DONE:
			// Rises back to 250 or more, then waits 500 ms at the top before idling.
			if (chopHeight < 250)
				chopHeight += chopSpeed;
			else {
				// The first tick at the top records the start of the 500 ms wait.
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

	public void drawFront(Graphics g) {
		if (GameSession.stage >= 3)
			return;
		// Raising chopHeight lifts the image by that many pixels.
		Image img = GameCanvas.dragonHandImage;
		// The image is centred on the tile's left edge, while the shadow in drawBack is centred on
		// the tile's middle.
		int x = position.col * Position.getTileWidth() - img.getWidth() / 2 + GameCanvas.mapOffsetX;
		int y = position.row * Position.getTileHeight() - chopHeight - img.getHeight() + GameCanvas.mapOffsetY;
		if (facing == FACING_RIGHT)
			GameCanvas.drawImageRegionBase(g, img, x, y, 0);
		else
			g.drawImage(img, x, y, 0);
	}

	public void drawBack(Graphics g) {
		if (GameSession.stage >= 3)
			return;
		g.setColor(0x00000000);
		int w = 64;
		int h = 40;
		// A 64 by 40 black ellipse centred on the tile.
		g.fillArc(position.col * Position.getTileWidth() - w / 2 + Position.getTileWidth() / 2 + GameCanvas.mapOffsetX,
				position.row * Position.getTileHeight() - h / 2 + Position.getTileHeight() / 2 + GameCanvas.mapOffsetY,
				w, h, 0, 360);
	}

	public void step() {
	}

	public boolean isActive() {
		return true;
	}

	public boolean isBlocked() {
		return true;
	}

	/**
	 * Returns the cycle state from 0 to 3, so callers see the phase of the chop.
	 */
	public byte getFacing() {
		return state;
	}

	public int getType() {
		return 0;
	}

	public void receiveEvent(Unit from, String eventName, int par0, int par1) {
	}

	/**
	 * Offsets change first, then stepOffset moves whole tiles, then the row is clamped to the map
	 * width and the column to the map height.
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
		stepOffset();

		if (position.row > map.getWidth() - 1)
			position.row = map.getWidth() - 1;
		else if (position.row < 0)
			position.row = 0;
		if (position.col > map.getHeight() - 1)
			position.col = map.getHeight() - 1;
		else if (position.col < 0)
			position.col = 0;
	}

	/**
	 * If dest equals the current tile, no branch matches and direction keeps its last value.
	 */
	private void faceTowards(Position dest) {
		if (dest.col > position.col && dest.row < position.row)
			direction = 1;
		else if (dest.col > position.col && dest.row == position.row)
			direction = 0;
		else if (dest.col > position.col && dest.row > position.row)
			direction = 7;
		else if (dest.col == position.col && dest.row > position.row)
			direction = 6;
		else if (dest.col < position.col && dest.row > position.row)
			direction = 5;
		else if (dest.col < position.col && dest.row == position.row)
			direction = 4;
		else if (dest.col < position.col && dest.row < position.row)
			direction = 3;
		else if (dest.col == position.col && dest.row < position.row)
			direction = 2;
	}

	/**
	 * Past a full tile the offset resets to 0 and the tile advances; below 0 it wraps to a full
	 * tile width and the tile steps back. Each axis moves at most one tile per call.
	 */
	private void stepOffset() {
		if (offsetX > Position.getTileWidth()) {
			offsetX = 0;
			position.col++;
		} else if (offsetX < 0) {
			offsetX = Position.getTileWidth();
			position.col--;
		}
		if (offsetY > Position.getTileHeight()) {
			offsetY = 0;
			position.row++;
		} else if (offsetY < 0) {
			offsetY = Position.getTileHeight();
			position.row--;
		}
	}

	public void setOwner(GameSession owner) {
		this.owner = owner;
	}

	public void setMap(MapArray map) {
		this.map = map;
	}

	public void setTarget(Human target) {
		this.target = target;
	}

	/**
	 * Sets facing, not direction.
	 */
	public void setDirection(byte facing) {
		this.facing = facing;
	}
}
