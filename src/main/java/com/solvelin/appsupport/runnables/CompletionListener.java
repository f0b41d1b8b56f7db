/*
 * Reports an operation's success or failure to a callback; propagateError passes an error to a
 * listener when there is one and otherwise rethrows it.
 */
package com.solvelin.appsupport.runnables;

import androidx.annotation.Nullable;

/**
 * Result callback. onComplete(success) leads to onComplete(success, error), which calls onSuccess()
 * or onFailure(error); a subclass overrides whichever level it needs.
 */
public abstract class CompletionListener
{
	public void onComplete(boolean success)
	{
		onComplete(success, null);
	}

	public void onComplete(boolean success, @Nullable Throwable error)
	{
		if(success)
			onSuccess();
		else
			onFailure(error);
	}

	protected void onSuccess()
	{
	}

	protected void onFailure(@Nullable Throwable error)
	{
	}

	/** Reports the error to the listener; with no listener the error is thrown on. */
	public static void propagateError(Throwable error, @Nullable CompletionListener listener)
	{
		// With a listener the error goes to onComplete(false, error); otherwise unchecked
		// throwables are rethrown as they are, and checked ones are wrapped in a RuntimeException,
		// since the method declares none.
		if(listener != null)
			listener.onComplete(false, error);
		else if(error instanceof RuntimeException)
			throw (RuntimeException) error;
		else if(error instanceof Error)
			throw (Error) error;
		else
			throw new RuntimeException(error);
	}
}
