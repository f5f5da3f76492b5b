package net.obranor.actor;

import net.obranor.game.GameProgress;

/**
 * Map data storage and access.
 *
 * <p>The map is a flat int array: one header value (background image ID), an image layer of
 * rows*cols values, and a place layer of three values per cell.
 *
 * <p><b>Place layer:</b> Each cell contains 3 values: - [0] State (-1 or template ID) - [1] Type
 * (1=fighter, 2=actor) - [2] Entity ID (for lookup)
 */
public class MapArray {

  // ======== LAYER CONSTANTS ========

  /** Layer marker 1. */
  public static final Byte LAYER_MOVE = new Byte((byte) 1);

  /** Layer marker 2. */
  public static final Byte LAYER_ACTION = new Byte((byte) 2);

  /** Layer marker 3. */
  public static final Byte LAYER_PLACE = new Byte((byte) 3);

  // ======== ENCODING PARAMETERS ========

  /** Divisor splitting a packed code into a cell position and a value. */
  public static final int CODE_OFFSET = 40000;

  /** Number of values per cell on the place layer (state, type, entityId). */
  public static final int VALUES_PER_CELL = 3;

  // ======== DATA ========

  /** Flat array of map data. Layout: [header: background | image layer: rows*cols | place layer: rows*cols*3]
   */
  private int[] cells = null;

  /** Number of rows. */
  private int rows;

  /** Number of columns. */
  private int cols;

  /** Header value read after the column count. */
  private int flags;

  /** Size of header section (always 1). */
  private int headerSize;

  /** Size of the image layer (rows*cols ints). */
  private int layer1Size;

  /** Size of the place layer (rows*cols*3 ints). */
  private int layer2Size;

  // ======== LOADING ========

  /**
   * Loads map data from a flat int array and builds both layers.
   *
   * @param data Flat int array from file format
   */
  public void load(int[] data) {
    // Parse header
    int currentIndex = 0;
    // Input layout: version, rows, cols, flags, one skipped value, background ID, image-entry
    // count and codes, then place-entry count and code/type pairs. mapVersion is read only to
    // advance the index.
    int mapVersion = data[currentIndex++];

    rows = data[currentIndex++];
    cols = data[currentIndex++];

    flags = data[currentIndex++];

    // Header holds one value
    headerSize = 1;

    // Calculate layer sizes
    layer1Size = rows * cols;
    layer2Size = rows * cols * VALUES_PER_CELL;

    // Free old data if reloading
    cells = null;
    // Dropping the old array before allocating lets the collector reclaim it first, so a reload
    // need not hold both arrays at once.
    System.gc();

    // Allocate new flat array
    int totalSize = headerSize + layer1Size + layer2Size;
    cells = new int[totalSize];

    // Initialize all to 0
    for (int i = 0; i < cells.length; i++) {
      cells[i] = 0;
    }

    // Section 1: skip one value, then read the background image ID
    int arrayPos = 0;
    // This value is unused but must be read to stay aligned with the stream.
    int backgroundHeaderCount = data[currentIndex++];

    cells[arrayPos++] = data[currentIndex++];

    // Section 2: Read image layer entries
    int cellDataCount = data[currentIndex++];

    for (int i = 0; i < cellDataCount; i++) {
      // Positions use a stride of cols+1, not cols. Worked with cols 10: code 1000057 is
      // 25*40000+57, giving cell index 25, x 2, y 3 and image 57. Code -25 marks x 2, y 3 with -1.
      // Image IDs must stay below 40000.
      int code = data[currentIndex++];
      int offsetCode = 0;
      int offsetImageId = 0;
      int offsetFlags = 0;

      // Decode cell position and value
      int x, y, imageId;

      if (code < 0) {
        // Negative code: position only, value -1
        x = Math.abs(code) / (cols + 1);
        y = Math.abs(code) % (cols + 1);
        imageId = -1;
      } else {
        // Position * CODE_OFFSET + image ID
        int cellIndex = code / CODE_OFFSET;
        imageId = code % CODE_OFFSET;
        x = cellIndex / (cols + 1);
        y = cellIndex % (cols + 1);
      }

      // Place value into the image layer
      int cellArrayIndex = headerSize + (x * cols) + y;
      cells[cellArrayIndex] = imageId;
    }

    // Section 3: Read place layer entries (code and type pairs)
    int triggerDataCount = data[currentIndex++];

    // triggerDataCount counts ints, two per entry, so a count of 6 means three code/type pairs.
    for (int i = 0; i < triggerDataCount; i += 2) {
      int code = data[currentIndex++];
      // This local flags shadows the field, so the header value read earlier is kept.
      int flags = data[currentIndex++];

      // Decode cell position and value
      int x, y, imageId;
      // Here a negative code is divided by CODE_OFFSET before decoding, unlike in the image layer.
      // With cols 10, -1000000 gives x 2, y 3.
      if (code < 0) {
        // Negative code: value -1
        int cellIndex = code / CODE_OFFSET;
        imageId = -1;
        x = Math.abs(cellIndex) / (cols + 1);
        y = Math.abs(cellIndex) % (cols + 1);
      } else {
        // Position * CODE_OFFSET + template ID
        int cellIndex = code / CODE_OFFSET;
        imageId = code % CODE_OFFSET;
        x = cellIndex / (cols + 1);
        y = cellIndex % (cols + 1);
      }

      // Place value into the place layer
      int triggerArrayIndex =
          headerSize + layer1Size + ((x * cols) + y) * VALUES_PER_CELL;

      // Only slots 0 and 1 are written. Slot 2 stays 0, which processTriggers requires before it
      // spawns from the cell.
      cells[triggerArrayIndex] = imageId;
      cells[triggerArrayIndex + 1] = flags;
    }
  }

