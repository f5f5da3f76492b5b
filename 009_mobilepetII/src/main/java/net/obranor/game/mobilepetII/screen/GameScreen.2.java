package net.obranor.game.mobilepetII.screen;

import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import net.obranor.game.mobilepetII.GameData;
import net.obranor.game.mobilepetII.SpriteAnimator;
import net.obranor.game.mobilepetII.battle.Combat;
import net.obranor.game.mobilepetII.map.TileMap;
import net.obranor.game.mobilepetII.entity.storage.GameSaver;
import net.obranor.game.mobilepetII.entity.script.ScriptInterpreter;
import net.obranor.game.mobilepetII.entity.script.ScriptReader;
import net.obranor.game.mobilepetII.entity.sprite.Sprite;
import net.obranor.game.mobilepetII.text.GameState;
import net.obranor.game.mobilepetII.gameMidlet;

/**
 * This is a full-screen canvas that dispatches key presses and per-tick updates by the numeric
 * state. Some flags are static, so they are shared by every instance.
 */
public class GameScreen extends FullCanvas implements Runnable {
    gameMidlet midlet;

    Image image;
    private RecordStore recordStore;

    boolean dirty;
    private Random random;

    /** Current game state. */
    public int state;

    /** State to return to when the pause menu is left. */
    public int pendingState;

    /** Main gameplay state. */
    public static final byte ACTION_SELECT = 101;

    TileMap map;

    public GameState gameState;

    ScriptReader footerIcon;
    ScriptInterpreter karingActor;
    ScriptInterpreter infoPanel;
    ScriptInterpreter scriptRunner;
    ScriptInterpreter effectSprite;
    ScriptInterpreter attackPet1Actor;
    ScriptInterpreter attackPet2Actor;
    ScriptInterpreter attackPet3Actor;
    ScriptInterpreter cursorSprite;

    private static boolean fireHeld = false;
    private static boolean bonusShown = false;
    private static boolean upHeld = false;
    private static boolean downHeld = false;

    static int animFrame = 0;
    static int cooldown = 0;
    static int messageTimer = 0;

    Sprite hpBar;
    Sprite enemyPet;
    Sprite attackIcon;
    Sprite attackSprite2;
    Sprite attackSprite3;
    public Sprite player;
    public Sprite partner;
    Sprite backdrop;
    Sprite guard;
    Sprite itemGroup;
    Sprite quitButton;

    /** All sprites of the current map; index 0 is the player. */
    public Sprite[] sprites;

    private static boolean needBackdrop = false;
    private static boolean exitFlag = false;
    private static boolean busy = false;

    private int hungerLevel;
    private int commandIndex;
    private int selectedIndex;
    private int petPoint;
    private boolean hasPet;
    private int pauseMenuIndex;
    private int choiceIndex;
    private int charsPerLine;
    private int charIndex;

    private static boolean dialogFinished = false;
    private static boolean flag = false;

    private long delayMs;

    private int activeIndex;

    private byte[] animFrames;

    public Sprite[] battlers;

    public byte[][] bagItems;

    public byte[][] caughtSlots;

    private static boolean drawGrid = false;
    private static boolean menuOpen = false;
    private static boolean debugMode = false;
    private static boolean animating = false;
    private static boolean helpRequested = false;

    public static byte[] ownedMask = null;

    private static final String encodedLabelA = "\u6c34\u6676";
    private static final String encodedLabelB = "\u8840\u74f6";

