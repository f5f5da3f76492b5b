/*
 * Runs a pet battle with static methods. setupLayout turns map loader values into arena bounds,
 * and initBattle gives a sprite its HP, defence, attack, timing and accuracy from tables indexed
 * by size and from its level (strength). Each frame, updateFrame applies damage, moves, checks
 * contact, ends engagements and counts down timers, in that order. The static back2Battle flag
 * marks an engagement in progress, and timer3 counts frames since contact, up to 120. onVictory
 * and onDefeat settle money and experience, then switch the canvas to the result state.
 */
package net.obranor.game.mobilepetII;

import java.util.Random;

public final class BattleRules {
	private static Random rnd = new Random();

	/**
	 * Both tables are indexed by size - 1. PetAT picks the timing profile in initBattle's switch,
	 * and ZT gives the starting cooldown.
	 */
	private static int PetAT[] = { 1, 2, 1, 2, 2, 1, 2, 2, 1, 2, 5 };
	private static int ZT[] = { 10, 13, 11, 10, 10, 10, 10, 10, 10, 10, 10 };

	/**
	 * performAction uses these as movement limits (startX for up, startY for down, commandY for
	 * left, commandX for right), and startX2/startY2 are the retreat point passed to aimAt.
	 */
	public static int startX;
	public static int startY;
	public static int commandY;
	public static int commandX;
	public static int startY2;
	public static int startX2;
	public static int timer_time;
	public static boolean pauseControl;
	private static boolean back2Battle;
	public static boolean battleInit;
	public static boolean battleEnd;
	public static int skillTimer;
	public static int timer3;
	public static int battleTimer;
	public static int timer2;
	/**
	 * A per-size multiplier used by the stat formulas and by the money and experience rewards.
	 */
	public static int petLV[];
	private static final byte flags[];

	static {
		timer_time = 0;
		pauseControl = false;
		back2Battle = false;
		battleEnd = false;
		skillTimer = 0;
		timer3 = 0;
		battleTimer = 0;
		timer2 = 0;
		flags = (new byte[] { 0, 0, 0 });
		petLV = (new int[] { 1, 2, 1, 2, 3, 1, 2, 3, 1, 1, 3 });
	}

	/**
	 * For example, screenX 0 and tileHeight 16 give startX 35 and startY 118.
	 */
	public static void setupLayout(MapLoader ml) {
		startX = ml.screenX * ml.tileHeight + 35;
		startY = (ml.screenX + 8) * ml.tileHeight - 10;
		commandY = ml.spriteIndex * ml.tileWidth + 20;
		commandX = (ml.spriteIndex + 8) * ml.tileWidth - 15;
		startY2 = commandY + 64;
		startX2 = startX + 64;
		pauseControl = false;
		battleInit = false;
	}

	/**
	 * Must run before updateFrame for each combatant, and size must be 1 to 11 because every
	 * per-size table has 11 entries.
	 */
	public static void initBattle(final Sprite sprite, MobilePetCanvas canvas) {

		// 戦闘HP・防御・攻撃値の設定
		sprite.cooldown = 0;
		// elseSlot holds defence and frameCount holds attack, the two values the damage formula in
		// handleCooldowns reads.
		sprite.health = MStatus(sprite);
		sprite.elseSlot = MDefence(sprite);
		sprite.frameCount = MPow(sprite);
		sprite.maxHp = sprite.health;
		sprite.enabled = false;
		if (sprite.kind == 22) {
			sprite.elseSlot += canvas.partyAttack[0];
			sprite.frameCount += canvas.partyDefense[0];
		}
		back2Battle = false;
		sprite.retreatTimer = 0;
		sprite.waitTimer = 0;
		sprite.counter = 0;
		sprite.transitioning = false;
		sprite.tick = 0;
		sprite.attackLazy = PetAT[sprite.size - 1];
		sprite.cooldown = ZT[sprite.size - 1];
		System.out.println((new StringBuffer()).append("attack_lazy is ")
				.append(sprite.attackLazy).toString());
		switch (sprite.attackLazy) {

		case 1: // '\001'
			sprite.moveDelay = 1;
			sprite.accuracy = 100;
			sprite.attackRate = 3;
			break;

		case 2: // '\002'
			sprite.moveDelay = 20;
			sprite.accuracy = 85;
			sprite.attackRate = 15;
			break;

		case 3: // '\003'
			sprite.moveDelay = 40;
			sprite.accuracy = 70;
			sprite.attackRate = 50;
			break;

		case 4: // '\004'
			sprite.moveDelay = 50;
			sprite.accuracy = 60;
			sprite.attackRate = 70;
			break;

		case 5: // '\005'
			sprite.moveDelay = 80;
			sprite.accuracy = 50;
			sprite.attackRate = 85;
			break;
		}

		// level-based random adjustment of delay, accuracy and cooldown
		int k = sprite.strength;
		// Strength 4 or below keeps the base profile. For strength 10 the roll is (20..69)/10, so
		// 2 to 6; a roll of 3 adds 3 to moveDelay, takes 6 from accuracy and takes 1 from
		// cooldown.
		if (k > 4) {
			if (k > 4 && k <= 8) {
				int l = (((Math.abs(rnd.nextInt() % 30) + 5) / k));
				sprite.moveDelay += l;
				sprite.accuracy -= l;
				sprite.cooldown -= l / 2;
			} else if (k > 8 && k <= 12) {
				int i1 = (((Math.abs(rnd.nextInt() % 50) + 20) / k));
				sprite.moveDelay += i1;
				sprite.accuracy -= i1 * 2;
				sprite.cooldown -= i1 / 2;
			} else if (k > 12 && k <= 16) {
				int j1 = (((Math.abs(rnd.nextInt() % 70) + 35) / k));
				sprite.moveDelay += j1 * 2;
				sprite.accuracy -= j1 * 3;
				sprite.cooldown -= j1 / 2;
			} else if (k > 16) {
				int k1 = (((Math.abs(rnd.nextInt() % 80) + 50) / k));
				sprite.moveDelay += k1 * 3;
				sprite.accuracy -= k1 * 4;
				sprite.cooldown -= k1 / 2;
			}
		}

	
		// baseCooldown is restored when an engagement ends and is floored at 5, even when the
		// randomized cooldown itself fell lower.
		sprite.baseCooldown = sprite.cooldown;
		if (sprite.baseCooldown < 5) {
			sprite.baseCooldown = 5;
		}
		
	}

