package net.obranor.actor;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.obranor.game.GameProgress;

/**
 * Templates, size entries and images live in static tables shared by every caller. Each loader
 * adds to the same tables, and an entry with a repeated key replaces the earlier one.
 */
public class MapManager {

  // ======== TILE / ACTOR / LINK LOOKUPS ========

  /** Actor templates, keyed by actor ID. */
  private static Hashtable zonesById = new Hashtable();

  /** Fighter templates, keyed by unit type. */
  private static Hashtable tilesById = new Hashtable();

  /** Size entries (ID, height, width), keyed by ID. */
  private static Hashtable linksById = new Hashtable();

  // ======== IMAGE STORAGE ========

  /** Loaded images, parallel to imageIds. */
  private static Image[] images;

  /** Image ID for each position in images[]. */
  private static int[] imageIds;

  /** Total number of entries to load; used for loading progress. */
  public static int imageCount = 1;

  /** Number of entries loaded so far. */
  public static int loadedImageCount = 0;

  // ======== MAP DATA ========

  /** Map cell data, organized into header, image layer and place layer. */
  private static MapArray mapData = new MapArray();

  /** Start of the place layer in the map cell array (after header and image layer). */
  private static int drawOffset = 0;

  /** When set, drawLayer skips static images and actors. */
  public static Actor overlay = null;

  // ======== GETTERS ========

  public static MapArray getMapData() {
    // This is the single shared map. Changing its cells changes what drawing, spawning and
    // movement checks all see.
    return mapData;
  }

  // ======== BINARY FILE LOADERS ========

  /**
   * Loads fighter templates into tilesById.
   * Each template contains stats, pose sets, and swaps between pose sets.
   */
  public static void loadTiles(DataInputStream is) throws IOException {

    // Read how many units were saved
    int unitCount = is.readInt();

    // Read each unit one at a time
    for (int i = 0; i < unitCount; i++) {
      Fighter unit = new Fighter();

      // Read base unit stats and config fields (order must match the file)
      unit.setLabel(is.readUTF());              // display name
      unit.setFacing(is.readByte());
      unit.setUnitType(is.readInt());
      unit.setLevel(is.readInt());
      unit.setSoundName(is.readUTF());
      unit.setPlayer(is.readBoolean());
      unit.setCost(is.readInt());
      unit.setMaxHp(is.readInt());
      // Step and distance are stored as ints but the cast keeps only the low 8 bits, so 300 becomes
      // 44 and 200 becomes -56.
      unit.setMoveStep((byte) is.readInt());
      unit.setMoveDistance((byte) is.readInt());
      unit.setCanAttack(is.readBoolean());
      unit.setMotion(is.readUTF());
      unit.setRange(is.readInt());

      // Number of pose set entries that follow
      int swapCount = is.readInt();
      // Each swap array is sized to the full entry count because every entry may be a swap pair.
      // Swaps are applied after the loop so that a source set read later in the stream already
      // exists when it is copied.
      unit.allocSkills(swapCount);

      // Arrays to track swaps for applying after all sets are read
      int[] ic = new int[swapCount];   // target action index per swap
      int[] xa = new int[swapCount];   // source action index per swap
      int validSwaps = 0;              // count of swap entries

      // Read all pose sets and swap pairs
      for (int t = 0; t < swapCount; t++) {

        // Read the target index and swap source for this entry
        NamedItemList poseSet = new NamedItemList();
        poseSet.setIndex(is.readInt());      // which action slot this entry is for
        int sourceIndex = is.readInt();      // which action to swap in (negative: a full pose set follows)

        // If sourceIndex >= 0, this is a swap pair (index + swap)
        // If sourceIndex < 0, this is a full pose set start
        if (sourceIndex >= 0) {
          // A swap entry carries no state list, so the stream moves straight on to the next entry.
          ic[validSwaps] = poseSet.getIndex();   // target to replace
          xa[validSwaps] = sourceIndex;          // source action to copy
          validSwaps++;
          continue;
        }

        // Full pose set start: read state count and all animation states
        int stateCount = is.readInt();

        // State fields come in a fixed order. The three flipped fields and the sound name are
        // present only when their flag or type calls for them, so a skipped or extra read shifts
        // every later field.
        for (int s = 0; s < stateCount; s++) {
          AnimState state = new AnimState();

          // Read animation state metadata
          state.setIndex(is.readInt());
          state.setName(is.readUTF());
          state.setLooping(is.readBoolean());
          state.setFrameCount(is.readInt());
          state.setStartFrame(is.readInt());
          state.setEndFrame(is.readInt());
          state.setFlipped(is.readBoolean());

          // If flipped, read priority and loop range
          if (state.isFlipped()) {
            state.setPriority(is.readInt());
            state.setLoopStart(is.readInt());
            state.setLoopEnd(is.readInt());
          }

          // Read state type and, for type 3, the sound name
          state.setType(is.readInt());
          if (state.getType() == 3) {
            state.setSound(is.readUTF());
          }

          // Read animation speed
          state.setSpeed(is.readInt());

          // Add this state to the current pose set
          poseSet.add(state);
        }

        // Assign the complete pose set to the unit
        unit.setPoseSet(poseSet);
      }

      // Apply the stored swaps now that all sets are loaded
      for (int i2 = 0; i2 < validSwaps; i2++) {
        unit.swapPoseSet(ic[i2], xa[i2]);
      }

      // Save unit in the lookup table by its type ID
      Integer zoneKey = new Integer(unit.getUnitType());
      // The key is the unit type, so when two fighters share a type only the last one read is
      // kept.
      tilesById.put(zoneKey, unit);
    }
  }

