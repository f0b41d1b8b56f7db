/*
 * Callback that takes one argument of type A and returns a value of type R.
 */
package com.solvelin.appsupport.runnables;

public interface Function1<R, A>
{
	R run(A a);
}