    /**
     * Handles a key press according to the current state.
     */
    protected void keyPressed(int key)
    {
        int action = getGameAction(key);

        if (busy) return;

        // The left soft key is handled here, before the per-state switch. So the cases for these
        // seven states never see key -6.
        if ((state == ACTION_SELECT || state == 107 || state == 100 || state == 114 || state == 110 || state == 106 || state == 112) && key == -6)
        {
            // left soft key opens the pause menu
            if (state == 110 || state == 106){
                needBackdrop = true;
				// flag is cleared by FIRE in states 106 and 110. While it is still set, exitFlag
				// is raised and charIndex is stepped back by one before pausing.
				if (flag){
					exitFlag = true;
					charIndex--;
				}
            }
            enterState((byte) 102);

        }
        else switch (state)
        {
            case ACTION_SELECT:

                if (action == Canvas.RIGHT || key == '6')
                {
                    player.reset();
                    bonusShown = true;

                    if (animating){
                        selectedIndex++;
                        charsPerLine = 0;
                        if (selectedIndex==3){
                            selectedIndex = 0;
                        }
                        repaint();
                    }else if (debugMode){
                        petPoint++;
                        System.out.println("petPoint is "+petPoint);
                        if (petPoint==9){
                            petPoint = 0;
                        }
                    }

                    if (activeIndex != -1 ) sprites[activeIndex].forward = 2;
                }
                else if (action == Canvas.LEFT || key == '4')
                {
                    player.reset();
                    fireHeld = true;
                    if (animating){
                        selectedIndex--;
                        charsPerLine = 0;
                        if (selectedIndex==-1){
                            selectedIndex = 2;
                        }
                        repaint();
                    }else if (debugMode){
                        petPoint--;
                        System.out.println("petPoint is "+petPoint);
                        if (petPoint==-1){
                            petPoint = 8;
                        }
                    }

                    if (activeIndex != -1 ) sprites[activeIndex].forward = 2;

                }
                else if (action == Canvas.UP || key == '2')
                {
                    player.reset();
                    upHeld = true;
                    if (debugMode){
                        // In debug mode petPoint walks a 3 by 3 grid of 0 to 8. Left and right
                        // wrap across the whole range. Up and down move a row of 3 and stop at the
                        // edge, so 7 goes up to 4 while 1 stays at 1.
                        if ((petPoint-3)>=0){
                            petPoint-=3;
                        }
                        System.out.println("petPoint is "+petPoint);
                    }

                    if (activeIndex != -1 ) sprites[activeIndex].forward = 2;
                }
                else if (action == Canvas.DOWN || key == '8')
                {
                    player.reset();
                    downHeld = true;
                    if (debugMode){
                        if ((petPoint+3)<=8){
                            petPoint+=3;
                        }
                        System.out.println("petPoint is "+petPoint);
                    }

                    if (activeIndex != -1 ) sprites[activeIndex].forward = 2;

                }
                else if ((key == '5' || action == Canvas.FIRE)
                        && player.hidden && messageTimer==0 && !animating && cooldown==0 ){
                    System.out.println("here...talk to "+activeIndex);
                    System.out.println("game is "+state);
                    if (activeIndex!=-1 && state!=110 ){
						gameState.startDialog(sprites[activeIndex],partner);
						enterState((byte)110);
                    }
                }else if (key == '0' && !menuOpen && !debugMode && !animating){
                    drawGrid = !drawGrid;
                }else if (key == '#' && !debugMode && !menuOpen && !animating){
                    helpRequested = true;
                }else if (drawGrid && key == '*' && !debugMode && !animating){
                    menuOpen = !menuOpen;
                    dirty = !dirty;
                    if (dirty) repaint();
                }else if (!drawGrid && key == '9' && !menuOpen && !debugMode && cooldown == 0 ){
                    animating = !animating;
                    selectedIndex = 0;
                    dirty = !dirty;
                    // Leaving animation mode sets messageTimer to 20. updateState counts it down
                    // once per gameplay tick, so talking is blocked for 20 ticks.
                    if (dirty) repaint(); else messageTimer = 20;
                }else if (debugMode){
                    if (key =='5' || (action == Canvas.FIRE && !hasPet)){
                        // ownedMask is indexed by petPoint, so it must be assigned and hold at
                        // least 9 entries before debug mode is used.
                        if (ownedMask[petPoint] == 1){
                            System.out.println("show...");
                            hasPet = true;
                        }
                    }else if (key =='3' && hasPet){
                        hasPet = false;
                    }
                }

                break;
            case 102: // pause menu
                if (key == -6 || key == '5' || action == Canvas.FIRE)
                {
                    switch (pauseMenuIndex)
                    {
                        case 0:
                            // A pause entered from 106 or 110 sets needBackdrop. Resuming from
                            // there clears dirty and does not repaint. Other states only clear
                            // dirty when not animating.
                            if (needBackdrop){
                                dirty = false;
                                state = pendingState;
                            }else{
                                state = pendingState;
                                if (!animating){
                                    dirty = false;
                                }
                                repaint();
                            }
                            break;
                        case 1:
                            pendingState = -1;
                            resetGame();
                            enterState((byte) 103);
                            dirty = false;
                            commandIndex = 0;
                            break;
                        case 2:
                            // Only after a successful save does the cursor move to item 1.
                            if (GameSaver.save(recordStore, this)){
                                pauseMenuIndex = 1;
                            }
                            break;
                    }
                }
                else if (action == Canvas.UP)
                {
                    pauseMenuIndex--;
                    if (pauseMenuIndex == -1)
                    {pauseMenuIndex = 2;}
                }
                else if (action == Canvas.DOWN)
                {
                    pauseMenuIndex++;
                    if (pauseMenuIndex == 3)
                    {pauseMenuIndex = 0;}
                }
                break;
            case 103:
                if (action == Canvas.RIGHT || key == '6')
                {
                    // Commands 0 to 4 wrap in both directions.
                    commandIndex++;
                    if (commandIndex==5){
                        commandIndex=0;
                    }
                }
                else if (action == Canvas.LEFT || key == '4')
                {
                    commandIndex--;
                    if (commandIndex==-1)
                    {commandIndex=4;}
                }
                else if (key == -6 || action == FIRE || key == '5')
                {
                    handleCommand(commandIndex);
                }
                break;

            case 104:
                if (action == Canvas.DOWN || action == FIRE || key == '7' || key == -6 || key == '5')
                {
                    // In state 104, hungerLevel cycles through 0 to 3. The right soft key (-7)
                    // applies the choice and returns to state 103.
                    hungerLevel++;
                    if (hungerLevel == 4)
                    {hungerLevel = 0;}
                }
                else if (action == Canvas.UP || key == '2')
                {
                    hungerLevel--;
                    if (hungerLevel == -1)
                    {hungerLevel = 3;}
                }
                else if (key == -7)
                {
                    triggerAction((byte) 104);
                    enterState((byte) 103);
                }
                break;

            case 105:
                // The right soft key is not chained into the else-ifs below, so the same key is
                // still tested against them after returning to 103.
                if (key==-7){ // going back
                    triggerAction((byte) 105);
                    enterState((byte) 103);
                }
                if (action == Canvas.DOWN || action == FIRE || key == '8' || key == -6 || key == '5')
                {
                    // In this state hungerLevel only toggles between 0 and 1.
                    hungerLevel++;
                    if (hungerLevel == 2)
                    {hungerLevel = 0;}
                }
                else if (action == Canvas.UP || key == '2')
                {
                    hungerLevel--;
                    if (hungerLevel == -1)
                    {hungerLevel = 1;}
                }
                break;
            case 113:
                if (action == Canvas.RIGHT || key == '6'
                    || action == Canvas.LEFT || key == '4')
                {
                    if (this.choiceIndex == 0){
                        choiceIndex = 1;
                    }else if (this.choiceIndex == 1){
                        choiceIndex = 0;
                    }
                }
                else if (action == FIRE || key == '5')
                {
                    triggerAction((byte) 113);
                }
                break;
            case 106:
				if (!flag){
					// Both checks use flag as it was at entry, so one press does only one of them.
					// With flag clear, FIRE shortens delayMs to 10. With flag set, FIRE clears
					// flag and restores delayMs to 150.
					if (action == FIRE || key == '5'){
						delayMs = 10;
					}
				}

				if (flag){
					if (action == FIRE || key == '5'){
						flag = false;
						delayMs = 150;
					}
				}

                break;
            case 110:
				if (!flag){
					if (action == FIRE || key == '5'){
						delayMs = 10;
					}
				}

				if (flag){
					if (action == FIRE || key == '5'){
						flag = false;
						delayMs = 150;
					}
				}

                break;
            case 107: // battle
                if (action == Canvas.FIRE|| key == '5')
                {
                    // FIRE only acts while battlers[0].weight is exactly 33. It flips fightEnded
                    // and restarts the round timer at -70.
                    if (battlers[0].weight == 33){
                        Combat.roundTimer = -70;
                        Combat.rewardFlag = 135;
                        Combat.fightEnded=!Combat.fightEnded;
                        animFrame=0;
                    }
                }else if (Combat.fightEnded && Combat.roundTimer >= 1){
                    if (key=='4'){
                        battlers[1].resetToSpawn();
                        alignToPartner(this.player,battlers[1]);
                        animFrame=0;
                        collectGarbage();
                        state=ACTION_SELECT;
                    }else if (key=='1'){
                        // A heal uses one of bagItems[1][1] and lowers weight by 20, which is
                        // clamped at 0.
                        if (bagItems[1][1]>0){
                            animFrame=0;
                            Combat.heal(battlers[0]);
                            bagItems[1][1]--;
                            battlers[0].weight -= 20;
                            if (battlers[0].weight<0){
                                battlers[0].weight=0;
                            }
                            Combat.roundTimer = -70;
                            Combat.rewardFlag = 135;
                            Combat.fightEnded=!Combat.fightEnded;
                        }else {
                            if (bagItems[1][1]==0){
                            }
                        }
                    }else if (key=='2'){

                        animFrame=0;
                        battlers[0].weight=0;
                        battlers[0].nextIndex=0;
                        Combat.applyEffect(battlers[0]);

                        Combat.fightEnded=false;
                    }else if (key=='3'){
                        // try to catch the opposing pet
                        animFrame=0;
                        int rate = Combat.fightStep(battlers[1],battlers[0]);
                        if (rate>80){
                            rate = 80;
                        }
                        System.out.println("rate is "+rate);

                        // Worked example: fightStep gives 95, which is capped to 80. With
                        // unitPower 10 and a battler rate of 30, that is 80 - (10 + 10) = 60, so
                        // rolls 1 to 59 catch. sizeIndex must be at least 1 because it is used as
                        // sizeIndex-1.
                        rate = rate-((Combat.unitPower[battlers[1].sizeIndex-1])+(battlers[1].rate/3));
                        if (rate<1){
                            rate = 1;
                        }
						// these types can never be caught
						if (battlers[1].type==50 || battlers[1].type==51 || battlers[1].type==52){
							rate = -1;
						}

                        // Math.abs of nextInt()%100 plus one gives a roll of 1 to 100, and a catch
                        // needs roll < rate. So rate 1 never succeeds, rate -1 never succeeds, and
                        // rate 80 succeeds on 79 rolls in 100.
                        if ((Math.abs(random.nextInt()%100)+1)<rate){
							System.out.println("success catch...");
							GameState.cooldown = 0;
                            battlers[1].lives=GameData.delayValues[battlers[1].sizeIndex-1];
                            // The first empty slot of the two is used. When both are full, slot 1
                            // is overwritten.
                            if (caughtSlots[0][0]==0){
                                storeCaughtPet(1,battlers[1]);
                            }else if (caughtSlots[1][0]==0){
                                storeCaughtPet(2,battlers[1]);
                            }else{
                                storeCaughtPet(1,battlers[1]);
                            }

                            state=ACTION_SELECT;
                            collectGarbage();
                            enterState((byte)111);
                        }else{
                            Combat.bonusTimer=10;

                            battlers[0].weight=0;
                            Combat.roundTimer = -70;
                            Combat.rewardFlag = 135;
                            Combat.fightEnded=!Combat.fightEnded;

                        }

                    }

                }
                break;

            case 109:
                if (action == Canvas.FIRE|| key == '5'){
                    // animFrame counts up once per tick in state 109, so the attack can only be
                    // fired after more than 80 ticks. hpBar.active blocks a restart until
                    // advanceFrame reports the end.
                    if(animFrame>80){
                        if (!hpBar.active){
                            SpriteAnimator.startAnimation(hpBar);
                            System.out.println(".....lighting attack");
                            hpBar.active = true;
                        }
                    }
                }
                break;
            case 112: // trade screen; screenState -1 is its main menu

                if (action == Canvas.UP || key == '2')
                {
                    // On the trade main menu (-1), each direction picks a cursor directly: up 0,
                    // right 1, down 2, left 3.
                    if (TradeScreen.screenState == -1){
                        TradeScreen.menuCursor = 0;
                    }
                }
                else if (action == Canvas.DOWN || key == '8'){
                    if (TradeScreen.screenState == -1){
                        TradeScreen.menuCursor = 2;
                    }
                }
                else if (action == Canvas.RIGHT || key == '6'){
                    if (TradeScreen.screenState == -1){
                        TradeScreen.menuCursor = 1;
                    }else if (TradeScreen.screenState == 1){
                        // Each slot step moves slotX by 35 in states 1 and 2, so going from slot 0
                        // to slot 2 in state 1 shifts it by -70. State 3 steps by 50 in the
                        // opposite direction, with selectedSlot running from -1 to 1.
                        if (TradeScreen.selectedSlot < 2){
                            TradeScreen.slotX -= 35;
                            TradeScreen.selectedSlot++;
                        }
                    }else if (TradeScreen.screenState == 2){
                        if (TradeScreen.selectedSlot < 1){
                            TradeScreen.slotX -= 35;
                            TradeScreen.selectedSlot++;
                        }
                    }else if (TradeScreen.screenState == 3){
                        if (TradeScreen.selectedSlot < 1){
                            TradeScreen.slotX += 50;
                            TradeScreen.selectedSlot++;
                        }
                    }
                }
                else if (action == Canvas.LEFT || key == '4'){
                    if (TradeScreen.screenState == -1){
                        TradeScreen.menuCursor = 3;
                    }else if (TradeScreen.screenState == 1 || TradeScreen.screenState == 2){
                        if (TradeScreen.selectedSlot > 0){
                            TradeScreen.slotX += 35;
                            TradeScreen.selectedSlot--;
                        }
                    }else if (TradeScreen.screenState == 3){
                        if (TradeScreen.selectedSlot > -1){
                            TradeScreen.slotX -= 50;
                            TradeScreen.selectedSlot--;
                        }
                    }
                }
                else if (action == Canvas.FIRE|| key == '5'){
                    if (TradeScreen.screenState == -1){
                        handleMenuSelect(TradeScreen.menuCursor);
                    }else if (TradeScreen.screenState == 1){
                        TradeScreen.buyItem(this);
                    }else if (TradeScreen.screenState == 2){
                        TradeScreen.sellPet(this);
                    }else if (TradeScreen.screenState == 3){
                        TradeScreen.bindPet(midlet,this);
					}
                }
                else if (key == '3'){
                    // Key '3' returns any trade sub-screen to the main menu and resets its cursor,
                    // slot and message timer.
                    if (TradeScreen.screenState == 1 ||
                        TradeScreen.screenState == 2 ||
                        TradeScreen.screenState == 3){
                        TradeScreen.screenState = -1;
                        TradeScreen.selectedSlot = 0;
                        TradeScreen.menuCursor = 0;
                        TradeScreen.messageTimer = 0;
                    }
                }
                break;

        }


    }

