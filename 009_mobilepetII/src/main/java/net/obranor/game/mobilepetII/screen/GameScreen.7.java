package net.obranor.game.mobilepetII.screen;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;

import net.obranor.game.mobilepetII.GameData;
import net.obranor.game.mobilepetII.entity.sprite.Sprite;
import net.obranor.game.mobilepetII.map.TileMap;
import net.obranor.game.mobilepetII.text.GameState;

/**
 * This is a full-screen canvas that also runs as a Runnable. The fields below are what buildStage
 * uses to set up each level's sprites.
 */
public class GameScreen extends FullCanvas implements Runnable {
    Image image;
    TileMap map;
    /**
     * Static and shared by every instance, this value picks the branch of buildStage.
     */
    private static byte currentLevel = 0;
    public GameState gameState;
    public Sprite player;
    public Sprite partner;
    Sprite backdrop;
    Sprite guard;
    Sprite itemGroup;
    Sprite heroSprite;
    Sprite itemSlotB;
    Sprite boss;
    Sprite bagButton;
    Sprite quitButton;
    Sprite[] slots;
    /**
     * After a build, sprites.length equals selectedIndex2 and slot 0 always holds player. It stays
     * null for level 0, for unlisted levels and for the first entry into level 13.
     */
    public Sprite[] sprites;
    /**
     * This holds the sprite count of the last build. Levels that build nothing leave the earlier
     * count in place.
     */
    public int selectedIndex2;
    private static final String labelPrimary = "\u662f";
    private int cursorX;
    private int cursorY;
    /**
     * Static, so it persists across screens. Level 13 sets it on first entry and builds sprites
     * only once it is already true.
     */
    public static boolean bonusUnlocked = false;
    /**
     * Only level 1 fills this, with the two entries 3 and 4; every other level leaves it null.
     */
    private byte[] animFrames;
    public byte[][] bagItems;
    public byte[] eventLog;

    /**
     * Each generated sprite's reach comes from this table at frameIndex - 1. Both tables hold 20
     * entries, so a generated sprite's frame index must lie in 1..20. The 22 placed at index 0 in
     * every level is never looked up, because index 0 always goes to player.
     */
    public static final byte[] ANIM_FRAMES_A = new byte[]{16, 19, 16, 19, 21, 16, 19, 21, 16, 16, 21, 10, 9, 9, 9, 9,
            9, 10, 9, 9};
    /**
     * This table uses the same indexing as ANIM_FRAMES_A and fills spacing, so both tables must
     * keep the same length.
     */
    public static final byte[] ANIM_FRAMES_B = new byte[]{40, 46, 26, 32, 30, 26, 30, 33, 26, 28, 46, 30, 26, 26, 26,
            26, 26, 30, 26, 26};
    private static final String encodedLabelA = "\u6c34\u6676";

