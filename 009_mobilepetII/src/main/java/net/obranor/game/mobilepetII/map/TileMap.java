/*
 * Loads one numbered level from a bundled map resource into a fixed byte buffer and parses it into
 * a tile grid, a collision grid and a script grid, then draws the part of the map around a centre
 * point. loadLevel must run before paint, paintTile or isBlocked, since it builds the arrays they
 * index. The collision grid has several jobs: value 6 and values 36 to 67 block movement in
 * isBlocked, values from 10 up to maxItemIndex mark cells where paintTile draws a sprite or
 * battler and then sets back to 0, and values from 35 up pick scenery images in paintDecoration.
 * paint fixes the camera and the visible cell range, and paintAll reuses that range.
 */
package net.obranor.game.mobilepetII.map;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.obranor.game.mobilepetII.SpriteAnimator;
import net.obranor.game.mobilepetII.battle.Combat;
import net.obranor.game.mobilepetII.gameMidlet;
import net.obranor.game.mobilepetII.screen.GameScreen;

/**Function 1.将地图的tile数据读入，并以此为依据画出图形. 
 *                2.地图的移动及判断不能走的数据.
 *                3.对应的表情及物品在地图某个具体点的显示
 */
public class TileMap{
    GameScreen mygamecanvas;
    gameMidlet mygamemidlet;
    /**
     * Current level number, 1 to 18; loadLevel uses it minus one to index mapFiles, and the
     * painting code checks it to pick per-level images and rules.
     */
    public static byte levelId = -1;
    /**
     * Level whose bytes are now in mapData; when it equals levelId, loadLevel parses the buffer
     * again without reading the stream. A new instance starts with mapData null, which resets this
     * to -1 and forces a read.
     */
    private static byte loadedLevelId = -1;
    /** The size of the view. */
    private int viewHeight, viewWidth;
    /** The scrolling location within the map. */
    public int cameraX, cameraY;
    /** The list of images. */    
    public Image[] tileImages = null;
    public Image[] itemImages = null;       
    InputStream mapStream;
    /**
     * Fixed 2150-byte read buffer shared by every level; a longer file is cut off at 2150 bytes,
     * and a shorter one leaves the rest as zeros.
     */
    private byte[] mapData = null;
    private static final String[] mapFiles = {"/map/country.dat",
                                              "/map/plain1.dat",
                                              "/map/plain2.dat",
                                              "/map/plain3.dat",
                                              "/map/cave1.dat",
                                              "/map/cave2.dat",
                                              "/map/cave3.dat",
                                              "/map/cave4.dat",
                                              "/map/forest1.dat",
                                              "/map/forest2.dat",
                                              "/map/forest3.dat",
                                              "/map/forest4.dat",
                                              "/map/forest5.dat",
                                              "/map/tower1.dat",
                                              "/map/tower2.dat",
                                              "/map/tower3.dat",
                                              "/map/tower4.dat",
                                              "/map/tower5.dat"};

    /**
     * Inclusive cell range drawn by the last paint call, clamped to the map's far edges; paintAll
     * draws this same range again.
     */
    public int firstCol, firstRow, lastCol, lastRow;


    /** The width and height of map tiles. */
    public int tileWidth, tileHeight;
    /** The number of rows and columns in the map. */
    public int mapRows, mapCols;
    public int numTiles;
    /** The map data. */
    public byte[][] tiles;
    /**
     * Indexed [column][row], the reverse of tiles, which is [row][column]; loadLevel fills it and
     * paintTile clears sprite markers from it.
     */
    public byte[][] collision;
    /**
     * Each row is {id, col, row}; loadLevel writes id into collision at that cell, which is how
     * items reach the drawing and blocking checks.
     */
    public byte[][] items; //mapinfo={{id,col,row}...}
    /**
     * Column and row ranges are inclusive; loadLevel fills each rectangle of scriptMask with the
     * row's value.
     */
    public byte[][] scripts; // x1,x2,y1,y2,value
    public int lastTileId = -1;
    public int pendingCount = 0;
    private int maxItemIndex; // highest collision value that marks a sprite
    public static boolean debugMode = false;
    public byte[][] spriteCells; // cells blocked with blockTile
    public byte itemCount;
    public byte itemCols;
    public byte itemRows;
    public byte scriptCols;
    public byte scriptCount;
    public byte spriteCount;
    public byte spriteCols;
    public byte hasMarkers;
    public byte blockTile;
    public int markerCount;    
    public byte layerCount;
    public byte headerTag;
    public byte extraLayer[][];
    public byte spareLayer[][];
    public byte scriptMask[][];
    public byte overlay[][];
    
    public TileMap(){           
        
    }
    
