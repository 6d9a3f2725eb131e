package ee.talteza.capacitor_updater;

import java.io.File;
import java.io.FilenameFilter;

/**
 * {@link FilenameFilter} delegating to a static filter method.
 */
public final class FilenameFilterAdapter implements FilenameFilter {

    /**
     * 0 = {@link CapgoUpdater#acceptBundleFile(File, String)}, anything else =
     * {@link DownloadService#acceptDownloadFile(File, String)}.
     */
    public final int kind;

    public FilenameFilterAdapter(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean accept(File dir, String name) {
        // The delegate's result decides whether File.list or File.listFiles includes name. Any
        // kind other than 0 applies the download filter.
        switch (kind) {
            case 0:
                return CapgoUpdater.acceptBundleFile(dir, name);
            default:
                return DownloadService.acceptDownloadFile(dir, name);
        }
    }
}
