/*
 * Draws the trade menu and its buy, sell and bind sub-screens on a 176-wide layout, and applies
 * the matching actions to a GameScreen's money, caught-pet slots and per-pet bonus bytes.
 * drawScreen picks a sub-screen from screenState. Drawing also stores priceText and refundAmount,
 * which canAfford, deductPrice and refundPrice later read, so the sub-screen must be drawn after
 * the selection changes and before buyItem or sellPet runs. Each action sets messageTimer to 15
 * and sets resultSuccess, and each later draw of that sub-screen counts the timer down while it
 * shows the result panel.
 */
package net.obranor.game.mobilepetII.screen;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

import net.obranor.game.mobilepetII.GameData;
import net.obranor.game.mobilepetII.battle.Combat;
import net.obranor.game.mobilepetII.gameMidlet;

public class TradeScreen {
    public static final String[] menuLabels = { "买道具", "卖宠物", "绑定宠物", "退出" };
    /**
     * Screen positions for the four menuLabels entries, in the same order: top, right, bottom and
     * left of the centre point (88, 104) where the cursor hand is drawn.
     */
    private static final int[][] menuPositions = { { 89, 50 }, { 149, 106 }, { 89, 159 }, { 29, 106 } };
    /**
     * Base sell value indexed by pet id minus one, so it covers ids 1 to 11, the same range every
     * slot check in this class accepts.
     */
    private static final int[] itemValues = { 100, 600, 200, 800, 20000, 400, 800, 30000, 250, 400, 20000 };

    public static final int petSlotCount = 3;
    public static final int itemSlotCount = 2;
    public static final int slotSpacing = 35;

    /**
     * Index 0 to 3 into menuLabels; drawMainMenu colours this entry and turns the hand toward it.
     */
    public static int menuCursor = 0;
    /**
     * Its meaning depends on the sub-screen: 0 to 2 picks an item when buying, 0 or 1 picks a
     * caught slot when selling, and -1, 0 or 1 picks caught slot 0, the carried pet or caught slot
     * 1 when binding.
     */
    public static int selectedSlot = 0;
    /**
     * -1 shows the main menu; 1, 2 and 3 show the buy, sell and bind screens; drawScreen draws
     * nothing for any other value.
     */
    public static int screenState = -1;
    /**
     * X of the first icon in the buy and sell rows; in the bind screen it is instead the x of the
     * cursor hand.
     */
    public static int slotX = 0;
    public static int slotY = 0;

    private static String priceText = "";
    /**
     * Sale price of the caught pet that loadSlotPetInfo last loaded; refundPrice credits this
     * amount.
     */
    private static int refundAmount = 0;
    /**
     * Number of further draws that keep showing the last result panel; the draw methods reduce it
     * by one per call.
     */
    public static int messageTimer = 0;
	private static boolean resultSuccess = false;

	// Pet id, level, attack, defense, health and sell value of the pet shown in the detail panel
	private static int[] petInfo = null;
	
    private static final String buySuccessText = "\u8d2d\u4e70\u6210\u529f";
    private static final String moneyShortText = "\u94b1\u4e0d\u591f\u6216\u8fbe\u6700\u5927\u6570\u91cf";
    private static final String sellSuccessText = "\u5356\u51fa\u5ba0\u7269\u6210\u529f";
    private static final String sellFailText = "\u5931\u8d25,\u5ba0\u7269\u7403\u5185\u6ca1\u6709\u5ba0\u7269";
    private static final String attackBoostText = "\u5ba0\u7269\u653b\u51fb\u529b\u589e\u52a03";
    private static final String defenseBoostText = "\u5ba0\u7269\u9632\u5fa1\u529b\u589e\u52a03";
    private static final String rebindText = "\u968f\u8eab\u5ba0\u7269\u5df2\u7ecf\u66ff\u6362\u4e3a";
    private static final String positionLabel = "\u4f4d\u7f6e";
    private static final String bodyLabel = "\u8eab\u4e0a";
    private static final String emptyText = "";

