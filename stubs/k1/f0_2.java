// Stand-in for WorkManager's WorkInfo: the state of one background download work.
package k1;

public final class f0_2 {
    public enum State { ENQUEUED, RUNNING, SUCCEEDED, FAILED, CANCELLED }

    public final String id;
    public final State state;
    public final int percent;

    public f0_2(String id, State state, int percent) {
        this.id = id;
        this.state = state;
        this.percent = percent;
    }
}
