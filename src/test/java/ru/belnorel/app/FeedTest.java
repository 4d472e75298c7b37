package ru.belnorel.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import ru.belnorel.app.stubs.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {
    private static final String FEED = "{\"items\":["
            + "{\"id\":1,\"type\":\"user\",\"author\":\"Anna\",\"text\":\"First\",\"url\":\"/post?type=user&id=1\"},"
            + "{\"id\":2,\"type\":\"group\",\"author\":\"Club\",\"text\":\"Second\",\"url\":\"/post?type=group&id=2\"}]}";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void syncStoresTheSiteFeed() throws Exception {
        Path root = Files.createTempDirectory("site");
        Files.writeString(root.resolve("feed.json"), FEED);
        SiteServer site = new SiteServer(root);
        try {
            WorkManagerTestInitHelper.initializeTestWorkManager(app,
                    new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
            SyncScheduler.schedule(app);
            List<FeedPost> posts = FeedCacheStore.readPosts(app);
            assertEquals(2, posts.size());
            assertEquals("Club", posts.get(1).author);
        } finally {
            site.stop();
        }
    }

    private RecyclerView openCachedFeed(CachedFeedActivity[] opened) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.bridge(main, "openCachedFeed");
        Intent intent = shadowOf(main).getNextStartedActivity();
        opened[0] = Robolectric.buildActivity(CachedFeedActivity.class, intent).setup().get();
        RecyclerView list = opened[0].findViewById(R.id.cached_feed_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    @Test
    public void cachedFeedShowsRowsAndRowOpensItsPost() throws Exception {
        FeedCacheStore.save(app, new JSONObject(FEED));
        CachedFeedActivity[] activity = new CachedFeedActivity[1];
        RecyclerView list = openCachedFeed(activity);
        assertEquals(2, list.getChildCount());
        View second = list.getChildAt(1);
        assertEquals("Club", ((TextView) second.findViewById(R.id.feed_post_author)).getText().toString());
        assertEquals("Second", ((TextView) second.findViewById(R.id.feed_post_text)).getText().toString());
        assertEquals(View.GONE, activity[0].findViewById(R.id.cached_feed_empty).getVisibility());

        second.performClick();
        Intent open = shadowOf(activity[0]).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("https://social-app.example/post?type=group&id=2", open.getData().toString());
    }

    @Test
    public void emptyCacheShowsEmptyView() throws Exception {
        CachedFeedActivity[] activity = new CachedFeedActivity[1];
        assertEquals(0, openCachedFeed(activity).getChildCount());
        assertEquals(View.VISIBLE, activity[0].findViewById(R.id.cached_feed_empty).getVisibility());
    }
}
