/*
 * Actor is a map unit that plays named animations and reacts to a unit with id 21001 by changing
 * GameWorld's shared static state. paintAt and paint both pick the current animation, defaulting
 * to "stand". They move frameIndex forward once the frame's duration has passed since
 * lastFrameTime, then draw the frame's image using one of its transforms. When a non-looping
 * animation runs past its end, advanceFrame acts on its mode: it holds the last frame, clears the
 * unit's map tiles, or hides the actor. Position is in tiles, with x as the row and y as the
 * column, plus pixel offsets that normalizePosition carries into whole tiles. setMap and setGame
 * must be called before any tile or task work.
 */
package net.obranor.game.actor;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.obranor.game.odysseus.GameCanvas;
import net.obranor.game.odysseus.GameWorld;

public class Actor implements MapUnit, Cell {
	private String name;
	/**
	 * Animations keyed by their label text; copy hands the same table to the new actor.
	 */
	private Hashtable animations;
	private GameWorld game;
	/**
	 * Once false, paint and paintAt return at once; it is cleared by the MODE_PINGPONG end case.
	 */
	private boolean active;
	private static final byte PLAYER = 0;
	private Animation animation;
	private byte kind;
	private byte direction;
	/**
	 * renderPosition is the tile position whose layer values updateTiles last wrote; a difference
	 * from position means the map still has to be updated.
	 */
	private Point position, renderPosition;
	/**
	 * One-based, matching Animation.getFrame, which subtracts 1.
	 */
	private int frameIndex;
	private int width, height;
	private int sessionId;
	private int unitType;
	private int stage;
	private String label;
	private int offsetX, offsetY;/* 绘图偏移 */
	private MapArray map;
	/**
	 * Zero means timing has not started; the next paint call stamps it with its sid.
	 */
	private long lastFrameTime;

	public Actor() {
		this.direction = (byte) 0;
		this.stage = 0;
		this.animations = new Hashtable();
		this.renderPosition = new Point();
		this.active = true;
		this.position = new Point();
		this.width = 1;
		this.frameIndex = 1;
		this.height = 1;
		this.kind = 0;
		this.lastFrameTime = 0;
		this.animation = null;
	}

	/**
	 * A second animation with the same label replaces the first.
	 */
	public void addAnimation(Animation animation2) {
		animations.put(animation2.getLabelText(), animation2);
	}

	public void reset() {
	}

	public boolean isAlive() {
		return true;
	}

	public boolean isVisible() {
		return false;
	}

	/**
	 * 检查当前动画是否已经结束
	 */
	private void advanceFrame(Animation anim) {
		// This runs just after frameIndex was incremented, so it passes the end only at length +
		// 1; a looping 4-frame animation goes 4, 5, then back to 1.
		if (this.frameIndex > anim.getLength()) {
			if (anim.isLooping()) {
				this.frameIndex = 1;
				lastFrameTime = 0;
			} else {
				switch (anim.getMode()) {
				case Animation.MODE_NONE:
					// Holds on the last frame, so a 4-frame animation keeps showing frame 4.
					this.frameIndex = anim.getLength();
					break;
				case Animation.MODE_ONE:
					this.refreshTiles();
					break;
				case Animation.MODE_PINGPONG:
					// The actor stays in place but is no longer drawn.
					this.active = false;
					break;
				// Rewinds to frame 1 and also clears the tiles and drops the task.
				case 4:
					frameIndex = 1;
					lastFrameTime = 0;
					refreshTiles();
					game.removeTask(this);
					break;
				}
			}
		} else
			this.onTick();
	}

	/**
	 * For layers 0, 1 and 2, fillRegion covers the height by width area at position. It passes 0
	 * for layers 0 and 2 and -1 for layer 1. Afterwards the actor is removed from the game's
	 * tasks.
	 */
	public void refreshTiles() {
		for (int x = 0; x < 3; x++) {
			int len = 0;
			if (x == 1)
				len = -1;

			map.fillRegion(MapArray.LAYER_ID, position.x, position.y,
					x, len, height, width, len);
		}
		game.removeTask(this);
	}

