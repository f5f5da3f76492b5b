/*
 * Keeps AnimState items and their names in two parallel arrays that grow by one slot on each add,
 * and looks items up by a linear name search. The index and position fields are plain stored
 * values that no method here reads.
 */
package net.obranor.actor;

/**
 *   Maps names to animation states, kept in insertion order.
 */
class NamedItemList {
  private int index = 0;
  private int position = -1;
  private AnimState[] items = null;
  private String[] names = null;

  public void setIndex(int index) {
    this.index = index;
  }

  public int getIndex() {
    return index;
  }

  public void setPosition(int position) { this.position = position; }

  public int getPosition() { return position; }

  /**
   * Each add copies into a one-larger temporary array and then again into fresh arrays, so
   * names[i] stays paired with items[i].
   */
  public void add(AnimState item) {
    if (items == null) {
      items = new AnimState[1];
      items[0] = item;

      names = new String[1];
      names[0] = item.getName();
    } else {
      AnimState[] newArray = new AnimState[items.length + 1];
      String[] newNames = new String[names.length + 1];

      for (int i = 0; i < items.length; i++) {
        newArray[i] = items[i];
        newNames[i] = names[i];
      }
      newArray[newArray.length - 1] = item;
      newNames[newNames.length - 1] = item.getName();

      items = new AnimState[newArray.length];
      names = new String[newNames.length];
      for ( int i = 0; i < newArray.length; i += 1 ) {
          items[i] = newArray[i];
          names[i] = newNames[i];
      }
    }
  }

  /**
   * Returns the earliest entry whose name equals the argument, so a later duplicate never wins;
   * null when nothing is stored or nothing matches.
   */
  public AnimState find(String name) {
    for (int i = 0; names != null && i < names.length; i++) {
      if (names[i].equals(name)) {
        return items[i];
      }
    }
    return null;
  }
}
