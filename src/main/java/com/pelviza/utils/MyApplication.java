/*
 * Application subclass that publishes itself through a static getter and tracks every activity's
 * lifetime. onCreate stores the instance first, then registers callbacks that add each activity to
 * LocalActivityMgr on creation and remove it on destruction. getUserInfo builds a UserInfo lazily
 * from a uuid kept in the shared settings file, so the same id survives restarts.
 * SharePerferenceUtils reaches that same file through getInstance.
 */
package com.pelviza.utils;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.pelviza.manager.LocalActivityMgr;

import java.util.UUID;

public class MyApplication extends Application {

    /**
     * Set in onCreate. getInstance returns null until the application has been created.
     */
    private static MyApplication instance;
    private UserInfo userInfo;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // LocalActivityMgr knows every live activity, so it can finish them by class.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                LocalActivityMgr.getInstance().addActivity(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                LocalActivityMgr.getInstance().removeActivity(activity);
            }
        });
    }

    /**
     * The user of this install; the uuid is made on first use and kept in the preferences.
     */
    public synchronized UserInfo getUserInfo() {
        // The method is synchronized, so threads racing on first use create and store only one
        // uuid.
        if (userInfo == null) {
            SharedPreferences sp = getSharedPreferences(SharePerferenceUtils.NAME, MODE_PRIVATE);
            // A null default marks the first run. The new uuid is saved with apply, which writes
            // asynchronously, while the cached userInfo serves every later call.
            String uuid = sp.getString("uuid", null);
            if (uuid == null) {
                uuid = UUID.randomUUID().toString();
                sp.edit().putString("uuid", uuid).apply();
            }
            userInfo = new UserInfo(uuid);
        }
        return userInfo;
    }

    public static class UserInfo {
        private final String uuid;

        UserInfo(String uuid) {
            this.uuid = uuid;
        }

        public String getUuid() {
            return uuid;
        }
    }
}
