/*
 * Checks the notification popup end to end under Robolectric: each test resets the app's static
 * state, lists two apps as installed, binds ntfservice through Host and posts notifications, then
 * reads ShowNotification's static views to see what is shown and when. The tests cover when the
 * popup appears and goes away, which notifications are dropped, how title, text, label, icon,
 * alignment and theme are chosen, the bell, overlay permission, tap versus swipe, and settings
 * read from the prefs MyPref.
 */
package info.ixvidor.ios;

import static info.ixvidor.ios.Host.advance;
import static info.ixvidor.ios.Host.app;
import static info.ixvidor.ios.Host.notification;
import static info.ixvidor.ios.Host.post;
import static info.ixvidor.ios.Host.show;
import static info.ixvidor.ios.Host.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerImpl;

import com.vanniktech.emoji.EmojiManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Calendar;

import unnamed.NotificationSettings;

@RunWith(RobolectricTestRunner.class)
public class PopupTest {
    private static final String CHAT = "com.example.chat";

    private ntfservice listener;

    @Before
    public void setUp() {
        // ntfservice and ShowNotification keep their state in static fields that outlive a test,
        // so each test starts by resetting them as a fresh process would.
        Host.newProcess();
        Host.install(CHAT, "Chat");
        Host.install("com.whatsapp", "WhatsApp");
    }

    /**
     * Tests write these prefs before bindListener, since settings are loaded only once per
     * process.
     */
    private SharedPreferences.Editor prefs() {
        return app().getSharedPreferences("MyPref", 0).edit();
    }

    private String shownText() {
        return ShowNotification.contentView.getText().toString();
    }

    @Test
    public void postedNotificationPopsUpWithLabelIconTitleAndText() {
        listener = Host.bindListener();
        post(listener, CHAT, notification("Ann", "Lunch?"));
        // Not visible at 800 ms but visible at 1000 ms, so the popup appears within that 200 ms
        // window.
        advance(800);
        assertFalse(visible());

        advance(200);
        assertTrue(visible());
        assertEquals("Chat", ShowNotification.appNameView.getText().toString());
        assertNotNull(ShowNotification.appIconView.getDrawable());
        assertEquals("Ann", ShowNotification.titleView.getText().toString());
        assertEquals("Lunch?", shownText());
        advance(300);
        // 300 ms later the slide has ended at one dp rounded up to whole pixels, 1.0 at density 1.
        assertEquals(Math.ceil(app().getResources().getDisplayMetrics().density),
                ShowNotification.notificationView.getTranslationY(), 0.01);
    }

    @Test
    public void notificationsThatMustNotPopUpAreDropped() {
        listener = Host.bindListener();
        Notification progress = notification("Upload", "40%");
        progress.extras.putInt(Notification.EXTRA_PROGRESS, 40);
        progress.extras.putInt(Notification.EXTRA_PROGRESS_MAX, 100);
        // post answers false when no ShowNotification start follows, so each of these four is
        // dropped at the listener.
        assertFalse(post(listener, "android", notification("System", "from android")));
        assertFalse(post(listener, CHAT, notification("", "no title")));
        assertFalse(post(listener, CHAT, notification("Mail", "Checking for new messages")));
        assertFalse(post(listener, CHAT, progress));

        assertTrue(post(listener, CHAT, notification("Ann", "Hi")));
        // While the first popup is under way a second notification gets no popup, and it stays as
        // the newest active notification in the shade.
        assertFalse("a popup already in progress", post(listener, "com.whatsapp", notification("Bob", "Hey")));
        StatusBarNotification[] shade = listener.getActiveNotifications();
        assertEquals("left in the shade", "com.whatsapp", shade[shade.length - 1].getPackageName());
        advance(1000);
        assertEquals("Ann", ShowNotification.titleView.getText().toString());
        assertEquals("Hi", shownText());
        advance(5000);
        // The text Hey was already posted once, from WhatsApp while the first popup was up, and
        // posting it again from Chat is refused even after the popup is gone.
        assertFalse("the same text again", post(listener, CHAT, notification("Bob", "Hey")));

        // A maximum of 0 marks indeterminate progress, which pops up unlike the 40-of-100 one
        // above.
        progress.extras.putInt(Notification.EXTRA_PROGRESS_MAX, 0);
        assertTrue("indeterminate progress pops up", post(listener, CHAT, progress));
    }

