package net.obranor.game.mobilepetII.screen;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.obranor.game.mobilepetII.GameData;
import net.obranor.game.mobilepetII.SpriteAnimator;
import net.obranor.game.mobilepetII.gameMidlet;
import net.obranor.game.mobilepetII.battle.Combat;
import net.obranor.game.mobilepetII.map.TileMap;
import net.obranor.game.mobilepetII.entity.script.ScriptInterpreter;
import net.obranor.game.mobilepetII.entity.script.ScriptReader;
import net.obranor.game.mobilepetII.entity.sprite.Sprite;
import net.obranor.game.mobilepetII.text.GameState;
import net.obranor.game.mobilepetII.text.TextTables;

/**
 * Full-screen canvas for the 176x208 display that draws the world, battle HUD, menu tabs and
 * handbook. The flags below are static, so they are shared by every instance and keep their values
 * between screens.
 */
public class GameScreen extends FullCanvas implements Runnable {

    gameMidlet midlet;
    public DirectGraphics directGraphics = null;
    Image image;
    public static final byte ACTION_SELECT = 101;
    TileMap map;
    private static byte currentLevel = 0;
    public GameState gameState;
    ScriptReader backSprite;
    ScriptReader footerIcon;
    ScriptReader leftSprite;
    ScriptReader mapIcon;
    ScriptReader attackPet1Map;
    ScriptReader attackPet2Map;
    ScriptReader attackPet3Map;
    ScriptReader fatherMap;
    
    ScriptInterpreter karingActor;
    ScriptInterpreter infoPanel;
    ScriptInterpreter hudSprite;
    ScriptInterpreter effectSprite;
    ScriptInterpreter attackPet1Actor;
    ScriptInterpreter attackPet2Actor;
    ScriptInterpreter attackPet3Actor;
    ScriptInterpreter cursorSprite;
    static int animFrame = 0;
    Sprite hpBar;
    Sprite enemyPet;
    Sprite attackIcon;
    Sprite attackSprite2;
    Sprite attackSprite3;
    public Sprite player;
    public Sprite partner;
    Sprite guard;
    Sprite itemSlotB;
    public Sprite sprites[];
    private static final String labelPrimary = "\u662F";
    private static int lastSelection = -1;
    String[] mapNames;
    private int selectedIndex;
    private int petPoint;
    private boolean hasPet;
    private int choiceIndex;
    private static boolean dialogFinished = false;
    public int scrollX;
    public int stage;
    public int mapIndex;
    public byte[][] bagItems;
    public byte bagItemCount;
    public byte caughtSlots[][];
    public byte addStat[];
    public byte itemBytes[];
    private static boolean drawGrid = false;
    private static boolean menuOpen = false;
    private static boolean debugMode = false;
    private static boolean animating = false;
    private static boolean helpRequested = false;
    public static byte[] ownedMask = null;
    private static final String encodedLabelB = "\u8840\u74F6";

