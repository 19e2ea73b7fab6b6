/*
 * Drives MainActivity through the forum browse screen against the local ForumServer and checks the
 * rows of the list inside forum_browse_root_frame. Rows arrive from background loads, so each test
 * polls with waitFor until the expected rows appear before asserting. shownList and shownRows are
 * also used by the other test classes in this package to read that same list.
 */
package app.forum.topic;

import android.widget.ListView;

import com.appyet.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ForumBrowseTest extends ForumTestBase {
    /**
     * Looks the list up again on every call instead of keeping it, so callers read whatever list
     * the frame holds at that moment, also after a level change.
     */
    static ListView shownList(MainActivity activity) {
        return (ListView) activity.findViewById(com.news.today199.R.id.forum_browse_root_frame).findViewById(com.news.today199.R.id.list);
    }

    static List<String> shownRows(MainActivity activity) {
        return rows(shownList(activity));
    }

    @Test
    public void startShowsTheTopLevelForums() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting for exactly two rows before checking their order avoids reading a half-filled
        // adapter.
        waitFor(() -> shownRows(activity).size() == 2);
        assertEquals(Arrays.asList("Community", "Announcements"), shownRows(activity));
    }

    @Test
    public void categoriesAndSubForumsOpenTheNextLevelAndBackGoesUp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> shownRows(activity).contains("Community"));
        clickRow(shownList(activity), "Community");
        waitFor(() -> shownRows(activity).contains("General"));
        assertEquals(Arrays.asList("General", "Help"), shownRows(activity));

        // General's only child level is Introductions; tapping it opens a topic list, whose rows
        // are topic titles rather than forum names, as rows reads them.
        clickRow(shownList(activity), "General");
        waitFor(() -> shownRows(activity).contains("Introductions"));
        assertEquals(Arrays.asList("Introductions"), shownRows(activity));

        clickRow(shownList(activity), "Introductions");
        waitFor(() -> rows(shownList(activity)).contains("Hello from Alice"));

        // Two Back presses walk up the levels: first from the topics to General's child, then to
        // Community's children, so the browse stack keeps each level it passed.
        activity.onBackPressed();
        waitFor(() -> shownRows(activity).contains("Introductions"));
        activity.onBackPressed();
        waitFor(() -> shownRows(activity).contains("General"));
        assertEquals(Arrays.asList("General", "Help"), shownRows(activity));
    }
}
