/*
 * Owns the static game map: it loads humans, fixities, tile sizes, images and the map array from
 * data streams into lookup tables, turns anchor cells into registered objects, and draws the map
 * each frame. Humans, fixities and tile sizes are kept in Hashtables keyed by Integer id; images
 * sit in two parallel arrays searched by id. processEvents walks the cell block after the map is
 * loaded, registers a copy of each anchor's prototype in ObjectRegistry and writes the copy's key
 * back into the cell, where drawCells and MapArray look it up. drawTiles must run before drawCells
 * because it sets layerOffset, the start of the cell block drawCells indexes.
 */
package net.obranor.game.actor2;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import net.obranor.game.chwar.core.ObjectRegistry;

public class MapManager {

	public static int screenWidth = 240;
	public static int screenHeight = 320;
    /**
     * Prototype tables filled by the load methods; processEvents registers the result of copy()
     * rather than these instances.
     */
    private static Hashtable fixities = new Hashtable();
    private static Hashtable humans = new Hashtable();
    private static Hashtable tiles = new Hashtable();
    /**
     * Parallel arrays: imageIds[i] is the id of images[i]; getImage searches imageIds.
     */
    private static Image[] images;
    private static int[] imageIds;
    /**
     * imageCount is the entry count of the latest loadImages stream; loadedImageCount is how many
     * leading entries later loadImages calls skip. loadMapArray overwrites both.
     */
    public static int imageCount = 1;
    public static int loadedImageCount = 0;
    private static MapArray mapArray = new MapArray();
    /**
     * Flat index where the cell block begins, set by drawTiles and read by drawCells.
     */
    private static int layerOffset = 0;
    /**
     * Painted by drawCells after all cells, at fixed screen points; only ids 31003 and 31002 are
     * drawn.
     */
    public static Sprite overlay = null;

	public MapManager() {
	}

	/**
	 * 获取地图数据数组
	 * @return 地图数据数组
	 */
    public static MapArray getMapArray() {
        return mapArray;
    }

