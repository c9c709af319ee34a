/*
 * Stores the map of pinned downloads, keyed by experience id, as one JSON string in a private
 * preferences file, and parses it back into a LinkedHashMap so pin order survives. Every method is
 * synchronized on the class and reads or rewrites the whole map, so helpers such as updateDownload
 * are atomic with respect to each other. init must run first, or sPreferences is null.
 */
package net.melvirix.android.jade.provider;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import net.melvirix.android.jade.service.download.DownloadProgress;

/** The pinned downloads in pin order, kept as JSON in SharedPreferences. */
public class DataProvider {
    private static final String KEY_DOWNLOADS = "downloads";
    private static final Type DOWNLOADS_TYPE = new TypeToken<LinkedHashMap<String, DownloadProgress>>() {}.getType();
    private static final Gson GSON = new Gson();

    private static SharedPreferences sPreferences;

    public static void init(Context context) {
        sPreferences = context.getSharedPreferences("data", Context.MODE_PRIVATE);
    }

    public static synchronized LinkedHashMap<String, DownloadProgress> getDownloads() {
        // A missing key falls back to "{}", which gives an empty map. Each call parses a fresh
        // map, so edits to it persist only through setDownloads.
        return GSON.fromJson(sPreferences.getString(KEY_DOWNLOADS, "{}"), DOWNLOADS_TYPE);
    }

    public static synchronized void setDownloads(LinkedHashMap<String, DownloadProgress> downloads) {
        // commit writes synchronously, so a following getDownloads sees the new map.
        sPreferences.edit().putString(KEY_DOWNLOADS, GSON.toJson(downloads, DOWNLOADS_TYPE)).commit();
    }

    public static synchronized ArrayList<DownloadProgress> getRemainingDownloads() {
        ArrayList<DownloadProgress> remaining = new ArrayList<>();
        for (DownloadProgress progress : getDownloads().values()) {
            // Only PENDING entries are kept, in pin order; downloaded, failed, cancelled and null
            // states are skipped.
            if (progress.state == DownloadProgress.State.PENDING)
                remaining.add(progress);
        }
        return remaining;
    }

    public static synchronized void updateDownload(DownloadProgress progress) {
        LinkedHashMap<String, DownloadProgress> downloads = getDownloads();
        // Progress for an id that is not pinned is dropped, so a late update cannot re-add an
        // unpinned experience.
        if (downloads.containsKey(progress._id)) {
            downloads.put(progress._id, progress);
            setDownloads(downloads);
        }
    }
}
