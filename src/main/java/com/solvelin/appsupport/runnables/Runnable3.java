/*
 * Callback that takes three typed arguments and returns nothing, like Runnable.
 */
package com.solvelin.appsupport.runnables;

public interface Runnable3<A, B, C>
{
	void run(A a, B b, C c);
}
