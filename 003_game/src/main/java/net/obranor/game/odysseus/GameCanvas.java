/*
 * Runs a handset game on one full-screen MIDP Canvas. A Timer-driven RepaintTask forces a repaint
 * every frameInterval ms, and paint renders at most once per 50 ms by switching on
 * GameSession.getSceneState() to the logo, menu, help, loading, story, play, ending or SMS order
 * screens. Keys are routed by the same scene state; in play, handleKey sets moveDirection, which
 * updateMovement reads each frame to walk the player and scroll the static map offsets. Play runs
 * a second, private sceneState machine (load, build, pick trigger, play, cutscenes 4 to 11) whose
 * cutscenes step through sceneStep. Map and asset loading run on worker threads that raise flags
 * later frames poll.
 */
package net.obranor.game.odysseus;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import net.obranor.geo.FixedMath;
import net.obranor.game.actor.ActorManager;
import net.obranor.game.ui.draw.ScreenWipe;
import net.obranor.game.text.TypewriterText;
import net.obranor.game.text.TextRenderer;
import net.obranor.game.human.Board;
import net.obranor.game.human.Human;
import net.obranor.game.human.Position;

public class GameCanvas extends Canvas
{
  /**
   * Left soft-key label on the SMS order screen, taken from entry 6 of the config file by
   * loadConfig.
   */
  private String footerLeftText = null;
  /**
   * Pixel position of the pre-rendered back buffer on screen. Both stay at or below 0:
   * updateMovement clamps them to the back buffer size minus the screen size, and drawGameState
   * centres them on the player after each map load.
   */
  public static int mapOffsetX = 0; public static int mapOffsetY = 0;

  /**
   * Picks a one-line white notice at (42, screenHeight - 22) from GameSession.flagState; 0 and
   * values outside 1 to 8 draw nothing. On the frame the timer expires the case clears flagState
   * and draws nothing, and checkTimer's reset lets slot 2 start again with the next message.
   */
  private void drawPickupMessage(Graphics g)
  {
    // Each message stays 2 s on timer 2 and then clears flagState. The timer is not restarted when
    // a new message replaces an old one, so the new text gets only what is left of the 2 s.
    switch (GameSession.flagState)
    {
    case 3:
      if (checkTimer((byte)2, 2000L, true)) {
        GameSession.flagState = 0;
      } else {
        g.setColor(16777215);
        g.drawString("血池被污染", 42, this.screenHeight - 22, 0);
      }
      break;
    case 7:
      if (checkTimer((byte)2, 2000L, true)) {
        GameSession.flagState = 0;
      } else {
        g.setColor(16777215);
        g.drawString("得到勇者之剑", 42, this.screenHeight - 22, 0);
      }
      break;
    case 2:
      if (checkTimer((byte)2, 2000L, true)) {
        GameSession.flagState = 0;
      } else {
        g.setColor(16777215);
        g.drawString("升级了", 42, this.screenHeight - 22, 0);
      }
      break;
    case 4:
      if (checkTimer((byte)2, 2000L, true)) {
        GameSession.flagState = 0;
      } else {
        g.setColor(16777215);
        g.drawString("捡到魔法瓶", 42, this.screenHeight - 22, 0);
      }
      break;
    case 8:
      if (checkTimer((byte)2, 2000L, true)) {
        GameSession.flagState = 0;
      } else {
        g.setColor(16777215);
        g.drawString("得到玄冰之剑", 42, this.screenHeight - 22, 0);
      }
      break;
    // flagState 5 comes from the five-press 0-key toggle in handleKey, so the text reports the
    // mode now in force after the toggle.
    case 5:
      if (checkTimer((byte)2, 2000L, true)) {
        GameSession.flagState = 0;
      } else {
        g.setColor(16777215);
        if (GameSession.invincible)
          g.drawString("无敌模式", 42, this.screenHeight - 22, 0);
        else
          g.drawString("玩家模式", 42, this.screenHeight - 22, 0);
      }
      break;
    case 6:
      if (checkTimer((byte)2, 2000L, true)) {
        GameSession.flagState = 0;
      } else {
        g.setColor(16777215);
        g.drawString("魔法不足", 42, this.screenHeight - 22, 0);
      }
      break;
    case 1:
      if (checkTimer((byte)2, 2000L, true)) {
        GameSession.flagState = 0;
      } else {
        g.setColor(16777215);
        g.drawString("捡到血瓶", 42, this.screenHeight - 22, 0);
      }
      break;
    }
  }

  /**
   * Renders cutscene sceneState 4, reached through pending trigger 0 on map 0. Steps 0 to 3
   * alternate the Odysseus and fairy portraits with dialog texts 2 to 5, and handleKey moves
   * sceneStep on when a line has finished typing or -22 is pressed. Text starts at x 68 and y
   * screenHeight - 2 * lineHeight - 4, which is 170 with the 15-pixel line height set in
   * loadResources, just above the dialog board.
   */
  private void drawDialogScene(Graphics g)
  {
    switch (this.sceneStep)
    {
    case 0:
      drawScene(g, (byte)1, false);

      g.drawImage(this.odysseusHead, 18, this.screenHeight - 7 - this.odysseusHead.getHeight(), 0);

      g.setColor(16777215);
      TypewriterText.drawTyping(g, GameSession.getDialogText((byte)2), 68, this.screenHeight - 2 * TypewriterText.lineHeight - 4, 6, 2, 50, false);

      break;
    case 1:
      drawScene(g, (byte)1, false);

      g.drawImage(this.fairyHead, 18, this.screenHeight - 7 - this.fairyHead.getHeight(), 0);

      g.setColor(16777215);
      TypewriterText.drawTyping(g, GameSession.getDialogText((byte)3), 68, this.screenHeight - 2 * TypewriterText.lineHeight - 4, 6, 2, 50, false);

      break;
    // Step 4 only resets the wipe and moves on, so the reset happens once; the default branch
    // calls ScreenWipe.update every frame, and resetting there would restart the wipe on every
    // frame.
    case 4:
      ScreenWipe.reset();

      this.sceneStep = 5;

      break;
    case 2:
      drawScene(g, (byte)1, false);

      g.drawImage(this.odysseusHead, 18, this.screenHeight - 7 - this.odysseusHead.getHeight(), 0);

      g.setColor(16777215);
      TypewriterText.drawTyping(g, GameSession.getDialogText((byte)4), 68, this.screenHeight - 2 * TypewriterText.lineHeight - 4, 6, 2, 50, false);

      break;
    case 3:
      drawScene(g, (byte)1, false);

      g.drawImage(this.fairyHead, 18, this.screenHeight - 7 - this.fairyHead.getHeight(), 0);

      g.setColor(16777215);
      TypewriterText.drawTyping(g, GameSession.getDialogText((byte)5), 68, this.screenHeight - 2 * TypewriterText.lineHeight - 4, 6, 2, 50, false);

      break;
    // hudMode 2 matches neither HUD branch in drawScene, so the wipe runs over the bare map. When
    // it finishes, sceneStep returns to 0 for the next cutscene and the global scene switches to
    // 15, the story screen for the current stage.
    default:
      drawScene(g, (byte)2, false);

      ScreenWipe.update(g, 0, 4, this.screenWidth, this.screenHeight);

      if (ScreenWipe.state == ScreenWipe.STATE_FINISHED)
      {
        this.sceneStep = 0;
        GameSession.paidCount = 0;
        GameSession.setSceneState((byte)15);
      }
    }
  }

  /**
   * Renders cutscene sceneState 5, reached through pending trigger 1. Step 0 shows the whole map
   * with the HUD and keeps the player standing; after 2 s it calls notifyDying every frame, and
   * once all units have stopped and 3 s have passed since the step began it spawns a copy of human
   * template 21003 at Position(20, 12). Steps 1 to 4 let that unit act, show its dialog, remove it
   * and wait on the player's facing, then a wipe advances the stage.
   */
  private void drawBattleIntro(Graphics g)
  {
    switch (this.sceneStep)
    {
    case 0:
      drawScene(g, (byte)0, true);

      g.setColor(16777215);
      TypewriterText.drawTyping(g, GameSession.getDialogText((byte)7), 42, this.screenHeight - TypewriterText.lineHeight - 5, 5, 1, 50, true);

      game.getPlayer().stand();
      // moveDirection 4 means stand, so a walk key pressed before the cutscene cannot move the
      // player while it plays.
      this.moveDirection = 4;

      // Timer slot 1 is not reset here, so the 3000 ms check below measures from the same start:
      // it can succeed only after this one, and it restarts the slot for step 1.
      if (checkTimer((byte)1, 2000L, false))
      {
        game.notifyDying();

        if ((game.allUnitsStopped()) && 
          (checkTimer((byte)1, 3000L, true)))
        {
          // The unit is registered with both Board and the session, and kept in
          // currentBattleObject so later steps can drive it; checkGameReset drops that reference
          // on a map change.
          this.currentBattleObject = Board.createHuman(21003).copy();
          this.currentBattleObject.setPosition(new Position(20, 12));
          Board.addHuman(this.currentBattleObject);
          game.addUnit(this.currentBattleObject);
          this.sceneStep = 1;
          TypewriterText.reset();
        }
      }
      break;
    case 1:
      this.currentBattleObject.act();

      drawScene(g, (byte)1, false);
      // Slot 1 was reset when the unit spawned, so this gives the unit 3 s of its own actions
      // before the dialog starts.
      if (checkTimer((byte)1, 3000L, true))
        this.sceneStep = 2;
      break;
    case 2:
      drawScene(g, (byte)1, false);

      g.drawImage(this.atirisyHead, 18, this.screenHeight - 7 - this.atirisyHead.getHeight(), 0);

      g.setColor(16777215);

      TypewriterText.drawTyping(g, GameSession.getDialogText((byte)8), 68, this.screenHeight - 2 * TypewriterText.lineHeight - 4, 6, 2, 50, false);

      break;
    // Step 3 is reached when handleKey advances past the dialog; removing every unit of kind 21003
    // takes the spawned unit off the field before the wipe.
    case 3:
      game.removeUnitsByKind(21003);
      this.sceneStep = 4;

      break;
    case 4:
      // The wipe starts only once the player no longer faces direction 6 (DIR_UP); the scene keeps
      // drawing meanwhile so the frame is not blank.
      if (!(game.getPlayer().getFacing() == 6))
      {
        ScreenWipe.reset();
        this.sceneStep = 5;
      }
      drawScene(g, (byte)1, false);
      break;
    default:
      ScreenWipe.update(g, 0, 4, this.screenWidth, this.screenHeight);

      if (ScreenWipe.state == ScreenWipe.STATE_FINISHED)
      {
        TypewriterText.reset();
        this.sceneStep = 0;
        // The next story screen reads the advanced stage; triggerFlag 0 makes updateSceneState
        // hold sceneStep at 0 until a new trigger is raised.
        GameSession.stage += 1;
        GameSession.paidCount = 0;
        GameSession.substage = 0;
        GameSession.triggerFlag = 0;
        GameSession.setSceneState((byte)15);
      }
    }
  }

  /**
   * Renders cutscene sceneState 6, raised on map 4 while GameSession.talked is false. It shows
   * dialog texts 11 (bird portrait) and 12 (Odysseus portrait), holding the player still each
   * frame, and has no wipe.
   */
  private void drawStatusMenu(Graphics g)
  {
    this.moveDirection = 4;
    switch (this.sceneStep)
    {
    case 0:
      drawScene(g, (byte)1, false);

      g.drawImage(this.birdHead, 21, this.screenHeight - 7 - this.odysseusHead.getHeight(), 0);

      g.setColor(16777215);
      TypewriterText.drawTyping(g, GameSession.getDialogText((byte)11), 68, this.screenHeight - 2 * TypewriterText.lineHeight - 4, 6, 2, 50, false);

      break;
    case 1:
      drawScene(g, (byte)1, false);

      g.drawImage(this.odysseusHead, 18, this.screenHeight - 7 - this.fairyHead.getHeight(), 0);

      g.setColor(16777215);
      TypewriterText.drawTyping(g, GameSession.getDialogText((byte)12), 68, this.screenHeight - 2 * TypewriterText.lineHeight - 4, 6, 2, 50, false);

      break;
    default:
      // Ends without a transition. talked keeps map 4 from running this event again, and play
      // resumes directly.
      GameSession.talked = true;

      // Setting the private sceneState straight to 3 resumes play on the same map without
      // reloading it, unlike the cutscenes that finish through a wipe.
      this.sceneStep = 0;
      this.sceneState = 3;
    }
  }

  /**
   * Renders cutscene sceneState 7, raised by pending trigger 3: one line of dialog text 13, then a
   * wipe that advances the stage and hands over to story scene 15.
   */
  private void drawEventScene(Graphics g)
  {
    this.moveDirection = 4;
    switch (this.sceneStep)
    {
    case 0:
      drawScene(g, (byte)1, false);

      g.drawImage(this.odysseusHead, 18, this.screenHeight - 7 - this.odysseusHead.getHeight(), 0);

      g.setColor(16777215);
      TypewriterText.drawTyping(g, GameSession.getDialogText((byte)13), 68, this.screenHeight - 2 * TypewriterText.lineHeight - 4, 6, 2, 50, false);

      // The wipe is reset on every frame of step 0, so it always starts from the beginning once a
      // key moves sceneStep past 0.
      ScreenWipe.reset();

      break;
    default:
      ScreenWipe.update(g, 0, 4, this.screenWidth, this.screenHeight);

      if (ScreenWipe.state == ScreenWipe.STATE_FINISHED)
      {
        TypewriterText.reset();
        this.sceneStep = 0;
        GameSession.stage += 1;
        GameSession.paidCount = 0;
        GameSession.substage = 0;
        GameSession.triggerFlag = 0;
        GameSession.setSceneState((byte)15);
      }
    }
  }

