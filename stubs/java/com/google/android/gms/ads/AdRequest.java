/* Stand-in for the Mobile Ads SDK, which no registry here serves (see MobileAds). */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
