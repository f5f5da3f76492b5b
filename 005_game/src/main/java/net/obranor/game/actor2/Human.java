/*
 * Holds one map actor's stats, tile position, sub-tile pixel offset and eight per-facing action
 * groups, and runs its combat, movement and drawing. render is the per-frame driver. It draws
 * through ActorManager, applies deferred damage, pushes the actor back or forward, and calls
 * updateState when an animation finishes. think chooses attacks or walking, aimed at gameState's
 * hero, for actors whose isPlayer flag is set. A hit travels attack → checkTiles or checkHumans →
 * counterAttack → the target's sendMessage, which sets damage and a hit or dying action. Moves
 * rewrite the occupied cells in MapManager's grid and update static GameManager counters.
 */
package net.obranor.game.actor2;

import javax.microedition.lcdui.Graphics;
import net.obranor.geo.FixedMath;
import net.obranor.game.actor.ActorManager;
import net.obranor.game.media.SoundPlayer;
import net.obranor.game.chwar.GameManager;
import net.obranor.game.chwar.Painter;
import net.obranor.game.chwar.GameManager2;

/**
 * kind is the state-machine value and stance is the facing; both take the STATE_ byte values, and
 * stance also indexes items.
 */
public class Human implements Occupant, Actor {

	private String name = "";
	private int id;
	private int level;
	private String tag;
	private boolean isPlayer;
	private byte modelId = DIR_0;
	/**
	 * One Group per facing value 0–7, indexed by stance or direction; initItems must run before
	 * any action call reads it.
	 */
	private Group[] items = null;
	private int cursor = 0;
	private int spriteId;
	private boolean showName = false;
	private String pageName;
	private int range;

	/**
	 * Facing values step counterclockwise on screen in 45° turns: 0 is +col (right), 2 is -row
	 * (up, because moveStep lowers pixelY), 4 is -col and 6 is +row; odd values are the diagonals
	 * between them.
	 */
	public static final byte DIR_0 = 0;
	public static final byte DIR_1 = 1;
	public static final byte DIR_2 = 2;
	public static final byte DIR_3 = 3;
	public static final byte DIR_4 = 4;
	public static final byte DIR_5 = 5;
	public static final byte DIR_6 = 6;
	public static final byte DIR_7 = 7;

	/**
	 * As kind values: moveTo sets 0, standCheck 1, attack and counterAttack 2, sendMessage 3, die
	 * 4, and updateState turns 4 into 5 and 6 into 7; appear sets 8.
	 */
	public static final byte STATE_0 = 0;
	public static final byte STATE_1 = 1;
	public static final byte STATE_2 = 2;
	public static final byte STATE_3 = 3;
	public static final byte STATE_4 = 4;
	public static final byte STATE_5 = 5;
	public static final byte STATE_6 = 6;
	public static final byte STATE_7 = 7;
	public static final byte STATE_8 = 8;

	/**
	 * Allocates eight slots, one for each facing value, replacing any groups set before.
	 */
	public void initItems(int i) {
		items = new Group[8];
	}

	public void setModelId(byte modelId) {
		this.modelId = modelId;
	}

	/**
	 * Read by getFacing and used as a multiplier in counterAttack's power and as an input to
	 * rollItemDrop; it is separate from stance.
	 */
	private byte direction = DIR_1;
	private int startX = 0;	
	private int hp = 0;
	private int maxHp = 0;

	private int attack = 0;
	private int defense = 0;
	private int stepCount = 0;
	private int stepLimit = 0;
	private int attackInterval = 0;
	private int attackPower = 0;
	private int walkCount = 0;
	private int frameCount = 0;
	private int width = 1;
	private int height = 1;

	private TileCoord position = new TileCoord();
	private TileCoord lastPosition = new TileCoord();
	private TileCoord targetPosition;
	/**
	 * pixelX and pixelY are the offset inside the current tile; clampPosition wraps them back into
	 * 0..tile size whenever a step crosses a tile edge.
	 */
	private int pixelX;
	private int pixelY;
	private int speed = 1;
	private byte kind = STATE_1;
	private byte stance = STATE_6;
	private byte previousStance = stance;
	/**
	 * Refreshed from ActorManager on every render; setAction resets it to 0 when kind or stance
	 * changes.
	 */
	public int frame = 0;
	public Action currentAction;
	private Action previousAction;
	private byte previousKind = 0;
	/**
	 * After a blocked walk, waiting makes tryStance keep the turned stance until waitCount reaches
	 * maxWait.
	 */
	private boolean waiting = false;
	private int maxWait = 2;
	private int waitCount = 0;
	/**
	 * Last sender passed to sendMessage; retreat and render cast it to Human to find its position.
	 */
	private Actor attacker = null;
	/**
	 * Set on non-player actors after they survive a hit; while set, isMoved returns false, so
	 * counterAttack skips them until render clears it after attackDelay ms.
	 */
	private boolean hidden = false;
	private long lastAttackTime = 0;
	private int attackDelay = 0;
	/**
	 * hitTime and flashing apply to isPlayer actors after they survive a hit; render clears them
	 * after 500 ms, and chooseAggressive does nothing meanwhile.
	 */
	private long hitTime = 0;
	private boolean flashing = false;
	private int counter = 0;
	private GameManager gameState;
	/**
	 * Name of the last action received; for "flash" and "big" it also marks damage that render
	 * still has to apply.
	 */
	private String pendingAction = null;
	public Sprite effect = null;
	private long lastRenderTime = 0;
	/**
	 * Reset to 0 by sendMessage and lowered by finishAction on each drawn frame, so it is always 0
	 * or below when tested.
	 */
	private int waitFrames = 0;
	public boolean chopat1Active = false;
	public boolean chopat2Active = false;
	public boolean chopat3Active = false;
	public boolean aiEnabled = true;
	private int drawX = 0;
	private int drawY = 0;
	/**
	 * damageOffsetY moves the floating number up 5 pixels per draw; damage is 0 or negative;
	 * moveDistance is the pixel step retreat uses.
	 */
	public int damageOffsetY = 0;
	public int damage = 0;
	public int moveDistance = 0;
	private long lastSkillTime = 0;
	private long lastFlashTime = 0;
	private long lastChopatTime = 0;