    @Test
    public void textLinesGiveTheFirstLineOrForChatAppsTheLast() {
        listener = Host.bindListener();
        Notification lines = notification("Group", "2 new messages");
        // With EXTRA_TEXT_LINES set the shown text comes from the lines, not EXTRA_TEXT: the first
        // line for Chat, the last one for com.whatsapp.
        lines.extras.putCharSequenceArray(Notification.EXTRA_TEXT_LINES, new CharSequence[]{"one", "two"});
        show(listener, CHAT, lines);
        assertEquals("one", shownText());

        lines.extras.putCharSequenceArray(Notification.EXTRA_TEXT_LINES, new CharSequence[]{"three", "four"});
        show(listener, "com.whatsapp", lines);
        assertEquals("four", shownText());
        assertEquals("WhatsApp", ShowNotification.appNameView.getText().toString());
    }

    @Test
    public void unknownOrStyledAppRightToLeftAndLargeIconFollowTheRules() {
        listener = Host.bindListener();
        // A package not listed as installed gets the label Notification.
        show(listener, "com.not.installed", notification("Ann", "Hi"));
        assertEquals("Notification", ShowNotification.appNameView.getText().toString());
        SpannableString styled = new SpannableString("Mail");
        styled.setSpan(new StyleSpan(Typeface.BOLD), 0, 4, 0);
        // A bold span in the label is dropped and plain Mail is shown; Latin text is left-aligned.
        Host.install("com.example.mail", styled);
        show(listener, "com.example.mail", notification("Ann", "styled label"));
        assertEquals("Mail", ShowNotification.appNameView.getText().toString());
        assertEquals(Gravity.LEFT, ShowNotification.contentView.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);

        // Hebrew text is right-aligned and a large icon shows the user icon; the next
        // notification, without one, hides it again.
        Notification withIcon = notification("Dana", "שלום");
        withIcon.largeIcon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        show(listener, CHAT, withIcon);
        assertEquals(Gravity.RIGHT, ShowNotification.contentView.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(View.VISIBLE, ShowNotification.userIconView.getVisibility());

        show(listener, CHAT, notification("Dana", "no icon"));
        assertEquals(View.GONE, ShowNotification.userIconView.getVisibility());
    }

    @Test
    public void settingsHideTitleContentAndImage() {
        // With title, content and img off, a fixed title is shown, and the text and user icon are
        // hidden even though an icon is set.
        prefs().putBoolean("title", false).putBoolean("content", false).putBoolean("img", false).commit();
        listener = Host.bindListener();
        Notification notification = notification("Ann", "secret");
        notification.largeIcon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        show(listener, CHAT, notification);
        assertEquals("You have a new message", ShowNotification.titleView.getText().toString());
        assertEquals(View.GONE, ShowNotification.contentView.getVisibility());
        assertEquals(View.GONE, ShowNotification.userIconView.getVisibility());
    }

    @Test
    public void themeFollowsLightDarkOrTheHour() {
        // lightdark set to dark picks the dark layout; once automatic_theme is on, the hour
        // decides, light before hour 20.
        prefs().putString("lightdark", "dark").commit();
        listener = Host.bindListener();
        show(listener, CHAT, notification("Ann", "Hi"));
        assertFalse(ShowNotification.isLightTheme);
        assertEquals(R.id.notifi_layout_view_dark, ShowNotification.notificationView.getId());

        prefs().putBoolean("automatic_theme", true).commit();
        show(listener, CHAT, notification("Ann", "Hi again"));
        // The expected value comes from the same clock hour, so this holds at any time of day.
        assertEquals(Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 20, ShowNotification.isLightTheme);
    }

    @Test
    public void bellPlaysWhenTheNotificationHasInfoText() {
        // Every source gets a 200 ms duration, so the bell ends inside the 300 ms advanced below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        listener = Host.bindListener();
        Notification notification = notification("Ann", "Hi");
        // An info text makes the listener prepare a player for the bell.
        notification.extras.putCharSequence(Notification.EXTRA_INFO_TEXT, "2");
        post(listener, CHAT, notification);
        ShadowMediaPlayer player = shadowOf(listener.mediaPlayer);
        assertTrue(player.isPrepared());
        player.invokePreparedListener(); // the platform reports a prepared player, as Android does
        assertTrue(listener.mediaPlayer.isPlaying());
        advance(300);
        // END is the state the shadow player enters once it is released, here after playback.
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @Test
    public void popupGoesAwayAfterThreeSecondsAndTheNextOneShows() {
        listener = Host.bindListener();
        post(listener, CHAT, notification("Ann", "one"));
        // 4100 ms after posting the popup is still up; 400 ms later it is gone and displayState is
        // back to 0, so the next post pops up again.
        advance(900 + 300 + 2900);
        assertTrue(visible());
        advance(400);
        assertFalse(visible());
        assertEquals(0, ntfservice.displayState);

        post(listener, CHAT, notification("Ann", "two"));
        advance(1000);
        assertTrue(visible());
        assertEquals("two", shownText());
    }

    /** The window manager refuses overlays until the user allows them. */
    @Implements(value = WindowManagerImpl.class, isInAndroidSdk = false)
    public static class OverlayPermission extends ShadowWindowManagerImpl {
        /**
         * Static so the test can flip it on the shadow Robolectric creates; while false every
         * addView is refused.
         */
        static boolean granted;

        @Implementation
        @Override
        public void addView(View view, ViewGroup.LayoutParams params) {
            if (!granted) {
                // The app meets the same exception a device raises for a window it may not add.
                throw new WindowManager.BadTokenException("permission denied for window type");
            }
            super.addView(view, params);
        }
    }

    @Test
    @Config(shadows = OverlayPermission.class)
    public void popupShowsOnceOverlaysAreAllowed() {
        listener = Host.bindListener();
        // The refused popup must not block the next one: after granting, the second show attaches
        // to a window and is visible.
        show(listener, CHAT, notification("Ann", "not allowed yet"));
        OverlayPermission.granted = true;
        show(listener, CHAT, notification("Ann", "allowed"));
        assertTrue(visible());
        assertTrue(ShowNotification.notificationView.isAttachedToWindow());
    }

    /**
     * Sends one gesture at x 100, 10 ms per step: the first y is a down, the last an up, any
     * between are moves. Two equal ys make a tap; 100, 70, 40, 10 moves 90 px up in 30 ms, which
     * the test counts on as a fling.
     */
    private void touch(float... ys) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            ShowNotification.notificationView.dispatchTouchEvent(
                    MotionEvent.obtain(down, down + 10L * i, action, 100, ys[i], 0));
        }
    }

