/*
 * Static pass-throughs to A for behaviour and debug events.
 */
package com.zalvotec.BitmapEditor.utils;

import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

/**
 * App Analytics wrap (BitmapEditor counterpart of TEA)
 */
public class BEA {
	public static void sendBehaviorEvent(String action, String label) {
		A.sendBehaviorEvent(action, label);
	}

	public static void sendBehaviorEvent(String action, String label, float sampling) {
		A.sendBehaviorEvent(action, label, false, sampling);
	}

	/**
	 * Alternate spelling of the two-argument sendBehaviorEvent; both forward the same call.
	 */
	public static void sendBehaviourEvent(String action, String label) {
		sendBehaviorEvent(action, label);
	}

	public static void sendDebugEvent(String label, String description) {
		A.sendDebugEvent(label, description);
		// Each debug event is also passed to D.oc as one "DEBUG EVENT label: description" string.
		D.oc(2, "DEBUG EVENT " + label + ": " + description);
	}
}
