/*
 * Base for activity-result callbacks that are serialized with saved state, so a subclass may keep
 * only serializable fields. Both hooks do nothing until overridden, and the subclass fixes the
 * activity type A.
 */
package com.solvelin.appsupport.subclasses;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.appsupport.activity.BaseActivity;

import java.io.Serializable;

/**
 * Callback of an activity result. It is kept with the activity state, so it must not refer to the
 * activity or its views: it gets the current activity when the result arrives.
 */
public abstract class StaticRequestCallback<A extends BaseActivity<?, ?, ?>> implements Serializable {
	private static final long serialVersionUID = 1L;

	/** the result was RESULT_OK */
	public void onSuccess(@NonNull A activity, @Nullable Intent data) {
	}

	/** any result; called after onSuccess() */
	public void onComplete(@NonNull A activity, int resultCode, @Nullable Intent data) {
	}
}