    /**
     * Sets the fixed 176 by 208 view and the tile size; the rows and cols arguments are not
     * stored, because loadLevel takes the map size from the file.
     */
    public TileMap(gameMidlet mymidlet, GameScreen mygamecanvas, int aTileWidth, int aTileHeight, int rows, int cols) {        
        this();
        this.mygamemidlet = mymidlet;
        this.mygamecanvas = mygamecanvas;
        cameraX = 0;
        cameraY = 0;
        tileWidth = aTileWidth;
        tileHeight = aTileHeight;
        viewWidth = 176;
        viewHeight = 208;
    }
    
    /**
     * Reads and parses map file lev, which must be 1 to 18. It rebuilds tiles, collision and
     * scriptMask, and on levels other than 1 it builds items when the file has more than one
     * layer. Later stamps overwrite earlier ones: level 1 water-style tiles, then the extra block
     * list, then sprite cells, then items, so an item on a blocked cell keeps its item id. Any
     * parse error is printed and leaves whatever arrays were already built.
     */
    public void loadLevel(int lev) {   
        tiles=null;
        items=null;
        levelId = (byte) lev;
        selectTileImages();
        
        System.out.println("lev is " + lev);
        System.out.println("levelplace[lev - 1] is " + mapFiles[lev - 1]);
    
        // The stream is opened on every call, even when the cached buffer will be reused, so the
        // finally block can close it.
        mapStream = this.getClass().getResourceAsStream(mapFiles[lev-1]);
        if (mapData == null) {
            mapData = new byte[2150];
            loadedLevelId = -1;
        }
        try {
            // Empty the whole thing
                if (loadedLevelId != levelId) {
                    // Zero the buffer first so bytes past the end of a short file read as 0 and do
                    // not keep values from the previous level.
                    for (int i=0; i<mapData.length; i++) {
                        mapData[i] = 0;
                    }
                    // Read file
                    int filled = 0, n;
                    // read may return fewer bytes than asked for, so keep reading until the buffer
                    // is full or read returns 0 or -1 at the end of the stream.
                    while (filled < mapData.length
                            && (n = mapStream.read(mapData, filled, mapData.length - filled)) > 0) {
                        filled += n;
                    }

                }
                if (levelId != loadedLevelId) {                                                                          
                        loadedLevelId = levelId;
                }
                // The header is four signed bytes: a tag, the column count, the row count and a
                // layer count. A map of 30 columns by 20 rows then takes the next 600 bytes as
                // tile ids in row-major order.
                int cursor = 0;
                headerTag = mapData[cursor++];
                mapCols = mapData[cursor++];                                
                mapRows = mapData[cursor++];                
                layerCount =  mapData[cursor++];
                // Allocating fresh arrays clears all collision and script data from the previous
                // level.
                tiles = new byte[mapRows][mapCols];
                collision = new byte[mapCols][mapRows];
                scriptMask = new byte[mapCols][mapRows];
                for (int i=0; i<mapRows; i++ ) {
                    for (int j=0; j<mapCols; j++) {
                        tiles[i][j] = mapData[cursor++];
                        // On level 1 only, tile ids 4, 5 and 25 mark their cell with 6, the plain
                        // blocking value in isBlocked.
                        if (lev == 1 && (tiles[i][j] == 4
                          || tiles[i][j] == 5 || tiles[i][j] == 25)) {
                            collision[j][i] = 6;
                        }                        
                    }                   
                }                       
                // With a layer count of 1 there is no item block, so items stays null and the item
                // stamping below is skipped.
                if (layerCount != 1) {                           
                    itemCount = mapData[cursor++];                    
                    itemRows = mapData[cursor++];
                    itemCols = mapData[cursor++];                    
                    items = new byte[itemRows][itemCols];
                    for (int i=0; i<itemRows; i++ ) {
                        for (int j=0; j<itemCols; j++) {
                            items[i][j] = mapData[cursor++];                            
                        }
                    }                   
                }
                // Script rows follow; with scriptCols of 5, two scripts take 10 bytes after these
                // two count bytes.
                scriptCount =  mapData[cursor++];
                scriptCols = mapData[cursor++];                                                      
                scripts = new byte[scriptCount][scriptCols];
                for (int i=0; i<scriptCount; i++ ) {
                    for (int j=0; j<scriptCols; j++) {
                        scripts[i][j] = mapData[cursor++];                        
                    }
                }     
                // One flag byte and one skipped byte; blockTile is present only when the flag is
                // 1. Otherwise blockTile keeps its value from an earlier load, or 0 on a new
                // instance.
                hasMarkers = mapData[cursor++];
                // this byte is not used
                cursor++;
                if (hasMarkers == 1) {
                    blockTile = mapData[cursor++];
                }
                // Sprite cells come column count first, then row count, the reverse of the other
                // blocks; each row starts with {col, row}.
                spriteCols = mapData[cursor++];   
                spriteCount = mapData[cursor++];    
                System.out.println("numsnowalkinfo is " + spriteCount);
                spriteCells = new byte[spriteCount][spriteCols];
                for (int i=0; i<spriteCount; i++ ) {
                    for (int j=0; j<spriteCols; j++) {
                        spriteCells[i][j] = mapData[cursor++];                        
                    }
                }    
                // Levels 5 to 8 and 11 carry one more list of cells in the same row width, and
                // each listed cell is set to blockTile.
                if(lev == 11 || (lev >=5 && lev <=8)){
                byte numsnowalkinfo = mapData[cursor++];
                System.out.println("numsnowalkinfo2 is " + numsnowalkinfo);
                byte[][] snowalkinfo = new byte[numsnowalkinfo][spriteCols];
                for (int i=0; i<numsnowalkinfo; i++ ) {
                    for (int j=0; j<spriteCols; j++) {
                        snowalkinfo[i][j] = mapData[cursor++];                        
                    }
                }    
                for(int i = 0;i < numsnowalkinfo ; i++){
                    collision[snowalkinfo[i][0]][snowalkinfo[i][1]] = (byte)blockTile; 
                }
                }
                System.out.println("...... mask reblock info");
                System.out.println("currentlevelmask length is " + collision.length);
                System.out.println("currentlevelmask[0] length is " + collision[0].length);                    
                // Each sprite cell gets blockTile, so a cell pair (3, 7) sets collision[3][7].
                if (collision != null) {                            
                      for (int i = 0; i< spriteCount; i++){                                   
                          collision[spriteCells[i][0]][spriteCells[i][1]] = blockTile;
                      }                             
                } 
                System.out.println("..... items info");                
                // Items go last, so an item id replaces any blockTile on the same cell.
                if (items != null) {                        
                        for (int i = 0; i< items.length; i++){                                                                
                                 collision[items[i][1]][items[i][2]] = items[i][0];
                        }                             
                } 
                System.out.println("..... scriptinfox");
                if (scripts != null) {
                    for (int i = 0; i< scriptCount; i++){                                                                
                                // A script row {3, 5, 2, 2, 90} sets scriptMask at (3,2), (4,2)
                                // and (5,2) to 90; if x1 is greater than x2, nothing is filled.
                                for (int j = scripts[i][0]; j <= scripts[i][1]; j++){                                                                
                                        for (int k = scripts[i][2]; k <= scripts[i][3]; k++){
                                            scriptMask[j][k] = scripts[i][4];
                                        }
                                }
                    }
                }
            } catch (Exception e) {
                System.out.println("Load map data wrong");
                e.printStackTrace();
            } finally {
                try {
                    mapStream.close();
                } catch (Exception e) {
                    System.out.println("Unable to close input stream" + e);
                }        
            }
        // The sprite cell rows are needed only while stamping collision, so they are released
        // before the garbage collector runs.
        spriteCells = null;
        System.gc();
        try {
            Thread.sleep(50);
        } catch (InterruptedException ex) {
        }   
    }
    /**
     * Picks the tile image set by levelId; levels outside 1 to 18 leave tileImages as it was.
     */
    private void selectTileImages() { // 根據關卡編號選擇對應的 tile 圖像
    switch (levelId) {
        // 第一組關卡（MIN 1 ~ 4, 9 ~ 13）使用 tile set A
        case 1:
        case 2:
        case 3:
        case 4:        
            tileImages = mygamemidlet.mapTilesA;
            break;
        // 第二組（MIN 5 ~ 8）
        case 5:
        case 6:
        case 7:
        case 8:            
            tileImages = mygamemidlet.mapTilesC;
            break; 
        // 第三組（MIN 9 ~ 13）
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:            
            tileImages = mygamemidlet.mapTilesA;
            break;
          // 第四組（MIN 14 ~ 18）
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:           
            tileImages = mygamemidlet.mapTilesB;
        break;       
    }    
}

