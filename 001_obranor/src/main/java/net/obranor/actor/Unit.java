package net.obranor.actor;

/**
 * An object on the map that can be linked with other units.
 */
public interface Unit {

  // ======== STATE CONSTANTS ========

  /** State value 0. */
  byte STATE_IDLE = 0;

  /** State value 1. */
  byte STATE_ACTIVE = 1;

  // ======== CORE METHODS ========

  /**
   * Gets the current state of this Unit.
   *
   * @return One of: STATE_IDLE (0), STATE_ACTIVE (1)
   */
  abstract byte getState();

  /**
   * Attaches another Unit to this one.
   *
   * @param o The Unit to attach
   */
  abstract void attach(Unit o);

  /**
   * Get the identifier for this Unit.
   *
   * @return The ID of this Unit
   */
  abstract int getId();
}
