package ee.talteza.capacitor_updater;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.c0_2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import k1.f0_2;

/** Runs each bundle download as a background work whose state is live data. */
public final class DownloadWorkerManager {
    /** The states of all works kept. */
    final c0_2<List<f0_2>> works = new c0_2<>();
    private final List<f0_2> all = new ArrayList<>();
    private final ExecutorService runner = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    /** Starts downloading url into zipFile; the work's states follow in the returned live data. */
    c0_2<f0_2> enqueue(String id, String url, File zipFile) {
        c0_2<f0_2> work = new c0_2<>();
        synchronized (all) {
            all.removeIf(new DownloadWorkerPredicate(1));
        }
        update(work, new f0_2(id, f0_2.State.ENQUEUED, 0));
        // The work starts on the main thread's next turn, after observers that the caller posts
        // before it, so they see all of its progress.
        main.post(() -> runner.execute(() -> {
            update(work, new f0_2(id, f0_2.State.RUNNING, 0));
            try {
                DownloadService.download(url, zipFile, percent -> update(work, new f0_2(id, f0_2.State.RUNNING, percent)));
                update(work, new f0_2(id, f0_2.State.SUCCEEDED, 100));
            } catch (IOException e) {
                update(work, new f0_2(id, f0_2.State.FAILED, 0));
            }
        }));
        return work;
    }

    private void update(c0_2<f0_2> work, f0_2 state) {
        work.postValue(state);
        List<f0_2> snapshot;
        synchronized (all) {
            all.removeIf(w -> w.id.equals(state.id));
            all.add(state);
            snapshot = new ArrayList<>(all);
        }
        works.postValue(snapshot);
    }

    public static boolean isActiveWork(f0_2 work) {
        return work.state == f0_2.State.ENQUEUED || work.state == f0_2.State.RUNNING;
    }

    public static boolean isFinishedWork(f0_2 work) {
        return work.state == f0_2.State.SUCCEEDED || work.state == f0_2.State.FAILED || work.state == f0_2.State.CANCELLED;
    }
}
