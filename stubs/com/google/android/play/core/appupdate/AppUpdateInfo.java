// Stand-in for the app-store library's update info.
package com.google.android.play.core.appupdate;

public final class AppUpdateInfo {
    public final int currentVersionCode;
    public final int availableVersionCode;

    public AppUpdateInfo(int currentVersionCode, int availableVersionCode) {
        this.currentVersionCode = currentVersionCode;
        this.availableVersionCode = availableVersionCode;
    }

    /**
     * Play Core reports this through updateAvailability() constants instead.
     */
    public boolean updateAvailable() {
        return availableVersionCode > currentVersionCode;
    }
}