	/**
	 * Does nothing while either side is transitioning or this sprite is inactive.
	 */
	public static void handleCooldowns(Sprite sprite) {
		if (isTransitioning(sprite) || isInactive(sprite)) {
			return;
		}
		if (sprite.enabled == true) {
			// apply pending damage, at least 5
			int dmg;
			// Damage is 5 × (own frameCount − target elseSlot), capped to at most −5. For example,
			// 31 against 40 gives −45, and 50 against 40 becomes −5.
			dmg = (-sprite.target.elseSlot + sprite.frameCount) * 5;
			if (dmg > -5) { dmg = -5; }
			sprite.health += dmg;
			if (sprite.health <= 0) {
				sprite.health = 0;
			}
			sprite.enabled = false;
		}
		// Chases only when every timer is idle; otherwise a running retreatTimer steers back
		// toward the retreat point.
		if (sprite.cooldown == 0 && sprite.waitTimer == 0 && sprite.retreatTimer == 0) {
			sprite.chaseTarget(sprite.target, 15);
		} else if (sprite.retreatTimer > 0) {
			sprite.aimAt(startY2, startX2, 5);
		}
	}

	private static boolean rollHit(Sprite sprite) {
		// The roll i falls in 0..99, so accuracy 85 hits 85% of the time; accuracy 0 or lower
		// never hits, and 100 or higher always hits.
		int i = Math.abs(rnd.nextInt() % 100);
		if (i + 1 <= sprite.accuracy) {
			return true;
		} else {
			return false;
		}
	}

	public static void performAction(final Sprite sprite) {
		if (isTransitioning(sprite) || isInactive(sprite)) {
			return;
		}
		// Moves only after moveDelay has counted down to zero; direction values other than 0 to 3
		// leave the sprite in place.
		if (sprite.moveDelay == 0) {
			switch (sprite.direction) {

			default:
				break;

			case 0: // '\0'
				sprite.moveUp(startX);
				break;

			case 1: // '\001'
				sprite.moveDown(startY);
				break;

			case 2: // '\002'
				sprite.moveLeft(commandY);
				break;

			case 3: // '\003'
				sprite.moveRight(commandX);
				break;
			}
		}

	}

	public static void tickTimers(final Sprite sprite) {
		// For kind 22, tick rises once every 4 counter steps and stops at 21, which it reaches on
		// frame 84.
		if (sprite.kind == 22) {
			if (sprite.tick < 21) {
				sprite.counter++;
			}
			if (sprite.counter % 4 == 0 && sprite.tick < 21) {
				sprite.tick++;
			}
		}
		if (sprite.moveDelay > 0) {
			sprite.moveDelay--;
		}

		if (sprite.cooldown > 0) {
			sprite.cooldown--;
		}
		if (sprite.waitTimer > 0) {
			sprite.waitTimer--;
		}
		if (sprite.retreatTimer > 0) {
			sprite.retreatTimer--;
		}
		// timer3 stops at 120; endEngagement waits for values above 110.
		if (timer3 < 120) {
			timer3++;
			return;
		}

	}

