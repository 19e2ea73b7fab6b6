/*
 * Checks the actions around a topic list: signing in, the long-press context menu on a topic row,
 * sharing, and posting a new topic through the floating button. openForum builds MainActivity,
 * taps down through forum names to a topic list, and keeps the activity in the field that the
 * other helpers and assertions use. longPress and choose open and drive the context menu dialog,
 * and subscribeIconShown reads a row's icon. Server state such as server.topics is read or changed
 * directly, to see what the app sent and how it copes with a topic that has gone.
 */
package app.forum.topic;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.news.today199.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ForumTopicActionsTest extends ForumTestBase {
    MainActivity activity;

    /**
     * Each name must appear before it is tapped, and the final wait for more than two rows tells a
     * topic list apart from the one- or two-row forum levels.
     */
    ListView openForum(String... names) {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String name : names) {
            waitFor(() -> rows(ForumBrowseTest.shownList(activity)).contains(name));
            clickRow(ForumBrowseTest.shownList(activity), name);
        }
        waitFor(() -> rows(ForumBrowseTest.shownList(activity)).size() > 2);
        return ForumBrowseTest.shownList(activity);
    }

    /** Long-presses the row of a topic and returns the context menu's dialog. */
    android.app.Dialog longPress(ListView list, String title) {
        // Scrolls to the row first, because getChildAt only reaches laid-out rows; the wait that
        // always passes lets the looper lay out the list before the child is read.
        int position = list.getHeaderViewsCount() + rows(list).indexOf(title);
        list.setSelection(position);
        waitFor(() -> true);
        list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
        // The context menu is taken to be the most recent dialog shown.
        return ShadowDialog.getLatestDialog();
    }

    /** Taps an item of the context menu's dialog. */
    static void choose(android.app.Dialog dialog, String item) {
        ListView items = ((AlertDialog) dialog).getListView();
        List<String> titles = new ArrayList<String>();
        // Entry labels come from each adapter item's toString, and the assertion message lists
        // them when the wanted entry is absent.
        for (int i = 0; i < items.getAdapter().getCount(); i++) titles.add(items.getAdapter().getItem(i).toString());
        assertTrue(titles.toString(), titles.contains(item));
        items.performItemClick(null, titles.indexOf(item), 0);
    }

    boolean subscribeIconShown(ListView list, String title) {
        int position = list.getHeaderViewsCount() + rows(list).indexOf(title);
        // Like longPress, this indexes laid-out children, so the row has to be on screen.
        return list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.subscribe_icon).getVisibility() == View.VISIBLE;
    }

    @Test
    public void signInRefusesAWrongPasswordThenSignsIn() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The sign-in menu item starts ForumSignInActivity; the test takes that intent and builds
        // the form from it itself.
        shadowOf(activity).clickMenuItem(R.id.menu_sign_in);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ForumSignInActivity.class.getName(), intent.getComponent().getClassName());

        // The first two fields take the user name and the password. A wrong password leaves the
        // form open and module 1 signed out, while the right one finishes the form and stores the
        // session's user name.
        ForumSignInActivity form = submit(ForumSignInActivity.class, intent, "alice", "wrong");
        assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        assertFalse(app.forumManager.getModuleData(1).isSignedIn());

        form = submit(ForumSignInActivity.class, intent, "alice", "alice-pass");
        assertTrue(form.isFinishing());
        assertTrue(app.forumManager.getModuleData(1).isSignedIn());
        assertEquals("alice", app.forumManager.getModuleData(1).sessionInfo.userName);
    }

    @Test
    public void contextMenuActsOnThePressedRowAndTogglesItsSubscription() throws Exception {
        app.forumManager.signIn(1, "alice", "alice-pass");
        ListView list = openForum("Community", "General", "Introductions");
        android.app.Dialog menu = longPress(list, "Carol joins");
        // The menu is titled with the pressed row's title, showing that it acts on that row.
        assertEquals("Carol joins", shadowOf((AlertDialog) menu).getTitle());

        // The icon changes at once, but the server's topic at index 2 gains subscriber "1" only
        // after the request, so the view is asserted first and the server is waited on after.
        choose(menu, getString(R.string.toggle_subscribe));
        assertTrue(subscribeIconShown(list, "Carol joins"));
        waitFor(() -> server.topics.get(2).subscribers.contains("1"));

        choose(longPress(list, "Carol joins"), getString(R.string.toggle_subscribe));
        assertFalse(subscribeIconShown(list, "Carol joins"));
        waitFor(() -> server.topics.get(2).subscribers.isEmpty());

        // Removing the topic on the server while its row stays makes the next toggle fail, and the
        // forum's message "Topic not found" appears as a toast.
        server.topics.remove(2);
        choose(longPress(list, "Carol joins"), getString(R.string.toggle_subscribe));
        waitFor(() -> "Topic not found".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void shareSendsTheTitleAndAddressOfThePressedTopic() {
        ListView list = openForum("Community", "General", "Introductions");
        android.app.Dialog menu = longPress(list, "Hello from Alice");
        choose(menu, getString(R.string.share));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(getString(R.string.share), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The expected text is the title, a blank line, and then the board address: the server URL
        // without the /mobiquo/mobiquo.php endpoint, plus the viewtopic path for forum 3, topic 1.
        assertEquals("Hello from Alice\n\n" + server.url().replace("/mobiquo/mobiquo.php", "") + "/viewtopic.php?f=3&t=1", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void newTopicSendsAGuestToSignIn() {
        openForum("Community", "Help");
        // For a guest, the floating button leads to sign-in instead of the new topic form.
        activity.findViewById(R.id.float_action_button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ForumSignInActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void newTopicIsPostedAndTheListReloadsWithItOnTop() throws Exception {
        app.forumManager.signIn(1, "bob", "bob-pass");
        ListView list = openForum("Community", "Help");
        activity.findViewById(R.id.float_action_button).performClick();
        // The form is started for a result so that the list can reload afterwards; it carries the
        // id "4" of the forum reached through Help.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("4", intent.getStringExtra("ARG_FORUM_ID"));

        // A subject of a single space is refused as empty, and the form stays open.
        ForumNewTopicActivity form = submit(ForumNewTopicActivity.class, intent, " ", "no subject");
        assertEquals("The subject is empty", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());

        form = submit(ForumNewTopicActivity.class, intent, "Printer trouble", "It prints blank pages.");
        assertTrue(form.isFinishing());
        // The form finishes with result code 1. Handing that code back through receiveResult makes
        // the list reload, and the new topic then comes first.
        assertEquals(1, shadowOf(form).getResultCode());
        shadowOf(activity).receiveResult(intent, 1, null);
        waitFor(() -> rows(ForumBrowseTest.shownList(activity)).contains("Printer trouble"));
        assertEquals("Printer trouble", rows(ForumBrowseTest.shownList(activity)).get(0));
    }

    String getString(int id) {
        return app.getString(id);
    }
}
