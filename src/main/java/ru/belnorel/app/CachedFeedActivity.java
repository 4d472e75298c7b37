/*
 * Shows posts from the local feed cache when the web feed is unreachable. Tapping a post returns
 * to MainActivity with that post's normalized URL as intent data, and pulling to refresh returns
 * with a force_online extra. Both paths finish this screen so it does not stay behind in the back
 * stack.
 */
package ru.belnorel.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;

public class CachedFeedActivity extends AppCompatActivity {

    private FeedPostAdapter adapter;
    private TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cached_feed);

        emptyView = findViewById(R.id.cached_feed_empty);
        RecyclerView list = findViewById(R.id.cached_feed_list);
        SwipeRefreshLayout refresh = findViewById(R.id.cached_feed_refresh);

        adapter = new FeedPostAdapter(post -> {
            Intent open = new Intent(this, MainActivity.class);
            open.setData(Uri.parse(DeepLinkHelper.normalize(post.url)));
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and delivers the intent to
            // its onNewIntent instead of creating a new instance.
            open.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(open);
            finish();
        });
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        refresh.setOnRefreshListener(() -> {
            // The spinner stops at once because a refresh here only hands control back to
            // MainActivity.
            refresh.setRefreshing(false);
            Intent main = new Intent(this, MainActivity.class);
            main.putExtra(MainActivity.EXTRA_FORCE_ONLINE, true);
            startActivity(main);
            finish();
        });
        findViewById(R.id.cached_feed_back).setOnClickListener(v -> finish());

        reload();
    }

    /**
     * Reads the cache file on the main thread; a missing or unreadable file gives an empty list
     * and shows the empty view.
     */
    private void reload() {
        List<FeedPost> posts = FeedCacheStore.readPosts(this);
        adapter.submit(posts);
        emptyView.setVisibility(posts.isEmpty() ? TextView.VISIBLE : TextView.GONE);
    }
}
