package info.ixvidor.ios;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;

import unnamed.NotificationSettings;

/**
 * Plays Android's part for the popup: lists apps as installed, binds ntfservice, posts
 * notifications to it and creates ShowNotification when the app starts it.
 */
final class Host {
    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A new process: the app's static state as it is at start. */
    static void newProcess() {
        ntfservice.displayState = 0;
        ntfservice.currentPackageName = "";
        NotificationSettings.loaded = false;
        MainActivity.handler = null;
        ShowNotification.lightWindowManager = null;
        ShowNotification.darkWindowManager = null;
        ShowNotification.notificationView = null;
        ShowNotification.notificationLayout = null;
    }

    /** Lists an app as installed under the label, with a launch activity. */
    static void install(String packageName, CharSequence label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager packageManager = shadowOf(app().getPackageManager());
        packageManager.installPackage(info);
        packageManager.setApplicationIcon(packageName, new ColorDrawable(Color.BLUE));
        ComponentName launcher = new ComponentName(packageName, packageName + ".MainActivity");
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launcher, filter);
    }

    static ntfservice bindListener() {
        return Robolectric.buildService(ntfservice.class).create().bind().get();
    }

    static Notification notification(String title, String text) {
        Notification notification = new Notification();
        notification.extras.putCharSequence(Notification.EXTRA_TITLE, title);
        notification.extras.putCharSequence(Notification.EXTRA_TEXT, text);
        return notification;
    }

    /**
     * Posts the notification to the shade and the listener; creates ShowNotification and answers
     * true if the listener starts it.
     */
    static boolean post(ntfservice listener, String packageName, Notification notification) {
        StatusBarNotification posted = new StatusBarNotification(packageName, packageName, 1, null,
                0, 0, notification, Process.myUserHandle(), null, System.currentTimeMillis());
        shadowOf(listener).addActiveNotification(posted);
        listener.onNotificationPosted(posted);
        Intent started = shadowOf(app()).getNextStartedService();
        if (started == null) {
            return false;
        }
        Robolectric.buildService(ShowNotification.class, started).create();
        return true;
    }

    static void advance(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the last popup go away, then posts and waits until the popup has been filled in. */
    static void show(ntfservice listener, String packageName, Notification notification) {
        advance(5000);
        post(listener, packageName, notification);
        advance(1000);
    }

    static boolean visible() {
        return ShowNotification.notificationView != null
                && ShowNotification.notificationView.getVisibility() == android.view.View.VISIBLE;
    }
}
