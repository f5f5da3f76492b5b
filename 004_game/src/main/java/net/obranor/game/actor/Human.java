/*
 * Runs one unit on a tile grid: its state machine, movement, melee and skill targeting, hit
 * reactions, death, respawn and drawing. Each call to draw advances the current animation, and
 * when a non-looping animation ends, onStateFinished picks the next state. update runs think for
 * kind 21004 and updateIdle for every other kind; both face, chase or strike the world's current
 * entity. The unit's footprint is written into three layers of the shared MapArray (kind, 1,
 * instance id) and moved along with it, and interact reads those layers back to find which entity
 * or task a skill hits. setMap must be called before setWorld, and layers must be set before any
 * animation is chosen.
 */
package net.obranor.game.actor;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import net.obranor.geo.FixedMath;
import net.obranor.game.odysseus.GameCanvas;
import net.obranor.game.odysseus.GameWorld;

public class Human implements MapUnit, Cell{

	/**
	 * The constants give two sets of names to the same values: ACT_WALK and ACT_MOVE are 0,
	 * ACT_STAND and ACT_GUARD are 1, ACT_CHOP and ACT_ATTACK are 2, ACT_BEHIT and ACT_HURT are 3,
	 * ACT_FALL and ACT_DYING are 4, ACT_DEAD and ACT_PUNCH are 5, ACT_RETREAT and ACT_KP6 are 6,
	 * and ACT_RETURN and ACT_ADVANCE are 7. Several of them are also reused as direction numbers.
	 */
	public static final byte ACT_DYING = 4;

	public static final byte ACT_ATTACK =2;
	public static final byte ACT_MOVE=0;
	public static final byte ACT_PUNCH = 5;
	public static final byte ACT_ADVANCE = 7;
	public static final byte ACT_HURT = 3;
	public static final byte ACT_GUARD=1;
	public static final byte ACT_DEAD = 5;
	public static final byte ACT_RETREAT = 6;
	public static final byte ACT_RETURN = 7;
	public static final byte ACT_APPEAR = 8;
	public static final byte ACT_KP6 = 6;

	public static final byte ACT_STAND= 1;
	public static final byte ACT_WALK = 0;
	public static final byte ACT_CHOP = 2;
	public static final byte ACT_BEHIT = 3;
	public static final byte ACT_FALL = 4;



	/**
	 * Current hit points. interact subtracts damage with no floor, so hp can go below zero, and
	 * onStateFinished treats any value at or below zero as death.
	 */
	private int hp;
	/**
	 * Milliseconds after a finished hit reaction during which an uncontrolled unit stays
	 * recovering, so isAlive reports false.
	 */
	private int lingerTime;
	/**
	 * Footprint width in pixels, cached by setWidthTiles; draw uses it to centre the sprite.
	 */
	private int pixelWidth;
	
	/**
	 * Extra reach that isInRange adds to the footprint size.
	 */
	private int offset;
	private int pixelHeight;
	private int maxHp;
	/**
	 * Vertical pixel offset inside the tile; normalizePosition keeps it between 0 and the tile
	 * height and carries any overflow into position.y.
	 */
	private int pixelY;
	private int moveSpeed;
	/**
	 * Unit type number: it is written into map layer 0 and returned by getId, and the value 21004
	 * selects think in update and the retreat in die.
	 */
	private int kind;
	private int mana;
	private int maxMana;

	/**
	 * Point that updateIdle walks toward when the current entity is out of sight, so it must be
	 * set before updateIdle reaches that branch.
	 */
	private Point target;

	/**
	 * Horizontal pixel offset inside the tile, kept in range by normalizePosition.
	 */
	private int pixelX;

	/**
	 * Time of death; updateIdle measures the ten-second respawn delay from it.
	 */
	private long lastActionTime;

	/**
	 * Number of updates a blocked unit keeps its turned direction before it aims at the entity
	 * again.
	 */
	private int maxBlockTicks;
	/**
	 * Frame number in the current animation, counted from 1; onFrameEnd wraps it back to 1.
	 */
	private int frameIndex;
	/**
	 * Only interact sets it, to 0, and onFrameEnd decrements it at each animation wrap, so it
	 * never rises above 0.
	 */
	private int pendingHits;
	private int widthTiles;

	/**
	 * One layer per facing, indexed by direction; setAnimation and tryWalk look up animations in
	 * layers[direction].
	 */
	private Layer[] layers;
	/**
	 * Tile of the footprint's top-left corner, with x the column and y the row.
	 */
	private Point position;
	/**
	 * Instance id, assigned lazily by getId2; 0 means no id has been assigned yet.
	 */
	private int id;

	private int level;
	private String text;
	private String name;
	/**
	 * Time of the last mana regeneration tick.
	 */
	private long lastTickTime;
	private int blockTicks;
	private int spawnCount;
	/**
	 * Hit effect painted over the unit while it is in state 3; interact sets it and
	 * onStateFinished clears it.
	 */
	private Actor effect;
	private Animation previousAnimation;
	private String displayName;
	private byte previousState;
	private byte previousDirection;
	/**
	 * Tile the footprint occupied on the map before the latest tile crossing; tryWalk moves the
	 * map entries from here to position.
	 */
	private Point lastPosition;
	/**
	 * Time the current frame began; 0 means draw has not started timing it yet.
	 */
	private long frameStart;
	private MapArray map;

	private int spawnZone;
	private boolean showName;
	private byte state;
	private long lastHitTime;
	/**
	 * Set by onStateFinished after an uncontrolled unit's hit reaction; draw clears it once
	 * lingerTime has passed since lastHitTime.
	 */
	private boolean recovering;
	private boolean controlled;
	private Animation animation;
	/**
	 * Start of a wait in think, shared by the cast branch and the vanish branch; 0 means no wait
	 * is running.
	 */
	private long idleSince;
	private Cell attacker;
	private String currentAnimation;
	private GameWorld world;
	private Random random;
	/**
	 * Set when a controlled unit's step is refused, telling updateIdle to keep the turned
	 * direction for a while.
	 */
	private boolean blocked;

	private int heightTiles;
	/**
	 * Tile distance below which updateIdle chases the current entity; it is checked on both axes.
	 */
	private int sightRange;

