package com.solvelin.appsupport.activity;

import java.io.Serializable;

/**
 * Serialized into the saved-instance bundle; every subclass field must be serializable.
 */
public class BasicActivityState implements Serializable {
    public boolean adInterstitialShown = false;
}
