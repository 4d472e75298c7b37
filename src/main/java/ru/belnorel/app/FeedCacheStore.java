/*
 * Stores one JSON snapshot of the feed in a private file and reads it back as FeedPost objects.
 * save replaces the whole file, and load returns null for a missing, empty or unparsable file.
 * readPosts and hasCache both build on load, each reading and parsing the file again.
 */
package ru.belnorel.app;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Локальный кеш ленты для чтения при отсутствии сети. */
final class FeedCacheStore {

    static final String FILE_NAME = "feed_cache.json";

    private FeedCacheStore() {}

    static File getFile(Context ctx) {
        return new File(ctx.getFilesDir(), FILE_NAME);
    }

    /**
     * Replaces the file's contents; errors are ignored, and a file cut short fails to parse in
     * load and reads as no cache.
     */
    static void save(Context ctx, JSONObject data) {
        try {
            File f = getFile(ctx);
            try (FileOutputStream fos = new FileOutputStream(f)) {
                fos.write(data.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
        }
    }

    static JSONObject load(Context ctx) {
        try {
            File f = getFile(ctx);
            if (!f.exists() || f.length() == 0) return null;
            StringBuilder sb = new StringBuilder();
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) sb.append(line);
            }
            return new JSONObject(sb.toString());
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Never returns null: no cache, no items array or non-object entries give fewer posts or none.
     */
    static List<FeedPost> readPosts(Context ctx) {
        List<FeedPost> posts = new ArrayList<>();
        JSONObject data = load(ctx);
        if (data == null) return posts;
        JSONArray items = data.optJSONArray("items");
        if (items == null) return posts;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null) posts.add(FeedPost.fromJson(item));
        }
        return posts;
    }

    static boolean hasCache(Context ctx) {
        JSONObject data = load(ctx);
        // True when items exists and holds at least one entry, even if that entry is not an
        // object.
        return data != null && data.optJSONArray("items") != null && data.optJSONArray("items").length() > 0;
    }
}
