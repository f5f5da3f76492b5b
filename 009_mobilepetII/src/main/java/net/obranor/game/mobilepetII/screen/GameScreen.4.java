package net.obranor.game.mobilepetII.screen;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.obranor.game.mobilepetII.GameData;
import net.obranor.game.mobilepetII.battle.Combat;
import net.obranor.game.mobilepetII.map.TileMap;
import net.obranor.game.mobilepetII.entity.script.ScriptInterpreter;
import net.obranor.game.mobilepetII.entity.sprite.Sprite;
import net.obranor.game.mobilepetII.text.GameState;
import net.obranor.game.mobilepetII.text.TextTables;
import net.obranor.game.mobilepetII.gameMidlet;

/**
 * Full-screen canvas whose draw methods all assume a 176x208 screen in their fills and clips. The
 * static flags backgroundDirty, needBackdrop and sceneDone make a scene repaint its background
 * once and then only add to it on later frames.
 */
public class GameScreen extends FullCanvas implements Runnable {

    gameMidlet midlet;
    public DirectGraphics directGraphics = null;
    Image image;
    public int state;
    public static final byte SCENE_STORY = 100;
    public static final byte ACTION_SELECT = 101;


    public static final byte GAME_STATE = 107;
    TileMap map;
    public GameState gameState;
    ScriptInterpreter mainScript, battleScript;
    private static boolean backgroundDirty = false;
    private static boolean sceneDone = false;
    private static boolean bonusShown = false;
    static int animFrame = 0;
    static int cooldown = 0;
    Sprite hpBar;
    Sprite enemyPet;
    Sprite attackIcon;
    Sprite attackSprite2;
    Sprite attackSprite3;
    public Sprite player;
    Sprite guard;
    Sprite itemGroup;
    public Sprite[] sprites;
    private static boolean needBackdrop = false;
    private static String[] menuItems = null;
    private int coinCount;
    private int charsPerLine;
    private static boolean dialogFinished = false;
    private static boolean flag = false;

    private long delayMs;
    public int scrollX, scrollY;
    public int petHp;
    private int activeIndex;
    public int money;
    public int attackPower;
    public int defensePower;
    public int petExp;
    public Sprite[] battlers;
    public byte[][] bagItems;
    public byte bagCount2;
    public byte eventCount;
    /**
     * Stays null until assigned elsewhere. It must be allocated before a type 3 reward is applied
     * in updateDialogue.
     */
    public static byte[] ownedMask = null;
    public static final byte[] ANIM_FRAMES_A = {16, 19, 16, 19, 21, 16, 19, 21, 16, 16, 21, 10, 9, 9, 9, 9, 9, 10, 9, 9};
    public static final byte[] ANIM_FRAMES_B = {40, 46, 26, 32, 30, 26, 30, 33, 26, 28, 46, 30, 26, 26, 26, 26, 26, 30, 26, 26};
    private static final String encodedLabelA = "水晶";
    private static final String[] continueOptions = {"继续游戏", "退出游戏", "保存游戏"};

    private void drawStory(Graphics g) {

        // The flag is cleared here, so the white fill happens once. Later frames only add newly
        // typed characters over it.
        if (backgroundDirty) {
            backgroundDirty = false;
            g.setColor(0xffffff);
            g.fillRect(0, 0, 176, 208);
        }
        if (!sceneDone) {
            String storyText = " 卡林终于找到了那堵墙，开启了秘道。此时一个身穿黑披风的神秘人出现了。他身后跟竟然跟着水晶龙克雷斯特，他召唤他的神兽向卡林发起了攻击，因为实力悬殊太大，卡林以及自己的宠物败下阵来。神秘人使用魔法把主角击晕了。等了很久以后，卡林醒来，却发现自己在黑暗中：这里是哪里？主角为什么会在这里？身上的宠物呢？难道卡林已经死了吗？ ";
            drawTypedText(g, 8, 10, storyText, 0xffffff, 36, 26, 120, false, false, true, false, 2);
            pause(delayMs);
        }

        // This is a separate check rather than an else, so if sceneDone turns true during
        // drawTypedText, the fade starts in the same paint.
        if (sceneDone) {
            fadeScreen(g, 0);
        }

    }

