/*
 * Callback that takes no arguments and returns a value of type R.
 */
package com.solvelin.appsupport.runnables;

public interface Function<R>
{
	R run();
}