	/**
	 * The new actor shares this one's position Point, map and animations table, because the
	 * setters store references. Frame, timing, offsets, active flag and current animation start
	 * from the constructor's defaults.
	 */
	public Actor copy() {
		Actor actor = new Actor();
		actor.setWidth(width);
		actor.setPosition(position);
		actor.setMap(map);
		actor.setUnitType(unitType);
		actor.setName(name);
		actor.setLabel(label);
		actor.setHeight(height);
		actor.setAnimations(animations);
		actor.setGame(game);
		return actor;
	}

	public void paintAt(Graphics g, int absx, int absy, long sid) {
		if (!active)
			return;
		// Chooses "stand" on first paint; findAnimation returns null when no animation has that
		// label.
		if (this.animation == null)
			this.setAnimation("stand");
		Frame f = this.animation.getFrame(this.frameIndex);
		if (f == null)
			return;

		// Example: with lastFrameTime stamped at 1000, a frame lasting 100 advances once sid
		// reaches 1100. This call still draws the old frame f.
		if (lastFrameTime == 0)
			lastFrameTime = sid;

		/* 每隔指定的间隔时间就播放下一帧 */
		if ((sid - lastFrameTime) >= f.getDuration()) {
			this.frameIndex++;
			lastFrameTime = 0;
			this.advanceFrame(this.animation);
		}

		Image img = MapLoader.getImage(f.getImageIndex());
		if (img == null)
			return;
		/*
		 * 将相对于地图的位置转换为实际的像素坐标
		 */
		final int drawWidth = width * Point.getDefaultWidth();
		// The unit's footprint in pixels: width and height are in tiles.
		final int drawHeight = height * Point.getDefaultHeight();
		// Centres the image over the footprint: with 16-pixel tiles, width 1 and a 24-pixel image,
		// offset is 12 - 8 = 4, so the image starts 4 pixels left of the tile.
		final int offset = img.getWidth() / 2 - drawWidth / 2;
		// Lines up the image's bottom with the footprint's bottom: a 40-pixel image over one
		// 16-pixel tile is raised 24 pixels.
		final int v = img.getHeight() - drawHeight;
		// position.y is the column, so it scales by tile width; position.x is the row and scales
		// by tile height.
		final int drawx = position.y * Point.getDefaultWidth() - offset + absx + offsetX
				+ f.getOffsetX();
		final int drawy = position.x * Point.getDefaultHeight() - v + absy + offsetY
				+ f.getOffsetY();

		// Drawn before the sprite so the sprite covers it, at the tile corner without image
		// centring or the frame offsets.
		drawSelection(g, position.y * Point.getDefaultWidth() + absx + offsetX, position.x * Point.getDefaultHeight()+ absy + offsetY);

		// Transforms 1 and 2 go through GameCanvas.drawImageDirect with fixed flags; any other
		// value draws nothing.
		switch (f.getTransform()) {
		case 0:
			g.drawImage(img, drawx, drawy, 0);
			break;
		case 1:
			GameCanvas.drawImageDirect(g, img, drawx, drawy, 8192);
			break;
		case 2:
			GameCanvas.drawImageDirect(g, img, drawx, drawy, 16384);
			break;
		}
	}

