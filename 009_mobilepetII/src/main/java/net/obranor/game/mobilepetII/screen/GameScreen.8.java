package net.obranor.game.mobilepetII.screen;

import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.obranor.game.mobilepetII.GameData;
import net.obranor.game.mobilepetII.entity.sprite.Sprite;
import net.obranor.game.mobilepetII.gameMidlet;
import net.obranor.game.mobilepetII.map.TileMap;
import net.obranor.game.mobilepetII.text.GameState;
import net.obranor.game.mobilepetII.text.TextTables;

public class GameScreen extends FullCanvas implements Runnable {

    gameMidlet midlet;
    Image image;
    private Random random;
    public int state;
    TileMap map;

    private static byte currentLevel = 0;

    public GameState gameState;

    private static boolean fireHeld = false;

    private static boolean bonusShown = false;
    private static boolean upHeld = false;
    private static boolean downHeld = false;

    static int animFrame = 0;

    public Sprite player;

    public Sprite partner;

    Sprite backdrop;

    Sprite guard;

    public Sprite[] sprites;
    private static boolean needBackdrop = false;
    private static boolean exitFlag = false;
    private static final String labelPrimary = "\u662f";

    public static byte[] positionBuffer = null;

    private static int lastSelection = -1;
    private static boolean busy = false;

    private int cursorX;
    private int cursorY;

    private int charsPerLine;
    private static boolean flag = false;

    public int scrollX;
    public int scrollY;

    public int stage;
    public int mapIndex;
    private int activeIndex;
    public static boolean bonusUnlocked = false;
    private int fadeStep;

    public Sprite[] battlers;

    private int bagCount;
    private int bufferSize;
    byte[] byteBuffer;
    public byte[][] bagItems;
    public byte bagCount2;
    public byte[] eventLog;
    public byte eventCount;
    public byte[][] caughtSlots;

    public byte[] addStat;
    public byte[] itemBytes;

    private byte[] bagBytes;
    private byte lastKey;
    private byte lastAction;

    private static boolean drawGrid = false;
    private static boolean menuOpen = false;
    private static boolean debugMode = false;
    private static boolean animating = false;

    private static final String encodedLabelA = "\u6c34\u6676";
    private static final String encodedLabelB = "\u8840\u74f6";

