/*
 * Record for one item of an Action, filled by GameData in the order index, id, type, two
 * attributes and a long value. The index is 1-based and picks the item's slot in Action.putItem.
 * The id of item 1 is what GameData returns as a frame id.
 */
package net.obranor.game.actor;

class Part {
    public static final int KIND_A = 1;
    public static final int KIND_NONE = 0;
    public static final int KIND_B = 2;
    private int id;
    private long value;
    private int type;
    private int index;
    private int attrA = 0;
    private int attrB = 0;

    Part() {
    }

    public int getId() {
        return id;
    }

    public long getValue() {
        return value;
    }

    public int getType() {
        return type;
    }

    public int getIndex() {
        return index;
    }

    public int getAttrA() {
        return attrA;
    }

    public int getAttrB() {
        return attrB;
    }

    public void setId(int theId) {
        id = theId;
    }

    public void setValue(long theValue) {
        value = theValue;
    }

    public void setType(int theType) {
        type = theType;
    }

    public void setIndex(int theIndex) {
        index = theIndex;
    }

    public void setAttrA(int theAttrA) {
        attrA = theAttrA;
    }

    public void setAttrB(int theAttrB) {
        attrB = theAttrB;
    }
}
