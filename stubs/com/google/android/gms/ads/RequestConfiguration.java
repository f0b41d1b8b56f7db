// Stand-in for the Google Mobile Ads SDK (AdMob), which is not served here: only the members the tree calls; every load reports no fill.
package com.google.android.gms.ads;

import java.util.List;

public class RequestConfiguration {
    public static class Builder {
        public Builder setTestDeviceIds(List<String> ids) {
            return this;
        }
    }
}
