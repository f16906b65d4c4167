package unnamed;

/**
 * The popup settings, loaded once per process from the prefs "MyPref" by ntfservice.
 */
public class NotificationSettings {
    public static boolean loaded = false;
    public static boolean ns;
    public static boolean nsApp;
    public static String bell;
    public static boolean showImage;
    public static boolean showTitle;
    public static boolean showContent;
    public static boolean lockscreen;
}
