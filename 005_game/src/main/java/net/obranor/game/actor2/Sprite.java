/*
 * Places an animated object on the tile map and drives its animation through ActorManager. Each
 * paint call replays the current action (or "stand"), draws the model, stores the frame reached,
 * and, when the draw reports completion, applies the action's duration code. That code does
 * nothing, clears tiles, deactivates, chains to another action, or clears tiles and has the owning
 * GameManager remove the sprite. Position is a tile plus pixel offsets; normalizePosition folds
 * offsets into tile steps and keeps lastPosition, which updateTileGrid uses to move the footprint
 * in the MapArray.
 */
package net.obranor.game.actor2;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import net.obranor.game.actor.ActorManager;
import net.obranor.game.chwar.GameManager;
import net.obranor.game.chwar.Viewport;

public class Sprite implements Occupant, Actor {
   /**
    * Lazily assigned unique id; zero means getKey has not yet drawn one from GameManager.nextUid.
    */
   private  int key;
   private int widthTiles = 1;
   private int heightTiles = 1;

  private static final byte initialState=0;
  private boolean active=true;
  	private  GameManager owner;
	private Action currentAction=null;
     /**
      * Frame index read back from ActorManager after each draw; playAction hands it back so a
      * repeated action resumes from that frame instead of restarting.
      */
     public int drawResult=0; 
     private byte modelId=0;
	private int kind;
  private TileCoord position;
	private TileCoord lastPosition ;
	private String label;
	private Hashtable actions ;

	public void setModelId(byte id){
		modelId=id;
	}
	public void setOwner(GameManager theOwner){
		owner=theOwner;
	}

	public int getKey() {
		 if(key==0){
			 key=GameManager.nextUid();
		 }
		return key;
	}
	@Override
	public int getId() {
		
		return kind;
	}
	private String sequence;
	public String getSequence() {
		return sequence;
	}

	public void setSequence(String sequence) {
		this.sequence = sequence;
	}

	public Sprite() {
		
		position = new TileCoord();
		lastPosition = new TileCoord();
		actions = new Hashtable();
	}

	public void setKind (int i) {
		kind = i;
	}
	public void addAction(Action a) {
      
			actions.put(a.getName(),a);
		
	}
	public void setActions(Hashtable actions) {
		this.actions = actions;
	}
	public Action getAction(String name) {
		return (Action)actions.get(name);
	}
	public  TileCoord getPosition() {
		return position;

	}
    private int pixelX, pixelY;
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
	public void setPosition(TileCoord t) {
		this.position = t;
		this.lastPosition = this.position.copy();
	}
	public void setPixelX (int x) {
		pixelX = x;
	}
	public void setPixelY (int y) {
		pixelY = y;
	}
	public void setWidthTiles (int i) {
		widthTiles = i;
	}
	public void setHeightTiles (int i) {
		heightTiles = i;
	}
	public int getHeightTiles (  ) {
		return heightTiles;
	}
	public int getWidthTiles ( ) {
		return widthTiles;
	}
	public void reset() {
	}

	public boolean isAlive() {
		return false;
	}

	public boolean isMoved() {
		return true;
	}

	public void paintOnMap(Graphics g, int x, int y, long ticks) {
		if(!active){
			return;
	}
		
		
			// Replaying the same action keeps its frame. With no action yet, "stand" must be
			// registered, since playAction reads the looked-up action's speed at once.
			if (currentAction == null) {
				this.playAction("stand");

			} else 
				this.playAction(currentAction.getName());

			
		
		
			// The anchor is the footprint's horizontal centre and bottom edge in map pixels: col
			// 3, width 2, pixelX 1 gives 24+8+1=33; row 2, height 1, pixelY 0 gives 16+8=24.
			int x1=(position.col * TileCoord.getTileWidth() + (widthTiles * TileCoord.getTileWidth() / 2)+pixelX);
			int y1=( position.row * TileCoord.getTileHeight() + (heightTiles * TileCoord.getTileHeight())+pixelY);
			boolean isDone=ActorManager.drawActor(g, modelId, -(x1+x), -(y1+y)); //theX andthe Y is the transorm factor
			this.drawResult=ActorManager.getFrame(modelId);
			handleAction(currentAction,isDone);
		

	}

