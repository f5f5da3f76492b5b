/*
 * Mutable row/column pair for a map tile; tiles are fixed at 8 by 8 pixels, and copy returns an
 * independent instance.
 */
package net.obranor.game.actor2;

public class TileCoord {
	public int row;
	public int col;
	public TileCoord(){
		row=0;
		col=0;
	}
	public TileCoord(int theRow,int theCol){
		row=theRow;
		col=theCol;
	}
	public static int getTileWidth() {
		return 8;
	}

	public static int getTileHeight() {
		return 8;
	}
	public TileCoord copy() {
		return new TileCoord(row,col);
	}

}