    /**
     * Dispatches on screenState; the result message timer moves only while the buy, sell or bind
     * screen is drawn, not on the main menu.
     */
    public static void drawScreen(gameMidlet gameMidlet, Graphics graphics, DirectGraphics directGraphics, GameScreen gameScreen) {
        switch (screenState) {
        case -1:
            drawMainMenu(gameMidlet, graphics, directGraphics);
            break;
        case 1:
            drawBuyScreen(gameMidlet, directGraphics, graphics, gameScreen);
            break;
        case 2:
            drawSellScreen(gameMidlet, directGraphics, graphics, gameScreen);
            break;
        case 3:
            drawBindScreen(gameMidlet, directGraphics, graphics, gameScreen);
        }
    }

    private static void drawMainMenu(gameMidlet gameMidlet, Graphics graphics, DirectGraphics directGraphics) {
        // The four calls place frames around the top, left, bottom and right menu entries, with a
        // height of 11 and no offset.
        drawFrame(gameMidlet, graphics, directGraphics, 61, 34, 11, 0);
        drawFrame(gameMidlet, graphics, directGraphics, 1, 90, 11, 0);
        drawFrame(gameMidlet, graphics, directGraphics, 61, 144, 11, 0);
        // Sets x so that two image widths plus one pixel reach the right edge at 176, making the
        // right frame mirror the left frame at x = 1.
        drawFrame(gameMidlet, graphics, directGraphics, 176 - gameMidlet.kuang1Image.getWidth() * 2 - 1, 90, 11, 0);

        for (int i = 0; i < 4; ++i) {
            if (i == menuCursor) {
                // The selected label is drawn in pure blue (0x0000FF) and the others in white
                // (0xFFFFFF).
                graphics.setColor(255);
            } else {
                graphics.setColor(16777215);
            }

            graphics.drawString(menuLabels[i], menuPositions[i][0], menuPositions[i][1], 16 | 1);
        }

        // The cursor is rotated or mirrored to point at the selected menu entry
        switch (menuCursor) {
        case 0:
            // Each case anchors the hand on the centre point from the side facing the selected
            // entry: bottom edge for the top entry, left edge for the right entry, top edge for
            // the bottom entry and right edge for the left entry. DirectGraphics rotation (90,
            // 270) or horizontal flip (8192) turns the image to match.
            DirectUtils.getDirectGraphics(graphics).drawImage(gameMidlet.handImage, 88, 104, 32 | 1, 90);
            break;
        case 1:
            graphics.drawImage(gameMidlet.handImage, 88, 104, 4 | 2);
            break;
        case 2:
            DirectUtils.getDirectGraphics(graphics).drawImage(gameMidlet.handImage, 88, 104, 16 | 1, 270);
            break;
        case 3:
            DirectUtils.getDirectGraphics(graphics).drawImage(gameMidlet.handImage, 88, 104, 8 | 2, 8192);
        }

    }

    public static void drawBuyScreen(gameMidlet gameMidlet, DirectGraphics directGraphics, Graphics graphics, GameScreen gameScreen) {
        drawHeader(gameMidlet, graphics, directGraphics, gameScreen);
        drawBuyItems(gameMidlet, graphics, gameScreen);
    }

    public static void drawSellScreen(gameMidlet gameMidlet, DirectGraphics directGraphics, Graphics graphics, GameScreen gameScreen) {
        drawHeader(gameMidlet, graphics, directGraphics, gameScreen);
        drawSellItems(gameMidlet, graphics, gameScreen);
    }

    public static void drawBindScreen(gameMidlet gameMidlet, DirectGraphics directGraphics, Graphics graphics, GameScreen gameScreen) {
        drawHeader(gameMidlet, graphics, directGraphics, gameScreen);
        drawBindItems(gameMidlet, graphics, gameScreen);
    }

