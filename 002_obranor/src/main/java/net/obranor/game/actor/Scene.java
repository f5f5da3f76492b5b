/*
 * Animates a map object from a table of named Actions and ties it to the tile map and to game
 * progress. The draw methods take the current time, move frameIndex on once a Part's duration has
 * passed, and hand the end of an Action to handleAction. That method may loop the Action, hold its
 * last frame, hide the object or rewrite its tiles. refreshTiles writes the object's tiles into
 * the map array at position and removes it from the game state's effects. onEvent and attach
 * switch on actionCode to push or consume codes, start moves and schedule stage changes on
 * GameState. position should be set before drawing, and a draw loads the Action keyed "stand" when
 * none is loaded.
 */
package net.obranor.game.actor;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.obranor.game.odysseus.GameCanvas;
import net.obranor.game.odysseus.GameState;

/**
 * A map object animated from named Actions. actionCode drives onEvent, attach and drawShadow, and
 * getTypeId reports it.
 */
public class Scene implements Unit, Controllable {
  private static final byte DEFAULT_MODE = 0;
  private String name;
  /**
   * Actions keyed by their getText(). copyScene gives the copy this same table object, so an
   * addSprite on either scene is seen by both.
   */
  private Hashtable sprites;
  private boolean active;
  private int widthTiles;
  /**
   * Action now playing; it is null until loadAnimation runs or a draw loads "stand".
   */
  private Action animation;
  private byte phase;
  private byte mode;
  private Point position;
  /**
   * Frames are numbered from 1 to getItemCount(); a value above the count marks the end of the
   * Action and is handled by handleAction.
   */
  private int frameIndex;
  private int hashCache;
  /**
   * Chooses the behaviour of onEvent, attach and drawShadow, and is returned by getTypeId.
   */
  private int actionCode;
  /**
   * Cell the object was last recorded at; setPosition and clampPosition keep it as a copy so that
   * later changes to position do not alter it.
   */
  private Point lastPosition;
  private String label;
  private int offsetX;
  private int offsetY;
  private int zOrder;
  private int cellSize;
  /**
   * Time at which the current frame began. 0 means timing has not started, and the next draw
   * stores its own time here.
   */
  private long elapsedTime;

  public Scene() {
    sprites = new Hashtable();
    mode = 0;
    lastPosition = new Point();
    zOrder = 0;
    active = true;
    position = new Point();
    widthTiles = 1;
    cellSize = 1;
    frameIndex = 1;
    phase = 0;
    elapsedTime = 0L;
    animation = null;
  }

  /**
   * A later Action with the same text replaces the earlier one.
   */
  public void addSprite(Action action) {
    sprites.put(action.getText(), action);
  }

  public void reset() {}

  public boolean isActive() {
    return true;
  }

  public boolean isBlocked() {
    return false;
  }

  /**
   * Runs right after frameIndex has been advanced. Take a 3-frame Action: moving to frame 4
   * exceeds the count. An enabled Action then rewinds to frame 1. Otherwise getKind() decides: 0
   * holds frame 3, 1 rewrites the tiles, 2 sets active false so both draw methods stop, and 4
   * rewinds, rewrites the tiles and removes the effect. Any other kind leaves frameIndex past the
   * end.
   */
  private void handleAction(Action action) {
    if (frameIndex > action.getItemCount()) {
      if (action.isEnabled()) {
        frameIndex = 1;
        elapsedTime = 0L;
      } else {
        switch (action.getKind()) {
          case 0:
            frameIndex = action.getItemCount();
            break;
          case 1:
            this.refreshTiles();
            break;
          case 2:
            active = false;
            break;
          case 4:
            frameIndex = 1;
            elapsedTime = 0L;
            refreshTiles();
            GameCanvas.gameState.removeEffect(this);
            break;
        }
      }
    } else
      skipFrame();
  }

