/*
 * Callback that takes arguments of types A and B and returns R.
 */
package com.solvelin.appsupport.runnables;

public interface Function2<R, A, B>
{
	R run(A a, B b);
}