  // ======== LAYER ACCESS ========

  /** Get a raw value from the flat array. */
  public int getCell(int cellIndex) {
    // There is no bounds check; an index outside the array throws ArrayIndexOutOfBoundsException.
    return cells[cellIndex];
  }

  /** Set a raw value in the flat array. */
  public void setCell(int cellIndex, int value) {
    cells[cellIndex] = value;
  }

  /** Get number of columns. */
  public int getCols() {
    return cols;
  }

  /** Get the header flags value. */
  public int getFlags() {
    return flags;
  }

  /** Get image layer size in ints. */
  public int getLayer1Size() {
    return layer1Size;
  }

  /** Get place layer size in ints. */
  public int getLayer2Size() {
    return layer2Size;
  }

  /** Get header section size in ints. */
  public int getHeaderSize() {
    return headerSize;
  }

  // ======== COLLISION DETECTION ========

  /** Number of rows in the map. */
  public int getRows() {
    return rows;
  }

  /**
   * Checks whether a unit footprint can move in a direction.
   *
   * @param o The unit being moved
   * @param direction Direction of movement (0-7)
   * @param position Tile coordinates to check against
   * @param width Width of unit footprint (cells)
   * @param height Height of unit footprint (cells)
   * @param nodeNum How many cells to advance in the specified direction
   * @return 0 if movable, 1 if the move leaves the map, 2 if blocked
   */
  public byte checkMove(
      Unit o, byte direction, Tile position, int width, int height, int nodeNum) {

    // Switch direction and check map edge/object blocking for each direction
    switch (direction) {
      // Direction 0 enters higher rows, 2 lower cols, 4 lower rows and 6 higher cols; odd values
      // are the diagonals between them. row is tested against cols and col against rows, matching
      // getCellValue's argument order.
      case 0:
        // Worked: with cols 20 and width 2, this returns 1 once row exceeds 17.
        if (position.row > cols - width - 1) return 1;
        if (checkEdge(o, true, position, width, height, nodeNum)) return 0;
        return 2;

      case 1:
        if (position.row > cols - width - 1) return 1;
        if (position.col < 1) return 1;
        // && stops at the first blocked check, so later checks and their attach side effects are
        // skipped.
        if (checkEdge(o, true, position, width, height, nodeNum)
            && checkHorizontal(o, true, position, width, height, nodeNum)
            && checkDiagonal(o, 1, position, width, height, nodeNum)) return 0;
        return 2;

      case 2:
        if (position.col < 1) return 1;
        if (checkHorizontal(o, true, position, width, height, nodeNum)) return 0;
        return 2;

      case 3:
        if (position.col < 1) return 1;
        if (position.row < 1) return 1;
        if (checkEdge(o, false, position, width, height, nodeNum)
            && checkHorizontal(o, true, position, width, height, nodeNum)
            && checkDiagonal(o, 2, position, width, height, nodeNum)) return 0;
        return 2;

      case 4:
        if (position.row < 1) return 1;
        if (checkEdge(o, false, position, width, height, nodeNum)) return 0;
        return 2;

      case 5:
        if (position.row < 1) return 1;
        if (position.col > rows - height - 1) return 1;
        if (checkEdge(o, false, position, width, height, nodeNum)
            && checkHorizontal(o, false, position, width, height, nodeNum)
            && checkDiagonal(o, 3, position, width, height, nodeNum)) return 0;
        return 2;

      case 6:
        if (position.col > rows - height - 1) return 1;
        if (checkHorizontal(o, false, position, width, height, nodeNum)) return 0;
        return 2;

      case 7:
        if (position.col > rows - height - 1) return 1;
        if (position.row > cols - width - 1) return 1;
        if (checkEdge(o, true, position, width, height, nodeNum)
            && checkHorizontal(o, false, position, width, height, nodeNum)
            && checkDiagonal(o, 4, position, width, height, nodeNum)) return 0;
        return 2;
    }

    // Any direction outside 0-7 reports movable.
    return 0;
  }