	/**
	 * 从数据流加载人物配置
	 * @param dataInputStream 数据输入流
	 * @throws IOException IO异常
	 */
	public static void loadHumans(DataInputStream dataInputStream) throws IOException {
		// The read order below is the stream format; one field read out of order shifts every
		// later read.
		int humanCount = dataInputStream.readInt();
		for( int i=0; i<humanCount; i++ ) {
			Human human = new Human();
			human.setName( dataInputStream.readUTF() );
			human.setModelId( dataInputStream.readByte() );
			human.setId( dataInputStream.readInt() );
			human.setLevel( dataInputStream.readInt() );
			human.setTag( dataInputStream.readUTF() );
			human.setPlayer( dataInputStream.readBoolean() );
			human.setAttackDelay( dataInputStream.readInt() );
			human.setStartX( dataInputStream.readInt() );
			human.setAttack( dataInputStream.readInt() );
			human.setSpeed( dataInputStream.readInt() );
			human.setShowName( dataInputStream.readBoolean() );
			human.setPageName( dataInputStream.readUTF() );
			human.setRange( dataInputStream.readInt() );
			int groupCount = dataInputStream.readInt();
			human.initItems( groupCount );
			// 根据人物ID预设参数
			switch (human.getId()) {
				// These overrides replace the startX and attackDelay just read from the stream;
				// ids 21005 and 21006 keep the streamed attackDelay.
				case 21001:
					human.setStartX(800);
					human.setStepCount(40);
					human.setAttackInterval(10);
					human.setAttackDelay(200);
					break;
				case 21002:
				case 21003:
				case 21004:
					human.setStartX(2000);
					human.setStepCount(130);
					human.setAttackInterval(30);
					human.setAttackDelay(400);
					break;
				case 21005:
				case 21006:
					human.setStartX(800);
					human.setStepCount(85);
					human.setAttackInterval(25);
					break;
				default:
					break;
			}
			int[] itemIds = new int[groupCount];
			int[] values = new int[groupCount];
			// 非负值的分组只记录路线，否则读取其动作列表
			int lastI = 0;
			for( int j=0; j<groupCount; j++ ) {
				Group group = new Group();
				group.setSelectedIndex( dataInputStream.readInt() );
				int item = dataInputStream.readInt();
				// Non-negative item: the pair (selectedIndex, item) is saved and passed to
				// swapItems only after every group has been read and added.
				if( item >= 0 ) {
					itemIds[lastI] = group.getSelectedIndex();
					values[lastI] = item;
					lastI++;
				} else {
					int actions = dataInputStream.readInt();
					for( int k=0; k<actions; k++ ) {
						Action action = new Action();
						action.setSpeed( dataInputStream.readInt() );
						action.setName( dataInputStream.readUTF() );
						action.setFinished( dataInputStream.readBoolean() );
						action.setTargetX( dataInputStream.readInt() );
						action.setTargetY( dataInputStream.readInt() );
						action.setValue( dataInputStream.readInt() );
						action.setLoop( dataInputStream.readBoolean() );
						// Repeat count, wait and priority appear only for looping actions and the
						// sound name only when duration is 3; human actions end with a frame int
						// that fixity actions lack.
						if(action.isLoop()) {
							action.setRepeatCount( dataInputStream.readInt() );
							action.setWait( dataInputStream.readInt() );
							action.setPriority( dataInputStream.readInt() );
						}
						action.setDuration( dataInputStream.readInt() );
						if( action.getDuration() == 3 )
							action.setSound( dataInputStream.readUTF() );
						action.setFrame( dataInputStream.readInt() );
						group.add( action );
					}
					human.addItem( group );
				}
			}
			for( int j=0; j< lastI; j++ )
				human.swapItems( itemIds[j], values[j] );
			// A later human with the same id replaces the earlier entry.
			humans.put( new Integer(human.getId()), human);
		}
	}

	/**
	 * 从数据流加载物体配置
	 * @param dataInputStream 数据输入流
	 * @throws IOException IO异常
	 */
	public static void loadFixities(DataInputStream dataInputStream) throws IOException {
		int fixityCount = dataInputStream.readInt();
		for( int i=0; i<fixityCount; i++ ) {
			Sprite fixity = new Sprite();
			fixity.setSequence( dataInputStream.readUTF() );
			fixity.setModelId( dataInputStream.readByte() );
			fixity.setKind( dataInputStream.readInt() );
			fixity.setLabel( dataInputStream.readUTF() );
			int actions = dataInputStream.readInt();
			for( int j=0; j<actions; j++ ) {
				Action action = new Action();
				action.setSpeed( dataInputStream.readInt() );
				action.setName( dataInputStream.readUTF() );
				action.setFinished( dataInputStream.readBoolean() );
				action.setTargetX( dataInputStream.readInt() );
				action.setTargetY( dataInputStream.readInt() );
				action.setValue( dataInputStream.readInt() );
				action.setLoop( dataInputStream.readBoolean() );
				if( action.isLoop()) {
					action.setRepeatCount( dataInputStream.readInt() );
					action.setWait( dataInputStream.readInt() );
					action.setPriority( dataInputStream.readInt() );
				}
				action.setDuration( dataInputStream.readInt() );
				if( action.getDuration() == 3 )
					action.setSound( dataInputStream.readUTF() );
				fixity.addAction( action );
			}
			// Size comes from the tile table, so it is applied here only if loadTiles has already
			// run; getFixity sets the size again on each lookup.
			Offset tile = getTile( fixity.getId() );
			if( tile != null ) {
				fixity.setHeightTiles( tile.getY() );
				fixity.setWidthTiles( tile.getX() );
			}
			fixities.put( new Integer(fixity.getId()), fixity );
		}
	}

