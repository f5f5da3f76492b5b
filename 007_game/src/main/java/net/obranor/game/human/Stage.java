/*
 * Keeps one static tile map and the static registries the map refers to: tile sizes, images, Actor
 * unit templates and Human object templates. The loader methods fill these from a DataInputStream.
 * linkHumans then walks the object layer, makes a copy of a template for each footprint origin,
 * registers the copy with GameCanvas.controller, and writes its id back into the map. Each frame,
 * drawTiles draws the background and the first layer and records in layerOffset where the object
 * layer begins. drawObjects depends on that offset, so drawTiles must run first. Tile infos should
 * be loaded before units and objects are sized.
 */
package net.obranor.game.human;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.obranor.game.actor.ActorInfo;
import net.obranor.game.odysseus.GameCanvas;
import net.obranor.game.odysseus.GameController;

public class Stage {
    private static int[] imageIds;
    private static Image[] images;
    /**
     * Used as the clip rectangle restored after each entity is drawn in drawObjects.
     */
    public static int tileWidth = 176;
    public static int tileHeight = 208;
    /**
     * Number of images already created; loadImages skips that many leading entries. loadMap also
     * resets and counts this field.
     */
    public static int loadedImages = 0;
    private static Hashtable units = new Hashtable();
    private static Hashtable objects = new Hashtable();
    private static Hashtable tileInfos = new Hashtable();
    public static int imageCount = 1;
    private static Layer map = new Layer();
    /**
     * Map index where the object layer starts. drawTiles sets it, and drawObjects reads it.
     */
    private static int layerOffset = 0;
    