    /**
     * Lays out caught slot 0 at x 40, the carried pet at the centre and caught slot 1 at x 136. It
     * then shows a large preview and the stat panel for whichever of the three selectedSlot picks.
     */
    private static void drawBindItems(gameMidlet gameMidlet, Graphics graphics, GameScreen gameScreen) {
        graphics.drawImage(gameMidlet.spareImageAY, 88, slotY, 2 | 1);
        graphics.drawImage(gameMidlet.catch1Image, 40, slotY, 2 | 1);
        graphics.drawImage(gameMidlet.catch2Image, 176 - 40, slotY, 2 | 1);
        // The carried pet's face is drawn on top of the spare image at the same centre point,
        // using sizeIndex minus one as its face index.
        graphics.drawImage(gameMidlet.npcFaceImages[gameScreen.partner.sizeIndex - 1], 176 / 2, slotY, 2 | 1);
        // The hand hangs from its top-right corner six pixels above the row, so it sits left of
        // the icon at slotX.
        graphics.drawImage(gameMidlet.handImage, slotX, slotY - 6, 16 | 8);
        gameScreen.drawMoney(graphics, 1, 65);
        drawDetailPanel(graphics, gameScreen);
        // Here -1 maps to caught slot 0 and 1 to caught slot 1, matching the slot bindPet chooses;
        // 0 is the carried pet.
        switch (selectedSlot) {
        case -1:
            drawPetSlot(gameMidlet, gameScreen, graphics, 88, 103, 0);
            break;
        case 0:
            graphics.drawImage(gameMidlet.npcFaceImages[gameScreen.partner.sizeIndex - 1], 88, 103, 2 | 1);
            break;
        case 1:
            drawPetSlot(gameMidlet, gameScreen, graphics, 88, 103, 1);
            break;
        }

        // The panel shows for as long as the timer is above zero; from 15 it appears on 15 draws,
        // and the draw that brings the timer to 0 also clears resultSuccess.
        if (messageTimer > 0) {
            messageTimer--;
            if (resultSuccess) {
                drawBindSuccess(graphics, gameScreen);
            } else {
                // A failed bind reuses the sell screen's failure panel, since both fail on an
                // empty caught slot.
                drawSellFail(graphics, gameScreen);
            }

            if (messageTimer == 0) {
                resultSuccess = false;
            }

        }
    }

    /**
     * A slot holding a pet id from 1 to 11 shows that pet's face; otherwise slot 0 or 1 falls back
     * to its empty ball image, and any other index draws nothing.
     */
    private static void drawPetSlot(gameMidlet gameMidlet, GameScreen gameScreen, Graphics graphics, int x, int y, int slotIndex) {
        if (gameScreen.caughtSlots[slotIndex][0] >= 1 && gameScreen.caughtSlots[slotIndex][0] <= 11) {
            graphics.drawImage(gameMidlet.npcFaceImages[gameScreen.caughtSlots[slotIndex][0] - 1], x, y, 2 | 1);
        } else if (slotIndex == 0) {
            graphics.drawImage(gameMidlet.catch1Image, x, y, 2 | 1);
        } else if (slotIndex == 1) {
            graphics.drawImage(gameMidlet.catch2Image, x, y, 2 | 1);
        }
    }

    /**
     * The two caught slots sit slotSpacing (35) apart starting at slotX, and the detail panel
     * fills in the pet fields of the selected slot.
     */
    private static void drawSellItems(gameMidlet gameMidlet, Graphics graphics, GameScreen gameScreen) {
        graphics.drawImage(gameMidlet.spareImageAY, 88, slotY, 2 | 1);
        graphics.drawImage(gameMidlet.catch1Image, slotX, slotY, 2 | 1);
        graphics.drawImage(gameMidlet.catch2Image, slotX + 35, slotY, 2 | 1);
        gameScreen.drawMoney(graphics, 1, 65);
        // Filling in the pet fields goes through loadSlotPetInfo, which also sets refundAmount, so
        // this draw decides what sellPet will pay.
        drawDetailText(graphics, false, true, gameScreen);
        switch (selectedSlot) {
        case 0:
            drawPetSlot(gameMidlet, gameScreen, graphics, 88, 103, 0);
            break;
        case 1:
            drawPetSlot(gameMidlet, gameScreen, graphics, 88, 103, 1);
        }

        if (messageTimer > 0) {
            messageTimer--;
            if (resultSuccess) {
                drawSellSuccess(graphics, gameScreen);
            } else {
                drawSellFail(graphics, gameScreen);
            }

            if (messageTimer == 0) {
                resultSuccess = false;
            }

        }
    }