        // collision[x , y]
    public boolean isBlocked(int x, int y) {
        // Coordinates are clamped to the map edge, so a query at x = -3 checks column 0; a walk
        // off the map then depends on the edge cell.
        if (x < 0) x = 0;
        if (y < 0) y = 0;
        if (x > mapCols - 1) x = mapCols - 1;
        if (y > mapRows - 1) y = mapRows - 1;
        try {
            // Blocked cells are value 6 and values 36 to 67, the second range being scenery
            // stamped from item data. Sprite markers from 10 upward and value 35 do not block.
            if ((collision[x][y] == 6 || (collision[x][y] >= 36 && collision[x][y] <= 67))) return true;
            else return false;
        } catch (Exception ex) {
            System.out.println("check collision map wrong happend");
            // An out-of-range index or a null grid before the first load reports the cell as open
            // instead of failing.
            return false;
        }
    }
    
    
    /**
     * Centres a 176 by 208 view on the given point, clamps it to the map, and draws every cell in
     * the visible range plus a margin.
     */
    public void paint(Graphics g, int aCenterX, int aCenterY) {
        /* Center the camera on the supplied coordinates. */
        cameraX = aCenterX - viewWidth/2;
        cameraY = aCenterY - viewHeight/2;
        
        /* Make sure the camera doesn't show stuff off the map. */
        if (cameraX < 0) cameraX = 0;
        if (cameraY < 0) cameraY = 0;
        // With 16-pixel tiles and 30 columns the map is 480 wide, so a centre x of 470 gives 382,
        // which is clamped here to 480 - 176 = 304. The low clamp runs first, so a map narrower
        // than the view ends with a negative camera.
        if (cameraX >= tileWidth*mapCols - viewWidth) cameraX = tileWidth*mapCols - viewWidth;
        if (cameraY > tileHeight*mapRows - viewHeight) cameraY = tileHeight*mapRows - viewHeight;
        
        /* Calculate the map tiles that need to be drawn. */
        firstCol = cameraX / tileWidth;
        firstRow = cameraY / tileHeight;
        // Five cells of margin are added past the view, so images anchored outside their own cell
        // still get drawn. With cameraX 304 the range runs from 304/16 = 19 to 19 + 11 + 5 = 35,
        // then is clamped to 29 below.
        lastCol = firstCol + viewWidth/tileWidth + 5;
        lastRow = firstRow + viewHeight/tileHeight + 5;
        if (lastCol >= mapCols) lastCol = mapCols - 1;
        if (lastRow >= mapRows) lastRow = mapRows - 1;
        g.setColor(0xffffff);
        for (int y=firstRow; y <= lastRow; y++) {
            for (int x=firstCol; x <= lastCol; x++) {
                // Each tile is wrapped on its own, so one failing cell is printed and the rest of
                // the frame still draws.
                try {
                    paintTile(g, x, y);
                } catch(Exception e) {
                    System.out.println("paintTile wrong");
                    e.printStackTrace();
                }
                
            }
        }        
    }
    
