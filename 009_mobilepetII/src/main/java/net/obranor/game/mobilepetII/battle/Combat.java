/*
 * Runs a two-sprite pet battle inside a tile-map arena. Combat state lives in static fields and on
 * the Sprite objects, and each sprite reaches its opponent through partner. initBounds derives the
 * arena walls from the map, and initTurn loads a sprite's health, hit stats, timers and magic
 * charges from per-size tables scaled by rate. runRound then advances one sprite by one tick:
 * damage and facing, movement, contact, wall bounce, turn resolution and timer decay. Contact
 * starts a turn shared through turnActive, and a landed hit marks the opponent jumping so its next
 * processAttack subtracts damage. winBattle and loseBattle settle money and experience on the
 * GameScreen and switch its state.
 */
package net.obranor.game.mobilepetII.battle;

import java.util.Random;

import net.obranor.game.mobilepetII.GameData;
import net.obranor.game.mobilepetII.entity.sprite.Sprite;
import net.obranor.game.mobilepetII.map.TileMap;
import net.obranor.game.mobilepetII.screen.GameScreen;
import net.obranor.game.mobilepetII.text.GameState;

public final class Combat {
    /**
     * One generator serves every roll; Math.abs(nextInt() % n) yields 0..n-1 throughout.
     */
    private static Random random = new Random();
    /**
     * Arena walls set by initBounds: baseAttack is the top y, baseDefense the bottom y, baseSpeed
     * the left x and baseHealth the right x; performAction passes each as the limit for moves in
     * that direction.
     */
    public static int baseAttack, baseDefense, baseSpeed, baseHealth;
    /**
     * A point 88 pixels right of and below the top-left wall corner, which processAttack steers
     * toward while tickCount runs.
     */
    public static int attackCooldown, skillCooldown;
    /**
     * Each per-size table has 11 entries read at sizeIndex - 1, so sizeIndex must be 1..11; this
     * one becomes visitCount and picks initTurn's hit, magic and cooldown preset.
     */
    private static int[] attackLevels = {
            01,
            02,
            01,
            02,
            02,
            01,
            02,
            02,
            01,
            02,
            05
    };
    /**
     * Effect applied by applyEffect; 0 stops the magic meter from charging in tickTimers and makes
     * tryMagic refuse.
     */
    private static int[] attackEffects = {
            0,
            0,
            2,
            0,
            2,
            0,
            0,
            2,
            2,
            0,
            0
    };
    /**
     * Starting magic charges, copied into index; each successful tryMagic uses one and casting
     * stops at zero.
     */
    private static int[] attackDelays = {
            0,
            0,
            1,
            0,
            2,
            1,
            1,
            2,
            1,
            0,
            3
    };
    /**
     * Ticks of nextIndex per step of the weight meter in tickTimers; with 10, weight reaches its
     * cap of 33 after 330 ticks.
     */
    private static int[] attackIntervals = {
            6,
            11,
            11,
            10,
            10,
            10,
            10,
            10,
            10,
            10,
            10
    };
    /**
     * Initial delay before a sprite acts; also the base for accum, the delay restored after every
     * turn.
     */
    private static int[] attackCosts = {
            30,
            23,
            28,
            20,
            18,
            27,
            24,
            19,
            27,
            23,
            15
    };
    /**
     * Base maximum health before maxHealthOf adds rate and power.
     */
    public static final int[] levelHealth = {
            60,
            200,
            80,
            250,
            500,
            150,
            300,
            500,
            60,
            150,
            500
    };
    /**
     * Base critical stat for criticalRateOf; a hit's damage grows with the attacker's value.
     */
    public static final byte[] levelCritRates = {
            20,
            30,
            20,
            35,
            40,
            25,
            35,
            50,
            15,
            35,
            55
    };
    /**
     * Base dodge stat for dodgeRateOf; it offsets incoming critical damage in applyRecoil.
     */
    public static final byte[] levelDodgeRates = {
            20,
            30,
            25,
            35,
            50,
            20,
            35,
            40,
            20,
            30,
            35
    };
    /**
     * Power multiplier added per rate in all three stat formulas and used in money and experience
     * rewards.
     */
    public static int[] unitPower = {
            01,
            02,
            01,
            02,
            03,
            01,
            02,
            03,
            01,
            01,
            03
    };

