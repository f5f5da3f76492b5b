/*
 * Mutable holder for left, top and right integer insets with plain getters and setters; it has no
 * bottom value.
 */
package net.obranor.game.actor;

public class Margins {
  private int left;
  private int right;
  private int top;

  public int getLeft() {
    return left;
  }

  public int getTop() {
    return top;
  }

  public int getRight() { return right; }

  public void setLeft(int newLeft) { left = newLeft; }

  public void setTop(int newTop) {
    top = newTop;
  }

  public void setRight(int newRight) { right = newRight; }
}
