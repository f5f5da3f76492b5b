/*
 * Holds one action record plus an array of Part items addressed by 1-based index. GameData fills
 * the record field by field from its streams. The array must exist before putItem or getItem is
 * used, so GameData reads the item count, calls setItemCount, then puts each Part at its own
 * index. ActionGroup later finds an Action by the text it had when added, and GameData reads the
 * id of item 1 as a frame id.
 */
package net.obranor.game.actor;

/**
 * 游戏动作类，有多种动作类型
 */

class Action {
    public static final int MODE_SINGLE = 1;
    public static final int MODE_NONE = 0;
    /**
     * GameData compares kind only with MODE_TEXT: an equal kind means a label string follows in
     * the stream.
     */
    public static final int MODE_TEXT = 3;
    public static final int MODE_PAIR = 2;
    private boolean enabled = false;
    private int startIndex = 0;
    private int duration = 0;
    private String text = "";
    private boolean selected = false;
    private int level = 0;
    private int kind = 0;
    private int priority = 0;
    private int rank = 0;
    private int flags = 0;
    private int posX = 0;
    private int posY = 0;
    private int state = 0;
    private int itemCount = 0;
    private Part[] items = null;
    private String label;

    /**
     * Copies only start index, duration, text, enabled flag and state. The items field points at
     * the same array as the source, so putItem on either Action changes both. Selected, priority,
     * rank, flags, kind, level, label and position keep their defaults.
     */
    public Action(Action action) {
        setStartIndex(action.getStartIndex());
        setDuration(action.getDuration());
        setText(action.getText());
        setEnabled(action.isEnabled());
        items = action.getItems();
        setState(action.getState());
    }

    public Action() {
    }

    /**
     * Stores the part at slot getIndex() - 1, so index 1 fills slot 0. A part with an index
     * already used overwrites the earlier one. Index 0, or an index above the count, throws
     * ArrayIndexOutOfBoundsException.
     */
    public void putItem(Part item) {
        items[item.getIndex() - 1] =item;
    }

    public Part getItem(int index) {
        return items[index - 1];
    }

    public Part[] getItems() {
        return items;
    }

    public int getKind() {
        return kind;
    }

    /**
     * Returns the array length, not the itemCount field. Before setItemCount it throws
     * NullPointerException because items is still null.
     */
    public int getItemCount() {
        return items.length;
    }

    public int getLevel() {
        return level;
    }

    public String getText() {
        return text;
    }

    public String getLabel() {
        return label;
    }

    public int getRank() {
        return rank;
    }

    public int getFlags() {
        return flags;
    }

    public int getPosY() {
        return posY;
    }

    public int getPosX() {
        return posX;
    }

    public int getPriority() {
        return priority;
    }

    public int getState() {
        return state;
    }

    public int getDuration() {
        return duration;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean e) {
        enabled =e;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean s) {
        selected = s;
    }

    public void setKind(int k) {
        kind = k;
    }

    /**
     * Allocates a fresh empty array, dropping any parts already stored.
     */
    public void setItemCount(int c) {
        itemCount = c;
        items = new Part[itemCount];
    }

    public void setLevel(int l) {
        level = l;
    }

    public void setLabel(String l) {
        label = l;
    }

    public void setRank(int r) {
        rank = r;
    }

    public void setFlags(int f) {
        flags = f;
    }

    public void setPriority(int p) {
        priority = p;
    }

    public void setPosition(int x, int y) {
        posY = y;
        posX = x;
    }

    public void setState(int s) {
        state = s;
    }

    public void setStartIndex(int i) {
        startIndex = i;
    }

    public void setDuration(int d) {
        duration = d;
    }

    public void setText(String t) {
        text = t;
    }
}
