// Stand-in for WorkManager's WorkInfo: the state of one background download work.
package androidx.work;

public final class WorkInfo {
    /**
     * Has no BLOCKED state, unlike WorkManager's WorkInfo.
     */
    public enum State { ENQUEUED, RUNNING, SUCCEEDED, FAILED, CANCELLED }

    public final String id;
    public final State state;
    public final int percent;

    public WorkInfo(String id, State state, int percent) {
        this.id = id;
        this.state = state;
        this.percent = percent;
    }
}
