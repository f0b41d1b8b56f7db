/*
 * Base class for a thread with a message loop. start() runs run(), which publishes threadHandler.
 * Other threads should call waitForThreadHandler before sendMsg, because sendMsg drops messages
 * while the handler is still null.
 */
package com.zalvotec.messagers;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A thread with its own Looper: other threads queue messages on threadHandler, which handles them
 * in order on this thread. The default run() makes the handler and passes each message to
 * handleMessage(); a subclass may override run() and assign threadHandler itself.
 */
public abstract class WorkerMessager extends Thread
	{
	/**
	 * Volatile, so a handler assigned on the worker thread is seen by the threads that poll or
	 * send through it.
	 */
	protected volatile Handler threadHandler;

	public WorkerMessager(String threadName)
		{
		super(threadName);
		}

	@Override
	public void run()
		{
		// Looper.prepare must come before new Handler(), which binds to the Looper of the current
		// thread.
		Looper.prepare();
		threadHandler = new Handler()
		{
		@Override
		public void handleMessage(Message msg)
			{
			WorkerMessager.this.handleMessage(msg);
			}
		};
		// Dispatches messages until the Looper quits; run() does not return before that.
		Looper.loop();
		}

	protected void handleMessage(Message msg)
		{
		}

	/**
	 * Blocks until run() has made threadHandler, or returns when the thread has ended without it.
	 */
	protected void waitForThreadHandler()
		{
		// A thread still in the NEW state is waited for as well, since start() may come later. A
		// thread that has ended without a handler stops the wait, which polls every 5 ms.
		while (threadHandler == null && (isAlive() || getState() == State.NEW))
			{
			try
				{
				Thread.sleep(5);
				}
			catch (InterruptedException e)
				{
				// Restores the interrupt flag and gives up, so threadHandler may still be null
				// afterwards.
				Thread.currentThread().interrupt();
				return;
				}
			}
		}

	protected void sendMsg(int what, Object obj)
		{
		// Read once into a local, so the null check and the send use the same handler.
		Handler handler = threadHandler;
		if (handler != null)
			handler.sendMessage(handler.obtainMessage(what, obj));
		}
	}