  /**
   * Renders cutscene sceneState 8, raised on map 8: dialog text 16, then a wipe that loads map 9
   * directly in play scene 5 without changing the stage.
   */
  private void drawSaveDialog(Graphics g)
  {
    switch (this.sceneStep)
    {
    case 0:
      drawScene(g, (byte)1, false);

      g.drawImage(this.odysseusHead, 18, this.screenHeight - 7 - this.odysseusHead.getHeight(), 0);

      g.setColor(16777215);
      TypewriterText.drawTyping(g, GameSession.getDialogText((byte)16), 68, this.screenHeight - 2 * TypewriterText.lineHeight - 4, 6, 2, 50, false);

      ScreenWipe.reset();

      break;
    default:
      ScreenWipe.update(g, 0, 4, this.screenWidth, this.screenHeight);

      if (ScreenWipe.state == ScreenWipe.STATE_FINISHED)
      {
        TypewriterText.reset();
        this.sceneStep = 0;
        GameSession.enterMap((byte)9, null, null);
        // Scene 5 keeps drawGameState running, and its checkGameReset restarts loading when
        // GameSession.mapChanged is set.
        GameSession.setSceneState((byte)5);
      }

    }

  }

  /**
   * Renders cutscene sceneState 9, raised by pending trigger 5: dialog text 17, then a wipe that
   * advances the stage and returns to story scene 15.
   */
  private void drawTextScene(Graphics g)
  {
    this.moveDirection = 4;
    switch (this.sceneStep)
    {
    case 0:
      drawScene(g, (byte)1, false);

      g.drawImage(this.odysseusHead, 18, this.screenHeight - 7 - this.odysseusHead.getHeight(), 0);

      g.setColor(16777215);

      TypewriterText.drawTyping(g, GameSession.getDialogText((byte)17), 68, this.screenHeight - 2 * TypewriterText.lineHeight - 4, 6, 2, 50, false);

      ScreenWipe.reset();

      break;
    default:
      ScreenWipe.update(g, 0, 4, this.screenWidth, this.screenHeight);

      if (ScreenWipe.state == ScreenWipe.STATE_FINISHED)
      {
        TypewriterText.reset();
        this.sceneStep = 0;
        GameSession.stage += 1;
        GameSession.paidCount = 0;
        GameSession.substage = 0;
        GameSession.triggerFlag = 0;
        GameSession.setSceneState((byte)15);
      }
    }

  }

  /**
   * Renders cutscene sceneState 10, raised on map 12: dialog text 20, then a wipe that loads map
   * 13 in play scene 5.
   */
  private void drawConfirmScene(Graphics g)
  {
    this.moveDirection = 4;
    switch (this.sceneStep)
    {
    case 0:
      drawScene(g, (byte)1, false);

      g.drawImage(this.odysseusHead, 18, this.screenHeight - 7 - this.odysseusHead.getHeight(), 0);

      g.setColor(16777215);
      TypewriterText.drawTyping(g, GameSession.getDialogText((byte)20), 68, this.screenHeight - 2 * TypewriterText.lineHeight - 4, 6, 2, 50, false);

      ScreenWipe.reset();

      break;
    default:
      ScreenWipe.update(g, 0, 4, this.screenWidth, this.screenHeight);

      if (ScreenWipe.state == ScreenWipe.STATE_FINISHED)
      {
        TypewriterText.reset();
        this.sceneStep = 0;
        GameSession.enterMap((byte)13, null, null);
        GameSession.setSceneState((byte)5);
      }
    }

  }

  /**
   * Renders cutscene sceneState 11, raised by pending trigger 7. Steps 0 to 3 alternate Odysseus
   * and the sun god with dialog texts 21 to 24, step 4 resets the wipe once, and the final wipe
   * advances the stage, clears paidCount and switches to story scene 15.
   */
  private void drawSequence(Graphics g)
  {
    this.moveDirection = 4;
    switch (this.sceneStep)
    {
    case 0:
      drawScene(g, (byte)1, false);

      g.drawImage(this.odysseusHead, 18, this.screenHeight - 7 - this.odysseusHead.getHeight(), 0);

      g.setColor(16777215);
      TypewriterText.drawTyping(g, GameSession.getDialogText((byte)21), 68, this.screenHeight - 2 * TypewriterText.lineHeight - 4, 6, 2, 50, false);

      break;
    case 1:
      drawScene(g, (byte)1, false);

      g.drawImage(this.sunGodHead, 18, this.screenHeight - 7 - this.fairyHead.getHeight(), 0);

      g.setColor(16777215);
      TypewriterText.drawTyping(g, GameSession.getDialogText((byte)22), 68, this.screenHeight - 2 * TypewriterText.lineHeight - 4, 6, 2, 50, false);

      break;
    case 4:
      ScreenWipe.reset();

      this.sceneStep = 5;

      break;
    case 2:
      drawScene(g, (byte)1, false);

      g.drawImage(this.odysseusHead, 18, this.screenHeight - 7 - this.odysseusHead.getHeight(), 0);

      g.setColor(16777215);

      TypewriterText.drawTyping(g, GameSession.getDialogText((byte)23), 68, this.screenHeight - 2 * TypewriterText.lineHeight - 4, 6, 2, 50, false);

      break;
    case 3:
      drawScene(g, (byte)1, false);

      g.drawImage(this.sunGodHead, 18, this.screenHeight - 7 - this.fairyHead.getHeight(), 0);

      g.setColor(16777215);
      TypewriterText.drawTyping(g, GameSession.getDialogText((byte)24), 68, this.screenHeight - 2 * TypewriterText.lineHeight - 4, 6, 2, 50, false);

      break;
    default:
      drawScene(g, (byte)2, false);

      ScreenWipe.update(g, 0, 4, this.screenWidth, this.screenHeight);

      if (ScreenWipe.state == ScreenWipe.STATE_FINISHED)
      {
        this.sceneStep = 0;
        GameSession.stage += 1;
        GameSession.paidCount = 0;
        GameSession.setSceneState((byte)15);
      }
    }

  }

  /**
   * Draws the status overlay over the frozen playfield when statusMenuOpen is set. Two 43 by 21
   * tabs sit above a 150 by 155 panel at (10, 26); the active tab is filled with the panel colour,
   * and the other with status_selectcolor and a status_winlvcolor label, so the active one merges
   * with the panel. statusTab 0 lists the player's stats, potions and weapon, and 1 the mission
   * text for the current stage.
   */
  private void drawHudStatus(Graphics g)
  {
    int status_left = 10;
    int status_top = 5;
    int status_titleW = 43;
    int status_titleH = 21;
    int status_width = 150;
    int status_height = 155;

    int status_bcolor = 2821389;
    int status_selectcolor = 983554;
    int status_bodycolor = 12160080;
    int status_titlecolor = 16777215;
    int status_textcolor = 16777215;
    int status_winlvcolor = 3155237;

    drawFramedRectBase(g, status_bcolor, status_bodycolor, 
      status_left, status_top + status_titleH, 
      status_width, status_height);
    switch (this.statusTab)
    {
    case 0:
      Human human = game.getPlayer();

      drawFramedRectBase(g, status_bcolor, status_bodycolor,
        status_left, status_top, status_titleW, status_titleH);
      drawColoredText(g, status_titlecolor, "属性", status_left + 4, status_top + 2);

      drawFramedRectBase(g, status_selectcolor, status_bodycolor,
        status_left + status_titleW, status_top, status_titleW, status_titleH);
      drawColoredText(g, status_winlvcolor, "任务", status_left + status_titleW + 4, status_top + 2);

      g.drawImage(this.odysseusHead, status_left + 5, status_top + status_titleH + 5, 0);

      drawColoredText(g, status_textcolor, "奥德修斯", status_left + this.odysseusHead.getWidth() + 10, status_top + status_titleH + 5);
      drawColoredText(g, status_textcolor, new StringBuffer().append("等级: ").append(GameSession.chapter).toString(), 
        status_left + this.odysseusHead.getWidth() + 10, status_top + status_titleH + 5 + 16);

      int textX = status_left + 5;
      int textY = status_top + status_titleH + this.odysseusHead.getHeight() + 10;

      drawColoredText(g, status_textcolor, new StringBuffer().append("生命: ").append(human.getHp()).append("/").append(human.getMaxHp()).toString(), 
        textX, textY);
      drawColoredText(g, status_textcolor, new StringBuffer().append("魔法: ").append(human.getEnergy()).append("/").append(human.getMaxEnergy()).toString(), 
        textX, textY + 16);

      // Actors 31010 and 31011 are drawn beside the counterA and counterB stocks, which keys 6 and
      // 9 spend in this menu.
      Board.createActor(31010).renderAt(g, textX + 105, textY + 10, 0L);
      Board.createActor(31011).renderAt(g, textX + 105, textY + 16 + 10, 0L);
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      drawColoredText(g, status_textcolor, new StringBuffer().append(" x ").append(GameSession.counterA).toString(), textX + 110, 
        textY);
      drawColoredText(g, status_textcolor, new StringBuffer().append(" x ").append(GameSession.counterB).toString(), textX + 110, 
        textY + 16);

      // The attack bonus is chapter * 5, so chapter 3 shows + 15; the level line above shows
      // chapter itself.
      drawColoredText(g, status_textcolor, new StringBuffer().append("攻击: + ").append(GameSession.chapter * 5).toString(), 
        textX, textY + 32);
      drawColoredText(g, status_textcolor, "防御: + 0", textX + 70, textY + 32);

      // The weapon sprite is the actor whose id GameSession.rewards holds at the current weapon
      // level.
      Board.createActor(GameSession.rewards[GameSession.level]).renderAt(g, textX + 5, textY + 64 + 3 + 40, this.now);

      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      // Weapon stats follow the level: attack (level + 1) * 5 and defence (level + 1) * 10, so
      // level 2 shows 15 and 30.
      String weapon_name = "铜剑";
      if (GameSession.level == 1)
        weapon_name = "勇者之剑";
      else if (GameSession.level == 2)
        weapon_name = "玄冰之剑";
      drawColoredText(g, status_textcolor, new StringBuffer().append("武器: ").append(weapon_name).toString(), textX, 
        textY + 48);
      drawColoredText(g, status_textcolor, new StringBuffer().append(" 攻击力: ").append((GameSession.level + 1) * 5).toString(), 
        textX + 25, textY + 64 + 5);
      drawColoredText(g, status_textcolor, new StringBuffer().append(" 防御力: ").append((GameSession.level + 1) * 10).toString(), 
        textX + 25, textY + 80 + 5);
      break;
    case 1:
      drawFramedRectBase(g, status_selectcolor, status_bodycolor,
        status_left, status_top, status_titleW, status_titleH);
      drawColoredText(g, status_winlvcolor, "属性", status_left + 4, status_top + 2);

      drawFramedRectBase(g, status_bcolor, status_bodycolor,
        status_left + status_titleW, status_top, status_titleW, status_titleH);
      drawColoredText(g, status_titlecolor, "任务", status_left + status_titleW + 4, status_top + 2);

      // Mission text uses 20-pixel lines; lineHeight goes back to 15, the value loadResources
      // sets, because the dialog layouts compute their y from TypewriterText.lineHeight.
      TypewriterText.lineHeight = 20;
      TypewriterText.drawWrapped(g, 
        GameSession.getMissionText(GameSession.stage), status_left + 10, status_top + status_titleH + 5, 8);

      TypewriterText.lineHeight = 15;
    }
  }

  /**
   * Draws the play HUD: mana bar backing, HP and MP bars, the mirrored control panel and a thin
   * experience bar. Any exception is swallowed here, so a failed calculation leaves the rest of
   * the HUD undrawn for that frame without reaching paint's handler.
   */
  private void drawHud(Graphics g)
  {
    try
    {
      Human human = game.getPlayer();
      if (human == null)
        return;

      // The bar backing is skipped while the player is in the top three rows; at row >= map width
      // - 5 (width being the row count here, as in updateViewport) the rest of the HUD is skipped.
      if (human.getPosition().row > 3) {
        g.drawImage(this.magicBarBackImage, 0, 0, 0);
      }

      if (human.getPosition().row >= Board.getMap().getWidth() - 5)
      {
        return;
      }

      if (human == null)
        return;
      g.drawImage(this.hpBarImage, 4, this.screenHeight - 19, 0);
      g.drawImage(this.magicBarImage, 156, this.screenHeight - 19, 0);
      // The black rectangle covers the missing share from the top of the 16-pixel bar: maxHp - hp
      // in fixed point, divided by GameSession.lastSpawnTime used as a fixed-point divisor, times
      // BAR_HEIGHT. The MP bar below uses the same formula with energy.
      int hpGap = (int)FixedMath.fromFixed(FixedMath.multiply(FixedMath.divide(FixedMath.toFixed(human.getMaxHp() - human.getHp()), GameSession.lastSpawnTime), BAR_HEIGHT));

      g.setColor(0);
      g.fillRect(4, this.screenHeight - 19, 16, hpGap);

      int mpGap = (int)FixedMath.fromFixed(FixedMath.multiply(FixedMath.divide(FixedMath.toFixed(human.getMaxEnergy() - human.getEnergy()), GameSession.lastSpawnTime), BAR_HEIGHT));

      g.fillRect(156, this.screenHeight - 19, 16, mpGap);

      g.drawImage(this.controlPanelImage, 0, this.screenHeight - this.controlPanelImage.getHeight(), 0);
      // The panel image is drawn at x 0 and a mirrored copy directly to its right, forming a
      // symmetric strip along the bottom edge.
      drawImageRegionBase(g, this.controlPanelImage, this.controlPanelImage.getWidth(), this.screenHeight - this.controlPanelImage.getHeight(), 8192);

      // experience bar: experience / (level * 20) of 94 pixels
      int expWidth = (int)FixedMath.fromFixed(FixedMath.multiply(FixedMath.divide(FixedMath.toFixed(GameSession.progress), FixedMath.toFixed(GameSession.chapter * 20)), FixedMath.toFixed(94L)));

      // Example: chapter 2 needs 40 points; with progress 10 the bar is 10 / 40 * 94, about 23
      // pixels wide, drawn 2 pixels high at the bottom edge from x 40.
      fillColorRect(g, 2024980, 40, this.screenHeight - 2, expWidth, 2);
    } catch (Exception ex) {
    }
  }