	/**
	 * 这里动画是一幅一幅的画出来的
	 * 
	 * @param g
	 * @param absx
	 *            相对于游戏舞台的X坐标
	 * @param absy
	 *            相对于游戏舞台的Y坐标
	 */
	public void paint(Graphics g, int absx, int absy, long sid) {
		// Same timing and frame advance as paintAt, but the image is drawn straight at absx, absy
		// with no tile conversion, offsets or selection ellipse.
		if (!active)
			return;
		if (this.animation == null)
			this.setAnimation("stand");
		Frame f = this.animation.getFrame(this.frameIndex);
		if (f == null)
			return;

		if (lastFrameTime == 0)
			lastFrameTime = sid;

		/** 每隔指定的间隔时间就播放下一帧 */
		if ((sid - lastFrameTime) >= f.getDuration()) {
			this.frameIndex++;
			lastFrameTime = 0;
			this.advanceFrame(this.animation);
		}
		Image img = MapLoader.getImage(f.getImageIndex());
		if (img == null)
			return;

		switch (f.getTransform()) {
		case 0:
			g.drawImage(img, absx, absy, 0);
			break;
		case 1:
			GameCanvas.drawImageDirect(g, img, absx, absy, 8192);
			break;
		case 2:
			GameCanvas.drawImageDirect(g, img, absx, absy, 16384);
			break;
		}

	}

	private void drawSelection(Graphics g, int drawx, int drawy) {
		// 在部分单位脚下画一个黑色椭圆
		switch (this.unitType) {
		case 31008:
		case 31009:
		case 31010:
		case 31027:
		case 31028:
		case 31029:
		case 31030:
			// This group falls through to the ellipse except in modes 5 and 6.
			if (GameWorld.mode == 5
					|| GameWorld.mode == 6)
				return;
		case 31013:
		case 31014:
		case 31015:
		case 31016:
			g.setColor(0);
			// A 10 by 6 ellipse with its bounding box's top-left at the given point.
			g.fillArc(drawx, drawy, 10, 6, 0, 360);
			break;
		}
	}

	private void onTick() {
	}

	public Animation findAnimation(String tag) {
		return (Animation) this.animations.get(tag);
	}

	public byte getState() {
		return 1;
	}

	public int getWidth() {
		return this.width;
	}

	public byte getKind() {
		return Actor.PLAYER;
	}

	public int getFrameIndex() {
		return this.frameIndex;
	}

	public int getSessionId() {
		if (this.sessionId == 0)
			this.sessionId = GameWorld.nextId();
		return this.sessionId;
	}

	public int getId() {
		return this.unitType;
	}

	public String getName() {
		return this.name;
	}

	public Point getPosition() {
		return this.position;
	}

	/**
	 * Out of range, it returns the fixed value 0xFFFFFF9C. Otherwise it reads from a store of five
	 * values per cell placed after a header of cellCount + layerCount values. Example: with map
	 * height 10 and x 2, y 3, layer 1, the offset is header + (2*10 + 4)*5 - 5 + 1 = header + 116.
	 */
	private int tileValue(Byte type, int x, int y, int layer) {
		if (x >= map.getWidth() || y >= map.getHeight() || x < 0 || y < 0) {
			return 0xFFFFFF9C;
		}
		int offs = map.getCellCount() * 1 + map.getLayerCount();
		offs += (x * map.getHeight() + (y + 1)) * 5 - 5;
		offs += layer;
		return map.getValue(offs);
	}

	public String getLabel() {
		return this.label;
	}

	public int getHeight() {
		return this.height;
	}

	/**
	 * 与触发点交互
	 */
	public void interact(Cell p, String type, int absx, int absy) {

		// Only a unit with id 21001 triggers anything; it is cast to Human, so another Cell type
		// with that id throws ClassCastException.
		switch (unitType) {
		case 31008:
		case 31009:
		case 31010:
		case 31027:
		case 31028:
		case 31029:
		case 31030:
			if (p.getId() == 21001)
			{
				// Pushes this type onto GameWorld's stack, syncs from the Human and clears this
				// unit's tiles. In mode 5 it also spawns a task at this position for the internal
				// id.
				GameWorld.pushStack(this.unitType);
				GameWorld.syncFromEntity((Human) p, (byte) 3, 5);
				this.refreshTiles();
				if (GameWorld.mode == 5) {
					this.game.spawnTask(map, GameWorld
							.toInternalId(this.unitType), this.position, 0, 0);
				}
			}
			break;
		case 31043:
		case 31038:
		case 31041:
		case 31039:
		case 31040:
		case 31042:
		case 31044:
			if (p.getId() != 21001)
				return;
			// Only when tryPlace accepts the type, the tiles are cleared and a task is spawned for
			// the newest collected entry, at index collectedCount - 1.
			if (GameWorld.tryPlace(this.unitType)) {
				this.refreshTiles();
				this.game.spawnTask(map,
						GameWorld.collected[GameWorld.collectedCount - 1],
						position, 0, 0);
			}
			break;
		}
	}

