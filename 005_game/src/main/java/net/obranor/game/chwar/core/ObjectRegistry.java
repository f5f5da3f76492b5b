package net.obranor.game.chwar.core;

import net.obranor.game.actor2.Human;
import net.obranor.game.actor2.Sprite;
import net.obranor.game.chwar.GameManager;

/**
 * 对象登记: a static front over the live GameManager.
 */
public class ObjectRegistry {
	public static GameManager manager;

	public static Human findHuman(int id) {
		return manager.getUnitById(id);
	}

	public static Sprite findFixity(int key) {
		return manager.getBuilding(key);
	}

	// isPlayer marks the units the computer drives
	public static void addPlayer(Human human) {
		manager.addUnit(human);
	}

	public static void addHuman(Human human) {
		manager.setHero(human);
	}

	public static void addFixity(Sprite fixity) {
		manager.addBuilding(fixity);
	}
}