	public int getRange() {
		return range;
	}
	public void setRange(int range) {
		this.range = range;
	}
	public void setCursor(int cursor) {
		this.cursor = cursor;
	}
	public void setShowName(boolean showName) {
		this.showName = showName;
	}
	public boolean isShowName() {
		return showName;
	}
	public void setPageName(String pageName) {
		this.pageName = pageName;
	}
	public String getPageName() {
		return pageName;
	}
	/**
	 * Assigns an id from GameManager.nextUid on the first call and keeps it; 0 means not yet
	 * assigned.
	 */
	public int getSpriteId() {
		if(spriteId == 0) {
			spriteId = GameManager.nextUid();
		}
		return spriteId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setSpeed(int speed) {
		this.speed = speed;
	}
	public int getSpeed() {
		return speed;
	}
	public boolean isPlayer() {
		return isPlayer;
	}
	public void setPlayer(boolean isPlayer) {
		this.isPlayer = isPlayer;
	}
	public int getLevel() {
		return level;
	}
	public void setLevel(int level) {
		this.level = level;
	}
	public String getTag() {
		return tag;
	}
	public void setTag(String tag) {
		this.tag = tag;
	}
	
	/**
	 * The group's own selected index decides which facing slot it fills, so it must be 0..7.
	 */
	public void addItem(Group item) {
		items[item.getSelectedIndex()] = item;
	}
	public void swapItems(int old, int insert) {
		Group temp = items[insert];
		if (temp == null) {
			temp = items[old];
			items[insert] = temp;
		} else {
			items[old] = temp;
		}
	}
	public void setItems(Group[] items) {
		this.items = items;
	}
	public Group getItem(int order) {
		return items[order];
	}
	
	/**
	 * Resets the origin of the named action in each group, but stops at the first empty slot, so
	 * groups after a gap keep their origin.
	 */
	public void notifyCollision(String action) {
		for (int i = 0; i < items.length; i++) {
			Group item = items[i];
			if (item == null) {
				return;
			}
			Action _action = item.findByName(action);
			if (_action != null) {
				_action.setOrigin(0, 0);
			}
		}
	}
	
	/**
	 * The clone shares the position object and the items array with this actor. Values derived by
	 * setters (hp, maxHp, defense, stepLimit, attackPower) are rebuilt from their base fields
	 * rather than copied.
	 */
	public Human copy() {
		Human zman = new Human();
		zman.setPosition(position);
		zman.setModelId(modelId);
		zman.setId(id);
		zman.setTag(tag);
		zman.setLevel(level);
		zman.setName(name);
		zman.setPlayer(isPlayer);
		zman.setItems(items);
		zman.setWidth(width);
		zman.setHeight(height);
		if (targetPosition != null)
			zman.setTargetPosition(targetPosition);
		zman.setAttackDelay(attackDelay);
		zman.setStartX(startX);
		zman.setAttack(attack);
		zman.setStepCount(stepCount);
		zman.setAttackInterval(attackInterval);
		zman.setWalkCount(walkCount);
		zman.setSpeed(speed);
		zman.setShowName(showName);
		zman.setPageName(pageName);
		zman.setRange(range);
		zman.setCursor(cursor);
		return zman;
	}
	
	/**
	 * Reads direction. The modelId field is set by setModelId and used as the ActorManager slot.
	 */
	public byte getFacing() {
		return direction;
	}
	
	public void setFacing(byte facing) {
		this.direction = facing;
	}
	public int getStartX() {
		return startX;
	}
	
	/**
	 * One call sets base, current and maximum hp together: setStartX(120) leaves hp 120 out of
	 * 120.
	 */
	public void setStartX(int x) {
		this.startX = x;
		this.hp = x;
		this.maxHp = x;
	}
	
	/**
	 * Returns the target string that setAction stored on the action, not the action's own name.
	 */
	public String getActionName() {
		if (currentAction == null) {
			return null;
		} else {
			return currentAction.getTarget();
		}
	}
	
	public int getMaxX() {
		return maxHp;
	}
	
	/**
	 * Also refills current hp to the new maximum.
	 */
	public void setMaxX(int max) {
		this.maxHp = max;
		this.hp = max;
	}
	
	public int getStepCount() {
		return stepCount;
	}
	public void setStepCount(int count) {
		// stepLimit is the working copy that counterAttack adds to attack power.
		stepCount = count;
		stepLimit = count;
	}
	public int getAttackInterval() {
		return attackInterval;
	}
	public void setAttackInterval(int interval) {
		// attackPower is the receiver-side figure in sendMessage: the incoming priority and power
		// are subtracted from it to get damage.
		attackInterval = interval;
		attackPower = interval;
	}
	public int getStepLimit() {
		return stepLimit;
	}
	
	public void setStepLimit(int steps) {
		stepLimit = steps;
	}
	public int getAttackPower() {
		return attackPower;
	}
	public void setAttackPower(int power) {
		attackPower = power;
	}
	public void setManager(GameManager state) {
		gameState = state;
	}
	public int getMoveSpeed() {
		return speed;
	}
	public void setDefaultStance(byte stance) {
		this.stance = stance;
	}
	public void setAttackDelay(int delay) {
		attackDelay = delay;
	}
	public int getAttackDelay() {
		return attackDelay;
	}
	public void reset() {
		counter++;
	}
	public int getHp() {
		return hp;
	}
	/**
	 * Clamps only from above, so set maxHp before hp.
	 */
	public void setCurrentHp(int hp) {
		this.hp = hp;
		if (this.hp > this.maxHp) {
			this.hp = this.maxHp;
		}
	}
	
	public int getAttack() {
		return attack;
	}
	public void setAttack(int attack) {
		this.attack = attack;
		this.defense = attack;
	}
	
	public int getDefense() {
		return defense;
	}
	public void setDefense(int defense) {
		this.defense = defense;
	}
	/**
	 * Returns a copy, so changing it does not move the actor; use setPosition for that.
	 */
	public TileCoord getPosition() {
		return position.copy();
	}
	public byte getStance() {
		return stance;
	}
	public void setTargetPosition(TileCoord position) {
		targetPosition = position.copy();
	}
	/**
	 * Stores the caller's object itself and snapshots lastPosition, so the next updateTiles sees
	 * no tile change to apply.
	 */
	public void setPosition(TileCoord position) {
		this.position = position;
		lastPosition = this.position.copy();
	}
	public int getWalkCount() {
		return walkCount;
	}
	
	public void setWalkCount(int steps) {
		this.walkCount = steps;
	}

	public int getFrameCount() {
		return frameCount;
	}
	
	public void setFrameCount(int frames) {
		this.frameCount = frames;
	}
	
	public void resetState() {
		kind = STATE_1;
		stance = STATE_0;
		currentAction = null;
	}
	
	/**
	 * A hit actor (kind 3) also counts as not alive until updateState returns it to standing, so
	 * it cannot counter-attack meanwhile.
	 */
	public boolean isAlive() {
		if (this.kind == STATE_3 || this.kind == STATE_4 || this.kind == STATE_5) {
			return false;
		}
		return true;
	}
	/**
	 * counterAttack uses this to decide whether a target can take a hit. Kind 3 blocks only when
	 * waitFrames is 0, and a hidden actor never counts as moved.
	 */
	public boolean isMoved() {
		if(this.kind == STATE_2 || (this.kind == STATE_3 && this.waitFrames == 0) || this.kind == STATE_5 || this.kind == STATE_4 || isHidden()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Cell value 1 at the given cell names the occupant type and value 2 its id: type 1 is looked
	 * up as a unit, type 2 as a building, and any other type is ignored.
	 */
	private void addTileAction(String action, int col, int row) {
		int mask = MapManager.getMapArray().getCellValue(MapArray.LAYER_TILE, col, row, 1);
		if (mask == 1) {
			counterAttack(action, gameState.getUnitById(MapManager.getMapArray().getCellValue(MapArray.LAYER_TILE, col, row, 2)));
		}else if (mask == 2) {
			counterAttack(action, gameState.getBuilding(MapManager.getMapArray().getCellValue(MapArray.LAYER_TILE, col, row, 2)));
		}
	}

	/**
	 * Mutates v1 in place (callers pass the live position) and returns a copy of the tile before
	 * the change, or null if no edge was crossed. Example with 16-pixel tiles: pixelX 18 gives
	 * dx[0] 0, col 5 becomes 6, and the returned coordinate still has col 5. Callers store that
	 * copy as lastPosition and copy dx back into pixelX and pixelY.
	 */
	public TileCoord clampPosition(TileCoord v1, int[] dx) {
		boolean clamped = false;
		TileCoord res = v1.copy();
		if (pixelX > TileCoord.getTileWidth()) {
			dx[0] = 0;
			v1.col++;
			clamped = true;
		}else if (pixelX < 0) {
			dx[0] = TileCoord.getTileWidth();
			v1.col--;
			clamped = true;
		}
		if (pixelY > TileCoord.getTileHeight()) {
			dx[1] = 0;
			v1.row++;
			clamped = true;
		}else if (pixelY < 0) {
			dx[1] = TileCoord.getTileHeight();
			v1.row--;
			clamped = true;
		}
		if (clamped)
			return res;
		return null;
	}
	public byte getKind() {
		return kind;
	}
	/**
	 * Compares columns and rows separately: from (row 5, col 5), a target at (row 3, col 7) gives
	 * DIR_1. A target on the same tile returns the current stance unchanged.
	 */
	public byte directionTo(TileCoord location) {
		if (location.col > this.position.col && location.row < this.position.row) {
			return DIR_1;
		}else if (location.col > this.position.col && location.row == this.position.row) {
			return DIR_0;
		}else if (location.col > this.position.col && location.row > this.position.row) {
			return DIR_7;
		}else if (location.col == this.position.col && location.row > this.position.row) {
			return DIR_6;
		}else if (location.col < this.position.col && location.row > this.position.row) {
			return DIR_5;
		}else if (location.col < this.position.col && location.row == this.position.row) {
			return DIR_4;
		}else if (location.col < this.position.col && location.row < this.position.row) {
			return DIR_3;
		}else if (location.col == this.position.col && location.row < this.position.row) {
			return DIR_2;
		}
		return stance;
	}
	
	/**
	 * Handles only occupants whose getKind2 is 1, and only when isPlayer is false; a Human returns
	 * 0, so another Human never matches. Nine ids map in threes to equip slots 0, 1 and 2. Three
	 * further ids each set their turn flag when settingEnabled is on, and raise their stock by one
	 * up to 9.
	 */
	public void setTarget(Occupant collision) {
		if (collision == null) {
			System.out.println("class:Human: collision is null");
			return;
		}
		if (kind == STATE_3 || kind == STATE_4 || kind == STATE_5) {
			return;
		}
		switch (collision.getKind2()) {
		case 1:
			if (!isPlayer) {
				switch (collision.getId()) {
				case 31010:
				case 31011:
				case 31012:
					GameManager.equipSlot(0, collision.getId());
					break;
				case 31013:
				case 31014:
				case 31015:
					GameManager.equipSlot(1, collision.getId());
					break;
				case 31016:
				case 31017:
				case 31018:
					GameManager.equipSlot(2, collision.getId());
					break;
				case 31019:
					if (GameManager.settingEnabled) {
						if (GameManager.turnFlags[0] == 0) {
							GameManager.turnFlags[0] = 1;
						}
					}
					if (GameManager.itemStock[0] < 9) { GameManager.itemStock[0]++; }
					break;
				case 31020:
					if (GameManager.settingEnabled) {
						if (GameManager.turnFlags[1] == 0) {
							GameManager.turnFlags[1] = 1;
						}
					}
					if (GameManager.itemStock[1] < 9) { GameManager.itemStock[1]++; }
					break;
				case 31021:
					if (GameManager.settingEnabled) {
						if (GameManager.turnFlags[2] == 0) {
							GameManager.turnFlags[2] = 1;
						}
					}
					if (GameManager.itemStock[2] < 9) { GameManager.itemStock[2]++; }
					break;
				default:
					break;
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Scans range = priority + originY cells outward from the footprint along the stance. A cell
	 * counts when its value 1 is 1 and checkCell rejects it. A -100 in value 0 ends the scan with
	 * false, even after earlier hits. Example for stance 0 with a 1×1 footprint at (row 4, col 4)
	 * and range 2: rows 3–5 by cols 5–6, six cells.
	 */
	private boolean checkAreaTiles(String action, boolean perform, Action actionItem) {
		boolean hit = false;
		int range = actionItem.getPriority() + actionItem.getOriginY();
		int extra1 = 0;
		int extra2 = 0;
		switch (stance) {
		case STATE_0:
			for(int x = -1; x < (height + 1); x++) {
				for(int y = 0; y < range; y++) {
					int normal = position.row + x;
					int area = position.col + width + y;
					int block = MapManager.getMapArray().getCellValue(MapArray.LAYER_TILE, normal, area, 0);
					if(block == -100) {
						return false;
					}
					int mask = MapManager.getMapArray().getCellValue(MapArray.LAYER_TILE, normal, area, 1);
					if (mask == 1 && !MapManager.getMapArray().checkCell(this, block, normal, area)) {
							if (perform) {
								addTileAction(action, normal, area);
							}
							hit = true;
					}
				}
			}
			break;
		case STATE_6:
			for(int x = -1; x < (width + 1); x++) {
				for(int y = 0; y < range; y++) {
					int normal = position.row + height + y;
					int area = position.col + x;
					int block = MapManager.getMapArray().getCellValue(MapArray.LAYER_TILE, normal, area, 0);
					if(block == -100) {
						return false;
					}
					int mask = MapManager.getMapArray().getCellValue(MapArray.LAYER_TILE, normal, area, 1);
					if (mask == 1 && !MapManager.getMapArray().checkCell(this, block, normal, area)) {
						if (perform) {
							addTileAction(action, normal, area);
						}
						hit = true;
					}
				}
			}
			break;
		case STATE_4:
			for(int x = -1; x < (height + 1); x++) {
				for(int y = 0; y < range; y++) {
					int normal = position.row + x;
					int area = position.col - (y + 1);
					int block = MapManager.getMapArray().getCellValue(MapArray.LAYER_TILE, normal, area, 0);
					if(block == -100) {
						return false;
					}
					int mask = MapManager.getMapArray().getCellValue(MapArray.LAYER_TILE, normal, area, 1);
					if (mask == 1 && !MapManager.getMapArray().checkCell(this, block, normal, area)) {
						if (perform) {
							addTileAction(action, normal, area);
						}
						hit = true;
					}
				}
			}
			break;
		case STATE_2:
			for(int x = -1; x < (width + 1); x++) {
				for(int y = 0; y < range; y++) {
					int normal = position.row - (y + 1);
					int area = position.col + x;
					int block = MapManager.getMapArray().getCellValue(MapArray.LAYER_TILE, normal, area, 0);
					if(block == -100) {
						return false;
					}
					int mask = MapManager.getMapArray().getCellValue(MapArray.LAYER_TILE, normal, area, 1);
					if (mask == 1 && !MapManager.getMapArray().checkCell(this, block, normal, area)) {
						if (perform) {
							addTileAction(action, normal, area);
						}
						hit = true;
					}
				}
			}
			break;
		// These four stance values share one scan that moves row and column together.
		case STATE_7:
		case STATE_5:
		case STATE_3:
		case STATE_1:
			for(int x = -1; x < (width + 1); x++) {
				for(int y = 0; y < range; y++) {
					int normal = position.row + x;
					int area = position.col + x;
					int block = MapManager.getMapArray().getCellValue(MapArray.LAYER_TILE, normal, area, 0);
					if(block == -100) {
						return false;
					}
					int mask = MapManager.getMapArray().getCellValue(MapArray.LAYER_TILE, normal, area, 1);
					if (mask == 1 && !MapManager.getMapArray().checkCell(this, block, normal, area)) {
						if (perform) {
							addTileAction(action, normal, area);
						}
						hit = true;
					}
				}
			}
			break;
		default:
			break;
		}
		
		return hit;
	}
	
	/**
	 * Facings are paired: 0/1 scan right of the footprint, 2/3 above, 4/5 left, 6/7 below. For
	 * isPlayer actors, a cell only sets hit if its value 0 is 21001; for others, any cell whose
	 * value 1 is 1 sets it. With perform false, as tryAction passes, nothing on the map is
	 * changed.
	 */
	private boolean checkTiles(String action, boolean perform, Action actionItem, byte direction) {
		boolean hit = false;
		int range = actionItem.getPriority() + actionItem.getOriginY();
		switch (direction) {
		case DIR_0:
		case DIR_1:
			for(int x = -1; x < (height + 1); x++) {
				for(int y = 0; y < range; y++) {
					int normal = position.row + x;
					int area = position.col + width + y;
					int block = MapManager.getMapArray().getCellValue(MapArray.LAYER_TILE, normal, area, 0);
					if(block == -100) {
						return false;
					}
					int mask = MapManager.getMapArray().getCellValue(MapArray.LAYER_TILE, normal, area, 1);
					if (mask == 1) {
						if (isPlayer) {
							if (block == 21001) {
								hit = true;
							}
						}else {
							hit = true;
						}
						if (hit && perform) {
							addTileAction(action, normal, area);
						}
					}
				}
			}
			break;
		case DIR_2:
		case DIR_3:
			for(int x = -1; x < (width + 1); x++) {
				for(int y = 0; y < range; y++) {
					int normal = position.row - (y + 1);
					int area = position.col + x;
					int block = MapManager.getMapArray().getCellValue(MapArray.LAYER_TILE, normal, area, 0);
					if(block == -100) {
						return false;
					}
					int mask = MapManager.getMapArray().getCellValue(MapArray.LAYER_TILE, normal, area, 1);
					if (mask == 1) {
						if (isPlayer) {
							if (block == 21001) {
								hit = true;
							}
						}else {
							hit = true;
						}
						if (hit && perform) {
							addTileAction(action, normal, area);
						}
					}
				}
			}
			break;
		case DIR_4:
		case DIR_5:
			for(int y = -1; y < (height + 1); y++) {
				for(int x = 0; x < range; x++) {
					int normal = position.row + y;
					int area = position.col - (x + 1);
					int block = MapManager.getMapArray().getCellValue(MapArray.LAYER_TILE, normal, area, 0);
					if(block == -100) {
						return false;
					}
					int mask = MapManager.getMapArray().getCellValue(MapArray.LAYER_TILE, normal, area, 1);
					if (mask == 1) {
						if (isPlayer) {
							if (block == 21001) {
								hit = true;
							}
						}else {
							hit = true;
						}
						if (hit && perform) {
							addTileAction(action, normal, area);
						}
					}
				}
			}
			break;
		case DIR_6:
		case DIR_7:
			for(int x = -1; x < (width + 1); x++) {
				for (int y = 0; y < range; y++) {
					int normal = position.row + height + y;
					int area = position.col + x;
					int block = MapManager.getMapArray().getCellValue(MapArray.LAYER_TILE, normal, area, 0);
					if(block == -100) {
						return false;
					}
					int mask = MapManager.getMapArray().getCellValue(MapArray.LAYER_TILE, normal, area, 1);
					if (mask == 1) {
						if (isPlayer) {
							if (block == 21001) {
								hit = true;
							}
						}else {
							hit = true;
						}
						if (hit && perform) {
							addTileAction(action, normal, area);
						}
					}
				}
			}
			break;
		default:
			break;
		}
		return hit;
	}
	
	/**
	 * Chebyshev distance: both row and column gaps must be at most range. With range 2, self at
	 * (4,4) and another at (6,3), the gaps are 2 and 1, so it hits. Actors without isPlayer test
	 * every unit not in kinds 2–5; isPlayer actors test only the hero.
	 */
	private boolean checkHumans(String action, boolean perform, Action actionItem) {
		boolean hit = false;
		int range = actionItem.getPriority() + actionItem.getOriginY();
		if (!isPlayer()) {
			for(byte i = 0; i < gameState.getUnitCount(); i++) {
				Human other = gameState.getUnit(i);
				if(other.getKind() == STATE_5 ||
					other.getKind() == STATE_4 ||
					other.getKind() == STATE_3 ||
					other.getKind() == STATE_2) {
					continue;
				}
				if(Math.abs(other.getPosition().row - getPosition().row) <= range &&
						Math.abs(other.getPosition().col - getPosition().col) <= range) {
					if(perform) {
						counterAttack(action, other);
					}
					hit = true;
				}
			}
		}else {
			if(Math.abs(gameState.getHero().getPosition().row - getPosition().row) <= range &&
					Math.abs(gameState.getHero().getPosition().col - getPosition().col) <= range) {
				if(perform) {
					counterAttack(action, gameState.getHero());
				}
				hit = true;
			}
		}
		return hit;
	}
	public void playAnimation(String action) {
		attack(action, 0, 0);
	}
	/**
	 * Dry run for the AI. The action's wait value picks the scan (0 tile line, 1 nearby actors, 3
	 * area). It also overwrites that action's origin as a side effect.
	 */
	public boolean tryAction(String action, byte direction, int offsetX, int offsetY) {
		Action actionItem = getItem(direction).findByName(action);
		actionItem.setOrigin(offsetX, offsetY);
		switch (actionItem.getWait()) {
		case 0:
			return checkTiles(action, false, actionItem, direction);
		case 1:
			return checkHumans(action, false, actionItem);
		case 3:
			return checkAreaTiles(action, false, actionItem);
		default:
			break;
		}
		return false;
	}
	
	/**
	 * Ignored while acting, hit, dying or finished. The action is installed as kind 2 in the
	 * current stance before the scan reads currentAction. Wait value 3 has no live scan here.
	 */
	public void attack(String action, int offsetX, int offsetY) {
		if (kind == 3 || kind == 2 || kind == 4 || kind == 5) {
			return;
		}
		if (GameManager.soundEnabled && !isPlayer) {
			if(action.equals("flash")) {
				SoundPlayer.play(4, 1);
			}else if(action.equals("big")) {
				SoundPlayer.play(3, 1);
			}else {
				SoundPlayer.play(0, 1);
			}
		}
		// Plays a sound only for non-player actors and only when GameManager.soundEnabled is set.
		this.setAction(action, STATE_2, stance);
		currentAction.setOrigin(offsetX, offsetY);
		switch (currentAction.getWait()) {
		
		case 0:
			checkTiles(action, true, currentAction, stance);
			break;
		case 1:
			checkHumans(action, true, currentAction);
			break;
		default:
			break;
		}
	}
	/**
	 * Each call raises the number 5 pixels from a position latched on the first call. Offsets 0,
	 * -5 … -30 draw seven frames; the eighth call clears everything. Example damage -57: digits 0,
	 * 0, -5, -7, so the sign glyph is followed by 5 and 7 at +10 and +20, with leading zeros
	 * skipped.
	 */
	private void drawDamage(Graphics g, int worldX, int worldY) {
	
		if(damage == 0) {
			return;
		}
		
		// split the damage into its thousands, hundreds, tens and ones digits
		int op1 = damage / 1000;
		int op2 = (damage - op1 * 1000) / 100;
		int op3 = (damage - op1 * 1000 - op2 * 100) / 10;
		int op4 = (damage - op1 * 1000 - op2 * 100 - op3 * 10);
		
		
		// A latched drawY of 0 doubles as the not-yet-latched marker.
		if(drawY == 0) {
			drawX = worldX;
			drawY = worldY;
		}
		
		if(damageOffsetY >= -30) {
			if(damage < 0) {
				Painter.draw(g,  Painter.sprites, drawX, drawY + damageOffsetY, 6, 7, 10, 10);
				if(Math.abs(op1) > 0) {
					Painter.draw(g, Painter.sprites, drawX + 10, drawY + damageOffsetY, 6, 7, 10, Math.abs(op1));
					Painter.draw(g, Painter.sprites, drawX + 20, drawY + damageOffsetY, 6, 7, 10, Math.abs(op2));
					Painter.draw(g, Painter.sprites, drawX + 30, drawY + damageOffsetY, 6, 7, 10, Math.abs(op3));
					Painter.draw(g, Painter.sprites, drawX + 40, drawY + damageOffsetY, 6, 7, 10, Math.abs(op4));
				} else if(Math.abs(op2) > 0) {
					Painter.draw(g, Painter.sprites, drawX + 10, drawY + damageOffsetY, 6, 7, 10, Math.abs(op2));
					Painter.draw(g, Painter.sprites, drawX + 20, drawY + damageOffsetY, 6, 7, 10, Math.abs(op3));
					Painter.draw(g, Painter.sprites, drawX + 30, drawY + damageOffsetY, 6, 7, 10, Math.abs(op4));
				} else if(Math.abs(op3) > 0) {
					Painter.draw(g, Painter.sprites, drawX + 10, drawY + damageOffsetY, 6, 7, 10, Math.abs(op3));
					Painter.draw(g, Painter.sprites, drawX + 20, drawY + damageOffsetY, 6, 7, 10, Math.abs(op4));
				} else if(Math.abs(op4) > 0) {
					Painter.draw(g, Painter.sprites, drawX + 10, drawY + damageOffsetY, 6, 7, 10, Math.abs(op4));
				}
			} else {
				Painter.draw(g,  Painter.sprites, drawX, drawY + damageOffsetY, 6, 7, 10, 11);
				if(Math.abs(op1) > 0) {
					Painter.draw(g, Painter.sprites, drawX + 10, drawY + damageOffsetY, 6, 7, 10, Math.abs(op1));
					Painter.draw(g, Painter.sprites, drawX + 20, drawY + damageOffsetY, 6, 7, 10, Math.abs(op2));
					Painter.draw(g, Painter.sprites, drawX + 30, drawY + damageOffsetY, 6, 7, 10, Math.abs(op3));
					Painter.draw(g, Painter.sprites, drawX + 40, drawY + damageOffsetY, 6, 7, 10, Math.abs(op4));
				} else if(Math.abs(op2) > 0) {
					Painter.draw(g, Painter.sprites, drawX + 10, drawY + damageOffsetY, 6, 7, 10, Math.abs(op2));
					Painter.draw(g, Painter.sprites, drawX + 20, drawY + damageOffsetY, 6, 7, 10, Math.abs(op3));
					Painter.draw(g, Painter.sprites, drawX + 30, drawY + damageOffsetY, 6, 7, 10, Math.abs(op4));
				} else if(Math.abs(op3) > 0) {
					Painter.draw(g, Painter.sprites, drawX + 10, drawY + damageOffsetY, 6, 7, 10, Math.abs(op3));
					Painter.draw(g, Painter.sprites, drawX + 20, drawY + damageOffsetY, 6, 7, 10, Math.abs(op4));
				} else if(Math.abs(op4) > 0) {
					Painter.draw(g, Painter.sprites, drawX + 10, drawY + damageOffsetY, 6, 7, 10, Math.abs(op4));
				}
			}
			damageOffsetY = damageOffsetY - 5;
		} else {
			damage = 0;
			drawX = 0;
			drawY = 0;
			damageOffsetY = 0;
		}
	}
	/**
	 * Does nothing if the target is null, cannot take a hit, or this actor is not alive. Power for
	 * the chopat variants is stepLimit plus nextInt() % (5 * direction), which can be negative:
	 * with direction 2 it adds -9..9. flash gives stepLimit + 30 * direction (40 + 60 = 100 for
	 * stepLimit 40); any other action gives 0.
	 */
	private void counterAttack(String action, Actor hitHuman) {
		if (hitHuman == null || !hitHuman.isMoved() || !isAlive()) {
			return;
		}
		this.setAction(action, STATE_2, stance);
		int power = 0;
		if (action.equals("chopat") ||action.equals("chopat1") || action.equals("chopat2") ||  action.equals("chopat3")) {
			power = stepLimit + GameManager.random.nextInt() % (5 * direction);
		}else if (action.equals("flash")) {
			power = stepLimit + 30 * direction;
		}else if (action.equals("big")) {
			power = stepLimit + 20 * direction;
		}
		// The power is added to originX only while the message is sent, then restored, so the
		// stored action keeps its own origin.
		int originX = currentAction.getOriginX();
		currentAction.setOrigin(power + originX, 0);
		hitHuman.sendMessage(this, currentAction.getName(), currentAction.getRepeatCount(), currentAction.getOriginX());
		currentAction.setOrigin(originX, 0);
	}
	
	/**
	 * damage = own attackPower - priority - incoming power, capped at 0. For example, 20 - 5 - 60
	 * = -45 takes hp from 100 to 55. For "flash" and "big", hp is left alone here and render
	 * applies the damage later.
	 */
	public void sendMessage(Actor sender, String action, int priority, int attackPower) {
		waitFrames = 0;
		attacker = sender;
		pendingAction = action;
		damage = this.attackPower - priority - attackPower ;
		if(damage > 0) {
			damage = 0;
		}
		if (!action.equals("flash") && !action.equals("big")) {
			this.hp = this.hp + damage;
			// A kill skips the hit reaction. isPlayer actors also turn toward the sender and get a
			// 7-pixel knockback for retreat.
			if (hp <= 0) {
				if(isPlayer) {
					moveDistance = 7;
					stance = directionTo(((Human) sender).getPosition());
				}
				spawnEffect();
				die();
				return;
			}
		}
			// isPlayer actors choose a reaction by incoming action; other actors always play
			// "behit". The reaction is installed as kind 3.
			String action1 = "";
			if(isPlayer) {
				if(action.equals("chopat1") || action.equals("chopat2") ) {
					action1 = "behit1";
				} else if(action.equals("chopat3")) {
					action1 = "behit2";
				} else if(action.equals("flash") || action.equals("big")) {
					action1 = "behit3";
				}
			} else {
				action1 = "behit";
			}
		this.setAction(action1, STATE_3, stance);
		if (isPlayer && GameManager.bonusTurns < GameManager.bonusAmount && action.equals("chopat3")) {
			GameManager.bonusTurns++;
		}
		// The chosen moveDistance is the pixel step retreat uses on later renders; "flash" also
		// installs a map overlay picked by whether this actor is a player.
		if(pendingAction.equals("chopat1") || pendingAction.equals("chopat2") ) {
			spawnEffect();
			moveDistance = 4;
		} else if(pendingAction.equals("chopat3")) {
			spawnEffect();
			moveDistance = 7;
		} else if(pendingAction.equals("chopat")) {
			spawnEffect();
			moveDistance = 0;
		} else if(pendingAction.equals("flash")) {
			if(!isPlayer) {
				MapManager.overlay = MapManager.getFixity(31002).copy();
			} else {
				MapManager.overlay = MapManager.getFixity(31003).copy();
			}
			moveDistance = 0;
		} else if(pendingAction.equals("big")) {
			moveDistance = 7;
		}
	}
	
	/**
	 * Moves directly away from the attacker: (facing + 4) mod 8, so an attacker to the right (0)
	 * pushes toward 4.
	 */
	private void retreat() {
		byte direction = directionTo(((Human) attacker).getPosition());
		byte back = (byte) (direction + 4);
		if (back > 7) {
			back -= 8;
		}
		moveStep(back, moveDistance);
		updateTiles();
	}
	
	/**
	 * Skipped while more than three actors are active; otherwise steps 4 pixels along the stance.
	 */
	private void advance() {
		if (GameManager.activeCount > 3) {
			return;
		}
		moveStep(stance, 4);
		updateTiles();
	}
	
	/**
	 * A nonzero checkAction result means the way is blocked, and nothing moves. The pixel deltas
	 * match directionTo's facing layout.
	 */
	private void moveStep(byte direction, int speed) {
		byte ok = MapManager.getMapArray().checkAction(this, direction, position, width, height, 1);
		if(ok != 0) {
			return;
		}
		switch (direction) {
		case DIR_0:
			pixelX += speed;
			break;
		case DIR_1:
			pixelX += speed;
			pixelY -= speed;
			break;
		case DIR_2:
			pixelY -= speed;
			break;
		case DIR_3:
			pixelX -= speed;
			pixelY -= speed;
			break;
		case DIR_4:
			pixelX -= speed;
			break;
		case DIR_5:
			pixelX -= speed;
			pixelY += speed;
			break;
		case DIR_6:
			pixelY += speed;
			break;
		case DIR_7:
			pixelX += speed;
			pixelY += speed;
			break;
		default:
			break;
		}
		int[] pixels = {pixelX, pixelY};
		TileCoord pos = clampPosition(position, pixels);
		if (pos != null) { lastPosition = pos; }
		pixelX = pixels[0];
		pixelY = pixels[1];
	}
	
	// keep the position on the map, then move the occupied cells from the last tile to the current one
	private void updateTiles() {
		if (position.row > MapManager.getMapArray().getColumns() - 1) {
			position.row = MapManager.getMapArray().getColumns() - 1;
		} else if (position.row < 0) {
			position.row = 0;
		}
		
		if (position.col > MapManager.getMapArray().getRows() - 1) {
			position.col = MapManager.getMapArray().getRows() - 1;
		} else if (position.col < 0) {
			position.col = 0;
		}
		
		// Per-pixel moves that stay inside one tile return here, leaving the grid untouched.
		if (lastPosition.col == position.col && lastPosition.row == position.row) {
			return;
		}
		// The old cell value must be read before the old area is cleared, or the value carried to
		// the new tile would be 0.
		for(int i = 0; i < 3; i++) {
			int tileId = MapManager.getMapArray().getCellValue(MapArray.LAYER_TILE, lastPosition.row, lastPosition.col, i);
			switch(i) {
			case 0:
				MapManager.getMapArray().setArea(MapArray.LAYER_TILE, lastPosition.row, lastPosition.col, i, 0, height, width, 0);
				MapManager.getMapArray().setArea(MapArray.LAYER_TILE, position.row, position.col, i, tileId, height, width, -1);
				break;
			case 1:
				MapManager.getMapArray().setArea(MapArray.LAYER_TILE, lastPosition.row, lastPosition.col, i, 0, height, width, 0);
				MapManager.getMapArray().setArea(MapArray.LAYER_TILE, position.row, position.col, i, tileId, height, width, tileId);
				break;
			case 2:
				MapManager.getMapArray().setArea(MapArray.LAYER_TILE, lastPosition.row, lastPosition.col, i, 0, height, width, 0);
				MapManager.getMapArray().setArea(MapArray.LAYER_TILE, position.row, position.col, i, tileId, height, width, tileId);
				break;
			}
			
		}
		lastPosition = position.copy();
	}
	
	public boolean isHidden() {
		return hidden;
	}
	public Actor getAttacker() {
		return attacker;
	}
	public void stand() {
		standCheck(false);
	}
	/**
	 * Adds 50 hp, clamped to maxHp.
	 */
	public void heal() {
		hp = hp + 50;
		if (hp > maxHp) {
			hp = maxHp;
		}
	}
	/**
	 * force skips the busy-kind guard; updateState and render rely on it to leave the hit and
	 * appear states.
	 */
	public void standCheck(boolean force) {
		if (!force && (kind == STATE_4 || kind == STATE_5 || kind == STATE_3 || kind == STATE_2)) {
			return;
		}
		if(!isPlayer) {
			Painter.mode = 4;
		}
		this.setAction("stand", STATE_1, stance);
	}
	/**
	 * Writes 0 to cell values 0 and 2 and -1 to value 1 over the whole footprint.
	 */
	public void refreshTiles() {
		for(int i = 0; i < 3; i++) {
			int cell = 0;
			if(i == 1) {
				cell = -1;
			}
			MapManager.getMapArray().setArea(MapArray.LAYER_TILE, position.row, position.col, i, cell, height, width, cell);
		}
	}
	
	/**
	 * The first call installs the action without notifying ActorManager. Later calls switch only
	 * when stance or kind differ, so the same kind and stance with another name keeps the old
	 * action. A switch resets frame and records the previous kind and stance. getItem(stance) must
	 * hold a group that contains the name.
	 */
	public void setAction(String action, byte kind, byte stance) {
		if (currentAction == null) {
			this.kind = kind;
			this.stance = stance;
			currentAction = getItem(this.stance).findByName(action);
			currentAction.setTarget(action);
		
		}else {
			previousAction = new Action(currentAction);
			if (this.stance != stance || this.kind != kind) {
				frame = 0;
				previousKind = this.kind;
				previousStance = this.stance;
				this.kind = kind;
				this.stance = stance;
				currentAction = getItem(this.stance).findByName(action);
				currentAction.setTarget(action);
				ActorManager.setAction(modelId, currentAction.getSpeed());
			}
		}
	}
	
	/**
	 * Refuses while acting, hit, dying or finished. The walk action is fetched again because
	 * setAction may have kept a different action of the same kind and stance. canMove false skips
	 * the collision test. On a block, isPlayer actors turn and start waiting, and the call returns
	 * false.
	 */
	private boolean moveTo(byte direction, boolean canMove) {
		if(kind == STATE_3 || kind == STATE_2 || kind == STATE_4 || kind == STATE_5) {
			return false;
		}
		this.setAction("walk", STATE_0, direction);
		byte ok = 0;
		currentAction = getItem(stance).findByName("walk");
		if (canMove) {
			ok = MapManager.getMapArray().checkAction(this, direction, position, width, height, 1);
		}
		if (ok != 0) {
			if(isPlayer) {
				turnAround();
				waiting = true;
				waitCount = 0;
			}
			return false;
		}
		
		switch (stance) {
		case STATE_0:
			if(ok == 0) {
				pixelX += speed;
			}
			break;
		case STATE_1:
			if(ok == 0) {
				pixelX += speed;
				pixelY -= speed;
			}
			break;
		case STATE_2:
			if(ok == 0) {
				pixelY -= speed;
			}
			break;
		case STATE_3:
			if(ok == 0) {
				pixelX -= speed;
				pixelY -= speed;
			}
			break;
		case STATE_4:
			if(ok == 0) {
				pixelX -= speed;
			}
			break;
		case STATE_5:
			if(ok == 0) {
				pixelX -= speed;
				pixelY += speed;
			}
			break;
		case STATE_6:
			if(ok == 0) {
				pixelY += speed;
			}
			break;
		case STATE_7:
			if(ok == 0) {
				pixelX += speed;
				pixelY += speed;
			}
			break;
		default:
			break;
		}
		int[] pixels = {pixelX, pixelY};
		TileCoord pos = clampPosition(position, pixels);
		if (pos != null) { lastPosition = pos; }
		pixelX = pixels[0];
		pixelY = pixels[1];

		updateTiles();
		
		return true;
	}
	
	public boolean walk(byte direction) {
		return moveTo(direction, true);
	}
	
	/**
	 * Has no effect once kind is 5, so a finished actor does not replay its dying animation.
	 */
	public void die() {
		if (kind != STATE_5) {
			this.setAction("dying", STATE_4, stance);
		}
	}
	
	public void dieIfHit() {
		switch (id) {
		default:
			this.setAction("dying", STATE_4, stance);
			break;
		}
	}
	
	/**
	 * Marks the footprint in the map with this actor's id, value 1 and sprite id, using the -1
	 * pattern as the alternative.
	 */
	public void appear() {
		this.setAction("appears", STATE_8, stance);
		int[] idpack = { id, 1, this.getSpriteId() };
		int[] idnone = { -1, 1, this.getSpriteId() };
		MapManager.getMapArray().setPattern(MapArray.LAYER_TILE, this.position, this.height, this.width, idpack, idnone);
	}
	
	/**
	 * Runs when finishAction decides the current animation is over, and clears the hit effect
	 * first.
	 */
	private void updateState() {
		effect = null;
		switch (kind) {
		case STATE_3:
			if (MapManager.overlay != null) {
				return;
			}
			// A surviving hit actor returns to standing: isPlayer actors flash for 500 ms, other
			// actors are hidden for attackDelay ms.
			if (hp > 0) {
				if(isPlayer) {
					standCheck(true);
					flashing = true;
					hitTime = System.currentTimeMillis();
				} else {
					standCheck(true);
					hidden = true;
					lastAttackTime = System.currentTimeMillis();
				}
			}
			break;
		// Dying becomes final (kind 5) and the action is cleared. The rewards below apply only to
		// isPlayer actors.
		case STATE_4:
			kind = STATE_5;
			currentAction = null;
			
			
			if(isPlayer) {
				gameState.removeUnit(this, true);
				// Ids 21005 and 21006 take the smaller reward and lower spawnBudget. All other ids
				// also move the turn counter back and leave the army list.
				if(id != 21005 && id != 21006) {
					GameManager.selectedIndex = 0;
					GameManager2.turn--;
					GameManager.streak = 0;
					GameManager.score = GameManager.score + 5;
					GameManager.experience = GameManager.experience + 10000;
					// Gold is capped at 9,999,999: 9,999,800 + 500 stores 9,999,999.
					if(GameManager.goldCoins < 9999999) {
						GameManager.goldCoins = Math.min(GameManager.goldCoins + 500, 9999999);
					} else {
						GameManager.goldCoins = 9999999;
					}
					GameManager2.removeArmy(this);
				} else {
					GameManager.spawnBudget--;
					GameManager.score++;
					GameManager.experience = GameManager.experience + 1000;
					if(GameManager.goldCoins < 9999999) {
						GameManager.goldCoins = Math.min(GameManager.goldCoins + 100, 9999999);
					} else {
						GameManager.goldCoins = 9999999;
					}
				}
				if (GameManager.lastInput == 0) {
					GameManager.lastInput = 1;
				}
				GameManager.lastShownTime = System.currentTimeMillis();
				GameManager.killCount++;
				if (GameManager.selectedIndex != -1) {
					GameManager.selectedIndex++;
				} else {
					GameManager.bonusCount++;
				}
				int rewardId = gameState.rollItemDrop(id, direction);
				if (rewardId > 0) {
					gameState.placeBuilding(MapManager.getMapArray(), rewardId, position, pixelX, pixelY);
				}
			}
			break;
		case STATE_5:
			break;
		case STATE_6:
			MapManager.getMapArray().setAround(position, height, width);
			kind = STATE_7;
			break;
		case STATE_8:
			this.standCheck(true);
			break;
		default:
			this.standCheck(true);
			break;
		}
	}
	
	/**
	 * view is whether ActorManager drew the sprite this frame. Because waitFrames is never above
	 * 0, any drawn frame with an unfinished action calls updateState. A finished action does so
	 * only for "flash" once no overlay remains.
	 */
	private void finishAction(Action source, boolean view) {
		if (view) {
			waitFrames--;
			if (!source.isDone() && waitFrames <=0) {
				updateState();
			}else {
				if (source != null && source.isDone() && source.getTarget() != null) {
					if (source.getTarget().equals("flash") && MapManager.overlay == null) {
						updateState();
					}
				}
			}
		}
	}
	
	/**
	 * Places a copy of the effect at this actor's tile, 10 pixels below its pixel offset; render
	 * paints it only while kind is 3.
	 */
	private void spawnEffect() {
		effect = MapManager.getFixity(31005).copy();
		TileCoord tc = new TileCoord(position.row, position.col);
		if (effect != null) {
			effect.setPixelX(pixelX);
			effect.setPixelY(pixelY + 10);
			effect.setPosition(tc);
		}
	}
	
	/**
	 * Order matters: ActorManager is synced before drawing, and frame is read back before the
	 * chopat, big and retreat checks use it. finishAction runs last with whether the sprite was
	 * drawn.
	 */
	public void render(Graphics g, int offsetX, int offsetY, long time) {
		if (currentAction == null) {
			standCheck(true);
		}else {
			ActorManager.setActionFrame(modelId, currentAction.getSpeed(), frame);
		}
		
		if(isPlayer) {
			if(time - hitTime > 500) {
				hitTime = 0;
				flashing = false;
			}
		} else {
			// For non-player actors, hiding ends on the first render more than attackDelay ms
			// after the hit; with attackDelay 800, that is after 0.8 s.
			if(time - lastAttackTime > attackDelay) {
				lastAttackTime = 0;
				hidden = false;
			}
			if (time - lastRenderTime > 1000) {
				lastRenderTime = time;
			}
		}
		
		// Anchor is the footprint's horizontal centre and bottom edge. With 16-pixel tiles, col 3,
		// row 2, width 1 and height 2 give worldX 48 + 8 = 56 and worldY 32 + 32 = 64; drawActor
		// receives the values negated.
		int worldX = (position.col * TileCoord.getTileWidth())
				+ (width * TileCoord.getTileWidth() / 2) + pixelX + offsetX;
		int worldY = (position.row * TileCoord.getTileHeight())
				+ (height * TileCoord.getTileHeight()) + pixelY + offsetY;
		boolean presentSprite = ActorManager.drawActor(g, modelId, -worldX, -worldY);
		
		frame = ActorManager.getFrame(modelId);
		
		// Resets the clip to a 240 by 320 rectangle at the origin before the name, numbers and bar
		// are drawn.
		g.setClip(0, 0, 240, 320);
		if (!isPlayer && currentAction != null) {
			if(currentAction.getTarget().equals("chopat1")) {
				chopat1Active = presentSprite;
				if (presentSprite) {
					GameManager.lastFrame = System.currentTimeMillis();
				}
			} else if(currentAction.getTarget().equals("chopat2")) {
				chopat2Active = presentSprite;
				if (presentSprite) {
					GameManager.lastFrame = System.currentTimeMillis();
				}
			}  else if(currentAction.getTarget().equals("chopat3")) {
				chopat3Active = presentSprite;
				if (presentSprite) {
					GameManager.lastFrame = 0;
				}
			}
		}
		// Frame 12 of a non-player's "big" action installs the overlay that later triggers the
		// retreat check for id 31004.
		if(!isPlayer && currentAction != null && currentAction.getTarget().equals("big")) {
			if (frame == 12) {
				MapManager.overlay = MapManager.getFixity(31004).copy();
			}
		}
		// Deferred damage from sendMessage lands once the sprite reports drawn. pendingAction is
		// cleared, so it is applied only once; only the flash branch turns the actor toward the
		// attacker on death.
		if (isPlayer && pendingAction != null) {
			if(pendingAction.equals("flash")) {
				if (presentSprite) {
					pendingAction = null;
					hp = hp + damage;
					if (hp <= 0) {
						moveDistance = 7;
						stance = directionTo(((Human) attacker).getPosition());
						die();
						presentSprite = false;
					}
				}
			}	
			else if(pendingAction.equals("big")) {
				if (presentSprite && presentSprite) {
					hp = hp + damage;
					pendingAction = null;
					if (hp <= 0) {
						moveDistance = 7;
						die();
						presentSprite = false;
					}	
				}
			}
		}
		// isPlayer actors are pushed away while hit by anything but "big", during the first five
		// dying frames, or while hit under the 31004 overlay. Non-player actors creep forward
		// while acting, except for flash and big.
		if (isPlayer 
		&& aiEnabled 
		&& pendingAction != null 
		&&((kind == STATE_3 && !pendingAction.equals("big")) 
		|| (kind == STATE_4 && frame < 5) 
		|| (kind == STATE_3 && MapManager.overlay != null && MapManager.overlay.getId() == 31004))) {
			retreat();
		} else if (kind == STATE_2 && aiEnabled && !isPlayer && !currentAction.getTarget().equals("flash") && !currentAction.getTarget().equals("big")) {
			advance();
		} 
		finishAction(currentAction, presentSprite);
		
		// These locals shadow the drawX and drawY fields; drawDamage copies them into the fields
		// only on its first call after a reset, so the number stays where the hit happened.
		int drawX = position.col * TileCoord.getTileWidth() + pixelX + offsetX;
		int drawY = position.row * TileCoord.getTileHeight() + pixelY - 18 + offsetY;
		if (!isPlayer) { drawDamage(g, drawX, drawY); }
		
		
		
		if(showName) {
			g.setColor(0xFF0000);
			g.drawString(name, drawX, drawY - 20, 0);
		}
		// The bar is 20 pixels at full hp: hp 30 of maxHp 120 fills 30 / 120 * 20 = 5 pixels,
		// computed in FixedMath to avoid integer truncation of the ratio.
		if (kind == STATE_3) {
			if (this.isPlayer()) {
				g.setColor(0x930B01);
				g.drawRect(drawX, drawY - 6, 20, 3);
				int currentHp = (int) FixedMath.fromFixed(FixedMath.multiply(
											FixedMath.divide(FixedMath.toFixed(hp), FixedMath.toFixed(maxHp)), FixedMath.toFixed(20L)));
				g.setColor(0xFD0202);
				g.fillRect(drawX,drawY - 6, currentHp, 3);
			}
			if (kind == STATE_3) {
				if (effect != null) {
					effect.paintOnMap(g, offsetX, offsetY, time);
				}
			}
		}
	}
	/**
	 * Strict on both axes: with range 3, a gap of 2 is in range and 3 is not, one tighter than
	 * checkHumans.
	 */
	private boolean isInRange(Human target) {
		if(Math.abs(this.position.col - target.getPosition().col) < range
			&& Math.abs(this.position.row - target.getPosition().row) < range) {
			return true;
		}
		return false;
	}
	
	/**
	 * Fixed quarter-turn table used after a blocked walk: 0 and 7 go to 6, 1 and 2 to 0, 3 and 4
	 * to 2, 5 and 6 to 4.
	 */
	private void turnAround() {
		switch (stance) {
		case STATE_0:
		case STATE_7:
			stance = STATE_6;
			break;
		case STATE_1:
		case STATE_2:
			stance = STATE_0;
			break;
		case STATE_3:
		case STATE_4:
			stance = STATE_2;
			break;
		case STATE_5:
		case STATE_6:
			stance = STATE_4;
			break;
		default:
			break;
		}
	}
	
	/**
	 * Rolls 0–99. In range with the 5 s skill cooldown passed, the attack threshold is 80, or 50
	 * below 30% hp. Otherwise it is 0, so the actor always walks. Example: hp 40/100 gives 80, and
	 * a roll of 63 tries a chopat. Out of range, it stands.
	 */
	private void chooseAggressive(Human player) {
		
		if (player.getKind() == STATE_5 || player.getKind() == STATE_4) {
			return;
		}
		if (flashing) {
			return;
		}
		byte moveRan = (byte) Math.abs(GameManager.random.nextInt() % 100);
		int check = 0;
		
		byte direction = directionTo(player.getPosition());
		if (isInRange(player)) {
			if(System.currentTimeMillis() - lastSkillTime > 5000) {
				if ((hp * 100 / maxHp) >= 30) {
					check = 80;
				} else {
					check = 50;
				}
			}
			
			if(moveRan < check) {
				if(tryAction("chopat", direction, 0, 0)) {
					stance = direction;
					counterAttack("chopat", player);
					lastSkillTime = System.currentTimeMillis();
				} else {
					tryStance(direction);
				}
			} else {
				tryStance(direction);
			}
		} else {
			standCheck(true);
		}
	}
	
	/**
	 * If a chopat can reach, flash has a 1% chance first, then a chopat if 5 s have passed since
	 * the last one, else a walk. If only flash can reach, it has a 3% chance, else a walk. Out of
	 * range, nothing happens.
	 */
	private void chooseAttack(Human player) {
		
		if (player.getKind() == STATE_5 || player.getKind() == STATE_4) {
			return;
		}
		if (kind == 2) {
			return;
		}

		if (isInRange(player)) {
			byte direction = directionTo(player.getPosition());
			
			if (!isInRange(player)) {
				stand();
				return;
			}
			
			if(tryAction("chopat", direction, 0, 0)) {
				if(!tryFlash(direction, 1)) {
					if (System.currentTimeMillis() - lastChopatTime > 5000) {
						stance = direction;
						counterAttack("chopat", player);
						lastChopatTime = System.currentTimeMillis();
					} else {
						tryStance(direction);
					}
				}
			} else if(tryAction("flash", direction, 0, 0)) {
				if(!tryFlash(direction, 3)) {
					tryStance(direction);
				}
			} else {
				tryStance(direction);
			}
		}
	}
	
	/**
	 * ran is a percentage chance; a flash also needs 60 s since the previous one and faces the
	 * target before attacking.
	 */
	private boolean tryFlash(byte direction, int ran) {
		int check = GameManager.random.nextInt();
		if (Math.abs(check) % 100 < ran && System.currentTimeMillis() - lastFlashTime > 60000) {
			this.stance = direction;
			attack("flash", 0, 0);
			lastFlashTime = System.currentTimeMillis();
			return true;
		}
		return false;
	}
	
	/**
	 * With maxWait 2, three calls after a block keep the turned stance: waitCount goes 0→1, 1→2,
	 * then resets. The fourth call faces the requested direction again.
	 */
	private void tryStance(byte direction) {
		if (!waiting) {
			this.stance = direction;
		} else {
			if (waitCount >= maxWait) {
				waitCount = 0;
				waiting = false;
			} else {
				waitCount = waitCount + 1;
			}
		}
		walk(this.stance);
	}
	/**
	 * Only isPlayer actors that are not acting, hit, dying or finished decide anything. The id
	 * picks the behaviour, the target is always the hero, and other ids do nothing.
	 */
	public void think() {
		if (kind == STATE_4) {
			return;
		}

		if (isPlayer) {
			if (kind == STATE_5 || kind == STATE_4 || kind == 3 || kind == 2) {
				return;
			}
			switch (id) {
			case 21002:
			case 21003:
			case 21004:
				GameManager.idleSince = 0;
				chooseAttack(gameState.getHero());
				break;
			case 21005:
			case 21006:
				chooseAggressive(gameState.getHero());
				break;
			
			default:
				break;
			}
		}
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	
	public int getPixelX() {
		return pixelX;
	}
	
	public int getPixelY() {
		return pixelY;
	}
	/**
	 * Always 0, so setTarget's kind-1 branch never fires for a Human occupant.
	 */
	@Override
	public byte getKind2() {
		return 0;
	}
}