  /**
   * Loads actor templates into zonesById.
   * Each actor contains a list of animation states and, if present, its size from linksById.
   */
  public static void loadZones(DataInputStream is) throws IOException {

    // Read how many actors were saved
    int actorCount = is.readInt();

    // Read each actor one at a time
    for (int i = 0; i < actorCount; i++) {
      // loadLinks must run first for sizes to be set here. getZone also reapplies sizes on every
      // lookup.
      Actor actor = new Actor();

      // Read actor metadata
      actor.setName(is.readUTF());
      actor.setDirection(is.readByte());
      actor.setLayer(is.readInt());
      actor.setLabel(is.readUTF());

      // Number of animation states that follow
      int stateCount = is.readInt();

      // Read each animation state
      for (int s = 0; s < stateCount; s++) {
        AnimState state = new AnimState();

        // Read animation metadata
        state.setIndex(is.readInt());
        state.setName(is.readUTF());
        state.setLooping(is.readBoolean());
        state.setFrameCount(is.readInt());
        state.setStartFrame(is.readInt());
        state.setEndFrame(is.readInt());
        state.setFlipped(is.readBoolean());

        // If flipped, read priority and loop range
        if (state.isFlipped()) {
          state.setPriority(is.readInt());
          state.setLoopStart(is.readInt());
          state.setLoopEnd(is.readInt());
        }

        // Read state type and, for type 3, the sound name
        state.setType(is.readInt());
        // Actor states end after the optional sound name. Unlike fighter pose states, no speed int
        // follows.
        if (state.getType() == 3) {
          state.setSound(is.readUTF());
        }

        // Add this animation state to the actor
        actor.addState(state);
      }

      // If a size entry exists for this actor in linksById, apply dimensions
      Vec3 layout = getLink(actor.getId());
      if (layout != null) {
        actor.setHeight(layout.getZ());   // height
        actor.setWidth(layout.getY());    // width
      }

      // Save actor in the lookup table by its ID
      zonesById.put(new Integer(actor.getId()), actor);
    }
  }

  /**
   * Loads size entries into linksById.
   * Each entry holds an ID and the height and width used for it.
   */
  public static void loadLinks(DataInputStream is) throws IOException {

    // Read how many links were saved
    int entryCount = is.readInt();

    // Read each link entry
    for (int i = 0; i < entryCount; i++) {
      // The stream holds ID, height and width in that order, stored as X, Z and Y. Every reader of
      // a size entry takes height from Z and width from Y.
      Vec3 entry = new Vec3();

      // Read ID and dimensions
      entry.setX(is.readInt());
      entry.setZ(is.readInt());
      entry.setY(is.readInt());

      // Store in the table by its ID
      linksById.put(new Integer(entry.getX()), entry);
    }
  }

