package info.ixvidor.ios;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.SystemClock;

import androidx.startup.InitializationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import unnamed.NotificationSettings;

/**
 * Starts the app in its host, Robolectric, and posts one notification to it (README: the start).
 * Only Android's part is done here; the popup comes from the app's own code. Properties: pkg,
 * label, title, text and infoText (which rings the bell).
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() {
        String packageName = System.getProperty("pkg", "com.example.chat");
        Robolectric.setupContentProvider(InitializationProvider.class);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Animation frames come with the clock, 60 a second, as on a device's display.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        Host.install(packageName, System.getProperty("label", "Chat"));
        // The platform's media player knows how long the bell is.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        ntfservice listener = Host.bindListener();

        Notification notification = Host.notification(System.getProperty("title", "Ann"),
                System.getProperty("text", "Lunch?"));
        if (System.getProperty("infoText") != null) {
            notification.extras.putCharSequence(Notification.EXTRA_INFO_TEXT, System.getProperty("infoText"));
        }
        System.out.println("posted from " + packageName);
        long posted = SystemClock.uptimeMillis();
        Host.post(listener, packageName, notification);
        if (listener.mediaPlayer != null && shadowOf(listener.mediaPlayer).isPrepared()) {
            shadowOf(listener.mediaPlayer).invokePreparedListener(); // as Android reports it prepared
            System.out.println("bell: " + NotificationSettings.bell
                    + (listener.mediaPlayer.isPlaying() ? " playing" : " silent"));
        }

        String last = "";
        boolean shown = false;
        while (SystemClock.uptimeMillis() - posted < 10000 && !(shown && !Host.visible())) {
            Host.advance(50);
            shown |= Host.visible();
            String now = describe();
            if (!now.equals(last)) {
                System.out.println(SystemClock.uptimeMillis() - posted + " ms: " + now);
                last = now;
            }
        }
    }

    private static String describe() {
        if (!Host.visible()) {
            return "popup gone";
        }
        return "popup visible (" + (ShowNotification.notificationView.getId() == R.id.notifi_layout_view_light
                ? "light" : "dark") + ") app=\"" + ShowNotification.appNameView.getText()
                + "\" title=\"" + ShowNotification.titleView.getText()
                + "\" text=\"" + ShowNotification.contentView.getText()
                + "\" y=" + ShowNotification.notificationView.getTranslationY();
    }
}