  /**
   * Checks the column of cells along the footprint edge being entered.
   */
  private boolean checkEdge(
      Unit o, boolean ew, Tile position, int w, int h, int nodeNum) {
    for (int x = 0; x < h; x++) {
      int row = 0, col = 0;

      col = position.col + x;
      // Worked: with row 4, width 2 and nodeNum 1, moving forward checks row 6, the first row
      // beyond the footprint; moving back checks row 3.
      if (ew) row = position.row + w + (nodeNum - 1);
      else row = position.row - nodeNum;

      // This returns at the first blocked cell, so cells further along are neither checked nor
      // attached.
      if (!checkTarget(o, getCellValue(LAYER_PLACE, col, row, 0), col, row)) return false;
    }

    return true;
  }

  /**
   * Applies the cell's links to the unit and returns whether the cell can be entered.
   *
   * @return true if passable, false if blocked (or if the unit is null)
   */
  public boolean checkTarget(
      Unit o, int cellValue, int col, int row) {
    // A null unit counts as blocked even on an empty cell.
    if (o == null) return false;

    // Only -1 and positive values block. 0 and the -100 off-map value pass, so map bounds rely on
    // checkMove's own edge tests.
    if (cellValue == -1) { // -1 = blocked cell
      // Link the unit with whatever is registered at this cell
      applyTriggerCell(o, col, row);
      // Block movement through this position
      return false;

    } else if (cellValue > 0) { // occupied by a template
      applyTriggerCell(o, col, row);
      return false;

    } else {
      return true; // movable
    }
  }

  /**
   * Returns true if a cell value blocks movement. Check-only: no trigger execution.
   */
  public boolean isBlocking(int cellValue) {
    // This is the same rule as checkTarget without attaching, so -100 off-map is passable here
    // too.
    if (cellValue == -1) return true; // Marked not walkable
    if (cellValue > 0) return true; // Marked not walkable
    return false; // Passable empty cell
  }