	/**
	 * The copy shares this sprite's position object and actions table; its key, current action,
	 * pixel offsets and active flag start fresh.
	 */
	public Sprite copy() {
		Sprite n = new Sprite();
		n.setModelId(modelId);
		n.setPosition(position);
		n.setKind(kind);
		n.setLabel(label);
		n.setSequence(sequence);
		n.setWidthTiles(widthTiles);
		n.setHeightTiles(heightTiles);
		n.setActions(actions);
		n.setOwner(owner);
		return n;
	}

	/**
	 * A name matching the current action continues from drawResult; any other name looks up a new
	 * action and starts it at frame 0.
	 */
	public void playAction(String a) {
		
		if (currentAction != null && currentAction.getName().equals(a)) {
			ActorManager.setActionFrame(modelId, currentAction.getSpeed(),this.drawResult);
		} else {
			currentAction = getAction(a);
			ActorManager.setActionFrame(modelId, currentAction.getSpeed(), 0);
		}

	}

/**
 * Only offsets above one tile or below zero move the sprite, and a positive overflow drops the
 * remainder. pixelX 20 gives col+2 and pixelX 0, while pixelX -3 gives col-1 and pixelX 8+(-3)=5.
 * lastPosition takes the pre-move tile only when something changed.
 */
public void normalizePosition() {
		TileCoord old = position.copy();
		boolean adjusted = false;
		if (pixelX > TileCoord.getTileWidth()) {
			position.col = position.col + (pixelX / TileCoord.getTileWidth());
			pixelX = 0;
			adjusted = true;
		} else if (pixelX < 0) {
			position.col = position.col + (pixelX / TileCoord.getTileWidth()) - 1;
			pixelX = TileCoord.getTileWidth() + (pixelX % TileCoord.getTileWidth());

			adjusted = true;
		}
		if (pixelY > TileCoord.getTileHeight()) {
			position.row = position.row + (pixelY / TileCoord.getTileHeight());
			pixelY = 0;

			adjusted = true;
		} else if (pixelY < 0) {
			position.row =position.row + (pixelY / TileCoord.getTileHeight()) - 1;
			pixelY = TileCoord.getTileHeight() + (pixelY % TileCoord.getTileHeight());

			adjusted = true;
		}
		if (adjusted) lastPosition = old;
	} 

    public void paint(final Graphics g, final int x, final int y, final long tick)
    {
         if(!active){
				return;
		}
			if (currentAction == null) {
				playAction("stand");
               

			} else 
			{
				playAction(currentAction.getName());
            }
			boolean isDone=ActorManager.drawActor(g, modelId, -(x), -(y)); //theX andthe Y is the transorm factor
			drawResult=ActorManager.getFrame(modelId);
			
			handleAction(currentAction,isDone);
			// handleAction may have cleared active for a halting action, so painting stops here.
			if(!active){
				return;
		}
			if (currentAction == null) {
				playAction("stand");
			}
		
    }
	private void onNoAction() { // Defines what the item does if it has nointeresting this to do;
	}
	/**
	 * Duration handling runs only on the draw that reports the animation finished, and only while
	 * the action is not marked finished. The overlay reset for kinds 31002 to 31004 runs on every
	 * finished draw.
	 */
	private void handleAction(Action theAction,boolean isDone) {
		if (isDone) {
		
			if(!theAction.isDone()){
			switch (theAction.getDuration()) {
				case 0: // TYPE_NONE
					break;
				case 1: // TYPE_RESET
				
					this.registerTiles();
					break;
				case 2: // TYPE_HALT
					
					active = false;
					
					break;
                case 3: // TYPE_PLAY
                	this.playAction(theAction.getSound());
                	break;
                // Code 4 has no constant in Action; it runs registerTiles and then removeBuilding
                // on the owner.
                case 4:
					this.registerTiles();
					owner.removeBuilding(this);
					break;
				}
			}
			switch (kind) {
				case 31004:
				case 31003:
				case 31002:
				MapManager.overlay=null;
				break;
			}
		}
		else {
			onNoAction();
		}
	}