	/**
	 * Widens each sprite's box by its margin (i for itself, j for the target) and returns false
	 * only when the boxes are separated on x or on y, so touching edges count as contact.
	 */
	public static boolean isInRange(final Sprite sprite, final int i,
			final int j) {
		int k = sprite.x
				- Sprite.HALF_WIDTHS[sprite.size - 1] - i;
		int l = sprite.x
				+ Sprite.HALF_WIDTHS[sprite.size - 1] + i;
		int i1 = sprite.y
				- Sprite.HALF_HEIGHTS[sprite.size - 1] - i;
		int j1 = sprite.y
				+ Sprite.HALF_HEIGHTS[sprite.size - 1] + i;
		int k1 = sprite.target.x
				- Sprite.HALF_WIDTHS[sprite.target.size - 1] - j;
		int l1 = sprite.target.x
				+ Sprite.HALF_WIDTHS[sprite.target.size - 1] + j;
		int i2 = sprite.target.y
				- Sprite.HALF_HEIGHTS[sprite.target.size - 1] - j;
		int j2 = sprite.target.y
				+ Sprite.HALF_HEIGHTS[sprite.target.size - 1] + j;
		boolean flag = true;
		if (k > l1 && l > k1) {
			flag = false;
		}
		if (k < l1 && l < k1) {
			flag = false;
		}
		if (i1 > j2 && j1 > i2) {
			flag = false;
		}
		if (i1 < j2 && j1 < i2) {
			flag = false;
		}
		return flag;
	}

	public static void checkEngagement(final Sprite sprite) {
		final boolean flag = isInRange(sprite, 3, 3);
		// While an engagement is already open, nothing new is rolled.
		if (back2Battle) {
			back2Battle = true;

		} else if (flag) {
			// On first contact, timer3 restarts, both sides close in on each other, and each side
			// rolls its own accuracy. A hit sets the opponent's enabled flag, and handleCooldowns
			// turns that into damage on a later call for that sprite.
			back2Battle = true;
			timer3 = 0;
			if (sprite.target.moveDelay != 0) {
				sprite.target.moveDelay = 0;
			}
			sprite.advance(1, true);
			sprite.target.advance(1, true);
			sprite.chaseTarget(sprite.target, 2);
			sprite.target.chaseTarget(sprite, 2);
			if (rollHit(sprite)) {
				sprite.target.enabled = true;
			}
			if (rollHit(sprite.target)) {
				sprite.enabled = true;
			}
		}
	}

	public static void endEngagement(final Sprite sprite) {
		// If either side is transitioning, the engagement is held until timer3 passes 110.
		// Otherwise it ends at once, turning this sprite randomly when fewer than 111 frames have
		// passed. Resetting both cooldowns to base keeps the pair from chasing again straight
		// away.
		if (back2Battle) {
			if (sprite.transitioning || sprite.target.transitioning) {
				if (timer3 > 110) {

					back2Battle = false;
					sprite.startAnimation();
					sprite.target.startAnimation();
					if (timer3 > 110) {

						sprite.chooseDirection(true, rnd);
					} else {
						sprite.turnRandomly(rnd);
					}
					sprite.target.chooseDirection(true, rnd);
					sprite.cooldown = sprite.baseCooldown;
					sprite.target.cooldown = sprite.target.baseCooldown;
					return;
				}
			} else {
				back2Battle = false;
				sprite.startAnimation();
				sprite.target.startAnimation();
				if (timer3 > 110) {

					sprite.chooseDirection(true, rnd);
				} else {
					sprite.turnRandomly(rnd);
				}
				sprite.target.chooseDirection(true, rnd);
				sprite.cooldown = sprite.baseCooldown;
				sprite.target.cooldown = sprite.target.baseCooldown;
				return;
			}
		} else {
			if (sprite.cooldown == 0 && sprite.waitTimer == 0 && sprite.retreatTimer == 0) {
				return;
			}
			return;
		}
	}

	public static void addSkillCharge() {
		// Adds 6 charges only during battleInit, and only when skillTimer is 0 or less.
		if (battleInit && skillTimer < 1) {
			skillTimer += 6;
		}
	}

	public static void updateFrame(final Sprite sprite, final MapLoader dearIn) {

		// The frame is skipped while battleEnd or battleInit is set. Timers are counted down last,
		// so a cooldown that reaches zero acts on the next frame.
		if (battleEnd || battleInit) {
			return;

		}

		handleCooldowns(sprite);
		performAction(sprite);
		checkEngagement(sprite);
		endEngagement(sprite);
		tickTimers(sprite);


	}

	private static boolean isTransitioning(final Sprite sprite) {
		return sprite.transitioning || sprite.target.transitioning;
	}

	private static boolean isInactive(final Sprite sprite) {
		return sprite.inactive;
	}