  // ======== IMAGE LOADING ========

  /** 
   * Loads images into the parallel images[] and imageIds[] arrays.
   * images[i] matches imageIds[i].
   */
  public static void loadImages(DataInputStream is) throws IOException {

    // Read how many images were saved
    int imgCount = is.readInt();
    // imageCount and loadedImageCount form the loading progress ratio. imageCount is replaced
    // here, but loadedImageCount is not reset, so it keeps counting from earlier loads.
    imageCount = imgCount;

    // Allocate arrays if not already done
    if (images == null) {
      // The arrays are created only on the first call and reused afterwards, so a later file can
      // list at most as many images as the first.
      images = new Image[imgCount];
    }
    if (imageIds == null) {
      imageIds = new int[imgCount];
    }

    // Read each image from file
    for (int i = 0; i < imgCount; i++) {
      // Read image ID and filename
      int imageId = is.readInt();
      // The name is a resource path for Image.createImage, which throws IOException when the
      // resource cannot be read. That stops the loop, and earlier slots stay filled.
      String filename = is.readUTF();

      // Load image from the resources
      Image img = Image.createImage(filename);

      // Store in parallel arrays
      images[i] = img;
      imageIds[i] = imageId;

      // Count total loaded
      loadedImageCount++;
    }
  }

  /** 
   * Finds the actual Image object by its ID. 
   * Returns null if not found.
   */
  public static Image findImage(int imageId) {
    // Search through all image IDs looking for a match
    for (int i = 0; i < imageIds.length; i++) {
      // This is a linear search and the first matching slot wins. imageIds is null until
      // loadImages has run, so this must not be called before then.
      if (imageIds[i] == imageId) {
        return images[i];
      }
    }
    // No match found
    return null;
  }

  /** 
   * Retrieves an actor template by ID and applies its size entry.
   */
  public static Actor getZone(int id) {
    // Look up the actor by ID in the zonesById Hashtable
    Object zone = zonesById.get(new Integer(id));
    
    // If the actor doesn't exist, return null (caller must check)
    if (zone == null) return null;
    
    // This returns the shared template, not a copy, so the sizes set below change it for every
    // later caller. processTriggers copies it before registering.
    Actor actor = (Actor) zone;

    // Now find the size entry in linksById and apply dimensions
    Enumeration e = linksById.elements();
    // Every entry is scanned, but linksById is keyed by X, so at most one entry matches and the
    // result equals getLink(id).
    while (e.hasMoreElements()) {
      Vec3 entry = (Vec3) e.nextElement();
      // Find the entry matching this actor's ID
      if (entry.getX() == id) {
        // Apply size: Z=Height, Y=Width
        actor.setHeight(entry.getZ());
        actor.setWidth(entry.getY());
      }
    }

    return actor;
  }

  /** 
   * Retrieves a size entry by ID.
   */
  public static Vec3 getLink(int id) {
    // Returns null when loadLinks read no entry with this ID.
    return (Vec3) linksById.get(new Integer(id));
  }

  /** 
   * Retrieves a fighter template by type and applies its size entry.
   */
  public static Fighter getTile(int id) {
    // Look up the tile by ID
    Fighter tile = (Fighter) tilesById.get(new Integer(id));
    
    // Find the matching size entry and apply it
    Enumeration e = linksById.elements();
    // The template from tilesById is changed in place, with Z going to setOffsetX and Y to
    // setOffsetY. tile is not null-checked, so any ID with a size entry must also have a fighter
    // template.
    while (e.hasMoreElements()) {
      Vec3 entry = (Vec3) e.nextElement();
      if (entry.getX() == id) {
        tile.setOffsetX(entry.getZ());
        tile.setOffsetY(entry.getY());
      }
    }

    return tile;
  }

  // ======== MAP DATA LOADING ========

