/*
 * Tests WorkManager WorkInfo entries with one of two static DownloadWorkerManager checks, fixed by
 * kind when the predicate is built.
 */
package ee.talteza.capacitor_updater;

import androidx.work.WorkInfo;

import java.util.function.Predicate;

/**
 * Work-entry filter for {@link DownloadWorkerManager}; {@code kind} selects
 * which check is applied.
 */
public final class DownloadWorkerPredicate implements Predicate<WorkInfo> {

    public final int kind;

    public DownloadWorkerPredicate(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean test(WorkInfo work) {
        switch (kind) {
            case 0:
                return DownloadWorkerManager.isActiveWork(work);
            // Any kind other than 0, negatives included, uses the finished-work check.
            default:
                return DownloadWorkerManager.isFinishedWork(work);
        }
    }
}
