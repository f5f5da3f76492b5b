/*
 * Keeps a fixed table of MMAPI players and plays one at a time. init must run first, to size the
 * table and set the release flag. loadPlayer then fills the slots in call order, so the nth sound
 * loaded gets index n-1. play moves the chosen player through realize, prefetch and start, records
 * it as current and writes a short text into status; stopCurrent stops it again. All state is
 * static, so there is one table per application.
 */
package net.obranor.game.media;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayer
{
    /**
     * Index of the slot the next loadPlayer call fills.
     */
    private static int loadedCount;
    /**
     * Index of the last player that play chose, or -1 before any play.
     */
    private static int currentIndex;
    /**
     * When 0, play's first branch deallocates the previous player before starting the new one; the
     * default is 1.
     */
    private static byte releaseAfterStop;

    public static boolean enabled;

    private static Player[] players = null;

    public static final byte PLAY_ONCE = 0;
    public static final byte PLAY_LOOP = 1;

    public static final String MIME_AMR  = "audio/amr";
    public static final String MIME_MIDI = "audio/midi";
    public static final String MIME_WAV  = "audio/X-wav";

    /**
     * Text of the form PLY:index ST:state, rewritten after each play attempt.
     */
    public static String status;

    static
   	{
   	    loadedCount = 0;
        currentIndex = -1;
        releaseAfterStop = 0x01;
        enabled = true;
        status = "";
   	}

    /**
     * Replaces the table with count empty slots.
     */
    public static void init(int count, byte autoRelease)
    {
    	players = new Player[count];
    	releaseAfterStop = autoRelease;
    }

    public static void play(int index, int loop)
    {
        if(!enabled) return;
        if (players == null || players.length == 0) return;
        
        try
        {
            // Taken when the previous player exists but is no longer started, for example after a
            // sound that plays once has ended. No other players are stopped in this branch.
            if (currentIndex != -1 && players[index] != null
                    && players[currentIndex] != null
                    && players[currentIndex].getState() != Player.STARTED)
            {
                // The loop count is set before start, because MMAPI rejects setLoopCount on a
                // started player.
                players[index].setLoopCount(loop);

                if (releaseAfterStop == 0)
                {
                    players[currentIndex].deallocate();
                }

                // Each check reads the state again, so a player already realized or prefetched
                // skips the earlier steps, and the chain ends at start.
                if (players[index].getState() == Player.UNREALIZED)
                {
                    players[index].realize();
                }

                if (players[index].getState() == Player.REALIZED)
                {
                    players[index].prefetch();
                }

                if (players[index].getState() == Player.PREFETCHED)
                {
                    players[index].start();
                }

                currentIndex = index;
                status = "PLY:" + index + " ST:" + players[index].getState();
            }
            else if (currentIndex != index && players[index] != null)
            {
                // Reached when a different index is requested while the current player may still
                // be running. Every other started player is stopped first, so only one sounds.
                // Asking for the current index while it is still started does nothing.
                for (int i = 0; i < players.length; i++)
                {
                    if (index != i && players[i] != null
                            && players[i].getState() == Player.STARTED)
                    {
                    	players[i].stop();
                    }
                }

                players[index].setLoopCount(loop);

                if (players[index].getState() == Player.UNREALIZED)
                {
                    players[index].realize();
                }

                if (players[index].getState() == Player.REALIZED)
                {
                    players[index].prefetch();
                }

                if (players[index].getState() == Player.PREFETCHED)
                {
                    players[index].start();
                }

                currentIndex = index;
                status = "PLY:" + index + " ST:" + players[index].getState();
            }
        }
        catch (Exception e)
        {
            // Status is also written on failure, so the last state of the requested player stays
            // visible.
            status = "PLY:" + index + " ST:" + players[index].getState();
            e.printStackTrace();
        }
    }

    public static void loadPlayer(InputStream is, String type)
    {
        // Slots are filled into the table that init created, so init has to come first.
        if (players == null) throw new IllegalStateException("you must call method init before you call method setSounds");

        try
        {
            // Only creates the player; play realizes it later. A failure is printed and leaves the
            // slot null, but the slot index is still used up.
            players[loadedCount++] = Manager.createPlayer(is, type);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public static void stopCurrent()
    {
        // Returns at once before the first play, when currentIndex is -1.
        if (currentIndex < 0 || currentIndex >= players.length) return;

        try
        {
            if (players[currentIndex] != null
                    && players[currentIndex].getState() == Player.STARTED)
            {
            	players[currentIndex].stop();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


}