	/**
	 * Set after a controlled unit's hit reaction ends; updateIdle will not strike while it is set,
	 * and draw clears it after 100 ms.
	 */
	private boolean appearing;
	private long lastAppearTime;
	
	/**
	 * Field initialisers run before this body, so previousDirection picks up the initial direction
	 * 6. Frames are counted from 1, and a new unit is one tile wide and moves one pixel per step.
	 */
	public Human(){
		this.state = ACT_STAND;
		this.position=new Point();
		text="";

		this.lastPosition = new Point();
		this.previousDirection = this.direction;
		this.frameIndex = 1;
		this.moveSpeed = 1;
		this.widthTiles = 1;
		this.heightTiles = 1;
		this.maxBlockTicks = 8;
	}

	// Fills an empty slot "to" from slot "from", otherwise copies slot "to" into slot "from".
	public void shareLayer(int from, int to){
		// Because layers are indexed by direction, this lets one facing reuse another facing's
		// animations.
		Layer layer = this.layers[to];
		if(layer == null){
			this.layers[to] = this.layers[from];
		}else{
			this.layers[from] = layer;
		}
	}

	/**
	 * Stores the layer in the slot named by its own index; the array must already exist through
	 * initLayers or setLayers.
	 */
	public void setLayer(Layer layer){
		this.layers[layer.getIndex()] = layer;
	}

	/**
	 * Only counts spawns; nothing else is reset here.
	 */
	public void reset(){
		spawnCount++;
	}

	/**
	 * Facings run from 0 to 7. 0 means +x (right), and the numbers go counter-clockwise on screen
	 * through 2 up (-y), 4 left and 6 down, with the odd numbers as the diagonals between them.
	 */
	private byte direction = 6;


	/**
	 * Reads map layer 1 at the tile as the occupant type (1 for a Human, as startAppear and
	 * updateIdle write it; 2 for a task) and layer 2 as its id. It resolves the occupant through
	 * the world and applies the skill; any other type is ignored.
	 */
	private void interact(String method, int row, int col){
        int id = this.map.getIndex(MapArray.LAYER_ID, row, col, 1);
        int idOnMapArray = this.map.getIndex(MapArray.LAYER_ID, row, col, 2);
        if(id == 1){
        	Human entity = world.getEntityById(idOnMapArray);
        	applyEffectTo(method, entity);
        }else if(id == 2){
        	Actor taskTool = world.getTask(idOnMapArray);
            applyEffectTo(method, taskTool);
        }
	}
	
	/**
	 * Reach is the animation's repeat plus offset, used on both axes as a square box. Example:
	 * repeat 2 and offset 1 give 3, so a unit 3 columns and 2 rows away is hit. Uncontrolled
	 * casters test every world entity; controlled casters test only the current entity.
	 */
	private void interactWithControllingEntity(String method){
		int rangeX = animation.getRepeat()+animation.getOffset();
        int rangeY = animation.getRepeat()+animation.getOffset();
        if(!isControlled()){
    		// Entities in states 5, 4, 3 or 2 are skipped. If the caster is in the list it is
    		// skipped too, because useSkill has just put it in state 2.
    		for(int i=0;i<world.getEntityCount();i++){
    			Human entity = world.getEntityAt(i);
        		if(entity.getKind() == Human.ACT_DEAD ||entity.getKind() == Human.ACT_DYING||
        				entity.getKind() == Human.ACT_BEHIT ||entity.getKind() == Human.ACT_ATTACK){
        			continue;
        		}
        		if(Math.abs(entity.getPosition().y-this.getPosition().y)<= rangeY
            			&& Math.abs(entity.getPosition().x-this.getPosition().x)<= rangeX ){
            		applyEffectTo(method, entity);
            	}
    		}
        }else{
        	if(Math.abs(world.getCurrentEntity().getPosition().y-this.getPosition().y)<= rangeY
        			&& Math.abs(world.getCurrentEntity().getPosition().x-this.getPosition().x)<= rangeX ){
        		applyEffectTo(method, world.getCurrentEntity());
        	}
        }

	}
	
	/**
	 * For the four straight facings, scans a band of tiles in front of the footprint. The band is
	 * one tile wider than the footprint on each side and as deep as the animation's repeat plus
	 * offset. Diagonal facings hit nothing, and a -100 from the map stops the whole scan, not just
	 * one row.
	 */
	private void interactWithMapArrayData(String method){
		switch(direction){
			// Facing right: rows y-1 to y+heightTiles, starting at the first column past the
			// footprint. Example: a 1x1 unit at column 5, row 3 with reach 2 tests rows 2 to 4 in
			// columns 6 and 7.
			case(0):
				for(int j=-1;j<this.heightTiles+1;j++){
				for(int k=0;k<animation.getRepeat()+animation.getOffset();k++){
					int indexAtMapArray = this.map.getIndex(MapArray.LAYER_ID, position.y+j,position.x+getWidthTiles()+k,0);
		        	if(indexAtMapArray ==-100)
		        		return;
		        	else{
		        		if(!this.map.canStep(this, indexAtMapArray, position.y+j,position.x+getWidthTiles()+k)){
		        			// Only tiles the caster could not step onto count as occupied. For a
		        			// Human target, the first hit leaves it in state 3 with pendingHits 0,
		        			// so its isAlive turns false and its other tiles in the band do not
		        			// hit it again.
		        			interact(method, position.y+j, position.x+getWidthTiles()+k);
		            	}
		        	}	
				}
				}
				break;
			// Facing up: columns x-1 to x+widthTiles, with rows counting upward from y-1.
			case(2):
				for(int j=-1;j<getWidthTiles()+1;j++){
				for(int k=0;k<animation.getRepeat()+animation.getOffset();k++){
	        		int indexAtMapArray = this.map.getIndex(MapArray.LAYER_ID, position.y-(k+1),position.x+j,0);
		        	if(indexAtMapArray ==-100){
		        		return;
		        	}else{
		        		if(!this.map.canStep(this, indexAtMapArray, position.y-(k+1),position.x+j)){
		        			interact(method, position.y-(k+1), position.x+j);
		            	}
		        	}
		        }
				}
				break;
			// Facing left: the mirror of facing right, with columns going leftward from x-1.
			case(4):
				for(int j=-1;j<getHeightTiles()+1;j++){
				for(int k=0;k<animation.getRepeat()+animation.getOffset();k++){
					int indexAtMapArray = this.map.getIndex(MapArray.LAYER_ID, position.y+j,position.x-(k+1),0);
		        	if(indexAtMapArray ==-100)
		        		return;
		        	else{
		        		if(!this.map.canStep(this, indexAtMapArray, position.y+j,position.x-(k+1))){
		        			interact(method, position.y+j, position.x-(k+1));
		            	}
		        	}	
				}
			}
			break;	
			// Facing down: rows start just below the footprint, at y+heightTiles.
			case(6):
				for(int j=-1;j<getWidthTiles()+1;j++){
				for(int k=0;k<animation.getRepeat()+animation.getOffset();k++){
	        		int indexAtMapArray = this.map.getIndex(MapArray.LAYER_ID, position.y+getHeightTiles()+k,position.x+j,0);
		        	if(indexAtMapArray ==-100){
		        		return;
		        	}else{
		        		if(!this.map.canStep(this, indexAtMapArray, position.y+getHeightTiles()+k,position.x+j)){
		        			interact(method, position.y+getHeightTiles()+k, position.x+j);
		            	}
		        	}
		        }
				}
				break;
			default: break;
			
		}
	}

