/*
 * Receives posted notifications, cancels those that pass its filters from the status bar, and
 * shows them again as a sliding popup in the overlay that ShowNotification builds. onCreate loads
 * the popup settings and sets up handlers. onNotificationPosted filters each post, cancels it, may
 * play a bell, picks a theme and restarts ShowNotification; 900 ms later it fills the shared
 * static views and animates them in. The end of that animation calls dismissNotification, which
 * slides the popup out three seconds later. The static displayState flag links these steps: it is
 * set to 1 for a popup in progress, cleared when the slide-out ends and on most failures, and
 * checked to drop overlapping posts.
 */
package info.ixvidor.ios;

import android.animation.Animator;
import android.app.Notification;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.view.Gravity;
import android.view.View;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.ios.IosEmojiProvider;

import java.io.IOException;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.NotificationSettings;

public class ntfservice extends NotificationListenerService {
    /**
     * Package of the notification last placed on the popup; ShowNotification's tap handler opens
     * this app.
     */
    public static String currentPackageName = "";
    /**
     * Shared gate where 0 means idle and 1 means a popup is in progress. onNotificationPosted sets
     * it to 1 before showing, and the end of the slide-out and most error paths set it back to 0.
     */
    public static int displayState = 0;
    /**
     * Overwritten both when a notification arrives and again when its popup is filled.
     */
    public static StatusBarNotification lastNotification;

    Context appContext;
    Handler handler;
    /**
     * Screen density rounded up and used in pixels as the popup's resting offset; for example,
     * 2.625 becomes 3.
     */
    int displayDensity;
    MediaPlayer mediaPlayer;

    Bundle notificationExtras = null;
    String packageName = "";
    String title = "";
    String text = "";
    /**
     * Text of the last notification that passed the duplicate check. It is never cleared, so it
     * carries across notifications for the life of the service.
     */
    String lastText = "";

    SharedPreferences preferences;