    private void drawBackdrop(Graphics gra, int i, int j, int chosen) {
        if (chosen == 0) {
            gra.drawImage(midlet.titleImage, i, j, Graphics.LEFT | Graphics.TOP);
        } else if (chosen == 1) {
            drawFramedBox(gra, i, j, 130, 115);
        } else if (chosen == 2) {
            gra.drawImage(midlet.menuBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
            // 22 x 26 tiles of 8 px cover exactly 176 x 208. A chosen value other than 0 to 2
            // draws nothing.
            for (int t1 = 0; t1 < 26; t1++) {
                for (int t2 = 0; t2 < 22; t2++) {
                    gra.drawImage(midlet.mapImage, t2 * 8, t1 * 8, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
    }

    private void alignToPartner(Sprite main, Sprite partner) {

        // Only when main is within 16 px of the partner's spawn on both axes, it is moved 25 px
        // left and 2 px up of that spawn.
        if ((Math.abs(main.posX - partner.spawnX) < 16) && (Math.abs(main.posY - partner.spawnY) < 16)) {
            main.posX = partner.spawnX - 25;
            main.posY = partner.spawnY - 2;

        }

    }

    private void advanceBehavior(Sprite main, int i) {

        // While activeIndex is set, that sprite's forward counter runs down and sprites[0] stays
        // hidden. At zero the player's speed goes back to 5 and the slot is released.
        if (activeIndex != -1) {
            sprites[activeIndex].forward--;
            if (sprites[activeIndex].forward == 0) {
                // backdrop and guard keep their direction after the countdown.
                if (sprites[activeIndex] != backdrop && sprites[activeIndex] != guard) {
                    if (sprites[activeIndex].boundFlag != 0) {
                        sprites[activeIndex].chooseNewDirection(true,random);
                        sprites[activeIndex].speed = 2;
                    }
                }
                player.speed = 5;
                sprites[activeIndex].reset();
                activeIndex = -1;
                sprites[0].hidden = false;
            } else {
                sprites[0].hidden = true;

            }


        } else {
            switch (i) {
                case 1:
                case 2:
                {
                    if (i == 1) {

                        main.updateMovement(true,random);
                        // In mode 1, a sprite back exactly on its spawn point picks a new
                        // direction before moving.
                        if (Math.abs(main.posX - main.spawnX) == 0
                                && Math.abs(main.posY - main.spawnY) == 0) {
                            main.chooseNewDirection(false,random);
                            main.updateMovement(true,random);
                        }

                    }
                    else if (i == 2) {
                        main.updateMovement(true,random);
                    }

                    main.computeCorners();
                    // Modes other than 1 and 2 do nothing. When moveOnMap returns true, mode 2 and
                    // mode 1 pick a new direction with different flags.
                    if ((main.moveOnMap(map, 1))
                    ) {
                        if (i == 2) {
                            main.chooseNewDirection(false,random);
                        } else if (i == 1) {
                            main.chooseNewDirection(true,random);
                        }
                    }

                }
            }
        }
    }

    /**
     * Returns the shared static positionBuffer as (col, row, col, row), and each call overwrites
     * it. rndA is 0..10, so the horizontal-band layout is taken for 6..10 (5 chances in 11) and
     * the two vertical strips otherwise.
     */
    private byte[] choosePositions() {
        if (positionBuffer == null) {
            positionBuffer = new byte[4];
        }
        int rndA = Math.abs((random.nextInt()) % 11);
        byte[] positionList;
        if (rndA > 5) {
            positionList = this.collectFreeCells(map, map.firstCol + 2,
                    map.firstCol + 9, map.firstRow + 4, map.firstRow + 6);
            // rndB falls in 0..bagCount-1. If a band has no free cell, bagCount is 0 and the
            // modulo throws ArithmeticException.
            int rndB = Math.abs((random.nextInt()) % bagCount);
            copyCellPair(positionBuffer, positionList, rndB, 0, 1);

            positionList = this.collectFreeCells(map, map.firstCol + 2,
                    map.firstCol + 9, map.firstRow + 7, map.firstRow + 9);
            rndB = Math.abs((random.nextInt()) % bagCount);
            copyCellPair(positionBuffer, positionList, rndB, 2, 3);
        } else {
            positionList = this.collectFreeCells(map, map.firstCol + 2,
                    map.firstCol + 4, map.firstRow + 4, map.firstRow + 9);
            int rnd = Math.abs((random.nextInt()) % bagCount);
            copyCellPair(positionBuffer, positionList, rnd, 0, 1);

            positionList = this.collectFreeCells(map, map.firstCol + 6,
                    map.firstCol + 9, map.firstRow + 4, map.firstRow + 10);
            rnd = Math.abs((random.nextInt()) % bagCount);
            copyCellPair(positionBuffer, positionList, rnd, 2, 3);
        }

        positionList = null;
        collectGarbage();
        return positionBuffer;
    }

    // Copies the (column, row) pair that contains the given index into two slots of the target.
    private void copyCellPair(byte[] target, byte[] cells, int index, int firstSlot, int secondSlot) {
        if ((index % 2) == 0) {
            target[firstSlot] = cells[index];
            target[secondSlot] = cells[index + 1];
        } else {
            target[firstSlot] = cells[index - 1];
            target[secondSlot] = cells[index];
        }
    }

    // Collects (column, row) pairs whose cell and all eight neighbours are free.
    private byte[] collectFreeCells(TileMap map, int leftCol, int rightCol,
                                    int topRow, int bottomRow) {
        bagCount = 0;
        int i = 0;
        for (i = leftCol; i < rightCol; i++) {
            for (int j = topRow; j < bottomRow; j++) {
                if ((map.collision[i][j] < 10)
                        && (map.collision[i + 1][j] < 10)
                        && (map.collision[i - 1][j] < 10)
                        && (map.collision[i][j + 1] < 10)
                        && (map.collision[i][j - 1] < 10)
                        && (map.collision[i - 1][j - 1] < 10)
                        && (map.collision[i + 1][j + 1] < 10)
                        && (map.collision[i + 1][j - 1] < 10)
                        && (map.collision[i - 1][j + 1] < 10)
                        && (map.collision[i][j] != map.blockTile)
                        && (map.collision[i + 1][j] != map.blockTile)
                        && (map.collision[i - 1][j] != map.blockTile)
                        && (map.collision[i][j + 1] != map.blockTile)
                        && (map.collision[i][j - 1] != map.blockTile)
                        && (map.collision[i - 1][j - 1] != map.blockTile)
                        && (map.collision[i + 1][j + 1] != map.blockTile)
                        && (map.collision[i + 1][j - 1] != map.blockTile)
                        && (map.collision[i - 1][j + 1] != map.blockTile))
                {
                    // Stops one short of bufferSize, so a column is never stored without its row.
                    if (bagCount >= bufferSize - 1) {
                        break;
                    }
                    byteBuffer[bagCount++] = ((byte) i);
                    byteBuffer[bagCount++] = ((byte) j);
                }
            }
        }
        return byteBuffer;
    }


    /**
     * Zeroes only the first lastKey entries, the part appendPath wrote.
     */
    private void clearPath() {
        if (bagBytes == null || bagBytes.length <= 0 || lastKey < 1) {
            return;
        }
        for (int i = 0; i < lastKey; i++) {
            bagBytes[i] = 0;
        }
        lastKey = 0;
    }


    /**
     * lastKey must stay below bagBytes.length. Only clearPath sets it back to 0.
     */
    private void appendPath(byte mtrix) {
        bagBytes[lastKey] = mtrix;
        lastKey++;
    }

    // Tracks the levels walked through; returns -1 on reset, 1 to restart the route
    // and 100 when the last seven steps match the expected sequence.
    private byte processCode(byte code) {
        switch (code) {
            case 14:
                if (lastAction == 15 || lastAction == 17 || lastAction == 18) {
                    clearPath();
                }
                appendPath((byte) 14);
                break;

            case 15:
                if (lastAction == 16) {
                    clearPath();
                }
                appendPath((byte) 15);
                break;

            case 16:
                if (lastAction == 17) {
                    clearPath();
                }
                appendPath((byte) 16);
                break;

            case 17:
                if (lastAction == 18) {
                    clearPath();
                }
                appendPath((byte) 17);
                break;

            case 18:
                clearPath();
                break;
            case 100:
            default:
        }


        if (code >= 14 && code <= 18) {
            lastAction = code;
        }

        switch (code) {
            case 1:
                clearPath();
                return -1;
            case 100:
            {

                // Each stored step minus 13 is compared with GameData.levelBytes[0..6]. For
                // example, a stored 15 matches a levelBytes entry of 2. On a mismatch the route
                // restarts at 14. With fewer than seven steps it returns 1 unchanged.
                if (lastKey >= 7) {
                    int i = 0;
                    for (int j = lastKey - 7; j < lastKey; j++) {
                        System.out.println("this.player_path[" + j + "]-13 is "
                                + (bagBytes[j] - 13));
                        if ((bagBytes[j] - 13) == GameData.levelBytes[j
                                - lastKey + 7]) {
                            i++;
                        }
                    }
                    if (i == 7) {
                        clearPath();
                        lastAction = 18;
                        return 100;
                    }
                    clearPath();
                    appendPath((byte) 14);
                    return 1;
                }
                return 1;
            }
        }
        return 0;
    }

    private boolean tryEnterTile(int tileCol, int tileRow) {
        boolean fptA = false;
        lastSelection = -1;

        // Away from the map edges (outside stage 5) no tile leads elsewhere.
        if ((player != null)
                && (stage != 5) && (player.posX > 35)
                && (player.posX < (map.mapCols * 16 - 50))
                && (player.posY > 40)
                && (player.posY < (map.mapRows * 16 - 40))) {
            return false;
        }

        // Mask values 21 to 69 are exits, and value - 21 (0..48) indexes the GameData stage, x and
        // y tables.
        if (map.scriptMask[tileCol][tileRow] >= 21 && map.scriptMask[tileCol][tileRow] <= 69) {
            byte pos = GameData.stageData[map.scriptMask[tileCol][tileRow]
                    - 21];

            cursorX = GameData.xPositions[map.scriptMask[tileCol][tileRow]
                    - 21];
            cursorY = GameData.yPositions[map.scriptMask[tileCol][tileRow]
                    - 21];

            System.out.println("scroll.currentlevelmask2[x][y] - 21 is "
                    + (map.scriptMask[tileCol][tileRow] - 21));

            System.out.println("go is " + pos);
            System.out.println("......./////////////////");
            System.out.println("pathPoint is " + lastKey);
            for (int i = 0; i < lastKey; i++) {
                System.out.println("player_path[" + i + "] is "
                        + bagBytes[i]);
            }

            // A locked level group turns the exit into pos 0, so nothing loads. lastSelection
            // records which gate (1 to 3) stopped the player, and animFrame is set to 30.
            if (gameState.progress[5][1] < 1) {
                if (pos >= 5 && pos <= 8) {
                    pos = 0;
                    lastSelection = 1;
                    animFrame = 30;
                }
            }
            if (gameState.progress[8][1] < 1) {
                if (pos >= 9 && pos <= 13) {
                    pos = 0;
                    lastSelection = 2;
                    animFrame = 30;
                }
            }

            if (gameState.progress[10][1] < 1) {
                if (pos >= 14 && pos <= 18) {
                    pos = 0;
                    lastSelection = 3;
                    animFrame = 30;
                }
            }

            // Runs after the gates. If level 14 was locked above, pos is already 0 and this never
            // fires.
            if (gameState.progress[11][1] == 1) {
                if (pos == 14) {
                    System.out.println("game over....");
                    currentLevel = 0;
                    state = 115;
                    enterState((byte) 115);
                    return false;
                }
            }

            if (pos != 0) {
                fireHeld = false;
                bonusShown = false;
                upHeld = false;
                downHeld = false;
                busy = true;

                // Zeroed so the check further down can tell whether processCode placed the player.
                // Otherwise the table position in cursorX/cursorY is used.
                player.posX = 0;
                player.posY = 0;

                byte mmmPos = processCode(pos);

                if (mmmPos == 1) {
                    pos = 14;
                    cursorX = 16;
                    cursorY = 112;
                    player.posX = 16;
                    player.posY = 112;
                } else if (mmmPos == 100) {
                    pos = 18;
                    cursorX = 176;
                    cursorY = 195;
                    player.posX = 176;
                    player.posY = 195;
                }

                currentLevel = pos;

                // currentLevel is already 13 when this returns, although no level is loaded.
                if (currentLevel == 13 && GameScreen.bonusUnlocked == false) {
                    enterState((byte) 114);
                    return false;
                }

                if (currentLevel == 1) {
                    stage = 1;
                } else if (currentLevel >= 2 && currentLevel <= 4) {
                    stage = 2;
                } else if (currentLevel >= 5 && currentLevel <= 8) {
                    stage = 3;
                } else if (currentLevel >= 9 && currentLevel <= 13) {
                    stage = 4;
                } else if (currentLevel >= 14 && currentLevel <= 18) {
                    stage = 5;
                }

                // mapIndex keeps the highest stage ever reached and never drops back.
                if (stage > mapIndex) {
                    mapIndex = stage;
                }

                if (player.posX == 0 && player.posY == 0) {
                    player.posX = this.cursorX;
                    player.posY = this.cursorY;
                }

                System.out.println("this.player.sprite_x is "
                        + (player.posX));
                System.out.println("this.player.sprite_y is "
                        + (player.posY));

                map.loadLevel(currentLevel);
                enterState((byte) 101);
                fptA = true;
            }

        }

        // True only when a new level was loaded. moveSprite then skips the rest of its tile
        // handling.
        return fptA;
    }


    private void moveSprite(Sprite main, int ii) {

        // Wraps the animation frame. An empty frames array would throw here.
        main.frame = (main.frame + 1) % main.frames.length;

        main.shiftX = main.posX - main.reach;
        main.shiftY = main.posY - main.spacing;

        // Tile under the sprite's feet, clamped to the map. For example, posX 100 with reach 8
        // gives column 6.
        int time_X = (main.posX + main.reach) / 16;
        int time_Y = (main.posY + 4 ) / 16;

        if (time_X < 0) {
            time_X = 0;
        }
        if (time_Y < 0) {
            time_Y = 0;
        }
        if (time_X > (map.mapCols - 1)) {
            time_X = map.mapCols - 1;
        }
        if (time_Y > (map.mapRows - 1)) {
            time_Y = map.mapRows - 1;
        }


        try {
            if (main == player) {
                if (tryEnterTile(time_X, time_Y))
                {
                    return;
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Tile script 90 fires once: it is logged, then cleared before its events run.
        if (map.scriptMask[time_X][time_Y] == 90) {
            this.eventLog[eventCount] = 90;
            eventCount++;

            map.scriptMask[time_X][time_Y] = 0;
            triggerEventsFor(90);

        }

        // Sprite ii claims the tile as ii + 10 only if it is free or already its own.
        // collectFreeCells skips any value of 10 or more, so claimed tiles are never chosen as
        // spawn cells.
        if (map.collision[time_X][time_Y] == 0
                || (map.collision[time_X][time_Y] == (ii + 10))) {
            map.collision[time_X][time_Y] =
                    (byte) (ii + 10);
        }


    }

    /**
     * tableK rows are (trigger, event). A fired event is replaced by 100 so it runs only once.
     * lastEvent is not reset when nothing matches.
     */
    private void triggerEventsFor(int counter) {
        for (int j = 0; j < TextTables.tableK.length; j++) {
            if (TextTables.tableK[j][0] == counter) {
                GameState.lastEvent = TextTables.tableK[j][1];
                TextTables.tableK[j][1] = 100;
                if (GameState.lastEvent != -1 && GameState.lastEvent != 100) {
                    enterState((byte) 111);
                }
            }
        }
    }

    /**
     * tableD column 4 counts remaining uses: 1 disables the row by setting its event to 100,
     * values 2 to 9 are decremented, and 10 or more never run out. -1 and 100 mean there is no
     * event to show.
     */
    private void triggerEvents(int BagStuff) {
        int j;
        GameState.lastEvent = -1;


        for (j = 0; j < TextTables.tableD.length; j++) {
            if (TextTables.tableD[j][1] == BagStuff) {

                eventLog[eventCount] = TextTables.tableD[j][2];
                eventCount++;

                // Item 81 adds its amount from column 3 to bagItems[2][1] without limit, but
                // bagCount2 is capped at 3.
                if (TextTables.tableD[j][2] == 81) {
                    bagItems[2][0] = TextTables.tableD[j][2];
                    bagItems[2][1] += TextTables.tableD[j][3];
                    bagCount2++;

                    if (bagCount2 > 3) {
                        bagCount2 = 3;
                    }
                }

                GameState.lastEvent = TextTables.tableD[j][5];
                if (TextTables.tableD[j][4] == 1) {
                    TextTables.tableD[j][5] = 100;
                } else if (TextTables.tableD[j][4] < 10) {
                    TextTables.tableD[j][4] -= 1;
                }


                if (GameState.lastEvent != -1 && GameState.lastEvent != 100) {
                    enterState((byte) 111);
                }


            }
        }

    }

    private void placeSprites(Sprite companion) {
        int i = 0;

        byte[] positionList = choosePositions();

        for (int elem : positionList) {
            System.out.println("myPosition[" + i + "] is " + positionList[i++]);
        }

        if (this.battlers == null) {
            this.battlers = new Sprite[2];
        }
        partner.setFrames(GameData.actionCodes);
        companion.setFrames(GameData.actionCodes);
        // A second independent roll decides which sprite gets the first cell pair.
        int rnd = Math.abs((random.nextInt()) % 11);

        if (rnd > 5) {
            // Adding 8 centres the sprite on the cell when tiles are 16 px. For example, column 5
            // gives 88.
            partner.setPosition(positionList[0] * map.tileWidth + 8,
                    positionList[1] * map.tileHeight + 8, false);
            companion.setPosition(positionList[2] * map.tileWidth + 8,
                    positionList[3] * map.tileHeight + 8, false);
        } else {
            partner.setPosition(positionList[2] * map.tileWidth + 8,
                    positionList[3] * map.tileHeight + 8, false);
            companion.setPosition(positionList[0] * map.tileWidth + 8,
                    positionList[1] * map.tileHeight + 8, false);
        }

        // The two sprites are paired both ways.
        partner.setPartner(companion);
        companion.setPartner(partner);

        battlers[0] = partner;
        battlers[1] = companion;
        updateDigits();

        TileMap.debugMode = true;
    }

    private void cleanTask() {
        if (sprites != null && sprites.length > 0) {
            sprites = null;
        }
        for (int i = 0; i < bagItems.length; i++) {
            for (int j = 0; j < bagItems[i].length; j++) {
                bagItems[i][j] = 0;
            }
        }
        clearTaskItems();
        gameState.resetTasks();
        System.out.println(".....clean task over");
        drawGrid = false;
        menuOpen = false;
        debugMode = false;
        animating = false;
        scrollX = 0;
        scrollY = 0;
        needBackdrop = false;
        exitFlag = false;
        charsPerLine = 0;
        collectGarbage();
    }

    private void clearFlags() {
        int j = 0, i = 0;
        for (i = 0; i < caughtSlots.length; i++) {
            // Uses the length of row 0 for every row, so caughtSlots must be rectangular. addStat
            // and itemBytes need at least 3 entries.
            for (j = 0; j < caughtSlots[0].length; j++) {
                caughtSlots[i][j] = 0;
            }
        }

        for (j = 0; j < 3; j++) {
            addStat[j] = 0;
            itemBytes[j] = 0;
        }
    }


    /**
     * The 50 ms sleep blocks the calling thread. An interrupt is ignored.
     */
    public void collectGarbage() {
        System.gc();
        try {
            Thread.sleep(50);
        } catch (InterruptedException ex) {
        }
    }

    private void fadeScreen(Graphics g, int color) {
        g.setColor(color);
        g.setClip(0, 0, 176, 208);


        // Draws fadeStep nested outlines, each inset by 1 px on the 176x208 screen. fadeStep grows
        // by 4 and stops at 108.
        for (int i = 0; i < fadeStep; i++) {
            g.drawRect(0 + i, 0 + i, 176 - 2 * i, 208 - 2 * i);
        }
        if (fadeStep < 105) {
            fadeStep += 4;

        }

        pause(10);
    }

    private void drawCheckerFade(Graphics g) {
        g.setColor(255, 255, 255);


        for (int i = 0; i < 15; i++) {
            g.setColor(0xeff2d1);
            // Stripes shrink as fadeStep grows. Past 16 the widths are zero or less and fillRect
            // draws nothing. fadeStep stops at 32.
            g.fillRect(0 + i * 16, 0, 16 - fadeStep, 208);
            g.fillRect(0, 0 + i * 16, 176, 15 - fadeStep);

            g.setColor(0xffff00);
        }

        if (fadeStep < 32) {
            fadeStep += 2;

        }

        pause(5);
    }

    private void pause(long units) {
        try {
            Thread.sleep(units);
        } catch (InterruptedException ex) {
        }
    }

}
