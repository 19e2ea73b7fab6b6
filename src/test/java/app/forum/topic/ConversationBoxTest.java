/*
 * Drives the main screen's conversations list against a test forum server under Robolectric. The
 * tests cover listing and opening conversations, a guest being sent to sign in, sending a new
 * conversation, and paging through a failed page and a refresh. Sign-in goes through the real
 * ForumManager, and background loads are awaited with waitFor; app, server, waitFor, rows and
 * submit are inherited from ForumTestBase.
 */
package app.forum.topic;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.news.today199.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import forumserver.ForumServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConversationBoxTest extends ForumTestBase {
    MainActivity activity;

    /**
     * Opens the conversations list from the menu and waits until either a conversation row or the
     * empty view is shown.
     */
    ListView openConversations() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menu_conversations);
        waitFor(() -> activity.findViewById(R.id.conversationtitle) != null || activity.findViewById(R.id.empty).isShown());
        return (ListView) activity.findViewById(R.id.list);
    }

    @Test
    public void listsTheConversationsAndOpensOne() throws Exception {
        // Signs in before the screen opens, so the first load is made as alice.
        app.forumManager.signIn(1, "alice", "alice-pass");
        ListView list = openConversations();
        assertEquals(Arrays.asList("Gardening tips", "Recipes"), rows(list));
        // Row 1 holds the first conversation, so row 0 is some other view. The author shown is the
        // last sender: alice wrote the last message of Gardening tips, as the dialog below
        // confirms.
        assertEquals("alice", ((TextView) list.getChildAt(1).findViewById(R.id.conversationauthor)).getText().toString());
        assertEquals("carol", ((TextView) list.getChildAt(2).findViewById(R.id.conversationauthor)).getText().toString());

        // A click selects the conversation at once; its messages then load in the background
        // before the dialog appears.
        list.performItemClick(list.getChildAt(1), 1, 0);
        assertEquals("Gardening tips", app.selection.conversation.title);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Gardening tips", shadowOf(dialog).getTitle());
        // Messages are joined with a blank line, each in getConversation's "author: text" form.
        assertEquals("bob: Do you have tips for tomatoes?\n\nalice: Water them early in the morning.", shadowOf(dialog).getMessage());
    }

    @Test
    public void aGuestIsToldToSignInAndSentToSignInForANewConversation() {
        // A guest's load is refused, so a toast asks for sign-in and the empty view shows.
        openConversations();
        assertEquals("Please sign in", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.empty).isShown());
        shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
        // For a guest, the new-conversation menu opens the sign-in screen instead of the form.
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNewConversationIsSentAndTheListReloadsWithItOnTop() throws Exception {
        app.forumManager.signIn(1, "bob", "bob-pass");
        ListView list = openConversations();
        // bob is in only one conversation, so the list depends on who is signed in.
        assertEquals(Arrays.asList("Gardening tips"), rows(list));
        shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;

        // The server refuses the unknown user zed, its message appears as a toast, and the form
        // stays open.
        ForumNewConversationActivity form = submit(ForumNewConversationActivity.class, intent, "carol, zed", "Hi", "Hello");
        assertEquals("Unknown user: zed", ShadowToast.getTextOfLatestToast());
        form = submit(ForumNewConversationActivity.class, intent, "carol", "", "Hello");
        assertEquals("The subject is empty", ShadowToast.getTextOfLatestToast());
        // After a refused send the form is still open for another try.
        assertFalse(form.isFinishing());

        form = submit(ForumNewConversationActivity.class, intent, "carol", "Bread", "Any news?");
        assertTrue(form.isFinishing());
        // Robolectric does not deliver the result by itself, so it is handed back to the list,
        // which then reloads.
        shadowOf(activity).receiveResult(intent, shadowOf(form).getResultCode(), null);
        waitFor(() -> rows(list).size() == 2);
        // The new conversation comes first.
        assertEquals(Arrays.asList("Bread", "Gardening tips"), rows(list));
    }

    @Test
    public void pagingSurvivesAFooterTapAFailedPageAndARefresh() throws Exception {
        // Twenty extra conversations, each with one message sent i minutes ago.
        for (int i = 1; i <= 20; i++) {
            ForumServer.Conversation note = new ForumServer.Conversation();
            note.id = "note" + i;
            note.subject = "Note " + i;
            note.participants.addAll(Arrays.asList("1", "3"));
            note.messages.add(new Object[] {"3", "See you", System.currentTimeMillis() - i * 60000L});
            server.conversations.add(note);
        }
        app.forumManager.signIn(1, "alice", "alice-pass");
        ListView list = openConversations();
        // The first page shows 20 rows; the 20 notes plus alice's two earlier conversations make
        // 22 in all.
        assertEquals(20, rows(list).size());

        // a tap on the loading footer opens nothing
        list.performItemClick(null, list.getCount() - 1, 0);
        assertNull(app.selection.conversation);

        // the session ends: the next page fails and the rows stay; signed in again, it loads
        server.sessions.clear();
        list.setSelection(list.getCount() - 1);
        // Scrolling to the end asks for the next page; with the session gone, the request is
        // refused with the sign-in message.
        waitFor(() -> "Please sign in".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(list.isShown());
        assertEquals(20, rows(list).size());
        app.forumManager.signIn(1, "alice", "alice-pass");
        // The scroll is repeated inside the wait until the second page adds the last two rows.
        waitFor(() -> {
            list.setSelection(list.getCount() - 1);
            return rows(list).size() == 22;
        });
        // With all 22 loaded, the loading footer is gone.
        assertEquals(0, list.getFooterViewsCount());

        // a refresh starts again from the first page, with the footer, and pages on from there
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // After the refresh only the first 20 rows are shown, and the footer is back.
        waitFor(() -> rows(list).size() == 20);
        assertEquals(1, list.getFooterViewsCount());
        list.setSelection(list.getCount() - 1);
        waitFor(() -> rows(list).size() == 22);
    }
}