    /**
     * Set from first contact until resolveTurn ends the exchange; shared by both sprites, so while
     * it is set engage starts no new contact and resolveTurn tries no magic.
     */
    private static boolean turnActive = false;
    public static boolean playerBusy = false;

    /**
     * Offsets handed with the hit count to setSequence when a hit lands.
     */
    private static final byte[] hitOffsets = {
            0,
            0,
            1,
            1,
            3,
            3,
            4,
            4
    };
    /**
     * While set, runRound does nothing and countDown refills roundTimer.
     */
    public static boolean fightEnded = false;
    /**
     * Set by an effect-1 magic; also halts runRound.
     */
    public static boolean battleOver = false;


    public static int roundTimer = 0;
    public static int rewardFlag = 0;
    public static int bonusTimer = 0;
    /**
     * Ticks since the last contact, held at 120; above 110 resolveTurn ends the turn regardless.
     */
    public static int elapsedTicks = 0;
    public static int experienceGained = 0;

    /**
     * Must run before any round, since the moves and facing read these values. Example: firstRow 2
     * with tileHeight 16 gives top 2*16+45 = 77 and bottom 15*16-10 = 230.
     */
    public static void initBounds(TileMap map) {
        baseAttack = (map.firstRow) * map.tileHeight + 45;
        baseDefense = (map.firstRow + 13) * map.tileHeight - 10;
        baseSpeed = (map.firstCol) * map.tileWidth + 20;
        baseHealth = (map.firstCol + 11) * map.tileWidth - 15;
        attackCooldown = baseSpeed + 88;
        skillCooldown = baseAttack + 88;
        playerBusy = false;
        fightEnded = false;
    }

    /**
     * Resets one sprite for battle: priority is current health and maxPriority its ceiling,
     * jumpCount holds the critical stat and extra the dodge, then timers and magic state come from
     * the size tables.
     */
    public static void initTurn(Sprite a, GameScreen pc) {

        a.delay = 0;

        a.priority = maxHealthOf(a);
        a.jumpCount = criticalRateOf(a);
        a.extra = dodgeRateOf(a);

        a.maxPriority = a.priority;

        a.jumping = false;
        // Type 22 gains critical and dodge from the GameScreen's bonus arrays; its health is not
        // raised.
        if (a.type == 22) {

            a.jumpCount += pc.addStat[0];
            a.extra += pc.itemBytes[0];

        }
        a.gate = false;
        turnActive = false;
        a.tickCount = 0;
        a.queued = 0;
        a.nextIndex = 0;
        a.transitioning = false;
        // index holds magic charges; weight and nextIndex form the charge meter that tickTimers
        // fills.
        a.index = attackDelays[a.sizeIndex - 1];
        a.weight = 0;
        a.visitCount = attackLevels[a.sizeIndex - 1];
        a.delay = attackCosts[a.sizeIndex - 1];
        System.out.println("attack_lazy is " + (a.visitCount));
        // Preset by attack level: cooldown is ticks before the first move, alpha the hit percent
        // rollHit tests, angle the magic percent tryMagic tests; other levels keep earlier values.
        switch (a.visitCount) {
            case 1: {
                a.cooldown = 1;
                a.alpha = 100;
                a.angle = 3;
                break;
            }
            case 2: {
                a.cooldown = 20;
                a.alpha = 85;
                a.angle = 15;
                break;
            }
            case 3: {
                a.cooldown = 40;
                a.alpha = 70;
                a.angle = 50;
                break;
            }
            case 4: {
                a.cooldown = 50;
                a.alpha = 60;
                a.angle = 70;
                break;
            }
            case 5: {
                a.cooldown = 80;
                a.alpha = 50;
                a.angle = 85;
                break;
            }
        }
        // Above rate 4 a random j, shrinking as rate grows, lengthens cooldown, lowers hit chance
        // and shortens delay. Example rate 6: j = (0..29 + 5) / 6 = 0..5, so alpha drops 0..5 and
        // delay 0..2.
        int ratePower = a.rate;

        if (ratePower > 4) {


            if (ratePower > 4 && ratePower <= 8) {


                int j = (Math.abs(random.nextInt() % 30) + 5) / ratePower;
                a.cooldown += j;
                a.alpha -= j;
                a.delay -= j / 2;

            } else if (ratePower > 8 && ratePower <= 12) {


                int j = (Math.abs(random.nextInt() % 50) + 20) / ratePower;
                a.cooldown += j;
                a.alpha -= j * 2;
                a.delay -= j / 2;
            } else if (ratePower > 12 && ratePower <= 16) {


                int j = (Math.abs(random.nextInt() % 70) + 35) / ratePower;
                a.cooldown += j * 2;
                a.alpha -= j * 3;
                a.delay -= j / 2;
            } else if (ratePower > 16) {
                int j = (Math.abs(random.nextInt() % 80) + 50) / ratePower;
                a.cooldown += j * 3;
                a.alpha -= j * 4;
                a.delay -= j / 2;
            }
        }
        // accum is restored into delay after each turn and never falls below 5.
        a.accum = a.delay;
        if (a.accum < 5) {
            a.accum = 5;
        }


    }


