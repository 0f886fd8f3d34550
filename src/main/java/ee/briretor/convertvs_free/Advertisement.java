/*
 * Shows or hides an AdView found in the given activity by posting one of two runnables to a
 * Handler made with this object, so the view changes run on that Handler's thread in posting
 * order. Showing and hiding each build a new AdRequest and load it before setting visibility and
 * enabled state.
 */
package ee.briretor.convertvs_free;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class Advertisement {


    /**
     * The no-argument Handler constructor binds to the Looper of the constructing thread, so this
     * object must be created on a thread with a Looper, such as the UI thread.
     */
    private final Handler adsHandler = new Handler();

    final Runnable unshowAdsRunnable = new Runnable() {

        @Override
        public void run() {
            unshowAds();

        }
    };

    final Runnable showAdsRunnable = new Runnable() {

        @Override
        public void run() {
            showAds();

        }
    };

    private AdView adView;

    public Advertisement(Activity activity, int adView_id) {
        adView = activity.findViewById(adView_id);
    }

    private void showAds() {
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setVisibility(View.VISIBLE);
        adView.setEnabled(true);
    }

    private void unshowAds() {
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setVisibility(View.GONE);
        adView.setEnabled(false);
    }

    public void showAdvertisement() {
        adsHandler.post(showAdsRunnable);
    }

    public void hideAdvertisement() {
        adsHandler.post(unshowAdsRunnable);
    }
}
