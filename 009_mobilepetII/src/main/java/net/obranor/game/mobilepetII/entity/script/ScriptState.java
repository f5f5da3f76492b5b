/*
 * Holds an interpreter with waiting and finished flags; callers set them directly, or set finished
 * through markFinished.
 */
package net.obranor.game.mobilepetII.entity.script;

public class ScriptState {

	public ScriptInterpreter interpreter;
	public boolean waiting;
	public boolean finished;

	public ScriptState(ScriptInterpreter inop) {
		this.interpreter = inop;
	}

	public boolean isWaiting() {
		return this.waiting;
	}

	public boolean isFinished() {
		return this.finished;
	}

	public void markFinished() {
		this.finished = true;
	}
}
