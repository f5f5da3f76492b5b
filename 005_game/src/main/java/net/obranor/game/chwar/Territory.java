package net.obranor.game.chwar;

import javax.microedition.lcdui.Graphics;

/**
 * 城镇地形信息
 */
public class Territory {
	/**
	 * These are the ownership codes kept in state. findPlayerIndex in GameManager2 looks for
	 * STATE_OWNED.
	 */
	public static byte STATE_NEUTRAL = 0;
	public static byte STATE_OWNED = 1;
	public static byte STATE_CONTESTED = 2;

	private boolean selected = true; // 是否选中
	private boolean enemy = false; // 是否是敌人
	private String title = ""; // 名称
	private int strength = 100; // 力量
	private byte state = STATE_NEUTRAL; // 所属权状态
	private int posX = 0; // 坐标X
	private int posY = 0; // 坐标Y
	/**
	 * Up to four indices into GameManager2.territories; -1 marks an empty slot.
	 */
	private byte[] neighbors = new byte[] { -1, -1, -1, -1 }; // 邻接地形索引

	/**
	 * @return Returns the selected.
	 */
	public boolean isSelected() {
		return selected;
	}

	/**
	 * @param selected
	 *            The selected to set.
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * @return Returns the enemy.
	 */
	public boolean isEnemy() {
		return enemy;
	}

	/**
	 * @param enemy
	 *            The enemy to set.
	 */
	public void setEnemy(boolean enemy) {
		this.enemy = enemy;
	}

	/**
	 * @return Returns the title.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param title
	 *            The title to set.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return Returns the strength.
	 */
	public int getStrength() {
		return strength;
	}

	/**
	 * @param strength
	 *            The strength to set.
	 */
	public void setStrength(int strength) {
		this.strength = strength;
	}

	/**
	 * @return Returns the state.
	 */
	public byte getState() {
		return state;
	}

	/**
	 * @param state
	 *            The state to set.
	 */
	public void setState(byte state) {
		this.state = state;
	}

	/**
	 * @return Returns the posX.
	 */
	public int getPosX() {
		return posX;
	}

	/**
	 * @param posX
	 *            The posX to set.
	 */
	public void setPosX(int posX) {
		this.posX = posX;
	}

	/**
	 * @return Returns the posY.
	 */
	public int getPosY() {
		return posY;
	}

	/**
	 * @param posY
	 *            The posY to set.
	 */
	public void setPosY(int posY) {
		this.posY = posY;
	}

	/**
	 * @return Returns the neighbors.
	 */
	public byte[] getNeighbors() {
		return neighbors;
	}

	/**
	 * @param neighbors
	 *            The neighbors to set.
	 */
	public void setNeighbors(byte[] neighbors) {
		this.neighbors = neighbors;
	}

	/**
	 * 计算邻接地形数
	 */
	public byte countNeighbors() {
		// Counts the slots that are not -1, so the result is between 0 and neighbors.length. For
		// example, {0, 2, -1, 3} gives 3.
		byte c = 0;
		for (byte i = 0; i < neighbors.length; i++) {
			if (neighbors[i] != -1) {
				c++;
			}
		}
		return c;
	}

	/**
	 * 复制地形信息（不复制名称和所属权状态）
	 */
	public Territory copy() {
		// Title and state keep their defaults ("" and STATE_NEUTRAL). The neighbours array is
		// shared by reference, so changing a slot in the copy also changes it in this territory.
		Territory copy = new Territory();

		copy.setSelected(selected);
		copy.setEnemy(enemy);

		copy.setStrength(strength);
		copy.setPosX(posX);
		copy.setPosY(posY);
		copy.setNeighbors(neighbors);

		return copy;
	}

	/**
	 * 绘制
	 */
	public void draw(Graphics g) {
		// One of four images is chosen from the selected and enemy flags. Anchor 0 acts as
		// TOP|LEFT, so posX/posY is the image's top-left corner.
		if (selected) {
			if (enemy) {
				g.drawImage(GameCanvas.imageSelectedEnemy, posX, posY, 0);
			} else {
				g.drawImage(GameCanvas.imageSelected, posX, posY, 0);
			}
		} else {
			if (enemy) {
				g.drawImage(GameCanvas.imageEnemy, posX, posY, 0);
			} else {
				g.drawImage(GameCanvas.imageNormal, posX, posY, 0);
			}
		}
	}

	/**
	 * 绘制连接线
	 */
	public void drawLinks(Graphics g) {
		int x1 = 0;
		int x2 = 0;
		int y1 = 0;
		int y2 = 0;

		// Lines join image centres, and the size of imageSelected is used for every territory.
		int halfWidth = GameCanvas.imageSelected.getWidth() / 2;
		int halfHeight = GameCanvas.imageSelected.getHeight() / 2;

		for (int i = 0; i < neighbors.length; i++) {
			if (neighbors[i] != -1) {
				// Neighbour slots index GameManager2.territories directly, so that array must be
				// filled before links are drawn.
				x2 = GameManager2.territories[neighbors[i]].getPosX()
						+ halfWidth;
				y2 = GameManager2.territories[neighbors[i]].getPosY()
						+ halfHeight;
				{
					// 三条相邻的线组成较粗的连接线
					GameCanvas.drawLine(g, 0xffffff, posX + halfWidth, posY
							+ halfHeight - 1, x2, y2 - 1);
					GameCanvas.drawLine(g, 0xffffff, posX + halfWidth, posY
							+ halfHeight, x2, y2);
					GameCanvas.drawLine(g, 0xffffff, posX + halfWidth, posY
							+ halfHeight + 1, x2, y2 + 1);
				}
			}
		}
	}
}