    // Builds the sprite list for the current level.
    private void buildStage() {
        // Both are cleared first, so a level that does not assign them ends up with null instead
        // of keeping the previous level's arrays.
        if (this.animFrames != null) {
            this.animFrames = null;
        }
        if (this.sprites != null) {
            this.sprites = null;
        }
        switch (currentLevel) {
            case 1: {
                //第一章
                this.selectedIndex2 = 7;
                // The boss joins only when bagItems exists and bagItems[2][1] is 2 or 3. The count
                // is raised to 8 before allocating, so the boss lands in the last slot, 7, while
                // slots 0 to 6 are filled below in both cases.
                if (this.bagItems != null && this.bagItems[2][1] >= 2 && this.bagItems[2][1] < 4) {
                    this.boss.setOffsetAndSpeed(1, 1, 1, 1);
                    // 256 / 2 - 16 = 112 and 512 / 4 = 128.
                    this.boss.setPosition(256 / 2 - 16, 512 / 4, true);
                    this.boss.row = (byte) 0;
                    this.boss.setFrames(GameData.flagBytes);
                    this.boss.setBounds(0, 0, 0, 0, 0);
                    this.selectedIndex2++;
                    this.sprites = new Sprite[this.selectedIndex2];
                    this.sprites[this.selectedIndex2 - 1] = this.boss;
                } else {
                    this.sprites = new Sprite[this.selectedIndex2];
                }
                // Unlike the other levels, level 1 does not move player to cursorX/cursorY, so
                // player keeps its earlier position.
                this.sprites[0] = this.player;
                this.sprites[1] = this.backdrop;
                this.sprites[2] = this.guard;
                this.sprites[3] = this.itemGroup;
                this.sprites[4] = this.heroSprite;
                this.sprites[5] = this.itemSlotB;
                this.sprites[6] = this.quitButton;
                this.itemGroup.setOffsetAndSpeed(1, 1, 1, 2);
                this.heroSprite.setOffsetAndSpeed(1, 1, 1, 2);
                this.itemSlotB.setOffsetAndSpeed(1, 1, 1, 2);
                this.player.row = (byte) 1;
                this.player.setFrames(GameData.actionCodes);
                this.backdrop.setPosition(352, 144, false);
                this.backdrop.row = (byte) 0;
                this.backdrop.setFrames(GameData.flagBytes);
                this.quitButton.setPosition(176, 80, false);
                this.quitButton.row = (byte) 0;
                this.quitButton.setFrames(GameData.flagBytes);
                this.guard.setPosition(112, 384, false);
                this.guard.row = (byte) 0;
                this.guard.setFrames(GameData.flagBytes);
                this.itemGroup.setPosition(240, 144, false);
                this.itemGroup.row = (byte) 1;
                this.itemGroup.setFrames(GameData.actionCodes);
                this.heroSprite.setPosition(128, 256, false);
                this.heroSprite.row = (byte) 0;
                this.heroSprite.setFrames(GameData.actionCodes);
                this.itemSlotB.setPosition(320, 336, true);
                this.itemSlotB.row = (byte) 1;
                this.itemSlotB.setFrames(GameData.actionCodes);
                this.backdrop.setBounds(0, 0, 0, 0, 0);
                this.guard.setBounds(0, 0, 0, 0, 0);
                this.quitButton.setBounds(0, 0, 0, 0, 0);
                // Each limit is a map pixel extent inset by 70. For example, 30 rows of 16-pixel
                // tiles give 480 - 70 = 410.
                this.itemGroup.setBounds(2, 70, this.map.mapRows * this.map.tileHeight - 70,
                        70, this.map.tileWidth * this.map.mapCols - 70);
                this.heroSprite.setBounds(2, 70, this.map.mapRows * this.map.tileHeight - 70,
                        70, this.map.tileWidth * this.map.mapCols - 70);
                this.itemSlotB.setBounds(0, 0, 0, 0, 0);
                this.animFrames = new byte[2];
                this.animFrames[0] = 3;
                this.animFrames[1] = 4;
                // Level 1 returns here. Nothing follows the switch, so this ends the method just
                // as a break would.
                return;
            }
            case 2: {
                //第二章
                this.selectedIndex2 = 5;
                // These are parallel arrays with one entry per sprite index. Index 0 is player,
                // and its entries are never read. For any other index, frame index f picks slots[f
                // - 1] as the template and the ANIM_FRAMES_A/B entries at f - 1.
                byte[] frameIndices = new byte[]{22, 1, 2, 1, 1};
                byte[] animationCycles = new byte[]{0, 1, 2, 2, 3};
                // Spawn coordinates are in 16-pixel units, so entry 1, (9, 6), becomes pixel (144,
                // 96).
                byte[] spawnXPositions = new byte[]{0, 9, 5, 22, 16};
                byte[] spawnYPositions = new byte[]{0, 6, 17, 5, 16};
                // Each row goes to setBoundsFromArray for the sprite at the same index; row 0 is
                // never used.
                byte[][] bounds = new byte[][]{{0, 0, 0, 0, 0}, {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45}};
                // A direction of 1 selects actionCodes frames and 0 selects flagBytes. Any other
                // value skips setFrames entirely.
                byte[] directions = new byte[]{0, 1, 1, 1, 1};
                // Each entry is copied into the row field of the sprite at that index.
                byte[] rows = new byte[]{0, 2, 0, 0, 2};
                this.sprites = new Sprite[this.selectedIndex2];
                for (int i = 0; i < this.selectedIndex2; i++) {
                    if (i == 0) {
                        this.sprites[0] = this.player;
                        // Only level 2 calls setOffsetAndSpeed on player. The other levels keep
                        // whatever values player already had.
                        this.player.setOffsetAndSpeed(1, 1, 1, 5);
                        this.player.row = (byte) 1;
                        this.player.setFrames(GameData.actionCodes);
                        this.player.setPosition(this.cursorX, this.cursorY, false);
                    } else {
                        // Each generated sprite is a new Sprite made from a slots template with id
                        // 24 + i, so ids start at 25 and rise with the index.
                        this.sprites[i] = new Sprite(this.slots[frameIndices[i] - 1], (byte) (24 + i));
                        this.sprites[i].setPosition(spawnXPositions[i] * 16, spawnYPositions[i] * 16, true);
                        this.sprites[i].reach = ANIM_FRAMES_A[frameIndices[i] - 1];
                        this.sprites[i].spacing = ANIM_FRAMES_B[frameIndices[i] - 1];
                        // Generated sprites get extra speed from partner.rate only once it exceeds
                        // their base cycle by 5 or more, and then rate / 5 is added. For example,
                        // base 1 with rate 12 gives 1 + 2 = 3, while base 1 with rate 5 stays 1
                        // because 4 < 5. The step is not smooth: base 7 stays 7 at rate 11 but
                        // becomes 7 + 2 = 9 at rate 12.
                        if (this.partner.rate - animationCycles[i] >= 5) this.sprites[i].setOffsetAndSpeed(1,
                                1, animationCycles[i] + this.partner.rate / 5, 1);
                        else this.sprites[i].setOffsetAndSpeed(1, 1, animationCycles[i], 1);
                        this.sprites[i].setBoundsFromArray(bounds[i]);
                        this.sprites[i].row = rows[i];
                        if (directions[i] == 1) {
                            this.sprites[i].setFrames(GameData.actionCodes);
                        } else if (directions[i] == 0) this.sprites[i].setFrames(GameData.flagBytes);
                    }
                }
                // Script cell [29][19] is set to 90 only in state 2 with flags[1][1] set, and only
                // while no eventLog entry equals 90. A null eventLog skips the whole check.
                if (GameState.state == 2 && this.gameState.flags[1][1] == 1 && this.eventLog != null) {
                    int readedCount = 0;
                    for (int i = 0; i < this.eventLog.length; i++) {
                        if (this.eventLog[i] == 90) readedCount++;
                    }
                    if (readedCount == 0) this.map.scriptMask[29][19] = 90;
                }
                break;
            }
            case 3: {
                //第三章
                this.selectedIndex2 = 5;
                byte[] frameIndices = new byte[]{22, 1, 2, 1, 1};
                byte[] animationCycles = new byte[]{0, 2, 1, 1, 1};
                byte[] spawnXPositions = new byte[]{0, 4, 20, 18, 22};
                byte[] spawnYPositions = new byte[]{0, 10, 18, 5, 8};
                byte[][] bounds = new byte[][]{{0, 0, 0, 0, 0}, {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45}};
                byte[] directions = new byte[]{0, 1, 1, 1, 1};
                byte[] rows = new byte[]{0, 2, 0, 0, 2};
                // A sixth sprite is added only in state 4 with flags[3][1] set. The parallel
                // arrays stop at index 4, so index 5 has to keep its own branch.
                if (GameState.state == 4 && this.gameState.flags[3][1] == 1) this.selectedIndex2++;
                this.sprites = new Sprite[this.selectedIndex2];
                for (int i = 0; i < this.selectedIndex2; i++) {
                    if (i == 0) {
                        this.player.setPosition(this.cursorX, this.cursorY, false);
                        this.sprites[0] = this.player;
                        this.player.row = (byte) 1;
                        this.player.setFrames(GameData.actionCodes);
                    } else if (i == 5) {
                        // Index 5 stores the slots[1] instance itself rather than a new Sprite, so
                        // the type 50, position and frames set here stay on slots[1] afterwards.
                        this.sprites[i] = this.slots[1];
                        this.sprites[i].type = 50;
                        this.sprites[i].setOffsetAndSpeed(1, 1, 4, 1);
                        this.sprites[i].setPosition(96, 288, true);
                        this.sprites[i].row = (byte) 0;
                        this.sprites[i].setFrames(GameData.actionCodes);
                        this.sprites[i].setBoundsFromSpawn(0, 0, 0, 0, 0);
                        this.sprites[i].reach = ANIM_FRAMES_A[1];
                        this.sprites[i].spacing = ANIM_FRAMES_B[1];
                    } else {
                        this.sprites[i] = new Sprite(this.slots[frameIndices[i] - 1], (byte) (24 + i));
                        this.sprites[i].setPosition(spawnXPositions[i] * 16, spawnYPositions[i] * 16, true);
                        this.sprites[i].reach = ANIM_FRAMES_A[frameIndices[i] - 1];
                        this.sprites[i].spacing = ANIM_FRAMES_B[frameIndices[i] - 1];
                        if (this.partner.rate - animationCycles[i] >= 5) this.sprites[i].setOffsetAndSpeed(1,
                                1, animationCycles[i] + this.partner.rate / 5, 1);
                        else this.sprites[i].setOffsetAndSpeed(1, 1, animationCycles[i], 1);
                        this.sprites[i].setBoundsFromArray(bounds[i]);
                        this.sprites[i].row = rows[i];
                        if (directions[i] == 1) {
                            this.sprites[i].setFrames(GameData.actionCodes);
                        } else if (directions[i] == 0) this.sprites[i].setFrames(GameData.flagBytes);
                    }
                }
                this.player.setPosition(this.cursorX, this.cursorY, false);
                break;
            }
            case 4: {
                //第四章
                this.selectedIndex2 = 7;
                byte[] frameIndices = new byte[]{22, 1, 1, 2, 1, 1, 2};
                byte[] animationCycles = new byte[]{0, 2, 2, 3, 3, 3, 2};
                byte[] spawnXPositions = new byte[]{0, 16, 22, 6, 14, 20, 9};
                byte[] spawnYPositions = new byte[]{0, 5, 10, 19, 20, 26, 35};
                byte[][] bounds = new byte[][]{{0, 0, 0, 0, 0}, {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45}};
                byte[] directions = new byte[]{0, 1, 1, 1, 1, 1, 1};
                byte[] rows = new byte[]{0, 2, 0, 0, 2, 0, 2};
                // The boss occupies index 7 only while GameState.state is below 6. The arrays end
                // at index 6, so index 7 must keep its own branch.
                if (GameState.state < 6) this.selectedIndex2++;
                this.sprites = new Sprite[this.selectedIndex2];
                for (int i = 0; i < this.selectedIndex2; i++) {
                    if (i == 0) {
                        this.sprites[0] = this.player;
                        this.player.row = (byte) 1;
                        this.player.setFrames(GameData.actionCodes);
                        this.player.setPosition(this.cursorX, this.cursorY, false);
                    } else if (i == 7) {
                        this.sprites[i] = this.boss;
                        this.boss.setOffsetAndSpeed(1, 1, 1, 1);
                        this.boss.setPosition(272, 576, true);
                        this.boss.row = (byte) 0;
                        this.boss.setFrames(GameData.actionCodes);
                        // The box is built from spawnX/spawnY as they stand after the setPosition
                        // call above: Y from spawnY - 30 to spawnY + 30, and X from spawnX - 30 to
                        // spawnX + 10.
                        this.boss.setBounds(2, this.boss.spawnY - 30, this.boss.spawnY + 30,
                                this.boss.spawnX - 30, this.boss.spawnX + 10);
                        this.boss.reach = 10;
                        this.boss.spacing = 30;
                    } else {
                        this.sprites[i] = new Sprite(this.slots[frameIndices[i] - 1], (byte) (24 + i));
                        this.sprites[i].setPosition(spawnXPositions[i] * 16, spawnYPositions[i] * 16, true);
                        this.sprites[i].reach = ANIM_FRAMES_A[frameIndices[i] - 1];
                        this.sprites[i].spacing = ANIM_FRAMES_B[frameIndices[i] - 1];
                        if (this.partner.rate - animationCycles[i] >= 5) this.sprites[i].setOffsetAndSpeed(1,
                                1, animationCycles[i] + this.partner.rate / 5, 1);
                        else this.sprites[i].setOffsetAndSpeed(1, 1, animationCycles[i], 1);
                        this.sprites[i].setBoundsFromArray(bounds[i]);
                        this.sprites[i].row = rows[i];
                        if (directions[i] == 1) {
                            this.sprites[i].setFrames(GameData.actionCodes);
                        } else if (directions[i] == 0) this.sprites[i].setFrames(GameData.flagBytes);
                    }
                }
                break;
            }
            case 5: {
                //第五章
                this.selectedIndex2 = 5;
                byte[] frameIndices = new byte[]{22, 3, 3, 3, 4};
                byte[] animationCycles = new byte[]{0, 8, 7, 7, 7};
                byte[] spawnXPositions = new byte[]{0, 25, 22, 12, 12};
                byte[] spawnYPositions = new byte[]{0, 8, 14, 16, 8};
                byte[][] bounds = new byte[][]{{0, 0, 0, 0, 0}, {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 25, 25, 30, 30}};
                byte[] directions = new byte[]{0, 1, 1, 1, 1};
                byte[] rows = new byte[]{0, 2, 0, 0, 2};
                this.sprites = new Sprite[this.selectedIndex2];
                for (int i = 0; i < this.selectedIndex2; i++) {
                    if (i == 0) {
                        this.sprites[0] = this.player;
                        this.player.row = (byte) 1;
                        this.player.setFrames(GameData.actionCodes);
                        this.player.setPosition(this.cursorX, this.cursorY, false);
                    } else {
                        this.sprites[i] = new Sprite(this.slots[frameIndices[i] - 1], (byte) (24 + i));
                        // Only index 4 gets type 20, and its bounds row {1, 25, 25, 30, 30} is
                        // tighter than the others.
                        if (i == 4) this.sprites[i].type = 20;
                        this.sprites[i].setPosition(spawnXPositions[i] * 16, spawnYPositions[i] * 16, true);
                        this.sprites[i].reach = ANIM_FRAMES_A[frameIndices[i] - 1];
                        this.sprites[i].spacing = ANIM_FRAMES_B[frameIndices[i] - 1];
                        if (this.partner.rate - animationCycles[i] >= 5) this.sprites[i].setOffsetAndSpeed(1,
                                1, animationCycles[i] + this.partner.rate / 5, 1);
                        else this.sprites[i].setOffsetAndSpeed(1, 1, animationCycles[i], 1);
                        this.sprites[i].setBoundsFromArray(bounds[i]);
                        this.sprites[i].row = rows[i];
                        if (directions[i] == 1) {
                            this.sprites[i].setFrames(GameData.actionCodes);
                        } else if (directions[i] == 0) this.sprites[i].setFrames(GameData.flagBytes);
                    }
                }
                break;
            }
            case 6: {
                //第六章
                this.selectedIndex2 = 5;
                byte[] frameIndices = new byte[]{22, 3, 3, 4, 4};
                byte[] animationCycles = new byte[]{0, 8, 7, 7, 7};
                byte[] spawnXPositions = new byte[]{0, 10, 6, 25, 19};
                byte[] spawnYPositions = new byte[]{0, 7, 16, 8, 9};
                byte[][] bounds = new byte[][]{{0, 0, 0, 0, 0}, {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45}};
                byte[] directions = new byte[]{0, 1, 1, 1, 1};
                byte[] rows = new byte[]{0, 2, 0, 0, 2};
                this.sprites = new Sprite[this.selectedIndex2];
                for (int i = 0; i < this.selectedIndex2; i++) {
                    if (i == 0) {
                        this.sprites[0] = this.player;
                        this.player.row = (byte) 1;
                        this.player.setFrames(GameData.actionCodes);
                        this.player.setPosition(this.cursorX, this.cursorY, false);
                    } else {
                        this.sprites[i] = new Sprite(this.slots[frameIndices[i] - 1], (byte) (24 + i));
                        this.sprites[i].setPosition(spawnXPositions[i] * 16, spawnYPositions[i] * 16, true);
                        this.sprites[i].reach = ANIM_FRAMES_A[frameIndices[i] - 1];
                        this.sprites[i].spacing = ANIM_FRAMES_B[frameIndices[i] - 1];
                        if (this.partner.rate - animationCycles[i] >= 5) this.sprites[i].setOffsetAndSpeed(1,
                                1, animationCycles[i] + this.partner.rate / 5, 1);
                        else this.sprites[i].setOffsetAndSpeed(1, 1, animationCycles[i], 1);
                        this.sprites[i].setBoundsFromArray(bounds[i]);
                        this.sprites[i].row = rows[i];
                        if (directions[i] == 1) {
                            this.sprites[i].setFrames(GameData.actionCodes);
                        } else if (directions[i] == 0) this.sprites[i].setFrames(GameData.flagBytes);
                    }
                }
                break;
            }
            case 7: {
                //第七章
                this.selectedIndex2 = 7;
                byte[] frameIndices = new byte[]{22, 3, 4, 4, 4, 3, 5};
                byte[] animationCycles = new byte[]{0, 7, 7, 8, 7, 10, 6};
                byte[] spawnXPositions = new byte[]{0, 11, 6, 11, 22, 25, 16};
                byte[] spawnYPositions = new byte[]{0, 9, 22, 31, 28, 16, 23};
                byte[][] bounds = new byte[][]{{0, 0, 0, 0, 0}, {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45}};
                byte[] directions = new byte[]{0, 1, 1, 1, 1, 1, 0};
                byte[] rows = new byte[]{0, 2, 0, 0, 2, 0, 0};
                this.sprites = new Sprite[this.selectedIndex2];
                for (int i = 0; i < this.selectedIndex2; i++) {
                    if (i == 0) {
                        this.sprites[0] = this.player;
                        this.player.row = (byte) 1;
                        this.player.setFrames(GameData.actionCodes);
                        this.player.setPosition(this.cursorX, this.cursorY, false);
                    } else {
                        this.sprites[i] = new Sprite(this.slots[frameIndices[i] - 1], (byte) (24 + i));
                        // Index 6 is marked type 51, and because its direction is 0 it takes
                        // flagBytes frames.
                        if (i == 6) this.sprites[i].type = 51;
                        this.sprites[i].setPosition(spawnXPositions[i] * 16, spawnYPositions[i] * 16, true);
                        this.sprites[i].reach = ANIM_FRAMES_A[frameIndices[i] - 1];
                        this.sprites[i].spacing = ANIM_FRAMES_B[frameIndices[i] - 1];
                        if (this.partner.rate - animationCycles[i] >= 5) this.sprites[i].setOffsetAndSpeed(1,
                                1, animationCycles[i] + this.partner.rate / 5, 1);
                        else this.sprites[i].setOffsetAndSpeed(1, 1, animationCycles[i], 1);
                        this.sprites[i].setBoundsFromArray(bounds[i]);
                        this.sprites[i].row = rows[i];
                        if (directions[i] == 1) {
                            this.sprites[i].setFrames(GameData.actionCodes);
                        } else if (directions[i] == 0) this.sprites[i].setFrames(GameData.flagBytes);
                    }
                }
                break;
            }
            case 10: {
                //第十章
                this.selectedIndex2 = 5;
                byte[] frameIndices = new byte[]{22, 10, 9, 10, 9};
                byte[] animationCycles = new byte[]{0, 10, 10, 12, 14};
                byte[] spawnXPositions = new byte[]{0, 10, 22, 10, 20};
                byte[] spawnYPositions = new byte[]{0, 7, 8, 20, 18};
                byte[][] bounds = new byte[][]{{0, 0, 0, 0, 0}, {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45}};
                byte[] directions = new byte[]{0, 1, 1, 1, 1};
                byte[] rows = new byte[]{0, 2, 0, 0, 2};
                this.sprites = new Sprite[this.selectedIndex2];
                for (int i = 0; i < this.selectedIndex2; i++) {
                    if (i == 0) {
                        this.sprites[0] = this.player;
                        this.player.row = (byte) 1;
                        this.player.setFrames(GameData.actionCodes);
                        this.player.setPosition(this.cursorX, this.cursorY, false);
                    } else {
                        this.sprites[i] = new Sprite(this.slots[frameIndices[i] - 1], (byte) (24 + i));
                        this.sprites[i].setPosition(spawnXPositions[i] * 16, spawnYPositions[i] * 16, true);
                        this.sprites[i].reach = ANIM_FRAMES_A[frameIndices[i] - 1];
                        this.sprites[i].spacing = ANIM_FRAMES_B[frameIndices[i] - 1];
                        if (this.partner.rate - animationCycles[i] >= 5) this.sprites[i].setOffsetAndSpeed(1,
                                1, animationCycles[i] + this.partner.rate / 5, 1);
                        else this.sprites[i].setOffsetAndSpeed(1, 1, animationCycles[i], 1);
                        this.sprites[i].setBoundsFromArray(bounds[i]);
                        this.sprites[i].row = rows[i];
                        if (directions[i] == 1) {
                            this.sprites[i].setFrames(GameData.actionCodes);
                        } else if (directions[i] == 0) this.sprites[i].setFrames(GameData.flagBytes);
                    }
                }
                break;
            }
            case 11: {
                //第十一章
                this.selectedIndex2 = 9;
                // Index 1 is taken by bagButton, so the index 1 entries of these arrays, like
                // those at index 0, are never read.
                byte[] frameIndices = new byte[]{22, 22, 10, 10, 9, 9, 10, 10, 10};
                byte[] animationCycles = new byte[]{0, 0, 12, 10, 12, 10, 16, 13, 10};
                byte[] spawnXPositions = new byte[]{0, 0, 11, 30, 36, 46, 16, 13, 10};
                byte[] spawnYPositions = new byte[]{0, 0, 13, 5, 8, 9, 17, 15, 18};
                byte[][] bounds = new byte[][]{{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45}};
                byte[] directions = new byte[]{0, 0, 1, 1, 1, 1, 1, 1, 1};
                byte[] rows = new byte[]{0, 0, 0, 0, 2, 2, 2, 2, 2};
                this.sprites = new Sprite[this.selectedIndex2];
                for (int i = 0; i < this.selectedIndex2; i++) {
                    if (i == 0) {
                        this.sprites[0] = this.player;
                        this.player.row = (byte) 1;
                        this.player.setFrames(GameData.actionCodes);
                        this.player.setPosition(this.cursorX, this.cursorY, false);
                    } else if (i == 1) {
                        this.sprites[i] = this.bagButton;
                        this.bagButton.setOffsetAndSpeed(1, 1, 1, 1);
                        this.bagButton.row = (byte) 1;
                        this.bagButton.setFrames(GameData.actionCodes);
                        // 16 * 11 = 176.
                        this.bagButton.setPosition(320, 16 * 11, false);
                        this.bagButton.setBounds(0, 0, 0, 0, 0);
                    } else {
                        this.sprites[i] = new Sprite(this.slots[frameIndices[i] - 1], (byte) (24 + i));
                        this.sprites[i].setPosition(spawnXPositions[i] * 16, spawnYPositions[i] * 16, true);
                        this.sprites[i].reach = ANIM_FRAMES_A[frameIndices[i] - 1];
                        this.sprites[i].spacing = ANIM_FRAMES_B[frameIndices[i] - 1];
                        // With these higher bases, base 16 at rate 21 becomes 16 + 4 = 20, while
                        // base 16 at rate 20 stays 16.
                        if (this.partner.rate - animationCycles[i] >= 5) this.sprites[i].setOffsetAndSpeed(1,
                                1, animationCycles[i] + this.partner.rate / 5, 1);
                        else this.sprites[i].setOffsetAndSpeed(1, 1, animationCycles[i], 1);
                        this.sprites[i].setBoundsFromArray(bounds[i]);
                        this.sprites[i].row = rows[i];
                        if (directions[i] == 1) {
                            this.sprites[i].setFrames(GameData.actionCodes);
                        } else if (directions[i] == 0) this.sprites[i].setFrames(GameData.flagBytes);
                    }
                }
                break;
            }
            case 12: {
                //第十二章
                this.selectedIndex2 = 5;
                byte[] frameIndices = new byte[]{22, 10, 10, 10, 10};
                byte[] animationCycles = new byte[]{0, 14, 14, 14, 14};
                byte[] spawnXPositions = new byte[]{0, 10, 23, 13, 21};
                byte[] spawnYPositions = new byte[]{0, 13, 7, 19, 17};
                byte[][] bounds = new byte[][]{{0, 0, 0, 0, 0}, {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45}};
                byte[] directions = new byte[]{0, 1, 1, 1, 1};
                byte[] rows = new byte[]{0, 2, 0, 0, 2};
                this.sprites = new Sprite[this.selectedIndex2];
                for (int i = 0; i < this.selectedIndex2; i++) {
                    if (i == 0) {
                        this.sprites[0] = this.player;
                        this.player.row = (byte) 1;
                        this.player.setFrames(GameData.actionCodes);
                        this.player.setPosition(this.cursorX, this.cursorY, false);
                    } else {
                        this.sprites[i] = new Sprite(this.slots[frameIndices[i] - 1], (byte) (24 + i));
                        this.sprites[i].setPosition(spawnXPositions[i] * 16, spawnYPositions[i] * 16, true);
                        this.sprites[i].reach = ANIM_FRAMES_A[frameIndices[i] - 1];
                        this.sprites[i].spacing = ANIM_FRAMES_B[frameIndices[i] - 1];
                        if (this.partner.rate - animationCycles[i] >= 5) this.sprites[i].setOffsetAndSpeed(1,
                                1, animationCycles[i] + this.partner.rate / 5, 1);
                        else this.sprites[i].setOffsetAndSpeed(1, 1, animationCycles[i], 1);
                        this.sprites[i].setBoundsFromArray(bounds[i]);
                        this.sprites[i].row = rows[i];
                        if (directions[i] == 1) {
                            this.sprites[i].setFrames(GameData.actionCodes);
                        } else if (directions[i] == 0) this.sprites[i].setFrames(GameData.flagBytes);
                    }
                }
                break;
            }
            case 13: {
                //第十三章
                if (!bonusUnlocked) {
                    bonusUnlocked = true;
                    enterState((byte) 114);
                    return;
                }
                this.selectedIndex2 = 2;
                byte[] frameIndices = new byte[]{22, 10};
                byte[] animationCycles = new byte[]{0, 20};
                byte[] spawnXPositions = new byte[]{0, 15};
                byte[] spawnYPositions = new byte[]{0, 11};
                byte[][] bounds = new byte[][]{{0, 0, 0, 0, 0}, {1, 30, 30, 45, 45}};
                byte[] directions = new byte[]{0, 1};
                byte[] rows = new byte[]{0, 2};
                this.sprites = new Sprite[this.selectedIndex2];
                for (int i = 0; i < this.selectedIndex2; i++) {
                    if (i == 0) {
                        this.sprites[0] = this.player;
                        this.player.row = (byte) 1;
                        this.player.setFrames(GameData.actionCodes);
                        this.player.setPosition(this.cursorX, this.cursorY, false);
                    } else {
                        this.sprites[i] = new Sprite(this.slots[frameIndices[i] - 1], (byte) (24 + i));
                        this.sprites[i].setPosition(spawnXPositions[i] * 16, spawnYPositions[i] * 16, true);
                        this.sprites[i].reach = ANIM_FRAMES_A[frameIndices[i] - 1];
                        this.sprites[i].spacing = ANIM_FRAMES_B[frameIndices[i] - 1];
                        if (this.partner.rate - animationCycles[i] >= 5) this.sprites[i].setOffsetAndSpeed(1,
                                1, animationCycles[i] + this.partner.rate / 5, 1);
                        else this.sprites[i].setOffsetAndSpeed(1, 1, animationCycles[i], 1);
                        this.sprites[i].setBoundsFromArray(bounds[i]);
                        this.sprites[i].row = rows[i];
                        if (directions[i] == 1) {
                            this.sprites[i].setFrames(GameData.actionCodes);
                        } else if (directions[i] == 0) this.sprites[i].setFrames(GameData.flagBytes);
                    }
                }
                break;
            }
            case 14: {
                //第十四章
                this.selectedIndex2 = 4;
                byte[] frameIndices = new byte[]{22, 6, 6, 6};
                byte[] animationCycles = new byte[]{0, 16, 17, 16};
                byte[] spawnXPositions = new byte[]{0, 10, 4, 11};
                byte[] spawnYPositions = new byte[]{0, 8, 11, 18};
                byte[][] bounds = new byte[][]{{0, 0, 0, 0, 0}, {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45}};
                byte[] directions = new byte[]{0, 1, 1, 1};
                byte[] rows = new byte[]{0, 2, 0, 0};
                this.sprites = new Sprite[this.selectedIndex2];
                for (int i = 0; i < this.selectedIndex2; i++) {
                    if (i == 0) {
                        this.sprites[0] = this.player;
                        this.player.row = (byte) 1;
                        this.player.setFrames(GameData.actionCodes);
                        this.player.setPosition(this.cursorX, this.cursorY, false);
                    } else {
                        this.sprites[i] = new Sprite(this.slots[frameIndices[i] - 1], (byte) (24 + i));
                        this.sprites[i].setPosition(spawnXPositions[i] * 16, spawnYPositions[i] * 16, true);
                        this.sprites[i].reach = ANIM_FRAMES_A[frameIndices[i] - 1];
                        this.sprites[i].spacing = ANIM_FRAMES_B[frameIndices[i] - 1];
                        if (this.partner.rate - animationCycles[i] >= 5) this.sprites[i].setOffsetAndSpeed(1,
                                1, animationCycles[i] + this.partner.rate / 5, 1);
                        else this.sprites[i].setOffsetAndSpeed(1, 1, animationCycles[i], 1);
                        this.sprites[i].setBoundsFromArray(bounds[i]);
                        this.sprites[i].row = rows[i];
                        if (directions[i] == 1) {
                            this.sprites[i].setFrames(GameData.actionCodes);
                        } else if (directions[i] == 0) this.sprites[i].setFrames(GameData.flagBytes);
                    }
                }
                break;
            }
            case 15: {
                //第十五章
                this.selectedIndex2 = 4;
                byte[] frameIndices = new byte[]{22, 6, 7, 7};
                byte[] animationCycles = new byte[]{0, 20, 18, 18};
                byte[] spawnXPositions = new byte[]{0, 5, 8, 13};
                byte[] spawnYPositions = new byte[]{0, 14, 8, 6};
                byte[][] bounds = new byte[][]{{0, 0, 0, 0, 0}, {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45}};
                byte[] directions = new byte[]{0, 1, 1, 1};
                byte[] rows = new byte[]{0, 2, 0, 0};
                this.sprites = new Sprite[this.selectedIndex2];
                for (int i = 0; i < this.selectedIndex2; i++) {
                    if (i == 0) {
                        this.sprites[0] = this.player;
                        this.player.row = (byte) 1;
                        this.player.setFrames(GameData.actionCodes);
                        this.player.setPosition(this.cursorX, this.cursorY, false);
                    } else {
                        this.sprites[i] = new Sprite(this.slots[frameIndices[i] - 1], (byte) (24 + i));
                        this.sprites[i].setPosition(spawnXPositions[i] * 16, spawnYPositions[i] * 16, true);
                        this.sprites[i].reach = ANIM_FRAMES_A[frameIndices[i] - 1];
                        this.sprites[i].spacing = ANIM_FRAMES_B[frameIndices[i] - 1];
                        if (this.partner.rate - animationCycles[i] >= 5) this.sprites[i].setOffsetAndSpeed(1,
                                1, animationCycles[i] + this.partner.rate / 5, 1);
                        else this.sprites[i].setOffsetAndSpeed(1, 1, animationCycles[i], 1);
                        this.sprites[i].setBoundsFromArray(bounds[i]);
                        this.sprites[i].row = rows[i];
                        if (directions[i] == 1) {
                            this.sprites[i].setFrames(GameData.actionCodes);
                        } else if (directions[i] == 0) this.sprites[i].setFrames(GameData.flagBytes);
                    }
                }
                break;
            }
            case 16: {
                //第十六章
                this.selectedIndex2 = 5;
                byte[] frameIndices = new byte[]{22, 6, 7, 6, 7};
                byte[] animationCycles = new byte[]{0, 18, 18, 18, 17};
                byte[] spawnXPositions = new byte[]{0, 6, 10, 18, 18};
                byte[] spawnYPositions = new byte[]{0, 15, 7, 8, 15};
                byte[][] bounds = new byte[][]{{0, 0, 0, 0, 0}, {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45}};
                byte[] directions = new byte[]{0, 1, 1, 1, 1};
                byte[] rows = new byte[]{0, 2, 0, 0, 2};
                this.sprites = new Sprite[this.selectedIndex2];
                for (int i = 0; i < this.selectedIndex2; i++) {
                    if (i == 0) {
                        this.sprites[0] = this.player;
                        this.player.row = (byte) 1;
                        this.player.setFrames(GameData.actionCodes);
                        this.player.setPosition(this.cursorX, this.cursorY, false);
                    } else {
                        this.sprites[i] = new Sprite(this.slots[frameIndices[i] - 1], (byte) (24 + i));
                        this.sprites[i].setPosition(spawnXPositions[i] * 16, spawnYPositions[i] * 16, true);
                        this.sprites[i].reach = ANIM_FRAMES_A[frameIndices[i] - 1];
                        this.sprites[i].spacing = ANIM_FRAMES_B[frameIndices[i] - 1];
                        if (this.partner.rate - animationCycles[i] >= 5) this.sprites[i].setOffsetAndSpeed(1,
                                1, animationCycles[i] + this.partner.rate / 5, 1);
                        else this.sprites[i].setOffsetAndSpeed(1, 1, animationCycles[i], 1);
                        this.sprites[i].setBoundsFromArray(bounds[i]);
                        this.sprites[i].row = rows[i];
                        if (directions[i] == 1) {
                            this.sprites[i].setFrames(GameData.actionCodes);
                        } else if (directions[i] == 0) this.sprites[i].setFrames(GameData.flagBytes);
                    }
                }
                break;
            }
            case 17: {
                //第十七章
                this.selectedIndex2 = 5;
                byte[] frameIndices = new byte[]{22, 7, 7, 7, 7};
                byte[] animationCycles = new byte[]{0, 20, 20, 20, 20};
                byte[] spawnXPositions = new byte[]{0, 5, 9, 17, 6};
                byte[] spawnYPositions = new byte[]{0, 7, 8, 7, 14};
                byte[][] bounds = new byte[][]{{0, 0, 0, 0, 0}, {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45}};
                byte[] directions = new byte[]{0, 1, 1, 1, 1};
                byte[] rows = new byte[]{0, 2, 0, 0, 2};
                this.sprites = new Sprite[this.selectedIndex2];
                for (int i = 0; i < this.selectedIndex2; i++) {
                    if (i == 0) {
                        this.sprites[0] = this.player;
                        this.player.row = (byte) 1;
                        this.player.setFrames(GameData.actionCodes);
                        this.player.setPosition(this.cursorX, this.cursorY, false);
                    } else {
                        this.sprites[i] = new Sprite(this.slots[frameIndices[i] - 1], (byte) (24 + i));
                        this.sprites[i].setPosition(spawnXPositions[i] * 16, spawnYPositions[i] * 16, true);
                        this.sprites[i].reach = ANIM_FRAMES_A[frameIndices[i] - 1];
                        this.sprites[i].spacing = ANIM_FRAMES_B[frameIndices[i] - 1];
                        if (this.partner.rate - animationCycles[i] >= 5) this.sprites[i].setOffsetAndSpeed(1,
                                1, animationCycles[i] + this.partner.rate / 5, 1);
                        else this.sprites[i].setOffsetAndSpeed(1, 1, animationCycles[i], 1);
                        this.sprites[i].setBoundsFromArray(bounds[i]);
                        this.sprites[i].row = rows[i];
                        if (directions[i] == 1) {
                            this.sprites[i].setFrames(GameData.actionCodes);
                        } else if (directions[i] == 0) this.sprites[i].setFrames(GameData.flagBytes);
                    }
                }
                break;
            }
            case 18: {
                //第十八章
                if (this.gameState.flags[10][1] == 1 && currentLevel == 18 && this.bagItems[2][1] != 4) {
                    this.selectedIndex2 = 2;
                    this.sprites = new Sprite[this.selectedIndex2];
                    this.sprites[0] = this.player;
                    this.player.row = (byte) 1;
                    this.player.setFrames(GameData.actionCodes);
                    // slots[7] is used directly, so its type 52, rate 15 and position remain on
                    // that shared slot. This branch does not move player to cursorX/cursorY.
                    this.sprites[1] = this.slots[7];
                    this.sprites[1].type = 52;
                    this.sprites[1].setOffsetAndSpeed(1, 1, 15, 2);
                    this.sprites[1].rate = 15;
                    this.sprites[1].setPosition(176, 96, true);
                    this.sprites[1].row = (byte) 0;
                    this.sprites[1].setFrames(GameData.actionCodes);
                    this.sprites[1].setBoundsFromSpawn(2, 30, 30, 20, 20);
                    this.sprites[1].reach = 21;
                    this.sprites[1].spacing = 38;
                } else {
                    this.selectedIndex2 = 1;
                    this.sprites = new Sprite[this.selectedIndex2];
                    this.sprites[0] = this.player;
                    this.player.row = (byte) 1;
                    this.player.setFrames(GameData.actionCodes);
                    this.player.setPosition(this.cursorX, this.cursorY, false);
                }
                break;
            }
            // Levels 8 and 9 come after 18 in the switch. Every case ends in break or return, so
            // the order has no effect.
            case 8: {
                //第八章
                this.selectedIndex2 = 5;
                byte[] frameIndices = new byte[]{22, 4, 4, 4, 4};
                byte[] animationCycles = new byte[]{0, 6, 6, 6, 6};
                byte[] spawnXPositions = new byte[]{0, 13, 9, 18, 25};
                byte[] spawnYPositions = new byte[]{0, 8, 16, 16, 14};
                byte[][] bounds = new byte[][]{{0, 0, 0, 0, 0}, {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45}};
                byte[] directions = new byte[]{0, 1, 1, 1, 1};
                byte[] rows = new byte[]{0, 2, 0, 0, 2};
                this.sprites = new Sprite[this.selectedIndex2];
                for (int i = 0; i < this.selectedIndex2; i++) {
                    if (i == 0) {
                        this.sprites[0] = this.player;
                        this.player.row = (byte) 1;
                        this.player.setFrames(GameData.actionCodes);
                        this.player.setPosition(this.cursorX, this.cursorY, false);
                    } else {
                        this.sprites[i] = new Sprite(this.slots[frameIndices[i] - 1], (byte) (24 + i));
                        this.sprites[i].setPosition(spawnXPositions[i] * 16, spawnYPositions[i] * 16, true);
                        this.sprites[i].reach = ANIM_FRAMES_A[frameIndices[i] - 1];
                        this.sprites[i].spacing = ANIM_FRAMES_B[frameIndices[i] - 1];
                        if (this.partner.rate - animationCycles[i] >= 5) this.sprites[i].setOffsetAndSpeed(1,
                                1, animationCycles[i] + this.partner.rate / 5, 1);
                        else this.sprites[i].setOffsetAndSpeed(1, 1, animationCycles[i], 1);
                        this.sprites[i].setBoundsFromArray(bounds[i]);
                        this.sprites[i].row = rows[i];
                        if (directions[i] == 1) {
                            this.sprites[i].setFrames(GameData.actionCodes);
                        } else if (directions[i] == 0) this.sprites[i].setFrames(GameData.flagBytes);
                    }
                }
                break;
            }
            case 9: {
                //第九章
                this.selectedIndex2 = 5;
                byte[] frameIndices = new byte[]{22, 9, 9, 9, 9};
                byte[] animationCycles = new byte[]{0, 12, 14, 12, 20};
                byte[] spawnXPositions = new byte[]{0, 12, 6, 14, 25};
                byte[] spawnYPositions = new byte[]{0, 8, 17, 20, 21};
                byte[][] bounds = new byte[][]{{0, 0, 0, 0, 0}, {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45},
                        {1, 30, 30, 45, 45}};
                byte[] directions = new byte[]{0, 1, 1, 1, 1};
                byte[] rows = new byte[]{0, 2, 0, 0, 2};
                this.sprites = new Sprite[this.selectedIndex2];
                for (int i = 0; i < this.selectedIndex2; i++) {
                    if (i == 0) {
                        this.sprites[0] = this.player;
                        this.player.row = (byte) 1;
                        this.player.setFrames(GameData.actionCodes);
                        this.player.setPosition(this.cursorX, this.cursorY, false);
                    } else {
                        this.sprites[i] = new Sprite(this.slots[frameIndices[i] - 1], (byte) (24 + i));
                        this.sprites[i].setPosition(spawnXPositions[i] * 16, spawnYPositions[i] * 16, true);
                        this.sprites[i].reach = ANIM_FRAMES_A[frameIndices[i] - 1];
                        this.sprites[i].spacing = ANIM_FRAMES_B[frameIndices[i] - 1];
                        if (this.partner.rate - animationCycles[i] >= 5) this.sprites[i].setOffsetAndSpeed(1,
                                1, animationCycles[i] + this.partner.rate / 5, 1);
                        else this.sprites[i].setOffsetAndSpeed(1, 1, animationCycles[i], 1);
                        this.sprites[i].setBoundsFromArray(bounds[i]);
                        this.sprites[i].row = rows[i];
                        if (directions[i] == 1) {
                            this.sprites[i].setFrames(GameData.actionCodes);
                        } else if (directions[i] == 0) this.sprites[i].setFrames(GameData.flagBytes);
                    }
                }
                break;
            }
            // Level 0 and any unlisted value build nothing: sprites and animFrames stay null, and
            // selectedIndex2 keeps its last value.
            case 0:
            default: {
            }
        }
    }
}