    /**
     * Three items are drawn 35 pixels apart from slotX. For the selected item, the stat rows, the
     * price row and priceText are filled in, and after an action the result panel is shown.
     */
    private static void drawBuyItems(gameMidlet gameMidlet, Graphics graphics, GameScreen gameScreen) {
        graphics.drawImage(gameMidlet.spareImageAY, 88, slotY, 2 | 1);
        graphics.drawImage(gameMidlet.itemImageA, slotX, slotY, 2 | 1);
        graphics.drawImage(gameMidlet.gongjiImage, slotX + slotSpacing, slotY, 2 | 1);
        graphics.drawImage(gameMidlet.fangyuImage, slotX + 2 * slotSpacing, slotY, 2 | 1);
        gameScreen.drawMoney(graphics, 1, 65);
        drawDetailText(graphics, true, false, gameScreen);
        // Each case writes the item name at row 6 and its price at the last row in green. Each
        // case gives a value to one of rows 8, 9 and 10 (10, 8 and 9 for items 0, 1 and 2) and
        // filler to the other two.
        switch (selectedSlot) {
        case 0:
            graphics.drawImage(gameMidlet.itemImageA, 88, 103, 2 | 1);
            graphics.setColor(16777215);
            graphics.drawString(GameData.statNames[3], GameData.slotX[8], GameData.slotY[8], 20);
            graphics.drawString(GameData.statNames[3], GameData.slotX[9], GameData.slotY[9], 20);
            graphics.setColor(65280);
            graphics.drawString(GameData.statNames[0], GameData.slotX[6], GameData.slotY[6], 20);
            graphics.drawString(GameData.priceStrings[0], GameData.slotX[GameData.slotX.length - 1], GameData.slotY[GameData.slotX.length - 1], 20);
            graphics.drawString(GameData.statNames[4], GameData.slotX[10], GameData.slotY[10], 20);
            // canAfford and deductPrice parse this string, so a purchase always charges the price
            // of the item that was last drawn as selected.
            priceText = GameData.priceStrings[0];
            break;
        case 1:
            graphics.drawImage(gameMidlet.gongjiImage, 88, 103, 2 | 1);
            graphics.setColor(16777215);
            graphics.drawString(GameData.statNames[3], GameData.slotX[9], GameData.slotY[9], 20);
            graphics.drawString(GameData.statNames[3], GameData.slotX[10], GameData.slotY[10], 20);
            graphics.setColor(65280);
            graphics.drawString(GameData.statNames[1], GameData.slotX[6], GameData.slotY[6], 20);
            graphics.drawString(GameData.priceStrings[1], GameData.slotX[GameData.slotX.length - 1], GameData.slotY[GameData.slotX.length - 1], 20);
            graphics.drawString(GameData.statNames[5], GameData.slotX[8], GameData.slotY[8], 20);
            priceText = GameData.priceStrings[1];
            break;
        case 2:
            graphics.drawImage(gameMidlet.fangyuImage, 88, 103, 2 | 1);
            graphics.setColor(16777215);
            graphics.drawString(GameData.statNames[3], GameData.slotX[8], GameData.slotY[8], 20);
            graphics.drawString(GameData.statNames[3], GameData.slotX[10], GameData.slotY[10], 20);
            graphics.setColor(65280);
            graphics.drawString(GameData.statNames[2], GameData.slotX[6], GameData.slotY[6], 20);
            graphics.drawString(GameData.priceStrings[2], GameData.slotX[GameData.slotX.length - 1], GameData.slotY[GameData.slotX.length - 1], 20);
            graphics.drawString(GameData.statNames[6], GameData.slotX[9], GameData.slotY[9], 20);
            priceText = GameData.priceStrings[2];
        }

        if (messageTimer > 0) {
            messageTimer--;
            if (resultSuccess) {
                drawBuySuccess(graphics, gameScreen);
            } else {
                drawNoMoney(graphics, gameScreen);
            }

            if (messageTimer == 0) {
                resultSuccess = false;
            }

        }
    }

    /**
     * Writes the filler string from row 6 through the last row, covering the name, stats and final
     * column of an empty slot.
     */
    private static void drawEmptySlots(Graphics graphics) {
        for (int i = 6; i < GameData.slotX.length; ++i) {
            graphics.drawString(GameData.statNames[3], GameData.slotX[i], GameData.slotY[i], 20);
        }

    }

