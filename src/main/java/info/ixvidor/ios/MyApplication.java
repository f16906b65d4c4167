package info.ixvidor.ios;

import android.app.Application;

public class MyApplication extends Application {
    AppOpenManager appOpenManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // AppOpenManager registers itself for activity and process lifecycle events.
        appOpenManager = new AppOpenManager(this);
    }
}
