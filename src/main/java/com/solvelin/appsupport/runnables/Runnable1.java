/*
 * Callback that takes one argument of type A and returns nothing.
 */
package com.solvelin.appsupport.runnables;

public interface Runnable1<A>
{
	void run(A a);
}
