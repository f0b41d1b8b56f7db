package com.zalvotec.classes;

/**
 * A one-method callback that carries a value of type T; the grid holds one as its item event
 * listener.
 */
public interface GeneralListener<T>
	{
	void onEvent(T data);
	}
