/*
 * Static helpers that fetch a bundle zip over HTTP while reporting progress and unpack it into a
 * folder; failures surface as IOException and cleanup is left to the caller.
 */
package ee.talteza.capacitor_updater;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.IntConsumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Fetches bundle zips and unpacks them. */
public final class DownloadService {
    private DownloadService() {
    }

    /** Fetches url into file.tmp, reporting the percent done, then renames it to file. */
    static void download(String url, File file, IntConsumer progress) throws IOException {
        // Data goes to file.tmp first and is moved to file only after the whole body has arrived,
        // so file never holds a partial download; a failed transfer leaves the .tmp file behind.
        File partial = new File(file.getPath() + ".tmp");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        try {
            // Any status other than 200 becomes an IOException, such as HTTP 404 with the url.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            long total = connection.getContentLengthLong();
            long done = 0;
            // Starting at -1 makes the first chunk report even when it rounds to 0.
            int percent = -1;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Example: 8192 of 81920 bytes gives 10; with no known length every value is
                    // 0, so only one report is sent.
                    int now = total > 0 ? (int) (done * 100 / total) : 0;
                    if (now != percent) progress.accept(percent = now);
                }
            }
        } finally {
            connection.disconnect();
        }
        Files.move(partial.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Unpacks zip into folder. */
    static void unzip(File zip, File folder) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                File target = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    // Parent folders are made first because a zip need not list its directory
                    // entries; Files.copy reads only the current entry's data.
                    target.getParentFile().mkdirs();
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** A partial download. */
    public static boolean acceptDownloadFile(File dir, String name) {
        // The folder argument is unused; only the name matters.
        return name.endsWith(".tmp");
    }
}
