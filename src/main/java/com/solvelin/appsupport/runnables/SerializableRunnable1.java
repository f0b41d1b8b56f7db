/*
 * Runnable1 that is also Serializable, so instances can be written with saved state.
 */
package com.solvelin.appsupport.runnables;

import java.io.Serializable;

public interface SerializableRunnable1<A> extends Runnable1<A>, Serializable
{
}