    /**
     * Reports whether the text holds any Hebrew or Arabic character (basic, supplement and
     * presentation-form blocks), which makes the popup right-align it. One such character is
     * enough: "Hi שלום" returns true and "Hello" false. A null text throws inside the try, which
     * clears displayState and returns false.
     */
    boolean isRtlText(String text) {
        try {
            final Pattern rtlPattern = Pattern.compile("[\u0600-\u06FF\u0750-\u077F\u0590-\u05FF\uFE70-\uFEFF]");
            final Matcher m = rtlPattern.matcher(text);

            if (m.find()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            displayState = 0;
            return false;
        }
    }

    /**
     * Schedules the slide-out. Only when the popup is visible, after 3000 ms on
     * MainActivity.handler, it moves the container 350 px up over 300 ms, then hides the view and
     * sets displayState to 0, which lets the next notification through. A hidden popup is left
     * alone, and displayState is not touched in that case.
     */
    public void dismissNotification(){
        try {
            if(ShowNotification.notificationView.getVisibility() == View.VISIBLE) {
                ShowNotification.notificationLayout.clearAnimation();
                MainActivity.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ShowNotification.notificationLayout.animate()
                                .translationY(-350.0f).setDuration(300)
                                .setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        ShowNotification.notificationView.setVisibility(View.GONE);
                                        displayState = 0;
                                    }

                                    // A cancelled slide-out snaps the container back to
                                    // translation 0 within 1 ms and keeps the view shown.
                                    @Override
                                    public void onAnimationCancel(Animator animation) {
                                        ShowNotification.notificationView.setVisibility(View.VISIBLE);
                                        ShowNotification.notificationLayout.animate().translationY(0.0f).setDuration(1);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {

                                    }
                                });
                    }
                }, 3000);
            }
        } catch (Exception e) {
            // Any failure, including views that were never created, reopens the gate and hides the
            // popup if it exists.
            displayState = 0;
            if(ShowNotification.notificationView != null) {
                ShowNotification.notificationView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Scans usage events from the last 100 seconds (1000 × 100 ms) and returns the package of the
     * latest MOVE_TO_FOREGROUND event, so the app foregrounded most recently wins. It returns an
     * empty string below the version check, when no such event exists, or on any exception; an
     * exception is also reported to Crashlytics and clears displayState.
     */
    public String getForegroundPackage() {
        try {
            String currentApp = "";
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                UsageStatsManager usm = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);
                long time = System.currentTimeMillis();
                UsageEvents usageEvents = usm.queryEvents(time - 1000 * 100, time);
                UsageEvents.Event event = new UsageEvents.Event();
                while (usageEvents.hasNextEvent()) {
                    usageEvents.getNextEvent(event);
                    if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                        currentApp = event.getPackageName();
                    }
                }
            }

            return currentApp;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            displayState = 0;
            return "";
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // Registers the iOS emoji provider with the emoji library each time the service is
        // created.
        EmojiManager.install(new IosEmojiProvider());

        // Settings load from "MyPref" only once per process, guarded by
        // NotificationSettings.loaded. Absent keys take the defaults given here; for example, the
        // bell falls back to "bamboo.mp3".
        preferences = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);
        if (!NotificationSettings.loaded) {
            NotificationSettings.loaded = true;
            NotificationSettings.ns = preferences.getBoolean("ns", true);
            NotificationSettings.nsApp = preferences.getBoolean("nsapp", true);
            NotificationSettings.bell = preferences.getString("bell", "bamboo.mp3");
            NotificationSettings.showImage = preferences.getBoolean("img", true);
            NotificationSettings.showTitle = preferences.getBoolean("title", true);
            NotificationSettings.showContent = preferences.getBoolean("content", true);
            NotificationSettings.lockscreen = preferences.getBoolean("lockscreen", false);
        }

        // dismissNotification posts to MainActivity.handler, so one is created here if none exists
        // yet. Created on the service's main thread, it uses the main looper.
        if(MainActivity.handler == null){
            MainActivity.handler = new Handler();
        }

        handler = new Handler(Looper.getMainLooper());
        displayDensity = (int) Math.ceil(getResources().getDisplayMetrics().density);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Removals are ignored, so a popup that is already scheduled still appears after its source
     * notification has gone.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {

    }

    /**
     * Steps run in a fixed order. It skips system and untitled posts, picks the text, and skips a
     * known sync message, duplicates and determinate progress. It then passes the displayState
     * gate, cancels the original, plays the bell, chooses the theme, restarts ShowNotification
     * and, 900 ms later, fills and animates the popup.
     */
    @Override
    public void onNotificationPosted(final StatusBarNotification notification) {
        try {
            // The instance fields are reset first because they would otherwise still hold the
            // previous notification's values; only lastText survives.
            packageName = "";
            title = "";
            text = "";
            lastNotification = notification;
            packageName = notification.getPackageName();

            // Posts from the "android" system package are ignored entirely.
            if(packageName.equals("android") || packageName.trim().equals("Android System")) {
                return;
            }

            notificationExtras = notification.getNotification().extras;
            // Reads the standard title extra; a missing or blank title ends the call before any
            // text is read.
            title = notificationExtras.getCharSequence("android.title", "").toString();

            if(title.trim().equals("")) {
                return;
            }

            // Whether the notification has info text; it later decides whether the bell sound is
            // played.
            boolean hasInfoText = notificationExtras.containsKey("android.infoText");
            try {
                // For inbox-style notifications the loop keeps the first line, except for
                // com.whatsapp and com.instagram.android, where it runs to the end and keeps the
                // last. Lines ["A", "B", "C"] give "A" normally and "C" for those two packages.
                CharSequence[] textLines = notificationExtras.getCharSequenceArray("android.textLines");
                if (textLines != null) {
                    for (CharSequence line : textLines) {
                        text = line.toString();
                        if (!packageName.equals("com.whatsapp") && !packageName.equals("com.instagram.android")) {
                            break;
                        }
                    }
                }
            } catch (NullPointerException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                text = "";
            }

            // Falls back to the plain text extra only when no line was found; an empty text still
            // continues.
            if(text.equals("") && notificationExtras.getCharSequence("android.text") != null) {
                text = notificationExtras.getCharSequence("android.text", "").toString();
            }

            if(text.equals("Checking for new messages")) {
                displayState = 0;
                return;
            }

            // Skips a notification whose trimmed text equals the stored previous text, such as two
            // posts that both read "Hello". The check is off while the stored text is blank, so
            // after an empty-text post the next one always passes.
            if(!lastText.trim().equals("")){
                if(text.trim().equals(lastText)){
                    return;
                }
            }

            lastText = text;

            boolean isOngoing = false;
            // Determinate progress, with a max other than 0, is skipped. Every other notification,
            // with or without progress extras, is shown further down.
            if (notificationExtras.containsKey(Notification.EXTRA_PROGRESS) &&
                    notificationExtras.containsKey(Notification.EXTRA_PROGRESS_MAX)) {
                if (notificationExtras.getInt(Notification.EXTRA_PROGRESS_MAX) != 0) {
                    displayState = 0;
                    return;
                } else {
                    isOngoing = false;
                }
            }

            // While a popup is in progress a new post is dropped and the flag is reset to 0, so
            // the post after it passes even if the first popup is still on screen.
            if(displayState != 0){
                displayState = 0;
                return;
            }

            // The original notification is cancelled after the displayState gate. A notification
            // dropped by that gate therefore stays in the shade.
            try {
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                    // Before Lollipop a notification is identified by package, tag and id; from
                    // Lollipop on, its key is used.
                    cancelNotification(notification.getPackageName(), notification.getTag(), notification.getId());
                } else {
                    cancelNotification(notification.getKey());
                }
            } catch (NullPointerException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            // Marks a popup as in progress; the end of dismissNotification's slide-out resets it
            // to 0.
            displayState = 1;
            String fgPackageName = "";

            if(!NotificationSettings.nsApp){
                try {
                    fgPackageName = getForegroundPackage();
                    if(packageName.equals(fgPackageName)){
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    displayState = 0;
                }
            }

            try {
                if(hasInfoText){
                    try {
                        mediaPlayer = new MediaPlayer();
                        mediaPlayer.reset();

                        // The notification stream makes the bell follow the device's notification
                        // volume.
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);

                        // The bell is an asset file named by the bell setting; its start offset
                        // and length are passed because openFd returns a region inside the
                        // packaged file.
                        final AssetFileDescriptor descriptor = getAssets().openFd(NotificationSettings.bell);

                        mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                        mediaPlayer.prepare();
                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mediaPlayer) {
                                mediaPlayer.start();
                            }
                        });
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mediaPlayer) {
                                // The descriptor stays open until playback completes, and is then
                                // closed here with the player.
                                try {
                                    descriptor.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                try {
                                    mediaPlayer.release();
                                } catch (SecurityException e) {

                                }
                            }
                        });
                    } catch (IllegalStateException e) {
                        // A player or asset failure clears displayState, but the popup below still
                        // goes ahead.
                        e.printStackTrace();
                        displayState = 0;
                        FirebaseCrashlytics.getInstance().recordException(e);
                    } catch (IOException e) {
                        e.printStackTrace();
                        displayState = 0;
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            } catch (SecurityException e) {
                displayState = 0;
               FirebaseCrashlytics.getInstance().recordException(e);
            }

            if(!isOngoing) {
                // With automatic theme on, 20:00–23:59 uses the dark layout and every other hour
                // the light one; for example, hour 21 gives dark and hour 7 gives light. Otherwise
                // the "lightdark" preference decides, with light as the default and any other
                // value meaning dark.
                if (preferences.getBoolean("automatic_theme", false)) {
                    Calendar calendar = Calendar.getInstance();
                    int currentHour = calendar.get(Calendar.HOUR_OF_DAY);

                    if (currentHour >= 20 && currentHour < 24) {
                        ShowNotification.isLightTheme = false;
                    } else {
                        ShowNotification.isLightTheme = true;
                    }
                } else {
                    if (preferences.getString("lightdark", "light").equals("light")) {
                        ShowNotification.isLightTheme = true;
                    } else {
                        ShowNotification.isLightTheme = false;
                    }
                }

                try {
                    // The service is stopped before it is started again, so its onCreate, which
                    // reads isLightTheme, can run anew with the theme just chosen.
                    stopService(new Intent(this, ShowNotification.class));
                } catch (Exception e) {
                   FirebaseCrashlytics.getInstance().recordException(e);
                }

                try {
                    startService(new Intent(appContext, ShowNotification.class));

                    // The popup shows this notification's own values, even if a later one
                    // overwrites the fields within the 900 ms.
                    final String title = this.title, text = this.text, packageName = this.packageName;
                    try {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Returns without showing anything when the overlay views were
                                // never created, for example when adding the window failed.
                                if(ShowNotification.notificationLayout == null){
                                    return;
                                }

                                // Moves the root view, which is the view added to the window, 350
                                // px up within 1 ms, so the slide-in below starts off-screen.
                                ShowNotification.notificationLayout.getRootView().animate().translationY(-350.0f).setDuration(1);
                                try {
                                    if(!NotificationSettings.showImage){
                                        ShowNotification.userIconView.setVisibility(View.GONE);
                                    }else {
                                        // The image comes from the largeIcon field first, then
                                        // from the large-icon extra; when showImage is off the
                                        // user icon is hidden.
                                        Bitmap largeIcon = notification.getNotification().largeIcon;
                                        if (largeIcon != null) {
                                            ShowNotification.userIconView.setVisibility(View.VISIBLE);
                                            ShowNotification.userIconView.setImageBitmap(largeIcon);
                                            ShowNotification.userIconView.invalidate();
                                        } else {
                                            // Falls back to the large-icon extra. Any failure
                                            // reading it hides the icon view.
                                            Bundle extras = notification.getNotification().extras;
                                            if (extras != null) {
                                                try {
                                                    Bitmap bitmapLargeIcon = (Bitmap) extras.get("android.largeIcon");
                                                    if (bitmapLargeIcon != null) {
                                                        ShowNotification.userIconView.setVisibility(View.VISIBLE);
                                                        ShowNotification.userIconView.setImageBitmap(bitmapLargeIcon);
                                                        ShowNotification.userIconView.invalidate();
                                                    } else {
                                                        ShowNotification.userIconView.setVisibility(View.GONE);
                                                    }
                                                } catch (Exception e) {
                                                    ShowNotification.userIconView.setVisibility(View.GONE);
                                                }
                                            }
                                        }
                                    }
                                } catch (NullPointerException e) {
                                    ShowNotification.userIconView.setVisibility(View.GONE);
                                }

                                PackageManager manager = getApplicationContext().getPackageManager();
                                try {
                                    lastNotification = notification;
                                    // currentPackageName is assigned inside the call, so a tap on
                                    // this popup opens the app whose name is shown. An unknown
                                    // package shows "Notification" and clears displayState.
                                    ApplicationInfo appInfo = manager.getApplicationInfo(currentPackageName = packageName, PackageManager.GET_META_DATA);
                                    ShowNotification.appNameView.setText(manager.getApplicationLabel(appInfo).toString());
                                } catch (PackageManager.NameNotFoundException e) {
                                    ShowNotification.appNameView.setText("Notification");
                                    displayState = 0;
                                }

                                try {
                                    // A failed icon lookup leaves the previous app icon in place,
                                    // because the exception is ignored.
                                    if (getPackageManager().getApplicationIcon(packageName) != null) {
                                        Drawable icon = getPackageManager().getApplicationIcon(packageName);
                                        ShowNotification.appIconView.setImageDrawable(icon);
                                    }
                                } catch (PackageManager.NameNotFoundException e) {

                                }

                                // With showTitle off, a generic line replaces the sender's title.
                                if(NotificationSettings.showTitle){
                                    ShowNotification.titleView.setText(title);
                                }else {
                                    ShowNotification.titleView.setText("You have a new message");
                                }

                                // Content follows the showContent setting: right-to-left text is
                                // right-aligned and everything else left-aligned.
                                if(NotificationSettings.showContent) {
                                    ShowNotification.contentView.setVisibility(View.VISIBLE);
                                    ShowNotification.contentView.setText(text);
                                    if(isRtlText(text)){
                                        ShowNotification.contentView.setGravity(Gravity.RIGHT);
                                    }else {
                                        ShowNotification.contentView.setGravity(Gravity.LEFT);
                                    }
                                }else {
                                    ShowNotification.contentView.setText("");
                                    ShowNotification.contentView.setVisibility(View.GONE);
                                }

                                ShowNotification.notificationView.setVisibility(View.VISIBLE);

                                // Slides the popup down to displayDensity pixels over 300 ms; when
                                // that ends, dismissNotification schedules the slide-out three
                                // seconds later.
                                ShowNotification.notificationView.animate()
                                        .translationY(displayDensity).setDuration(300)
                                        .setListener(new Animator.AnimatorListener() {
                                            @Override
                                            public void onAnimationStart(Animator animation) {
                                                ShowNotification.notificationView.setVisibility(View.VISIBLE);
                                            }

                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                              try {
                                                    dismissNotification();
                                                } catch (Exception e) {
                                                  displayState = 0;
                                                  ShowNotification.notificationView.setVisibility(View.GONE);
                                                }
                                            }

                                            @Override
                                            public void onAnimationCancel(Animator animation) {
                                                ShowNotification.notificationView.setVisibility(View.VISIBLE);
                                                ShowNotification.notificationLayout.animate().translationY(0.0f).setDuration(1);
                                            }

                                            @Override
                                            public void onAnimationRepeat(Animator animation) {

                                            }
                                        }).start();
                            }
                        }, 900);
                    } catch (NullPointerException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                } catch (Exception e) {
                   // Only unchecked exceptions are reported; checked ones end the call silently,
                   // and the outer catch does the same.
                   if(e instanceof RuntimeException) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
        } catch (Exception e) {
           if(e instanceof RuntimeException) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }
}