  /**
   * Links the unit with the fighter (type 1) or actor (type 2) registered at the cell.
   * Prints a message if none is found.
   */
  private void applyTriggerCell(
      Unit o, int col, int row) {
    // Read the type and entity ID of this cell
    int unitType = getCellValue(LAYER_PLACE, col, row, 1);
    // Slot 1 holds the kind and slot 2 the entity ID; an ID of 0 means nothing is registered.
    int hashVal = getCellValue(LAYER_PLACE, col, row, 2);

    // Nothing registered here
    if (hashVal == 0) return;

    if (unitType == 1) {
      // Link the unit and the fighter both ways
      Fighter human = GameProgress.findStage(hashVal);
      if (human == null) {
        System.out.println(
            "Class MapArray:"
                + "Human is Null(Hashcode:"
                + hashVal
                + ") ");
        return;
      }
      // Fighters are linked both ways, while the actor branch below only attaches the unit to the
      // actor.
      o.attach(human);
      human.attach(o);

    } else if (unitType == 2) {
      // Attach the unit to the actor
      Actor fixty = GameProgress.findActor(hashVal);
      if (fixty == null) {
        System.out.println(
            "Class MapArray:"
                + "Fixity is Null(Hashcode:"
                + hashVal
                + ") "
                + " null");
        // The same ID is looked up as a fighter only to log a kind mismatch.
        Fighter human = GameProgress.findStage(hashVal);
        if (human != null)
          System.out.println(
              "Class MapArray:"
                  + "Fixity should be Human(Hashcode:"
                  + hashVal
                  + ") ");

        return;
      }
      fixty.attach(o);
    }
  }

  // ======== HELPERS ========

  /**
   * Retrieves a value from the place layer given a cell (typeCell, staticCol) and element index.
   * arrayIndex = layer1Size + headerSize + (typeCell * cols + staticCol) * VALUES_PER_CELL +
   * elementIndex
   *
   * @param layer unused
   * @param typeCell First coordinate, compared with the row count (0-based)
   * @param staticCol Second coordinate, compared with the column count (0-based)
   * @param cellData Element index within cell (0=state, 1=type, 2=entityId)
   * @return Value stored in that position, or -100 if out of bounds
   */
  public int getCellValue(Byte layer, int typeCell, int staticCol, int cellData) {

    // Bounds check: cannot read off map edges
    if (typeCell >= rows || staticCol >= cols || typeCell < 0 || staticCol < 0) return -100;

    // Calculate the index within the place layer
    int arraysize = (typeCell * cols + (staticCol + 1)) * 3 - 3 + cellData;

    // Add section offsets to get index in flat array
    return getCell(layer1Size + headerSize + arraysize);
  }

  /** Checks the row of cells along the footprint edge being entered. */
  private boolean checkHorizontal(
      Unit o, boolean ns, Tile position, int w, int h, int nodeNum) {
    // Worked: with col 5, height 3 and nodeNum 1, going forward checks col 8 and going back checks
    // col 4. The w cells along row are scanned.
    for (int x = 0; x < w; x++) {
      int col = 0, row = 0;

      if (ns) col = position.col - nodeNum;
      else col = position.col + h + (nodeNum - 1);

      row = position.row + x;

      if (!checkTarget(o, getCellValue(LAYER_PLACE, col, row, 0), col, row)) return false;
    }

    return true;
  }

  /** Checks the diagonal corner cell being entered. */
  private boolean checkDiagonal(
      Unit o, int type, Tile position, int w, int h, int nodeNum) {
    // checkMove passes types 1 to 4. Each picks the corner cell diagonally past the footprint,
    // using the same offsets as checkEdge and checkHorizontal.
    int col = 0, row = 0;

    switch (type) {
      case 1:
        col = position.col - nodeNum;
        row = position.row + w + (nodeNum - 1);
        break;
      case 2:
        col = position.col - nodeNum;
        row = position.row - nodeNum;
        break;
      case 3:
        col = position.col + h + (nodeNum - 1);
        row = position.row - nodeNum;
        break;
      case 4:
        col = position.col + h + (nodeNum - 1);
        row = position.row + w + (nodeNum - 1);
        break;
    }

    if (!checkTarget(o, getCellValue(LAYER_PLACE, col, row, 0), col, row)) return false;

    return true;
  }

