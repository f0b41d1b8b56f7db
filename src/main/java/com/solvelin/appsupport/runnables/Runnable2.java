/*
 * Callback that takes arguments of types A and B and returns nothing.
 */
package com.solvelin.appsupport.runnables;

public interface Runnable2<A, B>
{
	void run(A a, B b);
}
