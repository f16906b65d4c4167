/*
 * Loads and shows a full-screen app-open ad each time the app process comes to the foreground. The
 * constructor registers the object for per-activity callbacks, which keep currentActivity pointing
 * at the latest started or resumed activity. It also registers for process lifecycle events, whose
 * ON_START calls showAdIfAvailable. A loaded ad is kept with its load time and counts as usable
 * for four hours; when none is usable, showing falls back to fetchAd, and dismissing a shown ad
 * clears it and fetches the next one.
 */
package info.ixvidor.ios;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.Date;

public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {

    /**
     * Static, so every instance shares it; it is set when an ad reaches the screen and cleared on
     * dismissal, which keeps a second show from starting on top of the first.
     */
    private static boolean showingAd = false;

    private final MyApplication myApplication;
    private AppOpenAd appOpenAd = null;
    private AppOpenAd.AppOpenAdLoadCallback loadCallback;
    private long loadTime = 0;
    private Activity currentActivity;

    public AppOpenManager(MyApplication myApplication) {
        this.myApplication = myApplication;
        this.myApplication.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    private AdRequest createAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Compares the time since loadTime with the given hours. For example, an ad loaded five hours
     * ago gives 18,000,000 ms against 4 × 3,600,000 = 14,400,000 ms, so it is stale. While
     * loadTime is still 0 the difference is the whole epoch time and the check fails.
     */
    private boolean wasLoadedWithinHours(long lenghtHours) {
        long dateDifference = new Date().getTime() - loadTime;
        long numMilisecondsPerHour = 3600000;
        return (dateDifference < (numMilisecondsPerHour * lenghtHours));
    }

    /**
     * Returns at once while a fresh ad is held, so repeated calls don't stack loads. A failed load
     * leaves appOpenAd as it was and nothing retries here; the next show attempt calls this again.
     */
    public void fetchAd() {
        if (isAdAvailable()) {
            return;
        }

        loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(AppOpenAd ad) {
                super.onAdLoaded(ad);
                appOpenAd = ad;
                // Stamping the arrival time starts the four-hour window that isAdAvailable checks.
                loadTime = (new Date()).getTime();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
            }
        };

        AdRequest request = createAdRequest();


        // Requests a portrait ad with the application context; the result arrives later through
        // loadCallback, not as a return value.
        AppOpenAd.load(
                myApplication, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", request,
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
    }

    public boolean isAdAvailable() {
        return appOpenAd != null && wasLoadedWithinHours(4);
    }

    public void showAdIfAvailable() {
        if (!showingAd && isAdAvailable()) {
            FullScreenContentCallback fullScreenContentCallback =
                    new FullScreenContentCallback() {

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Clearing the ad first makes isAdAvailable false, so the fetchAd
                            // below really starts a new load instead of returning early.
                            appOpenAd = null;
                            showingAd = false;
                            fetchAd();
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {

                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            showingAd = true;
                        }
                    };
            appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
            // Shown over whichever activity last started or resumed; that reference is null once
            // the activity has been destroyed.
            appOpenAd.show(currentActivity);

        } else {
            fetchAd();
        }
    }

    /**
     * Fires when the whole process moves to the foreground, not for each activity.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        showAdIfAvailable();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        currentActivity = null;
    }
}