	/**
	 * 从数据流加载切片配置
	 * @param dataInputStream 数据输入流
	 * @throws IOException IO异常
	 */
	public static void loadTiles(DataInputStream dataInputStream) throws IOException {
		int offsets = dataInputStream.readInt();
		for( int i=0; i<offsets; i++ ) {
			Offset offset = new Offset();
			// Each entry is z, the id it sizes, then y and x in tiles; getFixity, getHuman and the
			// draw methods use y as the height and x as the width.
			offset.setZ( dataInputStream.readInt() );
			offset.setY( dataInputStream.readInt() );
			offset.setX( dataInputStream.readInt() );

			// Keyed by z, so a repeated z replaces the earlier entry.
			tiles.put( new Integer(offset.getZ()), offset );
		}
	}

	/**
	 * 从数据流加载图片
	 * @param dataInputStream 数据输入流
	 * @throws IOException IO异常
	 */
	public static void loadImages(DataInputStream dataInputStream) throws IOException {
		int imageCountNew = dataInputStream.readInt();
		// imageCount follows the newest stream even when smaller, while the arrays below only
		// grow, so entries past imageCount stay and getImage still finds them.
		imageCount = imageCountNew;
		// The arrays are sized on the first call and grown, keeping their entries, when a later
		// call lists more images.
		if (images == null || images.length < imageCount) {
			Image[] grownImages = new Image[imageCount];
			if (images != null)
				System.arraycopy(images, 0, grownImages, 0, images.length);
			images = grownImages;
		}
		if (imageIds == null || imageIds.length < imageCount) {
			int[] grownIds = new int[imageCount];
			if (imageIds != null)
				System.arraycopy(imageIds, 0, grownIds, 0, imageIds.length);
			imageIds = grownIds;
		}
		for( int i=0; i<imageCount; i++ ) {
			// 已加载过的图片只跳过其数据
			if (i < loadedImageCount) {
				dataInputStream.readInt();
				dataInputStream.readUTF();
				continue;
			}
			int nextIdOrPos = dataInputStream.readInt();
			// Image.createImage(String) loads a named resource and throws IOException if it cannot
			// be read, which leaves the remaining entries unread.
			Image image = Image.createImage( dataInputStream.readUTF() );
			images[i] = image;
			imageIds[i] = nextIdOrPos;
			loadedImageCount++;
		}
	}

	/**
	 * Linear search of imageIds returning the first matching image or null; imageIds starts null,
	 * so loadImages must have run.
	 */
	public static Image getImage(int descIndex) {
		for (int i = 0; i < imageIds.length; i++) {
			if (imageIds[i] == descIndex) {
				return images[i];
			}
		}
		return null;
	}

	/**
	 * 获取一个物体
	 * @param descIndex 哈希对应索引
	 * @return 物体
	 */
	public static Sprite getFixity(int descIndex) {
        // Returns the stored prototype itself after setting its size from the tile with the same
        // z; processEvents copies it before registering.
        Object object = fixities.get( new Integer(descIndex) );
        if( object == null )
            return null;
        Sprite fixity = (Sprite) object;
		Enumeration enumeration = tiles.elements();
		while( enumeration.hasMoreElements() ) {
			Offset offset = (Offset) enumeration.nextElement();
			if( offset.getZ() == descIndex ) {
				fixity.setHeightTiles( offset.getY() );
				fixity.setWidthTiles( offset.getX() );
			}
		}
		return fixity;
	}

	/**
	 * 获取一个切片
	 * @param hashCode 哈希对应索引
	 * @return 切片
	 */
	public static Offset getTile(int hashCode) {
		return (Offset) tiles.get( new Integer(hashCode) );
	}

