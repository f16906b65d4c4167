package info.ixvidor.ios;

import android.app.Activity;
import android.os.Handler;

/**
 * The launcher activity. ntfservice posts the popup's dismissal on this handler, and makes it
 * non-null in its own onCreate.
 */
public class MainActivity extends Activity {
    public static Handler handler;
}