	/**
	 * A unit can be hit only in states 0, 1, 7 and 8, or in state 3 once pendingHits has moved off
	 * 0, and never while recovering. States 2, 4, 5 and 6 always give false.
	 */
	public boolean isAlive(){
		return state != ACT_CHOP && (state != ACT_BEHIT || pendingHits != 0)
		&&state != Human.ACT_DEAD && state != Human.ACT_FALL && state != ACT_RETREAT && !isRecovering();
	}
	
	/**
	 * False in states 3, 4 and 5; a unit in one of these states cannot apply effects through
	 * applyEffectTo.
	 */
	public boolean isVisible(){
		return !(state == ACT_BEHIT || state == ACT_FALL || state == ACT_DEAD);
	}
	
	/**
	 * Runs after frameIndex has been advanced. Past the last frame it wraps back to 1 and counts
	 * pendingHits down. Since pendingHits is never above 0, a non-looping animation finishes at
	 * its first wrap and onStateFinished picks the next state; looping animations just repeat.
	 */
	private void onFrameEnd(Animation animation){
		if (frameIndex > animation.getLength()) {
			frameIndex = 1;
			frameStart = 0;
			pendingHits--;
			if (!animation.isLooping() && pendingHits <= 0) {
				onStateFinished();
			}
		}
	}

	/**
	 * Writes 0 into map layers 0 and 2 and -1 into layer 1 across the whole footprint at the
	 * current tile, addressing the map row first.
	 */
	public void stampMap() {
		for(int j = 0;j<3;j++){
			int idValue;
			switch(j){
			case 0: idValue = 0; break;
			case 1: idValue = -1; break;
			case 2: idValue = 0; break;
			default: idValue = 0; break;
			}
			this.map.fillRegion(MapArray.LAYER_ID, position.y, position.x, j, idValue, heightTiles, widthTiles, idValue);
			
			
		}
	}
	
	/**
	 * Current hp and mana, state, pixel offsets, id and world are not carried over. The copy gets
	 * a fresh id on its first getId2 and needs setWorld before update or any skill.
	 */
	public Human copy() {
		Human instance = new Human();
		// The copy gets its own Point but shares the layers
		// array. setMaxHp and setMaxMana start the copy at full hp and mana.
		instance.setPosition(position.copy());
		instance.setMap(this.map);
		instance.setKind(this.kind);
		instance.setName(this.name);
		instance.setLevel(this.level);
		instance.setText(this.text);
		instance.setControlled(this.controlled);
		instance.setLayers(this.layers);
		instance.setWidthTiles(widthTiles);
		instance.setHeightTiles(heightTiles);
		// setTarget stores its own copy, so the two units' targets are independent.
		if(target != null)
			instance.setTarget(target);
		instance.setLingerTime(lingerTime);
		instance.setMaxHp(maxHp);
		instance.setMaxMana(maxMana);
		instance.setMoveSpeed(moveSpeed);
		instance.setShowName(showName);
		instance.setDisplayName(displayName);
		instance.setSightRange(this.sightRange);
		instance.setOffset(this.offset);
		return instance;
	}

	/**
	 * Besides painting, draw drives timing. It clears the appearing or recovering flag when its
	 * window expires, regenerates mana for uncontrolled units, and advances frames, which can end
	 * the current state. If no animation is set yet, one is chosen first.
	 */
	public void draw(Graphics g, int xtrans, int ytrans, long currentTime){
		if (this.animation == null){
			stand(true);
		}
		if(isControlled()){
			if(currentTime - lastAppearTime > 100){
				lastAppearTime = 0;
				appearing = false;
			}
		}else{

			if(currentTime - lastHitTime > lingerTime){
				lastHitTime = 0;
				recovering = false;
			}
            // Adds at most one mana point per call once a second has passed, capped at maxMana.
            if(currentTime - lastTickTime > 1000){
                lastTickTime = currentTime;
                if(mana < maxMana){
                    ++mana;
                }
            }
		}
		// Because a frame is timed from the first draw that shows it, long gaps between draws do
		// not skip frames.
		Frame currentFrame = animation.getFrame(frameIndex);
		if(currentFrame == null) return;
        if( frameStart == 0){
            frameStart = currentTime;
        }
		// At most one frame advances per draw, however much time has passed.
		if(currentTime - frameStart >= currentFrame.getDuration()){	frameIndex++;frameStart = 0;  onFrameEnd(this.animation);}
		
		Image imageWithID = MapLoader.getImage(currentFrame.getImageId());
        if(imageWithID != null){
            // Centres the sprite over the footprint and lines its bottom up with the footprint's
            // bottom edge. Example: with 16-pixel tiles and a 2-tile unit, pixelWidth is 32; a
            // 48-pixel image gets x_pivot 24-16 = 8 and overhangs by 8 pixels on each side.
            int x_pivot = imageWithID.getWidth()/2-pixelWidth/2;
            int x_start =  position.x*Point.getDefaultWidth()-x_pivot
            +pixelX+xtrans+currentFrame.getOffsetX();
			int y_start = position.y*Point.getDefaultHeight()-imageWithID.getHeight()+pixelHeight
			+pixelY+ytrans+currentFrame.getOffsetY();
			// The frame type picks the draw call; any type other than 0, 1 or 2 draws nothing.
			switch(currentFrame.getType()){
			case 0:g.drawImage(imageWithID, x_start,y_start,0);break;
			case 1:GameCanvas.drawImageDirect(g,imageWithID, x_start,y_start,8192);break;
			case 2:GameCanvas.drawImageDirect(g,imageWithID, x_start,y_start,16384);break;
			}
			// The overlay appears during the hit reaction or when names are on; the bar is drawn
			// only for controlled units.
			if(state == ACT_BEHIT || showName){
				int x_name = (position.x)*Point.getDefaultWidth()+pixelX+xtrans;
				int y_name = (position.y)*Point.getDefaultHeight()+pixelY-18+ytrans;
				if(isControlled()){
					// health bar, 20 pixels wide at full health
					g.setColor(0x930B01);
					g.drawRect(x_name,y_name-6,20,3);
					// Fixed-point ratio hp/maxHp times 20. Example: hp 30 of 120 gives 0.25 * 20 =
					// 5 filled pixels.
					int length = (int)FixedMath.fromFixed(FixedMath.multiply(FixedMath.divide(FixedMath.toFixed(hp), FixedMath.toFixed(maxHp)), FixedMath.toFixed(20L)));
			        g.setColor(0xFD0202);
					g.fillRect(x_name, y_name-6, length, 3);
				}
				if(showName)
					g.drawString(displayName, x_name, y_name-20, 0);
				if(state == ACT_BEHIT&&effect != null)
					effect.paintAt(g, xtrans, ytrans, currentTime);
			}
		}
	}