    /**
     * Draws the bind screen's stat panel: five labels, the location label in green, then the
     * values of the pet that selectedSlot picks. A caught slot is shown only when it holds an id
     * from 1 to 11; otherwise every value row gets filler.
     */
    private static void drawDetailPanel(Graphics graphics, GameScreen gameScreen) {
        graphics.setColor(16777215);

        int index;
        for (index = 0; index < 5; ++index) {
            graphics.drawString(GameData.statLabels[index], GameData.slotX[index], GameData.slotY[index], 20);
        }

        graphics.setColor(65280);
        graphics.drawString("\u4f4d\u7f6e", GameData.slotX[5], GameData.slotY[5], 20);
        graphics.setColor(16777215);
        // Index of the caught-pet slot to show, or -1 when none
        index = -1;
        // The -1/0/1 mapping matches drawBindItems; the carried pet (0) takes its own path below,
        // while a caught slot sets index and shares the second loop.
        if (selectedSlot == -1) {
            if (gameScreen.caughtSlots[0][0] >= 1 && gameScreen.caughtSlots[0][0] <= 11) {
                index = 0;
            } else {
                drawEmptySlots(graphics);
            }
        } else if (selectedSlot == 1) {
            if (gameScreen.caughtSlots[1][0] >= 1 && gameScreen.caughtSlots[1][0] <= 11) {
                index = 1;
            } else {
                drawEmptySlots(graphics);
            }
        } else if (selectedSlot == 0) {
            // loadOwnPetInfo leaves petInfo[5] as it was, and this loop stops before the last
            // slot, so that stale value is never shown.
            loadOwnPetInfo(gameScreen);

            // Row 6 shows the name from petNames at id minus one; each later row r shows petInfo[r
            // - 6].
            for (int row = 6; row < GameData.slotX.length - 1; ++row) {
                if (row == 6) {
                    graphics.drawString(GameData.petNames[petInfo[row - 6] - 1], GameData.slotX[row], GameData.slotY[row], 20);
                } else {
                    graphics.drawString(petInfo[row - 6] + "", GameData.slotX[row], GameData.slotY[row], 20);
                }
            }

            graphics.drawString("\u8eab\u4e0a", GameData.slotX[GameData.slotX.length - 1], GameData.slotY[GameData.slotY.length - 1], 20);
        }

        if (index != -1) {
            loadSlotPetInfo(gameScreen, index);

            for (int row = 6; row < GameData.slotX.length - 1; ++row) {
                if (row == 6) {
                    graphics.drawString(GameData.petNames[petInfo[row - 6] - 1], GameData.slotX[row], GameData.slotY[row], 20);
                } else {
                    graphics.drawString(petInfo[row - 6] + "", GameData.slotX[row], GameData.slotY[row], 20);
                }
            }

            graphics.drawString("\u5ba0\u7269\u7403", GameData.slotX[GameData.slotX.length - 1], GameData.slotY[GameData.slotY.length - 1], 20);
        }

    }

    /**
     * Draws the shared panel for the buy and sell screens: six labels in white, then either filler
     * around the item fields or the selected caught pet's values. When the pet slot is empty,
     * every value row gets filler.
     */
    private static void drawDetailText(Graphics graphics, boolean showItemFields, boolean showPetFields, GameScreen gameScreen) {
        graphics.setColor(16777215);

        int i;
        for (i = 0; i < 6; ++i) {
            graphics.drawString(GameData.statLabels[i], GameData.slotX[i], GameData.slotY[i], 20);
        }

        if (showItemFields) {
            // Rows 8, 9 and 10 and the last row are skipped because drawBuyItems writes those
            // itself for the selected item.
            for (i = 7; i < GameData.slotX.length - 1; ++i) {
                if (i != 8 && i != 9 && i != 10) {
                    graphics.drawString(GameData.statNames[3], GameData.slotX[i], GameData.slotY[i], 20);
                }
            }
        }

        if (showPetFields) {
            // selectedSlot indexes caughtSlots directly here, so on the sell screen it must be 0
            // or 1.
            if (gameScreen.caughtSlots[selectedSlot][0] >= 1 && gameScreen.caughtSlots[selectedSlot][0] <= 11) {
                loadSlotPetInfo(gameScreen, selectedSlot);

                // This loop runs through the last slot, so the sell price in petInfo[5] appears in
                // the same column where the buy screen shows the item price.
                for (i = 6; i < GameData.slotX.length; ++i) {
                    if (i == 6) {
                        graphics.drawString(GameData.petNames[petInfo[i - 6] - 1], GameData.slotX[i], GameData.slotY[i], 20);
                    } else {
                        graphics.drawString(petInfo[i - 6] + "", GameData.slotX[i], GameData.slotY[i], 20);
                    }
                }
            } else {
                drawEmptySlots(graphics);
            }
        }

    }

