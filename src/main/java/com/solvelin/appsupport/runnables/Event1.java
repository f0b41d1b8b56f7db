/*
 * Passes one argument to every listener; the copy-on-write list lets listeners be added from any
 * thread, even during call, without changing that pass.
 */
package com.solvelin.appsupport.runnables;

import java.util.concurrent.CopyOnWriteArrayList;

public class Event1<A>
{
	private final CopyOnWriteArrayList<Runnable1<A>> listeners = new CopyOnWriteArrayList<>();

	public void addListener(Runnable1<A> listener)
	{
		listeners.add(listener);
	}

	public void call(A a)
	{
		for(Runnable1<A> listener : listeners)
			listener.run(a);
	}
}