	/**
	 * Always 0, which attach reads as ACT_WALK when this unit is the collider.
	 */
	public byte getState(){return 0;}
	public int getWidthTiles(){return widthTiles;}
	/**
	 * Returns the state, not kind; callers test the result against the state constants.
	 */
	public byte getKind(){		return this.state;}
	
	/**
	 * Returns a copy, so callers cannot move the unit through it. setPosition, by contrast, keeps
	 * the caller's Point itself.
	 */
	public Point getPosition(){		return position.copy();}
	
	public int getHp(){		return hp;}
	public int getMana(){		return mana;}
	public int getSpeed(){		return moveSpeed;}

	public Layer getLayer(int idx)
	{
		return this.layers[idx];
	}

	/**
	 * Takes an id from GameWorld.nextId on first use and keeps it; this is the id written into map
	 * layer 2.
	 */
	public int getId2()
	{
		if(id == 0){
			id = GameWorld.nextId();
		}
		return id;
	}

	public Cell getAttacker(){		return attacker;}
	/**
	 * Returns kind, which is the value map layer 0 holds.
	 */
	public int getId(){		return this.kind;}
	public int getLingerTime() {	return lingerTime;}
	public String getName(){		return name;}
	public int getLevel(){		return level;}
	public String getDisplayName(){		return displayName;}
	public int getMaxHp(){		return this.maxHp;}
	public int getMaxMana(){		return maxMana;}
	public String getText(){		return text;}
	public int getPixelX(){		return pixelX;}
	public int getPixelY(){		return pixelY;}
	public int getSightRange(){		return sightRange;}
	public int getHeightTiles() {		return heightTiles;}
	public int getMoveSpeed() {		return moveSpeed;}
	
	private boolean isNear(Point target){
		if(Math.abs(this.position.x-target.x)<=10
				&&Math.abs(this.position.y-target.y)<=10){
			return true;
		}
		return false;
	}

	/**
	 * The unit must be strictly within sightRange on both axes. With sightRange 5, a gap of 4
	 * tiles counts and a gap of 5 does not.
	 */
	private boolean isCloseTo(Human anotherHuman){
		if(Math.abs(this.position.x-anotherHuman.getPosition().x)
				< this.sightRange && Math.abs(this.position.y-anotherHuman.getPosition().y)
				< this.sightRange){
			return true;
		}
		return false;
	}
	
	/**
	 * Reach per facing, given as the allowed tile gap between top-left corners. Toward larger x or
	 * y the caster's own width or height counts, since the target lies past the caster's
	 * footprint; toward smaller x or y the target's size counts. Straight facings need an exact
	 * match on the other axis. Example: facing 0 with widthTiles 1 and offset 1 gives rangeX 1 and
	 * rangeY 0, so only the adjacent tile in the same row.
	 */
	private boolean isInRange(Human anotherHuman, byte direction){
		int rangeX=0;
		int rangeY=0;
		switch(direction){
			case(0):
				rangeY = 0;
				rangeX = this.widthTiles+this.offset-1;
				break;
			case(1):
				rangeY = anotherHuman.getHeightTiles()+this.offset-1;
				rangeX = this.widthTiles+this.offset-1;
				break;
			case(2):
				rangeY = anotherHuman.getHeightTiles()+this.offset-1;
				rangeX = 0;
				break;
			case(3):
				rangeY = anotherHuman.getHeightTiles()+this.offset-1;
				rangeX = anotherHuman.getWidthTiles()+this.offset-1;
				break;
			case(4):
				rangeY = 0;
				rangeX = anotherHuman.getWidthTiles()+this.offset-1;
				break;
			case(5):
				rangeY = this.heightTiles+this.offset-1;
				rangeX = anotherHuman.getWidthTiles()+this.offset-1;
				break;
			case(6):
				rangeY = this.heightTiles+this.offset-1;
				rangeX = 0;
				break;
			case(7):
				rangeY = this.heightTiles+this.offset-1;
				rangeX = this.widthTiles+this.offset-1;
				break;
			default: break;
		}
		if(Math.abs(this.position.x-anotherHuman.getPosition().x)<=rangeX&&
				Math.abs(this.position.y-anotherHuman.getPosition().y)<=rangeY){
			return true;
		}
			return false;
	}

	public boolean isControlled(){		return controlled;	}
	public void setControlled(boolean c) {		this.controlled = c;	}
	public boolean isRecovering(){		return this.recovering;	}
	public boolean isShowingName() {	return this.showName;	}
	public void setShowName(boolean s) {		this.showName = s;}