	/**
	 * Base from the table, plus a per-level step, plus petLV × strength. For size 2 and strength
	 * 3, HP is 200 + 40 + 6 = 246.
	 */
	public static int MStatus(final Sprite sprite) {
		return Lv_HP[sprite.size - 1] + 20 * (sprite.strength - 1)
				+ petLV[sprite.size - 1] * sprite.strength;
	}

	public static int MDefence(final Sprite sprite) {
		return Lv_DF[sprite.size - 1] + 3 * (sprite.strength - 1)
				+ petLV[sprite.size - 1] * sprite.strength;
	}

	public static int MPow(final Sprite sprite) {
		return Lv_AT[sprite.size - 1] + 2 * (sprite.strength - 1)
				+ petLV[sprite.size - 1] * sprite.strength;
	}

	/**
	 * Restores a fifth of maxHp, rounded down, without going past maxHp; maxHp 49 gives +9.
	 */
	public static void regenHp(final Sprite sprite) {
		sprite.health += sprite.maxHp / 5;
		if (sprite.health > sprite.maxHp) {
			sprite.health = sprite.maxHp;
		}
	}

	/**
	 * Returns the percentage of full HP lost, using MStatus rather than maxHp. For MStatus 49 and
	 * health 20 it gives 100 − 40 = 60.
	 */
	public static int hpPercent(final Sprite sprite, final Sprite opponent) {
		final int j = MStatus(sprite);
		return 100 - 100 * sprite.health / j;
	}


	/**
	 * Per-size base HP, defence and attack, indexed by size - 1.
	 */
	public static final int Lv_HP[] = { 48, 200, 80, 250, 500, 150, 300, 500,
			60, 150, 500 };
	public static final byte Lv_DF[] = { 30, 30, 20, 35, 40, 25, 35, 50, 15,
			35, 55 };
	public static final byte Lv_AT[] = { 30, 30, 25, 35, 50, 20, 35, 40, 20,
			30, 35 };

	/**
	 * sprite.level holds the experience needed for the next level and sprite.lives the stored
	 * experience. Money is target strength × petLV × 20, so strength 3 with petLV 3 gives 180.
	 * Sprites at strength 21 or more gain no experience. For example, strength 1, size 1, lives
	 * 200 and bonus 260: the threshold is 400, so 60 carries over at strength 2 with a new
	 * threshold of 900.
	 */
	public static void grantExperience(final Sprite sprite, MobilePetCanvas canvas) {

		// Grant experience/gold to the player based on battle outcome

		// add money to player gold
			canvas.winScore = sprite.target.strength
					* petLV[sprite.target.size - 1] * 20;
		canvas.money += canvas.winScore;

		if (sprite.strength < 21) {
			// adjust pet level/experience if pet level is 20 or less
			// compute experience gain
				canvas.winBonus = (4 * sprite.target.strength + 1)
						* (5 + 5 * petLV[sprite.target.size - 1]);

			// compute next level experience
			sprite.level = 50
					* sprite.strength
					* (sprite.strength + 7)
					* (1 + petLV[sprite.size - 1] / 2);

			// if experience should result in advancing multiple level do below
			while (canvas.winBonus + sprite.lives - sprite.level > 0) {
				// level up
				sprite.strength++;

				// add or subtract difference from required experience from
				// experience gained
				sprite.lives = canvas.winBonus + sprite.lives
						- sprite.level;

				// bonus is used up by the level up
				canvas.winBonus = 0;

				// compute next level experience
				sprite.level = 50
						* sprite.strength
						* (sprite.strength + 7)
						* (1 + petLV[sprite.size - 1] / 2);
			}
			// gain remaining experience
			sprite.lives += canvas.winBonus;

		}

	}
	

	
	public static void onVictory(Sprite sprite, MobilePetCanvas canvas) {
		// selectedTask is 1 here and 2 in onDefeat; otherwise the two outcomes differ only in how
		// money and experience are settled.
		sprite.target.option = 200;
		grantExperience(sprite, canvas);
		canvas.collectGarbage();
		canvas.state = MobilePetCanvas.STATE_MAP;
		canvas.gameData.selectedTask = 1;
		canvas.changeState(MobilePetCanvas.STATE_RESULT);
	}
			
	public static void onDefeat(Sprite sprite, MobilePetCanvas canvas) {
			// Costs the same amount a win would pay, minus 5 (180 becomes 175), and money never
			// drops below 0.
			canvas.loseScore = sprite.target.strength
					* petLV[sprite.target.size - 1] * 20 - 5;
			canvas.money -= canvas.loseScore;
			if (canvas.money < 0) {
				canvas.money = 0;
			}
			canvas.collectGarbage();
			canvas.state = MobilePetCanvas.STATE_MAP;
			canvas.gameData.selectedTask = 2;
			canvas.changeState(MobilePetCanvas.STATE_RESULT);
			
	}


}