  /**
   * Builds the dialog frame along the bottom of the screen from four images: piece 0 at the left,
   * piece 3 at three x positions, and pieces 1 and 2 each drawn once mirrored and once plain side
   * by side so each forms a symmetric section. Callers draw the portrait and text after this.
   */
  private void drawDialogBoard(Graphics g)
  {
    g.drawImage(this.dialogBoards[0], 0, this.screenHeight - 36 - 18, 0);

    g.drawImage(this.dialogBoards[3], 0, this.screenHeight - 36, 0);

    drawImageRegionBase(g, this.dialogBoards[1], 9, this.screenHeight - 44, 8192);
    g.drawImage(this.dialogBoards[1], 33, this.screenHeight - 44, 0);
    g.drawImage(this.dialogBoards[3], 57, this.screenHeight - 36, 0);

    g.drawImage(this.dialogBoards[2], 66, this.screenHeight - 36, 0);
    drawImageRegionBase(g, this.dialogBoards[2], 118, this.screenHeight - 36, 8192);
    g.drawImage(this.dialogBoards[3], 170, this.screenHeight - 36, 0);
  }

  /**
   * Draws a page of help or about text: the title centred on x 88 (half the 176-pixel screen), the
   * descriptionLines from y 20 at 18-pixel spacing and, when there is more than one page,
   * menuCursor/pageCount centred at the bottom, such as 3/5. moveMenuCursor must have filled
   * descriptionLines before the scene is shown.
   */
  private void drawWrappedText(Graphics g, String str, int pageCount)
  {
    String title_str = str;
    g.drawString(title_str, 88 - Font.getDefaultFont().substringWidth(title_str, 0, title_str.length()) / 2, 2, 0);
    for (int i = 0; i < this.descriptionLines.length; i++) {
      g.drawString(this.descriptionLines[i], 5, 20 + i * 18, 0);
    }
    if (pageCount > 1)
    {
      String page_str = new StringBuffer().append(this.menuCursor).append("/").append(pageCount).toString();
      g.drawString(page_str, 88 - Font.getDefaultFont().substringWidth(page_str, 0, page_str.length()) / 2, this.screenHeight - TypewriterText.lineHeight - 2, 0);
    }
  }

  /**
   * Loading screen used while maps or assets load: the map name if non-blank, and a progress bar
   * 109 pixels at full length inside a 112 by 5 outline. Example: Board.loadedCount 3 of
   * totalCount 6 fills about 54 pixels.
   */
  private void drawNewGamePrompt(Graphics g)
  {
    fillColorRect(g, 0, 0, 0, this.screenWidth, this.screenHeight);

    g.setColor(16777215);
    if ((GameSession.mapName != null) && (GameSession.mapName.trim().length() > 0))
    {
      g.drawString(GameSession.mapName, 
        centerTextX(this.menuFont, GameSession.mapName), 
        50, 0);
    }

    g.fillRect(23, 184, 
      (int)FixedMath.fromFixed(FixedMath.multiply(FixedMath.divide(FixedMath.toFixed(Board.loadedCount), FixedMath.toFixed(Board.totalCount)), FixedMath.toFixed(109L))), 2);

    g.drawRect(21, 182, 112, 5);
  }

  /**
   * Composes one frame of the map: the ground from the back buffer at the scroll offset, the back
   * layer of the session's extra SceneObjects, Board's objects, the extras' front layer, and
   * finally the HUD (hudMode 0), the dialog board (1) or nothing (any other value).
   */
  private void drawScene(Graphics g, byte hudMode, boolean fullMap)
  {
    g.drawImage(this.backBuffer, 
      mapOffsetX, 
      mapOffsetY, 0);

    for (int i = 0; i < game.getExtras().size(); i++)
    {
      ((SceneObject)game.getExtras().elementAt(i)).drawBack(g);
    }

    // Rows are bounded by map.getWidth() and columns by map.getHeight(), as in updateViewport.
    // fullMap draws every row and column; otherwise only the tile window computed by
    // updateViewport is drawn.
    int mapBottom = 0;
    if (fullMap) {
      mapBottom = Board.getMap().getWidth();
    }
    else {
      mapBottom = this.viewEndY;
    }
    int mapRight = 0;
    if (fullMap) {
      mapRight = Board.getMap().getHeight();
    }
    else {
      mapRight = this.viewEndX;
    }
    if (fullMap)
      Board.drawObjects(g, 
        mapOffsetX, mapOffsetY, 
        0, mapBottom, 
        0, mapRight, this.now);
    else
      Board.drawObjects(g, 
        mapOffsetX, mapOffsetY, 
        this.viewStartY, mapBottom, 
        this.viewStartX, mapRight, this.now);
    // Resetting the clip to the whole screen lets the front layers and HUD draw anywhere, whatever
    // clip Board.drawObjects left.
    g.setClip(0, 0, this.screenWidth, this.screenHeight);

    for (int i = 0; i < game.getExtras().size(); i++)
    {
      ((SceneObject)game.getExtras().elementAt(i)).drawFront(g);
    }

    switch (hudMode)
    {
    case 0:
      drawHud(g);
      break;
    case 1:
      drawDialogBoard(g);
      break;
    }
  }

  /**
   * Draws the SMS order overlay (global scene 17) by overlayState: 0 asks for confirmation, 1
   * shows progress while SmsSender works, 2 reports success and 3 failure. keyPressed moves it
   * from 0 to 1 and out of 2 and 3; this method moves it from 1 to 2 or 3 according to smsStatus.
   */
  private void drawOrderScreen(Graphics g)
  {
    int textLeft = 8;
    int padding = 5;
    int orderWidth = this.screenWidth - padding * 2;
    // 20 * 2 / 2 is 20, so the frame is 174 pixels high on the 204-pixel screen.
    int orderHeight = this.screenHeight - padding * 2 - 20 * 2 / 2;

    switch (this.overlayState)
    {
    case 0:
      // The order text is cut into 10-character lines. Example: 25 characters give length / 10 + 1
      // = 3 lines, [0,10), [10,20) and [20,25); a length of exactly 20 also gives 3, the last one
      // empty.
      String [] tmpText = new String[this.orderText.length() / 10 + 1];

      g.setColor(0);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);

      g.setColor(1825809);
      g.drawRoundRect(padding, padding, orderWidth, orderHeight, 20, 20);
      g.drawLine(5, 30, this.screenWidth - 5, 30);
      g.drawString("订购提示", centerTextX(this.menuFont, "订购提示"), 8, 0);

      // split the order text into lines of 10 characters
      for (int i = 0; i < this.orderText.length() / 10 + 1; i++) {
        if (i != this.orderText.length() / 10) {
          tmpText[i] = this.orderText.substring(10 * i, 10 * (i + 1));
        }
        else {
          tmpText[i] = this.orderText.substring(10 * i, this.orderText.length());
        }
        g.drawString(tmpText[i], textLeft, 70 + 25 * i, 0);
      }

      g.drawString(new StringBuffer().append("资费：").append(this.unitPrice).append("元/条").toString(), 10, 150, 0);

      g.drawString(this.footerLeftText, 2, this.screenHeight - 2 * 10, 0);

      g.drawString(this.footerRightText, this.screenWidth - Font.getDefaultFont().substringWidth(this.footerRightText, 0, this.footerRightText.length()) - 2, this.screenHeight - 2 * 10, 0);

      break;
    case 1:
      g.setColor(0);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);

      g.setColor(1825809);
      g.drawRoundRect(padding, padding, orderWidth, orderHeight, 20, 20);

      // sendStartTime 0 marks the first frame of this state, so the wait is timed from when the
      // overlay first shows it.
      if (this.sendStartTime == 0L) {
        this.sendStartTime = System.currentTimeMillis();
      }
      // Shows 1 to 3 filled boxes cycling once per second: after 4 s, 4 % 3 = 1 gives two boxes.
      byte sendTime = 
        (byte)((System.currentTimeMillis() - this.sendStartTime) / 1000L);
      if (sendTime >= 3) {
        sendTime = (byte)(sendTime % 3);
      }

      g.setColor(1825809);
      g.drawString("发送中...", this.screenWidth / 2 - 20, 80, 0);
      g.drawRect(this.screenWidth / 2 - 20, 100, 38, 14);

      for (byte i = 0; i < sendTime + 1; i = (byte)(i + 1)) {
        g.fillRect(this.screenWidth / 2 - 20 + 2 + 12 * i, 102, 10, 10);
      }

      // give up waiting after 15 seconds
      if ((System.currentTimeMillis() - this.sendStartTime >= 15000L) && (smsStatus != 1)) {
        smsStatus = 2;
      }

      // smsStatus is written by SmsSender on the timer thread. Clearing canSend makes an SmsSender
      // that has not started yet skip the send, and clearing sendStartTime lets the next attempt
      // time itself afresh.
      if (smsStatus == 1) {
        this.overlayState = 2;
        this.sendStartTime = 0L;
        this.canSend = false;
      }
      else if (smsStatus == 2) {
        this.overlayState = 3;
        this.sendStartTime = 0L;
        this.canSend = false;
      }

