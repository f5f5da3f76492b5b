package net.obranor.game.human;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.obranor.game.odysseus.GameCanvas;
import net.obranor.game.odysseus.GameSession;

/**
 * All state is static, so one map, one image set and one set of prototypes serve the whole game.
 */
public class Board {
    private static int[] imageIds;
    private static Image[] images;
    public static int loadedCount = 0;
    public static int totalCount = 1;
    private static Hashtable actors = new Hashtable();
    private static Hashtable humans = new Hashtable();
    /** Tile infos by id: {width in tiles, height in tiles}. */
    private static Hashtable tileInfos = new Hashtable();
    private static MapArray map = new MapArray();

    public static MapArray getMap() {
        return map;
    }

    /**
     * Images are centred over the footprint and bottom-aligned; a taller image extends upward.
     */
    private static void drawTile(Graphics g, int id, int row, int col, int offsetX, int offsetY) {
        Image img = getImage(id);
        int[] info = getTileInfo(id);
        if (img == null || info == null) return;
        int cx = img.getWidth() / 2 - info[0] * Position.getTileWidth() / 2;
        int cy = img.getHeight() - info[1] * Position.getTileHeight();
        g.drawImage(img, col * Position.getTileWidth() - cx + offsetX, row * Position.getTileHeight() - cy + offsetY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The header value is a background tile, repeated over the grid in steps of its own
     * footprint. The ground layer, one tile id per cell, follows it.
     */
    public static void drawGround(Graphics g, int offsetX, int offsetY) {
        int bg = map.valueAt(0);
        int[] info = getTileInfo(bg);
        if (bg > 0 && info != null) {
            for (int i = 0; i < map.getWidth(); i += info[1])
                for (int j = 0; j < map.getHeight(); j += info[0])
                    drawTile(g, bg, i, j, offsetX, offsetY);
        }
        int u = map.getHeaderCount();
        for (int i = 0; i < map.getWidth(); i++)
            for (int j = 0; j < map.getHeight(); j++) {
                int ti = map.valueAt(u++);
                if (ti > 0) drawTile(g, ti, i, j, offsetX, offsetY);
            }
    }

    /**
     * Only the visible window is scanned, with end rows and columns exclusive. Slot 1 of a cell
     * picks the path: 0 draws the tile image, 1 paints the human and 2 renders the actor whose id
     * is in slot 2.
     */
    public static void drawObjects(Graphics g, int offsetX, int offsetY, int startRow, int endRow, int startCol, int endCol, long tick) {
        for (int i = startRow; i < endRow; i++) {
            for (int j = startCol; j < endCol; j++) {
                int tt = map.valueAtCell(MapArray.TYPE_TERRAIN, i, j, 0);
                if (tt <= 0) continue;
                int hash = map.valueAtCell(MapArray.TYPE_TERRAIN, i, j, 2);
                switch (map.valueAtCell(MapArray.TYPE_TERRAIN, i, j, 1)) {
                case 0:
                    drawTile(g, tt, i, j, offsetX, offsetY);
                    break;
                case 1:
                    Human human = GameCanvas.game.getUnitById(hash);
                    if (human != null) {
                        human.paint(g, offsetX, offsetY, tick);
                        g.setClip(0, 0, 176, 204);
                    }
                    break;
                case 2:
                    Actor ac = GameCanvas.game.getActor(hash);
                    if (ac != null) {
                        ac.render(g, offsetX, offsetY, tick);
                        g.setClip(0, 0, 176, 204);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Returns the shared prototype itself with its footprint from the tile info of the same id,
     * so callers copy it before placing. An unknown type gives null.
     */
    public static Actor createActor(int type) {
        Actor ac = (Actor) actors.get(new Integer(type));
        int[] info = getTileInfo(type);
        if (ac != null && info != null) {
            ac.setSpeed(info[0]);
            ac.setStage(info[1]);
        }
        return ac;
    }

    /**
     * The kind must have been loaded by loadHumans.
     */
    public static Human createHuman(int kind) {
        Human h = (Human) humans.get(new Integer(kind));
        int[] info = getTileInfo(kind);
        if (h != null && info != null) {
            h.setWidth(info[0]);
            h.setStepSize(info[1]);
        }
        return h;
    }

    public static Image getImage(int id) {
        if (imageIds == null) return null;
        for (int i = 0; i < imageIds.length; i++)
            if (imageIds[i] == id) return images[i];
        return null;
    }

    private static int[] getTileInfo(int id) {
        return (int[]) tileInfos.get(new Integer(id));
    }

    /**
     * Per state: sprite action, name, looping, three unused ints, then a flag; when it is set,
     * damage, delivery (0 strip, 1 area, 3 projectile) and reach follow. Then the end action (1
     * and 4 clear, 2 hides), which for 3 carries an animation name.
     */
    private static ActorState readState(DataInputStream dis) throws IOException {
        ActorState state = new ActorState();
        state.setDuration(dis.readInt());
        state.setName(dis.readUTF());
        state.setLooping(dis.readBoolean());
        dis.readInt();
        dis.readInt();
        dis.readInt();
        if (dis.readBoolean()) {
            state.setSpeed(dis.readInt());
            state.setRepeatCount(dis.readInt());
            state.setDelay(dis.readInt());
        }
        state.setStartFrame(dis.readInt());
        if (state.getStartFrame() == 3)
            state.setAnimation(dis.readUTF());
        return state;
    }

    public static void loadFixtures(DataInputStream dis) throws IOException {
        int count = dis.readInt();
        for (int i = 0; i < count; i++) {
            Actor ac = new Actor();
            ac.setTitle(dis.readUTF());
            ac.setLayer(dis.readByte());
            ac.setType(dis.readInt());
            ac.setName(dis.readUTF());
            int stateCount = dis.readInt();
            for (int j = 0; j < stateCount; j++)
                ac.addState(readState(dis));
            actors.put(new Integer(ac.getType()), ac);
        }
    }

    /**
     * Humans are stored by kind, and prepare looks them up by the tile id in the map, so a kind
     * must equal the tile id used there.
     */
    public static void loadHumans(DataInputStream dis) throws IOException {
        int count = dis.readInt();
        for (int i = 0; i < count; i++) {
            Human h = new Human();
            h.setName(dis.readUTF());
            h.setAnimSet(dis.readByte());
            h.setOffset(dis.readInt());
            h.setHitDuration(dis.readInt());
            h.setTag(dis.readUTF());
            h.setPlayer(dis.readBoolean());
            h.setMaxHp(dis.readInt());
            h.setMaxEnergy(dis.readInt());
            h.setRange(dis.readInt());
            h.setSpeed(dis.readInt());
            h.setShowLabel(dis.readBoolean());
            h.setLabel(dis.readUTF());
            h.setType(dis.readInt());
            int tc = dis.readInt();
            h.createSlots(tc);
            int[] aliasFrom = new int[tc];
            int[] aliasTo = new int[tc];
            int aliases = 0;
            // A negative value marks a facing with its own states.
            // Other values name the facing whose list it shares, applied after all are read.
            for (int j = 0; j < tc; j++) {
                NamedList list = new NamedList();
                list.setCount(dis.readInt());
                int alias = dis.readInt();
                if (alias < 0) {
                    int stateCount = dis.readInt();
                    // A human's state ends with its energy cost.
                    for (int k = 0; k < stateCount; k++) {
                        ActorState state = readState(dis);
                        state.setEndFrame(dis.readInt());
                        list.add(state);
                    }
                    h.setSlot(list);
                } else {
                    aliasFrom[aliases] = list.getCount();
                    aliasTo[aliases] = alias;
                    aliases++;
                }
            }
            for (int j = 0; j < aliases; j++)
                h.swapSlots(aliasFrom[j], aliasTo[j]);
            humans.put(new Integer(h.getType()), h);
        }
    }

    public static void loadImages(DataInputStream dis) throws IOException {
        int count = dis.readInt();
        totalCount = count;
        loadedCount = 0;
        images = new Image[count];
        imageIds = new int[count];
        for (int i = 0; i < count; i++) {
            imageIds[i] = dis.readInt();
            images[i] = Image.createImage(dis.readUTF());
            loadedCount++;
        }
    }

    /**
     * Each record is width, height and id; a repeated id replaces the earlier entry.
     */
    public static void loadItems(DataInputStream dis) throws IOException {
        int count = dis.readInt();
        for (int i = 0; i < count; i++) {
            int w = dis.readInt();
            int h = dis.readInt();
            tileInfos.put(new Integer(dis.readInt()), new int[] { w, h });
        }
    }

    public static void addHuman(Human human) {
        GameCanvas.game.fillUnit(map, human, human.getPosition());
    }

    /**
     * Reads a count, then that many ints, into the map. On IOException the map stays as it was
     * and false is returned. While a map name is shown, each value waits 5 ms.
     */
    public static boolean loadMap(DataInputStream dis) {
        try {
            int count = dis.readInt();
            int[] mapData = new int[count];
            totalCount = count + 1;
            loadedCount = 0;
            for (int m = 0; m < count; m++) {
                if (GameSession.mapName != null && GameSession.mapName.trim().length() > 0) pause(5);
                mapData[m] = dis.readInt();
                loadedCount++;
            }
            map.load(mapData);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * An origin cell (positive tile id, slot 2 empty) creates an instance from the prototype; a
     * later -1 cell of the same entity type belongs to the most recent origin and gets its id.
     * The human whose enemy flag is clear becomes the player.
     */
    public static void prepare() {
        Human lastHuman = null;
        Actor lastActor = null;
        boolean hasHuman = false;
        int base = map.getHeaderCount() + map.getCellCount();
        for (int y = 0; y < map.getWidth(); y++) {
            for (int x = 0; x < map.getHeight(); x++) {
                int ptr = base + (y * map.getHeight() + x) * MapArray.DIRECTION_COUNT;
                int tileType = map.valueAt(ptr);
                int layerType = map.valueAt(ptr + 1);
                int id = map.valueAt(ptr + 2);
                if (tileType > 0 && layerType == 1 && id == 0) {
                    Human human = createHuman(tileType);
                    human.setPosition(new Position(y, x));
                    human.setFallbackTarget(new Position(y, x));
                    human.bindMap(map);
                    lastHuman = human.copy();
                    map.setValue(ptr + 2, lastHuman.getHashId());
                    if (lastHuman.isPlayer())
                        GameCanvas.game.addUnit(lastHuman);
                    else
                        GameCanvas.game.setPlayer(lastHuman);
                    hasHuman = true;
                } else if (tileType == -1 && layerType == 1 && lastHuman != null) {
                    map.setValue(ptr + 2, lastHuman.getHashId());
                } else if (tileType > 0 && layerType == 2 && id == 0) {
                    Actor actor = createActor(tileType);
                    actor.setPosition(new Position(y, x));
                    lastActor = actor.copy();
                    GameCanvas.game.registerActor(lastActor);
                    map.setValue(ptr + 2, lastActor.getHash());
                } else if (tileType == -1 && layerType == 2 && lastActor != null) {
                    map.setValue(ptr + 2, lastActor.getHash());
                }
            }
        }
        if (!hasHuman) throw new RuntimeException("no human");
    }

    private static void pause(long sleep) {
        try {
            Thread.sleep(sleep);
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }
    }
}