  /**
   * Calls fillRect for each of three layers at position, sized by cellSize and widthTiles. It
   * passes 0 for layers 0 and 2 and -1 for layer 1, then removes this scene from the game state's
   * effects.
   */
  public void refreshTiles() {
    for (int idx = 0; idx < 3; ++idx) {
      int n5 = 0;
      if (idx == 1)
        n5 = -1;
      GameData.getMapArray()
          .fillRect(MapArray.TYPE_THREE, position.x, position.y, idx, n5, cellSize, widthTiles, n5);
    }
    GameCanvas.gameState.removeEffect(this);
  }

  /**
   * The copy gets the same Point object as position and the same sprite table. Offsets, zOrder,
   * mode, active state and animation progress start at constructor defaults.
   */
  public Scene copyScene() {
    Scene result = new Scene();
    result.setWidthTiles(widthTiles);
    result.setPosition(position);
    result.setActionCode(actionCode);
    result.setName(name);
    result.setLabel(label);
    result.setCellSize(cellSize);
    result.setSprites(sprites);
    return result;
  }
  
  /**
   * The last argument is the current time. The Part fetched before the timing check is the one
   * drawn this call, even when the frame has just advanced.
   */
  public void drawAnimated(Graphics g, int x, int y, long n4) {
    if (active) {
      Part part;
      if (animation == null)
        loadAnimation("stand"); 
      part = animation.getItem(frameIndex);
      if (part == null) return;
      if (elapsedTime == 0L)
        elapsedTime = n4; 
      // Resetting to 0 makes the next call restart timing at its own time, so lateness in this
      // frame does not shorten the next one.
      if (n4 - elapsedTime >= part.getValue()) {
        frameIndex += 1;
        elapsedTime = 0L;
        handleAction(animation);
      } 
      Image image = GameData.getImage(part.getId());
      if (image != null) {
        // The footprint width in pixels is widthTiles times the cell width. n4 becomes the
        // horizontal shift that centres the image on the footprint, and n5 the vertical shift that
        // puts the image's bottom on the footprint's bottom. Example: with getDefaultHeight() 16,
        // widthTiles 2 and a 40-pixel-wide image, n4 = 20 - 16 = 4, so the image starts 4 pixels
        // left of the cell.
        n4 = (widthTiles * Point.getDefaultHeight());
        long n5 = (cellSize * Point.getDefaultWidth());
        n4 = image.getWidth() / 2 - n4 / 2;
        n5 = image.getHeight() - n5;
        // position.y scales the horizontal coordinate and position.x the vertical one. The Part's
        // attributes add a per-frame nudge.
        int drawX = (int)((position.y * Point.getDefaultHeight()) - n4 + x + offsetX + part.getAttrA());
        int drawY = (int)((position.x * Point.getDefaultWidth()) - n5 + y + offsetY + part.getAttrB());
        // The shadow goes at the cell origin without the image shifts. It is drawn before the
        // image, so the image covers it.
        drawShadow(g, (position.y * Point.getDefaultHeight()) + x + offsetX, 
                        (position.x * Point.getDefaultWidth()) + y + offsetY);
        // Type 0 draws as is, types 1 and 2 pass 2 and 4 to drawImageRegion, and any other type
        // draws nothing.
        switch (part.getType()) {
          case 0:
            g.drawImage(image, drawX, drawY, 0);
            break;
          case 1:
            GameCanvas.drawImageRegion(g, image, drawX, drawY, 2);
            break;
          case 2:
            GameCanvas.drawImageRegion(g, image, drawX, drawY, 4);
            break;
        }
      } 
    } 
  }
  
  /**
   * Uses the same frame timing as drawAnimated but draws the image at x and y exactly, with no map
   * placement, offsets or shadow.
   */
  public void drawFrame(Graphics g, int x, int y, long n) {
    if (active) {
      Part frame;
      if (animation == null)
        loadAnimation("stand"); 
      frame = animation.getItem(frameIndex);
      if (frame == null) return;
      if (elapsedTime == 0L)
        elapsedTime = n; 
      if (n - elapsedTime >= frame.getValue()) {
        frameIndex += 1;
        elapsedTime = 0L;
        handleAction(animation);
      }
      Image image = GameData.getImage(frame.getId());
      if (image != null)
        switch (frame.getType()) {
          case 0:
            g.drawImage(image, x, y, 0);
            break;
          case 1:
            GameCanvas.drawImageRegion(g, image, x, y, 2);
            break;
          case 2:
            GameCanvas.drawImageRegion(g, image, x, y, 4);
            break;
        }
    } 
  }