    private void drawOpening(Graphics g) {
        if (backgroundDirty) {
            g.drawImage(midlet.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
            backgroundDirty = false;
        }
        if (needBackdrop) {
            drawBackdrop(g, 0, 0, 2);
            needBackdrop = false;
        }
        if (!sceneDone) {
            String openingText = "宠物岛是一座漂浮在空中的绿色小岛,一个与世隔绝的世外桃源，岛上生活着各种各样的可爱宠物，自从上次举办宠物大赛以来，已经过去一年的时间，我们的冠军卡林也成长成为一位合格的宠物训练师。然而，这祥和的气氛却在一场宠物袭击人的事件中被打破了......";
            drawTypedText(g, 8, 10, openingText, 0x000000, 36, 26, 120, false, true, false, false, 2);
            pause(delayMs);
        }

        if (sceneDone) {
            fadeScreen(g, 0);
        }
    }

    private void drawPetPreview(Graphics g) {
        if (dialogFinished) {
            triggerAction((byte) 108);
            return;
        }
        // petHp - 1 is used as an index. petHp must be at least 1 and no more than the length of
        // dialogLines, or this throws.
        drawTypedText(g, 7, 2, GameData.dialogLines[petHp - 1], 0x996633, scrollX, scrollY, 105, false, true, false, false, 0);
        pause(delayMs);
    }

    private void drawBattle(Graphics g) {
        map.paintAll(g);
        drawPetPortraits(g);
        drawTitleBar(g);
        for (int i = 0; i < battlers.length; i++) {
            drawHealthBar(g, battlers[i]);
            drawExpBar(g, battlers[i]);
        }
        // battlers[1] is read here, so battlers needs at least two entries while a fight is shown.
        if (Combat.fightEnded) {
            g.drawImage(midlet.stageImageA, Combat.roundTimer, Combat.rewardFlag, Graphics.TOP | Graphics.LEFT);
            // 255 is pure blue in 0xRRGGBB, not white.
            g.setColor(255);
            g.drawString(bagItems[1][1] + "", Combat.roundTimer + 2, Combat.rewardFlag + 2,
                    Graphics.TOP | Graphics.LEFT);
            if (battlers[1].type == 50 || battlers[1].type == 51
                    || battlers[1].type == 52) {
                g.drawImage(midlet.charImage, Combat.roundTimer + 2, Combat.rewardFlag + 40, Graphics.TOP
                        | Graphics.LEFT);
            }
        }
        // The hint stops after 5000 frames. It is also held back while bonusTimer runs, because
        // the failure message below uses the same spot at (88, 192).
        if (battlers[0].weight == 33 && Combat.bonusTimer == 0 && animFrame < 5000) {
            animFrame++;
            g.setColor(255);
            // blinking hint: skipped on every 40th frame
            if (animFrame % 40 != 0) {
                g.drawString("按5键切换战斗菜单", 88, 192, Graphics.TOP | Graphics.HCENTER);
            }
        }
        // Counts down one per paint, so the failure message lasts bonusTimer frames.
        if (Combat.bonusTimer > 0) {
            Combat.bonusTimer--;
            g.setColor(0xff0000);
            g.drawString("捕捉失败", 88, 192, Graphics.TOP | Graphics.HCENTER);
        }
        // Drawn last so the fade covers everything painted above.
        drawCheckerFade(g);
    }

    private void updateDialogue(Graphics g) {

        if (backgroundDirty) {
            map.paint(g, player.posX, player.posY);
            backgroundDirty = false;
        }

        if (needBackdrop) {
            // The map is repainted first so the backdrop is not drawn over a stale bubble.
            map.paint(g, player.posX, player.posY);
            drawBackdrop(g, scrollX - 12, scrollY - 9, 0);
            needBackdrop = false;
            if (flag) {
            }
        }
        // A dialogsLeft of 0 ends the conversation. menuItems is reset so the next speaker of type
        // 18 or 20 loads its own table.
        if (gameState.dialogsLeft == 0) {
            menuItems = null;
            collectGarbage();

            // rewardCount and the reward arrays are left as they are. drawStatusBanner reads them
            // again in text mode 100 to list the rewards.
            if (gameState.rewardCount > 0) {
                System.out.println("here have bounds" + gameState.rewardCount);
                for (int i = 0; i < gameState.rewardCount; i++) {
                    switch (gameState.rewardTypes[i]) {
                        case 1:
                            System.out.println("money is " + 100 * gameState.rewardValues[i]);
                            // Money rewards are stored in units of 100: a value of 3 adds 300.
                            this.money += 100 * gameState.rewardValues[i];
                            break;
                        case 2:
                            System.out.println("I get a item is " + gameState.rewardValues[i]);
                            break;
                        case 3:
                            System.out.println("I get pet info and pet is " + gameState.rewardValues[i]);
                            // Pet rewards are 1-based: a value of 1 marks ownedMask[0].
                            ownedMask[gameState.rewardValues[i] - 1] = 1;
                            break;
                        default:
                            break;
                    }
                }

                triggerAction((byte) 110);
                cooldown = 20;
                state = 101;
                ((Canvas) this).repaint();
                ((Canvas) this).serviceRepaints();
                // textMode must be 100 before entering state 111, or the banner shows a capture
                // message instead of the reward list.
                GameState.textMode = 100;
                enterState((byte) 111);
                return;
            }
            triggerAction((byte) 110);
            state = 101;
            cooldown = 20;

            // A type 14 speaker, which uses shopLines, goes on to state 112 once its lines are
            // done. Other speakers just return to state 101.
            if (sprites[activeIndex].type == 14) {
                System.out.println("...enter  game_shp");
                enterState((byte) 112);
                return;
            }
            return;
        }

        // place the speech bubble relative to the player or the active sprite
        if (gameState.focusTarget == 0) {
            // The offsets of 45 and 50 place the bubble up and left of the speaker. Subtracting
            // the camera turns world coordinates into screen coordinates. Any other focusTarget
            // keeps the previous position.
            scrollX = (sprites[0].shiftX - 45) - map.cameraX;
            scrollY = (sprites[0].shiftY - 50) - map.cameraY;
        } else if (gameState.focusTarget == 1) {
            scrollX = (sprites[activeIndex].shiftX - 45) - map.cameraX;
            scrollY = (sprites[activeIndex].shiftY - 50) - map.cameraY;
        }

        // The speaker type picks the text table, and lineIndex picks the line. A type outside 13
        // to 21 draws nothing and leaves dialogFinished unchanged.
        switch (sprites[activeIndex].type) {
            case 13:
                if (GameState.useAltTable) {
                    drawTypedText(g, 7, 2, TextTables.tipLines[gameState.lineIndex], 0x996633, scrollX, scrollY, 105, true, true, false, false, 0);
                } else {
                    drawTypedText(g, 7, 2, TextTables.questLines[gameState.lineIndex], 0x996633, scrollX, scrollY, 105, true, true, false, false, 0);
                }
                pause(delayMs);
                break;
            case 14:
                drawTypedText(g, 7, 2, TextTables.shopLines[gameState.lineIndex], 0x996633, scrollX, scrollY, 105, true, true, false, false, 0);
                pause(delayMs);
                break;
            case 15:
                drawTypedText(g, 7, 2, TextTables.childLines[gameState.lineIndex], 0x996633, scrollX, scrollY, 105, true, true, false, false, 0);
                pause(delayMs);
                break;
            case 16:
                drawTypedText(g, 7, 2, TextTables.helpLines[gameState.lineIndex], 0x996633, scrollX, scrollY, 105, true, true, false, false, 0);
                pause(delayMs);
                break;
            case 17:
                drawTypedText(g, 7, 2, TextTables.hintLines[gameState.lineIndex], 0x996633, scrollX, scrollY, 105, true, true, false, false, 0);
                pause(delayMs);
                break;
            case 18:
                if (GameState.useAltNames) {
                    drawTypedText(g, 7, 2, TextTables.sageLines[gameState.lineIndex], 0x996633, scrollX, scrollY, 105, true, true, false, false, 0);
                } else {
                    if (menuItems == null)
                        menuItems = TextTables.npcLines;
                    // "-" ends the line, "!" shows an effect above the speaker for a few frames
                    if (menuItems[gameState.lineIndex].equals("-")) {
                        dialogFinished = true;
                    } else if (menuItems[gameState.lineIndex].equals("!")) {
                        dialogFinished = false;
                        map.paint(g, player.posX, player.posY);
                        // The effect shows for 10 frames. animFrame is reset to 0 when the line
                        // advances below.
                        if (animFrame < 10) {
                            animFrame++;
                            g.drawImage(midlet.effectImage, scrollX + 45, scrollY + 50, Graphics.BOTTOM | Graphics.LEFT);
                        }
                        if (animFrame >= 10) {
                            dialogFinished = true;
                        }
                        System.out.println(".......");

                    } else {
                        drawTypedText(g, 7, 2, menuItems[gameState.lineIndex], 0x996633, scrollX, scrollY, 105, true, true, false, false, 0);
                        pause(delayMs);
                    }
                }
                break;
            case 19:
                drawTypedText(g, 7, 2, TextTables.explorerLines[gameState.lineIndex], 0x996633, scrollX, scrollY, 105, true, true, false, false, 0);
                pause(delayMs);
                break;
            case 20:
                if (menuItems == null)
                    menuItems = TextTables.battleLines;
                // "#" starts the battle, "-" ends the line
                if (menuItems[gameState.lineIndex].equals("#")) {
                    // Returning before the advance block keeps lineIndex on "#", and
                    // dialogFinished is false so no line is consumed.
                    dialogFinished = false;
                    enterState((byte) 113);
                    ((Canvas) this).repaint();
                    return;
                } else if (menuItems[gameState.lineIndex].equals("-")) {
                    dialogFinished = true;
                }

                else {
                    drawTypedText(g, 7, 2, menuItems[gameState.lineIndex], 0x996633, scrollX, scrollY, 105, true, true, false, false, 0);
                    pause(delayMs);
                }
                break;
            case 21:
                drawTypedText(g, 7, 2, TextTables.noteLines[gameState.lineIndex], 0x996633, scrollX, scrollY, 105, true, true, false, false, 0);
                pause(delayMs);
                break;

        }

        // Advancing resets sceneDone, animFrame and charsPerLine so the next line types from its
        // first character. Repainting the map erases the old bubble.
        if (dialogFinished && gameState.dialogsLeft > 0) {
            gameState.dialogsLeft--;
            gameState.lineIndex++;
            gameState.advanceLine();

            sceneDone = false;
            animFrame = 0;
            charsPerLine = 0;
            map.paint(g, player.posX, player.posY);
        }

    }

    private void drawMenu(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);

        g.setColor(0xffffff);

        drawButton(g, directGraphics, 88, 44);
        g.drawString(continueOptions[0], 88, 53, Graphics.TOP | Graphics.HCENTER);

        drawButton(g, directGraphics, 88, 84);
        g.drawString(continueOptions[1], 88, 93, Graphics.TOP | Graphics.HCENTER);

        drawButton(g, directGraphics, 88, 124);
        g.drawString(continueOptions[2], 88, 133, Graphics.TOP | Graphics.HCENTER);
        // Buttons sit 40 px apart at y 44, 84 and 124. coinCount must be 0 to 2, so the cursor
        // lines up: a coinCount of 2 gives y 135, beside the third label at 133.
        g.drawImage(midlet.cursorImage, 35, 55 + (coinCount * 40), Graphics.TOP | Graphics.LEFT);

        String str = " 确定                                     ";

        g.drawString(str, 5, 192, Graphics.TOP | Graphics.LEFT);
    }

