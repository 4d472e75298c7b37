/*
 * Immutable value for one cached feed post, built from a JSON object by fromJson.
 */
package ru.belnorel.app;

import org.json.JSONObject;

final class FeedPost {

    final int id;
    final String type;
    final String text;
    final String author;
    final String avatar;
    final String image;
    final String time;
    final int likes;
    final int comments;
    final String url;

    FeedPost(int id, String type, String text, String author, String avatar, String image, String time, int likes, int comments, String url) {
        this.id = id;
        this.type = type;
        this.text = text;
        this.author = author;
        this.avatar = avatar;
        this.image = image;
        this.time = time;
        this.likes = likes;
        this.comments = comments;
        this.url = url;
    }

    /**
     * Missing keys get defaults, 0 for numbers, an empty string for text and user for type, so no
     * field is null. An empty url passed through DeepLinkHelper.normalize opens the feed.
     */
    static FeedPost fromJson(JSONObject item) {
        return new FeedPost(
                item.optInt("id", 0),
                item.optString("type", "user"),
                item.optString("text", ""),
                item.optString("author", ""),
                item.optString("avatar", ""),
                item.optString("image", ""),
                item.optString("time", ""),
                item.optInt("likes", 0),
                item.optInt("comments", 0),
                item.optString("url", ""));
    }
}