	/**
	 * Enters state 8 and writes the footprint back into the map: kind in layer 0, 1 in layer 1 and
	 * the instance id in layer 2, the values that interact later resolves.
	 */
	public void startAppear(){
		setAnimation("appears", ACT_APPEAR, direction);
		int[] values = {kind, 1, getId2()};
		int[]deltas = {-1, 1, getId2()};
		this.map.setMultiple(MapArray.LAYER_ID, new Point(position.y, position.x), heightTiles, widthTiles, values, deltas);
	}
	
	/**
	 * Handles an incoming hit. It enters the hit reaction in state 3, subtracts both damage parts
	 * from hp and picks an effect by skill tag. When the reaction ends, onStateFinished decides
	 * between death and recovery.
	 */
	public void interact(Cell collision, String skilltag, int damage, int extraDamage){
		SoundManager.play(2, 1);
		// Setting pendingHits to 0 makes isAlive false until the reaction's first wrap.
		pendingHits = 0;
		setAnimation("behit", Human.ACT_BEHIT, direction);
		
        this.attacker=collision;
        this.currentAnimation = skilltag;
        this.hp -= (damage+extraDamage);
        // Restarts timing of the current frame.
        frameStart = 0;
        if(controlled == false){
        	// Uncontrolled units copy their hp into GameWorld.savedHp after each hit.
        	GameWorld.savedHp = this.hp;
        }
        // "chopat" always gets effect 31001, placed at the unit's tile and 10 pixels lower;
        // "flash" gets 31045, and only on controlled units.
        if(this.currentAnimation.equals("chopat")){
        	Point position = new Point(this.position.y,this.position.x);
        	if(controlled){
        		effect = MapLoader.buildLayer(31001).copy();
        	}else{
        		effect = MapLoader.buildLayer(31001).copy();
        	}	    
        	effect.setOffsetX(this.pixelX);
				effect.setOffsetY(this.pixelY+10);
        		effect.setPosition(position);
        }else if(this.currentAnimation.equals("flash")){
        	if(controlled){
        		effect = MapLoader.buildLayer(31045).copy();
        		
        		Point position = new Point(this.position.y,this.position.x);
        		effect.setOffsetX(this.pixelX);
				effect.setOffsetY(this.pixelY+5);
        		effect.setPosition(position);
        	}
        }
	}
	
	/**
	 * The target must be alive and the caster visible. The caster goes into state 2, then the
	 * target is hit with the animation's label text as the tag and its speed and getOriginX as the
	 * two damage parts.
	 */
	private void applyEffectTo(String method, Cell entity){
		if(entity != null &&entity.isAlive() && this.isVisible()){
			setAnimation(method, Human.ACT_CHOP , direction);
			entity.interact(this,this.animation.getLabelText(),this.animation.getSpeed(),this.animation.getOriginX());
			return;
		}
	}
	
	/**
	 * Refused in states 2, 3, 4 and 5. The mana cost is the animation's priority: with mana 30 and
	 * priority 20, 10 remains; with mana 15, nothing is spent and nothing is hit. The animation's
	 * delay picks targeting: 0 scans the map ahead, 1 checks entities within reach, and anything
	 * else hits nothing.
	 */
	public void useSkill(String method, int originX,int originY){
		if(this.state == ACT_HURT|| state == ACT_ATTACK || state ==ACT_FALL || state == ACT_DEAD){
			return;
		}else{
			setAnimation(method, Human.ACT_CHOP , direction);
			if(mana < animation.getPriority()){
				return;
			}
			mana = mana-animation.getPriority();
            if(controlled == false){
            	GameWorld.savedMana = this.mana;
            }
            // The origin is set before targeting, because applyEffectTo reads the animation's
            // getOriginX.
            animation.setOrigin(originX, originY);
            switch(animation.getDelay()){
            case(0):interactWithMapArrayData(method);break;
            case(1):interactWithControllingEntity(method);break;
            default:break;
            }
		
		}
	}
	
	public void useSkillOnSelf(String method){
		useSkill(method, 0, 0);
	}

	/**
	 * Reacts to a collision; nothing happens while this unit is in state 2, 3, 4 or 5.
	 */
	public void attach(MapUnit collision){
		if(collision == null){
			System.out.println("class:Human: collision is null");
			return;
		}

		if(state == ACT_BEHIT || state == ACT_DEAD || state ==ACT_FALL || state ==ACT_CHOP) {
			return;
		}
		switch(collision.getState()){
			// A Human collider reports state 0 here. A controlled unit turns toward an
			// uncontrolled one and strikes it.
			case ACT_WALK:
				Human entity = (Human)collision;
				if(this.isControlled() &&	!entity.isControlled()){
					this.direction = directionTo(entity.getPosition());
					applyEffectTo("chopat", entity);
				}
				break;
			// Other colliders are told apart by getId. These cases fire only for uncontrolled
			// units and also depend on GameWorld counters and mode.
			case ACT_STAND:
				switch(collision.getId()){
					case 31016:if(controlled == false)healHp();break;
					case 31017:if(controlled == false&&GameWorld.stackSize< 3){  GameWorld.showDialog(GameWorld.getDialogText((byte)7),0,0, 1, 2);   }break;
					case 31025:if(controlled == false&&GameWorld.stackSize< 7){GameWorld.showDialog(GameWorld.getDialogText((byte)8),0,0, 1, 2);    }break;
					case 31036:if(controlled == false&&GameWorld.mode == 5&&GameWorld.goalReached == false&&GameWorld.collectedCount < 7){    GameWorld.showDialog(GameWorld.getDialogText((byte)9),0,0, 1, 2);}break;
						case 31037:if(controlled == false&&GameWorld.mode == 5 &&GameWorld.goalReached == true&&GameWorld.stackSize< 7){
                            System.out.println("onclick");
                            GameWorld.showDialog(GameWorld.getDialogText((byte)16),0,0, 1, 2);}break;
					default:break;
				}
				break;
			
			default:
		}
	}