    /**
     * Draws the yes/no prompt inside the icon frame centred at (88,104). Any choiceIndex other
     * than 0 or 1 draws nothing.
     */
    private void drawChoiceLabel(Graphics g) {
        switch (choiceIndex) {
        case 0:
            g.drawImage(midlet.iconFrame, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
            g.setColor(0xFFFFFF);
            g.drawString(labelPrimary, 88, 94, Graphics.TOP | Graphics.HCENTER);
            break;

        case 1:
            g.drawImage(midlet.iconFrame, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
            g.setColor(0xFFFFFF);
            g.drawString("否", 88, 94, Graphics.TOP | Graphics.HCENTER);
            break;
        }
    }

    /**
     * The map is repainted here only when stage is 1. On other stages the battle HUD draws over
     * whatever the frame already holds.
     */
    private void drawBattleHud(Graphics g) {
        if (stage == 1) {
            map.paintAll(g);
        }
        // The hint line appears only after animFrame passes 80.
        if (animFrame > 80) {
            g.setColor(0xFF);
            g.drawString("按5键 使用魔法攻击对方", 1, 192, Graphics.TOP | Graphics.LEFT);
        }
        g.drawImage(midlet.petIcons[0], 1, 1, Graphics.TOP | Graphics.LEFT);
        g.drawImage(midlet.petIcons[9], 149, 1, Graphics.TOP | Graphics.LEFT);
        g.drawImage(midlet.battleHeader, 88, 4, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xff0000);
        // Health runs from 0 to 34, and the red fill is the lost part, 34 - hp. With enemy hp 30
        // the bar is 4px wide from x=41. The other bar is anchored at its right end, 135: hp 30
        // gives x=131, width 4, so its loss grows leftward.
        g.fillRect(41, 5, 34 - enemyPet.hp, 4);
        g.fillRect(135 - (34 - hpBar.hp), 5, 34 - hpBar.hp, 4);
        // Shadows go down before the sprites so the sprites cover them. World positions become
        // screen positions by subtracting the map offset. The enemy shadow sits 10px lower than
        // the other.
        g.drawImage(midlet.shadow, hpBar.posX + 16 - map.offsetX, hpBar.posY + 30 - map.offsetY, Graphics.VCENTER | Graphics.HCENTER);
        g.drawImage(midlet.shadow, enemyPet.posX + 16 - map.offsetX, enemyPet.posY + 30 + 10 - map.offsetY, Graphics.VCENTER | Graphics.HCENTER);
        hpBar.paint(g, directGraphics, hpBar.posX - map.offsetX, hpBar.posY - map.offsetY, 8192);
        enemyPet.paint(g, directGraphics, enemyPet.posX - map.offsetX, enemyPet.posY - map.offsetY, 8192);
        // The clip is reset to the full screen so the effect animation is not cut by any clip left
        // from earlier drawing.
        g.setClip(0, 0, 176, 208);
        if (hpBar.effectActive) {
            System.out.println("timebegin is " + hpBar.effectBegin);
            SpriteAnimator.drawAnimation(hpBar, g, midlet.effectFrames, hpBar.posX + 16 - map.offsetX, hpBar.posY + 30 - map.offsetY, SpriteAnimator.frameOrder, 150, Graphics.BOTTOM | Graphics.HCENTER);
        }
        // Health is refilled to 34 before the action fires. Without that, triggerAction(0x6d)
        // would fire again on every frame while hp stays 0.
        if (hpBar.hp == 0) {
            hpBar.hp = 34;
            triggerAction((byte) 0x6d);
        }
        // The fade is drawn last so it covers the whole HUD.
        drawCheckerFade(g);
    }

    /**
     * Order matters: the map goes first, then overlays, each drawn over the ones before it. Every
     * overlay helper returns at once when its flag is off.
     */
    private void drawWorld(Graphics g) {
        map.paint(g, player.centerX, player.centerY);
        // Pet levels are shown only on levels beyond 1 while help is requested, and only for
        // sprites whose status is 23 or more.
        if (helpRequested && currentLevel > 1) {
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i].status >= 23) {
                    drawPetLevel(g, sprites[i]);
                }

            }
        }
        drawBottomBar(g);
        drawMoney(g, 1, 1);
        drawHint(g);
        drawStatusPanel(g, 166, 40);
        drawHandbook(g);
        drawTabPage(g);
        drawPetInfoCard(g, partner, 2, 74, 84, 93);
        // lastSelection is 1-based (mapNames[lastSelection - 1]), and -1 means nothing is blocked.
        // The message shows only on level 1 while animFrame is positive.
        if (currentLevel == 1 && ((lastSelection) != -1 && animFrame > 0)) {
            drawFramedBox(g, 0, 186, 176, 22);
            g.setColor(0xffffff);
            g.drawString("长老未批准进入" + mapNames[lastSelection - 1], 88, 191, Graphics.HCENTER | Graphics.TOP);
            // drawFramedBox leaves the clip set to the box, so it is widened again before the
            // blocker images are placed at map positions.
            g.setClip(0, 0, 176, 208);
            switch (lastSelection) {
                case 1:
                    g.drawImage(midlet.blockerImage, 430 - map.offsetX, 176 - map.offsetY, Graphics.TOP | Graphics.LEFT);
                    break;
                case 2:
                    // The DirectGraphics is fetched again from the current Graphics before use,
                    // because it works on the Graphics it was obtained from.
                    directGraphics = DirectUtils.getDirectGraphics(g);
                    directGraphics.drawImage(midlet.blockerImage, 30 - map.offsetX, 64 - map.offsetY, Graphics.TOP | Graphics.LEFT, 8192);
                    break;
                case 3:
                    g.drawImage(midlet.blockerImage, 288 - map.offsetX, 0 - map.offsetY, Graphics.TOP | Graphics.LEFT);
                    break;
            }
        }
    }

    private void drawBottomBar(Graphics g) {
        g.drawImage(midlet.leftSoftKey, 1, 191, Graphics.TOP | Graphics.LEFT);
        g.drawImage(midlet.rightSoftKey, 150, 191, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Drops the battle sprites, readers and actors so the garbage collector can reclaim them.
     * Reader data arrays are cleared before the readers themselves. Call this at most once per
     * load: a second call dereferences backSprite, which is then null. Any use of these fields
     * before they are reassigned throws NullPointerException.
     */
    private void releaseBattleState() {
        hpBar = null;
        enemyPet = null;
        attackIcon = null;
        attackSprite2 = null;
        attackSprite3 = null;

        backSprite.data = null;
        leftSprite.data = null;
        mapIcon.data = null;

        attackPet1Map.data = null;
        attackPet2Map.data = null;
        attackPet2Map.data = null;

        backSprite = null;
        leftSprite = null;
        mapIcon = null;

        attackPet1Map = null;
        attackPet2Map = null;
        attackPet3Map = null;

        karingActor = null;
        hudSprite = null;
        effectSprite = null;
        attackPet1Actor = null;
        attackPet2Actor = null;
        attackPet3Actor = null;
        // Collecting, then yielding, gives the collector and other threads a turn before the next
        // screen allocates.
        collectGarbage();
        Thread.yield();
    }

    /**
     * Same release pattern for the fight screen, and the same once-only rule: a second call
     * dereferences fatherMap, which is then null.
     */
    private void releaseFightState() {
        hpBar = null;
        enemyPet = null;
        fatherMap.data = null;
        backSprite.data = null;
        footerIcon.data = null;
        leftSprite.data = null;
        mapIcon.data = null;
        fatherMap = null;
        backSprite = null;
        footerIcon = null;
        leftSprite = null;
        mapIcon = null;
        karingActor = null;
        infoPanel = null;
        hudSprite = null;
        effectSprite = null;
        cursorSprite = null;
        collectGarbage();
        Thread.yield();
    }

    /**
     * The bar is anchored to the bottom of the screen at y = 208 - height. With height 40 it
     * starts at y=168. The clip is reset even when the bar is skipped.
     */
    private void drawStatusPanel(Graphics g, int width, int height) {
        if (!drawGrid) {
            return;
        }
        // only while the player is not at the bottom edge of the map
        if (player.centerY < map.loadedLevelId * map.mapRows - 34) {
            drawTitleBar(g, 0, 208 - height, width, height);
            drawLevelBar(g);
        }
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Both gauges start at x = 50 + width of "等级" + 5. The level fill is 3px per level. The brown
     * strip covers the unearned experience of a 58px gauge. With experienceGained 0 it covers all
     * 58px, and at 58 it covers none. Values above 58 give a negative width, and nothing is drawn.
     */
    private void drawLevelBar(Graphics g) {
        g.drawImage(midlet.iconFrame, 5, 171, Graphics.LEFT | Graphics.TOP);
        g.drawImage(midlet.petIcons[partner.petType - 1], 5 + midlet.iconFrame.getWidth() / 2, 171 + midlet.iconFrame.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
        g.drawImage(midlet.statusIcon, 5, 194, Graphics.LEFT | Graphics.TOP);
        g.setColor(0xffffff);
        g.drawString("等级", 50, 175, Graphics.LEFT | Graphics.TOP);
        g.drawString("经验", 50, 192, Graphics.LEFT | Graphics.TOP);
        g.setColor(0xF0E870);
        g.fillRect(50 + Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth("等级") + 5, 177, partner.level * 3, 12);
        g.drawImage(midlet.levelGauge, 50 + Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth("等级") + 5, 177, Graphics.LEFT | Graphics.TOP);
        g.drawImage(midlet.expGauge, 50 + Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth("等级") + 5, 196, Graphics.LEFT | Graphics.TOP);
        g.setColor(0x905028);
        g.fillRect(50 + Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth("等级") + 5 + 1 + (Combat.experienceGained), 197, 58 - Combat.experienceGained, 3);
    }

    /**
     * Shown only when both drawGrid and menuOpen are set. The partner parameter hides the field of
     * the same name. The attack and defence figures include the bonus bytes addStat[0] and
     * itemBytes[0].
     */
    private void drawPetInfoCard(Graphics g, Sprite partner, int x, int y, int w, int h) {

        if (!drawGrid || !menuOpen) {
            return;
        }
        drawFramedBox(g, x, y, w, h);
        g.drawImage(midlet.iconFrame, x + 3 + 2, y + 3 + 2, Graphics.LEFT | Graphics.TOP);
        g.drawImage(midlet.petIcons[partner.petType - 1], x + 3 + 2 + 13, y + 3 + 2 + 13, Graphics.VCENTER | Graphics.HCENTER);
        g.setColor(0xffffff);
        g.drawString("等级", x + 3 + 2 + 27, y + 3 + 2 + 6, Graphics.LEFT | Graphics.TOP);
        g.drawString("生命:", x + 3 + 2, y + 3 + 4 + 26, Graphics.LEFT | Graphics.TOP);
        g.drawString("攻击力:", x + 3 + 2, y + 3 + 4 + 26 + 15, Graphics.LEFT | Graphics.TOP);
        g.drawString("防御力:", x + 3 + 2, y + 3 + 4 + 26 + 30, Graphics.LEFT | Graphics.TOP);
        g.setColor(0x57EE15);
        g.drawString("" + (partner.level) + "", x + 3 + 2 + 27 + 28, y + 3 + 2 + 6, Graphics.LEFT | Graphics.TOP);
        g.drawString("" + (Combat.maxHealthOf(partner)) + "", x + 3 + 2 + 40, y + 3 + 4 + 26, Graphics.LEFT | Graphics.TOP);
        g.drawString(((Combat.criticalRateOf(partner) + addStat[0])) + "", x + 3 + 2 + 40, y + 3 + 4 + 26 + 15, Graphics.LEFT | Graphics.TOP);
        g.drawString((Combat.dodgeRateOf(partner) + itemBytes[0]) + "", x + 3 + 2 + 40, y + 3 + 4 + 26 + 30, Graphics.LEFT | Graphics.TOP);
        g.setColor(0xBBF2A3);
        g.drawString("按*号键退出", x + 3 + 13, y + 3 + 4 + 26 + 44, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Three tabs sit 26px apart. The cursor is right-anchored at 98 + 26 * selectedIndex, so
     * selectedIndex must stay in 0..2.
     */
    private void drawTabPage(Graphics g) {
        if (!animating) {
            return;
        }
        drawBackground(g);
        g.drawImage(midlet.titleImage, 5, 4, Graphics.TOP | Graphics.LEFT);
        g.drawImage(midlet.mapTabIcon, 98, 4, Graphics.LEFT | Graphics.TOP);
        g.drawImage(midlet.diaryTabIcon, 125, 4, Graphics.LEFT | Graphics.TOP);
        g.drawImage(midlet.bagTabIcon, 152, 4, Graphics.LEFT | Graphics.TOP);
        g.drawImage(midlet.cursor, 98 + selectedIndex * 26, 4, Graphics.TOP | Graphics.RIGHT);
        g.setColor(0xffffff);
        switch (selectedIndex) {
            case 0: // Map
                g.drawString("宠物岛地图", 46, 5, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0xCC33CC);
                // number of the current level within its area, 0 for none
                int stage_ = 0;
                // Levels are grouped 2-4, 5-8, 9-13 and 14-18. For example, level 6 gives 6 - 4 =
                // 2. Level 1 and any value outside these ranges give 0, so only the area name is
                // shown. stage is a 1-based index into areaNames.
                if (currentLevel == 1) {
                    stage_ = 0;
                } else if (currentLevel >= 2 && currentLevel <= 4) {
                    stage_ = currentLevel - 1;
                } else if (currentLevel >= 5 && currentLevel <= 8) {
                    stage_ = currentLevel - 4;
                } else if (currentLevel >= 9 && currentLevel <= 13) {
                    stage_ = currentLevel - 8;
                } else if (currentLevel >= 14 && currentLevel <= 18) {
                    stage_ = currentLevel - 13;
                }
                if (stage_ != 0) {
                    g.drawString("当前位置:" + GameData.areaNames[stage - 1] + stage_, 10, 26, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawString("当前位置:" + GameData.areaNames[stage - 1], 10, 26, Graphics.TOP | Graphics.LEFT);
                }
                // Only the first mapIndex areas are revealed on the map.
                for (int j = 0; j < mapIndex; j++) {
                    g.drawImage(midlet.mapAreaImages[j], GameData.areaIconPositions[j][0], GameData.areaIconPositions[j][1], Graphics.LEFT | Graphics.TOP);
                }
                int stage2 = stage - 1;
                int x_ = GameData.areaIconPositions[stage2][0] + (midlet.mapAreaImages[stage2].getWidth() / 2);
                int y_ = GameData.areaIconPositions[stage2][1] + (midlet.mapAreaImages[stage2].getHeight() / 2);
                g.drawImage(midlet.locationMarker, x_, y_, Graphics.VCENTER | Graphics.HCENTER);
                // On every sixth frame the arrow is lifted 2px, which makes it bob over the
                // marker.
                if (animFrame % 6 == 0) {
                    y_ = (GameData.areaIconPositions[stage2][1] + (midlet.mapAreaImages[stage2].getHeight() / 2)) - 2;
                }
                g.drawImage(midlet.locationArrow, x_, y_, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            case 1: // Diary
                g.drawString("日记本", 46, 5, Graphics.TOP | Graphics.HCENTER);

                g.setClip(5, 31, 166, 156);
                // b holds at most four entries, so no more than four records may carry flag 1.
                // Only the first is shown. Its value indexes the text tables from 41, so it must
                // be 41 or more.
                int index = 0;
                byte b[] = new byte[4];
                if (gameState.itemCount() > 0) {
                    System.out.println(".....ooo");
                    for (int r = 0; r < gameState.itemCount(); r++) {
                        if (gameState.records()[r][1] == 1) {
                            b[index] = gameState.records()[r][2];
                            index++;
                        }
                    }
                    g.setColor(0x4E93F1);
                    g.drawString(TextTables.keywords[b[0] - 41], 7, 33, Graphics.TOP | Graphics.LEFT);
                    if (!dialogFinished) {
                        drawTypedText(g, 10, 10, TextTables.storyLines[b[0] - 41], 0x583020, Graphics.TOP | Graphics.LEFT, 35 + 16, 170, false, false, true, true, 0);
                    }
                }
                g.setClip(0, 0, 176, 208);
                break;

            case 2: // Bag
                g.drawString("背包", 46, 5, Graphics.TOP | Graphics.HCENTER);
                TradeScreen.drawFrame(midlet, g, directGraphics, 8, 25, midlet.slotFrame.getHeight(), 0);
                g.drawImage(midlet.bagIcon, 8 + midlet.slotFrame.getWidth(), 25 + midlet.slotFrame.getHeight(), Graphics.VCENTER | Graphics.HCENTER);
                g.drawString("身上", 74, 40, Graphics.TOP | Graphics.LEFT);
                g.drawString("宠物球", 74, 70, Graphics.TOP | Graphics.LEFT);
                g.drawImage(midlet.petIcons[partner.petType - 1], 114, 37, Graphics.TOP | Graphics.LEFT);
                // Slot values are 1-based pet types, and 0 marks an empty ball.
                if (caughtSlots[0][0] == 0) {
                    g.drawImage(midlet.emptyBallSlot1, 124, 77, Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    g.drawImage(midlet.petIcons[caughtSlots[0][0] - 1], 124, 77, Graphics.VCENTER | Graphics.HCENTER);
                }
                if (caughtSlots[1][0] == 0) {
                    g.drawImage(midlet.emptyBallSlot2, 154, 77, Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    g.drawImage(midlet.petIcons[caughtSlots[1][0] - 1], 154, 77, Graphics.VCENTER | Graphics.HCENTER);
                }
                int startY = 75;
                g.drawString("道具", 10, 25 + startY + 6, Graphics.TOP | Graphics.LEFT);
                drawFrame(g, 4, 25 + startY + 6 + 14, false, 165, 66, 0);
                // Each item slot is 45px wide.
                for (int j = 0; j < bagItemCount; j++) {
                    switch (bagItems[j][0]) {
                        case 0x50:
                            g.drawString("宠物手册", 10 + j * 45, 25 + startY + 6 + 23, Graphics.TOP | Graphics.LEFT);
                            g.drawImage(midlet.handbookIcon, 18 + j * 45, 25 + startY + 6 + 40, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 0x51:
                            g.drawString("水晶", 10 + j * 55, 25 + startY + 6 + 23, Graphics.TOP | Graphics.LEFT);
                            g.drawImage(midlet.crystalIcon, 20 + j * 45, 25 + startY + 6 + 40, Graphics.TOP | Graphics.LEFT);
                            g.drawImage(midlet.digits[bagItems[j][1]], 22 + j * 45, 25 + startY + 6 + 40 + 20 + 2, Graphics.TOP | Graphics.LEFT);
                            break;

                        case 0x52:
                            g.drawString(encodedLabelB, 10 + j * 55, 25 + startY + 6 + 23, Graphics.TOP | Graphics.LEFT);
                            g.drawImage(midlet.potionIcon, 20 + j * 45, 25 + startY + 6 + 40, Graphics.TOP | Graphics.LEFT);
                            // Potion counts are drawn as two digits, so 23 shows as 2 and 3.
                            // Counts must stay in 0..99. Crystal counts use a single digit.
                            int big = bagItems[j][1] / 10;
                            int small = bagItems[j][1] % 10;
                            g.drawImage(midlet.digits[big], 22 + j * 45, 25 + startY + 6 + 40 + 20 + 2, Graphics.TOP | Graphics.LEFT);
                            g.drawImage(midlet.digits[small], 22 + j * 45 + 8, 25 + startY + 6 + 40 + 20 + 2, Graphics.TOP | Graphics.LEFT);
                            break;

                    }
                }
                break;
        }
    }

    /**
     * The handbook is a 3x3 grid of 54px cells. Pet i sits in column i%3, row i/3. For i=4 its
     * icon is centred at (85,106). ownedMask is null until assigned, so it must be set before this
     * page is drawn. When hasPet is set, the detail page for petPoint is drawn instead.
     */
    private void drawHandbook(Graphics g) {
        if (!debugMode) {
            return;
        }

        drawBackground(g);
        g.drawImage(midlet.titleImage, 88, 4, Graphics.HCENTER | Graphics.TOP);
        if (!hasPet) {
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    TradeScreen.drawFrame(midlet, g, directGraphics, 10 + j * 54, 25 + i * 54, 19, 10);
                }
            }
            for (int i = 0; i < ownedMask.length; i++) {
                if (ownedMask[i] == 1) {
                    g.drawImage(midlet.petIcons[i], (10 + (i % 3) * 54 + 21), ((25 + (i / 3) * 54 + 34) - 7), Graphics.VCENTER | Graphics.HCENTER);
                }
            }
            g.drawImage(midlet.cursor, 5 + (petPoint % 3) * 54, 25 + (petPoint / 3) * 54 + 16, Graphics.LEFT | Graphics.TOP);
            g.setColor(0xffffff);
            g.drawString("宠物手册", 88, 5, Graphics.TOP | Graphics.HCENTER);
        } else {
            TradeScreen.drawFrame(midlet, g, directGraphics, 10, 25, midlet.slotFrame.getHeight(), 0);
            g.drawImage(midlet.petIcons[petPoint], 31, 25 + 54 / 2, Graphics.VCENTER | Graphics.HCENTER);
            g.setColor(0xffffff);
            g.drawString(GameData.petNames[petPoint], 65, 27, Graphics.LEFT | Graphics.TOP);
            g.drawString(GameData.handbookLabels[2], 65, 27 + 18, Graphics.LEFT | Graphics.TOP);
            g.drawString(GameData.handbookLabels[3], 65 + 60, 27 + 18, Graphics.LEFT | Graphics.TOP);
            g.drawString(GameData.handbookLabels[4], 65, 27 + 18 * 2, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * The clip reaches one row above the bar. The right corner is drawn at x+171 through
     * DirectGraphics. The fill leaves 3px at the top and at the bottom for the border.
     */
    public void drawTitleBar(Graphics g, int x, int y, int width, int height) {
        // frame
        g.setClip(0, y - 1, 176, height + 1);
        g.drawImage(midlet.barCorner, x, y, Graphics.LEFT | Graphics.TOP);
        g.drawImage(midlet.barEdge, x + 5, y, Graphics.LEFT | Graphics.TOP);
        // bottom line
        g.drawImage(midlet.barEdge, x + 5, y + height, Graphics.BOTTOM | Graphics.LEFT);
        // right
        directGraphics = DirectUtils.getDirectGraphics(g);
        directGraphics.drawImage(midlet.barCorner, x + 171, y, Graphics.LEFT | Graphics.TOP, 8192);
        // fill
        g.setColor(0x905028);
        g.fillRect(x + 5, y + 3, width, height - 3 - 3);
    }

    /**
     * Leaves the clip set to the box, so callers must reset it. The light fill overdraws the inner
     * outline. The result is a 1px dark edge, a 2px light band, and a dark interior from an inset
     * of 3.
     */
    public void drawFramedBox(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
        g.setColor(0x905028);
        g.drawRect(x, y, width, height);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(0xF7EF9F);
        g.fillRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(0x905028);
        g.fillRect(x + 3, y + 3, width - 6, height - 6);
    }

}
