/*
 * Models one map object that occupies a block of tiles on Board's map, moves by pixel offsets
 * within a tile, and draws itself through ActorManager. The block's top-left tile is position, its
 * width in columns is speed and its height in rows is stage. clearTiles, refreshTiles and
 * clampPosition write the block into the map's three terrain layers, and lastPosition remembers
 * where it was last written. Each frame, render calls update, which for two types asks the map for
 * a move result and then triggers the cells below, erases the actor or steps it down. render then
 * reapplies the current animation state and draws it, and handleState acts when a non-looping
 * animation ends. setGame must be called before anything that reaches game, because removal and
 * unit lookup go through it.
 */
package net.obranor.game.human;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import net.obranor.game.actor.ActorManager;
import net.obranor.game.odysseus.GameSession;

/**
 * 游戏精灵类。
 */
public class Actor implements Node, Unit {

    private static final byte DEFAULT_MODE = 0;

    private String name;
    private Hashtable states;
    /**
     * Channel index into ActorManager: setState, drawActor and getFrameIndex all address this
     * actor's animation by it.
     */
    private byte layer = 0;
    private boolean visible;
    /**
     * Footprint width in columns, despite the name: render centres the sprite across speed tiles,
     * and scanArea covers speed columns plus one on each side.
     */
    private int speed;
    private GameSession game;
    private ActorState state;
    private byte flags;
    /**
     * Collision mode handed to Board's checkMove in advance and to computeStep in update.
     */
    private byte mode;
    /**
     * Frame index read back from ActorManager after each draw. When the state is unchanged,
     * setState passes it back so the animation continues instead of restarting at 0.
     */
    private int hitCode;
    private Position position;
    /**
     * Cached hashCode, where 0 means not yet computed; see getHash.
     */
    private int hash;
    private int type;
    /**
     * Tile where the footprint was last written into the map. refreshTiles and clampPosition
     * compare it with position to decide whether the layer values must move.
     */
    private Position lastPosition;
    private String title;
    /**
     * Pixel offsets inside the current tile. advance carries values past the tile size into
     * position, and computeStep recalculates both offsets in update.
     */
    private int offsetX;
    private int offsetY;
    private int extra;
    /**
     * Footprint height in rows: render draws the sprite stage tiles below position.row, and
     * scanArea probes the row directly under the footprint.
     */
    private int stage;

    public Actor() {
        this.states = new Hashtable();
        this.mode = DEFAULT_MODE;
        this.lastPosition = new Position();
        this.extra = 0;
        this.visible = true;
        this.position = new Position();
        this.speed = 1;
        this.stage = 1;
        this.hitCode = 0;
        this.flags = 0;
        this.state = null;
    }

    /**
     * Reacts only to a node whose getType() returns 21001, and only for the four types listed. A
     * match sets GameSession.flagState, bumps one counter or flag, and then clearTiles removes this
     * actor from the game.
     */
    public void attach(Node n) {
        switch (type) {
            case 31008: {
                if (n.getType() == 21001) {
                    GameSession.flagState = 8;
                    GameSession.items[2] = 1;
                    clearTiles();
                    break;
                }
                break;
            }
            case 31010: {
                if (n.getType() == 21001) {
                    GameSession.flagState = 1;
                    GameSession.counterA += 1;
                    clearTiles();
                    break;
                }
                break;
            }
            case 31007: {
                if (n.getType() == 21001) {
                    GameSession.flagState = 7;
                    GameSession.items[1] = 1;
                    clearTiles();
                    break;
                }
                break;
            }
            case 31011: {
                if (n.getType() == 21001) {
                    GameSession.flagState = 4;
                    GameSession.counterB += 1;
                    clearTiles();
                    break;
                }
                break;
            }
        }
    }

    public void step() {
    }

    public ActorState getState(String name) {
        return (ActorState) states.get(name);
    }

    private void onReset() {
    }

    public byte getKind() {
        return 1;
    }

    public boolean isBlocked() {
        return true;
    }

