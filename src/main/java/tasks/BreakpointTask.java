/*
 * Passes every input item through unchanged, sets the tracker status to paused, and then calls
 * Start.checkStatus; any exception becomes the task error.
 */
package tasks;

import QualaLor.Start;

import java.util.Properties;
import java.util.Vector;

public class BreakpointTask extends Task {

	public BreakpointTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	/**
	 * go runs the task on the calling thread and returns null.
	 */
	public Task go() {
		 run();
		 return null;
	}
	
	public void run() {
		try {
			newItems.addAll(items);
			tracker.put("status", "paused");
			Start.checkStatus(tracker, this);
		} catch (Exception e) {
			error = e;
			msg(e);
			log(false, e.toString(), null);
		}
	}	
}
