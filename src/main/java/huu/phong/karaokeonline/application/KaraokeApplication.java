/*
 * Sets up app-wide services once at process start and tracks activity state in the shared Setting
 * object. onCreate initializes the SDK and each helper with the application context, then
 * registers itself for activity lifecycle callbacks and publishes the static instance. The
 * callbacks keep a running count of live activities: created adds one and destroyed subtracts one.
 * Resume marks the app running with the current activity, and pause marks it not running.
 */
package huu.phong.karaokeonline.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.facebook.FacebookSdk;

import huu.phong.karaokeonline.api.KaraokeOnlineAPI;
import huu.phong.karaokeonline.setting.Setting;
import huu.phong.karaokeonline.tools.Ffmpeg;
import huu.phong.karaokeonline.tools.KaraokeOnline;

public class KaraokeApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Assigned only after every init call in onCreate, so code running inside those init calls
     * sees null from getInstance.
     */
    private static KaraokeApplication instance;

    public static KaraokeApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FacebookSdk.sdkInitialize(getApplicationContext());
        Setting.init(getApplicationContext());
        KaraokeOnline.init(getApplicationContext());
        Ffmpeg.init(getApplicationContext());
        KaraokeOnlineAPI.init(getApplicationContext());
        registerActivityLifecycleCallbacks(this);
        instance = this;
        System.out.println("init application");
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Setting.getInstance().addNumberOfActivity(1);
    }

    @Override
    public void onActivityStarted(Activity activity) { }

    @Override
    public void onActivityResumed(Activity activity) {
        Setting.getInstance().setRunning(true);
        Setting.getInstance().setActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Setting.getInstance().setRunning(false);
    }

    @Override
    public void onActivityStopped(Activity activity) { }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Setting.getInstance().addNumberOfActivity(-1);
    }
}