    /**
     * Fills petInfo[0..4] from the carried pet: id, level, the two Combat-derived stats plus the
     * bought bonuses at index 0 of addStat and itemBytes, and maximum health. The array is created
     * on first use and shared with loadSlotPetInfo.
     */
    private static void loadOwnPetInfo(GameScreen gameScreen) {
        if (petInfo == null) {
            petInfo = new int[6];
        }

        petInfo[0] = gameScreen.partner.sizeIndex;
        petInfo[1] = gameScreen.partner.rate;
        // Index 0 of addStat and itemBytes belongs to the carried pet; caught slot k uses index k
        // + 1.
        petInfo[2] = Combat.criticalRateOf(gameScreen.partner) + gameScreen.addStat[0];
        petInfo[3] = Combat.dodgeRateOf(gameScreen.partner) + gameScreen.itemBytes[0];
        petInfo[4] = Combat.maxHealthOf(gameScreen.partner);
    }

    /**
     * Works out a caught pet's stats from its id and level bytes, adding that slot's bought
     * bonuses. It also prices the pet and copies that price into refundAmount. The id must be 1 to
     * 11, or the table lookups at id minus one go out of range.
     */
    private static void loadSlotPetInfo(GameScreen gameScreen, int slotIndex) {
        if (petInfo == null) {
            petInfo = new int[6];
        }

        petInfo[0] = gameScreen.caughtSlots[slotIndex][0];
        petInfo[1] = gameScreen.caughtSlots[slotIndex][1];
        // Each stat is table base + (level - 1) × step + unitPower × level. The step is 3 for this
        // stat, 2 for the next and 20 for health.
        int stat = Combat.levelCritRates[petInfo[0] - 1] + (petInfo[1] - 1) * 3 + Combat.unitPower[petInfo[0] - 1] * petInfo[1];
        petInfo[2] = stat + gameScreen.addStat[slotIndex + 1];
        stat = Combat.levelDodgeRates[petInfo[0] - 1] + (petInfo[1] - 1) * 2 + Combat.unitPower[petInfo[0] - 1] * petInfo[1];
        petInfo[3] = stat + gameScreen.itemBytes[slotIndex + 1];
        stat = Combat.levelHealth[petInfo[0] - 1] + (petInfo[1] - 1) * 20 + Combat.unitPower[petInfo[0] - 1] * petInfo[1];
        petInfo[4] = stat;
        // Multiplication runs before division, so for id 1 (base 100) at level 2 this gives 100 +
        // 200 / 3 = 166. For id 2 (base 600) at level 3 it gives 600 + 1800 / 3 = 1200.
        petInfo[5] = itemValues[petInfo[0] - 1] + petInfo[1] * itemValues[petInfo[0] - 1] / 3;
        refundAmount = petInfo[5];
    }

    /**
     * Builds a 2×2 block from one corner image: the original at top-left, and a horizontal mirror
     * (8192) at top-right x + width - offset. A vertical mirror (16384) goes at bottom-left y +
     * height - 1, and a 180-degree turn at bottom-right y + height.
     */
    public static void drawFrame(gameMidlet gameMidlet, Graphics graphics, DirectGraphics directGraphics, int x, int y, int height, int offset) {
        int width = gameMidlet.kuang1Image.getWidth();
        graphics.drawImage(gameMidlet.kuang1Image, x, y, 20);
        DirectGraphics directGraphics2 = DirectUtils.getDirectGraphics(graphics);
        directGraphics2.drawImage(gameMidlet.kuang1Image, x + width - offset, y, 20, 8192);
        directGraphics2.drawImage(gameMidlet.kuang1Image, x, y + height - 1, 20, 16384);
        directGraphics2.drawImage(gameMidlet.kuang1Image, x + width - offset, y + height, 20, 180);
    }