    // draws the button image once and a copy rotated by 180 degrees just below it
    private void drawButton(Graphics g, DirectGraphics dg, int x, int y) {
        // TOP|RIGHT puts this copy to the left of x, and the rotated copy starts at x, so the pair
        // is centred on x.
        g.drawImage(midlet.buttonImage, x, y, Graphics.TOP | Graphics.RIGHT);
        // 180 is the DirectGraphics value for a 180-degree rotation.
        DirectUtils.getDirectGraphics(g).drawImage(midlet.buttonImage, x, y + 2, Graphics.TOP | Graphics.LEFT, 180);
    }

    private void drawMap(Graphics g) {
        g.setClip(0, 0, 176, 208);
        map.paint(g, player.shiftX, player.shiftY);
        TradeScreen.drawScreen(midlet, g, directGraphics, GameScreen.this);
    }

    /**
     * Builds and types one message only when backgroundDirty is set. Any textMode other than 1, 2
     * or 100 is used directly as an index into captureMessages.
     */
    private void drawStatusBanner(Graphics g) {
        if (backgroundDirty) {
            String msg = null;

            System.out.println("only one.....................");
            if (GameState.textMode == 1) {
                g.drawImage(midlet.levelBadgeA, 88, 33, Graphics.TOP | Graphics.HCENTER);

                // captureMessages[3] is used as the label for petExp.
                msg = TextTables.captureMessages[GameState.textMode] + ":" + attackPower + TextTables.captureMessages[3] + ":" + petExp;

            } else if (GameState.textMode == 2) {
                g.drawImage(midlet.levelBadgeB, 88, 33, Graphics.TOP | Graphics.HCENTER);
                msg = TextTables.captureMessages[GameState.textMode] + ":" + defensePower;
            } else if (GameState.textMode == 100) {
                msg = "";
                System.out.println("bouuspoint is " + gameState.rewardCount);
                for (int i = 0; i < gameState.rewardCount; i++) {
                    switch (gameState.rewardTypes[i]) {
                        case 1:
                            System.out.println("bouns money");
                            // Shows value * 100 so it matches the amount credited in
                            // updateDialogue.
                            msg = msg + TextTables.statusLabels[0] + gameState.rewardValues[i] * 100;
                            break;
                        case 2:
                            break;
                        case 3:
                            System.out.println("bouns pet info");
                            // Uses the same 1-based pet value as ownedMask. Type 2 rewards add no
                            // text.
                            msg = msg + TextTables.statusLabels[2] + GameData.petNames[gameState.rewardValues[i] - 1];
                    }
                }
                System.out.println("......info is " + msg.length());
            } else {
                msg = TextTables.captureMessages[GameState.textMode];
            }

            // The clip keeps the typed text inside the banner box. It is restored to the full
            // screen right after, so later drawing is not cut off.
            g.setClip(20, 40, 135, 60);
            drawTypedText(g, 7, 5, msg, 0x000000, 30, 60, 105, false, true, false, true, 1);
            g.setClip(0, 0, 176, 208);
            backgroundDirty = false;
        }
    }