      break;
    // The success and failure screens differ only in their text, config entries 7 and 8.
    case 2:
      g.setColor(0);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);

      g.setColor(1825809);
      g.drawRoundRect(padding, padding, orderWidth, orderHeight, 20, 20);

      g.setColor(0);
      g.fillRect(35, 75, 100, 80);

      g.setColor(1825809);
      g.drawRect(35, 75, 100, 80);

      g.drawString(this.successText, 60, 110, 0);

      g.drawString(this.copyrightText, this.screenWidth - Font.getDefaultFont().substringWidth(this.copyrightText, 0, this.copyrightText.length()) - 2, this.screenHeight - 2 * 10, 0);

      break;
    case 3:
      g.setColor(0);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);

      g.setColor(1825809);
      g.drawRoundRect(padding, padding, orderWidth, orderHeight, 20, 20);

      g.setColor(0);
      g.fillRect(35, 75, 100, 80);

      g.setColor(1825809);
      g.drawRect(35, 75, 100, 80);

      g.drawString(this.failureText, 60, 110, 0);

      g.drawString(this.copyrightText, this.screenWidth - Font.getDefaultFont().substringWidth(this.copyrightText, 0, this.copyrightText.length()) - 2, this.screenHeight - 2 * 10, 0);
    }
  }

  /** Draws the whole image mirrored horizontally at (x, y). */
  public static void drawImageRegionBase(Graphics g, Image srcImage, int x, int y, int anchor)
  {
    g.drawRegion(srcImage, 0, 0, srcImage.getWidth(), srcImage.getHeight(), 2, x, y, 0);
  }

  /**
   * Pause screen, drawn instead of everything else while paused. The left label pairs with key
   * -21, which keyPressed treats as quitting to the menu, and the right one with -22, which
   * resumes.
   */
  private void drawPauseMenu(Graphics g)
  {
    int padding = 5;
    int orderWidth = this.screenWidth - padding * 2;
    int orderHeight = this.screenHeight - padding * 2 - 20;

    g.setColor(0);
    g.fillRect(0, 0, this.screenWidth, this.screenHeight);

    g.setColor(1825809);
    g.drawRoundRect(padding, padding, orderWidth, orderHeight, 20, 20);

    g.drawString("游戏暂停", centerTextX(this.menuFont, "游戏暂停"), 8, 0);

    g.drawLine(5, 30, this.screenWidth - 5, 30);

    g.drawString("退出", 2, this.screenHeight - 2 * 10, 0);

    g.drawString("继续", this.screenWidth - Font.getDefaultFont().substringWidth("继续", 0, "继续".length()) - 2, this.screenHeight - 2 * 10, 0);
  }

  /**
   * Fills the rectangle, then outlines it twice, the inner outline inset by 2 pixels on every
   * side; MIDP drawRect covers width + 1 by height + 1 pixels, so the outer border reaches one
   * pixel past the fill.
   */
  private void drawFramedRectBase(Graphics g, int fillColor, int borderColor, int x, int y, int width, int height)
  {
    fillColorRect(g, fillColor, x, y, width, height);
    g.setColor(borderColor);
    g.drawRect(x, y, width, height);
    g.drawRect(x + 2, y + 2, width - 4, height - 4);
  }

  /**
   * Renders the opening story (global scene 14): dialog text 1 scrolls in TextRenderer with
   * 25-pixel lines, and once TextRenderer.active drops to 0 a wipe runs whose end loads map 0 with
   * its title and starts play. The 40-pixel black bands at top and bottom are drawn last so they
   * cover text scrolling past the edges. Keys 5 and fire in keyPressed skip straight to the same
   * map.
   */
  private void drawIntroScreen(Graphics g)
  {
    int skipOffset = 40;
    int bottomY = this.screenHeight - skipOffset;

    fillColorRect(g, 5520666, 0, 0, this.screenWidth, this.screenHeight);

    byte animId = 0;
    int speed = 25;
    animId = 1;

    if (checkTimerSimple(80L)) {
      if (this.introScrollY <= 40)
        this.introScrollY += 1;
    }
    TextRenderer.lineHeight = (byte) speed;
    TextRenderer.setShadowColor(4597513);
    TextRenderer.drawScrolling(g, 16577281, GameSession.getDialogText(animId), 15, 55, 145, 90, 9, 50L, 2);
    g.setClip(0, 0, this.screenWidth, this.screenHeight);
    if (TextRenderer.active == 0) {
      ScreenWipe.update(g, 0, 4, this.screenWidth, this.screenHeight);
      if (ScreenWipe.state == ScreenWipe.STATE_FINISHED)
      {
        TextRenderer.reset();
        GameSession.enterMap((byte)0, "1年后，埃埃厄海岛", null);
        GameSession.setSceneState((byte)5);
      }
    }

    fillColorRect(g, 0, 0, 0, this.screenWidth, skipOffset);
    fillColorRect(g, 0, 0, bottomY, this.screenWidth, skipOffset);
  }

  /**
   * One frame of play for global scenes 5 and 7. The order matters: movement is applied first,
   * then a pending map change sends the private state back to 0, then a raised trigger switches to
   * its cutscene, and only then is the current state drawn.
   */
  private void drawGameState(Graphics g)
  {
    updateMovement();
    checkGameReset(g);
    updateSceneState();

    switch (this.sceneState)
    {
    // State 0 drops the previous session and starts loading the map for GameSession.mapState on a
    // new thread; state 1 waits for it.
    case 0:
      fillColorRect(g, 0, 0, 0, this.screenWidth, this.screenHeight);

      if (game != null) {
        game.clearAll();
      }
      game = null;

      mapOffsetX = (mapOffsetY = 0);
      new Thread(new LoadTask((byte)1)).start();

      this.sceneState = 1;

      break;
    case 1:
      if (this.mapLoaded) {
        // The game is saved before the new session is built. The ground is rendered into
        // the back buffer once here, and later frames only blit it at the current offset.
        GameSession.saveState();
        game = new GameSession();
        Board.prepare();

        Board.drawGround(this.backBuffer.getGraphics(), 
          mapOffsetX, mapOffsetY);

        // When GameSession.savedPositions has an entry for this map, the player is moved to it and
        // that position is passed to fillUnit.
        if (GameSession.savedPositions[GameSession.mapState] != null)
        {
          game.getPlayer().refreshTiles();
          game.getPlayer().setPosition(GameSession.savedPositions[GameSession.mapState]);
          game.fillUnit(Board.getMap(), game.getPlayer(), GameSession.savedPositions[GameSession.mapState]);
        }

        // The camera centres on the player and is clamped between the map's far edge and 0.
        // Example with 16-pixel tiles: column 3 gives posX 48 and offset -(48 - 88) = 40, clamped
        // to 0; column 20 gives -(320 - 88) = -232, which stays if the map is 30 columns wide
        // (minimum -(480 - 176) = -304).
        int posX = game.getPlayer().getPosition().col
          * Position.getTileWidth();
        int posY = game.getPlayer().getPosition().row
          * Position.getTileHeight();

        mapOffsetX = -(posX - this.screenWidth / 2);
        mapOffsetY = -(posY - this.screenHeight / 2);
        if (mapOffsetX > 0) {
          mapOffsetX = 0;
        }
        if (mapOffsetY > 0) {
          mapOffsetY = 0;
        }

        // Map height gives the column count and width the row count, matching drawScene and
        // updateViewport.
        int minX = -(Board.getMap().getHeight() * Position.getTileWidth() - this.screenWidth);
        int minY = -(Board.getMap().getWidth() * Position.getTileHeight() - this.screenHeight);

        if (mapOffsetX < minX) {
          mapOffsetX = minX;
        }
        if (mapOffsetY < minY) {
          mapOffsetY = minY;
        }

        // Map 11 gets two extra SceneObjects at (20, 5) and (20, 15) that follow unit 0 of the
        // session, with directions 1 and 0.
        if (GameSession.mapState == 11) {
          SceneObject sprite = new SceneObject(20, 5);
          sprite.setTarget(game.getUnit(0));
          sprite.setMap(Board.getMap());
          sprite.setDirection((byte)1);
          game.addExtra(sprite);

          sprite = new SceneObject(20, 15);
          sprite.setTarget(game.getUnit(0));
          sprite.setMap(Board.getMap());
          sprite.setDirection((byte)0);
          game.addExtra(sprite);
        }

        updateViewport();

        this.sceneState = 2;

        // Clearing mapLoaded means the next entry to state 1 waits for a new load instead of
        // reusing this one.
        this.mapLoaded = false;
      }
      drawNewGamePrompt(g);

      break;
    // State 2 raises the map's cutscene: maps 0, 8 and 12 always, map 4 until talked is set.
    // setPendingTrigger records the id that updateSceneState maps to sceneStates 4 to 11 once
    // triggerFlag is 1; other maps go straight to play. The loading screen stays up meanwhile.
    case 2:
      switch (GameSession.mapState) {
      case 0:
        GameSession.setPendingTrigger((byte)0);
        break;
      case 4:
        if (!GameSession.talked)
          GameSession.setPendingTrigger((byte)2);
        else {
          this.sceneState = 3;
        }
        break;
      case 8:
        GameSession.setPendingTrigger((byte)4);
        break;
      case 12:
        GameSession.setPendingTrigger((byte)6);
        break;
      default:
        this.sceneState = 3;
      }

      drawNewGamePrompt(g);
      break;
    // Play: the session ticks over the visible tile window only while the status menu is closed,
    // so opening it freezes units.
    case 3:
      if (!this.statusMenuOpen) {
        game.tick(this.viewStartY, this.viewStartX, 
          this.viewEndY, this.viewEndX);
      }

      drawScene(g, (byte)0, false);
      drawPickupMessage(g);

      if (this.statusMenuOpen)
        drawHudStatus(g);
      break;
    // States 4 to 11 hold the player still and hand drawing to the matching cutscene; handleKey
    // only advances sceneStep in these states.
    case 4:
      game.getPlayer().stand();

      drawDialogScene(g);

      break;
    case 5:
      game.getPlayer().stand();

      drawBattleIntro(g);

      break;
    case 6:
      game.getPlayer().stand();

      drawStatusMenu(g);

      break;
    case 7:
      game.getPlayer().stand();

      drawEventScene(g);

      break;
    case 8:
      game.getPlayer().stand();

      drawSaveDialog(g);

      break;
    case 9:
      game.getPlayer().stand();

      drawTextScene(g);

      break;
    case 10:
      game.getPlayer().stand();

      drawConfirmScene(g);

      break;
    case 11:
      game.getPlayer().stand();

      drawSequence(g);
    }
  }

  /**
   * Renders the story screen between stages (global scene 15) for GameSession.stage 0 to 4. While
   * GameSession.active is set, rangeX or rangeY grows by one per frame up to a stage target; then
   * the stage's dialog scrolls and wipes, and when drawMessageBox reports the end it loads the
   * next map through startStory or, at stage 4, goes to ending scene 9.
   */
  private void drawStoryStart(Graphics g)
  {
    fillColorRect(g, 0, 0, 0, this.screenWidth, this.screenHeight);

    if (this.blinkFlag == 0)
      this.blinkFlag = 1;
    else {
      this.blinkFlag = 0;
    }

    fillColorRect(g, 0, 0, 0, this.screenWidth, 28);

    fillColorRect(g, 0, 0, this.screenHeight - 28, this.screenWidth, 28);

    switch (GameSession.stage)
    {
    case 0:
      if (GameSession.active) {
        if (GameSession.rangeX < 75)
          GameSession.rangeX += 1;
        else {
          GameSession.active = false;
        }
        // The wipe is reset on every frame of growth so it starts fresh once the message has
        // scrolled.
        ScreenWipe.reset();
      }
      else if (drawMessageBox(g, (byte)6)) {
        // The range is pinned to its target because a key press in keyPressed can clear active
        // before the growth reaches it. Stage 0 then loads map 1.
        GameSession.rangeX = 75;
        startStory((byte)1, "地狱入口");
      }
      break;
    case 1:
      if (GameSession.active) {
        if (GameSession.rangeX < 133)
          GameSession.rangeX += 1;
        else {
          GameSession.active = false;
        }
        ScreenWipe.reset();
      }
      else if (drawMessageBox(g, (byte)9)) {
        GameSession.rangeX = 133;
        startStory((byte)4, GameSession.getDialogText((byte)10));
      }
      break;
    case 2:
      if (GameSession.active) {
        if (GameSession.rangeY < 56)
          GameSession.rangeY += 1;
        else {
          GameSession.active = false;
        }
        ScreenWipe.reset();
      }
      else if (drawMessageBox(g, (byte)14)) {
        GameSession.rangeY = 56;
        startStory((byte)8, GameSession.getDialogText((byte)15));
      }
      break;
    // Stage 3 has no growth: after 2 s on timer slot 3, battleFlag becomes 1, which lets 5 or fire
    // in keyPressed end the scroll, and the message then runs. checkTimer never resets slot 3
    // here, so timerStartC is cleared by hand when the message ends.
    case 3:
      GameSession.active = false;
      if (checkTimer((byte)3, 2000L, false)) {
        this.battleFlag = 1;
        if (drawMessageBox(g, (byte)18)) {
          this.timerStartC = 0L;
          GameSession.rangeX = 50;
          startStory((byte)12, GameSession.getDialogText((byte)19));
        }
      }
      else
      {
        this.battleFlag = 0;
      }
      break;
    case 4:
      if (GameSession.active) {
        if (GameSession.rangeY < 75)
          GameSession.rangeY += 1;
        else {
          GameSession.active = false;
        }
        ScreenWipe.reset();
      }
      else if (drawMessageBox(g, (byte)25)) {
        // Stage 4 ends the game: active is set again and scene 9 shows the closing text.
        GameSession.rangeY = 75;
        GameSession.active = true;

        GameSession.setSceneState((byte)9);
      }

    }
  }

  /**
   * Skips setColor when the colour is already current. MIDP treats anchor 0 as TOP | LEFT, so (x,
   * y) is the text's top-left corner.
   */
  private void drawColoredText(Graphics g, int color, String str, int x, int y)
  {
    if (g.getColor() != color)
      g.setColor(color);
    g.drawString(str, x, y, 0);
  }

  private void fillColorRect(Graphics g, int color, int x, int y, int width, int height)
  {
    g.setColor(color);
    g.fillRect(x, y, width, height);
  }

  /**
   * Setting active before entering play makes the next story screen grow its range again.
   */
  private void startStory(byte storyId, String title)
  {
    GameSession.active = true;
    GameSession.setSceneState((byte)5);
    GameSession.enterMap(storyId, title, null);
  }

  /**
   * Start times for checkTimer slots 0 (timerStartD) and 3 (timerStartC); 0 means not running.
   * Slot 0 is also used by checkTimerSimple, the logo screen and fadeEffect.
   */
  private long timerStartD = 0L;
  private long timerStartC = 0L;
  /**
   * Current step of the running cutscene; handleKey increments it, and updateSceneState holds it
   * at 0 while GameSession.triggerFlag is 0.
   */
  private byte sceneStep = 0;
  private byte blinkFlag = 0;

  /**
   * Logical screen size, fixed to 176 by 204 in the constructor; all layout uses these values.
   */
  private int screenHeight = 0;
  private int screenWidth = 0;

  /**
   * Off-screen image holding the ground drawn once per map load; its 192 by 256 size also bounds
   * how far updateMovement lets the map scroll.
   */
  private Image backBuffer;

  private Image coverImage = null;

  private String unitPrice = null;

  private String successText = null;

  private long timerStartB = 0L;

  private long fadeStartTime = 0L;

  /**
   * 1-based page number on the help and about screens.
   */
  private int menuCursor = 1;

  /**
   * Time of the current paint; every timer and fade compares against it, so they advance only when
   * frames are drawn.
   */
  private long now = 0L;

  private boolean started = false;

  private String menuItems[] = null;

  private int logoY = 0;

  private Image logoImage = null;
  private Font menuFont = null;
  private String failureText = null;

  /**
   * Private play state for drawGameState: 0 start load, 1 wait and build, 2 pick trigger, 3 play,
   * 4 to 11 cutscenes. It is separate from GameSession's global scene state.
   */
  private int sceneState = 0;

  private String serviceName = null;

  private String footerRightText = null;

  private String copyrightText = null;

  /**
   * keyHoldDuration counts 0-key presses inside the window opened at idleStartTime; pollGesture
   * reads and clears both.
   */
  private long keyHoldDuration = 0L;
  private long idleStartTime = 0L;

  private int viewEndX = 0;
  /**
   * Send result shared with SmsSender on the timer thread: -1 idle, 0 sending, 1 sent, 2 failed.
   */
  public static byte smsStatus = -1;
  private int viewEndY = 0;
  /**
   * Time the status menu was opened; the time spent in it is added to GameSession.startTime when
   * it closes.
   */
  private long swipeStartTime = 0L;
  private byte statusTab = 0;
  private String orderText = null;
  private byte battleFlag = 0;

  private GameMidlet midlet;
  private boolean canSend = true;
  private String smsContent = null;
  private long timerStartA = 0L;
  /**
   * Set by the LoadTask thread when the map has loaded, and polled by drawGameState state 1.
   */
  private boolean mapLoaded = false;
  private boolean paused = false;
  private boolean statusMenuOpen = false;

  private Image magicBarBackImage = null;
  public static Image dragonHandImage = null;

  public static GameSession game = null;
  private boolean endingShown = false;
  /**
   * 16 in FixedMath fixed-point form: the pixel height the HP and MP gaps are scaled to.
   */
  private static final long BAR_HEIGHT = FixedMath.toFixed(16L);
  private boolean hidden = false;
  private Image magicBarImage = null;
  private Image hpBarImage = null;
  private Image controlPanelImage = null;
  /**
   * Period in ms of the RepaintTask; init replaces the default of 10.
   */
  private byte frameInterval = 10;

  private Image[] dialogBoards = null;

  /** Decodes an obfuscated config entry by XOR-ing every char with 2. */
  private String decodeString(String s) {
    int len = s.length();
    char[] chars = new char[len];
    int key = 97;
    for (int i = 0; i < len; i++) {
      chars[i] = (char)(s.charAt(i) ^ 0x2);
    }
    return String.valueOf(chars);
  }

  private String[] descriptionLines = null;

  /**
   * Set by loadAssets only after every asset loaded; scene 11 waits for it.
   */
  private boolean assetsLoaded = false;

  private String smsNumber = null;

  private String smsPending = null;

  private long sendStartTime = 0L;
  private byte overlayState = 0;

  /**
   * Key codes of the number keys, star and pound, equal to the ASCII codes of '0' to '9', '*' and
   * '#', as in MIDP's Canvas.KEY_NUM0 to KEY_NUM9, KEY_STAR and KEY_POUND.
   */
  public static final int KEY_0 = 48;
  public static final int KEY_1 = 49;
  public static final int KEY_2 = 50;
  public static final int KEY_3 = 51;
  public static final int KEY_4 = 52;
  public static final int KEY_5 = 53;
  public static final int KEY_6 = 54;
  public static final int KEY_7 = 55;
  public static final int KEY_8 = 56;
  public static final int KEY_9 = 57;
  public static final int KEY_SOFT_LIMIT = -100;
  public static final int KEY_NUM_STAR = 42;

  public static final int KEY_NUM_POUND = 35;

  private String smsText = null;

  private Image odysseusHead = null;

  private Image fairyHead = null;

  private Image atirisyHead = null;
  private Image sunGodHead = null;
  private Image birdHead = null;

  private int selectedIndex = 0;

  private long lastPaintTime = 0L;

  private byte moveDirection = 4;

  private int viewStartX = 0;

  private int viewStartY = 0;

  /**
   * Walk directions passed to the session; updateMovement turns moveDirection 0, 1, 2 and 3 into
   * 6, 2, 0 and 4.
   */
  public static final byte DIR_UP = 6;
  public static final byte DIR_RIGHT = 4;
  public static final byte DIR_DOWN = 2;
  public static final byte DIR_1 = 1;
  public static final byte DIR_LEFT = 0;
  public static final byte DIR_3 = 3;
  /**
   * Codes of the directional keys, compared alongside the number keys in handleKey and keyPressed.
   */
  public static int keyLeftCode = -6;
  public static int keyRightCode = -2;
  public static final int KEY_FIRE = -20;
  public static int keyUpCode = -5;
  public static int keyDownCode = -1;
  /**
   * Direction tokens for moveMenuCursor: next adds a page, prev removes one, and select moves
   * neither but refills the page text.
   */
  private byte nextKeyCode = 0;
  private byte prevKeyCode = 1;
  private byte selectKeyCode = 2;
  public static final int ANCHOR_TOP = 8192;
  public static final int ANCHOR_BOTTOM = 16384;
  public static final int ROTATE_180 = 180;
  public static final int ROTATE_270 = 270;
  public static final int ROTATE_90 = 90;
  public static final int KEY_BACK = -21;
  public static final int KEY_MENU = -22;
  public static String errorMessage;
  private int introScrollY = -40;

  /**
   * Unit spawned by the battle-intro cutscene, cleared when the map changes.
   */
  private Human currentBattleObject = null;

  /**
   * Uses a fixed 176 by 204 layout instead of querying the canvas size; menuFont stays null until
   * loadResources.
   */
  public GameCanvas()
  {
    super.setFullScreenMode(true);

    this.screenHeight = 204;
    this.screenWidth = 176;

    this.backBuffer = Image.createImage(192, 256);
    this.menuFont = null;
  }

  protected void clearState()
  {
  }

  /**
   * Loads the cover, logo, menu font and 14 actor animations into ActorManager slots 0 to 14,
   * leaving slot 5 empty. The logo starts one logo-width left of x 0 so the logo screen can slide
   * it in. The first IOException skips the remaining loads and is shown on every frame through
   * errorMessage.
   */
  public void loadResources()
  {
    try
    {
      this.coverImage = Image.createImage("/img/cover.png");

      this.logoImage = Image.createImage("/img/logo_obranor.png");

      this.logoY = -this.logoImage.getWidth();

      initMenuItems();

      // Font.getFont(32, 0, 8) is FACE_MONOSPACE, STYLE_PLAIN, SIZE_SMALL.
      this.menuFont = Font.getFont(32, 0, 8);

      TypewriterText.lineHeight = 15;
      TextRenderer.lineHeight = 15;
      ActorManager.initActors(15);
      ActorManager.loadActor(0, "/data/odyssues.dat", "/img/game/odysseus.png");

      ActorManager.loadActor(1, "/data/object1.dat", "/img/game/object1.png");
      ActorManager.loadActor(2, "/data/soul.dat", "/img/game/soul.png");
      ActorManager.loadActor(3, "/data/ahis.dat", 
        "/img/game/ahis.png");
      ActorManager.loadActor(4, "/data/faimer.dat", "/img/game/faimer.png");

      ActorManager.loadActor(6, "/data/bird.dat", 
        "/img/game/bird.png");
      ActorManager.loadActor(7, "/data/object2.dat", "/img/game/object2.png");

      ActorManager.loadActor(8, "/data/object3.dat", "/img/game/object3.png");

      ActorManager.loadActor(9, "/data/dragon.dat", 
        "/img/game/dragon.png");
      ActorManager.loadActor(10, "/data/bullman.dat", 
        "/img/game/bullman.png");
      ActorManager.loadActor(11, "/data/fishman.dat", "/img/game/fishman.png");
      ActorManager.loadActor(12, "/data/dragonfire.dat", 
        "/img/game/dragonfire.png");
      ActorManager.loadActor(13, "/data/suner.dat", 
        "/img/game/suner.png");
      ActorManager.loadActor(14, "/data/weave.dat", 
        "/img/game/weave.png");
    }
    catch (IOException e1) {
      errorMessage = new StringBuffer().append("error:").append(e1.toString()).toString();
      e1.printStackTrace();
    }
  }

  /**
   * Called by MIDP when the canvas leaves the screen; pauseGame sets paused only in scenes where
   * the pause menu applies, and hidden lets resumeGame put the canvas back on the display.
   */
  protected void hideNotify()
  {
    this.hidden = true;
    pauseGame();
  }

  /**
   * Four independent timers keyed by slot 0 to 3. A slot starts on its first call, then returns
   * true once now - start >= duration. With reset the slot clears so the next call restarts it;
   * without reset it keeps returning true, and a caller can test a longer duration against the
   * same start. Any other slot returns false.
   */
  private boolean checkTimer(byte timerIndex, long duration, boolean reset)
  {
    switch (timerIndex)
    {
    case 0:
      if (this.timerStartD == 0L) {
        this.timerStartD = this.now;
      }
      if (this.now - this.timerStartD >= duration) {
        if (reset) {
          this.timerStartD = 0L;
        }
        return true;
      }
      return false;
    case 1:
      if (this.timerStartA == 0L) {
        this.timerStartA = this.now;
      }
      if (this.now - this.timerStartA >= duration) {
        if (reset) {
          this.timerStartA = 0L;
        }
        return true;
      }
      return false;
    case 2:
      if (this.timerStartB == 0L) {
        this.timerStartB = this.now;
      }
      if (this.now - this.timerStartB >= duration) {
        if (reset) {
          this.timerStartB = 0L;
        }
        return true;
      }
      return false;
    case 3:
      if (this.timerStartC == 0L) {
        this.timerStartC = this.now;
      }
      if (this.now - this.timerStartC >= duration) {
        if (reset) {
          this.timerStartC = 0L;
        }
        return true;
      }
      return false;
    }
    return false;
  }

  /**
   * Periodic tick on slot 0: true once every duration ms of painted time, restarting the slot each
   * time.
   */
  private boolean checkTimerSimple(long duration) {
    if (this.timerStartD == 0L) {
      this.timerStartD = this.now;
    }
    if (this.now - this.timerStartD >= duration) {
      this.timerStartD = 0L;
      return true;
    }
    return false;
  }

  /** 1: enough presses counted, -1: timed out, 2: still counting, 0: idle. */
  private byte pollGesture(int threshold)
  {
    // With threshold 5 and presses counted by accumulateIdleDelay(1000), five 0-key presses within
    // 1 s of the first make the next poll return 1. handleKey also polls on key releases, so the
    // release of the fifth press is usually what fires the toggle. The timeout is checked only
    // when polled, so a late key press finds the stale count and returns -1.
    if (this.keyHoldDuration >= threshold)
    {
      this.idleStartTime = 0L;
      this.keyHoldDuration = 0L;
      return 1;
    }if (this.keyHoldDuration != 0L)
    {
      if (System.currentTimeMillis() - this.idleStartTime > 1000L)
      {
        this.idleStartTime = 0L;
        this.keyHoldDuration = 0L;
        return -1;
      }

      return 2;
    }
    return 0;
  }

  /**
   * Codes below -100 (KEY_SOFT_LIMIT) count as action keys, which pause the game in the scenes
   * that check them.
   */
  private boolean isActionKey(int keyCode)
  {
    return keyCode < -100;
  }

  private boolean drawMessageBox(Graphics g, byte itemType) {
    // Returns true on exactly one frame, when the transition ends, after resetting ScrollText for
    // the next message. It leaves TextRenderer.lineHeight at 25.
    TextRenderer.lineHeight = 25;
    TextRenderer.setShadowColor(4597513);
    TextRenderer.drawScrolling(g, 16777215, GameSession.getDialogText(itemType), 15, 55, 145, 90, 9, 50L, 2);
    g.setClip(0, 0, this.screenWidth, this.screenHeight);
    // A key press in scene 15 can set TextRenderer.active to 0 to end the scroll early, which
    // starts the wipe on the next frame.
    if (TextRenderer.active == 0) {
      ScreenWipe.update(g, 0, 4, this.screenWidth, this.screenHeight);
      if (ScreenWipe.state == ScreenWipe.STATE_FINISHED) {
        TextRenderer.reset();
        return true;
      }
    }
    return false;
  }

  /**
   * Applies the held direction once per frame. For a walk, the map scrolls by the player's speed
   * only when the session accepted the step and isNearScreenEdge says the camera should follow.
   * Afterwards both offsets are clamped to the back buffer: 256 - 204 = 52 pixels vertically and
   * 192 - 176 = 16 horizontally, so an offset of -60 becomes -52.
   */
  private void updateMovement()
  {
    switch (this.moveDirection)
    {
    case 0:
      if ((game != null) && 
        (game.walkPlayer((byte)6)) && (isNearScreenEdge(6)))
      {
        mapOffsetY -= game.getPlayer().getSpeed2();
        updateViewport();
      }
      break;
    case 1:
      if ((game != null) && 
        (game.walkPlayer((byte)2)) && (isNearScreenEdge(2)))
      {
        mapOffsetY += game.getPlayer().getSpeed2();
        updateViewport();
      }
      break;
    case 2:
      if ((game != null) && 
        (game.walkPlayer((byte)0)) && (isNearScreenEdge(0)))
      {
        mapOffsetX -= game.getPlayer().getSpeed2();
        updateViewport();
      }
      break;
    case 3:
      if ((game != null) && 
        (game.walkPlayer((byte)4)) && (isNearScreenEdge(4)))
      {
        mapOffsetX += game.getPlayer().getSpeed2();
        updateViewport();
      }
      break;
    case 4:
      if (game != null) {
        game.standPlayer();
      }
      break;
    case 6:
      if (game != null)
        game.playChopat();
      break;
    }
    if (this.backBuffer == null) return;
    int maxOffset = this.backBuffer.getHeight() - this.screenHeight;
    if (mapOffsetY > 0) {
      mapOffsetY = 0;
    }
    else if (mapOffsetY < -maxOffset) {
      mapOffsetY = -maxOffset;
    }
    int maxH = this.backBuffer.getWidth() - this.screenWidth;
    if (mapOffsetX > 0)
      mapOffsetX = 0;
    else if (mapOffsetX < -maxH)
      mapOffsetX = -maxH;
  }

  /**
   * Logo fade timing: the colour stays black for 1 s after the fade starts, then steps through
   * lighter greys every 100 ms to white (16777215) from 1.5 to 2.5 s; the caller's text is drawn
   * in whatever colour is set. After that, once more than 3 s have passed since timerStartD, which
   * the logo screen set on its first frame, it clears that slot and switches to nextState.
   */
  private void fadeEffect(Graphics g, byte nextState)
  {
    if (this.fadeStartTime == 0L) {
      this.fadeStartTime = this.now;
    }
    if (this.now - this.fadeStartTime < 1000L)
      g.setColor(0);
    else if (this.now - this.fadeStartTime < 1100L)
      g.setColor(2697513);
    else if (this.now - this.fadeStartTime < 1200L)
      g.setColor(6710886);
    else if (this.now - this.fadeStartTime < 1300L)
      g.setColor(10724002);
    else if (this.now - this.fadeStartTime < 1400L)
      g.setColor(15066083);
    else if (this.now - this.fadeStartTime < 1500L)
      g.setColor(15066083);
    else if (this.now - this.fadeStartTime < 2500L)
      g.setColor(16777215);
    else if (this.now - this.timerStartD > 3000L) {
      this.timerStartD = 0L;

      GameSession.setSceneState(nextState);
    }
  }

  /**
   * Runs on a LoadTask thread: reads the Board data files in order (images, items, humans,
   * fixtures), then the dialog pieces, portraits and bar images. assetsLoaded is set last, so
   * scene 11 proceeds only if nothing threw; any failure leaves it false, keeping the loading
   * screen up with errorMessage shown.
   */
  private void loadAssets()
  {
    try
    {
      Board.loadImages(new DataInputStream(getClass().getResourceAsStream("/data/gameimg.xconf")));

      Board.loadItems(new DataInputStream(getClass().getResourceAsStream("/data/gameiteam.xconf")));

      Board.loadHumans(new DataInputStream(getClass().getResourceAsStream("/data/gamehuman.xconf")));

      Board.loadFixtures(new DataInputStream(getClass().getResourceAsStream("/data/gamefixity.xconf")));

      this.dialogBoards = new Image[4];
      this.dialogBoards[0] = Image.createImage("/img/game/dialog_board01.png");
      this.dialogBoards[1] = Image.createImage("/img/game/dialog_board02.png");
      this.dialogBoards[2] = Image.createImage("/img/game/dialog_board03.png");
      this.dialogBoards[3] = Image.createImage("/img/game/dialog_board04.png");

      this.odysseusHead = Image.createImage("/img/game/head_odysseus.png");
      this.fairyHead = Image.createImage("/img/game/head_fairy.png");
      this.atirisyHead = Image.createImage("/img/game/head_atirisy.png");
      this.sunGodHead = Image.createImage("/img/game/head_sungod.png");
      this.birdHead = Image.createImage("/img/game/head_bird.png");

      this.magicBarImage = Image.createImage("/img/game/magicvalue.png");
      this.hpBarImage = Image.createImage("/img/game/hpvalue.png");
      this.controlPanelImage = Image.createImage("/img/game/controllwin.png");
      this.magicBarBackImage = Image.createImage("/img/game/magic_bar.png");

      dragonHandImage = Image.createImage("/img/game/dragonhand.png");

      this.assetsLoaded = true;
    } catch (Exception ex) {
      ex.printStackTrace();
      errorMessage = "eooro";
    }
  }

  /** Whether moving in the given direction should scroll the map instead of the player. */
  private boolean isNearScreenEdge(int direction)
  {
    // Maps no larger than the screen plus two tiles in both directions never scroll.
    if ((Board.getMap().getWidth() <= this.screenHeight / Position.getTileHeight() + 2) && (Board.getMap().getHeight() <= this.screenWidth / Position.getTileWidth() + 2))
    {
      return false;
    }

    // A dead band of 15 pixels on each side of the screen centre. Example: centre y is 102, so a
    // player drawn at y 80 is above the band; a step in direction 6 (or 5, 7) moves only the
    // player, a step in 2 (or 1, 3) scrolls. Inside the band no vertical rule applies and the
    // horizontal test below decides.
    int boundary_x = 15;
    int boundary_y = 15;

    int centerX = this.screenWidth / 2;
    int centerY = this.screenHeight / 2;

    Position pos = game.getPlayer().getPosition();
    int player_map_x = pos.col * Position.getTileWidth() + game.getPlayer().getOffsetX();
    int player_screen_y = pos.row * Position.getTileHeight() + game.getPlayer().getOffsetY() + mapOffsetY;

    int player_screen_x = player_map_x + mapOffsetX;

    if (player_screen_y < centerY - boundary_y)
    {
      if ((direction == 6) || (direction == 5) || (direction == 7))
      {
        return false;
      }if ((direction == 2) || (direction == 1) || (direction == 3))
      {
        return true;
      }
    }
    else if (player_screen_y > centerY + boundary_y) {
      if ((direction == 2) || (direction == 1) || (direction == 3))
      {
        return false;
      }if ((direction == 6) || (direction == 7) || (direction == 5))
      {
        return true;
      }
    }

    if (player_screen_x < centerX - boundary_x)
    {
      if ((direction == 0) || (direction == 7) || (direction == 1))
      {
        return false;
      }if ((direction == 4) || (direction == 3) || (direction == 5))
      {
        return true;
      }
    }
    else if (player_screen_x > centerX + boundary_x) {
      if ((direction == 4) || (direction == 3) || (direction == 5))
      {
        return false;
      }
      if ((direction == 0) || (direction == 1) || (direction == 7))
        return true;
    }
    return false;
  }

  /**
   * Handles keys in play (private sceneState 3) and in cutscenes (4 to 11); isPressed is false
   * when called from keyReleased. In play a walk key sets moveDirection on press and resets it to
   * 4 on release, so the player walks only while the key is held.
   */
  private void handleKey(int keyCode, boolean isPressed) {
    switch (this.sceneState)
    {
    case 3:
      // Five quick presses of 0 (see accumulateIdleDelay and pollGesture) toggle invincibility and
      // show its notice through flagState 5.
      if (pollGesture(5) == 1) {
        if (!GameSession.invincible)
          GameSession.invincible = true;
        else {
          GameSession.invincible = false;
        }
        GameSession.flagState = 5;
      }
      // While the status menu is open every key is consumed here: 4 or right and 5 or up switch
      // tab within 0 to 1, 8 closes it, and on tab 0 keys 3 or fire, 6 and 9 change weapon and use
      // potions.
      if (this.statusMenuOpen)
      {
        if (((keyCode == 52) || (keyCode == keyRightCode)) && (isPressed))
        {
          this.statusTab = (byte)(this.statusTab - 1);
        }
        else if (((keyCode == 53) || (keyCode == keyUpCode)) && (isPressed))
        {
          this.statusTab = (byte)(this.statusTab + 1);
        }
        else if ((keyCode == 56) && (isPressed))
        {
          this.statusMenuOpen = false;
          // Time spent in the menu is added to startTime, so a running effect does not run
          // down while play is frozen.
          if (GameSession.startTime > 0L) {
            GameSession.startTime += this.now - this.swipeStartTime;
          }
          this.swipeStartTime = 0L;
        }

        if (this.statusTab < 0) {
          this.statusTab = 0;
        }
        if (this.statusTab > 1) {
          this.statusTab = 1;
        }
        if (this.statusTab == 0) {
          if (((keyCode == 51) || (keyCode == KEY_FIRE)) && (isPressed)) {
            // Cycles the weapon level, skipping weapons not yet owned (items entry 0). Example:
            // from level 0 with items[1] = 0 and items[2] = 1 the level goes to 1, which is
            // unowned, so it jumps to 2; the next press wraps to 0 if rewards has three entries.
            GameSession.level++;
            if (GameSession.level >= GameSession.rewards.length) {
              GameSession.level = 0;
            }
            // skip weapons that have not been obtained yet
            if ((GameSession.items[GameSession.level] == 0)) {
              if (GameSession.level == 1) {
                if (GameSession.items[2] == 1)
                  GameSession.level = 2;
                else
                  GameSession.level = 0;
              }
              else if (GameSession.level == 2) {
                GameSession.level = 0;
              }
            }

          }
          else if ((keyCode == 54) && (isPressed)) {
            // A potion is spent only when the stat is below its maximum, so a press at full HP or
            // energy keeps the stock.
            if ((GameSession.counterA > 0) && (game.getPlayer().getHp() < game.getPlayer().getMaxHp())) {
              game.healPlayer();
              GameSession.counterA--;
            }
          }
          else if ((keyCode == 57) && (isPressed)) {
            if ((GameSession.counterB > 0) && (game.getPlayer().getEnergy() < game.getPlayer().getMaxEnergy())) {
              game.restorePlayerEnergy();
              GameSession.counterB--;
            }
          }

          return;
        }
        return;
      }
      if ((keyCode == 55) || (keyCode == keyLeftCode))
      {
        if (isPressed)
          this.moveDirection = 0;
        else
          this.moveDirection = 4;
      }
      else if ((keyCode == 49) || (keyCode == keyDownCode))
      {
        if (isPressed)
          this.moveDirection = 1;
        else
          this.moveDirection = 4;
      }
      else if ((keyCode == 52) || (keyCode == keyRightCode))
      {
        if (isPressed)
          this.moveDirection = 3;
        else
          this.moveDirection = 4;
      }
      else if ((keyCode == 53) || (keyCode == keyUpCode))
      {
        if (isPressed)
          this.moveDirection = 2;
        else
          this.moveDirection = 4;
      }
      else if ((keyCode == 54) || (keyCode == KEY_FIRE))
      {
        if (isPressed)
          this.moveDirection = 6;
        else
          this.moveDirection = 4;
      }
      else if (keyCode == 57)
      {
        if (isPressed)
          game.playFlash();
      }
      else if (keyCode == 35)
      {
        if (isPressed)
          game.stopPlayer();
      }
      else if ((keyCode == 48) && (isPressed))
      {
        // 0 during play feeds the invincibility toggle count, with a 1 s window.
        accumulateIdleDelay(1000);
      }
      else if ((keyCode == 56) && (isPressed))
      {
        // Records when the menu opened so closing it can shift GameSession.startTime by the time
        // spent.
        this.statusMenuOpen = true;
        this.swipeStartTime = this.now;
      }
      break;
    case 4:
    case 5:
    case 6:
    case 7:
    case 8:
    case 9:
    case 10:
    case 11:
      // In cutscenes 5 or fire advances: TypewriterText.state 0 resets the text and moves to the
      // next sceneStep, state 1 calls requestAdvance, and other states ignore the key. -22 resets
      // the text and advances whatever the state.
      if (((keyCode == 53) || (keyCode == KEY_FIRE)) && (isPressed))
      {
        switch (TypewriterText.state)
        {
        case 0:
          TypewriterText.reset();
          this.sceneStep += 1;
          return;
        case 1:
          TypewriterText.requestAdvance();
          return;
        default:
          return;
        }
      }
      else if ((keyCode == -22) && (isPressed))
      {
        TypewriterText.reset();
        this.sceneStep += 1;
      }
      break;
    }
  }

  protected void keyPressed(int keyCode)
  {
    // While paused, -22 resumes and -21 returns to the main menu; other keys continue to the scene
    // switch below.
    if (this.paused)
    {
      if (keyCode == -22) {
        resumeGame(true);
        return;
      }
      if (keyCode == -21) {
        GameSession.setSceneState((byte)0);
        initMenuItems();
        clearState();

        this.paused = false;
        return;
      }
    }

    switch (GameSession.getSceneState())
    {
    // Order screen: confirming starts SmsSender on a new Timer with the configured text; success
    // raises and stores GameSession.buyFlag and returns to play, failure returns to the prompt
    // (overlayState 0) for another try, and -21 on the prompt returns to the menu.
    case 17:
      switch (this.overlayState)
      {
      case 0:
        if ((keyCode == -22) || (keyCode == KEY_FIRE))
        {
          this.canSend = true;

          this.overlayState = 1;

          this.smsPending = this.smsText;
          new Timer().schedule(new SmsSender(this), 0L);
        }
        else if (keyCode == -21) {
          GameSession.setSceneState((byte)0);
        }
        break;
      case 2:
        if ((keyCode != -22) && (keyCode != KEY_FIRE))
          break;
        GameSession.buyFlag += 1;
        GameSession.saveBuyFlag();
        GameSession.setSceneState((byte)5);

        smsStatus = -1;
        this.overlayState = 0;

        break;
      case 3:
        if ((keyCode != -22) && (keyCode != KEY_FIRE))
          break;
        smsStatus = -1;
        this.overlayState = 0;
      }

      break;
    // Main menu: 4 or right and 6 or up cycle selectedIndex with wrap-around, and 5, fire or -22
    // choose. The menu has five entries when GameSession.hasRecordStores() is true and four
    // otherwise, so each index maps differently in the two branches below.
    case 0:
      if (((keyCode != 53) && (keyCode != KEY_FIRE) && (keyCode != -22)))
      {
        if (((keyCode == 52) || (keyCode == keyRightCode)))
        {
          this.selectedIndex += 1;
          if (this.selectedIndex >= this.menuItems.length) {
            this.selectedIndex = 0;
          }
        }
        else if (((keyCode == 54) || (keyCode == keyUpCode)))
        {
          this.selectedIndex -= 1;
          if (this.selectedIndex < 0) {
            this.selectedIndex = (this.menuItems.length - 1);
          }
        }
        return;
      }

      if (GameSession.hasRecordStores())
      {
        switch (this.selectedIndex)
        {
        // Entry 0 with saved data sets endingShown, which makes scene 11 load the saved state and
        // go straight to play instead of the opening story.
        case 0:
          this.timerStartD = 0L;
          this.sceneState = 0;
          this.endingShown = true;
          GameSession.setSceneState((byte)10);
          this.logoImage = null;

          break;
        case 1:
          // With saved data, entry 1 asks for confirmation first (scene 16), whose -22 starts a
          // new game through scene 10.
          this.timerStartD = 0L;
          GameSession.setSceneState((byte)16);

          this.logoImage = null;

          break;
        case 2:
          GameSession.setSceneState((byte)12);

          // selectKeyCode moves the page neither way; the call only fills descriptionLines for the
          // current page before the help screen draws.
          moveMenuCursor(5, this.selectKeyCode);

          break;
        case 3:
          GameSession.setSceneState((byte)13);

          moveMenuCursor(1, this.selectKeyCode);

          break;
        case 4:
          ((MIDlet)this.midlet).notifyDestroyed();
        }
      }
      else
      {
        switch (this.selectedIndex)
        {
        case 0:
          this.timerStartD = 0L;
          this.sceneState = 0;
          GameSession.setSceneState((byte)10);
          this.logoImage = null;

          break;
        case 1:
          GameSession.setSceneState((byte)12);

          moveMenuCursor(5, this.selectKeyCode);

          break;
        case 2:
          GameSession.setSceneState((byte)13);

          moveMenuCursor(1, this.selectKeyCode);

          break;
        case 3:
          ((MIDlet)this.midlet).notifyDestroyed();
        }

      }

      break;
    case 9:
      // Ending: 5 or fire returns to the menu at once, -22 only after the closing text has stopped
      // scrolling.
      if ((keyCode == 53) || (keyCode == KEY_FIRE) || ((keyCode == -22) && (TextRenderer.active == 0)))
      {
        TextRenderer.reset();
        GameSession.setSceneState((byte)0);
        initMenuItems();
      }
      break;
    // Intro: -21 or an action key pauses; 5 or fire skips the scroll and loads map 0.
    case 14:
      if ((keyCode == -21) || (isActionKey(keyCode))) {
        pauseGame();
      }
      if ((keyCode == 53) || (keyCode == KEY_FIRE))
      {
        TextRenderer.reset();

        this.sceneState = 0;

        GameSession.enterMap((byte)0, "1年后，埃埃厄海岛", null);
        GameSession.setSceneState((byte)5);
      }
      break;
    // Play: -21 or an action key opens the pause screen, then the key is passed to handleKey as a
    // press.
    case 5:
      if ((keyCode == -21) || (isActionKey(keyCode))) {
        pauseGame();
      }
      handleKey(keyCode, true);
      break;
    // Defeat screen: 5 or fire returns to the main menu with a fresh menu list.
    case 7:
      if ((keyCode == 53) || (keyCode == KEY_FIRE))
      {
        clearState();
        initMenuItems();
        GameSession.setSceneState((byte)0);
      }
      break;
    // Story screen: for stages 0 to 2 and 4 the first press ends the range growth and a later
    // press ends the text scroll. At stage 3 a press works only after battleFlag is set, pinning
    // rangeX to 50 and ending the scroll.
    case 15:
      if ((keyCode == -21) || (isActionKey(keyCode))) {
        pauseGame();
      }
      if ((keyCode == 53) || (keyCode == KEY_FIRE))
        switch (GameSession.stage)
        {
        case 0:
        case 1:
        case 2:
        case 4:
          if (GameSession.active)
            GameSession.active = false;
          else {
            TextRenderer.active = 0;
          }

          break;
        case 3:
          if (!GameSession.active) {
            if (this.battleFlag == 1) {
              GameSession.rangeX = 50;
              TextRenderer.active = 0;
            }

          }
          else
          {
            accumulateIdleDelay(500);
          }
          break;
        }
      break;
    // New-game confirmation over saved data: -22 starts loading for a new game, -21 or an action
    // key returns to the menu.
    case 16:
      if ((keyCode == -22))
        GameSession.setSceneState((byte)10);
      else if ((keyCode == -21) || (isActionKey(keyCode))) {
        GameSession.setSceneState((byte)0);
      }
      break;
    // Help pages: -21 or an action key leaves and resets the page state; -22, 8, 5, left or fire
    // turn forward, and 2 or down back, through the five pages.
    case 12:
      if ((keyCode == -21) || (isActionKey(keyCode)))
      {
        GameSession.setSceneState((byte)0);

        this.menuCursor = 1;
        this.descriptionLines = null;
      }
      else if ((keyCode == -22) || (keyCode == 56) || (keyCode == 53) || (keyCode == keyLeftCode) || (keyCode == KEY_FIRE))
      {
        moveMenuCursor(5, this.nextKeyCode);
      }
      else if ((keyCode == 50) || (keyCode == keyDownCode))
      {
        moveMenuCursor(5, this.prevKeyCode);
      }

      break;
    // About: -22 or an action key returns to the menu.
    case 13:
      if ((keyCode == -22) || (isActionKey(keyCode)))
      {
        GameSession.setSceneState((byte)0);

        this.menuCursor = 1;
        this.descriptionLines = null;
      }

      break;
    }
  }

  /**
   * Only play handles releases, so letting go of a walk key stops the player.
   */
  protected void keyReleased(int keyCode)
  {
    switch (GameSession.getSceneState())
    {
    case 5:
      handleKey(keyCode, false);
      break;
    }
  }

  /**
   * Moves menuCursor and wraps it within 1 to maxValue: 5 forward gives 1, 1 back gives maxValue.
   * It then refills descriptionLines for the page in the current scene, five help pages in scene
   * 12 and one about page in scene 13; other cursor values keep the old lines.
   */
  private void moveMenuCursor(int maxValue, byte direction)
  {
    if (direction == this.nextKeyCode)
      this.menuCursor += 1;
    else if (direction == this.prevKeyCode)
      this.menuCursor -= 1;

    if (this.menuCursor > maxValue)
      this.menuCursor = 1;
    else if (this.menuCursor <= 0) {
      this.menuCursor = maxValue;
    }

    // Six spaces; two of them indent the first line of a paragraph by twelve.
    String iteam_prl = "      ";

    switch (GameSession.getSceneState())
    {
    case 12:
      switch (this.menuCursor) {
      case 1:
        this.descriptionLines = new String[9];
        this.descriptionLines[0] = "            -- 游戏描述 -- ";
        this.descriptionLines[1] = "";
        this.descriptionLines[2] = new StringBuffer().append(iteam_prl).append(iteam_prl).append("故事从奥德赛来到").toString();
        this.descriptionLines[3] = "地狱入口开始，讲述奥";
        this.descriptionLines[4] = "德赛途中遭遇用歌声迷";
        this.descriptionLines[5] = "惑行人的人头鸟身塞壬";
        this.descriptionLines[6] = "女仙，在卡律布狄斯大";
        this.descriptionLines[7] = "漩涡中大战六头海，在";
        this.descriptionLines[8] = "特里纳喀亚岛与太阳神";
        break;
      case 2:
        this.descriptionLines = new String[9];
        this.descriptionLines[0] = "            -- 游戏描述 -- ";
        this.descriptionLines[1] = "";
        this.descriptionLines[2] = "的牛群混战，最后顺利";
        this.descriptionLines[3] = "返回故乡伊塔刻的传奇";
        this.descriptionLines[4] = "经历。";
        this.descriptionLines[5] = "";
        this.descriptionLines[6] = "";
        this.descriptionLines[7] = "";
        this.descriptionLines[8] = "";
        break;
      case 3:
        this.descriptionLines = new String[10];
        this.descriptionLines[0] = "            -- 游戏规则 -- ";
        this.descriptionLines[1] = "";
        this.descriptionLines[2] = new StringBuffer().append(iteam_prl).append(iteam_prl).append("游戏分为4部分，").toString();
        this.descriptionLines[3] = "分别为地狱，塞壬仙女";
        this.descriptionLines[4] = "岛，海妖洞穴，太阳神";
        this.descriptionLines[5] = "之岛。游戏必须完成当";
        this.descriptionLines[6] = "前关的任务才能进入下";
        this.descriptionLines[7] = "一关，当玩家完成最后";
        this.descriptionLines[8] = "一关任务后，游戏结束";
        this.descriptionLines[9] = "";
        break;
      case 4:
        this.descriptionLines = new String[10];
        this.descriptionLines[0] = "            -- 操作说明 -- ";
        this.descriptionLines[1] = "";
        this.descriptionLines[2] = new StringBuffer().append(iteam_prl).append(iteam_prl).append("上下左右键和数字").toString();
        this.descriptionLines[3] = "键1、7、4、5控制主角";
        this.descriptionLines[4] = "行走。";
        this.descriptionLines[5] = "数字键8：属性菜单。";
        this.descriptionLines[6] = "数字键6：攻击。";
        this.descriptionLines[7] = "数字键9：火焰魔法。";
        this.descriptionLines[8] = "数字键#：定身魔法。";
        this.descriptionLines[9] = "";
        break;
      case 5:
        this.descriptionLines = new String[10];
        this.descriptionLines[0] = "            -- 操作说明 -- ";
        this.descriptionLines[1] = "";
        this.descriptionLines[2] = "游戏中，右键暂停。";
        this.descriptionLines[3] = "在属性菜单中:";
        this.descriptionLines[4] = "数字键3：更换武器";
        this.descriptionLines[5] = "数字键6：加生命";
        this.descriptionLines[6] = "数字键9：加魔法";
        this.descriptionLines[7] = "";
        this.descriptionLines[8] = "";
        this.descriptionLines[9] = "";
        break;
        default:
            break;
      }
      break;
    case 13:
      switch (this.menuCursor)
      {
      case 1:
        this.descriptionLines = new String[6];
        this.descriptionLines[0] = "版权所有：";
        this.descriptionLines[1] = "示例互动娱乐";
        this.descriptionLines[2] = "工作室";
        this.descriptionLines[3] = "www.studio.example";
        this.descriptionLines[4] = "";
        this.descriptionLines[5] = "游戏版本：V1.0";
        break;
        default:
            break;
      }
      break;
      default:
          break;
    }
  }

  /**
   * Runs on a LoadTask thread; mapLoaded becomes true only when Board.loadMap reports success, so
   * a failed load keeps drawGameState waiting on the loading screen. moveDirection is set to stand
   * so a key held during loading does not walk the player.
   */
  private void loadMap()
  {
    this.mapLoaded = false;
    System.out.println(GameSession.mapPaths[GameSession.mapState]);
    this.mapLoaded = Board.loadMap(new DataInputStream(getClass().getResourceAsStream(GameSession.mapPaths[GameSession.mapState])));

    this.moveDirection = 4;
  }

  /**
   * Builds the main menu list; the extra first entry appears only when
   * GameSession.hasRecordStores() reports saved data.
   */
  private void initMenuItems()
  {
    if (GameSession.hasRecordStores())
    {
      this.menuItems = new String[5];

      this.menuItems[0] = "继续游戏";
      this.menuItems[1] = "新的游戏";
      this.menuItems[2] = "帮      助";
      this.menuItems[3] = "关      于";
      this.menuItems[4] = "退      出";
    }
    else
    {
      this.menuItems = new String[4];

      this.menuItems[0] = "新的游戏";
      this.menuItems[1] = "帮      助";
      this.menuItems[2] = "关      于";
      this.menuItems[3] = "退      出";
    }
  }

  /**
   * serviceRepaints blocks until the pending paint has finished, so the timer thread is held while
   * a frame draws.
   */
  private void requestRepaint() {
    super.repaint();
    super.serviceRepaints();
  }

  /**
   * TimerTask that sends the order SMS on the timer's thread and reports through
   * GameCanvas.smsStatus, which drawOrderScreen polls.
   */
  static class SmsSender extends TimerTask
  {
    private final GameCanvas canvas;

    SmsSender(GameCanvas canvas)
    {
      this.canvas = canvas;
    }

    public void run()
    {
      // canSend is cleared once the screen has shown a result, so a task that runs after that does
      // nothing.
      if (this.canvas.canSend) {
        sendSms(this.canvas.serviceName, this.canvas.smsNumber, this.canvas.smsPending);
      }
    }

    public void sendSms(String serviceName, String destination, String message)
    {
      MessageConnection mc = null;
      // When serviceName is null the canvas's smsText is sent instead of the message argument.
      String msgBody = serviceName != null ? message : this.canvas.smsText;
      try
      {
        GameCanvas.smsStatus = 0;
        destination = new StringBuffer().append("sms://").append(destination).toString();
        mc = (MessageConnection)Connector.open(destination);

        TextMessage txtMessage = (TextMessage)mc.newMessage("text");
        txtMessage.setAddress(destination);
        txtMessage.setPayloadText(msgBody);

        mc.send(txtMessage);

        GameCanvas.smsStatus = 1;
      }
      catch (Exception e)
      {
        GameCanvas.smsStatus = 2;
        System.out.println(new StringBuffer().append("发送短消息错误：").append(e.toString()).toString());
      }
      finally
      {
        // The connection is closed whether the send succeeded or failed; a close error is ignored
        // because smsStatus already holds the result.
        try {
          if (mc != null) {
            mc.close();
            mc = null;
          }
          System.gc();
        }
        catch (IOException e)
        {
        }
      }
    }
  }

  /**
   * Periodic task scheduled by resumeGame every frameInterval ms; each run requests and services
   * one repaint.
   */
  static class RepaintTask extends TimerTask
  {
    private final GameCanvas canvas;

    RepaintTask(GameCanvas canvas)
    {
      this.canvas = canvas;
    }

    public void run()
    {
      this.canvas.requestRepaint();
    }
  }

  /**
   * Background loader started with a mode: 1 loads the current map and 2 the game assets; other
   * modes only reload the buy flag, which every run reloads first.
   */
  class LoadTask
    implements Runnable
  {
    public static final byte LOAD_MAP = 1;
    public static final byte LOAD_FOUR = 4;
    public static final byte LOAD_THREE = 3;
    public static final byte LOAD_ASSETS = 2;
    private byte loadMode;

    public LoadTask(byte loadMode)
    {
      this.loadMode = loadMode;
    }

    public void run() {
      GameSession.loadBuyFlag();
      if (this.loadMode == 1)
        GameCanvas.this.loadMap();
      else if (this.loadMode == 2)
        GameCanvas.this.loadAssets();
    }
  }

  /**
   * Draws the current global scene; the pause screen replaces everything while paused.
   */
  public void renderState(Graphics g)
  {
    g.setFont(this.menuFont);
    if (this.paused) {
      drawPauseMenu(g);
      return;
    }

    switch (GameSession.getSceneState()) {
    // Logo screen: the logo slides right 10 pixels per frame until it reaches the centre, x = 88 -
    // width / 2, then holds there while fadeEffect colours the text below and later switches to
    // the menu. Example: a 100-pixel logo starts at -100, passes 38 after 14 steps and is clamped
    // there on the next frame.
    case -1:
      if (this.timerStartD == 0L) {
        this.timerStartD = this.now;
      }
      fillColorRect(g, 0, 0, 0, this.screenWidth, this.screenHeight);

      if (this.logoY < this.screenWidth / 2 - this.logoImage.getWidth() / 2) {
        this.logoY += 10;
      }
      else
      {
        this.logoY = (this.screenWidth / 2 - this.logoImage.getWidth() / 2);

        fadeEffect(g, (byte)0);

        g.drawString("www.studio.example", centerTextX(this.menuFont, "www.studio.example"), 70 + this.logoImage.getHeight() + 20, 0);
      }

      g.drawImage(this.logoImage, this.logoY, 70, 0);

      break;
    // Main menu: resetGame runs on every frame shown, so returning here from any game clears the
    // play state before a new choice; only the selected entry is drawn, centred near the bottom.
    case 0:
      fillColorRect(g, 16298842, 0, 0, this.screenWidth, this.screenHeight);

      g.drawImage(this.coverImage, 
        (this.screenWidth - this.coverImage.getWidth()) / 2, 
        (this.screenHeight - this.coverImage.getHeight()) / 2, 0);

      resetGame();

      g.setColor(16773376);

      String curMenuItem = this.menuItems[this.selectedIndex];
      g.drawString(curMenuItem, centerTextX(this.menuFont, curMenuItem), 
        this.screenHeight - 43, 0);

      break;
    case 17:
      drawOrderScreen(g);

      break;
    case 12:
      fillColorRect(g, 0, 0, 0, this.screenWidth, this.screenHeight);

      g.setColor(16777215);

      drawWrappedText(g, "=== 游戏帮助 ===", 5);
      g.drawString("退出", 2, this.screenHeight - TypewriterText.lineHeight - 4, 0);

      g.drawString("翻页", this.screenWidth - textWidth(this.menuFont, "翻页") - 2, this.screenHeight - TypewriterText.lineHeight - 4, 0);

      break;
    case 13:
      fillColorRect(g, 0, 0, 0, this.screenWidth, this.screenHeight);

      g.setColor(16777215);

      drawWrappedText(g, "=== 关 于 ===", 1);
      g.drawString("确定", this.screenWidth - textWidth(this.menuFont, "确定") - 2, this.screenHeight - TypewriterText.lineHeight - 4, 0);

      break;
    case 5:
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      drawGameState(g);

      break;
    case 14:
      drawIntroScreen(g);

      break;
    case 15:
      drawStoryStart(g);

      break;
    case 16:
      fillColorRect(g, 16298842, 0, 0, this.screenWidth, this.screenHeight);

      g.setColor(16773376);

      String text1 = "新游戏";
      String text2 = "将覆盖已有的存档";
      String text3 = "确定这样吗？";
      g.drawString(text1, centerTextX(this.menuFont, text1), 50, 0);
      g.drawString(text2, centerTextX(this.menuFont, text2), 90, 0);
      g.drawString(text3, centerTextX(this.menuFont, text3), 130, 0);

      g.drawString("退出", 2, this.screenHeight - TypewriterText.lineHeight - 4, 0);

      g.drawString("确定", this.screenWidth - textWidth(this.menuFont, "确定") - 2, this.screenHeight - TypewriterText.lineHeight - 4, 0);

      break;
    // Scene 10 starts the asset loader only if assets are not loaded yet and moves straight to 11
    // on the same frame, so one thread is started per entry.
    case 10:
      if (!this.assetsLoaded) {
        new Thread(new LoadTask((byte)2)).start();
      }

      GameSession.setSceneState((byte)11);

      break;
    case 11:
      if (this.assetsLoaded)
      {
        // endingShown, set by the saved-game entry, loads the saved state and goes to play;
        // otherwise the opening story (scene 14) starts.
        if (this.endingShown) {
          GameSession.loadState();
          GameSession.setSceneState((byte)5);
        }
        else {
          GameSession.setSceneState((byte)14);
        }
      }

      drawNewGamePrompt(g);

      break;
    // Defeat: play keeps running underneath and the message is drawn over it until 5 or fire
    // returns to the menu.
    case 7:
      drawGameState(g);

      g.setColor(16777215);

      g.drawString("奥德修斯战败", centerTextX(this.menuFont, "奥德修斯战败"), this.screenHeight / 2 - 10, 0);

      break;
    // Ending: the closing text scrolls; once it stops, the confirm label and a large bold title
    // appear (Font.getFont(32, 1, 16) is monospace, bold, large).
    case 9:
      fillColorRect(g, 0, 0, 0, this.screenWidth, this.screenHeight);

      TextRenderer.setShadowColor(4597513);
      TextRenderer.drawScrolling(g, 16777215, GameSession.getDialogText((byte)26), 15, 55, 145, 90, 9, 50L, 2);
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      if (TextRenderer.active == 0) {
        g.setColor(16777215);
        g.drawString("确定", this.screenWidth - textWidth(this.menuFont, "确定") - 2, this.screenHeight - TypewriterText.lineHeight - 4, 0);

        Font curMenuFont = Font.getFont(32, 1, 16);

        g.setFont(curMenuFont);
        String text = "游戏结束";
        g.drawString(text, centerTextX(curMenuFont, text), this.screenHeight / 2 - 5, 0);
      }

    }
  }

  /**
   * MIDP paint entry. Renders only when more than 50 ms have passed since the last rendered frame,
   * capping drawing near 20 frames per second however often the timer repaints. Any exception
   * clears the screen to black and is printed.
   */
  protected void paint(Graphics g)
  {
    this.now = System.currentTimeMillis();

    if (this.now - this.lastPaintTime > 50L)
    {
      this.lastPaintTime = this.now;
      try
      {
        renderState(g);

        if (errorMessage != null)
        {
          TextRenderer.drawText(g, 16777215, errorMessage, 10, 30, 10);
        }
      }
      catch (Exception ex) {
        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(16777215);
        ex.printStackTrace();
      }
    }
  }

  protected void pauseGame() {
    if ((GameSession.getSceneState() == 0) && (GameSession.getSceneState() == 9) && (GameSession.getSceneState() == 13) && (GameSession.getSceneState() == 12))
    {
    }

    // Sets paused except in scenes 0, 7, 9, 13, 12, 100, -1, 11 and 17 (menu, defeat, ending,
    // about, help, 100, logo, asset wait, order), and stops any walk in progress.
    if ((GameSession.getSceneState() != 0) && (GameSession.getSceneState() != 7) && (GameSession.getSceneState() != 9) && (GameSession.getSceneState() != 13) && (GameSession.getSceneState() != 12) && (GameSession.getSceneState() != 100) && (GameSession.getSceneState() != -1) && (GameSession.getSceneState() != 11) && (GameSession.getSceneState() != 17))
    {
      this.paused = true;
      this.moveDirection = 4;
    }
  }

  /**
   * Turns a raised trigger into a cutscene. triggerFlag 0 holds sceneStep at 0; 1 maps
   * pendingTrigger 0 to 7 onto private sceneStates 4 to 11 and moves triggerFlag to 2 so this
   * happens once; other values do nothing.
   */
  private void updateSceneState()
  {
    switch (GameSession.triggerFlag)
    {
    case 0:
      this.sceneStep = 0;
      break;
    case 1:
      if (GameSession.pendingTrigger == 0)
        this.sceneState = 4;
      else if (GameSession.pendingTrigger == 1)
        this.sceneState = 5;
      else if (GameSession.pendingTrigger == 2)
        this.sceneState = 6;
      else if (GameSession.pendingTrigger == 3)
        this.sceneState = 7;
      else if (GameSession.pendingTrigger == 4)
        this.sceneState = 8;
      else if (GameSession.pendingTrigger == 5)
        this.sceneState = 9;
      else if (GameSession.pendingTrigger == 6)
        this.sceneState = 10;
      else if (GameSession.pendingTrigger == 7) {
        this.sceneState = 11;
      }
      GameSession.triggerFlag = 2;
      break;
    }
  }

  private void resetMenu()
  {
    this.sceneStep = 0;
    this.timerStartA = 0L;
  }

  /**
   * Clears the per-game state of this canvas and of the shared session, text and wipe helpers;
   * renderState calls it on every main-menu frame.
   */
  private void resetGame()
  {
    this.introScrollY = -40;

    this.sceneState = 0;
    this.battleFlag = 0;

    this.timerStartC = 0L;
    GameSession.reset();
    resetMenu();
    TypewriterText.reset();
    TextRenderer.reset();

    ScreenWipe.reset();

    this.endingShown = false;

    this.statusMenuOpen = false;
  }

  /**
   * Called by the MIDlet before display: keeps it for exiting and display changes, sets the
   * repaint period and reads the order configuration.
   */
  protected void init(GameMidlet midlet, byte renderInterval)
  {
    this.midlet = midlet;
    this.frameInterval = renderInterval;
    loadConfig("/data/allocation.xconf");
  }

  /**
   * Clears hidden only when the order screen comes back; elsewhere it stays set until resumeGame
   * puts the canvas back on the display.
   */
  protected void showNotify()
  {
    if (this.hidden && GameSession.getSceneState() == 17) {
      this.hidden = false;
    }
  }

  /**
   * The first call starts the repaint timer. Later calls re-show a hidden canvas, or leave the
   * pause screen only when fromKey is true, so a resume without a key press keeps the pause menu
   * up.
   */
  protected void resumeGame(boolean fromKey)
  {
    if (!this.started) {
      System.out.println("call start");
      new Timer().schedule(new RepaintTask(this), 0L, this.frameInterval);
      this.started = true;
    }
    else if (this.hidden) {
      System.out.println("resume hidden");
      Display.getDisplay(this.midlet).setCurrent(this);
      this.hidden = false;
    }
    else if (this.paused && fromKey) {
      System.out.println("resume paused");
      this.paused = false;
    }
  }

  /**
   * x that centres text on the 176-pixel screen: 88 - width / 2.
   */
  private int centerTextX(Font font, String text) {
    return this.screenWidth / 2 - font.substringWidth(text, 0, text.length()) / 2;
  }

  private int textWidth(Font font, String text) {
    return font.substringWidth(text, 0, text.length());
  }

  /** Recomputes the visible tile range from the current map offset. */
  private void updateViewport()
  {
    // Keeps two tiles of margin before the first visible row and column and after the last.
    // Example with 16-pixel tiles: mapOffsetY -160 gives viewStartY 160 / 16 - 2 = 8 and viewEndY
    // 8 + 12 + 2 = 22; both ends are then clamped to the map.
    this.viewStartY = Math.abs(mapOffsetY) / Position.getTileHeight() - 2;
    this.viewEndY = this.viewStartY + this.screenHeight / Position.getTileHeight() + 2;
    this.viewStartX = Math.abs(mapOffsetX) / Position.getTileWidth() - 2;
    this.viewEndX = this.viewStartX + this.screenWidth / Position.getTileWidth() + 2;
    if (this.viewStartY < 0) {
      this.viewStartY = 0;
    }
    if (this.viewEndY > Board.getMap().getWidth()) {
      this.viewEndY = Board.getMap().getWidth();
    }
    if (this.viewStartX < 0) {
      this.viewStartX = 0;
    }
    if (this.viewEndX > Board.getMap().getHeight()) {
      this.viewEndX = Board.getMap().getHeight();
    }
  }

  /**
   * When GameSession reports a map change, the private state returns to 0 so this frame starts
   * loading the new map, with no trigger pending and no cutscene unit.
   */
  private void checkGameReset(Graphics g)
  {
    if (GameSession.mapChanged) {
      GameSession.mapChanged = false;

      GameSession.triggerFlag = 0;
      this.sceneState = 0;
      this.sceneStep = 0;
      this.currentBattleObject = null;
    }
  }

  /**
   * Opens a counting window on the first call; each call within threshold ms of that start adds
   * one. Example with 1000: presses at 0, 300 and 900 ms count 3, and one at 1200 ms adds nothing.
   * pollGesture clears the window.
   */
  private void accumulateIdleDelay(int threshold)
  {
    if (this.idleStartTime == 0L)
      this.idleStartTime = System.currentTimeMillis();
    if (System.currentTimeMillis() - this.idleStartTime < threshold)
      this.keyHoldDuration += 1L;
  }

  /**
   * Reads a count followed by that many modified-UTF strings, passes each through decodeString,
   * and keeps the part after the first ':' of entries 0 to 9; an entry without ':' is kept whole,
   * since indexOf gives -1. The file must hold at least ten entries, and only IOException is
   * caught here.
   */
  private void loadConfig(String paramString)
  {
    try
    {
      InputStream input = getClass().getResourceAsStream(paramString);

      DataInputStream ins = new DataInputStream(input);
      int numStrings = ins.readInt();
      String values[] = new String[numStrings];
      for (int i = 0; i < numStrings; i++) {
        values[i] = decodeString(ins.readUTF());
      }

      // each entry has the form "key:value"
      this.smsNumber = 
        values[0].substring(values[0].indexOf(":") + 1, values[0].length());
      this.unitPrice = 
        values[1].substring(values[1].indexOf(":") + 1, values[1].length());
      this.smsText = 
        values[2].substring(values[2].indexOf(":") + 1, values[2].length());
      this.orderText = values[3].substring(values[3].indexOf(":") + 1, values[3].length());
      this.serviceName = 
        values[4].substring(values[4].indexOf(":") + 1, values[4].length());
      this.footerRightText = 
        values[5].substring(values[5].indexOf(":") + 1, values[5].length());
      this.footerLeftText = 
        values[6].substring(values[6].indexOf(":") + 1, values[6].length());
      this.successText = 
        values[7].substring(values[7].indexOf(":") + 1, values[7].length());
      this.failureText = 
        values[8].substring(values[8].indexOf(":") + 1, values[8].length());
      this.copyrightText = 
        values[9].substring(values[9].indexOf(":") + 1, values[9].length());

      input.close();
      ins.close();
    }
    catch (IOException localIOException) {
    }
  }
}