    /**
     * Skipped while either sprite is transitioning or this one is finished. Pending damage is
     * applied first; then, with delay, queued and tickCount all zero, the sprite faces its
     * partner; at delay exactly 2 a roll of 2, 9 or 10 (3 in 10) starts an attack timer and turns
     * at random; while tickCount runs it heads for the arena point.
     */
    public static void processAttack(Sprite a) {
        if (!isBusy(a) && !isFinished(a)) {
            if (a.jumping) {
                applyRecoil(a);
                a.interactable = false;
            }

            if (a.delay == 0 && (a.queued == 0) && (a.tickCount == 0)) {
                a.faceTowardSprite(a.partner, higherDefenseOf(a, a.partner));
            } else if (a.delay == 2 && (a.queued == 0) && (a.tickCount == 0)) {

                int roll = Math.abs(random.nextInt() % 10) + 1;
                if (roll > 8) {
                    setAttackTimer(a, a.maxPriority);
                    a.randomTurnAtEdge(a.direction, random);

                } else if (roll == 2) {
                    setAttackTimer(a, a.maxPriority);
                    a.randomTurnAtEdge(a.direction, random);
                }

            } else if (a.tickCount > 0) {

                a.faceTowardPoint(attackCooldown, skillCooldown, 5);
            }
        }


    }

    /**
     * Timer grows as health falls, measured in tenths of maxPriority: 90% and up gives 16 ticks,
     * 60-89% 18, 40-59% 20, below 40% 22. Example 45 of 100 gives 4, so 20 ticks.
     */
    private static void setAttackTimer(Sprite a, int maxPriority) {
        int intg = (a.priority * 10) / maxPriority;
        if (intg > 8) {
            a.tickCount = 16;
        } else if (intg > 5) {
            a.tickCount = 18;
        } else if (intg > 3) {
            a.tickCount = 20;
        } else {
            a.tickCount = 22;
        }
    }


    /**
     * A roll 1..100 must not exceed alpha, so alpha 100 always hits and 0 never does.
     */
    private static boolean rollHit(Sprite a) {
        int tem1 = Math.abs(random.nextInt() % 100) + 1;

        if (tem1 <= (a.alpha)) {
            return true;
        }
        return false;
    }


    /**
     * Level 3 and above lands 1 or 2 hits, lower levels 1 to 3.
     */
    private static int rollHitCount(Sprite a) {
        int max = 0;
        if (a.visitCount >= 3) {
            max = Math.abs(random.nextInt() % 2) + 1;
        } else {
            max = Math.abs(random.nextInt() % 3) + 1;
        }
        return max;
    }