	/**
	 * Dispatches on this actor's type. Pickups 31013 to 31015 sync with amounts 1, 2 and 5 and
	 * clear tiles; 31016 only clears. Switches 31018 to 31020 request fixed modes; 31023 to 31025
	 * toggle between two modes. Types not listed do nothing.
	 */
	public void attach(MapUnit p) {
		switch (this.unitType) {

		case 31013:
			if (p.getId() == 21001) {
				GameWorld.syncFromEntity((Human) p, (byte) 1, 1);
				this.refreshTiles();
			}
			break;
		case 31014:
			if (p.getId() == 21001) {
				GameWorld.syncFromEntity((Human) p, (byte) 1, 2);
				this.refreshTiles();
			}
			break;
		case 31015:
			if (p.getId() == 21001) {
				GameWorld.syncFromEntity((Human) p, (byte) 1, 5);
				this.refreshTiles();
			}
			break;
		case 31016:
			if (p.getId() == 21001) {
				this.refreshTiles();
			}
			break;
		case 31017:
			// Clears only once the stack holds at least 3 entries.
			if (p.getId() == 21001 && GameWorld.stackSize >= 3)
				this.refreshTiles();
			break;

		case 31020:
			if (p.getId() == 21001)
				GameWorld.requestMode((byte) 2);
			break;
		case 31019:
			if (p.getId() == 21001)
				GameWorld.requestMode((byte) 0);
			break;
		case 31018:
			if (p.getId() == 21001)
				GameWorld.requestMode((byte) 1);
			break;
		case 31023:
			if (p.getId() != 21001)
				return;
			if (GameWorld.mode == 2) {
				GameWorld.requestMode((byte) 3);
			} else if (GameWorld.mode == 3) {
				GameWorld.requestMode((byte) 2);
			}
			break;
		case 31024:
			if (p.getId() != 21001)
				return;
			if (GameWorld.mode == 3) {
				GameWorld.requestMode((byte) 4);
			} else if (GameWorld.mode == 4) {
				GameWorld.requestMode((byte) 3);
			}
			break;
		case 31025:
			if (p.getId() != 21001)
				return;
			if (GameWorld.mode == 3) {
				// Entering mode 5 needs at least 7 stacked entries; leaving it back to 3 needs
				// none.
				if (GameWorld.stackSize >= 7)
					GameWorld.requestMode((byte) 5);
			} else if (GameWorld.mode == 5) {
				GameWorld.requestMode((byte) 3);
			}
			break;
		// These two do not check the other unit's id. One reaches mode 6 with goalReached false
		// and 7 collected; the other with goalReached true and 7 stacked.
		case 31036:
			if (GameWorld.mode == 5) {
				if (GameWorld.goalReached == false
						&& GameWorld.collectedCount >= 7)
					GameWorld.requestMode((byte) 6);
			}
			break;
		case 31037:
			if (GameWorld.mode == 5) {
				if (GameWorld.goalReached == true
						&& GameWorld.stackSize >= 7)
					GameWorld.requestMode((byte) 6);
			}
			break;
		}
	}

	public void setAnimations(Hashtable animations) {
		this.animations = animations;
	}

	public void setGame(GameWorld game) {
		this.game = game;
	}

	public void setWidth(int width2) {
		this.width = width2;
	}

	public void setAnimation(String label2) {
		this.animation = this.findAnimation(label2);
	}

