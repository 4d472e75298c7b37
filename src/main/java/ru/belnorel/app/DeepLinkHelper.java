/*
 * Turns incoming links into absolute web URLs on the site's own host and builds URLs for posts and
 * chats. One pending URL can be stored in preferences, already normalized, and read back once.
 */
package ru.belnorel.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

/** Нормализация deep link на веб-версию. */
final class DeepLinkHelper {

    private static final String HOME = "https://social-app.example";
    private static final String PREFS = "vive_deep_link";
    private static final String KEY_PENDING = "pending_url";

    private DeepLinkHelper() {}

    static String normalize(String raw) {
        String url = raw == null ? "" : raw.trim();
        if (url.isEmpty()) return HOME + "/feed";
        if (url.startsWith("belnorel://")) {
            url = url.substring("belnorel://".length());
        }
        // Only the prefix is tested, so http and https both pass here; the host check below limits
        // the result.
        if (!url.startsWith("http")) {
            String path = url.startsWith("/") ? url : "/" + url;
            url = HOME + path;
        }
        final Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (host == null) return HOME + "/feed";
        if (!"social-app.example".equals(host) && !"www.social-app.example".equals(host)) {
            return HOME + "/feed";
        }
        return url;
    }

    static String pathForPost(int id, String type) {
        // Any type other than group is treated as a user post.
        String t = "group".equals(type) ? "group" : "user";
        return HOME + "/post?type=" + t + "&id=" + id;
    }

    static String pathForChat(String chatType, int chatId) {
        if ("group".equals(chatType)) {
            return HOME + "/messages?type=group&id=" + chatId;
        }
        // Non-group chats use the id as a user id.
        return HOME + "/messages?type=personal&user=" + chatId;
    }

    static void rememberPendingUrl(Context ctx, String url) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_PENDING, normalize(url))
                .apply();
    }

    /**
     * Removes the stored value on every call, so a URL comes back at most once; gives an empty
     * string when nothing is pending.
     */
    static String consumePendingUrl(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String url = sp.getString(KEY_PENDING, "");
        sp.edit().remove(KEY_PENDING).apply();
        return url != null && !url.isEmpty() ? url : "";
    }
}
