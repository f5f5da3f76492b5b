/*
 * Tracks one army's position in fixed-point form, with latitude holding the pixel X and longitude
 * the pixel Y, and moves it between towns in GameManager2.territories. moveStep is meant to be
 * called repeatedly: while a destination is set, it steps toward that town until within one pixel,
 * then snaps onto it, makes it the current town and clears the destination. draw places an army
 * still at the origin onto its current town, then picks the hero or soldier image from the
 * character found through GameManager2.getArmy(cityId).
 */
package net.obranor.game.chwar;

import javax.microedition.lcdui.Graphics;

import net.obranor.geo.FixedMath;
import net.obranor.geo.GeoPoint;

/**
 * 游戏中的队伍
 */
public class Army {
	private GeoPoint position = new GeoPoint(0, 0); // 当前位置
	/**
	 * Holds the sprite id that createArmy returns; draw passes it to GameManager2.getArmy to find
	 * this army's character.
	 */
	private int cityId = -1; // 队伍人物id
	/**
	 * Index into GameManager2.territories.
	 */
	private int currentCity = 0; // 该队当前的城镇索引
	/**
	 * -1 means no move is pending; moveStep sets it back to -1 on arrival.
	 */
	private int destination = -1; // 目的地城镇索引
	private boolean arrived = false; // 是否到达下一个城镇

	/**
	 * @return Returns the currentCity.
	 */
	public int getCurrentCity() {
		return currentCity;
	}

	/**
	 * @param currentCity
	 *            The currentCity to set.
	 */
	public void setCurrentCity(int currentCity) {
		this.currentCity = currentCity;
	}

	/**
	 * @return Returns the destination.
	 */
	public int getDestination() {
		return destination;
	}

	/**
	 * @param destination
	 *            The destination to set.
	 */
	public void setDestination(int destination) {
		this.destination = destination;
	}

	/**
	 * @return Returns the cityId.
	 */
	public int getCityId() {
		return cityId;
	}

	/**
	 * @param cityId
	 *            The cityId to set.
	 */
	public void setCityId(int cityId) {
		this.cityId = cityId;
	}

	/**
	 * @return Returns the arrived.
	 */
	public boolean isArrived() {
		return arrived;
	}

	/**
	 * @param arrived
	 *            The arrived to set.
	 */
	public void setArrived(boolean arrived) {
		this.arrived = arrived;
	}

	/**
	 * @param position
	 *            要设置的 position。
	 */
	public void setPosition(GeoPoint position) {
		this.position = position;
	}

	/**
	 * 移动一次
	 */
	public void moveStep() {
		// The town is looked up only when a destination exists, since -1 is not a valid index.
		Territory city = null;
		if (destination != -1) {
			city = GameManager2.territories[destination];
		}

		// 如果是未移动状态
		if (destination == -1) {
			arrived = true;
		} else {
			// A destination equal to the current town counts as arrival at once. Otherwise arrival
			// needs both axes within one pixel; for example, at (101, 50) with the town at (100,
			// 50), the army snaps to (100, 50).
			if (currentCity == destination) {
				// 已到达目的地
				destination = -1;
				arrived = true;
			} else if (Math.abs((int) FixedMath.fromFixed(position.latitude)
					- city.getPosX()) <= 1
					&& Math.abs((int) FixedMath.fromFixed(position.longitude)
							- city.getPosY()) <= 1) {
				// 已到达目的地
				position.latitude = FixedMath.toFixed(city.getPosX());
				position.longitude = FixedMath.toFixed(city.getPosY());
				currentCity = destination;
				destination = -1;
				arrived = true;
			} else {
				// 继续移动
				arrived = false;
				// arrived stays false while the army is still moving; the step length is given in
				// fixed-point form, like the stored coordinates.
				position = FixedMath.offsetPoint(position,
						new GeoPoint(city.getPosX(), city.getPosY()), FixedMath
								.toFixed(2L)); // 移动速度为两个像素
			}
		}
	}

	/**
	 * 绘制
	 */
	public void draw(Graphics g) {
		// Integer parts of zero on both axes mean the army has not been placed yet. Town 18, the
		// starting town of armies[3], gets an offset of (+7, +4) from the town's corner.
		Territory current = GameManager2.territories[currentCity];

		if (FixedMath.fromFixed(position.latitude) == 0
				&& FixedMath.fromFixed(position.longitude) == 0) {
			// 初始化位置
			if (currentCity == 18) {
				position.latitude = FixedMath.toFixed(current.getPosX() + 7);
				position.longitude = FixedMath.toFixed(current.getPosY() + 4);
			} else {
				position.latitude = FixedMath.toFixed(current.getPosX());
				position.longitude = FixedMath.toFixed(current.getPosY());
			}
		}

		// 绘制（人物不是 21001 时绘制小兵，否则绘制主角）
		if (GameManager2.getArmy(cityId).getId() != 21001) {
			// Both images are drawn 2 pixels right of and 3 pixels above the stored position.
			g.drawImage(GameCanvas.imageArmy, (int) FixedMath
					.fromFixed(position.latitude) + 2, (int) FixedMath
					.fromFixed(position.longitude) - 3, 0);
		} else {
			g.drawImage(GameCanvas.imageHero, (int) FixedMath
					.fromFixed(position.latitude) + 2, (int) FixedMath
					.fromFixed(position.longitude) - 3, 0);
		}
	}
}
