/*
 * Callback that takes one value of type T and returns nothing, through call().
 */
package com.solvelin.appsupport.runnables;

public interface Action1<T>
{
	void call(T value);
}