    /**
     * Draws the range from the last paint again without moving the camera; an exception in any
     * cell stops the loop.
     */
    public void paintAll(Graphics g) {
        for (int y=firstRow; y <= lastRow; y++) {
            for (int x=firstCol; x <= lastCol; x++) {
                paintTile(g, x, y);
            }
        }
    }
    
    /**
     * Draws one cell in row-major order with the other cells, so a sprite or decoration drawn here
     * is covered by tiles of later rows that overlap it.
     */
    public void paintTile(Graphics g, int x, int y) {
       // Guards cells left of or above the map, which occur when the camera is negative on a map
       // smaller than the view. Tile bytes are 1-based: value 1 draws tileImages[0].
       if(x<0||y<0) return;
        /* Paint the basic map. */
       g.drawImage(tileImages[tiles[y][x]-1], x*tileWidth-cameraX, y*tileHeight-cameraY, Graphics.TOP|Graphics.LEFT);
       
       // In state 107 only codes 10 and 11 are sprite markers, meaning battlers 0 and 1. In other
       // states the range is one code per entry of sprites, so 4 sprites give codes 10 to 13.
       if(mygamecanvas.state == 107){
           maxItemIndex = 11;
       }
       else if(!(mygamecanvas.state == 100 ||  mygamecanvas.state == 109)){
          maxItemIndex = 10 + mygamecanvas.sprites.length - 1;                    
       }
       // States 100 and 109 draw no sprites; their markers stay in the grid and paintDecoration
       // ignores codes below 35.
       if(!(mygamecanvas.state == 100 ||  mygamecanvas.state == 109)){
            // collision values from 10 up mark the cell a sprite stands on
            if(collision[x][y] >= 10 && collision[x][y] <= maxItemIndex){
                // The marker value minus 10 is the sprite index, so code 12 draws entry 2.
                int checkNo = collision[x][y] - 10;
                if(mygamecanvas.state == 107){
                   // A battler of type 22 or higher first gets failImage centred on its position,
                   // under the battler image.
                   if(mygamecanvas.battlers[checkNo].type >= 22){
                       g.drawImage(mygamemidlet.failImage, mygamecanvas.battlers[checkNo].posX - cameraX, mygamecanvas.battlers[checkNo].posY - cameraY, Graphics.HCENTER | Graphics.VCENTER);
                   }
                 mygamecanvas.battlers[checkNo].draw(g, mygamecanvas.directGraphics, mygamecanvas.battlers[checkNo].shiftX - cameraX, mygamecanvas.battlers[checkNo].shiftY - cameraY,DirectGraphics.FLIP_HORIZONTAL);
                 // A set gate flag plays the effect animation at a fixed offset of 15 left and 25
                 // up. The flag is cleared and the animation reset when advanceFrame returns true.
                 if(mygamecanvas.battlers[checkNo].gate){
                            int posx = mygamecanvas.battlers[checkNo].posX - 15 - cameraX;
                            int posy = mygamecanvas.battlers[checkNo].posY - 25 - cameraY;
                            SpriteAnimator.drawAnimation(mygamecanvas.battlers[checkNo],g,mygamemidlet.effectImages,posx,posy,SpriteAnimator.reverseFrameOrder,20,20);
                            if(SpriteAnimator.advanceFrame(mygamecanvas.battlers[checkNo])){
                                mygamecanvas.battlers[checkNo].gate = false;
                                SpriteAnimator.restartAnimation(mygamecanvas.battlers[checkNo]);
                            }                                                 
                        } 
                        else if(mygamecanvas.battlers[checkNo].active){
                            // An active battler plays the lImages animation, anchored
                            // bottom-centre at its position, inside the full view clip.
                            int posx = mygamecanvas.battlers[checkNo].posX - cameraX;
                            int posy = mygamecanvas.battlers[checkNo].posY - cameraY;
                            g.setClip(0,0,viewWidth,viewHeight);
                            SpriteAnimator.drawAnimation(mygamecanvas.battlers[checkNo],g,mygamemidlet.lImages,posx,posy,
                                    SpriteAnimator.frameOrder,200,Graphics.BOTTOM | Graphics.HCENTER);
                            if(SpriteAnimator.advanceFrame(mygamecanvas.battlers[checkNo])){
                                Combat.battleOver = false;
                                mygamecanvas.battlers[checkNo].active = false;
                                // When the animation ends, priority drops by the partner's
                                // jumpCount plus 5, with a floor of 0: priority 12 with jumpCount
                                // 3 becomes 4, and 6 with jumpCount 3 becomes 0.
                                mygamecanvas.battlers[checkNo].priority -= mygamecanvas.battlers[checkNo].partner.jumpCount + 5;
                                if(mygamecanvas.battlers[checkNo].priority < 0){
                                    mygamecanvas.battlers[checkNo].priority = 0;
                                }
                                SpriteAnimator.restartAnimation(mygamecanvas.battlers[checkNo]);
                            }                                            
                       }
                       else if(mygamecanvas.battlers[checkNo].interactable){
                           // Same handling as the active case but with eImages, clearing
                           // interactable, and leaving Combat.battleOver unchanged.
                           int posx = mygamecanvas.battlers[checkNo].posX - cameraX;
                            int posy = mygamecanvas.battlers[checkNo].posY - cameraY;
                            g.setClip(0,0,viewWidth,viewHeight);
                            SpriteAnimator.drawAnimation(mygamecanvas.battlers[checkNo],g,mygamemidlet.eImages,posx,posy,
                                    SpriteAnimator.frameOrder,200,Graphics.BOTTOM | Graphics.HCENTER);
                            if(SpriteAnimator.advanceFrame(mygamecanvas.battlers[checkNo])){                                
                                mygamecanvas.battlers[checkNo].interactable = false;
                                mygamecanvas.battlers[checkNo].priority -= mygamecanvas.battlers[checkNo].partner.jumpCount + 5;
                                if(mygamecanvas.battlers[checkNo].priority < 0){
                                    mygamecanvas.battlers[checkNo].priority = 0;
                                }
                                SpriteAnimator.restartAnimation(mygamecanvas.battlers[checkNo]);
                             }
                           
                       }
                }
                else{
                    // On level 5 a type-20 sprite also gets failImage, as do types 22 and higher
                    // on every level.
                    if (mygamecanvas.sprites[checkNo].type >= 22 || (levelId == 5 && mygamecanvas.sprites[checkNo].type == 20)) {
                        g.drawImage(mygamemidlet.failImage, mygamecanvas.sprites[checkNo].posX - cameraX, mygamecanvas.sprites[checkNo].posY - cameraY, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    mygamecanvas.sprites[checkNo].draw(g, mygamecanvas.directGraphics, mygamecanvas.sprites[checkNo].shiftX - cameraX, mygamecanvas.sprites[checkNo].shiftY - cameraY,DirectGraphics.FLIP_HORIZONTAL);
                    
                }
                // Sprite drawing may leave a narrower clip, so the full view clip is restored
                // before the next cell.
                g.setClip(0,0,viewWidth,viewHeight);
                // The marker is cleared once drawn, so a sprite shows again only if its marker is
                // written back before the next paint. The decoration check that follows then sees
                // 0 for this cell.
                collision[x][y] = 0;
            }
       }
       // Decorations draw after the sprite, so scenery on this cell covers it.
       paintDecoration(g, x, y, mygamecanvas.directGraphics);
    }

    /** Draws the scenery object stored in the collision map at the given cell. */
    private void paintDecoration(Graphics g, int x, int y, DirectGraphics dg) {
    // Codes 35 and up on levels 1 to 4 and 9 to 13 choose an image and a corner of the cell to
    // anchor it to. Codes with no case, such as 37, draw nothing.
    if (collision[x][y] >= 35 && (levelId == 1 || levelId == 2 || levelId == 3 || levelId == 4 || 
            levelId == 9 || levelId == 10 ||  levelId == 11 ||  levelId == 12 ||  levelId == 13)){    
                switch (collision[x][y]) {
                case 35:
                    // Bottom-right anchor at the cell's bottom-right corner, so the image grows up
                    // and left from this cell across neighbouring cells.
                    g.drawImage(mygamemidlet.iaImage, (x + 1) * tileWidth - cameraX, (y + 1) * tileHeight - cameraY, Graphics.BOTTOM | Graphics.RIGHT);
                    break; 
                case 36:
                    // Bottom-left anchor at the cell's bottom-left corner, so the image extends up
                    // and to the right.
                    g.drawImage(mygamemidlet.iaImage, x * tileWidth - cameraX, (y + 1) * tileHeight - cameraY, Graphics.BOTTOM | Graphics.LEFT);
                    break;
                case 38:
                    // Top-right anchor at the cell's top-right corner, so the image hangs down and
                    // left.
                    g.drawImage(mygamemidlet.iaImage, (x + 1) * tileWidth - cameraX, y * tileHeight - cameraY, Graphics.TOP | Graphics.RIGHT);
                    break;
                case 39:
                    g.drawImage(mygamemidlet.ibImage, (x + 1) * tileWidth - cameraX, (y + 1) * tileHeight - cameraY, Graphics.BOTTOM | Graphics.RIGHT);
                    break; 
                case 40:
                    g.drawImage(mygamemidlet.ibImage, x * tileWidth - cameraX, (y + 1) * tileHeight - cameraY, Graphics.BOTTOM | Graphics.LEFT);
                    break;               
                case 43:
                    g.drawImage(mygamemidlet.icImage, (x + 1) * tileWidth - cameraX, (y + 1) * tileHeight - cameraY, Graphics.BOTTOM | Graphics.RIGHT);
                    break;
                case 44:
                    g.drawImage(mygamemidlet.icImage, x * tileWidth - cameraX, (y + 1) * tileHeight - cameraY, Graphics.BOTTOM | Graphics.LEFT);
                    break;
                case 45:
                    g.drawImage(mygamemidlet.icImage, x * tileWidth - cameraX, y * tileHeight - cameraY, Graphics.TOP | Graphics.LEFT);
                    break;
                case 46:
                    g.drawImage(mygamemidlet.icImage, (x + 1) * tileWidth - cameraX, y * tileHeight - cameraY, Graphics.TOP | Graphics.RIGHT);
                    break;              
                case 47:
                    g.drawImage(mygamemidlet.idImage, (x + 1) * tileWidth - cameraX, (y + 1) * tileHeight - cameraY, Graphics.BOTTOM | Graphics.RIGHT);
                    break;
                case 48:
                    g.drawImage(mygamemidlet.idImage, x * tileWidth - cameraX, (y + 1) * tileHeight - cameraY, Graphics.BOTTOM | Graphics.LEFT);
                    break;                                
                case 49:
                    g.drawImage(mygamemidlet.ieImage, (x + 1) * tileWidth - cameraX, (y + 1) * tileHeight - cameraY, Graphics.BOTTOM | Graphics.RIGHT);
                    break; 
                case 50:
                    g.drawImage(mygamemidlet.ifImage, (x + 1) * tileWidth - cameraX, (y + 1) * tileHeight - cameraY, Graphics.BOTTOM | Graphics.RIGHT);
                    break;                    
                case 52:
                    g.drawImage(mygamemidlet.igImage, (x + 1) * tileWidth - cameraX, (y + 1) * tileHeight - cameraY, Graphics.BOTTOM | Graphics.RIGHT);
                    break;                
                case 53:
                    g.drawImage(mygamemidlet.ihImage, (x + 1) * tileWidth - cameraX, (y + 1) * tileHeight - cameraY, Graphics.BOTTOM | Graphics.RIGHT);
                    break; 
                case 54:
                    g.drawImage(mygamemidlet.ihImage, x * tileWidth - cameraX, (y + 1) * tileHeight - cameraY, Graphics.BOTTOM | Graphics.LEFT);
                    break;  
                case 55:
                    g.drawImage(mygamemidlet.iiImage, (x + 1) * tileWidth - cameraX, (y + 1) * tileHeight - cameraY, Graphics.BOTTOM | Graphics.RIGHT);                
                    break;
                case 56:
                    g.drawImage(mygamemidlet.ijImage, (x + 1) * tileWidth - cameraX, (y + 1) * tileHeight - cameraY, Graphics.BOTTOM | Graphics.RIGHT);                
                    break;      
                    }
            }
            else if (collision[x][y] >= 66 && levelId >= 5 && levelId <= 8) {
                // On levels 5 to 8 only codes 66 and 67 draw, both anchored at the cell's
                // bottom-right corner.
                switch (collision[x][y]) {                    
                    case 66:
                        g.drawImage(mygamemidlet.hudImageA, (x + 1) * tileWidth - cameraX, (y + 1) * tileHeight - cameraY, Graphics.BOTTOM | Graphics.RIGHT);
                        break; 
                    case 67:
                        g.drawImage(mygamemidlet.hudImageB, (x + 1) * tileWidth - cameraX, (y + 1) * tileHeight - cameraY, Graphics.BOTTOM | Graphics.RIGHT);
                        break;                                       
                    }
                
            }else if(levelId >= 14 && levelId <= 18 && collision[x][y] >= 50){         
            // On levels 14 to 18, codes from 50 up are checked, but only 57 to 65 draw.
            switch(collision[x][y]){
                case 57: 
                   // The clip is one image in size and ends at the cell's bottom-right corner, so
                   // the mirrored copy drawn next fills exactly that box.
                   g.setClip((x + 1) * tileWidth - mygamemidlet.keyImageC.getWidth() - cameraX, (y + 1) * tileHeight - mygamemidlet.keyImageC.getHeight() - cameraY, mygamemidlet.keyImageC.getWidth(), mygamemidlet.keyImageC.getHeight());
                   g.clipRect((x + 1) * tileWidth - mygamemidlet.keyImageC.getWidth() - cameraX, (y + 1) * tileHeight - mygamemidlet.keyImageC.getHeight() - cameraY, mygamemidlet.keyImageC.getWidth(), mygamemidlet.keyImageC.getHeight());                   
                   DirectGraphics dgkey = DirectUtils.getDirectGraphics(g);                   
                   dgkey.drawImage(mygamemidlet.keyImageC, (x + 1) * tileWidth - cameraX, (y + 1) * tileHeight - cameraY, Graphics.BOTTOM | Graphics.RIGHT, DirectGraphics.FLIP_HORIZONTAL);
                   // The clip moves one image width further left and an unmirrored copy is drawn
                   // there, so the two copies form a pair two images wide that mirror each other.
                   g.setClip((x + 1) * tileWidth - mygamemidlet.keyImageC.getWidth() * 2 - cameraX, (y + 1) * tileHeight - mygamemidlet.keyImageC.getHeight() - cameraY, mygamemidlet.keyImageC.getWidth(), mygamemidlet.keyImageC.getHeight());
                    g.drawImage(mygamemidlet.keyImageC, (x + 1) * tileWidth - cameraX - mygamemidlet.keyImageC.getWidth(), (y + 1) * tileHeight - cameraY, Graphics.BOTTOM | Graphics.RIGHT);   
                    // The clip is put back to the full view so later cells are not cut off.
                    g.setClip(0, 0, viewWidth, viewHeight);
                    break;   
                case 58:                    
                   g.setClip((x + 1) * tileWidth - mygamemidlet.keyImageA.getWidth() - cameraX, (y + 1) * tileHeight - mygamemidlet.keyImageA.getHeight() - cameraY, mygamemidlet.keyImageA.getWidth(), mygamemidlet.keyImageA.getHeight());
                   g.clipRect((x + 1) * tileWidth - mygamemidlet.keyImageA.getWidth() - cameraX, (y + 1) * tileHeight - mygamemidlet.keyImageA.getHeight() - cameraY, mygamemidlet.keyImageA.getWidth(), mygamemidlet.keyImageA.getHeight());    
                   DirectGraphics dgkeya = DirectUtils.getDirectGraphics(g); 
                   dgkeya.drawImage(mygamemidlet.keyImageA, (x + 1) * tileWidth - cameraX, (y + 1) * tileHeight - cameraY, Graphics.BOTTOM | Graphics.RIGHT, DirectGraphics.FLIP_HORIZONTAL);
                   g.setClip((x + 1) * tileWidth - mygamemidlet.keyImageA.getWidth() * 2 - cameraX, (y + 1) * tileHeight - mygamemidlet.keyImageA.getHeight() - cameraY, mygamemidlet.keyImageA.getWidth(), mygamemidlet.keyImageA.getHeight());
                   g.drawImage(mygamemidlet.keyImageA, (x + 1) * tileWidth - mygamemidlet.keyImageA.getWidth() - cameraX, (y + 1) * tileHeight - cameraY, Graphics.BOTTOM | Graphics.RIGHT);   
                   g.setClip(0, 0, viewWidth, viewHeight);              
                    break;
                case 59: 
                    g.drawImage(mygamemidlet.hudImageC, (x + 1) * tileWidth - cameraX, (y + 1) * tileHeight - cameraY, Graphics.BOTTOM | Graphics.RIGHT);                                        
                    break;  
                case 60: 
                    g.drawImage(mygamemidlet.hudImageC, (x + 1) * tileWidth - cameraX, (y + 1) * tileHeight - cameraY, Graphics.BOTTOM | Graphics.RIGHT);     
                    // Two unmirrored copies side by side, the second shifted left by one image
                    // width.
                    g.drawImage(mygamemidlet.hudImageC, (x + 1) * tileWidth - cameraX - mygamemidlet.hudImageC.getWidth(), (y + 1) * tileHeight - cameraY, Graphics.BOTTOM | Graphics.RIGHT);   
                    break;
                    case 61:
                   g.setClip((x + 1) * tileWidth - mygamemidlet.keyImageB.getWidth() - cameraX, (y + 1) * tileHeight - mygamemidlet.keyImageB.getHeight() - cameraY, mygamemidlet.keyImageB.getWidth(), mygamemidlet.keyImageB.getHeight());
                   g.clipRect((x + 1) * tileWidth - mygamemidlet.keyImageB.getWidth() - cameraX, (y + 1) * tileHeight - mygamemidlet.keyImageB.getHeight() - cameraY, mygamemidlet.keyImageB.getWidth(), mygamemidlet.keyImageB.getHeight());    
                   DirectGraphics dgkeyb = DirectUtils.getDirectGraphics(g); 
                   dgkeyb.drawImage(mygamemidlet.keyImageB, (x + 1) * tileWidth - cameraX, (y + 1) * tileHeight - cameraY, Graphics.BOTTOM | Graphics.RIGHT, DirectGraphics.FLIP_HORIZONTAL);
                   g.setClip((x + 1) * tileWidth - mygamemidlet.keyImageB.getWidth() * 2 - cameraX, (y + 1) * tileHeight - mygamemidlet.keyImageB.getHeight() - cameraY, mygamemidlet.keyImageB.getWidth(), mygamemidlet.keyImageB.getHeight());
                   g.drawImage(mygamemidlet.keyImageB, (x + 1) * tileWidth - mygamemidlet.keyImageB.getWidth() - cameraX, (y + 1) * tileHeight - cameraY, Graphics.BOTTOM | Graphics.RIGHT);   
                   g.setClip(0, 0, viewWidth, viewHeight);            
                    break;      
                case 62:
                    // The keeper is anchored one row lower, at the bottom of the cell below, so it
                    // stands on the row under its marker.
                    g.drawImage(mygamemidlet.keeperImage, (x + 1) * tileWidth - cameraX, (y + 2) * tileHeight - cameraY, Graphics.BOTTOM | Graphics.RIGHT);                                                          
                   break;       
                  case 63:
                   // A mirrored keeper in the same place as code 62, clipped to its own box.
                   g.setClip((x + 1) * tileWidth - mygamemidlet.keeperImage.getWidth() - cameraX, (y + 2) * tileHeight - mygamemidlet.keeperImage.getHeight() - cameraY, mygamemidlet.keeperImage.getWidth(), mygamemidlet.keeperImage.getHeight());
                   g.clipRect((x + 1) * tileWidth - mygamemidlet.keeperImage.getWidth() - cameraX, (y + 2) * tileHeight - mygamemidlet.keeperImage.getHeight() - cameraY, mygamemidlet.keeperImage.getWidth(), mygamemidlet.keeperImage.getHeight());  
                   DirectGraphics dgkeeper = DirectUtils.getDirectGraphics(g); 
                   dgkeeper.drawImage(mygamemidlet.keeperImage, (x + 1) * tileWidth - cameraX, (y + 2) * tileHeight - cameraY, Graphics.BOTTOM | Graphics.RIGHT, DirectGraphics.FLIP_HORIZONTAL);                   
                   g.setClip(0, 0, viewWidth, viewHeight);            
                    break;   
                  case 64:
                   // A single mirrored key image with no unmirrored partner.
                   g.setClip((x + 1) * tileWidth - mygamemidlet.keyImageB.getWidth() - cameraX, (y + 1) * tileHeight - mygamemidlet.keyImageB.getHeight() - cameraY, mygamemidlet.keyImageB.getWidth(), mygamemidlet.keyImageB.getHeight());
                   g.clipRect((x + 1) * tileWidth - mygamemidlet.keyImageB.getWidth() - cameraX, (y + 1) * tileHeight - mygamemidlet.keyImageB.getHeight() - cameraY, mygamemidlet.keyImageB.getWidth(), mygamemidlet.keyImageB.getHeight());    
                   DirectGraphics dgkeyd = DirectUtils.getDirectGraphics(g); 
                   dgkeyd.drawImage(mygamemidlet.keyImageB, (x + 1) * tileWidth - cameraX, (y + 1) * tileHeight - cameraY, Graphics.BOTTOM | Graphics.RIGHT, DirectGraphics.FLIP_HORIZONTAL);
                   g.setClip(0, 0, viewWidth, viewHeight); 

                  break;     
                  case 65:
                  // Bottom-left anchor, so this key extends right from the cell instead of left.
                  g.drawImage(mygamemidlet.keyImageB, x * tileWidth - cameraX, (y + 1) * tileHeight - cameraY, Graphics.BOTTOM | Graphics.LEFT);    
            }
           
    }
        // On level 2 only, cells past column 26 and row 17 with script value 90 also draw
        // hudImageD, whatever their collision value.
        if(levelId == 2 && x > 26 && y > 17){
            if(scriptMask[x][y] == 90){
                g.drawImage(mygamemidlet.hudImageD, (x + 1) * tileWidth - cameraX, (y + 1) * tileHeight - cameraY, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }

}
