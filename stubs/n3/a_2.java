// Stand-in for the app-store library's update info.
package n3;

public final class a_2 {
    public final int currentVersionCode;
    public final int availableVersionCode;

    public a_2(int currentVersionCode, int availableVersionCode) {
        this.currentVersionCode = currentVersionCode;
        this.availableVersionCode = availableVersionCode;
    }

    public boolean updateAvailable() {
        return availableVersionCode > currentVersionCode;
    }
}
