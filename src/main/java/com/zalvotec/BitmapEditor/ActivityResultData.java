/*
 * Holds one activity result's request code, result code and intent unchanged, so BEActivity can
 * hand them to the fragment after it has initialised.
 */
package com.zalvotec.BitmapEditor;

import android.content.Intent;

/**
 * An activity result kept until the editor fragment can handle it.
 */
public class ActivityResultData {
	public final int requestCode, resultCode;
	public final Intent data;

	public ActivityResultData(int requestCode, int resultCode, Intent data) {
		this.requestCode = requestCode;
		this.resultCode = resultCode;
		this.data = data;
	}
}
