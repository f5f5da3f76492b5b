/*
 * Holds one skill's type, base damage, remaining uses and a counter, and supplies the numbers used
 * in battle plus display text and an icon. reset fills all four fields; getDamage and getValue
 * apply per-type rules, consume spends a use only for the types getValue reports, and draw picks
 * images by base damage and type. skillName and skillDescription map each of the fourteen type
 * constants to a string, with a separate default for any other value.
 */
package net.obranor.game;

import javax.microedition.lcdui.Graphics;

public class Skill {
    private int skillType;
    /**
     * Also picks levelImages[baseDamage - 1] in draw, so it must be at least 1 when drawn.
     */
    private int baseDamage;
    private int counter;
    private int remaining;
    
    public static final int ATTACK = 0;
    public static final int PISTOL = 1;
    public static final int DEFEND = 2;
    public static final int FLEE = 3;
    public static final int HEAL = 4;
    public static final int FIRE_ARROW = 5;
    public static final int CURSE = 6;
    public static final int INSTANT_KILL = 7;
    public static final int POISON = 8;
    public static final int RAGE = 9;
    public static final int SUPER_DEFEND = 10;
    public static final int LIGHTNING = 11;
    public static final int FIREBALL = 12;
    public static final int MAGIC_IMMUNE = 13;
    
    /**
     * counter always restarts at 0.
     */
    public void reset(int skillType, int baseDamage, int remaining) {
        this.skillType = skillType;
        this.baseDamage = baseDamage;
        this.remaining = remaining;
        this.counter = 0;
    }
    
    /**
     * With includeAll true the base damage is returned; otherwise POISON gives a fixed 2, ATTACK,
     * PISTOL, INSTANT_KILL and HEAL give 0, and the rest keep baseDamage, so a POISON with base 3
     * yields 2.
     */
    public int getDamage(boolean includeAll) {
        int value = baseDamage;
        if (!includeAll) {
            if (skillType == POISON) {
                value = 2;
            } else if (skillType == ATTACK || skillType == PISTOL || skillType == INSTANT_KILL || skillType == HEAL) {
                value = 0;
            }
        }
        return value;
    }
    
    /**
     * When consumeCounters is true only HEAL and INSTANT_KILL report remaining and every other
     * type gives -1; when false, remaining is returned for all types.
     */
    public int getValue(boolean consumeCounters) {
        if (skillType != HEAL && skillType != INSTANT_KILL && consumeCounters) {
            return -1;
        }
        return remaining;
    }
    
    /**
     * Adds the argument to remaining without any limit.
     */
    public void addRemaining(int difficulty) {
        remaining += difficulty;
    }
    
    public int getSkillType() {
        return skillType;
    }
    
    public int getCounter() {
        return counter;
    }
    
    public void setCounter(int counter) {
        this.counter = counter;
    }
    
    /**
     * Any type outside the constants falls to the default string; skillDescription follows the
     * same mapping.
     */
    public static String skillName(int type) {
        switch (type) {
            case ATTACK:
                return "\u666e\u901a\u653b\u51fb";
            case PISTOL:
                return "\u624b\u67aa";
            case DEFEND:
                return "\u666e\u901a\u9632\u5fa1";
            case FLEE:
                return "\u9003\u8dd1";
            case HEAL:
                return "\u52a0\u8840";
            case FIRE_ARROW:
                return "\u706b\u7bad\u7b52";
            case CURSE:
                return "\u6b7b\u4ea1\u7f20\u7ed5";
            case INSTANT_KILL:
                return "\u6b7b\u4ea1\u4e4b\u4e66";
            case POISON:
                return "\u6bd2\u6c14";
            case RAGE:
                return "\u6124\u6012";
            case SUPER_DEFEND:
                return "\u8d85\u7ea7\u9632\u5fa1";
            case LIGHTNING:
                return "\u95ea\u7535";
            case FIREBALL:
                return "\u5927\u706b\u7403";
            case MAGIC_IMMUNE:
                return "\u9b54\u6cd5\u514d\u75ab";
            default:
                return "\u624b\u7535\u7b52";
        }
    }
    
    public static String skillDescription(int type) {
        switch (type) {
            case ATTACK:
                return "\u666e\u901a\u653b\u51fb";
            case PISTOL:
                return "\u7528\u624b\u67aa\u653b\u51fb";
            case DEFEND:
                return "\u9632\u5fa140%\u666e\u901a\u653b\u51fb\uff0c\u6301\u7eed3\u56de\u5408";
            case FLEE:
                return "\u9003\u8dd1";
            case HEAL:
                return "\u56de\u590d\u751f\u547d";
            case FIRE_ARROW:
                return "\u7528\u706b\u7bad\u7b52\u653b\u51fb,\u653b\u51fb\u529b250";
            case CURSE:
                return "\u4e00\u51fb\u5fc5\u6740";
            case INSTANT_KILL:
                return "\u4e00\u51fb\u5fc5\u6740";
            case POISON:
                return "\u8ba9\u5bf9\u65b9\u4e2d\u6bd2\uff0c\u4ece\u4e0b\u4e00\u56de\u5408\u5f00\u59cb\uff0c\u6bcf\u4e00\u56de\u5408\u8840\u51cf\u5c113%\uff0c\u6301\u7eed5\u56de\u5408";
            case RAGE:
                return "\u4ece\u4e0b\u4e00\u56de\u5408\u5f00\u59cb\uff0c\u666e\u901a\u653b\u51fb\u7206\u51fb100%,\u6301\u7eed4\u56de\u5408";
            case SUPER_DEFEND:
                return "\u9632\u5fa140%\u9b54\u6cd5\u653b\u51fb\uff0c\u6301\u7eed3\u56de\u5408";
            case LIGHTNING:
                return "\u7528\u95ea\u7535\u653b\u51fb\uff0c\u653b\u51fb\u529b250";
            case FIREBALL:
                return "\u5929\u4e0a\u4e0b\u4e00\u4e2a\u5927\u706b\u7403\u653b\u51fb,\u653b\u51fb\u529b250";
            case MAGIC_IMMUNE:
                return "\u514d\u75ab\u9b54\u6cd5\u653b\u51fb";
            default:
                return "\u7167\u4eae\u6574\u4e2a\u5730\u56fe";
        }
    }
    
    /**
     * Spends a use only for HEAL and INSTANT_KILL; remaining is not checked against zero, so it
     * can reach -1, after which getValue's -1 result stops further decrements.
     */
    public void consume() {
        if (getValue(true) != -1) {
            remaining--;
        }
    }
    
    /**
     * Draws the level image with its top-left at x, y, then centres the type image on it: a
     * 40-pixel level image and a 20-pixel type image put the type image at x + 10.
     */
    public void draw(Graphics g, int x, int y) {
        g.drawImage(GameCanvas.levelImages[baseDamage - 1], x, y, 0);
        g.drawImage(GameCanvas.typeImages[skillType], x + GameCanvas.levelImages[baseDamage - 1].getWidth() / 2 - GameCanvas.typeImages[skillType].getWidth() / 2, y + GameCanvas.levelImages[baseDamage - 1].getHeight() / 2 - GameCanvas.typeImages[skillType].getHeight() / 2, 0);
    }
}