    /**
     * Reads rows*cols tile ids starting at offs and draws each positive id. The image is centred
     * horizontally on the tile's footprint, with its bottom on the cell's bottom. For example,
     * 16x16 cells and a 2x1 footprint give jw=32 and jh=16; a 40x50 image gives cx=4 and cy=34, so
     * its bottom lands at i*16+16. Returns the index just past the layer.
     */
    private static int drawLayer(Graphics g, int offs, int offsetX, int offsetY) {
        Image img;
        World tileInfo;
        int jw, jh, cx, cy;
        int u = 0;
        for(int i = 0; i < map.getRows(); i++){
            for(int j = 0; j < map.getCols(); j++){
                int ti = map.getValue(offs++);
                if(ti > 0){
                    img = Stage.getImage(ti);
                    // Any positive id that has an image needs a tile info, or the size reads below
                    // throw.
                    tileInfo = Stage.getTileInfo(ti);
                    if(img != null) {
                        jw = tileInfo.getTileWidth() * Point.getTileWidth();
                        jh = tileInfo.getTileHeight() * Point.getTileHeight();
                        cx = (img.getWidth()/2) - (jw/2);
                        cy = (img.getHeight()) - (jh);
                        g.drawImage(img, (j * Point.getTileWidth()) - cx + offsetX, (i * Point.getTileHeight()) - cy + offsetY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
        
        return offs;
    }
    
    public static void drawTiles(Graphics g, int offsetX, int offsetY){
        int u = 0;
        Image img;
        World tileInfo;
        int jw, jh, cx, cy;
        map.rewind();
        // Value 0 is a single background tile id. When it is positive, that tile is repeated over
        // the whole grid, stepping by its footprint size.
        int ti = map.getValue(u++);
        if(ti > 0){
            tileInfo = Stage.getTileInfo(ti);
            for(int i = 0; i < map.getRows(); i += tileInfo.getTileHeight()){
                for(int j = 0; j < map.getCols(); j += tileInfo.getTileWidth()){
                    img = Stage.getImage(ti);
                    if(img != null) {
                        jw = tileInfo.getTileWidth() * Point.getTileWidth();
                        jh = tileInfo.getTileHeight() * Point.getTileHeight();
                        cx = (img.getWidth()/2) - (jw/2);
                        cy = (img.getHeight()) - (jh);
                        g.drawImage(img, (j * Point.getTileWidth()) - cx + offsetX, (i * Point.getTileHeight()) - cy + offsetY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }

        // The first layer starts at index 1. With 20 rows and 15 columns, layerOffset becomes
        // 1+300 = 301.
        layerOffset = Stage.drawLayer(g, u, offsetX, offsetY);
    }
    
    /**
     * Visits only the given row and column range. Slot 1 of each cell chooses the drawing: 0 draws
     * the static image, 2 renders the building looked up by the uid in slot 2, and 1 paints the
     * Human looked up by that slot.
     */
    public static void drawObjects(Graphics g, int offsetX, int offsetY, int screenStartRow, int screenEndRow, int screenStartCol, int screenEndCol, long tick){
        int ti, u;
        Image img;
        World tileInfo;
        
        int jw, jh, cx, cy;
        for(int i = screenStartRow; i < screenEndRow; i++){
            for(int j = screenStartCol; j < screenEndCol; j++){
                // each cell of the object layer holds tile id, entity type and uid
                u = Stage.layerOffset + (map.getCols() * Layer.SLOT_COUNT * i) + (Layer.SLOT_COUNT * j);
                // Cells hold SLOT_COUNT ints and rows hold cols cells, so cell (i, j) starts
                // SLOT_COUNT*(cols*i + j) values past layerOffset.
                int tt = map.getValue(u);
                if(tt > 0){
                    ti = map.getValue(u+1);
                    Actor ac;
                    Human human;
                    tileInfo = Stage.getTileInfo(tt);
                    switch(ti){
                    case 0:
                        img = Stage.getImage(tt);
                        if(img != null) {
                            jw = tileInfo.getTileWidth() * Point.getTileWidth();
                            jh = tileInfo.getTileHeight() * Point.getTileHeight();
                            cx = (img.getWidth()/2) - (jw/2);
                            cy = (img.getHeight()) - (jh);
                            g.drawImage(img, (j * Point.getTileWidth()) - cx + offsetX, (i * Point.getTileHeight()) - cy + offsetY, Graphics.TOP | Graphics.LEFT);
                        }
                        break;
                    case 2:
                        int uid = map.getValue(u+2);
                        ac = GameCanvas.controller.getBuilding(uid);
                        if(ac != null) {
                            ac.render(g, offsetX, offsetY, tick);
                            // The entity drawing may change the clip, so the clip is reset before
                            // the next cell.
                            g.setClip(0, 0, tileWidth, tileHeight);
                            // For type 31003 in chapter 0, timeStage picks the masks drawn at (73,
                            // 47). Stages 1-3 draw one mask each, 4 draws masks 0 and 1, 5 draws
                            // masks 0-2, and 6 draws mask 3.
                            if(ac.getType() == 31003 && GameController.chapter == 0){
                                    if(GameController.timeStage == 1)
                                        g.drawImage(GameCanvas.poolMasks[0], 73, 47, 0);
                                    else if(GameController.timeStage == 2)
                                        g.drawImage(GameCanvas.poolMasks[1], 73, 47, 0);
                                    else if(GameController.timeStage == 3)
                                        g.drawImage(GameCanvas.poolMasks[2], 73, 47, 0);
                                    else if(GameController.timeStage == 4){
                                        g.drawImage(GameCanvas.poolMasks[0], 73, 47, 0);
                                        g.drawImage(GameCanvas.poolMasks[1], 73, 47, 0);
                                    }else if(GameController.timeStage == 5){
                                        g.drawImage(GameCanvas.poolMasks[0], 73, 47, 0);
                                        g.drawImage(GameCanvas.poolMasks[1], 73, 47, 0);
                                        g.drawImage(GameCanvas.poolMasks[2], 73, 47, 0);
                                    }else if(GameController.timeStage == 6)
                                        g.drawImage(GameCanvas.poolMasks[3], 73, 47, 0);
                            }
                        }
                        break;
                    case 1:
                        int objIndex = map.getValue(u+2);
                        human = GameCanvas.controller.getActorById(objIndex);
                        if(human != null) {
                            human.paint(g, offsetX, offsetY, tick);
                            g.setClip(0, 0, tileWidth, tileHeight);
                        }
                        break;

                    }
                }
            }
        }
    }
    
    /**
     * Returns the shared template itself, not a copy, after resetting its size from the tile info
     * with the same id. Returns null for an unknown type.
     */
    public static Actor getUnit(int type){
        Object ht = units.get(new Integer(type));
        if(ht == null) return null;
        Actor ac = (Actor)ht;
        Enumeration en = tileInfos.elements();
        while(en.hasMoreElements()){
            World ti = (World)en.nextElement();
            if(ti.getId() == type){
                ac.setHeight(ti.getTileHeight());
                ac.setWidth(ti.getTileWidth());
            }
        }
        return ac;
    }

    /**
     * Like getUnit, but with no null check. An unknown id returns null only when no tile info has
     * that id either; otherwise the size setters throw.
     */
    public static Human getObject(int id){
        Human obj = (Human)objects.get(new Integer(id));
        Enumeration en = tileInfos.elements();
        while(en.hasMoreElements()){
            World ti = (World)en.nextElement();
            if(ti.getId() == id){
                obj.setHeight(ti.getTileHeight());
                obj.setWidth(ti.getTileWidth());
            }
        }
        return obj;
    }
    
    /**
     * Linear search of the parallel id and image arrays; null when the id is absent. loadImages
     * must run first to create the arrays.
     */
    public static Image getImage(int id){
        for(int i = 0; i < Stage.imageIds.length; i++){
            if(Stage.imageIds[i] == id) return images[i];
        }
        return null;
    }
    
    public static World getTileInfo(int ti){
        return (World)tileInfos.get(new Integer(ti));
    }
    
    public static Layer getMap() {
        return Stage.map;
    }
    
    /**
     * Each record holds a label, a layer byte, a type, a name, and then a state list. Power, rank
     * and defense are present only when the blocked flag is set, and a label only when health is
     * 3. Reading must follow these conditions exactly, or every later field is misread. Templates
     * are keyed by type, so a repeated type replaces the earlier one.
     */
    public static void loadUnits(DataInputStream dis) throws IOException {
        ActorInfo state;
        // Load in units
        int i, j;
        int unitCount = dis.readInt();
        for(i = 0; i < unitCount; i++){
            Actor ac = new Actor();

            ac.setLabel(dis.readUTF());
            ac.setLayer(dis.readByte());
            ac.setType(dis.readInt());
            ac.setName(dis.readUTF());
            
            // Load in unit states
            int stateCount = dis.readInt();
            for(j = 0; j < stateCount; j++){
                state = new ActorInfo();

                state.setId(dis.readInt());
                state.setTag(dis.readUTF());
                state.setAlive(dis.readBoolean());
                state.setMaxHealth(dis.readInt());
                state.setLevel(dis.readInt());
                state.setSpeed(dis.readInt());
                state.setBlocked(dis.readBoolean());
                if(state.isBlocked()){
                    state.setPower(dis.readInt());
                    state.setRank(dis.readInt());
                    state.setDefense(dis.readInt());
                }
                state.setHealth(dis.readInt());
                if(state.getHealth() == 3)
                    state.setLabel(dis.readUTF());
                ac.addState(state);
            }
            // Add actor to list of actor types;
            World ti = Stage.getTileInfo(ac.getType());
            // Without a tile info yet, the size stays 1x1 until getUnit resets it.
            if(ti != null){
                ac.setHeight(ti.getTileHeight());
                ac.setWidth(ti.getTileWidth());
            }
            units.put(new Integer(ac.getType()), ac);
        }
    }

    /**
     * Reads Human templates keyed by kind. Each tile record holds an id and a type int. A negative
     * type means a state list follows, with an extra score int per state compared to loadUnits,
     * and the tile is placed at once. Other types are kept aside.
     */
    public static void loadObjects(DataInputStream dis) throws IOException {
        ActorInfo state;
        Tile tt;
        // Load in objects
        int i, j;
        int objectCount = dis.readInt();
        for(i = 0; i < objectCount; i++){
            Human dor = new Human();

            dor.setName(dis.readUTF());
            System.out.println(dor.getDescription());
            dor.setViewId(dis.readByte());
            dor.setOffset(dis.readInt());
            dor.setStunDuration(dis.readInt());
            dor.setLabel(dis.readUTF());
            dor.setInBattle(dis.readBoolean());
            dor.setMaxHp(dis.readInt());
            dor.setMaxStamina(dis.readInt());
            dor.setAttackRange(dis.readInt());
            dor.setMoveStep(dis.readInt());
            dor.setShowLabel(dis.readBoolean());
            dor.setDescription(dis.readUTF());
            dor.setKind(dis.readInt());
            
            int tc = dis.readInt();
            dor.initTiles(tc);
            int[] otId = new int[tc];
            int[] otV = new int[tc];
            int oti = 0;
            // Load in tile types
            for(j = 0; j < tc; j++){
                tt = new Tile();

                tt.setTileId(dis.readInt());

                int objectTileType = dis.readInt();
                if(objectTileType < 0){
                    // Load in states
                    int stateCount = dis.readInt();
                    for(int k = 0; k < stateCount; k++){
                        state = new ActorInfo();

                        state.setId(dis.readInt());
                        state.setTag(dis.readUTF());
                        state.setAlive(dis.readBoolean());
                        state.setMaxHealth(dis.readInt());
                        state.setLevel(dis.readInt());
                        state.setSpeed(dis.readInt());
                        state.setBlocked(dis.readBoolean());
                        if(state.isBlocked()){
                            state.setPower(dis.readInt());
                            state.setRank(dis.readInt());
                            state.setDefense(dis.readInt());
                        }
                        state.setHealth(dis.readInt());
                        if(state.getHealth() == 3)
                            state.setLabel(dis.readUTF());
                        state.setScore(dis.readInt());
                        tt.addState(state);
                    }
                    dor.placeTile(tt);
                }else{
                    otId[oti] = tt.getTileId();
                    otV[oti] = objectTileType;
                    oti++;
                }
            }
            // Swaps run only after every tile of this object has been read and placed.
            for(j = 0; j < oti; j++){
                dor.swapTiles(otId[j], otV[j]);
            }
            // Add object to list of object types
            Stage.objects.put(new Integer(dor.getKind()), dor);
        }
    }
    
    /**
     * The arrays are created only on the first call, sized to that call's count. Entries below
     * loadedImages are still read, so the stream advances, but they are not loaded again.
     * Image.createImage loads each image by resource name.
     */
    public static void loadImages(DataInputStream dis) throws IOException {
        int i;
        int imageId;
        Image img;
        
        int imageCnt = dis.readInt();
        Stage.imageCount = imageCnt;
        if(Stage.images == null) Stage.images = new Image[imageCount];
        if(Stage.imageIds == null) Stage.imageIds = new int[imageCount];
        // Load in images, skipping those already loaded
        for(i = 0; i < imageCnt; i++){
            if(i < Stage.loadedImages){
                imageId = dis.readInt();
                String imageName = dis.readUTF();
            }else{
                imageId = dis.readInt();
                String imageName = dis.readUTF();
                img = Image.createImage(imageName);
                images[i] = img;
                imageIds[i] = imageId;
                Stage.loadedImages++;
            }
        }
    }
    
    /**
     * Each record is width, height and id in that order, keyed by id; a repeated id replaces the
     * earlier one.
     */
    public static void loadTileInfos(DataInputStream dis) throws IOException {
        // Load in tile type infos
        int tileInfoCount = dis.readInt();
        int i;
        World ti;
        for(i = 0; i < tileInfoCount; i++){
           ti = new World();
           ti.setTileWidth(dis.readInt());
           ti.setTileHeight(dis.readInt());
           ti.setId(dis.readInt());
           Stage.tileInfos.put(new Integer(ti.getId()), ti);
        }
    }
    
    /**
     * Writes the human into the map with slot-1 type 1, which drawObjects treats as a Human cell.
     */
    public static void placeObject(Human human){
        map.placeUnit(human.getKind(), human.getHashCode(), (byte) 1, human.getPosition(), human.getHeight(), human.getWidth());
    }
    
    /**
     * The map is replaced only after all gt ints are read, so an IOException leaves the old map in
     * place and returns false. When a save name is set, each value waits 5 ms. loadedImages ends
     * equal to gt, so a later loadImages call skips its first gt entries.
     */
    public static boolean loadMap(DataInputStream dis) {
        int i, m;
        try {
            int gt = dis.readInt();
            int[] mapData = new int[gt];
            imageCount = gt + 1;
            loadedImages = 0;
            for(m = 0; m < gt; m++) {
                if(GameController.saveName!=null && GameController.saveName.trim().length()>0) pause(5);
                mapData[m] = dis.readInt();
                loadedImages++;
            }
            map.setValues(mapData);
            
        } catch(IOException ioe) {
            ioe.printStackTrace();
            return false;
        }
        return true;
    }
    
    public static void linkHumans() {
        // each cell holds tile id, entity type and a slot that receives the instance uid
        int mapPtr=map.getStart() + map.getCount();
        // The walk starts at start+count and reads three ints per cell: tile type, layer type and
        // uid. A positive type with uid 0 marks a footprint origin. The origin's template is
        // positioned and sized, then copied, and the copy's id goes into slot 2. A cell with tile
        // type -1 gets the id of the latest copy of the same layer type.
        Human lastHuman=null;
        Actor lastActor=null;
        int checkHumans=0;
        for (int y=0;y<map.getRows();y++) {
            for (int x=0;x<map.getCols();x++) {
                int tileType=map.getValue(mapPtr++);
                int layerType=map.getValue(mapPtr++);
                int uid=map.getValue(mapPtr++);
                if (tileType>0 && layerType==1 && uid==0) {
                    World info=Stage.getTileInfo(tileType);
                    Human human=Stage.getObject(tileType);
                    Point p=new Point(y,x);
                    human.setPosition(p);
                    human.setTarget(p);
                    human.setMap(map);
                    human.setWidth(info.getTileWidth());
                    human.setHeight(info.getTileHeight());
                    lastHuman=human.copy();
                    map.setValue(mapPtr-1,lastHuman.getHashCode());
                    // Humans flagged in battle join the actor list; any other human becomes the
                    // hero, so a later one replaces an earlier one.
                    if (lastHuman.isInBattle()) {
                        GameCanvas.controller.addActor(lastHuman);
                    } else {
                        GameCanvas.controller.setHero(lastHuman);
                    }
                    checkHumans=1;
                } else if (tileType==-1 && layerType==1 && lastHuman!=null) {
                    map.setValue(mapPtr-1,lastHuman.getHashCode());
                } else
                if (tileType>0 && layerType==2 && uid==0) {
                    World info=Stage.getTileInfo(tileType);
                    Actor actor=Stage.getUnit(tileType);
                    Point p=new Point(y,x);
                    actor.setPosition(p);
                    actor.setWidth(info.getTileWidth());
                    actor.setHeight(info.getTileHeight());
                    lastActor=actor.copy();
                    GameCanvas.controller.registerBuilding(lastActor);
                    map.setValue(mapPtr-1,lastActor.getUid());
                } else if (tileType==-1 && layerType==2 && lastActor!=null) {
                    map.setValue(mapPtr-1,lastActor.getUid());
                }
            }
        }
        // Fails when no Human origin cell was found in the whole map.
        if (checkHumans==0) throw new RuntimeException("no human");
    }
    
    /**
     * Sleeps the current thread; an interruption is printed and then ignored.
     */
    private static void pause(long sleep) {
        try{
            Thread tr=Thread.currentThread();                                
            tr.sleep(sleep);
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }
    }
}
