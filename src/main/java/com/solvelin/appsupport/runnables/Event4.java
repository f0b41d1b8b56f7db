/*
 * Passes four arguments to each listener in the order added; a listener added during call is not
 * run until the next call.
 */
package com.solvelin.appsupport.runnables;

import java.util.concurrent.CopyOnWriteArrayList;

public class Event4<A, B, C, D>
{
	private final CopyOnWriteArrayList<Runnable4<A, B, C, D>> listeners = new CopyOnWriteArrayList<>();

	public void addListener(Runnable4<A, B, C, D> listener)
	{
		listeners.add(listener);
	}

	public void call(A a, B b, C c, D d)
	{
		for(Runnable4<A, B, C, D> listener : listeners)
			listener.run(a, b, c, d);
	}
}