    @Test
    public void tapOpensTheAppAndSwipeOnlyHides() {
        listener = Host.bindListener();
        show(listener, CHAT, notification("Ann", "tap me"));
        touch(100, 100);
        advance(300);
        assertFalse(visible());
        Intent launched = shadowOf(app()).getNextStartedActivity();
        // A tap starts the posting app's launcher activity, the one Host.install registered.
        assertEquals(CHAT + ".MainActivity", launched.getComponent().getClassName());

        show(listener, CHAT, notification("Ann", "swipe me"));
        touch(100, 70, 40, 10);
        advance(300);
        assertFalse(visible());
        // A swipe hides the popup without starting anything.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void settingsLoadOncePerProcess() {
        prefs().putBoolean("title", false).putString("bell", "other.mp3").commit();
        Host.bindListener();
        assertFalse(NotificationSettings.showTitle);
        assertEquals("other.mp3", NotificationSettings.bell);

        // A change made after the first load has no effect; the second bind in the same process
        // keeps the loaded value.
        prefs().putBoolean("title", true).commit();
        Host.bindListener();
        assertFalse(NotificationSettings.showTitle);
    }

    @Test
    public void emojiSetIsInstalled() {
        // Destroying first clears any emoji provider left from earlier, so the span below shows
        // bindListener installs one.
        EmojiManager.destroy();
        Host.bindListener();
        SpannableString text = new SpannableString("hi \uD83D\uDE00");
        EmojiManager.getInstance().replaceWithImages(app(), text, 20, 20);
        // One span over the smiley means it was replaced by an image.
        assertEquals(1, text.getSpans(0, text.length(), Object.class).length);
    }
}