  // ======== TRIGGER SYSTEM ========

  /**
   * Fills one value slot over a rectangular region of the place layer.
   * The first cell gets blockType; all other cells get defaultType.
   *
   * @param layer unused
   * @param startXType Starting first coordinate
   * @param startYStatic Starting second coordinate
   * @param addElement Value slot within each cell (0-2)
   * @param blockType Value for the first cell
   * @param rowoff Number of cells along the first coordinate
   * @param coloff Number of cells along the second coordinate
   * @param defaultType Value for the other cells
   */
  public void fillArea(
      Byte layer,
      int startXType,
      int startYStatic,
      int addElement,
      int blockType,
      int rowoff,
      int coloff,
      int defaultType) {
    // This uses the same index rule as getCellValue: (r*cols + c + 1)*3 - 3 + slot equals (r*cols
    // + c)*3 + slot, for example 70 for r 2, c 3, slot 1, cols 10. There is no bounds check, so
    // the region must lie on the map.
    int num = getLayer1Size() + getHeaderSize();
    for (int x = 0; x < rowoff; x++) {
      for (int y = 0; y < coloff; y++) {
        int cellIndex =
            num
                + ((((startXType + x) * cols + (startYStatic + y + 1)) * 3) - 3 + addElement);
        if (x == 0 && y == 0) setCell(cellIndex, blockType);
        else setCell(cellIndex, defaultType);
      }
    }
  }

  // Fills all three value slots of a region; ignored unless both arrays have three values
  public void fillCells(
      Byte layer,
      Tile position,
      int width,
      int height,
      int[] arrValue,
      int[] arrValue1) {
    // width spans the first coordinate from position.col and height the second from position.row.
    // An array of the wrong length leaves the map unchanged.
    if (arrValue.length != VALUES_PER_CELL || arrValue1.length != VALUES_PER_CELL) return;
    for (int i = 0; i < arrValue.length; i++)
      fillArea(layer, position.col, position.row, i, arrValue[i], width, height, arrValue1[i]);
  }

  // ======== TRIGGER DATA ========

  /**
   * Fills the footprint on the place layer with the values 0, -1 and 0 in its three slots.
   */
  public void fillBorder(Tile pos, int colOff, int rowOff) {
    for (int elementIndex = 0; elementIndex < VALUES_PER_CELL; elementIndex++) {
      int defaultType = 0;
      // Slot 0 = 0 makes the footprint passable again for checkTarget, and slot 1 = -1 matches
      // neither kind 1 nor 2. colOff spans the first coordinate and rowOff the second.
      if (elementIndex == 1) defaultType = -1;
      fillArea(
          MapArray.LAYER_PLACE, pos.col, pos.row, elementIndex, defaultType, colOff, rowOff, defaultType);
    }
  }

  // Places an object footprint: the first cell gets arrayOff, the others -1; all cells get layer and type
  public void placeCell(int arrayOff, int type, byte layer, Tile position, int width, int height) {
    int[] arrValue = new int[VALUES_PER_CELL];
    int[] arrValue1 = new int[VALUES_PER_CELL];
    // The first cell gets arrayOff in slot 0 and the rest get -1, so every footprint cell blocks
    // while drawLayer draws only the first. layer lands in slot 1, read as the kind (1 fighter, 2
    // actor), and type lands in slot 2, read as the entity ID.
    arrValue[0] = arrayOff;
    arrValue[1] = layer;
    arrValue[2] = type;
    arrValue1[0] = -1;
    arrValue1[1] = layer;
    arrValue1[2] = type;
    // This writes into MapManager's shared map, whichever MapArray it is called on.
    MapManager.getMapData().fillCells(LAYER_PLACE, position, width, height, arrValue, arrValue1);
  }
}
