/*
 * Base class for the forum UI tests. Before each test it starts a ForumServer from the seed file
 * and stores the server's address in the forum_url preference so the app talks to it, and after
 * each test it stops the server. Robolectric runs the main looper only when told to, so the static
 * helpers give the tests a way to wait: waitFor advances that looper while background work reaches
 * the server. The other helpers fill in and send forms, tap list rows by title, and read row
 * titles or visible texts. Subclasses reach the server's config and topics, and the application's
 * managers, through the two fields.
 */
package app.forum.topic;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.appyet.activity.forum.ForumFormActivity;
import com.appyet.context.ApplicationContext;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import forumserver.ForumServer;
import model.ConversationItem;
import model.ForumInfo;
import model.ForumListItem;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the forum stand-in with its seed data and points the app's forum setting at it. */
public abstract class ForumTestBase {
    public ForumServer server;
    public ApplicationContext app;

    @Before
    public void startServer() throws Exception {
        // The seed file path is relative, so the tests must run with the project directory as the
        // working directory.
        server = new ForumServer(Paths.get("stubs/forumserver/forum-data.txt"));
        String url = server.start();
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // commit writes the preference synchronously, so an activity built right after already
        // reads the server address.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("forum_url", url).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, while background tasks reach the server. */
    public static void waitFor(BooleanSupplier condition) {
        // Allows twenty seconds in all. Each round advances the main looper by 20 ms, checks the
        // condition, and then sleeps 20 ms of real time so background threads can progress. A
        // condition that already holds after the first idle returns without sleeping, and a
        // timeout fails the test through the assertion.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Wrapped as unchecked so waitFor needs no throws clause.
                throw new RuntimeException(e);
            }
        }
    }

    /** Fills in a form, sends it and waits for the forum's answer. */
    public static <T extends ForumFormActivity> T submit(Class<T> type, Intent intent, String... values) {
        T form = Robolectric.buildActivity(type, intent).setup().get();
        // At most three values can be given. They go to first, second and third in order, and
        // fields past the last value keep their text.
        EditText[] fields = {form.first, form.second, form.third};
        for (int i = 0; i < values.length; i++) fields[i].setText(values[i]);
        form.submit.performClick();
        // Returns once the submit button is enabled after the click; the callers then check the
        // toast or the finishing state that the answer left.
        waitFor(() -> form.submit.isEnabled());
        return form;
    }

    /** Taps the row whose title is the text. */
    public static void clickRow(ListView list, String text) {
        // The adapter index of the title becomes a view position by adding the header count, and a
        // child index by subtracting the first visible position, because getChildAt only counts
        // laid-out rows. For example, one header, a title at index 2 and first visible 0 give
        // position 3 and child 3.
        int index = rows(list).indexOf(text);
        if (index < 0) throw new AssertionError("no row " + text + " in " + rows(list));
        int position = list.getHeaderViewsCount() + index;
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
    }

    /** The title of each row of a list's adapter, headers and footers left out. */
    public static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        // Unwraps the header and footer wrapper so that only data rows are read.
        if (adapter instanceof HeaderViewListAdapter) adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof ForumInfo) rows.add(((ForumInfo) item).name);
            // Forum-type items are named by forumName and other list items by title; items of
            // other types are skipped, so the result can be shorter than the adapter.
            if (item instanceof ForumListItem) rows.add(((ForumListItem) item).type == ForumListItem.ItemType.Forum ? ((ForumListItem) item).forumName : ((ForumListItem) item).title);
            if (item instanceof ConversationItem) rows.add(((ConversationItem) item).title);
        }
        return rows;
    }

    /** The texts of the shown TextViews under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        // A hidden view gives no text for itself or anything under it, and empty TextViews are
        // skipped; the walk is depth-first in child order.
        if (!view.isShown()) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
