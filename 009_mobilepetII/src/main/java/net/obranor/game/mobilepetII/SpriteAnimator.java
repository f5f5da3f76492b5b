/*
 * Runs frame-sequence animation on a Sprite through three of its fields: altIndex is the position
 * in the sequence (-1 means idle), tryData is the latched frame order, and counter is a draw
 * count. A sequence goes startAnimation, then drawAnimation and advanceFrame for each step, until
 * advanceFrame returns true and the sprite is idle again.
 */
package net.obranor.game.mobilepetII;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.obranor.game.mobilepetII.entity.sprite.Sprite;

public final class SpriteAnimator {

	private SpriteAnimator() {}

	public static final byte[] frameOrder = new byte[]{(byte)0, (byte)1, (byte)2};
	public static final byte[] reverseFrameOrder = new byte[]{(byte)0, (byte)1};

	public static void resetAnimation(Sprite sprite) {
		sprite.altIndex = -1;
		if (sprite.tryData!= null) {
			sprite.tryData = null;
		}

		sprite.counter = 0;
		clearAnimFlags(sprite);
	}

	public static void restartAnimation(Sprite sprite) {
		sprite.altIndex = -1;
		if (sprite.tryData != null) {
			sprite.tryData = null;
		}

		sprite.counter = 0;
		clearAnimFlags(sprite);
	}

	private static void clearAnimFlags(Sprite sprite) {
		sprite.gate = false;
		sprite.active = false;
		sprite.interactable = false;
	}

	// Starts a sequence at its first frame; the order is latched here so advanceFrame can run
	// before the first draw.
	public static void startAnimation(Sprite sprite) {
		sprite.altIndex = 0;
		if (sprite.tryData == null) {
			sprite.tryData = frameOrder;
		}
	}

	public static void drawAnimation(Sprite sprite, Graphics graphics, Image[] imageArray,
										int x, int y, byte[] order, int speed, int offset) {
		sprite.counter = speed;
		if (sprite.tryData== null) {
			sprite.tryData = order;
		}

		// The order is latched above even for an idle sprite, so a later startAnimation keeps that
		// order instead of frameOrder.
		if (sprite.altIndex < 0) {
			return;
		}

		// altIndex does not change inside the loop, so the same frame is drawn speed times at one
		// spot and counter ends at 0. A speed of 0 or less draws nothing.
		while (sprite.counter > 0 && sprite.altIndex >= 0) {
			--sprite.counter;
			graphics.drawImage(imageArray[sprite.tryData[sprite.altIndex]], x, y, offset);
		}
	}

	public static boolean advanceFrame(Sprite sprite) {
		// With frameOrder (length 3), advancing from index 0 returns false at 1 and 2, then true
		// at 3 and resets the sprite. tryData must be non-null here or the length read throws.
		++sprite.altIndex;
		System.out.println("me.animate_currentFrames.length length is " + sprite.tryData.length);
		if (sprite.altIndex == sprite.tryData.length) {
			System.out.println("end........................***************");
			sprite.altIndex = -1;
			sprite.tryData = null;
			return true;
		} else {
			return false;
		}
	}

	public static void noOp() {}

}