  /**
   * Fills a black 10 by 6 ellipse whose bounding box starts at n and n2. The first group of codes
   * draws none on stages 8 and 9, and codes outside both groups never get one.
   */
  private void drawShadow(Graphics g, int n, int n2) {
    switch (actionCode) {
      case 31008:
      case 31009:
      case 31010:
      case 31027:
      case 31028:
      case 31029:
      case 31030:
          if (GameState.stage == 8 || GameState.stage == 9) {
            return;
          }
        g.setColor(0);
        g.fillArc(n, n2, 10, 6, 0, 360);
        break;
      case 31013:
      case 31014:
      case 31015:
      case 31016:
        g.setColor(0);
        g.fillArc(n, n2, 10, 6, 0, 360);
        break;
    } 
  }
  
  private void skipFrame() {}

  /**
   * Returns null when no Action has that text.
   */
  public Action findSprite(String key) {
    return (Action) sprites.get(key);
  }

  public byte getState() {
    return 1;
  }

  public byte getUnitType() {
    return 1;
  }

  public int getWidthTiles() {
    return widthTiles;
  }

  public byte getDirection() {
    return 0;
  }

  public Point getPosition() {
    return position;
  }

  public int getFrameIndex() {
    return frameIndex;
  }

  /**
   * The hash is computed on first use. A hash of exactly 0 cannot be told apart from "not yet
   * cached", so it is computed again on each call.
   */
  public int cachedHashCode() {
    if (hashCache == 0) {
      hashCache = hashCode();
    }
    return hashCache;
  }

  public int getTypeId() {
    return actionCode;
  }

  public String getName() {
    return name;
  }

  /**
   * Returns -100 for a row or column outside the map. Each cell holds five values after a base of
   * getCellCount() + getHeaderSize(). Example: with 10 columns, row 2, col 3 and layer 1, the
   * index is base + (2*10 + 4)*5 - 5 + 1 = base + 116.
   */
  private int tileValueAt(Byte arrayType, int row, int col, int layer) {
    if (row < GameData.getMapArray().getRows() &&
        col < GameData.getMapArray().getColumns() && row >= 0 &&
        col >= 0) {
      int index = GameData.getMapArray().getCellCount() + GameData.getMapArray().getHeaderSize();
      index += (row * GameData.getMapArray().getColumns() +
        (col + 1)) * 5 - 5 + layer;
      return GameData.getMapArray().getCell(index);
    }
    return -100;
  }

  public String getLabel() {
    return label;
  }

  public int getCellSize() {
    return cellSize;
  }

  /**
   * Both groups react only to an actor whose type id is 21001. The first group pushes this code,
   * starts a move with 3 and 5 and rewrites the tiles; on stage 8 it also starts an effect at
   * position using the code that mapForwardCode returns for actionCode.
   */
  public void onEvent(Controllable actor, String event, int x, int y) {
    switch (actionCode) {
      case 31008:
      case 31009:
      case 31010:
      case 31027:
      case 31028:
      case 31029:
      case 31030:
        if (actor.getTypeId() == 21001) {
          GameState.pushCode(actionCode);
          GameState.beginMove((Human) actor, (byte) 3, 5);
          refreshTiles();
          if (GameState.stage == 8) {
            int code = GameState.mapForwardCode(actionCode);
            GameCanvas.gameState.startEffect(code, position, 0, 0);
          }
        }
        break;
      case 31038:
      case 31039:
      case 31040:
      case 31041:
      case 31042:
      case 31043:
      case 31044:
        if (actor.getTypeId() == 21001) {
          // The object changes only when tryConsumeCode accepts the code. The effect then uses the
          // last entry of usedStack, not actionCode.
          if (GameState.tryConsumeCode(actionCode)) {
            refreshTiles();
            GameCanvas.gameState.startEffect(GameState.usedStack[GameState.usedStackSize - 1],
              position, 0, 0);
          }
        }
        break;
    }
  }

