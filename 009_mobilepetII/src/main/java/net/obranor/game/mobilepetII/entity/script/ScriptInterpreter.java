/*
 * Runs a flat token array as a script for one Sprite, one command per step call. executeCommand
 * reads a command token and its arguments, then calls the matching Sprite method. It stores
 * whether that command must wait, and records in nextIndex where the next command starts. runToken
 * moves tokenIndex forward only when the command did not ask to wait. Otherwise the caller must
 * call nextToken to move on, or call step again to run the same command again.
 */
package net.obranor.game.mobilepetII.entity.script;

import net.obranor.game.mobilepetII.GameData;
import net.obranor.game.mobilepetII.entity.sprite.Sprite;

public class ScriptInterpreter {

	String[] tokens = null;
	int tokenCount = 0;

	int tokenIndex = 0;

	/**
	 * Index just past the last argument of the most recently executed command; runToken or
	 * nextToken copies it into tokenIndex.
	 */
	private int nextIndex = 0;

	public Sprite target;

	private String currentCommand = null;
	private boolean waiting;

	public int actorId = -1;
	public int surpriseFlag = -1;
	public int duration = -1;

	public ScriptInterpreter(Sprite sp, String[] script, int count) {
		this.target = sp;
		this.tokens = script;
		this.tokenCount = count;
		this.waiting = false;
	}
	
	/**
	 * Returns the waiting flag, so true means the last command asked to hold, not that the script
	 * has ended.
	 */
	public boolean isDone(){
		return this.waiting;
	}
	
	public void resetWait(){
		this.waiting = false;
	}
	
	public void nextToken(){
		this.tokenIndex = nextIndex;
		this.waiting = false;
	}

	public void step() {
		runToken();
	}

	private boolean runToken() {

		// Once tokenIndex reaches tokenCount nothing runs, so stepping a finished script does
		// nothing.
		if (tokenIndex < tokenCount) {
			executeCommand(tokens, tokenIndex);
			if (!waiting) {

				tokenIndex = nextIndex;
			}
		}
		return false;

	}

	/**
	 * Example: with GameData.actionNames[0] at index 0 followed by "left", "time", "3", case 0
	 * calls moveByStep("left", 3) and nextIndex becomes 4.
	 */
	private void executeCommand(String[] script, int i) {
		if (script == null || i < 0) {
			throw new IllegalArgumentException("错误的脚本解析,没有发现脚本或者叫本数量为0");
		}
		this.currentCommand = script[i];
		int cmdIndex = commandIndex(currentCommand);
		String direction;
		int steps;
		switch (cmdIndex) {
		case 0:
			i++;// 方向
			direction = script[i];
			// A "characterID" argument ends the command after the direction slot, so nextIndex
			// skips only these two tokens and waiting keeps its previous value.
			if(direction.equals("characterID")){
				break;
			}
			i++;
			// Both branches use up the keyword token and one integer; "time" selects moveByStep,
			// and any other keyword selects moveBounded.
			if (script[i].equals("time")) {
				i++;
				steps = Integer.parseInt(script[i]);
				waiting = target.moveByStep(direction, steps);
			} else {
				i++;
				steps = Integer.parseInt(script[i]);
				waiting = target.moveBounded(direction, steps);
			}
			break;
		case 1:
			i++;
			this.actorId = Integer.parseInt(script[i]);
			waiting = target.tickTimerLogged(actorId, 0);
			break;
		case 2:
			i++;
			direction = script[i];
			i++;
			steps = Integer.parseInt(script[i]);
			waiting = target.faceAndAnimate(direction, steps);
			break;
		case 3:
			i++;
			direction = script[i];
			i++;
			String emotion = script[i];
			// surpriseFlag becomes 1 only here and is cleared only by case 8.
			if(emotion.equals("surprise")){
				surpriseFlag = 1;
			}
			i++;
			steps = Integer.parseInt(script[i]);
			waiting = target.expressEmotion(direction, emotion, steps);
			break;
		case 4:
			i++;
			this.duration = Integer.parseInt(script[i]);
			// Always waits, and stepping again just repeats this command, so only nextToken moves
			// past it.
			waiting = true;
			break;
		case 5:
			i++;
			this.actorId = Integer.parseInt(script[i]);
			waiting = target.tickTimerLogged(actorId, 0);
			break;
		case 6:
			System.out.println("stop...");
			waiting = true;
			break;
		case 7:
			i++;
			steps = Integer.parseInt(script[i]);
			waiting = target.tickTimer(steps);
			break;
		
		case 8:
			// ScriptReader places GameData.actionNames[8] at each line end, and it lands here. It
			// clears the sprite's repeat count and the per-line values actorId, surpriseFlag and
			// duration.
			target.repeat = 0;
			waiting = false;
			actorId = -1;
			surpriseFlag = -1;
			duration = -1;
			break;
		default:
			break;
		}
		// An unknown command uses up only its own token, so the next step reads the following
		// token as a command.
		this.nextIndex = i + 1;

	}

	/**
	 * Maps a token to a switch case by comparing it with GameData.actionNames, whose order differs
	 * from the case order; a token with no match returns -1 and falls to default.
	 */
	private int commandIndex(String cmd) {
		int index = -1;
		if (cmd.equals(GameData.actionNames[0])) {
			index = 0;
		} else if (cmd.equals(GameData.actionNames[2])) {
			index = 1;
		} else if (cmd.equals(GameData.actionNames[3])) {
			index = 2;
		} else if (cmd.equals(GameData.actionNames[5])) {
			index = 3;
		} else if (cmd.equals(GameData.actionNames[6])) {
			index = 4;
		} else if (cmd.equals(GameData.actionNames[4])) {
			index = 5;
		} else if (cmd.equals(GameData.actionNames[7])) {
			index = 6;
		} else if (cmd.equals(GameData.actionNames[1])) {
			index = 7;
		}else if(cmd.equals(GameData.actionNames[8])){
			index = 8;
		}
		return index;
	}

	public String getCurrentCommand() {
		return currentCommand;
	}

}