  /**
   * Loads map cell data into mapData.
   * Returns false if reading fails.
   */
  public static boolean loadMapData(DataInputStream is) {
    // Only IOException is caught. A negative count throws NegativeArraySizeException, and a
    // malformed body can throw from mapData.load; both pass out of this method.
    try {
      // Read number of cell value entries
      int entryCount = is.readInt();

      // Temporary array to hold all values
      int[] rawData = new int[entryCount];

      // Reset counters for loading progress
      imageCount = entryCount + 1;
      // The extra 1 keeps imageCount above zero even for an empty map. It also leaves the ratio
      // just under 1 after the last read, for example 99 of 100 for 99 entries.
      loadedImageCount = 0;

      // Read all values
      for (int i = 0; i < entryCount; i++) {
        rawData[i] = is.readInt();
        ++loadedImageCount;
      }

      // Load the raw data into the map array (organizes into layers)
      mapData.load(rawData);

      return true;

    } catch (IOException ioe) {
      // Error occurred during file read
      ioe.printStackTrace();
      return false;
    }
  }

  // ======== THREAD UTILITY ========

  /** 
   * Pauses the current thread for the given number of milliseconds.
   */
  private static void sleep(long milliseconds) {
    try {
      // Get the current thread and sleep it
      Thread thread = Thread.currentThread();
      // sleep is static, so calling it through the thread object still pauses the current thread.
      thread.sleep(milliseconds);
    } catch (InterruptedException ex) {
      // Sleep was interrupted; print stack trace for debugging
      ex.printStackTrace();
    }
  }

  // ======== TRIGGER HANDLERS ========

  /**
   * Does nothing.
   */
  public static void onTileChanged(Fighter triggeredBy) {
  }

  /**
   * Scans the place layer for populated cells.
   * Cells of type 1 spawn fighters, cells of type 2 spawn actors.
   * Returns true if any fighter was spawned.
   */
  public static boolean processTriggers() {
    // Start of the place layer (after header and image layer)
    int layerOffset = mapData.getLayer1Size() + mapData.getHeaderSize();

    // Set when a fighter is spawned; used as return value
    boolean hasSpawnedObjects = false;

    // Scan every cell in the place layer
    for (int x = 0; x < mapData.getRows(); x++) {
      // x walks rows and z walks columns, matching the row-major place layer, so layerOffset
      // simply advances by three per cell.
      for (int z = 0; z < mapData.getCols(); z++) {
        // Advance through the three values per cell
        // Get template ID from cell (cell[0])
        int triggerCode = mapData.getCell(layerOffset++);
        // Get type (cell[1]): 1=fighter, 2=actor
        int layoutType = mapData.getCell(layerOffset++);
        // Get cell[2]
        int flags = mapData.getCell(layerOffset++);

        // If this cell holds a fighter, spawn it
        if (triggerCode > 0 && layoutType == 1 && flags == 0) {
          // flags == 0 makes spawning one-shot: the stamp below writes the sprite ID into slot 2,
          // so a later call skips this cell unless that ID is 0. Neither getLink nor getTile is
          // null-checked here, so both must find the trigger code.
          Vec3 link = getLink(triggerCode);
          Fighter tile = getTile(triggerCode);

          // Place the template at this grid cell
          Tile position = new Tile(x, z);
          // The template is positioned and sized before copyFighter so the copy inherits both. The
          // template in tilesById keeps them as well.
          tile.setPrevPosition(position);
          tile.setPosition(position);

          // Apply size and create a copy
          tile.setOffsetY(link.getY());
          tile.setOffsetX(link.getZ());
          Fighter copy = tile.copyFighter();
          copy.initHitFlags(true);
          Fighter spawned = copy;

          // Stamp the spawned fighter onto the place layer footprint
          for (int m = 0; m < spawned.getOffsetXValue(); m++) {
            for (int n = 0; n < spawned.getOffsetYValue(); n++) {
              // Worked index: for a cell at base B, layerOffset is already B+3 after the three
              // reads, so m=0, n=0 gives B+2, which is slot 2 of this cell. m steps rows (cols*3
              // ints each) and n steps columns.
              int index = layerOffset + (n + m * mapData.getCols()) * 3 - 1;
              mapData.setCell(index, spawned.getSpriteId());
            }
          }

          // Register with GameProgress depending on side
          if (spawned.isPlayer()) {
            // Both sides are seeded with the cards of the trigger code. Enemies go to registerStage
            // and any other fighter to setCurrentStage.
            spawned.clearHitFlags(triggerCode);
            GameProgress.registerStage(spawned);
          } else {
            spawned.clearHitFlags(triggerCode);
            GameProgress.setCurrentStage(spawned);
          }

          // Track that we spawned something
          hasSpawnedObjects = true;
        }

        // If this cell holds an actor, spawn it
        if (triggerCode > 0 && layoutType == 2 && flags == 0) {
          // Unlike the fighter branch, registration comes before the stamp and hasSpawnedObjects
          // stays unchanged, so a map holding only actors makes this return false.
          Vec3 link = getLink(triggerCode);
          Actor actor = getZone(triggerCode);
          Actor spawned = null;
          actor.setPosition(new Tile(x, z));
          actor.setWidth(link.getY());
          actor.setHeight(link.getZ());
          spawned = actor.copy();

          // Register with GameProgress
          GameProgress.registerActor(spawned);

          // Stamp spawned actor onto the place layer footprint
          for (int i = 0; i < spawned.getHeight(); i++) {
            for (int k = 0; k < spawned.getWidth(); k++) {
              // This is the same index as the fighter stamp: slot 2 of the cell i rows and k
              // columns from this one.
              int index = layerOffset + (k + i * mapData.getCols()) * 3 - 1;
              mapData.setCell(index, spawned.getSpriteId());
            }
          }
        }
      }
    }

    return hasSpawnedObjects;
  }