	/**
	 * 获取一个人物
	 * @param hashCode 哈希对应索引
	 * @return 人物
	 */
	public static Human getHuman(int hashCode) {
		// Like getFixity, returns the stored instance after setting its height and width from the
		// matching tile.
		Human human = (Human) humans.get( new Integer(hashCode) );
		Enumeration enumeration = tiles.elements();
		while( enumeration.hasMoreElements() ) {
			Offset offset = (Offset) enumeration.nextElement();
			if( offset.getZ() == hashCode ) {
				human.setHeight( offset.getY() );
				human.setWidth( offset.getX() );
			}
		}
		return human;
	}

    /**
     * Reads an int count, then that many ints, and hands them to MapArray.load; a short stream
     * ends in EOFException, an IOException, which is printed and reported as false.
     */
    public static boolean loadMapArray(DataInputStream dataInputStream) {
		int cntFile = 0;
		try {
			cntFile = dataInputStream.readInt();
			int[] datas = new int[cntFile];
			// Also resets the image counters: imageCount becomes count + 1 and loadedImageCount
			// ends equal to count, so a following loadImages skips that many leading entries.
			imageCount = cntFile + 1;
			loadedImageCount = 0;
			for (int i = 0; i < cntFile; i++) {
				datas[i] = dataInputStream.readInt();
				loadedImageCount++;
			}
			mapArray.load(datas);
			return true;
		} catch (IOException e) {
		    e.printStackTrace();
			return false;
		}
	}