    /**
     * Slot 1 writes row 0 and slot 2 writes row 1; any other slot is ignored. The sizeIndex and
     * rate casts keep only the low byte.
     */
    private void storeCaughtPet(int slot, Sprite battler) {
        switch (slot)
        {
            case 1:
                caughtSlots[0][0]=(byte) battler.sizeIndex;
                caughtSlots[0][1]=(byte) battler.rate;
                // flag is split into a quotient and a remainder of 127 so that each part fits a
                // signed byte. For example, flag 300 is stored as 2 and 46 and rebuilt as
                // 2*127+46. The quotient stays within a byte only while flag is at most 16255.
                caughtSlots[0][2]= (byte) (battler.flag/127);
                caughtSlots[0][3]= (byte) (battler.flag%127);
                break;
            case 2:
                caughtSlots[1][0]=(byte) battler.sizeIndex;
                caughtSlots[1][1]=(byte) battler.rate;
                caughtSlots[1][2]= (byte) (battler.flag/127);
                caughtSlots[1][3]= (byte) (battler.flag%127);
                break;

        }

    }

    /**
     * Advances animations and logic for one tick of the current state.
     */
    private void updateState()
    {

        switch (state)
        {
            case 100:
                // Each frame index wraps by the length of its frames array, so every array ticked
                // here must be non-empty.
                player.frame = (player.frame + 1) % player.frames.length;

                karingActor.step();

                itemGroup.frame = (itemGroup.frame + 1) % itemGroup.frames.length;

                infoPanel.step();

                hpBar.frame = (hpBar.frame + 1) % hpBar.frames.length;

                scriptRunner.step();

                cursorSprite.step();
                break;
            case ACTION_SELECT: // gameplay

                if (cooldown > 0) {
                    cooldown--;
                }
                if (messageTimer>0){
                    messageTimer--;
                }

                for (int i = 0; i < this.sprites.length; i++)
                {
                    // lives 0 means the sprite is on the map. A positive value counts down to a
                    // respawn. A negative value, as set for defeated types 50 to 52, skips the
                    // sprite entirely, so it never comes back.
                    if (this.sprites[i].lives == 0)
                    {
                        if (sprites[i].type>=22 && sprites[i].forward>0){
                            sprites[i].forward--;
                        }
                        moveSprite(this.sprites[i],i);

                        if (i != 0 && this.sprites[0].collidesWith(this.sprites[i]))
                        {
                            if(sprites[i].type>=22){
                                // touching a monster starts a battle
                                if(sprites[i].forward==0){
                                    triggerEventsFor(sprites[i].type);
                                    // triggerEventsFor may switch to state 111, and then no battle
                                    // starts.
                                    if (state != 111){
                                        sprites[i].forward=30;
                                        placeSprites(sprites[i]);
                                        enterState((byte) 107);
                                    }
                                    // This leaves the sprite loop, so the remaining sprites are
                                    // not moved on the tick a battle or event starts.
                                    break;
                                }
                            }else{
                                sprites[i].forward=200;
                                if (sprites[i] != backdrop && sprites[i] != guard && sprites[i] != quitButton){
                                    sprites[i].faceTowardSprite(this.sprites[0],8);
                                }
                                this.sprites[0].faceTowardSprite(this.sprites[i],8);
                                if (this.activeIndex!=-1 && activeIndex != i){
                                    this.sprites[activeIndex].reset();
                                }
                                activeIndex = i;

                                sprites[i].setSequence(-1, GameData.flagBytes);

                                this.sprites[0].speed=0;
                                this.sprites[activeIndex].speed=0;
                                this.sprites[0].stepInDirection(1,false);
                            }

                        }

                        if (i != 0  && animFrames!=null && animFrames.length>0)
                        {
                            for (int j=0;j<animFrames.length;j++){
                                if (this.sprites[i].collidesWith(this.sprites[animFrames[j]])){
                                    this.sprites[animFrames[j]].chooseNewDirection(true,random);
                                }
                            }
                        }
                    }
                    else if (sprites[i].lives > 0)
                    {
                        sprites[i].lives--;
                        if(sprites[i].lives==0){
                            // After a respawn the sprite gets 10 ticks of forward before touching
                            // it can start a battle.
                            sprites[i].resetToSpawn();
                            sprites[i].forward=10;
                        }
                    }

                }


                break;
            case 110:
                for (int i = 0; i < this.sprites.length; i++)
                {
                    moveSprite(this.sprites[i],i);
                }
                break;
            case 112:
                for (int i = 0; i < this.sprites.length; i++)
                {
                    moveSprite(this.sprites[i],i);

                }
                break;
            case 106:
            case 115:
                // animFrame only advances once dialogFinished is set.
                if(dialogFinished){
                    animFrame++;
                }
                break;
            case 107: // battle

                for (int i = 0; i < battlers.length; i++){

                    moveSprite(battlers[i],i);

                    // An exception from one battler's round is printed and swallowed, so the other
                    // battler still moves and is checked on this tick.
                    try {
                        Combat.runRound(battlers[i],this.map);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // A battler whose priority reaches 0 has lost. Index 1 is the opposing pet and
                    // index 0 is the player's.
                    if (battlers[i].priority == 0){
                        repaint();

                        if(i==1){

                        	if (battlers[1].type != 50 && battlers[1].type != 51 && battlers[1].type != 52){
                            	Combat.winBattle(battlers[0],this);
	                        }else{
	                        	// lives -1 keeps this battler out of the map loop for good, since
	                        	// only lives 0 or greater are updated there.
	                        	battlers[1].lives = -1;
	                        	Combat.grantExperience(battlers[0],this);
								collectGarbage();
								state= ACTION_SELECT;
								int eventIndex = battlers[1].type;
                                triggerEvents(eventIndex);

                        	}

                        }else if (i==0){
                            battlers[1].resetToSpawn();
                            alignToPartner(this.player,battlers[1]);
                            Combat.loseBattle(battlers[0],this);

	                    }
                    }

                }
                Combat.countDown();

                // Setting animFrame to 5000 once the fight has ended puts it past any frame
                // threshold.
                if (Combat.fightEnded){
                    animFrame=5000;
                }


                break;
            case 111:
                // animFrame counts down to 0 and stops there.
                if (animFrame>0){
                    animFrame--;
                }
                break;
            case 109:
                animFrame++;

                hpBar.frame = (hpBar.frame + 1) % hpBar.frames.length;

                enemyPet.frame = (enemyPet.frame + 1) % enemyPet.frames.length;

                scriptRunner.step();

                effectSprite.step();
                if (hpBar.active && SpriteAnimator.advanceFrame(hpBar)){
                    System.out.println("heee..pet1 false");
                    hpBar.active = false;
                    SpriteAnimator.restartAnimation(hpBar);
                }

                break;
            case 114:
                player.frame = (player.frame + 1) % player.frames.length;

                hpBar.frame = (hpBar.frame + 1) % hpBar.frames.length;

                enemyPet.frame = (enemyPet.frame + 1) % enemyPet.frames.length;

                attackIcon.frame = (attackIcon.frame + 1) % attackIcon.frames.length;

                attackSprite2.frame = (attackSprite2.frame + 1) % attackSprite2.frames.length;

                attackSprite3.frame = (attackSprite3.frame + 1) % attackSprite3.frames.length;

                karingActor.step();
                scriptRunner.step();

                effectSprite.step();

                attackPet1Actor.step();

                attackPet2Actor.step();
                attackPet3Actor.step();


                break;
        }

    }


}
