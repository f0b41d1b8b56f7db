/*
 * Runs queued Runnables one after another on a single thread and blocks on the queue while it is
 * empty. shutdown clears the running flag and interrupts the wait.
 */
package com.solvelin.appsupport.adapter.worker;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * A named thread that runs the added tasks one after another, until shut down.
 */
public class WorkerThread extends Thread {

	private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
	/**
	 * volatile so that the loop sees the flag set from another thread.
	 */
	private volatile boolean running = true;

	public WorkerThread(String name) {
		super(name);
	}

	public void addTask(Runnable task) {
		tasks.add(task);
	}

	/** stops after the running task; queued tasks are dropped */
	public void shutdown() {
		running = false;
		interrupt();
	}

	@Override
	public void run() {
		while (running) {
			try {
				// A RuntimeException thrown by a task ends the loop and the thread.
				tasks.take().run();
			} catch (InterruptedException e) {
				// shutdown
			}
		}
	}
}
