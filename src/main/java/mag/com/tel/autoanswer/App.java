package mag.com.tel.autoanswer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

/**
 * The application: a static handle for code that has no context of its own.
 */
public class App extends Application {
    private static App instance;
    /** Screen width in pixels of the last activity attached, for the banner's width. */
    public int displayWidth;
    /** True until MainActivity's first onStart clears it. */
    public boolean startFlag = true;

    public static App getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public void attachActivity(Activity activity) {
        displayWidth = activity.getResources().getDisplayMetrics().widthPixels;
    }
}
