/*
 * Keeps a list of Runnable listeners and runs them all on call; callAndClear also empties the
 * list, so those listeners run only once.
 */
package com.solvelin.appsupport.runnables;

import java.util.ArrayList;

/**
 * Listeners run on the calling thread, in the order they were added.
 */
public class Event
{
	private final ArrayList<Runnable> listeners = new ArrayList<>();

	public synchronized void addListener(Runnable listener)
	{
		listeners.add(listener);
	}

	public void call()
	{
		for(Runnable listener : _snapshot(false))
			listener.run();
	}

	/** Runs the listeners once and removes them (listeners added while they run are kept for later). */
	public void callAndClear()
	{
		for(Runnable listener : _snapshot(true))
			listener.run();
	}

	/**
	 * The copy is taken under the lock and the listeners run outside it, so a listener can add
	 * listeners; those join only the next call.
	 */
	private synchronized Runnable[] _snapshot(boolean clear)
	{
		Runnable[] snapshot = listeners.toArray(new Runnable[0]);
		if(clear)
			listeners.clear();
		return snapshot;
	}
}
