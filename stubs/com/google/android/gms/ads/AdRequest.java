/*
 * Stand-in for the Google Mobile Ads SDK, which is an ad service and not served here: an ad
 * request that carries nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
