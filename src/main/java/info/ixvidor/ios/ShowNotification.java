/*
 * Builds a floating popup window over other apps and keeps its views in static fields, so that
 * ntfservice can fill and animate them after starting this service. onCreate picks the overlay
 * window type for the Android version, inflates the light or dark layout, adds it hidden to the
 * window manager and attaches a swipe/tap listener. Tapping hides the popup and opens the app
 * named by ntfservice.currentPackageName; swiping only hides it. The service returns null from
 * onBind, and ntfservice stops and restarts it for each popup, which runs onCreate again.
 */
package info.ixvidor.ios;

import android.animation.Animator;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import unnamed.SwipeTouchListener;

public class ShowNotification extends Service {
    public static RelativeLayout notificationLayout;
    public static View notificationView;
    public static WindowManager.LayoutParams layoutParams;
    public static WindowManager lightWindowManager;
    public static WindowManager darkWindowManager;
    public static LayoutInflater layoutInflater;

    public static TextView titleView;
    public static TextView contentView;
    public static TextView appNameView;
    public static ImageView appIconView;
    public static ImageView userIconView;

    /**
     * Set by ntfservice before it starts the service, because onCreate reads it to choose between
     * the light and dark layout.
     */
    public static boolean isLightTheme;
    /**
     * Overlay window type, chosen in onCreate from the Android version.
     */
    int windowType;

    /**
     * Slides the popup container 350 px up over 300 ms and only then sets the whole view GONE, so
     * the window stays attached but draws nothing. A failure such as views that were never
     * inflated is printed and ignored.
     */
    public void hideNotification() {
        try {
            notificationLayout.animate()
                    .translationY(-350.0f).setDuration(300)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            try {
                                notificationView.setVisibility(View.GONE);
                            } catch (Exception e) {
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // Before Android O the system-error type is used; from O on, apps must use the
            // application-overlay type for windows drawn over other apps.
            if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            } else {
                windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }

            // Full width and content height. The window is not focusable, so key input and focus
            // stay with the app underneath, and the translucent format lets the layout's
            // transparent pixels show what lies beneath.
            layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.WRAP_CONTENT,
                    windowType, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

            // Anchored to the top-left corner, 25 px below the top edge.
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.x = 0;
            layoutParams.y = 25;

            if (isLightTheme) {
                // The static window manager acts as a once-per-process flag for each theme. The
                // view is inflated and added until that succeeds once for the theme (adding fails
                // while overlays are not allowed); later creations keep whichever static views
                // were assigned last.
                if (lightWindowManager == null) {
                    lightWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                    layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    try {
                        notificationView = layoutInflater.inflate(R.layout.notifi_layout_light, null);
                        notificationLayout = notificationView.findViewById(R.id.notifi_layout_view_light);
                        // Added hidden; ntfservice makes it visible once it has filled the views.
                        notificationView.setVisibility(View.GONE);
                        appNameView = notificationView.findViewById(R.id.appName);
                        appIconView = notificationView.findViewById(R.id.iconApp);
                        userIconView = notificationView.findViewById(R.id.iconUser);
                        titleView = notificationView.findViewById(R.id.titleContent);
                        contentView = notificationView.findViewById(R.id.textContent);
                        lightWindowManager.addView(notificationView, layoutParams);
                    } catch (Exception e) {
                        // Clearing displayState reopens ntfservice's gate, so later notifications
                        // are not dropped while no popup can be shown.
                        lightWindowManager = null;
                        ntfservice.displayState = 0;
                    }
                }
            } else {
                // The dark branch mirrors the light one with the dark layout and container id, and
                // is tracked by its own window manager field.
                if (darkWindowManager == null) {
                    darkWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                    layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    try {
                        notificationView = layoutInflater.inflate(R.layout.notifi_layout_dark, null);
                        notificationLayout = notificationView.findViewById(R.id.notifi_layout_view_dark);
                        notificationView.setVisibility(View.GONE);
                        appNameView = notificationView.findViewById(R.id.appName);
                        appIconView = notificationView.findViewById(R.id.iconApp);
                        userIconView = notificationView.findViewById(R.id.iconUser);
                        titleView = notificationView.findViewById(R.id.titleContent);
                        contentView = notificationView.findViewById(R.id.textContent);
                        darkWindowManager.addView(notificationView, layoutParams);
                    } catch (Exception e) {
                        darkWindowManager = null;
                        ntfservice.displayState = 0;
                    }
                }
            }
        } catch (NullPointerException e) {
            // A null service lookup is printed here, and the listener setup below still runs.
            e.printStackTrace();
        }

        try {
            // Attached on every onCreate. If no view has ever been inflated, notificationView is
            // null and the NullPointerException is caught below.
            notificationView.setOnTouchListener(new SwipeTouchListener(this) {
                @Override
                public void onTap() {
                    try {
                        hideNotification();
                        Intent launchIntent;
                        PackageManager manager = getPackageManager();
                        // The package comes from ntfservice, which sets it while filling the
                        // popup. The popup is hidden first, and any failure while launching is
                        // swallowed.
                        launchIntent = manager.getLaunchIntentForPackage(ntfservice.currentPackageName);
                        startActivity(launchIntent);
                    } catch (Exception e) {

                    }
                }

                // A swipe only hides the popup; the source app is not opened.
                @Override
                public void onSwipe() {
                    try {
                        hideNotification();
                    } catch (Exception e) {

                    }
                }
            });
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
}