	/**
	 * Kind 21004 plays "dying" in state 6, which onStateFinished turns into state 7 for think to
	 * relocate. Every other kind enters state 4 and later becomes dead.
	 */
	public void die() {
		switch(this.kind){
			case 21004:
				// The boss is not killed: it vanishes and think brings it back elsewhere.
				setAnimation("dying", Human.ACT_RETREAT, direction);break;
			default:
				setAnimation("dying", Human.ACT_DYING, direction);break;
		}
    }
	
	/**
	 * Adds 50, capped at maxHp, and copies the result into savedHp for every unit. Example: hp 80
	 * of 100 becomes 100.
	 */
	public void healHp() {
		this.hp = this.hp + 50;
		if(this.hp > this.maxHp)
			this.hp = this.maxHp;
		GameWorld.savedHp = this.hp;
    }

	/**
	 * Adds 50, capped at maxMana; unlike healHp, nothing is saved to GameWorld.
	 */
	public void healMana() {
        this.mana = this.mana + 50;
        if(this.mana > this.maxMana){
        	this.mana = this.maxMana;
        }
	}

	/**
	 * Unforced calls are ignored in states 2, 3, 4 and 5, so an attack, hit or death is not cut
	 * short; forced calls always switch.
	 */
	public void stand(boolean forced){

		if(forced == false&&(state == ACT_DEAD||state == Human.ACT_FALL||state ==ACT_HURT|| state ==ACT_ATTACK)){
			return;
		}
		setAnimation("stand", Human.ACT_STAND, direction);
	}
	
	public void stopMoving() {
		stand(false);
	}

	public boolean walk(byte direction){
		return tryWalk(direction, true);
	}
	
	/**
	 * Moves the unit by moveSpeed pixels in one of eight directions and, when that crosses a tile
	 * edge, moves the footprint on the map. Returns false if the state forbids moving or the map
	 * refuses the step.
	 */
	private boolean tryWalk(byte direction,boolean isCollideWithUnit){
		
		if(state == ACT_HURT|| state ==ACT_ATTACK || state ==ACT_FALL || state ==ACT_DEAD) return false;
		setAnimation("walk", ACT_MOVE, direction);
		boolean reachedNewLocation = true;
		
		// setAnimation keeps the old animation when state and direction are unchanged, so the walk
		// animation is looked up again here.
		animation = getLayer(this.direction).findAnimation("walk");


		// position holds the column in x and the row in y; MapArray (like Actor) takes x as the
		// row, so the map is handed a swapped copy.
		if(isCollideWithUnit){
			reachedNewLocation = map.checkMove(this, direction, new Point(position.y, position.x), widthTiles, heightTiles, 1);
		}
		
		// A controlled unit that is refused turns and marks itself blocked, so updateIdle stops
		// aiming it at the entity for a while.
		if( ! reachedNewLocation){
					if(controlled){
						reverseDirection();
						blocked = true;
						blockTicks=0;
						return false;
					}
				return false;
		}
        switch(direction){
		case ACT_MOVE:if(reachedNewLocation)pixelX=pixelX+moveSpeed;break;
		case 1:if(reachedNewLocation){pixelY=pixelY-moveSpeed; pixelX=pixelX+moveSpeed;}break;
		case 2:if(reachedNewLocation)pixelY=pixelY-moveSpeed;break;
		case 3:if(reachedNewLocation){pixelY=pixelY-moveSpeed;pixelX=pixelX-moveSpeed;}break;
		case 4:if(reachedNewLocation)pixelX=pixelX-moveSpeed;break;

        case 5:if(reachedNewLocation){pixelY=pixelY+moveSpeed;pixelX=pixelX-moveSpeed;}break;

        case 6:if(reachedNewLocation)pixelY=pixelY+moveSpeed;break;
		case 7:if(reachedNewLocation){pixelY=pixelY+moveSpeed;pixelX=pixelX+moveSpeed;}break;
		default:
		}
        // normalizePosition carries pixel overflow into position and sets lastPosition to the old
        // tile. The tile is then clamped, y to 0..getWidth()-1 and x to 0..getHeight()-1.
        normalizePosition();
        if(position.y > this.map.getWidth()-1)
			position.y = this.map.getWidth()-1;
        else if(position.y < 0)
			position.y = 0;
        if(position.x>this.map.getHeight()-1)
			position.x = this.map.getHeight()-1;
        else if(position.x < 0)
			position.x = 0;
		// The old tile's value on each layer is read before that tile is cleared, then written
		// over the new footprint.
		if(lastPosition.x != position.x || lastPosition.y != position.y){
			// move the unit's footprint on every map layer from the old tile to the new one
			for(int i =0;i<3;i++){
				int idValue = map.getIndex(MapArray.LAYER_ID, lastPosition.y, lastPosition.x, i);
			switch(i){
			
			case 0:
				this.map.fillRegion(MapArray.LAYER_ID, lastPosition.y, lastPosition.x, i, 0, heightTiles, widthTiles, 0);
				this.map.fillRegion(MapArray.LAYER_ID, position.y, position.x, i, idValue, heightTiles, widthTiles, -1);
				break;
			case 1:
				this.map.fillRegion(MapArray.LAYER_ID, lastPosition.y, lastPosition.x, i, 0, heightTiles, widthTiles, 0);
				this.map.fillRegion(MapArray.LAYER_ID, position.y, position.x, i, idValue, heightTiles, widthTiles, idValue);
				break;
			case 2:
				this.map.fillRegion(MapArray.LAYER_ID, lastPosition.y, lastPosition.x, i, 0, heightTiles, widthTiles, 0);
				this.map.fillRegion(MapArray.LAYER_ID, position.y, position.x, i, idValue, heightTiles, widthTiles, idValue);						
				break;
				}					
		}
		// Puts lastPosition on the current tile so the next crossing moves the right region.
		lastPosition = position.copy();	           
	}
	return true;
	}
	
	
	/**
	 * Resets the origin of the named animation in each facing's layer. It stops at the first empty
	 * slot, so layers after a gap are left untouched.
	 */
	public void playOnLayers(String method){
		for(int i = 0; i <this.layers.length;i++){
			 Layer layerRef = this.layers[i];
			 if(layerRef == null){
					return;
			}else{
				 Animation animation = layerRef.findAnimation(method);
                    if(animation != null){
                        animation.setOrigin(0,0);
                    }
			}
		}
	}
	

	
	
