/*
 * Single-method test that the file finder uses to accept or reject a File.
 */
package com.zalvotec.utils.files;

public interface Predicate<T>
	{
	boolean apply(T input);
	}
