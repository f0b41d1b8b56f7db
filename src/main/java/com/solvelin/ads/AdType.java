/*
 * The kinds of full-screen ad: interstitial or rewarded.
 */
package com.solvelin.ads;

public enum AdType
	{
	Interstitial,
	Rewarded
	}
