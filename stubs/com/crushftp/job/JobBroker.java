// Stand-in for the host's JobBroker: the list of running job trackers.
package com.crushftp.job;

import java.util.*;

public class JobBroker {
	public static Vector runningTasks = new Vector();

	// by identity, since trackers change while they run
	public static int indexOfRunningTask(Properties tracker) {
		synchronized (runningTasks) {
			for (int x = 0; x < runningTasks.size(); x++)
				if (runningTasks.elementAt(x) == tracker)
					return x;
		}
		return -1;
	}

	public static void addRunningTask(Properties tracker) throws Exception {
		synchronized (runningTasks) {
			if (indexOfRunningTask(tracker) < 0)
				runningTasks.addElement(tracker);
		}
	}

	public static void removeRunningTask(Properties tracker) throws Exception {
		synchronized (runningTasks) {
			int i = indexOfRunningTask(tracker);
			if (i >= 0)
				runningTasks.removeElementAt(i);
		}
	}
}