    /**
     * Layer 1 of the cell picks the lookup (1 uses getUnitById, 2 uses getActor), and layer 2
     * is the key passed to it. Any other layer 1 value does nothing.
     */
    private void triggerCell(String ecmd, int row, int col) {
        int mapArg = Board.getMap().valueAtCell(MapArray.TYPE_TERRAIN, row, col, 1);
        switch (mapArg) {
            default:
                break;
            case 1:
                notifyListener(ecmd, this.game.getUnitById(Board.getMap().valueAtCell(MapArray.TYPE_TERRAIN, row, col, 2)));
                break;
            case 2:
                notifyListener(ecmd, this.game.getActor(Board.getMap().valueAtCell(MapArray.TYPE_TERRAIN, row, col, 2)));
                break;
        }
    }

    public boolean isActive() {
        return true;
    }

    public void receiveEvent(Unit source, String msg, int arg1, int arg2) {
    }

    private void notifyListener(String ecmd, Unit u) {
        // isBlocked returns true in this class. Receivers always get the fixed message "chopat"
        // with 10 and 0, whatever ecmd the caller passed.
        if ((u != null) && (u.isActive()) && (isBlocked())) {
            u.receiveEvent(this, "chopat", 10, 0);
        }
    }

    public void scanArea() {
        // Probes from one column left of the footprint to one column right of it. With col 5 and
        // speed 2, x runs from -1 to 2, so columns 4 to 7 are checked.
        for (int x = -1; x < getSpeed2() + 1; x++) {
            // This loop runs once with i = 0, so only the single row directly below the footprint
            // is probed.
            for (int i = 0; i < 1; i++) {
                int destRow = this.position.row + getStage() + i;
                int destCol = this.position.col + x;
                int mapArg = Board.getMap().valueAtCell(MapArray.TYPE_TERRAIN, destRow, destCol, 0);
                // A value of -100 stops the whole scan, not just this cell; tileAt returns the
                // same value for cells off the map.
                if (mapArg == -100) {
                    return;
                }
                if (!Board.getMap().checkTile(this, mapArg, destRow, destCol)) {
                    triggerCell("melody", destRow, destCol);
                }
            }
        }
    }

    public void setGame(GameSession game) {
        this.game = game;
    }

    public int getHash() {
        // Because 0 doubles as the not-yet-computed marker, an object whose hashCode is 0
        // recomputes it on every call and gets the same result.
        if (this.hash == 0) {
            this.hash = hashCode();
        }
        return this.hash;
    }

    public void setLayer(byte layer) {
        this.layer = layer;
    }

    public byte getFacing() {
        return 0;
    }

    public void setState(String name) {
        if ((this.state != null) && (this.state.getName().equals(name))) {
            // The state is unchanged, so its duration is reapplied from the saved frame hitCode.
            ActorManager.setActionFrame(this.layer, this.state.getDuration(), this.hitCode);
        } else {
            // An unknown name leaves state null, and the next line then throws
            // NullPointerException. Every name used, including "stand", must therefore have been
            // added with addState or setStates.
            this.state = getState(name);
            ActorManager.setActionFrame(this.layer, this.state.getDuration(), 0);
        }
    }

    /**
     * Use getSpeed2 for the footprint width.
     */
    public int getType() {
        return this.type;
    }

    public void setMode(byte collide) {
        this.mode = collide;
    }

    public void clearTiles() {
        // Erases the footprint from all three layers, writing 0 into layers 0 and 2 and -1 into
        // layer 1, then removes the actor from the session. The actor's own fields stay as they
        // were.
        for (int layerID = 0; layerID < 3; layerID++) {
            int dat = 0;
            if (layerID == 1) {
                dat = -1;
            }
            Board.getMap().fillRegion(MapArray.TYPE_TERRAIN, this.position.row, this.position.col, layerID, dat, this.stage, this.speed, dat);
        }
        this.game.removeActor(this);
    }

