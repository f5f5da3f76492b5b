/*
 * SoundManager is a static pool of media players, filled in load order and played by slot index,
 * with at most one started at a time under normal use. allocate must run before load and play.
 * Errors are printed, and load and stop also put them into GameCanvas.errorText.
 */
package net.obranor.game.actor;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import net.obranor.game.odysseus.GameCanvas;

public class SoundManager {

  /** 音频文件格式 */
  public static final String MIDI_MIME = "audio/midi";
  public static final String WAV_MIME = "audio/X-wav";
  /**
   * Null until allocate; play does nothing while it is null or empty.
   */
  private static Player[] players = null;
  /**
   * The slot the next load fills: 0, 1, 2 and so on.
   */
  private static int nextSlot = 0;
  /**
   * While false, play returns at once; stop still works.
   */
  public static boolean enabled = true;
  /**
   * -1 means nothing has been played yet.
   */
  private static int currentSlot = -1;

  public SoundManager() {

  }

  /**
   * 初始化内存中的声音播放器
   * @param count 播放器数量
   */
  public static void allocate(int count) {
    // Every slot starts null until load fills it.
    players = new Player[count];
  }

  /**
   * 开始播放一段声音
   * @param id 播放器序号
   * @param loop 循环次数
   */
  public static void play(int id, int loop) {
    if (enabled == false || players == null || players.length == 0)
      return;
    try {
      // A current player that has stopped is replaced by starting id without stopping the others;
      // this also restarts id itself after stop.
      if (currentSlot != -1 && // 当前有一段音乐在播放
          players[id] != null && // 被挑选的音乐合理
          players[currentSlot] != null && // 当前播放中的音乐合理
          players[currentSlot].getState() != Player.STARTED // 当前音乐未在播放
      ) {
        players[id].setLoopCount(loop);
        players[id].realize();
        players[id].start();
        currentSlot = id;
      } else if (currentSlot != id && players[id] != null) {
        for (int i = 0; i < players.length; i++) {
          if (players[i] != null)
            players[i].stop();
        }
        players[id].setLoopCount(loop);
        players[id].realize();
        players[id].start();
        currentSlot = id;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * 加载一段声音文件
   * @param stream 声音数据
   * @param mime 音频格式
   */
  public static void load(InputStream stream, String mime) {
    try {
      // The index is taken before createPlayer runs, so a failed load still uses up its slot and
      // leaves it null.
      players[nextSlot++] = Manager.createPlayer(stream, mime);
    } catch (Exception e) {
      GameCanvas.errorText = e.toString();
      e.printStackTrace();
    }
  }

  /**
   * Only the current player is stopped. currentSlot is kept, so the next play takes the first
   * branch.
   */
  public static void stop() {
    if (currentSlot < 0 || currentSlot >= SoundManager.players.length)
      return;

    try {
      if (SoundManager.players[SoundManager.currentSlot] != null
          && SoundManager.players[SoundManager.currentSlot].getState() == Player.STARTED) {
        SoundManager.players[SoundManager.currentSlot].stop();
      }
    } catch (Exception e) {
      GameCanvas.errorText = "SoundManager:2:" + e.toString();
      e.printStackTrace();
    }
  }
}