  /**
   * Most cases act only for a target with type id 21001, while 31036 and 31037 do not check the
   * target. Cases 31013 to 31015 start a move with 1 and then 1, 2 or 5. Stage cases switch
   * between two stages: for example, 31018 on stage 1 schedules stage 0, and on any other stage
   * schedules stage 1.
   */
  public void attach(Unit target) {
    switch (actionCode) {
      case 31013:
        if (target.getTypeId() == 21001) {
          GameState.beginMove((Human) target, (byte) 1, 1);
          refreshTiles();
        }
        break;
      case 31014:
        if (target.getTypeId() == 21001) {
          GameState.beginMove((Human) target, (byte) 1, 2);
          refreshTiles();
        }
        break;
      case 31015:
        if (target.getTypeId() == 21001) {
          GameState.beginMove((Human) target, (byte) 1, 5);
          refreshTiles();
        }
        break;
      case 31016:
        if (target.getTypeId() == 21001) {
          refreshTiles();
        }
        break;
      case 31017:
        if (target.getTypeId() == 21001) {
          // Rewrites the tiles only once codeStackSize reaches 3.
          if (GameState.codeStackSize >= 3) {
            refreshTiles();
          }
        }
        break;
      case 31018:
        if (target.getTypeId() == 21001) {
          if (GameState.stage == 1) {
            GameState.scheduleStage((byte) 0);
          } else {
            GameState.scheduleStage((byte) 1);
          }
        }
        break;
      case 31020:
        if (target.getTypeId() == 21001) {
          GameState.scheduleStage((byte) 3);
        }
        break;
      case 31047:
        if (target.getTypeId() == 21001) {
          if (GameState.stage == 2) {
            GameState.scheduleStage((byte) 1);
          } else {
            GameState.scheduleStage((byte) 2);
          }
        }
      break;
      case 31048:
        if (target.getTypeId() == 21001) {
          // Needs both stage 7 and a code stack of at least 7 entries to schedule stage 8.
          if (GameState.stage == 7 && GameState.codeStackSize >= 7) {
            GameState.scheduleStage((byte) 8);
          }
        }
        break;
      // These cases do nothing when the current stage is neither of the pair they link.
      case 31023:
        if (target.getTypeId() == 21001) {
          if (GameState.stage == 5) {
            GameState.scheduleStage((byte) 4);
            System.out.println(" 6 --> 5 ");
          } else if(GameState.stage == 4){
            GameState.scheduleStage((byte) 5);
            System.out.println(" 5 --> 6 ");
          }
        }
      break;
      case 31024:
        if (target.getTypeId() == 21001) {
          if (GameState.stage == 4) {
            GameState.scheduleStage((byte) 3);
            System.out.println(" 5 --> 4 ");
          } else if (GameState.stage == 3) {
            GameState.scheduleStage((byte) 4);
            System.out.println(" 4 --> 5 ");
          }
        }
      break;
      case 31025:
        if (target.getTypeId() == 21001) {
          if (GameState.stage == 7) {
            GameState.scheduleStage((byte) 4);
          } else if (GameState.stage == 4) {
            System.out.println(" 5 --> 8 ");
            GameState.scheduleStage((byte) 7);
          }
        }
      break;
      case 31026:
        if (target.getTypeId() == 21001) {
          if (GameState.stage == 6) {
            GameState.scheduleStage((byte) 4);
          } else if (GameState.stage == 4) {
            System.out.println(" 5 --> 7 ");
            GameState.scheduleStage((byte) 6);
          }
        }
      break;
      case 31036:
        // 31036 needs no active battle and a used stack of at least 7. 31037 below needs an active
        // battle and a code stack of at least 7. Both act only on stage 8.
        if (GameState.stage == 8 ){
          if (!GameState.battleActive && GameState.usedStackSize >= 7) {
            GameState.scheduleStage((byte) 9);
          }
        }
        break;
      case 31037:
        if (GameState.stage == 8 ){
          if (GameState.battleActive && GameState.codeStackSize >= 7) {
            GameState.scheduleStage((byte) 9);
          }
        }
        break;
    }
  }