    public void advance(boolean collide) {
        boolean posChanged = false;
        // oldPos must be a separate copy, because the lines below change position's row and col in
        // place.
        Position oldPos = this.position.copy();
        int oldOffsetX = this.offsetX;
        int oldOffsetY = this.offsetY;

        // The comparisons are strict, so an offset equal to the tile size stays in the current
        // tile. With 8-pixel tiles, offsetX 9 becomes col+1 with offset 0, and -1 becomes col-1
        // with offset 8. Each axis moves at most one tile per call.
        if (this.offsetX > Position.getTileWidth()) {
            this.offsetX = 0;
            this.position.col += 1;
            posChanged = true;
        } else if (this.offsetX < 0) {
            this.offsetX = Position.getTileWidth();
            this.position.col -= 1;
            posChanged = true;
        }

        if (this.offsetY > Position.getTileHeight()) {
            this.offsetY = 0;
            this.position.row += 1;
            posChanged = true;
        } else if (this.offsetY < 0) {
            this.offsetY = Position.getTileHeight();
            this.position.row -= 1;
            posChanged = true;
        }

        if (collide) {
            if (posChanged) {
                // The move is checked from the old position. Result 0 accepts it and records
                // oldPos as where the footprint was last written.
                byte result = Board.getMap().checkMove(this, this.mode, oldPos, this.speed, this.stage, 1);
                if (result == 0) {
                    this.lastPosition = oldPos;
                } else {
                    // On rejection the old tile is restored and the old offsets are clamped into 0
                    // to tile size, so an offset of 9 is stored as 8.
                    this.offsetX = Math.max(0, Math.min(oldOffsetX, Position.getTileWidth()));
                    this.offsetY = Math.max(0, Math.min(oldOffsetY, Position.getTileHeight()));
                    this.position = oldPos;
                }
            }
        } else if (posChanged) {
            // Without collision checking, any tile change is accepted.
            this.lastPosition = oldPos;
        }
    }

    private void refreshTiles() {
        // Moves the footprint's map values from lastPosition to position, only when the two
        // differ.
        if ((this.lastPosition.col != this.position.col) || (this.lastPosition.row != this.position.row)) {
            for (int layerID = 0; layerID < 3; layerID++) {
                // Each layer's value is read from the old top-left tile before that region is
                // cleared; reading it after the clear would copy 0.
                int value = tileAt(MapArray.TYPE_TERRAIN, this.lastPosition.row, this.lastPosition.col, layerID);
                switch (layerID) {
                    default:
                        break;
                    case 0:
                        Board.getMap().fillRegion(MapArray.TYPE_TERRAIN, this.lastPosition.row, this.lastPosition.col, layerID, 0, this.stage, this.speed, 0);
                        // Layer 0 passes -1 as the last fillRegion argument, where layers 1 and 2
                        // pass the copied value.
                        Board.getMap().fillRegion(MapArray.TYPE_TERRAIN, this.position.row, this.position.col, layerID, value, this.stage, this.speed, -1);
                        break;
                    case 1:
                        Board.getMap().fillRegion(MapArray.TYPE_TERRAIN, this.lastPosition.row, this.lastPosition.col, layerID, 0, this.stage, this.speed, 0);
                        Board.getMap().fillRegion(MapArray.TYPE_TERRAIN, this.position.row, this.position.col, layerID, value, this.stage, this.speed, value);
                        break;
                    case 2:
                        Board.getMap().fillRegion(MapArray.TYPE_TERRAIN, this.lastPosition.row, this.lastPosition.col, layerID, 0, this.stage, this.speed, 0);
                        Board.getMap().fillRegion(MapArray.TYPE_TERRAIN, this.position.row, this.position.col, layerID, value, this.stage, this.speed, value);
                        break;
                }
            }
            // Afterwards lastPosition matches position, so a second call does nothing until the
            // actor moves again.
            this.lastPosition = this.position.copy();
        }
    }

