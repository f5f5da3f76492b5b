package net.obranor.game.chwar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.sms.SmsSender;
import net.obranor.game.actor2.Human;

/**
 * The hero falls: the game locks and offers the SMS revive, which the refusing gateway leaves
 * unpaid; a purchase set from test code revives him; giving up ends the game, as does losing town
 * 18 on the map.
 */
public class DefeatTest {
    @Test
    public void lockRefusedReviveAndDefeat() throws Exception {
        Play p = new Play().toBattle();
        Human hero = p.hero();
        killHero(p, hero);
        p.until("the game locks", 5000, () -> Play.state() == GameManager.STATE_LOCKED);
        assertEquals("the battle is remembered", GameCanvas.ST_BATTLE, GameManager.savedState);

        p.press(Play.SOFT_LEFT).until("the order is refused", 5000, () -> SmsSender.state == 6);
        assertEquals("still locked, unpaid", GameManager.STATE_LOCKED, Play.state());
        assertFalse(GameManager.loadSaveFlag());

        Play.payRevive();
        p.press(Play.SOFT_LEFT).until("the revive", 3000, () -> Play.state() == GameCanvas.ST_BATTLE);
        assertEquals("full health", hero.getMaxX(), hero.getHp());
        assertTrue(hero.isAlive());
        assertFalse("the purchase is spent", GameManager.loadSaveFlag());

        killHero(p, hero);
        p.until("the game locks again", 5000, () -> Play.state() == GameManager.STATE_LOCKED);
        p.press(Play.SOFT_RIGHT).until("giving up", 2000, () -> Play.state() == GameCanvas.ST_DEFEAT);
        p.press(Play.FIRE).toMenu();

        p.newGame();
        assertSame("the new game's hero is the one on the map, not the fallen one",
                GameManager2.getArmy(GameManager2.armies[3].getCityId()), GameManager2.findArmyByType(GameManager.ID_PLAYER));
        GameManager2.territories[18].setSelected(true); // the Qin take the hero's home town
        p.until("the defeat", 3000, () -> Play.state() == GameCanvas.ST_DEFEAT);
        assertFalse(GameManager.loadSaveFlag());
    }

    /** A soldier's blow strong enough to fell him. */
    private static void killHero(Play p, Human hero) {
        Human soldier = p.nearestEnemy();
        hero.setCurrentHp(1);
        hero.sendMessage(soldier, "chopat", 0, 1000);
    }
}