	private static void sleep( long milliSecond ) {
		try {
			Thread.currentThread().sleep( milliSecond );
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 将人放到地图数据上
	 * @param human 人
	 */
	public static void placeHuman(Human human) {
		// place the unit with parts on the game map
		mapArray.placeUnitParts(
				human.getId(),
				human.getSpriteId(),
				MapArray.LAYER_UNIT.byteValue(),
				human.getPosition(),
				human.getHeight(),
				human.getWidth());
	}

	/**
	 * 处理事件：数据层——>地图层
	 * @return 处理了返回true
	 */
	public static boolean processEvents() {
		boolean b = false;
		int index = 0;

		// Starts at the cell block and reads three ints per cell in the order the loops visit
		// cells, so after the reads i - 1 is the cell's slot 2, the registry key.
		int i = mapArray.getTileCount() + mapArray.getHeaderSize();
		Human lastHuman = null;
		Sprite lastFixity = null;

		for (int x = 0; x < mapArray.getColumns(); x++) {
			for (int y = 0; y < mapArray.getRows(); y++) {
				index = mapArray.valueAt(i++);
				int objectType = mapArray.valueAt(i++);
				int direction = mapArray.valueAt(i++);

				// A unit anchor whose key slot is still 0 has not been registered; once its key is
				// written, later calls skip it.
				if(index > 0 &&
						objectType == MapArray.LAYER_UNIT.intValue() &&
						direction == 0) {
					Offset tile = getTile(index);
					Human human = getHuman(index);
					TileCoord coord = new TileCoord(x, y);
					human.setPosition(coord);
					human.setTargetPosition(coord);
					human.setWidth( tile.getX() );
					human.setHeight( tile.getY() );
                    // A copy of the prototype is registered; its sprite id becomes the cell's key,
                    // which drawCells and MapArray.placeOccupant pass to ObjectRegistry.findHuman.
                    lastHuman = human.copy();
					mapArray.setValue(i - 1, lastHuman.getSpriteId());
					if( lastHuman.isPlayer() )
        				ObjectRegistry.addPlayer(lastHuman);
        			else
        				ObjectRegistry.addHuman(lastHuman);
					// Only unit anchors set the result; registering fixities leaves it false.
					b = true;
				}
				else if (index == -1 &&
						 objectType == MapArray.LAYER_UNIT.intValue() &&
						 lastHuman != null) {
					// Part cells take the key of the most recent unit anchor in scan order;
					// placeUnitParts puts the anchor at the footprint's first scanned cell, but if
					// another unit's anchor is scanned in between, later parts take that unit's
					// key.
					mapArray.setValue(i - 1, lastHuman.getSpriteId());
				}
				else if (index > 0 &&
						objectType == MapArray.LAYER_FIXITY.intValue() &&
						direction == 0) {

					Offset tile = getTile(index);
					Sprite fixity = getFixity(index);
					fixity.setPosition(new TileCoord(x, y));
					fixity.setWidthTiles( tile.getX() );
					fixity.setHeightTiles( tile.getY() );
            		lastFixity = fixity.copy();
					ObjectRegistry.addFixity(lastFixity);
            		
					// Fixities use getKey() as the cell key, matched by ObjectRegistry.findFixity
					// in drawCells and MapArray.placeOccupant.
					mapArray.setValue(i - 1, lastFixity.getKey());
				}
				else if (index == -1 &&
						 objectType == MapArray.LAYER_FIXITY.intValue() &&
						 lastFixity != null) {
					mapArray.setValue(i - 1, lastFixity.getKey());
				}

			}
		}
		return b;
	}
    
	/**
	 * 绘制切片
	 * @param g 图形绘制区对象
	 * @param offsetX 绘制偏移X坐标
	 * @param offsetY 绘制偏移Y坐标
	 */
    public static void drawTiles(Graphics g, int offsetX, int offsetY) {
		int j = 0;
		// 第一个值为背景图编号，按其切片尺寸平铺整张地图
		int imageIndex = mapArray.valueAt(j++);
        if(imageIndex > 0) {
    		Offset tile = getTile(imageIndex);
    		// The background steps by the tile's y over the first index and by its x over the
    		// second, so each copy covers one footprint; the header id must have a tile entry.
    		for (int x = 0; x < mapArray.getColumns(); x += tile.getY()) {
    			for (int y = 0; y < mapArray.getRows(); y += tile.getX()) {
    				Image imageTile = getImage(imageIndex);
    				if(imageTile != null) {
    					int srcX = tile.getX() * TileCoord.getTileWidth();
    					int srcY = tile.getY() * TileCoord.getTileHeight();
    					// Centres the image over its footprint and aligns its bottom with the
    					// footprint's bottom: with 16-pixel tiles, tile x = 2 and a 48-pixel-wide
    					// image, srcX = 32 and imageXCenter = 24 - 16 = 8, so the image starts 8
    					// pixels left of the cell; anchor 0 is treated as TOP | LEFT.
    					int imageXCenter = (imageTile.getWidth()/2) - (srcX/2);
    					int imageYBottom = imageTile.getHeight() - srcY;
    					g.drawImage( imageTile,
    							y * TileCoord.getTileWidth() - imageXCenter + offsetX,
    							x * TileCoord.getTileHeight() - imageYBottom + offsetY,
    							0);
    				}
    			}
    		}
        }

        // drawLayer returns the index just past the tile layer, 1 + tileCount, which is where the
        // cell block starts.
        layerOffset = drawLayer( g, j, offsetX, offsetY );
    }
    
    /**
     * Draws each positive id in the tile layer from arrayOffset, one int per cell in scan order,
     * with the same footprint alignment as the background.
     */
    private static int drawLayer(Graphics g, int arrayOffset, int offsetX, int offsetY ) {
    	for (int x = 0; x < mapArray.getColumns(); x++) {
			for (int y = 0; y < mapArray.getRows(); y++) {
				int imageIndex = mapArray.valueAt(arrayOffset++);
				if( imageIndex > 0 ) {
					Image imageTile = getImage(imageIndex);
					Offset tile = getTile(imageIndex);
					if(imageTile != null) {
						int srcX = tile.getX() * TileCoord.getTileWidth();
						int srcY = tile.getY() * TileCoord.getTileHeight();
						int imageXCenter = (imageTile.getWidth()/2)  - (srcX/2);
						int imageYBottom = imageTile.getHeight() - srcY;
						g.drawImage(imageTile, y * TileCoord.getTileWidth() - imageXCenter + offsetX, x * TileCoord.getTileHeight() - imageYBottom + offsetY, 0);
					}
				}
			}
		}
		return arrayOffset;
	}

	/**
	 * 绘制各动画格
	 * @param g 图形绘制区对象
	 * @param offsetX 绘制偏移X坐标
	 * @param offsetY 绘制偏移Y坐标
	 * @param startRow 开始行
	 * @param endRow 结束行（不含）
	 * @param startCol 开始列
	 * @param endCol 结束列（不含）
	 * @param time 时间戳
	 */
    public static void drawCells(Graphics g, int offsetX, int offsetY, int startRow, int endRow, int startCol, int endCol, long time) {
		for (int x = startRow; x < endRow; x++) {
			for (int y = startCol; y < endCol; y++) {
				// Each cell is three ints, so cell (x, y) starts at layerOffset + (x * rows + y) *
				// 3; with rows = 10, cell (2, 1) is at layerOffset + 63.
				int i = MapManager.layerOffset + mapArray.getRows() * 3 * x + 3 * y;
				int imageIndex = mapArray.valueAt(i);
				int objectType = 0;
				Human human = null;
				Sprite fixity = null;
                // Part cells hold -1 and are skipped, so each unit or fixity is drawn once, from
                // its anchor cell.
                if (imageIndex > 0) {
					objectType = mapArray.valueAt(i + 1);
					Offset tile = getTile(imageIndex);
					switch (objectType) {
						case 0: // Tile
							Image imageTile = getImage( imageIndex );
							if (imageTile != null) {
								int srcX = tile.getX() * TileCoord.getTileWidth();
								int srcY = tile.getY() * TileCoord.getTileHeight();
								int imageXCenter = (imageTile.getWidth()/2)  - (srcX/2);
								int imageYBottom = imageTile.getHeight() - srcY;
								g.drawImage(imageTile, y * TileCoord.getTileWidth() - imageXCenter + offsetX, x * TileCoord.getTileHeight() - imageYBottom + offsetY, 0);
							}
							break;
						case 1: // Human
							human = ObjectRegistry.findHuman( mapArray.valueAt(i + 2) );
							if (human != null) human.render(g, offsetX, offsetY, time);
							// The clip is reset after each object, found or not, so whatever clip
							// render left does not apply to later cells.
							g.setClip( 0 , 0 , screenWidth , screenHeight );
							break;
						case 2: // Fixity
							int code = mapArray.valueAt(i + 2);
							fixity = ObjectRegistry.findFixity( code );
							if (fixity != null) {
								fixity.paintOnMap(g, offsetX, offsetY, time);
							}
							g.setClip( 0 , 0 , screenWidth , screenHeight );
							break;
						default:
							break;
					}
				}
			}
		}
		if (overlay != null) {
			// Fixed screen positions that do not follow offsetX or offsetY.
			if (overlay.getId() == 31003 ) {
				overlay.paint(g, 100, 120, time);
				overlay.paint(g, 200, 120, time);
			} else if (overlay.getId() == 31002 ) {
				overlay.paint(g, 120, 100, time);
			}
		}
    }

    /**
     * Checks the whole footprint rather than an edge strip and stops at the first cell whose slot
     * 0 is -1 or positive; off-map cells read -100 and count as free. Unlike MapArray.checkCell it
     * links nothing.
     */
    public static boolean isBlocked(Occupant occupant, TileCoord coord, int width, int height) {
		MapArray map = MapManager.getMapArray();

		boolean b = false;
		int code = 0;
		for( int yOffset = 0; yOffset < height; yOffset++ ) {
			for( int xOffset = 0; xOffset < width; xOffset++ ) {
				code = map.getCellValue(
						MapArray.LAYER_TILE,
						coord.row + yOffset,
						coord.col + xOffset, 0);
				if( code == -1 ) {
					b = true;
					break;
				} else if( code > 0 ) {
					b = true;
					break;
				}
			}
			if (b) break;
		}
		return b;
	}

}