    /**
     * Draws the chrome shared by the three sub-screens: top bar, title bar, bottom panel, the
     * centre frame at (62, 71) sized to the corner image's height, and the key hint line.
     */
    private static void drawHeader(gameMidlet gameMidlet, Graphics graphics, DirectGraphics directGraphics, GameScreen gameScreen) {
        gameScreen.drawFramedBox(graphics, 0, 0, 176, 23);
        gameScreen.drawTitleBar(graphics, 0, 23, 166, 40);
        gameScreen.drawFrame(graphics, 0, 142, true, 173, 66, 5);
        drawFrame(gameMidlet, graphics, directGraphics, 62, 71, gameMidlet.kuang1Image.getHeight(), 0);
        graphics.setColor(16777215);
        graphics.drawString("5\u952e\u9009\u62e9                     3\u952e\u9000\u51fa", 5, 5, 20);
    }

    public static boolean canAfford(GameScreen game) {
        // Returns false before any item price has been stored. Otherwise it compares money with
        // the parsed price; for example, money 500 and price "200" returns true. A price that is
        // not a decimal integer makes parseInt throw NumberFormatException.
        return priceText == "" ? false : (game.money >= Integer.parseInt(priceText) ? true : false);
    }

    private static void deductPrice(GameScreen game) {
        // Subtracts without a floor, so it relies on canAfford having passed first.
        game.money -= Integer.parseInt(priceText);
    }

    private static void refundPrice(GameScreen game) {
        // Adds whatever loadSlotPetInfo last stored, which is the selected slot's price only if
        // the sell screen was drawn after the selection changed.
        game.money += refundAmount;
    }

    /**
     * Swaps the carried pet with the chosen caught slot. The swap covers id, level, the two-byte
     * value in flag, the sprite frame sizes and the bonus bytes, so each pet keeps its own bought
     * bonuses. It fails with a message when the slot is empty.
     */
    public static void bindPet(gameMidlet midlet, GameScreen game) {
        // selectedSlot 0 is the carried pet itself, so there is nothing to swap and no message is
        // set.
        if (selectedSlot != 0) {
            int slot = -1;
            if (selectedSlot == -1) {
                slot = 0;
            }

            if (selectedSlot == 1) {
                slot = 1;
            }

            if (game.caughtSlots[slot][0] >= 1 && game.caughtSlots[slot][0] <= 11) {
                messageTimer = 15;
                resultSuccess = true;
                byte[] saved = new byte[4];

                for (int i = 0; i < 4; ++i) {
                    saved[i] = game.caughtSlots[slot][i];
                }

                // Experience is stored in two bytes as exp / 127 and exp % 127
                game.caughtSlots[slot][0] = (byte) game.partner.sizeIndex;
                game.caughtSlots[slot][1] = (byte) game.partner.rate;
                // flag is split into quotient and remainder by 127; for example, 300 is stored as
                // 2 and 46, and the partner rebuilds it below as 127 × 2 + 46 = 300.
                game.caughtSlots[slot][2] = (byte) (game.partner.flag / '\u007f');
                game.caughtSlots[slot][3] = (byte) (game.partner.flag % '\u007f');
                game.partner.sizeIndex = saved[0];
                game.partner.setImage(midlet.npcImages[saved[0] - 1]);
                // The sprite sheet is read as 5 columns by 3 rows, so a frame is a fifth of the
                // image width and a third of its height.
                game.partner.frameWidth = midlet.npcImages[saved[0] - 1].getWidth() / 5;
                game.partner.frameHeight = midlet.npcImages[saved[0] - 1].getHeight() / 3;
                game.partner.rate = saved[1];
                game.partner.flag = '\u007f' * saved[2] + saved[3];
                game.partner.reach = game.partner.frameWidth / 2;
                game.partner.spacing = game.partner.frameHeight - 4;
                // Bonuses are swapped along with the pet, so the caught slot's bonuses move to
                // index 0 and the carried pet's bonuses move to slot + 1.
                byte savedAttack = game.addStat[slot + 1];
                byte savedDefense = game.itemBytes[slot + 1];
                game.addStat[slot + 1] = game.addStat[0];
                game.itemBytes[slot + 1] = game.itemBytes[0];
                game.addStat[0] = savedAttack;
                game.itemBytes[0] = savedDefense;
            } else {
                messageTimer = 15;
                resultSuccess = false;
            }
        }
    }