  // ======== MAP RENDERING ========

  /**
   * Renders the map background with scrolling applied.
   * Clears a 256x336 area to black, tiles the background image from the header cell,
   * then draws the image layer via drawTopLayer().
   */
  public static void drawMap(Graphics g, int scrollX, int scrollY) {
    // Paint the entire map area black
    g.setColor(0x000000);
    // The cleared area is a fixed 256x336 pixels, not the Graphics clip size.
    g.fillRect(0, 0, 256, 336);

    // ======== BACKGROUND IMAGE ========

    // Start reading at the header cell
    int layerOffset = 0;
    // Background image ID stored in the header cell
    int groundImageId = mapData.getCell(layerOffset++);

    // layerOffset is now 1 (headerSize), where the image layer begins. A background ID > 0 needs a
    // size entry with non-zero Y and Z, because the divisions below use them unchecked.
    if (groundImageId > 0) {
      // Find the size entry for this image to determine tile size
      Vec3 tilingDimensions = getLink(groundImageId);

      // Calculate how many rows fit in the view
      int viewRows = 336 / tilingDimensions.getZ();
      // Calculate how many columns fit in the view
      int viewCols = 256 / tilingDimensions.getY();

      // Clamp rows to map size
      if (viewRows > mapData.getRows() / tilingDimensions.getZ()) {
        // Worked: with 40 rows and a Z of 4, the image repeats at most 10 times down.
        viewRows = mapData.getRows() / tilingDimensions.getZ();
      }

      // Clamp columns to map size
      if (viewCols > mapData.getCols() / tilingDimensions.getY()) {
        viewCols = mapData.getCols() / tilingDimensions.getY();
      }

      // Tile the background image over the visible rows and columns
      for (int row = 0; row < viewRows; row++) {
        for (int col = 0; col < viewCols; col++) {
          // Find the actual image matching this ID
          Image tileImage = findImage(groundImageId);
          if (tileImage == null) continue;

          // Draw the image at its grid position, applying scroll offsets
          g.drawImage(
              tileImage,
              col * (tilingDimensions.getY() * Tile.getTileWidth()) + scrollX, // screen X
              row * (tilingDimensions.getZ() * Tile.getTileHeight()) + scrollY, // screen Y
              Graphics.TOP | Graphics.LEFT);
        }
      }
    }

    // Draw the image layer and remember where the place layer starts
    drawOffset = drawTopLayer(g, layerOffset, scrollX, scrollY);
  }