  public void setSprites(Hashtable sprites) {
    this.sprites = sprites;
  }

  public void setWidthTiles(int widthTiles) {
    this.widthTiles = widthTiles;
  }

  /**
   * frameIndex and elapsedTime are kept, so the new Action continues from the current frame
   * number.
   */
  public void loadAnimation(String id) {
    animation = findSprite(id);
  }

  public void setMode(byte mode) {
    this.mode = mode;
  }

  /**
   * Stores the caller's Point itself, so clampPosition moves the caller's object too. lastPosition
   * becomes an equal copy.
   */
  public void setPosition(Point position) {
    this.position = position;
    lastPosition = this.position.copy();
  }

  public void setActionCode(int actionCode) {
    this.actionCode = actionCode;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public void setOffsetX(int offsetX) {
    this.offsetX = offsetX;
  }

  public void setOffsetY(int offsetY) {
    this.offsetY = offsetY;
  }

  public void setZOrder(int zOrder) {
    this.zOrder = zOrder;
  }

  public void setCellSize(int cellSize) {
    this.cellSize = cellSize;
  }

  /**
   * Moves whole cells from the pixel offsets into position. A positive offset above the cell size
   * adds offset / size cells and resets the offset to 0. A negative offset floors. Example with
   * size 16 and offsetX -5: (-5 - 16 + 1) / 16 = -1 cell, and offsetX becomes (-5 % 16 + 16) % 16
   * = 11. An offset exactly equal to the cell size is left as it is.
   */
  public void clampPosition() {
    boolean changed = false;
    Point previous = position.copy();
    if (offsetX > Point.getDefaultHeight()) {
      position.y += offsetX / Point.getDefaultHeight();
      offsetX = 0;
      changed = true;
    } else if (offsetX < 0) {
      position.y += (offsetX - Point.getDefaultHeight() + 1) / Point.getDefaultHeight();
      offsetX = (offsetX % Point.getDefaultHeight() + Point.getDefaultHeight()) % Point.getDefaultHeight();
      changed = true;
    }
    if (offsetY > Point.getDefaultWidth()) {
      position.x += offsetY / Point.getDefaultWidth();
      offsetY = 0;
      changed = true;
    } else if (offsetY < 0) {
      position.x += (offsetY - Point.getDefaultWidth() + 1) / Point.getDefaultWidth();
      offsetY = (offsetY % Point.getDefaultWidth() + Point.getDefaultWidth()) % Point.getDefaultWidth();
      changed = true;
    }
    if (changed) {
      // Records the cell held before this call, only when something moved.
      lastPosition = previous;
    }
  }
  
  private void updateTiles() {
    if (lastPosition.y != position.y || lastPosition.x != position.x) {
      for (int idx = 0; idx < 3; ++idx) {
        int n4 = tileValueAt(MapArray.TYPE_THREE, lastPosition.x, lastPosition.y, idx);
        switch (idx) {
          default:
            break;
          case 0:
            GameData.getMapArray().fillRect(MapArray.TYPE_THREE, lastPosition.x, lastPosition.y, idx,
              0, cellSize, widthTiles, 0);
            GameData.getMapArray()
              .fillRect(MapArray.TYPE_THREE, position.x, position.y, idx, n4, cellSize,
                widthTiles, -1);
            break;
          case 2:
          case 1:
            GameData.getMapArray().fillRect(MapArray.TYPE_THREE, lastPosition.x, lastPosition.y, idx,
              0, cellSize, widthTiles, 0);
            GameData.getMapArray()
              .fillRect(MapArray.TYPE_THREE, position.x, position.y, idx, n4, cellSize,
                widthTiles, n4 == -1 ? n4 : n4);
            break;
        }
      }
      lastPosition = position.copy();
    }
  }
}