    /**
     * For each of the three layers it reads the value at the old tile, zeroes the old area, and
     * writes that value at the new tile. The final argument is -1 on layer 0 and the value itself
     * on layers 1 and 2. It then syncs lastPosition, so an unchanged position does nothing.
     */
    private void updateTileGrid(){
		if (lastPosition.col!= position.col || lastPosition.row!= position.row) { 
			for (int x=0;x<3;x++) {
				int oldTile = this.lookupTile(MapArray.LAYER_TILE,lastPosition.row,lastPosition.col,x);
					switch (x) {
						case 0:
							MapManager.getMapArray().setArea(MapArray.LAYER_TILE,lastPosition.row,lastPosition.col,x,0,heightTiles,widthTiles,0); 
							MapManager.getMapArray().setArea(MapArray.LAYER_TILE,position.row,position.col,x,oldTile,heightTiles,widthTiles,-1); 
							break;
						case 1:
						MapManager.getMapArray().setArea(MapArray.LAYER_TILE,lastPosition.row,lastPosition.col,x,0,heightTiles,widthTiles,0); 
						MapManager.getMapArray().setArea(MapArray.LAYER_TILE,position.row,position.col,x,oldTile,heightTiles,widthTiles,oldTile); 
							break;
						case 2: 
						MapManager.getMapArray().setArea(MapArray.LAYER_TILE,lastPosition.row,lastPosition.col,x,0,heightTiles,widthTiles,0);
						MapManager.getMapArray().setArea(MapArray.LAYER_TILE,position.row,position.col,x,oldTile,heightTiles,widthTiles,oldTile);
							break;
					}
			}
			lastPosition = position.copy();

		}
	}
    
	// returns -100 when the cell lies outside the map
	private int lookupTile(Byte layer,int row,int col,int layerz) {
		if (row >= MapManager.getMapArray().getColumns() || col >= MapManager.getMapArray().getRows() || row <0  || col <0)return -100;
		// The -5 and col+1 cancel, giving tileCount + headerSize + (row*rows + col)*5 + layerz,
		// five values per cell; row 1, col 2, 10 rows, layer 1 gives tileCount+headerSize+61.
		int index = -5 + MapManager.getMapArray().getTileCount() + MapManager.getMapArray().getHeaderSize() + (((row * MapManager.getMapArray().getRows()) + (col+1) ) *  5 + layerz);
		return MapManager.getMapArray().valueAt(index);
	}
	public void sendMessage(Actor sender,String message, int x, int y) {
	}

	@Override
	public byte getKind2() {
		return 1;
	}

	@Override
	public byte getKind() {
	
		return 0;
	}

	@Override
	public void setTarget(Occupant r) {
		// Reacts only to occupants with id 21001, and never for kind 31001.
		if(r.getId()!=21001 ||kind==31001 ){
			
			
			return;
		}
		// Same anchor as paintOnMap, shifted by the viewport offset to a screen position.
		int pixelx=position.col * TileCoord.getTileWidth() + (widthTiles * TileCoord.getTileWidth() / 2)+pixelX+Viewport.offsetX;
		int pixely=position.row * TileCoord.getTileHeight() + (heightTiles * TileCoord.getTileHeight())+pixelY+Viewport.offsetY;
		// itemCounts rows hold kind, x and y; kinds 31019 to 31021 use columns 0 to 2, and every
		// other kind shares column 3, overwriting the last entry.
		switch(kind){
		case 31019:
			GameManager.itemCounts[0][0] = this.kind;
        	GameManager.itemCounts[1][0] = pixelx;
        	GameManager.itemCounts[2][0] = pixely;
			break;
		case 31020:
			GameManager.itemCounts[0][1] = this.kind;
        	GameManager.itemCounts[1][1] = pixelx;
        	GameManager.itemCounts[2][1] = pixely;
			break;
		case 31021:
			GameManager.itemCounts[0][2] = this.kind;
        	GameManager.itemCounts[1][2] = pixelx;
        	GameManager.itemCounts[2][2] = pixely;
			break;
		default:
			GameManager.itemCounts[0][3] = this.kind;
        	GameManager.itemCounts[1][3] = pixelx;
        	GameManager.itemCounts[2][3] = pixely;
			break;
		}
		registerTiles();
	}
	/**
	 * Writes 0 to layer 0, -1 to layer 1 and 0 to layer 2 (the switch has no case for 2, so result
	 * stays 0) over the footprint, then has the owner remove this sprite; owner must be set first.
	 */
	public void registerTiles() {
		for (int x=0;x<3;x++) {
			int result = 0;
			switch (x) {
				case 0:
					result = 0;
					break;
				case 1:
					result = -1;
					break;
			}
			MapManager.getMapArray().setArea(MapArray.LAYER_TILE,position.row,position.col,x,result,heightTiles,widthTiles,result);
		}
		owner.removeBuilding(this);

		
	}
	
}
