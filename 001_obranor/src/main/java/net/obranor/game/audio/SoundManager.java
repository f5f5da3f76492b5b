/*
 * Plays one sound at a time from a fixed-size table of JSR-135 players held in static state. init
 * sizes the table and resets state, loadPlayer fills slots in call order, and play, pause and
 * rewind act on the slot in currentIndex. playMode tells play whether to seek to 0 or resume, and
 * cacheMode decides whether stopped players are deallocated and their position kept in
 * savedMediaTime.
 */
package net.obranor.game.audio;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class SoundManager {
    public static boolean enabled;
    /**
     * Starts at 1 (caching) until init; the code compares it with MODE_PLAYING, whose value 0 here
     * means no cache.
     */
    private static byte cacheMode;// 缓存策略 0：不缓存，1：缓存

    public static final byte STATUS_PLAYING = 0;// 播放状态（播放中）
    public static final byte CACHE_ENABLED = 1;// 缓存策略（缓存）

    //播放模式
    public static final byte MODE_PLAYING = 0;// 播放状态（播放中）
    public static final byte MODE_RESUME = 1;// 播放状态（暂停后恢复）
    public static final byte MODE_RESTART = 2;// 播放状态（停止或从头开始播放）

    public static final String MIME_MIDI = "audio/midi";
    public static final String MIME_WAV = "audio/X-wav";
    public static final String MIME_AMR = "audio/amr";

    /**
     * pause sets MODE_RESUME, rewind and init set MODE_RESTART, and play sets MODE_PLAYING; play
     * seeks to 0 only under MODE_RESTART.
     */
    private static byte playMode = MODE_RESTART;
    private static long savedMediaTime;
    private static Player[] players = null;
    private static int nextIndex = 0;
    /**
     * Stays -1 until the first play after init.
     */
    private static int currentIndex = -1;

    static {
        cacheMode = MODE_RESUME;
        enabled = true;
        savedMediaTime = 0;
    }

    /**
     * 初始化声音管理器
     *
     * @param totalNumber 总数
     * @param cacheMode   缓存策略 0：不缓存，1：缓存
     */
    public static void init(int totalNumber, byte cacheMode) {
        nextIndex = 0;
        currentIndex = -1;
        playMode = MODE_RESTART;
        savedMediaTime = 0;
        players = new Player[totalNumber];
        SoundManager.cacheMode = cacheMode;
    }

    /**
     * Does nothing when disabled or before init; a bad index lands in the catch.
     */
    public static void play(int index, int looping) {// 播放指定索引的声音
        if (!enabled || players == null || players.length == 0) {
            return;
        }
        try {
            // The current player exists but is stopped, as when resuming after pause. If index is
            // current and that player is still STARTED, neither branch runs. For example, with
            // caching, play(0), pause(), play(0) gives no deallocate and no seek, so start
            // continues from the stop point.
            if (currentIndex != -1 && players[index] != null && players[currentIndex] != null && players[currentIndex].getState() != Player.STARTED) {
                players[index].setLoopCount(looping);
                //释放当前播放器占用的资源
                if (cacheMode == MODE_PLAYING) {
                    players[currentIndex].deallocate();
                }

                if (players[index].getState() == Player.UNREALIZED) {
                    players[index].realize();
                }
                if (players[index].getState() == Player.REALIZED) {
                    players[index].prefetch();
                }
                // After a sound ends on its own, playMode is still MODE_PLAYING, so neither seek
                // runs.
                if (playMode == MODE_RESTART) {
                    players[index].setMediaTime(0);
                } else if (playMode == MODE_RESUME) {
                    if (cacheMode == MODE_PLAYING) {
                        players[index].setMediaTime(savedMediaTime);
                    }
                }
                if (players[index].getState() == Player.PREFETCHED) {
                    players[index].start();
                }
                playMode = MODE_PLAYING;
                currentIndex = index;
            }
            else if (currentIndex != index && players[index] != null) {
                // Other running players are stopped so only the target is heard.
                for (int j = 0; j < players.length; j++) {
                    if (index != j && players[j] != null) {
                        if (players[j].getState() == Player.STARTED) {
                            players[j].stop();
                        }
                    }
                }
                players[index].setLoopCount(looping);
                if (players[index].getState() == Player.UNREALIZED) {
                    players[index].realize();
                }
                if (players[index].getState() == Player.REALIZED) {
                    players[index].prefetch();
                }
                if (playMode == MODE_RESTART) {
                    players[index].setMediaTime(0);
                } else if (playMode == MODE_RESUME) {
                    if (cacheMode == MODE_PLAYING) {
                        players[index].setMediaTime(savedMediaTime);
                    }
                }
                if (players[index].getState() == Player.PREFETCHED) {
                    players[index].start();
                }
                playMode = MODE_PLAYING;
                currentIndex = index;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A failed createPlayer leaves its slot null but still uses up the index, so later sounds keep
     * their call-order positions.
     */
    public static void loadPlayer(InputStream in, String contentType) {
        if (players == null) {
            throw new IllegalStateException("you must call method init before you call method setSounds");
        }
        try {
            players[nextIndex++] = Manager.createPlayer(in, contentType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The table keeps its size with null slots, so later play calls do nothing; init must have
     * run, since the loop reads players.length.
     */
    public static void release() {
        // Stops the current sound, then closes every loaded player.
        rewind();
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                players[i].close();
                players[i] = null;
            }
        }
    }

    /**
     * playMode is set before the seek, so even if the seek fails and the MediaException is
     * dropped, the next play seeks to 0.
     */
    public static void rewind() {//停止播放
        try {
            stopCurrent();
            playMode = MODE_RESTART;
            if (currentIndex >= 0 && players[currentIndex] != null) players[currentIndex].setMediaTime(0);
        } catch (MediaException ex) {
        }
    }

    /**
     * The position is saved only without caching, for play to restore with setMediaTime.
     */
    public static void pause() {// 保存停止点
        if (cacheMode == MODE_PLAYING && currentIndex >= 0) {
            savedMediaTime = getMediaTime();
        }
        stopCurrent();
        playMode = MODE_RESUME;
    }

    private static void stopCurrent() {
        if (players == null) {
            return;
        }
        if (currentIndex < 0 || currentIndex >= players.length) {
            return;
        }
        try {
            if (players[currentIndex] != null && players[currentIndex].getState() == Player.STARTED) {
                players[currentIndex].stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when the current player is STARTED and 2 otherwise, including before any play.
     */
    public static byte getStatus() {// 取得播放器的状态
        if (currentIndex >= 0 && players[currentIndex] != null) {
            switch (players[currentIndex].getState()) {
                case Player.STARTED:
                    return STATUS_PLAYING;
            }
        }
        return MODE_RESTART;
    }

    public static byte getPlayMode() {
        return playMode;
    }

    /**
     * Needs a prior play; with currentIndex at -1 the array access throws.
     */
    public static long getMediaTime() {
        return players[currentIndex].getMediaTime();
    }

    public static long getDuration() {
        return players[currentIndex].getDuration();
    }
}
