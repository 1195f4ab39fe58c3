// Stand-in for the host's Worker thread pool: runs each job on a new daemon thread.
package com.crushftp.client;

public class Worker {
	public static boolean startWorker(Runnable r) throws Exception {
		return startWorker(r, "Worker");
	}

	public static boolean startWorker(Runnable r, String name) throws Exception {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
		return true;
	}
}