    /**
     * Credits refundAmount, then zeroes every byte of the selected caught slot and its two bonus
     * bytes, which makes the slot read as empty (id 0).
     */
    public static void sellPet(GameScreen game) {
        if (game.caughtSlots[selectedSlot][0] >= 1 && game.caughtSlots[selectedSlot][0] <= 11) {
            messageTimer = 15;
            // Pays before clearing the slot; refundAmount was set by the most recent draw of this
            // slot, not read from the slot here.
            refundPrice(game);

            for (int i = 0; i < game.caughtSlots[selectedSlot].length; ++i) {
                game.caughtSlots[selectedSlot][i] = 0;
            }

            game.addStat[selectedSlot + 1] = 0;
            game.itemBytes[selectedSlot + 1] = 0;
            resultSuccess = true;
        } else {
            messageTimer = 15;
            resultSuccess = false;
        }

    }

    /**
     * Item 0 adds one to bagItems[1][1], up to 99. Items 1 and 2 add 3 to the carried pet's attack
     * or defense bonus byte. Money is deducted only when the item is actually granted.
     */
    public static void buyItem(GameScreen game) {
        // Any purchase needs both enough money and a bagItems[1][1] count below 99; failing either
        // shows the shortage panel.
        if (canAfford(game) && game.bagItems[1][1] < 99) {
            messageTimer = 15;
            if (selectedSlot == 0) {
                if (game.bagItems[1][1] < 99) {
                    ++game.bagItems[1][1];
                }

                deductPrice(game);
            } else if (selectedSlot == 1) {
                // A limit of 123 keeps the byte at 125 or below after adding 3 (for example 120
                // becomes 123, and 123 is refused). When refused, messageTimer is already 15, so
                // the failure panel shows and no money is taken.
                if (game.addStat[0] >= 123) {
                    resultSuccess = false;
                    return;
                }

                game.addStat[0] += 3;
                deductPrice(game);
            } else if (selectedSlot == 2) {
                if (game.itemBytes[0] >= 123) {
                    resultSuccess = false;
                    return;
                }

                game.itemBytes[0] += 3;
                deductPrice(game);
            }

            resultSuccess = true;
        } else {
            messageTimer = 15;
            resultSuccess = false;
        }

    }

    /**
     * Redraws the bottom panel so the result text covers the detail rows; items 1 and 2 get a
     * second line describing their bonus.
     */
    private static void drawBuySuccess(Graphics graphics, GameScreen gameScreen) {
        gameScreen.drawFrame(graphics, 0, 142, true, 173, 66, 5);
        graphics.setColor(16777215);
        graphics.drawString("\u8d2d\u4e70\u6210\u529f", 88, 152, 16 | 1);
        switch (selectedSlot) {
        case 1:
            graphics.drawString("\u5ba0\u7269\u653b\u51fb\u529b\u589e\u52a03", 88, 169, 16 | 1);
            break;
        case 2:
            graphics.drawString("\u5ba0\u7269\u9632\u5fa1\u529b\u589e\u52a03", 88, 169, 16 | 1);
        }

    }

    /**
     * Draws the bind result in the same bottom panel spot that the other result panels use.
     */
    private static void drawBindSuccess(Graphics graphics, GameScreen gameScreen) {
        gameScreen.drawFrame(graphics, 0, 142, true, 173, 66, 5);
        graphics.setColor(16777215);
        graphics.drawString("\u968f\u8eab\u5ba0\u7269\u5df2\u7ecf\u66ff\u6362\u4e3a", 88, 152, 16 | 1);
    }

    private static void drawSellSuccess(Graphics graphics, GameScreen gameScreen) {
        gameScreen.drawFrame(graphics, 0, 142, true, 173, 66, 5);
        graphics.setColor(16777215);
        graphics.drawString(sellSuccessText, 88, 152, 16 | 1);
    }

    /**
     * Shared by the sell and bind screens for the empty-slot failure.
     */
    private static void drawSellFail(Graphics graphics, GameScreen gameScreen) {
        gameScreen.drawFrame(graphics, 0, 142, true, 173, 66, 5);
        graphics.setColor(16777215);
        graphics.drawString(sellFailText, 88, 152, 16 | 1);
    }

    private static void drawNoMoney(Graphics graphics, GameScreen gameScreen) {
        gameScreen.drawFrame(graphics, 0, 142, true, 173, 66, 5);
        graphics.setColor(16777215);
        graphics.drawString(moneyShortText, 88, 152, 16 | 1);
    }
}
