/*
 * Keeps a list of units and a parallel list of their names, plus a selected index and a priority
 * that are only stored and returned. add appends a unit and records its name at the same position,
 * and findByName uses that shared position to return the unit.
 */
package net.obranor.game.actor2;

/**
 * 队伍信息
 */
class Group {
	private int selectedIndex = 0; // 当前队伍选择的成员
	private int priority = -1; // 行动顺序的优先级
	private Action[] units = null;
	private String[] unitNames = null;

	/**
	 * @param selectedIndex
	 *            要设置的 selectedIndex。
	 */
	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	/**
	 * @return 返回 selectedIndex。
	 */
	public int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * @param priority
	 *            要设置的 priority。
	 */
	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * @return 返回 priority。
	 */
	public int getPriority() {
		return priority;
	}

	/**
	 * Each call grows both arrays by one and copies the old entries, so the cost grows with the
	 * group size. The name is read once here; if a unit's name changes later, the cached string
	 * does not follow.
	 */
	public void add(Action unit) {
		if (units == null) {
			units = new Action[1];
			units[0] = unit;
			unitNames = new String[1];
			unitNames[0] = unit.getName();
		} else {
			Action[] newUnits = new Action[units.length + 1];
			String[] newNames = new String[unitNames.length + 1];

			for (int i = 0; i < units.length; i++) {
				newUnits[i] = units[i];
				newNames[i] = unitNames[i];
			}

			newUnits[newUnits.length - 1] = unit;
			newNames[newNames.length - 1] = unit.getName();
			units = new Action[newUnits.length];
			unitNames = new String[newNames.length];

			for (int i = 0; i < newUnits.length; i++) {
				units[i] = newUnits[i];
				unitNames[i] = newNames[i];
			}
		}
	}

	/**
	 * Returns null when nothing was added or no name matches; with duplicate names the earliest
	 * added unit wins.
	 */
	public Action findByName(String name) {
		if (unitNames == null) {
			return null;
		}
		for (int i = 0; i < unitNames.length; i++) {
			if (unitNames[i].equals(name)) {
				return units[i];
			}
		}

		return null;
	}

}
