/*
 * Keeps one process-wide list of activities that callers add and remove, and finishes the ones of
 * a given class on request. Every method locks the single instance, so calls from several threads
 * act on the list one at a time.
 */
package com.pelviza.manager;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The live activities, as MyApplication reports them.
 */
public class LocalActivityMgr {

    private static final LocalActivityMgr instance = new LocalActivityMgr();
    private final List<Activity> activities = new ArrayList<>();

    public static LocalActivityMgr getInstance() {
        return instance;
    }

    public synchronized void addActivity(Activity activity) {
        activities.add(activity);
    }

    public synchronized void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /** Finishes every live activity of that class. */
    public synchronized void finishActivity(Class<?> cls) {
        // Walks a copy so a removal made while activities finish cannot disturb the loop; only an
        // exact class match counts, and activities already finishing are skipped.
        for (Activity a : new ArrayList<>(activities)) {
            if (a.getClass() == cls && !a.isFinishing()) {
                a.finish();
            }
        }
    }
}
