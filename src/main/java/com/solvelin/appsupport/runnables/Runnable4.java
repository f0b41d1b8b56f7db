/*
 * Callback that takes four typed arguments and returns nothing; Event4 runs these.
 */
package com.solvelin.appsupport.runnables;

public interface Runnable4<A, B, C, D>
{
	void run(A a, B b, C c, D d);
}
