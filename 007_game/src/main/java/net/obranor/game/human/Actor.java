/*
 * Models a map-placed game object that keeps a tile cell plus pixel offsets inside that cell, and
 * a table of animation states looked up by tag. The object also mirrors its footprint into the
 * actor layer of the shared Stage map. render first runs update, then picks an animation through
 * SpriteRenderer, draws it, and reads back the frame index. handleState then reacts when that
 * animation has ended. Cell moves are written to the map by moving slot values from lastPosition
 * to position. onEvent and the end-of-animation handling clear that footprint through syncMap.
 */
package net.obranor.game.human;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import net.obranor.game.odysseus.GameController;
import net.obranor.game.actor.ActorInfo;
import net.obranor.game.sprite.SpriteRenderer;

public class Actor implements GameObject, Entity {
    private static final byte DEFAULT_LAYER = 0;
    /**
     * Index of the SpriteRenderer layer that this actor's animation is set on and drawn from;
     * copy() carries it over.
     */
    private byte layer = DEFAULT_LAYER;
    private boolean visible;
    private String label;
    /**
     * Current animation state. It is null until the first playAnimation call, so render and draw
     * fall back to the "stand" tag.
     */
    private ActorInfo state;
    /**
     * Frame index read back from SpriteRenderer after each draw. It is handed back when the same
     * tag is replayed, so the animation resumes instead of restarting.
     */
    private int frame;
    /**
     * Animation states keyed by their tag. setStates stores the given table itself, so copies made
     * by copy() share one table with the original.
     */
    private Hashtable states;
    private Point position;
    /**
     * Cell where the footprint was last written to the map. clampPosition and updateTiles move map
     * data only when this differs from position.
     */
    private Point lastPosition;
    private byte mode;
    private byte moveType = 0;
    private int type;
    /**
     * Zero means not yet assigned; getUid fills it on first use.
     */
    private int uid;
    private String name;
    private int offsetX;
    private int offsetY;
    private int width;
    private int height;
    private GameController game;
    private int tag = 0;

    public Actor() {
        states=new Hashtable();
        lastPosition=new Point();
        visible=true;
        position=new Point();
        width=height=1;
        this.frame=0;
        this.mode=0;
        this.state=null;
    }

    /**
     * Reads a raw map value for cell (y, x) and returns -100 for any cell outside the grid. The
     * address skips start+count values, then counts five ints per cell. For example, with 10
     * columns, y=1, x=2 gives ((1*10+3)*5)-5 = 60, which is (1*10+2)*5, plus offset.
     */
    private int tileValue(Byte layerId, int y, int x, int offset) {
        if (y >= Stage.getMap().getRows() || x >= Stage.getMap().getCols()||
            y<0 || x<0) return -100;
        int sp = Stage.getMap().getStart()+Stage.getMap().getCount()+ ( ((y * Stage.getMap().getCols() + (x + 1)) * 5) - 5 )+offset;
        return Stage.getMap().getValue(sp);
    }

