/*
 * Covers the topic lists: one reached by browsing, and the list that each menu mode puts in
 * forum_topic_root_frame. The tests check paging on scroll, the order of page zero, the dark row
 * layout, the subscribed, started, replied, unread, participated and timeline modes, error
 * display, opening a topic, and hiding the toolbar on scroll. start can sign in alice on module 1
 * before building MainActivity, and keeps the activity in the field that list, openMode and
 * browseTo read. openMode waits for a mode's first load to finish, and browseTo waits for rows or
 * a footer.
 */
package app.forum.topic;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.news.today199.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ForumTopicListTest extends ForumTestBase {
    MainActivity activity;

    /**
     * Signing in before the activity is built means its first screen already has the session.
     */
    MainActivity start(boolean signedIn) throws Exception {
        if (signedIn) assertTrue(app.forumManager.signIn(1, "alice", "alice-pass").success);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    ListView list(int frame) {
        return (ListView) activity.findViewById(frame).findViewById(R.id.list);
    }

    ListView openMode(int menuItem) {
        shadowOf(activity).clickMenuItem(menuItem);
        // Right after the click the list may not exist yet; the wait ends once it does and the
        // progress view is hidden, that is when the mode's first load is done.
        waitFor(() -> list(R.id.forum_topic_root_frame) != null && !activity.findViewById(R.id.progress).isShown());
        return list(R.id.forum_topic_root_frame);
    }

    ListView browseTo(String... names) {
        for (String name : names) {
            waitFor(() -> rows(ForumBrowseTest.shownList(activity)).contains(name));
            clickRow(ForumBrowseTest.shownList(activity), name);
        }
        // Passes once the footer views and rows together number more than one, so one row with the
        // loading footer, or any two rows, ends the wait, while a level showing a single forum
        // does not.
        waitFor(() -> ForumBrowseTest.shownList(activity).getFooterViewsCount() + rows(ForumBrowseTest.shownList(activity)).size() > 1);
        return ForumBrowseTest.shownList(activity);
    }

    @Test
    public void browsePagesOnScrollUntilAShortPageAndAgainAfterARefresh() throws Exception {
        start(false);
        ListView list = browseTo("Community", "Help");
        waitFor(() -> rows(list).size() == 20);
        assertEquals("Help question 1", rows(list).get(0));
        // The footer is the loading row, kept while more pages may follow.
        assertEquals(1, list.getFooterViewsCount());

        // a tap on the loading footer opens nothing
        list.performItemClick(null, list.getCount() - 1, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Selecting the last position, the footer, counts as reaching the end and asks for the
        // next page. Help holds 25 topics, so page two brings 5, fewer than a full 20-row page,
        // and the footer is removed.
        list.setSelection(list.getCount() - 1);
        waitFor(() -> rows(list).size() == 25);
        assertEquals("Help question 25", rows(list).get(24));
        assertEquals(0, list.getFooterViewsCount());

        // a refresh starts again from the first page, with the footer, and pages on from there
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // After the refresh only the first page is held again and the footer is back, so paging
        // restarts instead of stopping at the old end.
        waitFor(() -> rows(list).size() == 20);
        assertEquals(1, list.getFooterViewsCount());
        list.setSelection(list.getCount() - 1);
        waitFor(() -> rows(list).size() == 25);
    }

    @Test
    public void pageZeroPutsAnnouncementsThenStickiesOnTopAndSkipsDeletedOnes() throws Exception {
        start(false);
        ListView list = browseTo("Community", "General", "Introductions");
        // Five rows is short of a full page, so the list carries no loading footer.
        waitFor(() -> rows(list).size() == 5);
        assertEquals(Arrays.asList("Welcome week", "Read this first", "Hello from Alice", "Bob says hi", "Carol joins"), rows(list));
        assertEquals(0, list.getFooterViewsCount());
    }

    @Test
    public void theDarkThemeUsesItsOwnRowLayout() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("dark_theme", true).commit();
        start(false);
        ListView list = browseTo("Community", "General", "Introductions");
        waitFor(() -> rows(list).size() == 5);
        View row = list.getChildAt(1);
        // dark_theme is set before the activity starts, so the rows are built with the dark card
        // background and the dark title colour.
        assertEquals(app.getColor(R.color.card_dark), ((ColorDrawable) row.getBackground()).getColor());
        assertEquals(app.getColor(R.color.theme_dark_title), ((TextView) row.findViewById(R.id.topictitle)).getCurrentTextColor());
    }

    @Test
    public void subscribedListsForumsAboveTopicsOpensThemAndRefreshesFresh() throws Exception {
        start(true);
        ListView list = openMode(R.id.menu_subscribed);
        // Subscribed mode lists alice's subscribed forums first, then her subscribed topics.
        assertEquals(Arrays.asList("General", "Introductions", "Garden photos", "Bob says hi"), rows(list));

        // a forum without sub-forums opens its topics over the list, Back returns
        clickRow(list, "Introductions");
        waitFor(() -> rows(list(R.id.forum_topic_root_frame)).contains("Hello from Alice"));
        activity.onBackPressed();
        waitFor(() -> rows(list(R.id.forum_topic_root_frame)).contains("Garden photos"));

        // a forum with sub-forums opens its sub-forum list on top, Back returns
        clickRow(list(R.id.forum_topic_root_frame), "General");
        // The browse frame holds a list only while a sub-forum level is pushed over the topics;
        // after Back it holds none, which the null check detects.
        waitFor(() -> list(R.id.forum_browse_root_frame) != null && rows(list(R.id.forum_browse_root_frame)).contains("Introductions"));
        activity.onBackPressed();
        waitFor(() -> list(R.id.forum_browse_root_frame) == null);

        // refresh asks the forum again, not the cached page
        server.topics.get(0).subscribers.add("1");
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // The subscriber is added on the server only, so its topic can appear only if the refresh
        // fetches the list again.
        waitFor(() -> rows(list(R.id.forum_topic_root_frame)).contains("Hello from Alice"));
    }

    @Test
    public void unpagedAndUserModesListTheirTopics() throws Exception {
        start(true);
        // Each menu item replaces the list in the topic frame: topics alice started, replied to,
        // has unread and took part in (five), then the timeline's first page of 20, headed by
        // Hello from Alice.
        assertEquals(Arrays.asList("Hello from Alice", "New server", "Read this first"), rows(openMode(R.id.menu_started_by)));
        assertEquals(Arrays.asList("Garden photos", "Bob says hi"), rows(openMode(R.id.menu_replied_by)));
        assertEquals(Arrays.asList("Hello from Alice", "New server", "Garden photos"), rows(openMode(R.id.menu_unread)));
        assertEquals(5, rows(openMode(R.id.menu_participated)).size());
        ListView latest = openMode(R.id.menu_timeline);
        assertEquals(20, rows(latest).size());
        assertEquals("Hello from Alice", rows(latest).get(0));
    }

    @Test
    public void aFailureTheForumReportsShowsItsMessage() throws Exception {
        start(false);
        // As a guest the started-by mode fails on the forum side, so its message is toasted and
        // the empty view shows with no rows.
        ListView list = openMode(R.id.menu_started_by);
        assertEquals("User not found", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.forum_topic_root_frame).findViewById(R.id.empty).isShown());
        assertEquals(0, rows(list).size());
    }

    @Test
    public void tappingATopicOpensItsAddress() throws Exception {
        start(false);
        ListView list = browseTo("Community", "General", "Introductions");
        waitFor(() -> rows(list).contains("Hello from Alice"));
        clickRow(list, "Hello from Alice");
        // A tap both records the topic as forumState.selectedItem and starts a VIEW intent to its
        // board address, which ends with forum 3, topic 1.
        assertEquals("Hello from Alice", app.forumState.selectedItem.title);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString(), intent.getDataString().endsWith("/viewtopic.php?f=3&t=1"));
    }

    /**
     * Sends a down, ten evenly spaced moves 10 ms apart, and an up at 120 ms, all at x 100; from
     * 400 to 50 each move steps 35 pixels (the first lands at 365). The wait at the end lets the
     * looper run the scroll callbacks.
     */
    void drag(ListView list, int fromY, int toY) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, toY, 0));
        waitFor(() -> true);
    }

    @Test
    public void scrollingUpHidesTheToolbarAndButtonAndDownShowsThem() throws Exception {
        start(false);
        ListView list = browseTo("Community", "Help");
        waitFor(() -> rows(list).size() == 20);
        View fab = activity.findViewById(R.id.float_action_button);
        // An upward drag scrolls toward later rows, which hides the toolbar, marks the controller
        // hidden and hides the floating button; a downward drag shows all three again.
        drag(list, 400, 50);
        assertFalse(activity.isToolbarVisible());
        assertTrue(app.toolbarController.hidden);
        assertTrue(((com.github.clans.fab.FloatingActionButton) fab).isHidden());
        drag(list, 50, 400);
        assertTrue(activity.isToolbarVisible());
        assertFalse(app.toolbarController.hidden);
        assertFalse(((com.github.clans.fab.FloatingActionButton) fab).isHidden());
    }
}
