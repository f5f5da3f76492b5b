/*
 * Plays a late-campaign run from a hand-built save. writeSave puts the record into the store, and
 * the continue item then loads it onto the strategic map. The test drives the equipment screen one
 * cell at a time and checks slotItems and the hero's stats after each FIRE. It then marches on
 * town 0, checks the taunt's stage and general, and presses through the capital's fall to the
 * scrolling ending. Play supplies the keys and the waits, and every check reads the game's static
 * state.
 */
package net.obranor.game.chwar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import net.obranor.game.actor2.Human;
import net.obranor.game.text.TextRenderer;

/**
 * Continues a late save: the equipment screen, then the march on Xianyang, its general's taunt,
 * the fall of the capital and the ending.
 */
public class EquipEndingTest {
    @Test
    public void equipmentThenTheCapitalFalls() throws Exception {
        Play p = new Play().toMenu();
        writeSave();
        // the title offers the save once it is shown again, here on the way back from help
        p.choose("帮助").until("help", 2000, () -> Play.state() == GameCanvas.ST_HELP);
        // Coming back from help shows the title again, so its items now include the continue entry
        // that the save makes possible.
        p.press(Play.FIRE).toMenu().choose("继续游戏").until("the saved map", 3000, () -> Play.state() == GameCanvas.ST_MAP);
        // Town 1 and level 30 are the values writeSave put in the record, so these checks show the
        // record was read back.
        assertEquals(1, GameManager2.currentIndex);
        Human hero = GameManager2.findArmyByType(GameManager.ID_PLAYER);
        // getFacing holds the hero's level here.
        assertEquals(30, hero.getFacing());

        p.press(Play.SOFT_LEFT).until("the equipment", 2000, () -> Play.state() == GameCanvas.ST_EQUIP);
        // Attack is read before the first FIRE so the spear's bonus, the first entry of getStats,
        // can be measured as a difference.
        int attack = hero.getAttack();
        p.press(Play.FIRE);
        assertEquals("the spear is worn", GameManager.ITEM_ID_10, GameManager.slotItems[0][0]);
        assertEquals("and adds its attack", attack + GameManager.getStats(GameManager.ITEM_ID_10)[0], hero.getAttack());
        // RIGHT moves to the next cell, and its spear goes into the same slot [0][0], so it takes
        // the first one's place instead of adding to it.
        p.press(Play.RIGHT).press(Play.FIRE);
        assertEquals("the better spear replaces it", GameManager.ITEM_ID_11, GameManager.slotItems[0][0]);
        p.press(Play.DOWN).press(Play.FIRE);
        assertEquals("an empty cell changes nothing", 0, GameManager.slotItems[0][1]);
        p.press(Play.LEFT).press(Play.FIRE);
        assertEquals("the armour is worn", GameManager.ITEM_ID_13, GameManager.slotItems[0][1]);
        // Defence is read with the armour already on, so a second FIRE on the same cell must leave
        // it as it is.
        int defense = hero.getDefense();
        p.press(Play.FIRE);
        assertEquals("wearing it again adds nothing", defense, hero.getDefense());
        p.press(Play.SOFT_RIGHT).until("the map", 2000, () -> Play.state() == GameCanvas.ST_MAP);

        // With every other town taken, the cursor starts on town 0, which the test treats as
        // Xianyang.
        assertEquals("the cursor is on Xianyang", 0, p.canvas().cursorTown());
        // The long wait covers the march, which runs before the taunt screen appears.
        p.press('6').until("the general's taunt", 15000, () -> Play.state() == GameCanvas.ST_TAUNT);
        assertEquals("stage 3 for Xianyang", 3, GameManager.currentStage);
        // taunt and general are private canvas fields, read by reflection through the emulator
        // stub.
        assertNotNull(stubs.emulator.Emulator.field(p.canvas(), "taunt"));
        assertEquals("Xianyang's own general", "张辽", stubs.emulator.Emulator.field(p.canvas(), "general"));
        p.press(Play.FIRE).until("the capital falls", 5000, () -> Play.state() == GameCanvas.ST_WON);
        p.press(Play.FIRE).until("the ending", 2000, () -> Play.state() == GameCanvas.ST_ENDING);
        // Gives the ending time to start scrolling before TextRenderer.active is checked.
        p.emu.sleep(1500);
        assertTrue("the ending scrolls", TextRenderer.active == 1);
        p.press(Play.FIRE).toMenu();
    }

    /** The game's own save record: a level-30 hero on town 1, every town but Xianyang taken. */
    private static void writeSave() throws Exception {
        // The fields go out in a fixed order, each at DataOutputStream's fixed big-endian width: a
        // byte takes 1, an int 4 and a boolean 1. Adding them up, 1 + 2×4 + 12×4 + 3×4 + 6×4 + 19
        // + 4 + 16 + 4 gives a 136-byte record. Moving or resizing any field shifts every field
        // after it.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(30);
        out.writeInt(5000);
        out.writeInt(1);
        int[] slots = { 0, 0, 0, 31010, 31011, 0, 31013, 0, 0, 0, 0, 0 };
        for (int s : slots) out.writeInt(s);
        for (int i = 0; i < 3; i++) out.writeInt(1);
        out.writeInt(500); // gold
        out.writeInt(40);  // score
        out.writeInt(0);   // kills
        out.writeInt(0);   // experience
        out.writeInt(1000000);
        out.writeInt(0);   // bonus count
        // One flag per town, 19 in all, set only for town 0, so that town alone stays selected,
        // the mark the other tests give a town held by the Qin.
        for (int i = 0; i < 19; i++) out.writeBoolean(i == 0);
        out.writeInt(0);   // no Qin army left in the field
        for (int i = 0; i < 16; i++) out.writeByte(1);
        out.writeInt(9);
        // The true argument creates the store if it is absent, and addRecord appends the bytes as
        // a new record before the store is closed.
        RecordStore store = RecordStore.openRecordStore("OBRANOR_SG", true);
        byte[] record = bytes.toByteArray();
        store.addRecord(record, 0, record.length);
        store.closeRecordStore();
    }
}
