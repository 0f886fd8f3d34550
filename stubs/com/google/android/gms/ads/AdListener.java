/*
 * Stand-in for the Google Mobile Ads SDK, which is an ad service and not served here: the
 * callback told when an ad closes.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