	/**
	 * Gives the eight-way facing from the tile gap; a target on the same tile keeps the current
	 * direction. Example: a target one column right and one row down returns 7.
	 */
	private byte directionTo(Point target) {
		if(target.x > this.position.x && target.y < this.position.y){
			return 1;
		}else if(target.x > this.position.x && target.y == this.position.y){
			return ACT_MOVE;
		}else if(target.x > this.position.x && target.y > this.position.y){
			return ACT_ADVANCE;
		}else if(target.x == this.position.x && target.y > this.position.y){
			return ACT_KP6;
		}else if(target.x < this.position.x && target.y > this.position.y){
			return 5;
		}else if(target.x < this.position.x && target.y == this.position.y){
			return 4;
		}else if(target.x < this.position.x && target.y < this.position.y){
			return ACT_HURT;
		}else if(target.x == this.position.x && target.y < this.position.y){
			return 2;
		}
		return direction;
	}

	/**
	 * The map must already be set, since this registers the world with it.
	 */
	public void setWorld(GameWorld world)
	{
		this.world = world;
		this.map.setRegistry(this.world);
	}
	
	public void setTarget(Point target) {
		this.target = target.copy();
	}

	public void setWidthTiles(int w){
		this.widthTiles = w;
		pixelWidth = widthTiles*Point.getDefaultWidth();
	}
	
	/**
	 * Later changes to the given Point by the caller move this unit; lastPosition starts as a
	 * copy.
	 */
	public void setPosition(Point p){
		this.position = p;
		this.lastPosition = position.copy();
	}

	/**
	 * Clamped to the current maxHp, so setMaxHp must come first; setMaxHp itself refills hp.
	 */
	public void setHp(int x){
		this.hp = x;
		if(hp > maxHp)
			hp = maxHp;
	}

	public void setMana(int hp){
		this.mana = hp;
		if(mana > maxMana)
			mana = maxMana;
	}

	public void setLayers(Layer[] layers)
	{
		this.layers = layers;
	}

	/**
	 * Always makes eight slots, one per facing.
	 */
	public void initLayers(int count)
	{
		this.layers = new Layer[8];
	}

	public void setMap(MapArray m) {
		this.map = m;
	}

	public void setKind(int id) {
		this.kind = id;
	}

	public void setLingerTime(int t){
        this.lingerTime = t;
	}



	public void setLevel(int level) {
		this.level = level;
	}

	public void setDisplayName(String name) {
		this.displayName = name;}

	/**
	 * Also sets hp to full.
	 */
	public void setMaxHp(int max){
        this.maxHp = max;
		this.hp = this.maxHp;
	}

	public void setMaxMana(int max){
        this.maxMana = max;
		this.mana = this.maxMana;
	}

	public void setName(String name){this.name = name;}

	public void setText(String msg)
	{
		this.text = msg;
	}

	public void setOffset(int s){		this.offset = s;	}

	public void setHeightTiles(int h){
		this.heightTiles = h;
		pixelHeight = this.heightTiles*Point.getDefaultHeight();
	}
	
	public void setSightRange(int r) {this.sightRange = r;}

	public void setMoveSpeed(int spd){
		this.moveSpeed = spd;
	}
	
	/**
	 * Does nothing while dying; kind 21004 runs think and every other kind runs updateIdle.
	 */
	public void update(){
		if(this.state == ACT_DYING){
			return;
		}
		switch(this.kind){
			case 21004:
				think();
				break;
			default:
				updateIdle();
				break;
		
		}
	}

	/**
	 * Behaviour for kind 21004, keyed on state. While standing, it casts a fire skill after a 1.5
	 * s wait when the current entity is more than 6 tiles away on one axis; otherwise it may
	 * vanish after a 1 s wait. In state 7 it tries one random tile and reappears there if the
	 * footprint is clear.
	 */
	private void think(){
        if(random == null) random = new Random();

        Point xy = world.getCurrentEntity().getPosition();

		switch(state){
            case ACT_STAND:
                boolean canSee = false;
                // The vertical gap is checked first, so a target 8 rows down and 10 columns right
                // makes it face 6.
                if((xy.y-position.y) > 6){
                    direction = ACT_KP6;
                    canSee = true;
                }else if((xy.y-position.y) < -6){
                    direction = 2;
                    canSee = true;
                }else if((xy.x-position.x) > 6){
                    direction = ACT_MOVE;
                    canSee = true;
                }else if((xy.x-position.x) < -6){
                    direction = 4;
                    canSee = true;
                }

                if(canSee){
                    if(idleSince == 0){
                        idleSince = System.currentTimeMillis();
                    }
                    if(System.currentTimeMillis() - idleSince < 1500){
                        return;
                    }
                    idleSince = 0;

                    useSkill("femalecelestial_magic_fire", 0, 0);
                }else{
                // p runs from 0 to 99, so 29 of the 100 values start or continue the vanish wait;
                // the wait only advances on updates that draw such a value.
                int  p = Math.abs(random.nextInt()) %100;
                if(p > 70){
                    if(idleSince == 0){
                        idleSince = System.currentTimeMillis();
                    }
                    if(System.currentTimeMillis() - idleSince < 1000){
                        return;
                    }
                    idleSince = 0;
                    die();
                    break;
                }
                }
				break;

            case ACT_ADVANCE:
                // The candidate row is 5 to 23 and the column 5 to 19, after values under 5 are
                // raised to 5.
                int x_value = Math.abs(random.nextInt()) %24;
                int y_value = Math.abs(random.nextInt()) % 20;
                if( x_value < 5 ) x_value = 5;
                if( y_value < 5 ) y_value = 5;
                boolean inObstacle = false;
                for( int j = 0 ; j < heightTiles; j ++ ){
                    for( int i = 0; i < widthTiles; i ++ ){
                        // Any non-zero layer-0 value in the footprint rejects the tile; a rejected
                        // try simply waits for the next update.
                        int v = map.getIndex(MapArray.LAYER_ID, x_value+j, y_value+i, 0);
                        if( v!= 0 ){
                            inObstacle = true;
                            break;
                        }
                    }
                    if(inObstacle){
                        break;
                    }
                }
                if( ! inObstacle ){
                    position.y = x_value;
                    position.x = y_value;
                    startAppear();
                }
                break;
			}
		}	

