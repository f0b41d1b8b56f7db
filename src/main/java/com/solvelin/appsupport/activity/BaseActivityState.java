/*
 * Keeps the per-activity state that survives recreation through the saved-instance bundle: whether
 * the interstitial ad was shown, plus the callbacks of pending activity results keyed by request
 * code.
 */
package com.solvelin.appsupport.activity;

import com.solvelin.appsupport.subclasses.StaticRequestCallback;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Serialized into the saved-instance bundle; every subclass field must be serializable.
 */
public class BaseActivityState implements Serializable {
    public boolean adInterstitialShown = false;
    /** callbacks of pending activity results, by request code */
    HashMap<Integer, StaticRequestCallback<?>> requestCallbacks = new HashMap<>();
    int nextRequestCode = 0;
}
