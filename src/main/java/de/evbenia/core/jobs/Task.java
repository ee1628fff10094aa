package de.evbenia.core.jobs;

/**
 * A piece of work that the {@link ExecutionEngine} runs in the background.
 */
public abstract class Task {

	/**
	 * Does the work; called on a background thread.
	 */
	public abstract void execute();
}