	/**
	 * Respawns dead units, then chases or strikes the current entity unless that entity is dead or
	 * dying.
	 */
	private void updateIdle() {
		if(state == ACT_DEAD){
			// respawn after ten seconds, once the occupied tiles are free again
			long delay = System.currentTimeMillis() - lastActionTime;
			// Respawn waits until every footprint tile can be stepped on; a blocked tile restarts
			// the ten-second wait. Mana is not refilled.
			if(delay > 10000){
				for(int j=0; j<heightTiles;j++){
					for(int k=0; k<widthTiles;k++){
						int indexAtMapArray = this.map.getIndex(MapArray.LAYER_ID, position.y+j,position.x+k,0);
                        if(!this.map.canStep(this, indexAtMapArray, position.y+j,position.x+k)){
							lastActionTime = System.currentTimeMillis();
							return;
		                }
					}
				}
				lastActionTime = 0;
				this.hp = this.maxHp;
				int[] values = {this.getId(), 1, this.getId2()};
				int[]deltas = {-1, 1, this.getId2()};
				this.map.setMultiple(MapArray.LAYER_ID, new Point(position.y, position.x), heightTiles, widthTiles, values, deltas);
				
				state = ACT_STAND;
				walk(direction);
			}else{
				return;
			}
		}
		// A unit that has just respawned goes on into targeting in the same update.
		Human target = world.getCurrentEntity();
		if(target.getKind() != Human.ACT_DEAD && target.getKind() != Human.ACT_DYING){
			byte direction = directionTo(target.getPosition());
			// In reach and not appearing: strike. Within sight: chase, but while blocked keep the
			// turned direction; with maxBlockTicks 8, that means eight counted updates plus a
			// ninth that clears the flag before walking. Otherwise head for target.
			if(isInRange(target, direction) && appearing == false){
				this.direction = direction;
				applyEffectTo("chopat", target);
			}else if(isCloseTo(target)){
				if(this.blocked == false){
					this.direction = direction;
				}else{
					if(this.blockTicks >= this.maxBlockTicks){
						this.blockTicks=0;
						this.blocked = false;
					}else{
						this.blockTicks++;
					}
				}
				walk(this.direction);
			}else{
				this.direction = directionTo(this.target);
				walk(this.direction);
			}
		}
	}

	/**
	 * Turns the facing a quarter turn clockwise on screen: right becomes down, up becomes right,
	 * left becomes up and down becomes left. Each diagonal goes to the straight facing just
	 * clockwise of it.
	 */
	private void reverseDirection(){
        switch(direction){
        case 0:
        case 7:
        direction = ACT_KP6;break;
        case 1:
        case 2:
        direction = ACT_MOVE;break;	
        case 3:
        case 4:
        direction = 2;break;
        case 5:
        case 6:
        direction = 4;break;

        default:break;
        }		
	}
	
	/**
	 * Called when a non-looping animation ends; picks the follow-up state.
	 */
	private void onStateFinished(){
		switch(state){
        // At the end of a hit reaction, hp at or below 0 leads to death. Otherwise the unit stands
        // and starts a window: controlled units will not strike (appearing), and uncontrolled ones
        // cannot be hit (recovering).
        case ACT_HURT:if(this.hp <= 0){effect = null;die();}else{
                if(isControlled()){
                    stand(true);
                    appearing = true;
                    lastAppearTime = System.currentTimeMillis();
                }else{
                    stand(true);
                    recovering = true;    lastHitTime = System.currentTimeMillis();
                }
                effect = null;
            }break;
        // At the end of dying, the unit frees its footprint, becomes dead, starts the respawn
        // timer and drops one of five world events at its tile.
        case ACT_DYING:map.clearRegion(new Point(position.y, position.x), heightTiles, widthTiles);
                this.state = ACT_DEAD;
                this.lastActionTime = System.currentTimeMillis();

                if(random == null){
                    random = new Random();
                }
                int index = Math.abs(random.nextInt()) % 5;
                world.spawnTask(this.map, GameWorld.eventIds[index], new Point(position.y, position.x), this.pixelX, this.pixelY);break;
        // At the end of a retreat, the unit frees its footprint and waits in state 7 for think to
        // relocate it.
        case ACT_RETREAT:this.map.clearRegion(new Point(position.y, position.x), heightTiles, widthTiles);this.state = ACT_RETURN;break;
        case ACT_APPEAR:stand(true);break;
        default:
        stand(true);break;
		}
	}
	
	/**
	 * Always snapshots the old animation into previousAnimation. It only switches animation,
	 * resets frameIndex and records the previous state and direction when the state or direction
	 * changes; the first call always loads an animation.
	 */
	private void setAnimation(String method, byte state, byte newDirection) {
		if(this.animation != null){
			previousAnimation = new Animation(this.animation);
				if(direction != newDirection ||this.state != state){
					frameIndex = 1;
					previousState = this.state;
					previousDirection = this.direction;
					this.state = state;
					direction = newDirection;
					this.animation = getLayer(direction).findAnimation(method);
				}
			}else{
				frameIndex = 1;
				this.state = state;
				this.direction = newDirection;
				this.animation = getLayer(direction).findAnimation(method);
			}
    }

	/**
	 * Carries pixel offsets across tile edges one tile at a time, and an offset equal to the tile
	 * size does not carry. Example with 16-pixel tiles: pixelX 15 plus speed 3 gives 18, so pixelX
	 * becomes 0 and x grows by 1, dropping the 2 extra pixels.
	 */
	public void normalizePosition(){
		boolean refresh = false;
		Point local = position.copy();
		if(pixelX > Point.getDefaultWidth()){
			pixelX = 0;
			this.position.x++;
			refresh = true;
		}else if(pixelX < 0){
			pixelX = Point.getDefaultWidth();
			this.position.x--;
			refresh = true;
		}
		if(pixelY > Point.getDefaultHeight()){
			pixelY = 0;			
			this.position.y++;
			refresh = true;
		}else if(pixelY < 0){
			pixelY =Point.getDefaultHeight();	
			this.position.y--;
			refresh = true;
		}
		// lastPosition gets the tile from before the carry, so tryWalk can move the map footprint.
		if(refresh){
			lastPosition = local;
		}
	}
}
