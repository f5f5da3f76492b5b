package net.obranor.game.chwar;

/**
 * 战场卷动偏移 (set by GameCanvas while scrolling the battle map)
 */
public class Viewport {
	public static int offsetX;
	public static int offsetY;
}