    private void clampPosition() {
        // Rows are bounded by getWidth and columns by getHeight, the same convention tileAt uses.
        // A row of -2 becomes 0, and a row past the edge becomes getWidth() - 1.
        if (this.position.row > Board.getMap().getWidth() - 1) {
            this.position.row = (Board.getMap().getWidth() - 1);
        } else if (this.position.row < 0) {
            this.position.row = 0;
        }
        if (this.position.col > Board.getMap().getHeight() - 1) {
            this.position.col = (Board.getMap().getHeight() - 1);
        } else if (this.position.col < 0) {
            this.position.col = 0;
        }
        // The rest repeats refreshTiles, except that the old values are read through valueAtCell
        // rather than tileAt.
        if ((this.lastPosition.col != this.position.col) || (this.lastPosition.row != this.position.row)) {
            for (int layerID = 0; layerID < 3; layerID++) {
                int value = Board.getMap().valueAtCell(MapArray.TYPE_TERRAIN, this.lastPosition.row, this.lastPosition.col, layerID);
                switch (layerID) {
                    default:
                        break;
                    case 0:
                        Board.getMap().fillRegion(MapArray.TYPE_TERRAIN, this.lastPosition.row, this.lastPosition.col, layerID, 0, this.stage, this.speed, 0);
                        Board.getMap().fillRegion(MapArray.TYPE_TERRAIN, this.position.row, this.position.col, layerID, value, this.stage, this.speed, -1);
                        break;
                    case 1:
                        Board.getMap().fillRegion(MapArray.TYPE_TERRAIN, this.lastPosition.row, this.lastPosition.col, layerID, 0, this.stage, this.speed, 0);
                        Board.getMap().fillRegion(MapArray.TYPE_TERRAIN, this.position.row, this.position.col, layerID, value, this.stage, this.speed, value);
                        break;
                    case 2:
                        Board.getMap().fillRegion(MapArray.TYPE_TERRAIN, this.lastPosition.row, this.lastPosition.col, layerID, 0, this.stage, this.speed, 0);
                        Board.getMap().fillRegion(MapArray.TYPE_TERRAIN, this.position.row, this.position.col, layerID, value, this.stage, this.speed, value);
                        break;
                }
            }
            this.lastPosition = this.position.copy();
        }
    }

    private int tileAt(Byte bounds, int row, int col, int layer) {
        // Any cell outside the map returns -100 without reading the array.
        boolean isRowInBounds = (row < Board.getMap().getWidth()) && (row >= 0);
        boolean isColInBounds = (col < Board.getMap().getHeight()) && (col >= 0);
        if ((isRowInBounds == false) || (isColInBounds == false)) {
            return -100;
        }

        // Cell data follows getCellCount() + getHeaderCount() leading values, with five values per
        // cell in row-major order and layer picking one of them. With getHeight() 10, row 2, col 3
        // and layer 1, the offset past that prefix is (2*10+4)*5-5+1 = 116, which equals
        // (2*10+3)*5+1.
        int index = Board.getMap().getCellCount()
                + Board.getMap().getHeaderCount()
                + (row * Board.getMap().getHeight() + (col + 1)) * 5 - 5
                + layer;
        return Board.getMap().valueAt(index);
    }

    public int getSpeed2() {
        return this.speed;
    }

    public Actor copy() {
        // The copy shares this actor's Position object, states table and game, so changing the
        // shared row or col moves both actors. Offsets, mode, state, hitCode and visibility start
        // from the constructor defaults.
        Actor a = new Actor();
        a.setLayer(this.layer);
        a.setPosition(this.position);
        a.setType(this.type);
        a.setName(this.name);
        a.setTitle(this.title);
        a.setSpeed(this.speed);
        a.setStage(this.stage);
        a.setStates(this.states);
        a.setGame(this.game);
        return a;
    }

    public Position getPosition() {
        return this.position;
    }

    public void setPosition(Position pos) {
        this.position = pos;
        // Resetting lastPosition means the next refreshTiles or clampPosition sees no move, so the
        // map is not rewritten for a directly set position.
        this.lastPosition = this.position.copy();
    }

    public int getStage() {
        return this.stage;
    }

