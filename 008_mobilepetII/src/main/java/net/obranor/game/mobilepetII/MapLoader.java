/*
 * Loads one level from a fixed-size byte resource into the tile, collision, item, region and block
 * grids, then answers whether a cell blocks movement. loadMap is the single entry point: it picks
 * the tile image set, reads the file into a reusable 450-byte buffer, parses the sections in file
 * order and paints blocks, items and regions onto the grids. The current and last-loaded map ids
 * are static, so every MapLoader instance shares them. The four-argument constructor must run
 * before loadMap, because the image selection reads arrays from the midlet it stores.
 */
package net.obranor.game.mobilepetII;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class MapLoader {

    MobilePetCanvas gameData;
    gameMidlet midlet;
    /** 当前地图Id */
    public static byte currentMapId =-1;
    /**  上次载入的地图ID */
    private static byte loadedMapId = -1;
    /** 用于读取地图文件的InputStream */
    InputStream mapStream;
    /** 地图文件的字节版本 */
    private byte[] mapBytes =null;
    // 地图名称
    private static final String[] mapPaths = new String[]{"/map/s40country.dat","/map/s40plain01.dat","/map/s40plain02.dat","/map/s40plain03.dat","/map/s40cave01.dat","/map/s40cave02.dat","/map/s40cave03.dat","/map/s40forest01.dat", "/map/s40forest02.dat","/map/s40forest03.dat","/map/s40tower01.dat","/map/s40tower02.dat","/map/s40tower03.dat","/map/s40tower04.dat","/map/s40tower05.dat"};

    public int spriteIndex;
    public int screenX, screenY;
    public int viewState;
    public int selectedLevel=-1;
    public int animFrame = 0;

    public static boolean mapLoaded = false;
    public static boolean battleActive = false;
    /** 图块宽度 */
    public int tileWidth;
    /** 图块高度 */
    public int tileHeight;
    /** 级别的输入图瓦 */
    public byte[][] tileMap;
    /** 冲突映射 */
    public byte[][] collisionMap;
    /** The region number of each cell, filled from regionMap */
    public byte[][] decorMap;
    /** A 2D array mapping to the different items available on the level */
    public byte[][] itemMap;
    /** Rectangular regions: min row, max row, min column, max column, region number */
    public byte[][] regionMap;
    public int levelWidth;
    public int tileSize;
    /** The number of rows in the level */
    public int mapRows;
    /** The number of columns in the level */
    public int mapCols;
    /** The images needed for the tiles */
    public Image[] tileImages = null;
    public Image[] altImages = null;
    public int levelState;
    public int levelPhase;
    /** The type of map in the level file */
    public byte mapType;
    /** When not 1, the map file contains item data */
    public byte mapFlag;
    public byte[][] extraTiles;
    public byte itemCount;
    /** The number of rows in the itemMap */
    public byte itemRows;
    /** The number of columns in the itemMap */
    public byte itemCols;
    public byte[][] extraData;
    /** The number of regions in regionMap */
    public byte regionCount;
    /** The number of columns in the regionMap */
    public byte regionCols;
    public byte[][] auxMap;
    /** When 1, the map file holds extraValue */
    public byte hasExtra;
    /** The value written into collisionMap for each blockList cell */
    public byte extraValue;
    /** The number of columns in blockList */
    public byte blockCols;
    /** The number of rows in blockList */
    public byte blockRows;
    /** The data stored in the non-walkable region in the current room */
    public byte[][] blockList;

    public MapLoader() {
        super();
    }

    /**
     * MapLoader constructor
     *
     * @param tileWidth  图块宽度
     * @param tileHeight 图块高度
     */
    public MapLoader(gameMidlet midlet, MobilePetCanvas gameData, int tileWidth, int tileHeight) {
        // The midlet stored here supplies the tile image arrays read by selectTileImages during
        // loadMap.
        this();
        this.midlet = midlet;
        this.gameData = gameData;
        this.levelState = 0;
        this.levelPhase = 0;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
    }

    // 从文件加载地图的所有数据
    public void loadMap(int mapId) {

        if (tileMap != null) {
            tileMap = null;
        }

        // Drops the previous level's grids before the new ones are allocated.
        System.gc();

        currentMapId = (byte) mapId;
        // Runs after currentMapId is set because the switch reads that field.
        selectTileImages();

        mapStream = this.getClass().getResourceAsStream(mapPaths[mapId - 1]);
        // A new instance has no buffer while the static loadedMapId may still match, so the id is
        // reset to force a read into the new buffer.
        if (mapBytes == null) {
            mapBytes = new byte[450];
            loadedMapId = -1;

        }

        // 从文件读取该地图的数据
        try {
            int i = 0;

            // read may return fewer bytes than asked, so the loop repeats until the buffer is full
            // or read returns 0 or -1; bytes past a short file keep their earlier contents.
            if (loadedMapId != currentMapId) {
                int total = 0;
                int count;
                while (total < mapBytes.length
                        && (count = mapStream.read(mapBytes, total, mapBytes.length - total)) > 0) {
                    total += count;
                }
            }
            if (currentMapId != loadedMapId) {
                loadedMapId = currentMapId;
            }

            // 文件的第一个字节为该地图的类型
            mapType = mapBytes[i++];

            // MapRows
            mapRows = mapBytes[i++];

            // MapCols
            mapCols = mapBytes[i++];

            // MapFlag
            mapFlag = mapBytes[i++];

            // tileMap is indexed [column][row] while the other grids are [row][column]; the file
            // stores tiles column by column, e.g. with 2 rows, bytes 4 and 5 are column 0, rows 0
            // and 1.
            tileMap = new byte[mapCols][mapRows];
            collisionMap = new byte[mapRows][mapCols];
            decorMap = new byte[mapRows][mapCols];
            for (int x = 0; x < mapCols; x++)
                for (int y = 0; y < mapRows; y++) {
                    tileMap[x][y] = mapBytes[i++];
                    // Maps 1 to 4 and 8 to 10 block tiles 3, 5 and 6; maps 5 to 7 block tiles 3
                    // and 5 to 8; maps 11 to 15 get no blocking from tiles. The value 6 is what
                    // isBlocked tests.
                    if ((mapId >= 1 && mapId <= 4) || (mapId >= 8 && mapId <= 10)) {
                        if ((tileMap[x][y] == 3) || (tileMap[x][y] == 5) || (tileMap[x][y] == 6)) {
                            collisionMap[y][x] = 6;
                        }
                    } else {
                        if ((mapId >= 5 && mapId <= 7) && ((tileMap[x][y] == 3) || ((tileMap[x][y] >= 5) && (tileMap[x][y] <= 8)))) {
                            collisionMap[y][x] = 6;
                        }
                    }
                }
            //mapFlag != 1, has other information except tilemap
            itemMap = null;
            // The item section is present only when the flag is not 1: a count byte that is stored
            // but not used for sizing, then rows and columns, then rows times columns bytes row by
            // row.
            if (mapFlag != 1) {
                //itemMap
                itemCount = mapBytes[i++];
                itemRows = mapBytes[i++];
                itemCols = mapBytes[i++];
                itemMap = new byte[itemRows][itemCols];
                for (int x = 0; x < itemRows; x++) {
                    for (int y = 0; y < itemCols; y++) {
                        itemMap[x][y] = mapBytes[i++];
                    }
                }
            }

            //regionMap
            regionCount = mapBytes[i++];
            regionCols = mapBytes[i++];
            regionMap = new byte[regionCount][regionCols];
            for (int x = 0; x < regionCount; x++) {
                for (int y = 0; y < regionCols; y++) {
                    regionMap[x][y] = mapBytes[i++];
                }
            }
            //hasExtra, then one skipped byte, then extraValue only when hasExtra is 1

            hasExtra = mapBytes[i++];
            // The byte after hasExtra is skipped unconditionally.
            i++;
            // When hasExtra is not 1, extraValue keeps whatever the previous load left in it.
            if (hasExtra == 1) {
                extraValue = mapBytes[i++];
            }

            //blockList
            blockCols = mapBytes[i++];
            blockRows = mapBytes[i++];
            System.out.println("numsnowalkinfo is " + blockRows);

            blockList = new byte[blockRows][blockCols];
            System.out.println(".........reblock info");
            for (int x = 0; x < blockRows; x++) {
                for (int y = 0; y < blockCols; y++) {
                    blockList[x][y] = mapBytes[i++];
                }
            }

            System.out.println("...... mask reblock info");
            System.out.println("currentlevelmask length is " + collisionMap.length);
            System.out.println("currentlevelmask[0] length is " + collisionMap[0].length);
            // Each block row holds a row index in column 0 and a column index in column 1; the
            // cell is set to extraValue.
            if (collisionMap != null) {
                for (int x = 0; x < blockRows; x++) {
                    collisionMap[blockList[x][0]][blockList[x][1]] = extraValue;
                }
            }
            System.out.println("..... items info");
            // Item rows are [value, row, column]; they are written after the blocks, so an item
            // overrides a block on the same cell, and values 35 to 40 count as blocked.
            if (itemMap != null) {
                for (int x = 0; x < itemMap.length; x++) {
                    collisionMap[itemMap[x][1]][itemMap[x][2]] = itemMap[x][0];
                }
            }
            if (regionMap != null) {
                System.out.println("....adasd");
                // for regionMap zone
                for (int h = 0; h < regionCount; h++) {
                    byte minRow = regionMap[h][0];
                    byte maxRow = regionMap[h][1];
                    byte minCol = regionMap[h][2];
                    byte maxCol = regionMap[h][3];
                    for (int x = minRow; x <= maxRow; x++) {
                        for (int y = minCol; y <= maxCol; y++) {
                            decorMap[x][y] = regionMap[h][4];
                        }
                    }
                }
                System.out.println("...weoioa");
            }
        } catch (Exception e) {
            System.out.println("Load map data wrong");
            e.printStackTrace();
        }
        finally {

            {
                try {
                    // A missing resource leaves mapStream null; the exceptions that follow are
                    // caught here and by the handler above.
                    mapStream.close();
                } catch (Exception e) {
                    System.out.println("Unable to close input stream" + e);
                }
            }
        }

        // The block list is only needed to paint collisionMap, so it is released once loading
        // ends.
        blockList = null;

        System.gc();

        try {
            // Short pause after collection; an interrupt is ignored.
            Thread.sleep(50);
        } catch (InterruptedException ie) {
        }
    }

    // 选择要加载的图瓦
    private void selectTileImages() {
        // Maps 5 to 7 use map04Tiles, 1 to 4 and 8 to 10 use map02Tiles, 11 to 15 use map03Tiles;
        // any other id keeps the previous tileImages.
        switch (currentMapId) {
            case 5:
            case 6:
            case 7:
                tileImages = midlet.map04Tiles;
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 8:
            case 9:
            case 10:
                tileImages = midlet.map02Tiles;
                break;
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                tileImages = midlet.map03Tiles;
                break;
            default:
                break;
        }
    }

    /**
     * x is a row and y a column; out-of-range values are clamped to the edge, e.g. (-3, 20) on a
     * 10-by-15 map tests cell [0][14]. A cell is blocked at 6 or 35 to 40; an exception, such as a
     * null collisionMap, returns false.
     */
    public boolean isBlocked(int x, int y) {
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        if (x > mapRows - 1) {
            x = mapRows - 1;
        }
        if (y > mapCols - 1) {
            y = mapCols - 1;
        }

        try {
            if (collisionMap[x][y] == 6
                    || (collisionMap[x][y] >= 35 && collisionMap[x][y] <= 40)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            System.out.println("check collision map wrong happend");
            return false;
        }
    }
}