  /**
   * Draws the image layer: each cell with an image ID > 0 is drawn centered horizontally
   * and bottom-aligned on its footprint.
   * Returns the offset just past the image layer.
   */
  private static int drawTopLayer(Graphics g, int copyOffset, int scrollX, int scrollY) {
    // Iterate every cell in the map; process each image-tile slot
    for (int i = 0; i < mapData.getRows(); i++) {
      // Cells are read in row-major order, so copyOffset advances by one per cell and ends at the
      // place layer.
      for (int b = 0; b < mapData.getCols(); b++) {
        // Get the image ID from this cell
        int imageId = mapData.getCell(copyOffset++);

        // If this cell has an image, draw it
        if (imageId > 0) {
          // Find the actual image object from the ID
          Image tileImage = findImage(imageId);
          // Get the size entry for this image
          Vec3 tilingDimensions = getLink(imageId);

          // The size entry is used only when the image exists; a missing image skips the cell
          // without touching tilingDimensions.
          if (tileImage != null) {
            // Calculate the pixel width and height of the footprint
            int pixelWidth = tilingDimensions.getY() * Tile.getTileWidth();
            // Worked: with 16-pixel tiles, a 48x64 image on a footprint 2 wide and 1 high gives
            // pixelWidth 32 and pixelHeight 16. The x offset is 24-16=8 and the y offset 64-16=48,
            // so the image is drawn 8 left and 48 up and its bottom edge meets the footprint's.
            int pixelHeight = tilingDimensions.getZ() * Tile.getTileHeight();

            // Calculate horizontal center alignment offset
            int centeringXOffset = (tileImage.getWidth() / 2) - (pixelWidth / 2);

            // Calculate vertical alignment offset
            int centeringYOffset = tileImage.getHeight() - pixelHeight;

            // Draw the image at its grid position, centered horizontally, bottom-aligned
            g.drawImage(
                tileImage,
                (b * Tile.getTileWidth()) - centeringXOffset + scrollX,
                (i * Tile.getTileHeight()) - centeringYOffset + scrollY,
                Graphics.TOP | Graphics.LEFT);
          }
        }
      }
    }
    // The returned value is headerSize + rows*cols, the first place-layer index. drawLayer reads
    // cells from drawOffset, which stays 0 until drawMap has run, so drawMap must come first.
    return copyOffset;
  }

  // ======== PLACE LAYER RENDERING ========

