/*
 * Covers topic search. The search item on the topic list fragment starts ForumSearchActivity with
 * the query in ARG_SEARCH_QUERY, and that activity loads the matching topics from the ForumServer
 * into its list. openTopicList taps through Community, General and Introductions to reach a topic
 * list and returns its fragment. search builds the results activity from an intent and waits for
 * its progress view to hide. The server's config keys, such as guest_search, are changed mid-test
 * to alter what the forum allows.
 */
package app.forum.topic;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.news.today199.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ForumSearchTest extends ForumTestBase {
    /**
     * Each name must be on screen before it is tapped; the lambda captures the name of the current
     * iteration.
     */
    ForumTopicFragment openTopicList(MainActivity activity) {
        for (String name : new String[] {"Community", "General", "Introductions"}) {
            waitFor(() -> rows(ForumBrowseTest.shownList(activity)).contains(name));
            clickRow(ForumBrowseTest.shownList(activity), name);
        }
        // More than two rows tells the topic list apart from the earlier levels, which show one or
        // two rows.
        waitFor(() -> rows(ForumBrowseTest.shownList(activity)).size() > 2);
        // Reaches the topic fragment by its tag through the child fragment manager of the first
        // top-level fragment, so this depends on the topic list being nested there.
        return (ForumTopicFragment) activity.getSupportFragmentManager().getFragments().get(0)
                .getChildFragmentManager().findFragmentByTag("ForumTopicFragment");
    }

    ListView search(Intent intent) {
        ForumSearchActivity results = Robolectric.buildActivity(ForumSearchActivity.class, intent).setup().get();
        // The results are ready once the progress view is hidden; waiting on that also covers a
        // search that finds nothing.
        waitFor(() -> !results.findViewById(R.id.progress).isShown());
        return (ListView) results.findViewById(R.id.list);
    }

    @Test
    public void aGuestSearchesFromTheTopicListAndSeesTheMatchingTopics() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ForumTopicFragment list = openTopicList(activity);
        assertTrue(list.searchMenuItem.isVisible());

        list.searchMenuItem.expandActionView();
        // Submitting with true fires the query listener; the assertions below expect it to start
        // ForumSearchActivity with the query and to collapse the search field.
        list.searchView.setQuery("garden", true);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("garden", intent.getStringExtra("ARG_SEARCH_QUERY"));
        assertFalse(list.searchMenuItem.isActionViewExpanded());

        ListView results = search(intent);
        assertEquals(Arrays.asList("Hello from Alice", "Garden photos"), rows(results));
        clickRow(results, "Garden photos");
        assertEquals("Garden photos", app.forumState.selectedItem.title);

        // Reuses the same intent with a new query, so a fresh activity searches for a term no
        // topic matches, and the empty view beside the list must be shown.
        ListView none = search(intent.putExtra("ARG_SEARCH_QUERY", "zebra"));
        assertEquals(0, rows(none).size());
        assertTrue(((View) none.getParent()).findViewById(R.id.empty).isShown());
    }

    @Test
    public void searchIsOfferedToASignedInUserOnlyWhenGuestsMayNotAndBarModeTwoShowsTheField() throws Exception {
        // With guest_search at 0 a guest gets no search item, while carol, once signed in, gets it
        // on the same list. search_bar_mode 2 makes the app_bar_search field visible, and tapping
        // that field expands the search item.
        server.config.put("guest_search", "0");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("search_bar_mode", 2).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(openTopicList(activity).searchMenuItem.isVisible());

        app.forumManager.signIn(1, "carol", "carol-pass");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ForumTopicFragment list = openTopicList(activity);
        assertTrue(list.searchMenuItem.isVisible());
        assertTrue(activity.findViewById(R.id.app_bar_search).isShown());
        activity.findViewById(R.id.app_bar_search).performClick();
        assertTrue(list.searchMenuItem.isActionViewExpanded());
    }

    @Test
    public void aLaterPageThatFailsKeepsTheResultsShownAndScrollingRetriesIt() {
        // Module id 1 is the same module the tests sign in to; the first page for this query fills
        // 20 rows.
        Intent intent = new Intent(app, ForumSearchActivity.class).putExtra("ARG_MODULE_ID", 1L).putExtra("ARG_SEARCH_QUERY", "help question");
        ListView results = search(intent);
        assertEquals(20, rows(results).size());

        // Turning guest search off makes the request for the next page fail; the list must keep
        // its 20 rows and show the standard error toast instead of clearing.
        server.config.put("guest_search", "0");
        results.setSelection(results.getCount() - 1);
        waitFor(() -> app.getString(R.string.standard_error_message).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(results.isShown());
        assertEquals(20, rows(results).size());

        // Once search is allowed again, the selection is moved to the end inside the wait loop so
        // that scrolling is repeated until the retry succeeds; 25 rows means the remaining 5 were
        // loaded.
        server.config.put("guest_search", "1");
        waitFor(() -> {
            results.setSelection(results.getCount() - 1);
            return rows(results).size() == 25;
        });
    }
}
