/*
 * Models one animated bat that moves from a random start point toward a fixed target while its
 * energy drains. paint stores the time in now and draws a frame picked by energy band. update
 * reads that same now to decide when to drain energy and move, so update only advances after paint
 * has run. Once energy reaches zero, drawing marks the bat dead and both methods stop doing
 * anything.
 */
package net.obranor.game.odysseus;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.obranor.geo.FixedMath;
import net.obranor.geo.GeoPoint;

public class Monster {
    public final static byte stateAlive = 0;
    public final static byte stateDead = 1;

    public final static int rotate90 = 90;
    public final static int rotate180 = 180;
    public final static int rotate270 = 270;
    public final static int rotate0 = 0;

    public final static int flipHorizontal = 8192;
    public final static int flipVertical = 16384;

    /**
     * Time of the latest paint; both timers measure elapsed time against this value, not against
     * the clock.
     */
    private long now;

    /**
     * Zero means the frame timer is not running; the same holds for stateTimerStart.
     */
    private long frameTimerStart;

    private int frame;
    private long stateTimerStart;
    private int energy = 90;
    private byte state; //0 初始状态，1死亡

    private GeoPoint body;
    private GeoPoint target;
    private long stateInterval;

    private Random random=new Random();
    
    public Monster() {
        body = new GeoPoint(0,150);
        target=new GeoPoint(88,50);
        frameTimerStart = 0;
        stateTimerStart = 0;
        now = 0;

        frame = 0;
        state = stateAlive;
        stateInterval = 250;
        random.setSeed(this.hashCode());
        // x is normally 0..99 and y is 149..208; energy ends in 81..99 because nextInt()%10 can be
        // negative.
        int x=Math.abs(random.nextInt())%100;
        int y=208-Math.abs(random.nextInt())%60;
        energy+=random.nextInt()%10;
        body.setLatitude(x);
        body.setLongitude(y);
    }
    
    public void update()
    {
        if (state == stateDead)
            return;
        if (isStateTimerDue(stateInterval)) {
            // Energy drains even after the target is reached, because the arrival check comes
            // after it; at 5 per interval, a bat starting at 90 dies after about 18 intervals.
            energy -= 5;
            // Stop moving once the target has been reached
            if(Math.abs(body.getLatitude()-target.getLatitude())<3&&Math.abs(body.getLongitude()-target.getLongitude())<3)
            	return;
            body=FixedMath.offsetPoint(body,target,FixedMath.toFixed(5L));
        }
    }

    private void setFrameAfterDelay(long delay, int nextframe) {
        if (isFrameTimerDue(delay)) {
            frameTimerStart = 0;
            frame = nextframe;
        }
    }

    public void paint(Graphics g) {
    	now=System.currentTimeMillis();
        if (state == stateAlive) {
            drawCurrentFrame(g);
        }
    }

    private void drawCurrentFrame(Graphics g) {
        int offset;

        // Each energy level has its own set of three animation frames
        if (energy > 60) {
            offset = 0;
        } else if (energy > 30) {
            // For example, energy 45 selects images 3..5, so batImages needs at least nine
            // entries.
            offset = 3;
        } else if (energy > 0) {
            offset = 6;
        } else {
            state = stateDead;
            return;
        }
        switch (frame) {
        case 0:
            // Each case moves frame on after stateInterval, cycling 0, 1, 2 and back to 0.
            this.setFrameAfterDelay(stateInterval, 1);
            drawSprite(g, GameCanvas.batImages[offset], this.body.getLatitude(),  this.body.getLongitude(), rotate0);
            break;
        case 1:
            this.setFrameAfterDelay(stateInterval, 2);
            drawSprite(g, GameCanvas.batImages[offset+1], this.body.getLatitude(),  this.body.getLongitude(), rotate0);
            break;
        case 2:
            this.setFrameAfterDelay(stateInterval, 0);
            drawSprite(g, GameCanvas.batImages[offset+2], this.body.getLatitude(),  this.body.getLongitude(), rotate0);
            break;
        default:
            break;
        }
    }

    private void drawSprite(Graphics g, Image img, int x, int y, int transform) {
        switch (transform) {
        default:
        	// Anchors the image so that (x, y) is its bottom centre.
        	g.drawImage(img, x - img.getWidth() / 2, y
                        - img.getHeight(), Graphics.LEFT | Graphics.TOP);
            break;
        case flipHorizontal:
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            dg.drawImage(img, x - img.getWidth() / 2, y
                    - img.getHeight(), Graphics.LEFT | Graphics.TOP,
                    DirectGraphics.FLIP_HORIZONTAL);
            break;
        }
    }

    public byte getState() {
        return state;
    }

    private boolean isStateTimerDue(long interval) {
        if (stateTimerStart == 0) {
            // The first call stores the real clock, but the comparison uses now from the last
            // paint; for example, start 1000 and now 1251 with interval 250 returns true and
            // clears the start for the next round.
            stateTimerStart = System.currentTimeMillis();
        }
        if (now - stateTimerStart > interval) {
            stateTimerStart = 0;
            return true;
        }
        return false;
    }

    private boolean isFrameTimerDue(long interval) {
        if (frameTimerStart == 0) {
            frameTimerStart = System.currentTimeMillis();
        }
        if (now - frameTimerStart > interval) {
            frameTimerStart = 0;
            return true;
        }
        return false;
    }
}
