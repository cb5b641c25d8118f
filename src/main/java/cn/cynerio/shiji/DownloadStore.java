/*
 * Keeps download data in the private "downloads" preferences under five keys. "state" holds the
 * job state as a JSON object, "pendingUri" and "pendingPath" hold the file being published, and
 * "history" holds a JSON array. Reads fall back to empty JSON or "" when a value is missing or
 * does not parse. Every write uses commit, which saves to disk before returning.
 */
package cn.cynerio.shiji;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/** The download job state, the file being published, and the download history, in one preferences file. */
public final class DownloadStore {
    private DownloadStore() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("downloads", Context.MODE_PRIVATE);
    }

    public static JSONObject state(Context context) {
        // Unparsable text is treated like a missing value and gives an empty object.
        try { return new JSONObject(prefs(context).getString("state", "{}")); }
        catch (Exception ignored) { return new JSONObject(); }
    }

    public static void state(Context context, JSONObject value) {
        prefs(context).edit().putString("state", value.toString()).commit();
    }

    public static void pending(Context context, String uri, String path) {
        // Both values go in one edit, so they are saved together.
        prefs(context).edit().putString("pendingUri", uri).putString("pendingPath", path).commit();
    }

    /**
     * "" means no file is being published.
     */
    public static String pendingUri(Context context) { return prefs(context).getString("pendingUri", ""); }

    public static String pendingPath(Context context) { return prefs(context).getString("pendingPath", ""); }

    public static void clearPending(Context context) {
        // Both keys are removed in one commit, so one is never left without the other.
        prefs(context).edit().remove("pendingUri").remove("pendingPath").commit();
    }

    public static JSONArray history(Context context) {
        try { return new JSONArray(prefs(context).getString("history", "[]")); }
        catch (Exception ignored) { return new JSONArray(); }
    }

    /** Merges by downloadId: a known one is replaced in place, a new one added; non-objects are skipped. */
    public static synchronized void merge(Context context, JSONArray items) {
        // The class lock makes concurrent merges run one after another, so none loses another's
        // items; other writes here do not take that lock.
        JSONArray history = history(context);
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item == null) continue;
            // An item with no downloadId gets "" and replaces the first history entry that also
            // has none.
            String id = item.optString("downloadId");
            // at starts one past the end, so put appends the item when no match is found.
            int at = history.length();
            for (int known = 0; known < history.length(); known++)
                if (id.equals(history.optJSONObject(known).optString("downloadId"))) { at = known; break; }
            // history is updated inside the loop, so two items with the same id in one batch leave
            // only the later one.
            try { history.put(at, item); } catch (Exception ignored) {}
        }
        // The whole array is written back once, after all items are merged.
        prefs(context).edit().putString("history", history.toString()).commit();
    }
}
