/*
 * Declares the update hook GameState implements for player-event interactions.
 */
package net.obranor.game.mobilepetII.text;

import net.obranor.game.mobilepetII.entity.sprite.Sprite;

public interface StateUpdater {
	public void update(Sprite player, Sprite event);
}