    private void handleState(ActorState state, boolean isFinished) {
        // Only a finished, non-looping animation acts, and startFrame is read as the end action.
        // Value 1 erases the actor through clearTiles, 2 hides it, and 4 erases it and then calls
        // removeActor a second time; other values do nothing.
        if (isFinished) {
            if (state.isLooping()) {
                return;
            }
            switch (state.getStartFrame()) {
                default:
                    break;
                case 1:
                    clearTiles();
                    break;
                case 2:
                    this.visible = false;
                    break;
                case 4:
                    clearTiles();
                    this.game.removeActor(this);
                    break;
            }
        } else {
            onReset();
        }
    }

    public void render(Graphics g, int movX, int movY, long frame) {
        // update runs before the visibility check, so a hidden actor is still moved or erased each
        // frame.
        update();
        if (!this.visible) {
            return;
        }

        // An actor without a state starts on "stand"; otherwise its own state is reapplied, which
        // keeps the frame saved in hitCode.
        if (this.state == null) {
            setState("stand");
        } else {
            setState(this.state.getName());
        }

        // x is the footprint's horizontal centre and y its bottom edge. With 8-pixel tiles, col 3,
        // speed 2, offsetX 1 and movX 0, x = 24 + 8 + 1 = 33.
        int x = this.position.col * Position.getTileWidth() + this.speed * Position.getTileWidth() / 2 + this.offsetX + movX;
        int y = this.position.row * Position.getTileHeight() + this.stage * Position.getTileHeight() + this.offsetY + movY;
        boolean isFinished = ActorManager.drawActor(g, this.layer, -x, -y);
        this.hitCode = ActorManager.getFrameIndex(this.layer);
        handleState(this.state, isFinished);
    }

    /**
     * Follows the same drawing steps as render, at caller-given screen coordinates and without
     * calling update.
     */
    public void renderAt(Graphics g, int x, int y, long frame) {
        if (!this.visible) {
            return;
        }

        if (this.state == null) {
            setState("stand");
        } else {
            setState(this.state.getName());
        }

        boolean isFinished = ActorManager.drawActor(g, this.layer, -x, -y);
        this.hitCode = ActorManager.getFrameIndex(this.layer);
        handleState(this.state, isFinished);
        // handleState may have hidden the actor through end action 2, so visibility is checked
        // again.
        if (!this.visible) {
            return;
        }

        if (this.state == null) {
            setState("stand");
        }
    }

    public void update() {

        // Only types 31018 and 31019 do anything here.
        switch (type) {
            case 31019:
            case 31018: {
                // Mode 6 is used here instead of the actor's own mode. Result 2 triggers the cells
                // under the footprint and then erases the actor, result 1 only erases it, and any
                // other result moves it.
                byte move = Board.getMap().checkMove(this, (byte) 6, this.position, this.speed, this.stage, 1);
                if (move == 2) {
                    scanArea();
                    clearTiles();
                    return;
                } else if (move == 1) {
                    clearTiles();
                    return;
                } else {
                    // The actor moves 4 pixels down before computeStep settles the new offsets;
                    // the byte casts wrap offsets outside -128 to 127. clampPosition then keeps
                    // the tile on the map and rewrites the footprint if the tile changed.
                    this.offsetY += 4;
                    byte[] offset = Board.getMap().computeStep(this, this.position, this.lastPosition, (byte)this.offsetX, (byte)this.offsetY, this.stage, this.speed, this.mode, false);
                    this.offsetX = offset[0];
                    this.offsetY = offset[1];
                    clampPosition();
                    return;
                }
            }
        }
    }

    public void setStates(Hashtable states) {
        this.states = states;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getName() {
        return this.name;
    }

    public void setOffsetX(int offset) {
        this.offsetX = offset;
    }

    public void setOffsetY(int offset) {
        this.offsetY = offset;
    }

    public void setExtra(int extra) {
        this.extra = extra;
    }

    public void setStage(int stage) {
        this.stage = stage;
    }

    public void addState(ActorState state) {
        // States are keyed by name, so adding a state with an existing name replaces the earlier
        // one; the table may be shared with actors made by copy.
        this.states.put(state.getName(), state);
    }

    public String getTitle() {
        return this.title;
    }
}
