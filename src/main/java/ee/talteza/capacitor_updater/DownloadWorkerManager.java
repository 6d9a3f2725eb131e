/*
 * Runs bundle downloads on its own thread and reports each one as a sequence of WorkInfo states:
 * enqueued, running with a percent, then succeeded or failed. Each download has its own live data,
 * and works holds a list with the latest state of every kept download.
 */
package ee.talteza.capacitor_updater;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;
import androidx.work.WorkInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs each bundle download as a background work whose state is live data. */
public final class DownloadWorkerManager {
    /** The states of all works kept. */
    final MutableLiveData<List<WorkInfo>> works = new MutableLiveData<>();
    private final List<WorkInfo> all = new ArrayList<>();
    /**
     * A single thread, so downloads run one at a time in the order they are handed to it.
     */
    private final ExecutorService runner = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    /** Starts downloading url into zipFile; the work's states follow in the returned live data. */
    MutableLiveData<WorkInfo> enqueue(String id, String url, File zipFile) {
        MutableLiveData<WorkInfo> work = new MutableLiveData<>();
        synchronized (all) {
            // Before a new work is added, the kept states that DownloadWorkerPredicate(1) matches
            // are dropped.
            all.removeIf(new DownloadWorkerPredicate(1));
        }
        update(work, new WorkInfo(id, WorkInfo.State.ENQUEUED, 0));
        // The work starts on the main thread's next turn, after observers that the caller posts
        // before it, so they see all of its progress.
        main.post(() -> runner.execute(() -> {
            update(work, new WorkInfo(id, WorkInfo.State.RUNNING, 0));
            try {
                DownloadService.download(url, zipFile, percent -> update(work, new WorkInfo(id, WorkInfo.State.RUNNING, percent)));
                update(work, new WorkInfo(id, WorkInfo.State.SUCCEEDED, 100));
            } catch (IOException e) {
                update(work, new WorkInfo(id, WorkInfo.State.FAILED, 0));
            }
        }));
        return work;
    }

    private void update(MutableLiveData<WorkInfo> work, WorkInfo state) {
        // postValue can be called from any thread; the value reaches observers later on the main
        // thread.
        work.postValue(state);
        List<WorkInfo> snapshot;
        synchronized (all) {
            // Replacing by id keeps one entry per download; the snapshot is copied under the lock,
            // so works never sees the list mid-change.
            all.removeIf(w -> w.id.equals(state.id));
            all.add(state);
            snapshot = new ArrayList<>(all);
        }
        works.postValue(snapshot);
    }

    public static boolean isActiveWork(WorkInfo work) {
        return work.state == WorkInfo.State.ENQUEUED || work.state == WorkInfo.State.RUNNING;
    }

    /**
     * CANCELLED counts as finished as well.
     */
    public static boolean isFinishedWork(WorkInfo work) {
        return work.state == WorkInfo.State.SUCCEEDED || work.state == WorkInfo.State.FAILED || work.state == WorkInfo.State.CANCELLED;
    }
}
