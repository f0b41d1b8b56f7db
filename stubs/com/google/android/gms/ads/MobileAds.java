// Stand-in for the Google Mobile Ads SDK (AdMob), which is not served here: only the members the tree calls; every load reports no fill.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Answers at once on the caller's thread; the SDK answers later.
        if (listener != null)
            listener.onInitializationComplete(new InitializationStatus() {
            });
    }

    public static void setAppMuted(boolean muted) {
    }

    public static void setRequestConfiguration(RequestConfiguration requestConfiguration) {
    }
}