    /**
     * Casts only when weight equals maxIndex, health is at or below 45% of maxPriority and a
     * charge remains; type 22 and effect-0 sprites never cast. A roll 1..100 below angle succeeds,
     * e.g. angle 15 gives 14%, using a charge and emptying the meter.
     */
    public static boolean tryMagic(Sprite a, int maxIndex) {
        if ((a.weight == maxIndex) && ((a.priority * 100) / a.maxPriority <= 45) && (a.index != 0)) {
            System.out.println("mabe be magic .................................");
            if (a.type == 22)
                return false;
            if (attackEffects[a.sizeIndex - 1] == 0) {
                return false;
            } else {
                int temp = Math.abs(random.nextInt() % 100) + 1;
                if (temp < (a.angle)) {
                    a.index--;
                    a.weight = 0;
                    a.nextIndex = 0;
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Direction 0 moves up, 1 down, 2 left, 3 right, each bounded by its wall, and only once
     * cooldown has reached zero.
     */
    public static void performAction(Sprite a) {
        if (!isBusy(a) && !isFinished(a)) {

            if (a.cooldown == 0) {
                switch (a.direction) {
                    case 0: {
                        a.moveUp(baseAttack);
                        break;
                    }
                    case 1: {
                        a.moveDown(baseDefense);
                        break;
                    }
                    case 2: {
                        a.moveLeft(baseSpeed);
                        break;
                    }
                    case 3: {
                        a.moveRight(baseHealth);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Called once per tick per sprite: fills the magic meter for casters and type 22, randomly
     * sets gate flags during transitions, then counts timers down.
     */
    public static void tickTimers(Sprite a) {

        if ((attackEffects[a.sizeIndex - 1] != 0 && a.index > 0) || (a.type == 22)) {
            if (a.weight < 33) {
                a.nextIndex++;
            }
            if ((a.nextIndex % attackIntervals[a.sizeIndex - 1]) == 0 && (a.weight < 33)) {
                a.weight++;
            }
        }

        // While this sprite transitions on an even repeat, the partner's gate opens on rolls 6..9
        // (4 in 10); the reverse case below opens on 7..9 (3 in 10).
        if (a.transitioning && a.repeat % 2 == 0) {
            if (Math.abs(random.nextInt() % 10) > 5) {
                a.partner.gate = true;
            } else {
                a.partner.gate = false;
            }
        }

        if (a.partner.transitioning && a.partner.repeat % 2 == 0) {
            if ((Math.abs(random.nextInt() % 10) > 6)) {
                a.gate = true;
            } else {
                a.gate = false;
            }
        }

        // Timers stop at zero rather than going negative, so the zero checks in processAttack and
        // resolveTurn are reached.
        if (a.cooldown > 0) a.cooldown--;
        if (a.delay > 0) a.delay--;
        if (a.queued > 0) a.queued--;
        if (a.tickCount > 0) a.tickCount--;
        if (elapsedTicks < 120)
            elapsedTicks++;


    }

    // Bounding-box test of the sprite against its partner, each box grown by its own margin.
    public static boolean collides(Sprite a, int h, int w) {

        // Each box spans the centre plus or minus the size table's half-extent plus the margin.
        int hor = a.partner.posX;
        int left = a.posX - Sprite.widthTable[a.sizeIndex - 1] - h;
        int right = a.posX + Sprite.widthTable[a.sizeIndex - 1] + h;
        int top = a.posY - Sprite.heightTable[a.sizeIndex - 1] - h;
        int bottom = a.posY + Sprite.heightTable[a.sizeIndex - 1] + h;
        int left2 = hor - Sprite.widthTable[a.partner.sizeIndex - 1] - w;
        int right2 = hor + Sprite.widthTable[a.partner.sizeIndex - 1] + w;
        int top2 = a.partner.posY - Sprite.heightTable[a.partner.sizeIndex - 1] - w;
        int bottom2 = a.partner.posY + Sprite.heightTable[a.partner.sizeIndex - 1] + w;
        boolean hit = true;
        // The four tests clear hit only when one box lies wholly left, right, above or below the
        // other; touching edges still count as contact.
        if (((left > right2) && (right > left2)))
            hit = false;

        if (((left < right2) && (right < left2)))
            hit = false;

        if (((top > bottom2) && (bottom > top2)))
            hit = false;

        if (((top < bottom2) && (bottom < top2)))
            hit = false;

        return hit;
    }

    /**
     * On first contact with a 3-pixel margin, starts the shared turn: resets elapsedTicks, cancels
     * the partner's cooldown, steps both sprites and turns them face to face. Each side then rolls
     * to hit independently; a landed hit plays 1-3 hits and marks the other sprite jumping, which
     * its processAttack turns into damage.
     */
    public static void engage(Sprite a) {
        boolean hit = collides(a, 3, 3);
        if (turnActive) {
            int pos = 0;
        } else if (hit) {
            elapsedTicks = 0;
            turnActive = hit;
            if (a.partner.cooldown != 0) a.partner.cooldown = 0;
            a.stepInDirection(1, true);
            a.partner.stepInDirection(1, true);
            a.faceTowardSprite(a.partner, 2);
            a.partner.faceTowardSprite(a, 2);

            if (rollHit(a)) {
                int cxd = rollHitCount(a);
                a.setSequence(cxd, hitOffsets);
                a.partner.jumping = true;
            }
            if (rollHit(a.partner)) {
                a.partner.setSequence(rollHitCount(a.partner), hitOffsets);
                a.jumping = true;
            }
        }
    }

    /**
     * Damage is twice the defender's dodge minus the attacker's critical stat, at least 5.
     * Example: crit 42 against dodge 30 gives 2*(30-42) = -24; dodge 50 against crit 42 gives +16,
     * clamped to -5. Health stops at 0.
     */
    private static void applyRecoil(Sprite a) {
        int recoil = -a.partner.jumpCount + a.extra;
        recoil *= 2;
        if (recoil > -5) {
            recoil = -5;
        }
        a.priority += recoil;
        if (a.priority <= 0) {
            a.priority = 0;
        }
        a.jumping = false;
    }

    /**
     * A turn ends once neither sprite is transitioning, or after 110 ticks regardless; both reset,
     * take new directions (a uses chooseNewDirection only on timeout) and get their accum delay
     * back. Outside a turn an idle sprite may cast magic.
     */
    public static void resolveTurn(Sprite a) {
        if (turnActive) {
            if (!(a.transitioning || a.partner.transitioning) || elapsedTicks > 110)
            {
                turnActive = false;
                a.reset();
                a.partner.reset();
                if (elapsedTicks > 110)
                    a.chooseNewDirection(true, random);
                else
                    a.turnRandomly(random);
                a.partner.chooseNewDirection(true, random);

                a.delay = a.accum;
                a.partner.delay = a.partner.accum;
            }

        } else if ((a.delay == 0 && a.queued == 0 && a.tickCount == 0) && tryMagic(a, 33)) {
            applyEffect(a);
        }

    }

    /**
     * Effect 1 marks the opponent active and ends the battle; effect 2 marks it interactable.
     * Either flag makes isFinished true for the opponent, freezing its attack, move and wall
     * steps.
     */
    public static void applyEffect(Sprite a) {
        switch (attackEffects[a.sizeIndex - 1]) {
            case 0: {
                if (a.type == 22)
                    a.partner.active = true;
                break;
            }
            case 1: {
                a.partner.active = true;
                battleOver = true;


                break;
            }
            case 2: {
                a.partner.interactable = true;
                break;
            }
        }

    }

    /**
     * Adds 6 only after the fight has ended and the timer has fallen below 1.
     */
    public static void countDown() {
        if (fightEnded && roundTimer < 1) {
            roundTimer += 6;
        }
    }


    /**
     * One tick for one sprite, in fixed order: pending damage and facing before the move, the move
     * before the contact test, wall bounce and turn resolution after, and timer countdown last.
     */
    public static void runRound(Sprite a, TileMap map) {
        if (!fightEnded && !battleOver) {
            processAttack(a);
            performAction(a);
            engage(a);
            fightStep(a, map);
            resolveTurn(a);
            tickTimers(a);

        }

    }


    /**
     * When hitTileMap(map, 2) reports a hit on a non-jumping sprite, it turns at random while
     * delay runs, otherwise bounces relative to the partner's position with the flag chosen on
     * rolls 5..9 (5 in 10); queued = 25 then suspends processAttack's facing for 25 ticks.
     */
    public static void fightStep(Sprite a, TileMap map) {
        if (!isBusy(a) && !isFinished(a)) {

            if (!a.jumping) {
                a.computeCorners();

                if (a.hitTileMap(map, 2)) {
                    int ss = a.direction, bbx2 = a.partner.posX, bby2 = a.partner.posY;
                    if (a.delay > 0) {
                        a.randomTurnAtEdge(ss, random);
                    } else {
                        if ((Math.abs(random.nextInt() % 10) > 4)) {

                            a.bounceOffEdge(ss, bbx2, bby2, true);
                        } else {
                            a.bounceOffEdge(ss, bbx2, bby2, false);
                        }
                    }
                    a.queued = 25;
                }
            }
        }

    }


    /**
     * Example: sizeIndex 2 at rate 3 gives 200 + 2*20 + 2*3 = 246.
     */
    public static int maxHealthOf(Sprite a) {
        return levelHealth[a.sizeIndex - 1] + (a.rate - 1) * 20 + (unitPower[a.sizeIndex - 1] * a.rate);
    }

    /**
     * Same example: 30 + 2*3 + 2*3 = 42.
     */
    public static int criticalRateOf(Sprite a) {
        return (levelCritRates[a.sizeIndex - 1]) + ((a.rate - 1) * 3) + (unitPower[a.sizeIndex - 1] * a.rate);
    }

    /**
     * Same example: 30 + 2*2 + 2*3 = 40.
     */
    public static int dodgeRateOf(Sprite a) {
        return (levelDodgeRates[a.sizeIndex - 1]) + (a.rate - 1) * 2 + (unitPower[a.sizeIndex - 1] * a.rate);
    }

    /**
     * Restores a fifth of maxPriority, capped at it; with 246 that is 49.
     */
    public static void heal(Sprite a) {
        a.priority += a.maxPriority / 5;
        if (a.priority > a.maxPriority) {
            a.priority = a.maxPriority;
        }
    }

    // Percentage of the sprite's maximum health that has been lost.
    public static int healthLossPercent(Sprite a, Sprite b) {
        // Recomputes the ceiling from maxHealthOf rather than maxPriority; 123 left of 246 gives
        // 100 - 50 = 50.
        int maxHealth = maxHealthOf(a);
        return 100 - 100 * a.priority / maxHealth;
    }

    /**
     * Larger of the two reach values, passed to faceTowardSprite.
     */
    private static int higherDefenseOf(Sprite a, Sprite b) {

        if (a.reach < b.reach) {

            return b.reach;
        }
        return (a.reach);
    }

    /**
     * Pays partner rate * power * 20 and, below rate 21, converts experience into levels: while
     * flag plus new experience exceeds the threshold offset, rate rises and the excess carries
     * over. Example: partner rate 2, power 1 gives 9*10 = 90; at rate 1, power 1, offset 400 and
     * flag 350, 440 > 400 levels to 2 with flag 40 and offset 900.
     */
    public static void grantExperience(Sprite a, GameScreen pc) {

        pc.attackPower = a.partner.rate * unitPower[a.partner.sizeIndex - 1] * 20;
        pc.money += pc.attackPower;

        if (a.rate < 21) {
            pc.petExp = (a.partner.rate * 4 + 1) * (5 + 5 * unitPower[a.partner.sizeIndex - 1]);
            a.offset = (a.rate * 50 * (a.rate + 7)) * (1 + unitPower[a.sizeIndex - 1] / 2);
            while ((pc.petExp + a.flag) - a.offset > 0) {

                a.rate++;
                a.flag += pc.petExp - a.offset;
                pc.petExp = 0;
                a.offset = (a.rate * 50 * (a.rate + 7)) * (1 + unitPower[a.sizeIndex - 1] / 2);
            }
            a.flag += pc.petExp;
            // Progress toward the next level on a 0..59 scale, computed in long: 40*59000/900 =
            // 2622, then /1000 gives 2.
            experienceGained = (int) (((long) a.flag * 1000 * 59) / a.offset);
            experienceGained = experienceGained / 1000;
        }
    }

    /**
     * Restores the beaten partner's lives by size, grants rewards, then sets state 101 and enters
     * state 111 with result 1 selected.
     */
    public static void winBattle(Sprite a, GameScreen pc) {
        a.partner.lives = GameData.delayValues[a.partner.sizeIndex - 1];
        grantExperience(a, pc);
        pc.collectGarbage();
        pc.state = 101;
        GameState.selectedIndex = 1;
        pc.enterState((byte) 111);
    }

    /**
     * Charges partner rate * power * 20 - 5, never leaving money below zero, and selects result 2.
     */
    public static void loseBattle(Sprite a, GameScreen pc) {
        pc.defensePower = a.partner.rate * unitPower[a.partner.sizeIndex - 1] * 20 - 5;
        pc.money -= pc.defensePower;
        if (pc.money < 0) pc.money = 0;
        pc.collectGarbage();
        pc.state = 101;
        GameState.selectedIndex = 2;
        pc.enterState((byte) 111);
    }


    /**
     * Set on the opponent by applyEffect; a finished sprite skips attack, move and wall steps.
     */
    private static boolean isFinished(Sprite a) {
        return a.interactable || a.active;
    }

    /**
     * True while either sprite of the pair is transitioning, which freezes both sides' attack,
     * move and wall steps.
     */
    private static boolean isBusy(Sprite a) {
        return a.transitioning || a.partner.transitioning;
    }


}
