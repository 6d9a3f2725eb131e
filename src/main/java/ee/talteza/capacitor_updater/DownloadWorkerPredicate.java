package ee.talteza.capacitor_updater;

import java.util.function.Predicate;

import k1.f0_2;

/**
 * Work-entry filter for {@link DownloadWorkerManager}; {@code kind} selects
 * which check is applied.
 */
public final class DownloadWorkerPredicate implements Predicate<f0_2> {

    /**
     * Kind 0 keeps entries that DownloadWorkerManager.isActiveWork accepts. Every other value,
     * negatives included, applies isFinishedWork instead.
     */
    public final int kind;

    public DownloadWorkerPredicate(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean test(f0_2 r) {
        switch (kind) {
            case 0:
                return DownloadWorkerManager.isActiveWork(r);
            default:
                return DownloadWorkerManager.isFinishedWork(r);
        }
    }
}
