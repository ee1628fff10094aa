package de.evbenia.core.jobs;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks later on a background thread.
 */
public class ExecutionEngine {

	/** one daemon thread, so that pending tasks do not keep the application alive */
	private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "ExecutionEngine");
		t.setDaemon(true);
		return t;
	});

	/**
	 * Runs the task on the background thread after the delay.
	 *
	 * @param task the task
	 * @param delayMillis the delay in milliseconds
	 */
	public static void schedule(Task task, long delayMillis) {
		executor.schedule(task::execute, delayMillis, TimeUnit.MILLISECONDS);
	}
}
