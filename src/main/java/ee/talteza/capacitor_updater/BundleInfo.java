/*
 * Immutable record of one web bundle, saved as the JSON that toJSON writes and fromJSON reads
 * back, so the two must keep the same four keys.
 */
package ee.talteza.capacitor_updater;

import com.getcapacitor.JSObject;

import org.json.JSONObject;

/** A bundle of the web app: "builtin" is the one shipped in the app. */
public final class BundleInfo {
    public static final String BUILTIN = "builtin";

    public final String id;
    public final String version;
    /** "pending", "success" or "error". */
    public final String status;
    /** When it was downloaded, an ISO-8601 UTC date. */
    public final String downloaded;

    public BundleInfo(String id, String version, String status, String downloaded) {
        this.id = id;
        this.version = version;
        this.status = status;
        this.downloaded = downloaded;
    }

    /**
     * optString turns a missing key into an empty string, so a partial record still loads with
     * blanks instead of throwing.
     */
    static BundleInfo fromJSON(JSONObject json) {
        return new BundleInfo(json.optString("id"), json.optString("version"), json.optString("status"), json.optString("downloaded"));
    }

    public boolean isBuiltin() {
        return BUILTIN.equals(id);
    }

    public JSObject toJSON() {
        return new JSObject().put("id", id).put("version", version).put("status", status).put("downloaded", downloaded);
    }
}