  /** 
   * Draws the spawn markers and the place layer: static images, fighters and actors.
   * Only cells within the given range (widened by 8 cells) are drawn.
   */
  public static void drawLayer(
      Graphics g,
      int scrollX,
      int scrollY,
      int viewRow,
      int viewCol,
      int viewWidth,
      int viewHeight,
      long time) {
    // Widen the range by 8 cells on each side
    viewRow -= 8;
    // viewRow..viewCol is the row range and viewWidth..viewHeight the column range. Each is
    // widened by 8 cells and clamped, so callers pass start and end values, not sizes.
    viewCol += 8;
    if (viewRow < 0) viewRow = 0; // clamp to map bounds
    if (viewCol > mapData.getRows()) viewCol = mapData.getRows();

    viewWidth -= 8;
    viewHeight += 8;
    if (viewWidth < 0) viewWidth = 0; // clamp to map bounds
    if (viewHeight > mapData.getCols()) viewHeight = mapData.getCols();

    // ======== SPAWN MARKERS ========

    // Draw markers at the positions stored in GameProgress.spawns
    int localx = 0;
    int localy = 0;
    // Worked: a first entry of 0x050300 gives cell 5,3, and a later entry of 0x0302 gives cell
    // 3,2. The first entry draws shadowImage and the rest draw buttonImage.
    for (int i1 = 0; i1 < GameProgress.spawns.length; ++i1) {
      localx = 0;
      localy = 0;

      // First entry: x in bits 16 and up, y in bits 8-15; other entries: x in bits 8 and up, y in the low byte
      if (i1 == 0) {
        localy = ((GameProgress.spawns[i1] >> 16));
        int p = (GameProgress.spawns[i1]) >> 8 & 0x0FF;
        localx = localy * Tile.getTileWidth() + scrollX;
        localy = p * Tile.getTileHeight() + scrollY;
        g.drawImage(
            net.obranor.game.GameCanvas.shadowImage,
            localx,
            localy,
            Graphics.TOP | Graphics.LEFT);
      } else {
        localx = ((GameProgress.spawns[i1] >> 8));
        int p = (GameProgress.spawns[i1]) & 0x0FF;
        localx = localx * Tile.getTileWidth() + scrollX;
        localy = p * Tile.getTileHeight() + scrollY;
        g.drawImage(
            net.obranor.game.GameCanvas.buttonImage, localx, localy, Graphics.TOP | Graphics.LEFT);
      }
    }

    // ======== PLACE LAYER: MAIN RENDERING LOOP ========

    // Iterate through visible grid cells only
    for (int i = viewRow; i < viewCol; i++) {
      // Only cells whose slot 0 is > 0 are drawn. placeCell writes -1 into slot 0 of every
      // footprint cell except the first, so each placed object is drawn once, from its origin
      // cell.
      for (int b = viewWidth; b < viewHeight; b++) {
        // Index of this cell's three values in the place layer
        int layerOffset = drawOffset + (mapData.getCols() * 3 * i) + (3 * b);
        // Get the ID from the first cell value
        int imageId = mapData.getCell(layerOffset);

        if (imageId > 0) {
          // Get the type from the second cell value:
          // 0=static image, 1=fighter, 2=actor
          int layerType = mapData.getCell(layerOffset + 1);

          // Get the size entry for this grid item
          Vec3 tilingDimensions = getLink(imageId);

          // Process drawing based on object type
          switch (layerType) {
            case 0: // static image
              Image tileImage = findImage(imageId);
              if (tileImage == null) break;

              // Calculate pixel dimensions
              int pixelWidth = tilingDimensions.getY() * Tile.getTileWidth();
              int pixelHeight = tilingDimensions.getZ() * Tile.getTileHeight();

              // Calculate center-bottom alignment offsets
              int centeringXOffset = (tileImage.getWidth() / 2) - (pixelWidth / 2);
              int centeringYOffset = tileImage.getHeight() - pixelHeight;

              // Draw the image at its position, applying centering and scroll offsets
              int xcentcoff = (b * Tile.getTileWidth()) - centeringXOffset;
              int ycentcoff = (i * Tile.getTileHeight()) - centeringYOffset;
              // overlay hides static images and actors only; fighters are still drawn.
              if (overlay == null) {
                g.drawImage(
                    tileImage,
                    xcentcoff + scrollX,
                    ycentcoff + scrollY,
                    Graphics.TOP | Graphics.LEFT);
              }
              break;

            case 1: // fighter, looked up by the ID in the third cell value
              // Slot 2 holds the entity ID written by processTriggers or placeCell, which is the
              // GameProgress lookup key.
              Fighter s_hum = GameProgress.findStage(mapData.getCell(layerOffset + 2));

              if (s_hum != null) {
                s_hum.draw(g, scrollX, scrollY, time, false);
              }
              // The clip is reset after every fighter and actor cell, even when nothing was found,
              // so the next cell starts from the full 240x320 clip.
              g.setClip(0, 0, 240, 320);
              break;

            case 2: // actor, looked up by the ID in the third cell value
              Actor s_fix = GameProgress.findActor(mapData.getCell(layerOffset + 2));

              if (s_fix != null && overlay == null) {
                s_fix.draw(g, scrollX, scrollY, time);
              }

              g.setClip(0, 0, 240, 320);
              break;
          }
        }
      }
    }
  }

  // ======== BLOCKING CHECK ========

  /**
   * Checks whether any cell in the footprint blocks movement.
   * A place layer cell blocks if its value is -1 or positive.
   */
  public static boolean isBlocked(Unit unit, Tile at, int w, int h) {
    // at.col goes in as the first (row) coordinate and at.row as the second. h spans the first and
    // w the second. Off-map cells read -100 and count as free here.
    for (int dc = 0; dc < h; dc++) {
      for (int dr = 0; dr < w; dr++) {
        int cell =
            getMapData().getCellValue(MapArray.LAYER_PLACE, at.col + dc, at.row + dr, 0);
        if (cell == -1) return true;
        if (cell > 0) return true; // treat any placed object as blocking
      }
    }
    return false;
  }

}