	public void setDirection(byte b) {
		this.direction = b;
	}

	/**
	 * Stores p itself, so normalizePosition later changes the caller's Point; renderPosition
	 * starts from a copy.
	 */
	public void setPosition(Point p) {

		this.position = p;
		this.renderPosition = p.copy();

	}

	public void setMap(MapArray map) {
		this.map = map;
	}

	public void setUnitType(int unitid) {
		this.unitType = unitid;
	}

	public void setName(String name2) {
		this.name = name2;
	}

	public void setLabel(String label2) {
		this.label = label2;
	}

	public void setOffsetX(int i) {
		this.offsetX = i;
	}

	public void setOffsetY(int i) {
		this.offsetY = i;
	}

	public void setStage(int i) {
		this.stage = i;
	}

	public void setHeight(int height2) {
		this.height = height2;
	}

	public void normalizePosition() {
		// 地图坐标发生改变
		boolean update = false;
		// The old position is saved so that renderPosition can be set to it after a move, and
		// updateTiles then sees the change.
		Point p = this.position.copy();
		// Carries whole tiles from the pixel offset into the map position; offsetX moves the
		// column. With 16-pixel tiles, offsetX 35 adds 2 to y and leaves an offset of 3. A
		// negative offset rounds down, so offsetX -5 takes 1 from y and leaves an offset of 11.
		// An offset exactly one tile wide is not carried.
		if (offsetX > Point.getDefaultWidth()) {
			this.position.y += offsetX / Point.getDefaultWidth();
			offsetX %= Point.getDefaultWidth();
			update = true;
		} else if (offsetX < 0) {
			this.position.y += (offsetX + 1) / Point.getDefaultWidth() - 1;
			offsetX = (offsetX + 1) % Point.getDefaultWidth() + Point.getDefaultWidth() - 1;
			update = true;
		}
		// offsetY carries into the row x the same way, using the tile height.
		if (offsetY > Point.getDefaultHeight()) {
			this.position.x += offsetY / Point.getDefaultHeight();
			offsetY %= Point.getDefaultHeight();
			update = true;
		} else if (offsetY < 0) {
			this.position.x += (offsetY + 1) / Point.getDefaultHeight() - 1;
			offsetY = (offsetY + 1) % Point.getDefaultHeight() + Point.getDefaultHeight() - 1;
			update = true;
		}
		if (update)
			this.renderPosition = p;
	}

	/**
	 * Moves the actor's layer values from renderPosition to position, then catches renderPosition
	 * up. Each old value must be read before its region is cleared to 0. Layer 0 passes -1 as the
	 * last argument at the new spot; layers 1 and 2 pass the old value.
	 */
	private void updateTiles() {
		// 地图坐标未改变时不需要更新
		if (renderPosition.y == position.y
				&& renderPosition.x == position.x) {
			return;
		}
		// 把旧位置的图层值移到新位置
		for (int x = 0; x < 3; x++) {
			int oldv = tileValue(MapArray.LAYER_ID, renderPosition.x, renderPosition.y, x);
			switch (x) {
			case 0:
				map.fillRegion(MapArray.LAYER_ID, renderPosition.x,
						renderPosition.y, x, 0, height, width, 0);
				map.fillRegion(MapArray.LAYER_ID, position.x, position.y, x,
						oldv, height, width, -1);

				break;
			case 1:
				map.fillRegion(MapArray.LAYER_ID, renderPosition.x,
						renderPosition.y, x, 0, height, width, 0);
				map.fillRegion(MapArray.LAYER_ID, position.x, position.y, x,
						oldv, this.height, this.width, oldv);
				break;
			case 2:
				map.fillRegion(MapArray.LAYER_ID, renderPosition.x,
						renderPosition.y, x, 0, height, width, 0);
				map.fillRegion(MapArray.LAYER_ID, position.x, position.y, x,
						oldv, height, width, oldv);
				break;
			}
		}
		this.renderPosition = position.copy();
		return;
	}

}