    public void setLayer(byte layer) {
        this.layer = layer;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Replaying the current tag keeps the stored frame; any other tag looks up its state and
     * starts at frame 0. The tag must exist in states, otherwise state becomes null and getId
     * throws NullPointerException.
     */
    public void playAnimation(String param) {
        if (this.state!=null && this.state.getTag().equals(param)) {
            SpriteRenderer.setAnimation(this.layer, this.state.getId(), this.frame);
        } else {
            state=this.getState(param);
            SpriteRenderer.setAnimation(this.layer, this.state.getId(), 0);
        }
    }
    /**
     * Turns pixel offsets that leave the tile into whole-cell steps. If the tile is 16 wide,
     * offsetX 17 becomes 0 and x rises by one, while offsetX -1 becomes 16 and x drops by one; y
     * works the same way. The map is consulted only when a cell step happened.
     */
    public void moveStep(boolean collisionTest) {
        boolean move = false;
        // Snapshot taken before position.x and position.y are changed in place below, so a
        // rejected step can be restored.
        Point oldPos = this.position.copy();
        int oldOffsetX = this.offsetX;
        int oldOffsetY = this.offsetY;
        if(this.offsetX > Point.getTileWidth()){
            this.offsetX = 0;
            this.position.x++;
            move = true;
        }else if(this.offsetX < 0){
            this.offsetX = Point.getTileWidth();
            this.position.x--;
            move = true;
        }
        if(this.offsetY > Point.getTileHeight()){
            this.offsetY = 0;
            this.position.y++;
            move = true;
        }else if(this.offsetY < 0){
            this.offsetY = Point.getTileHeight();
            this.position.y--;
            move = true;
        }
        if(collisionTest) {
            if(move) {
                byte res = Stage.getMap().checkMove(this, this.moveType, oldPos, this.width, this.height, 1);
                // A checkMove result of 0 accepts the step. Any other result puts back the old
                // cell and keeps the old offsets, clamped into 0..tile size.
                if(res == 0) {
                    this.lastPosition = oldPos;
                } else {
                    this.position = oldPos;
                    this.offsetX = Math.max(0, Math.min(oldOffsetX, Point.getTileWidth()));
                    this.offsetY = Math.max(0, Math.min(oldOffsetY, Point.getTileHeight()));
                }
            }
        } else {
            if(move) {
                this.lastPosition = oldPos;
            }
        }
    }

    public void setMoveType(byte moveType) {
        this.moveType=moveType;
    }
    
    /**
     * Keeps the given Point object itself and resets lastPosition to match, so no footprint move
     * is pending afterwards.
     */
    public void setPosition(Point point) {
        this.position=point;
        this.lastPosition=this.position.copy();
    }
    
    public void setType(int type) {
        this.type=type;
    }
    public void setName(String param) {
        this.name=param;
    }
    public void setLabel(String param) {
        this.label=param;
    }
    public void setOffsetX(int value) {
        this.offsetX=value;
    }
    public void setOffsetY(int value) {
        this.offsetY=value;
    }
    public void setTag(int tag) { this.tag = tag; }

    public void setHeight(int height) {
        this.height=height;
    }
    /**
     * The tag is the key, so a later state with the same tag replaces the earlier one; a null tag
     * makes Hashtable throw.
     */
    public void addState(ActorInfo state) {
        this.states.put(state.getTag(),state);
    }
    public ActorInfo getState(String name) {
        return (ActorInfo)this.states.get(name);
    }
    public byte getDepth() {
        return 1;
    }
    public void setGame(GameController game) {
        this.game=game;
    }
    public void onEnter() {
        
    }
    public byte getKind() {
        return 0;
    }
    public int getWidth() {
        return this.width; 
    }
    public Point getPosition() {
        return this.position;
    }
    /**
     * Lazily uses hashCode as the id. linkHumans writes this value into the map, and drawObjects
     * passes it to getBuilding.
     */
    public int getUid() { 
        if (this.uid==0) this.uid=this.hashCode();
        return this.uid; 
    }
    public int getType() {
        return this.type;
    }
    public String getLabel() {
        return this.label;
    }
    public int getHeight() {
        return this.height;
    }
    public String getName() {
        return this.name;
    }

    public void onInteract(Entity entity, String param, int x, int y) {

    }

    /**
     * Sends the interaction only when the entity exists, can act, and this actor is active;
     * isActive is always true in this class.
     */
    private void notifyNeighbour(String param, Entity entity) {
        if (entity!=null) {
            if (entity.canAct() && this.isActive()) {
                entity.onInteract(this,"chopat",10,0);
            }
        }
    }
    /**
     * Slot 1 of the actor-layer cell says where the occupant is registered: 1 looks it up as a
     * game actor, 2 as a building, and both use slot 2 as the key. Any other value sends nothing.
     */
    private void sendMessage(String param, int y, int x) {
        int value=Stage.getMap().getLayerValue(Layer.LAYER_ACTORS,y,x,1);
        Stage.getMap().getLayerValue(Layer.LAYER_ACTORS,y,x,2);
        if (value==1) {
            this.notifyNeighbour(param,this.game.getActorById(Stage.getMap().getLayerValue(Layer.LAYER_ACTORS,y,x,2)));
        } else if (value==2) {
            this.notifyNeighbour(param,this.game.getBuilding(
                Stage.getMap().getLayerValue(Layer.LAYER_ACTORS,y,x,2)));
        }
    }

    /**
     * Scans the row just below the footprint, one column wider on each side. For example, width 2
     * at x=5, y=3, height 1 checks row 4, columns 4..7. A -100 from getLayerValue ends the whole
     * scan, not just that cell.
     */
    public void checkCollisions() {
        int step = 1,v;
        for (int x=-step;x<this.getWidth()+step;x++) {
            for (int y=0;y<step;y++) {
                int yy=this.position.y+this.getHeight()+y;
                int xx=this.position.x+x;
                v=Stage.getMap().getLayerValue(Layer.LAYER_ACTORS,yy,xx,0);
                if (v==-100) return;
                if (!Stage.getMap().canPlace(this,v,yy,xx)) {
                    this.sendMessage("melody",yy,xx);
                }
            }
        }
    }

    public boolean canAct() {
        return true;
    }
    public boolean isActive() {
        return true;
    }

    /**
     * Writes the footprint in the actor layer, setting slot 1 to -1 and slots 0 and 2 to 0, then
     * removes this actor from the game's buildings.
     */
    public void syncMap() {
        for (int lyr=0;lyr<3;lyr++) {
            int v=0;
            if (lyr==1) v=-1;
            Stage.getMap().setLayerValue(
                Layer.LAYER_ACTORS,
                this.position.y,
                this.position.x,lyr,v,
                this.height,
                this.width,v);
        }
        // handleState case 4 calls removeBuilding again after this call.
        this.game.removeBuilding(this);
    }
    /**
     * Reacts only when this actor has one of four types and the other object's type is 21001. Each
     * case sets GameController.state to a fixed code and changes a counter, the score or lives,
     * then clears the footprint. Every other type pair is ignored.
     */
    public void onEvent(GameObject e) {
    
        switch (this.type) {
            
        case 31007:
            if (e.getType()==21001) {
                GameController.state=7;
                GameController.counters[1]=1;
                this.syncMap();
            }
            break;
        case 31008:
            if (e.getType()==21001) {
                GameController.state=8;
                GameController.counters[2]=1;
                this.syncMap();
            }
            break;

        case 31010:
            if (e.getType()==21001) {
                GameController.state=1;
                GameController.score++;
                this.syncMap();
            }
            break;

        case 31011:
            if (e.getType()==21001) {
                GameController.state=4;
                GameController.lives++;
                this.syncMap();
            }
            break;
        }
    }
    
    
    /**
     * state is non-null here, because render and draw call playAnimation first. Once an animation
     * ends on a state that is not alive, health decides the result: 1 clears the footprint, 2
     * hides the actor so later render and draw calls return early, and 4 clears and removes it.
     * Any other health value does nothing.
     */
    private void handleState(ActorInfo state, boolean hasEndReached) {
        if (hasEndReached) {
            if(!state.isAlive()) {
                switch(state.getHealth()){
                    case 1:
                        this.syncMap();
                        break;
                    case 2:
                        this.visible=false;
                        break;
                    case 4:
                        this.syncMap();
                        this.game.removeBuilding(this);
                        break;
                }
            }
        } else {
            this.onIdle();
        }
    }

    /**
     * Clamps the cell into 0..rows-1 and 0..cols-1. If the cell changed, each slot is moved from
     * the old footprint to the new one.
     */
    private void clampPosition(){
        if(this.position.y > (Stage.getMap().getRows()-1))
            this.position.y = (Stage.getMap().getRows()-1);
        else if(this.position.y < 0)
            this.position.y = 0;
        if(this.position.x > (Stage.getMap().getCols()-1))
            this.position.x = (Stage.getMap().getCols()-1);
        else if(this.position.x < 0)
            this.position.x = 0;

        if((this.lastPosition.x != this.position.x) || (this.lastPosition.y != this.position.y)){
            for(int i = 0; i < Layer.SLOT_COUNT; i++){
                // The value is read before the old cell is zeroed. Slot 0 is written with -1 as
                // the last argument, while slots 1 and 2 repeat the value itself.
                int value = Stage.getMap().getLayerValue(Layer.LAYER_ACTORS, this.lastPosition.y, this.lastPosition.x, i);
                switch(i){
                case 0: Stage.getMap().setLayerValue(Layer.LAYER_ACTORS, this.lastPosition.y, this.lastPosition.x, i, 0, this.height, this.width, 0); Stage.getMap().setLayerValue(Layer.LAYER_ACTORS, this.position.y, this.position.x, i, value, this.height, this.width, -1); break;
                case 1: Stage.getMap().setLayerValue(Layer.LAYER_ACTORS, this.lastPosition.y, this.lastPosition.x, i, 0, this.height, this.width, 0); Stage.getMap().setLayerValue(Layer.LAYER_ACTORS, this.position.y, this.position.x, i, value, this.height, this.width, value); break;
                case 2: Stage.getMap().setLayerValue(Layer.LAYER_ACTORS, this.lastPosition.y, this.lastPosition.x, i, 0, this.height, this.width, 0); Stage.getMap().setLayerValue(Layer.LAYER_ACTORS, this.position.y, this.position.x, i, value, this.height, this.width, value); break;
                }
            }
            // Syncing lastPosition makes the next call a no-op until the cell changes again.
            this.lastPosition = this.position.copy();
        }
    }

    private void updateTiles(){
        if((this.lastPosition.x != this.position.x) || (this.lastPosition.y != this.position.y)){
            for(int i = 0; i < Layer.SLOT_COUNT; i++){
                // Same move as clampPosition, but the value is read through tileValue, so an
                // off-grid last cell yields -100.
                int value = this.tileValue(Layer.LAYER_ACTORS, this.lastPosition.y, this.lastPosition.x, i);
                switch(i){
                case 0: Stage.getMap().setLayerValue(Layer.LAYER_ACTORS, this.lastPosition.y, this.lastPosition.x, i, 0, this.height, this.width, 0); Stage.getMap().setLayerValue(Layer.LAYER_ACTORS, this.position.y, this.position.x, i, value, this.height, this.width, -1); break;
                case 1: Stage.getMap().setLayerValue(Layer.LAYER_ACTORS, this.lastPosition.y, this.lastPosition.x, i, 0, this.height, this.width, 0); Stage.getMap().setLayerValue(Layer.LAYER_ACTORS, this.position.y, this.position.x, i, value, this.height, this.width, value); break;
                case 2: Stage.getMap().setLayerValue(Layer.LAYER_ACTORS, this.lastPosition.y, this.lastPosition.x, i, 0, this.height, this.width, 0); Stage.getMap().setLayerValue(Layer.LAYER_ACTORS, this.position.y, this.position.x, i, value, this.height, this.width, value); break;
                }
            }
            this.lastPosition = this.position.copy();
        }
    }
    /**
     * Only types 31019 and 31018 do anything. A checkMove result of 2 runs checkCollisions and
     * then clears the footprint, 1 only clears it, and any other result makes the actor fall.
     */
    public void update() { 
        if(this.type == 31019 || this.type == 31018){
            byte tiletype = Stage.getMap().checkMove(this, (byte) 6, this.position, this.width, this.height, 1);
            if(tiletype == 2) {
                this.checkCollisions();
                this.syncMap();
            } else if(tiletype == 1) {
                this.syncMap();
            } else {
                // falling: move down and let the map resolve the new offsets
                this.offsetY += 4;
                // Offsets are narrowed to byte here, so they must stay within -128..127. moveActor
                // returns the resolved x and y offsets in slots 0 and 1.
                byte res[] = Stage.getMap().moveActor(this, this.position, this.lastPosition,
                        (byte)this.offsetX, (byte)this.offsetY, this.height, this.width, this.moveType, false);
                this.offsetX = res[0];
                this.offsetY = res[1];
                this.clampPosition();
            }
        }
    }
   
    private void onIdle() { }
    /**
     * Copies layer, type, name, label, size and game. The position Point and the states table are
     * shared with the original, because the setters store the references. Offsets, frame, state,
     * moveType and tag start fresh, and uid 0 gives the copy its own id.
     */
    public Actor copy() {
        Actor ac=new Actor();
        ac.setLayer(this.layer);
        ac.setPosition(this.position);
        ac.setType(this.type);
        ac.setName(this.name);
        ac.setLabel(this.label);
        ac.setWidth(this.width);
        ac.setHeight(this.height);
        ac.setStates(this.states);
        ac.setGame(this.game);
        return ac;
    }
    public void setStates(Hashtable states) {
        this.states=states;
    }
    /**
     * Runs update before drawing, so falling happens once per render. The anchor is the horizontal
     * centre and bottom edge of the footprint. With 16x16 tiles, cell (2,3), width 2, height 1 and
     * zero offsets, x = 32+16 = 48 and y = 48+16 = 64. Both are negated together with the camera
     * offset.
     */
    public void render(Graphics g, int offsetX, int offsetY, long tick) {
        this.update();
        if (!this.visible) return;
        if(this.state == null) {
            this.playAnimation("stand");
        } else {
            this.playAnimation(this.state.getTag());
        }
        int x = this.position.x * Point.getTileWidth() + (this.width * Point.getTileWidth() / 2) + this.offsetX;
        int y = this.position.y * Point.getTileHeight() + (this.height * Point.getTileHeight()) + this.offsetY;
        boolean hasEndReached = SpriteRenderer.drawLayer(g, this.layer,-(offsetX+x), -(offsetY+y));
        this.frame = SpriteRenderer.getFrameIndex(this.layer);
        this.handleState(this.state, hasEndReached);
    }

    /**
     * Like render but without update, and drawn at the camera offset only.
     */
    public void draw(Graphics g, int offsetX, int offsetY, long tick) {
        if (!this.visible) return;
        if(this.state == null) {
            this.playAnimation("stand");
        } else {
            this.playAnimation(this.state.getTag());
        }
        boolean hasEndReached = SpriteRenderer.drawLayer(g, this.layer, -offsetX, -offsetY);
        this.frame = SpriteRenderer.getFrameIndex(this.layer);
        this.handleState(this.state, hasEndReached);
        // handleState may have hidden the actor (health 2), so visibility is checked again.
        if (!this.visible) return;
        if(this.state == null) {
            this.playAnimation("stand");
        }
    }
}
