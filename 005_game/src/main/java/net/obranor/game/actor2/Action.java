/*
 * Holds the settings of one named animation action that Sprite looks up by name. These are the
 * speed passed to ActorManager, a duration code that decides what happens when its frames finish,
 * the follow-up action name kept in sound, and a finished flag that suppresses that handling.
 * Within this class the remaining fields are only stored and returned.
 */
package net.obranor.game.actor2;

class Action {
/**
 * Duration codes read by Sprite.handleAction; it also handles a code 4, which has no constant
 * here.
 */
public  static final int TYPE_NONE=0;
public  static final int TYPE_RESET=1;
public  static final int TYPE_HALT=2;
public  static final int TYPE_PLAY=3;

private  int repeatCount;
private  int originX;
private  int originY;
private  boolean finished;
private  String target;
/**
 * Passed to ActorManager.setActionFrame each time Sprite plays or continues this action.
 */
private  int speed=0;
private  boolean loop;
private  String name=""; // Name of the action
private  int frame;
private  int duration=TYPE_NONE; // what happens when the action's frames are done
private  String sound; // name of the action played next for duration 3
private  int wait=0;

private  int value;
private  int priority=0;
private  int targetX=0;
private  int targetY=0;

public void setTarget(String target)
{
   this.target = target;
}
public String getTarget()
{
   return target;
}
public void setSpeed(int speed)
{
   this.speed = speed;
}
public int getSpeed()
{
   return speed;
}
public void setFrame(int frame) {
   this.frame = frame;
}

public int getFrame() {
   return frame;
}

public void setValue(int value)
{
   this.value = value;
}

public int getDuration() {
   return duration;
}

public void setDuration(int duration) {
   this.duration = duration;
}

public void setSound(String soundxxx) {
   this.sound = soundxxx;
}

public String getSound() {
   return sound;
}
public void setLoop(boolean loop) {
   this.loop = loop;
}

public boolean isLoop() {
   return loop;
}

public void setWait(int wait) {
   this.wait = wait;
}

public int getWait() {
   return wait;
}

public void setTargetX(int targetX)
{
   this.targetX = targetX;
}

public void setPriority(int priority) {
   this.priority = priority;
}

public int getPriority() {
   return priority;
}

public void setTargetY(int targetY)
{
   this.targetY = targetY;
}

    public int getOriginY()
    {
        return originY;
    }

public int getValue()
{
   return value;
}
    public int getTargetX()
    {
        return targetX;
    }


    public int getTargetY()
    {
        return targetY;
    }

public String getName()
{
   return name;
}

public void setName(String name)
{
   this.name = name;
}

/**
 * While finished is true, Sprite.handleAction skips the duration code when the animation ends.
 */
public void setFinished(boolean finished)
{
   this.finished = finished;
}

public void setRepeatCount(int repeatCount)
{
   this.repeatCount = repeatCount;
}

public int getRepeatCount()
{
   return repeatCount;
}
    public int getOriginX()
    {
        return originX;
    }

public void setOrigin(int originx, int originy)
{
   originY = originy;
   originX = originx;
}

public boolean isDone()
{
   return finished;
}

/**
 * Copies only target coordinates, name, finished flag and value; speed, duration, sound, loop,
 * wait, priority, frame, origin and repeat count keep their defaults.
 */
public Action(Action other)
{
   setTargetX(other.getTargetX());
   setTargetY(other.getTargetY());
   setName(other.getName());
   setFinished(other.isDone());
   setValue(other.getValue());
}


public Action() {
}
}
