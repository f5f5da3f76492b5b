/*
 * Holds one animation's data for an Actor: the tag it is stored under, the sprite animation id,
 * and stats such as health, power and level, all set through plain setters. Actor looks these up
 * by tag, passes getId to SpriteRenderer, and reads isAlive and getHealth after each draw to
 * decide whether to clear, hide or remove itself.
 */
package net.obranor.game.actor;

public class ActorInfo {
    public static final int KIND_0 = 0;
    public static final int KIND_1 = 1;
    public static final int KIND_2 = 2;
    public static final int KIND_3 = 3;

    private int id;
    private int health;
    /**
     * Starts false; Actor.applyResult reacts to a hit only for infos that are not alive.
     */
    private boolean alive = false;
    private int maxHealth;
    private String label;
    private boolean blocked;
    private int power;
    private int defense;
    private int speed;
    private int priority;
    private int cost;
    private int level;
    private int score = 0;
    private int rank = 0;
    /**
     * Key under which Actor stores this info in its animation table; empty until set.
     */
    private String tag = "";

    /**
     * Copies only score, rank, tag, alive and level from source; id, health, the stats, label and
     * blocked are reset as in the no-argument constructor. source must not be null.
     */
    public ActorInfo(ActorInfo source) {
        this.id = 0;
        this.maxHealth = 0;
        this.health = 0;
        this.label = null;
        this.power = 0;
        this.defense = 0;
        this.speed = 0;
        this.cost = 0;
        this.priority = 0;
        this.blocked = false;
        this.setScore(source.getScore());
        this.setRank(source.getRank());
        this.setTag(source.getTag());
        this.setAlive(source.isAlive());
        this.setLevel(source.getLevel());
    }

    public ActorInfo() {
        this.id = 0;
        this.maxHealth = 0;
        this.health = 0;
        this.label = null;
        this.power = 0;
        this.defense = 0;
        this.speed = 0;
        this.cost = 0;
        this.priority = 0;
        this.blocked = false;
    }

    public int getId() {
        return this.id;
    }

    public int getHealth() {
        return this.health;
    }

    public int getMaxHealth() {
        return this.maxHealth;
    }

    public int getLevel() {
        return this.level;
    }

    public String getTag() {
        return this.tag;
    }

    public int getCost() {
        return this.cost;
    }

    public String getLabel() {
        return this.label;
    }

    public int getPower() {
        return this.power;
    }

    public int getDefense() {
        return this.defense;
    }

    public boolean isBlocked() {
        return this.blocked;
    }

    public int getScore() {
        return this.score;
    }

    public int getRank() {
        return this.rank;
    }

    public int getSpeed() {
        return this.speed;
    }

    public boolean isAlive() {
        return this.alive;
    }

    public int getPriority() {
        return this.priority;
    }

    public void setAlive(boolean alive) {
        this.alive = alive;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setHealth(int health) {
        this.health = health;
    }

    public void setMaxHealth(int maxHealth) {
        this.maxHealth = maxHealth;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPower(int power) {
        this.power = power;
    }

    public void setDefense(int defense) {
        this.defense = defense;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    /**
     * Argument order is cost first, then priority, the reverse of the assignment order.
     */
    public void setCostAndPriority(int cost, int priority) {
        this.priority = priority;
        this.cost = cost;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