    private void drawCrowdScene(Graphics g) {

        map.paint(g, player.shiftX, player.shiftY);
        // All shadows are drawn before any sprite so no shadow covers a sprite. This one is offset
        // by 21 and 40 instead of 16 and 30.
        g.drawImage(midlet.failImage, hpBar.shiftX + 21 - map.cameraX, hpBar.shiftY + 40 - map.cameraY, Graphics.VCENTER | Graphics.HCENTER);
        g.drawImage(midlet.failImage, enemyPet.shiftX + 16 - map.cameraX, enemyPet.shiftY + 30 - map.cameraY, Graphics.VCENTER | Graphics.HCENTER);
        g.drawImage(midlet.failImage, attackIcon.shiftX + 16 - map.cameraX, attackIcon.shiftY + 30 - map.cameraY, Graphics.VCENTER | Graphics.HCENTER);
        g.drawImage(midlet.failImage, attackSprite2.shiftX + 16 - map.cameraX, attackSprite2.shiftY + 30 - map.cameraY, Graphics.VCENTER | Graphics.HCENTER);
        g.drawImage(midlet.failImage, attackSprite3.shiftX + 16 - map.cameraX, attackSprite3.shiftY + 30 - map.cameraY, Graphics.VCENTER | Graphics.HCENTER);

        hpBar.draw(g, directGraphics, hpBar.shiftX - map.cameraX, hpBar.shiftY - map.cameraY, 8192);
        enemyPet.draw(g, directGraphics, enemyPet.shiftX - map.cameraX, enemyPet.shiftY - map.cameraY, 8192);
        attackIcon.draw(g, directGraphics, attackIcon.shiftX - map.cameraX, attackIcon.shiftY - map.cameraY, 8192);
        attackSprite2.draw(g, directGraphics, attackSprite2.shiftX - map.cameraX, attackSprite2.shiftY - map.cameraY, 8192);
        attackSprite3.draw(g, directGraphics, attackSprite3.shiftX - map.cameraX, attackSprite3.shiftY - map.cameraY, 8192);
        // The player is drawn last so it stays on top of the other sprites.
        player.draw(g, directGraphics, player.shiftX - map.cameraX, player.shiftY - map.cameraY, 8192);

        // black bars at the top and bottom of the screen
        g.setColor(0);
        // Each bar is 30 px: 0 to 30 at the top and 178 to 208 at the bottom. The final setClip
        // restores the full screen for whatever paints next.
        g.setClip(0, 0, 176, 30);
        g.fillRect(0, 0, 176, 30);
        g.setClip(0, 178, 176, 30);
        g.fillRect(0, 178, 176, 30);
        g.setClip(0, 0, 176, 208);

    }

