// Stand-in for the app-store library's update manager. It answers that no update is available (the
// installed versionCode) unless a test's own call sets a newer one; starting an update records the
// request and completes with the info; a test's own call can make either request fail.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import com.google.android.play.core.tasks.Task;

public final class AppUpdateManager {
    private static int availableVersionCode = -1;
    private static Exception infoFailure;
    private static Exception startFailure;
    /** The activities an update was started from. */
    public static final List<Activity> startedUpdates = new ArrayList<>();

    private final Context context;

    private AppUpdateManager(Context context) {
        this.context = context;
    }

    /**
     * Play Core has no such method on the manager; its AppUpdateManagerFactory.create returns an
     * interface.
     */
    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager(context.getApplicationContext());
    }

    /** Test side: the store's newest version code, and the failures of the next requests. */
    public static void setForTest(int available, Exception info, Exception start) {
        availableVersionCode = available;
        infoFailure = info;
        startFailure = start;
        startedUpdates.clear();
    }

    private AppUpdateInfo info() {
        int installed;
        try {
            installed = (int) context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            installed = 0;
        }
        return new AppUpdateInfo(installed, Math.max(installed, availableVersionCode));
    }

    public Task getAppUpdateInfo() {
        return new Task(infoFailure == null ? info() : null, infoFailure);
    }

    /**
     * Records the activity and succeeds without showing any update flow; Play Core starts its flow
     * with startUpdateFlowForResult.
     */
    public Task startUpdate(Activity activity) {
        if (startFailure != null) return new Task(null, startFailure);
        startedUpdates.add(activity);
        return new Task(info(), null);
    }
}
