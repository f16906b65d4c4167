/*
 * Drives the app-open ad through the app's lifecycle under Robolectric: each test starts the app,
 * sends it to the background and back, and checks whether an ad dialog appears over the activity.
 * The tests expect the first return to show nothing and a later return to show an ad, expect a
 * fresh ad after one is dismissed, and expect an ad loaded four hours earlier to be skipped and
 * replaced.
 */
package info.ixvidor.ios;

import static info.ixvidor.ios.Host.advance;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AppOpenAdTest {
    private MyApplication app;
    private ActivityController<MainActivity> activity;

    /** Android's part at start: the manifest's startup provider, then the launcher activity. */
    @Before
    public void startApp() throws Exception {
        app = (MyApplication) Host.app();
        // AppInitializer keeps a static instance between tests; clearing sInstance lets the
        // startup provider run its initializers again for this test's application.
        Field initializer = AppInitializer.class.getDeclaredField("sInstance");
        initializer.setAccessible(true);
        initializer.set(null, null);
        Robolectric.setupContentProvider(InitializationProvider.class);
        // setup() takes the activity through create, start and resume; the 100 ms advance lets
        // main-looper work posted during start run.
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        advance(100);
    }

    /** The process ends: the app leaves the foreground, and its observer goes with it. */
    @After
    public void endProcess() {
        toBackground();
        // ProcessLifecycleOwner lives for the whole process, so removing the observer keeps this
        // test's AppOpenManager from getting events in later tests.
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(app.appOpenManager);
    }

    /** Past ProcessLifecycleOwner's 700 ms delay, so the process lifecycle reaches ON_STOP. */
    private void toBackground() {
        activity.pause().stop();
        advance(1000);
    }

    private void backgroundAndBack() {
        toBackground();
        activity.restart().resume();
        advance(100);
    }

    @Test
    public void adIsFetchedFirstShownNextTimeAndFetchedAgainOnceClosed() {
        assertNull(ShadowDialog.getLatestDialog());

        backgroundAndBack();
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        // The owner is the activity that came back, so the ad was put over it.
        assertSame(activity.get(), ad.getOwnerActivity());

        ad.dismiss();
        advance(100);
        backgroundAndBack();
        Dialog next = ShadowDialog.getLatestDialog();
        // A different dialog shows that closing the first ad led to a new one rather than the same
        // ad shown again.
        assertNotSame(ad, next);
        assertTrue(next.isShowing());
        next.dismiss();
    }

    @Test
    public void adLoadedFourHoursAgoIsNotShownButFetchedAgain() throws Exception {
        Field loadTime = AppOpenManager.class.getDeclaredField("loadTime");
        loadTime.setAccessible(true);
        // Moving loadTime back four hours makes the held ad count as too old, so the next return
        // shows nothing.
        loadTime.setLong(app.appOpenManager, System.currentTimeMillis() - 4 * 3600000L);
        backgroundAndBack();
        assertNull(ShadowDialog.getLatestDialog());

        backgroundAndBack();
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        ad.dismiss();
    }
}