    private void drawEventScene(Graphics g) {

        map.paint(g, player.shiftX, player.shiftY);
        // Drawn at the fixed world position (352, 144), so it scrolls with the map.
        g.drawImage(midlet.shadowImage, 352 - map.cameraX, 144 - map.cameraY, Graphics.TOP | Graphics.LEFT);
        g.drawImage(midlet.failImage, hpBar.shiftX + 16 - map.cameraX, hpBar.shiftY + 30 - map.cameraY, Graphics.VCENTER | Graphics.HCENTER);
        hpBar.draw(g, directGraphics, hpBar.shiftX - map.cameraX, hpBar.shiftY - map.cameraY, 8192);
        itemGroup.drawFrame(g, itemGroup.shiftX - map.cameraX, itemGroup.shiftY - map.cameraY);
        player.draw(g, directGraphics, player.shiftX - map.cameraX, player.shiftY - map.cameraY, 8192);

        // The null check comes first because equals is called on the command. The effect shows
        // only when the command is actionNames[5] and surpriseFlag is 1.
        if (mainScript.getCurrentCommand() != null) {
            if (mainScript.getCurrentCommand().equals(GameData.actionNames[5]) && mainScript.surpriseFlag != -1) {
                switch (mainScript.surpriseFlag) {
                    case 1:
                        // This 32x28 clip stays in force until the bar drawing below resets it.
                        g.setClip(mainScript.target.shiftX - 5 - map.cameraX, mainScript.target.shiftY - 20 - map.cameraY, 32, 28);
                        g.drawImage(midlet.effectImage, mainScript.target.shiftX - 5 - map.cameraX,
                                mainScript.target.shiftY - 20 - map.cameraY, Graphics.LEFT | Graphics.TOP);
                        break;
                }
            }

        }

        g.setColor(0);
        g.setClip(0, 0, 176, 30);
        g.fillRect(0, 0, 176, 30);
        g.setClip(0, 178, 176, 30);
        g.fillRect(0, 178, 176, 30);
        g.setClip(0, 0, 176, 208);
    }

}
