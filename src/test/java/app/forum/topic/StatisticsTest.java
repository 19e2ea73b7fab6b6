/*
 * Checks the statistics screen opened from the menu, where StatisticsFragment loads the board
 * statistics from the ForumServer into a card of label and value rows, or shows its empty view
 * when none come back. open builds MainActivity, picks the menu item, waits for the card with the
 * progress view hidden, and keeps the fragment. refresh clicks refresh and waits on the fragment's
 * loadTask. The server's board_stat setting and topic list are changed to alter what the forum
 * reports.
 */
package app.forum.topic;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.news.today199.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import it.gmariotti.cardslib.library.internal.Card;
import model.StatisticRow;
import util.BackgroundTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest extends ForumTestBase {
    MainActivity activity;
    StatisticsFragment fragment;

    void open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menu_statistics);
        waitFor(() -> activity.findViewById(R.id.card_statistics_stats) != null && !activity.findViewById(R.id.progress).isShown());
        fragment = (StatisticsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    void refresh() {
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // Waits on the task rather than on the views, because the card from the first load is
        // already shown and would not mark the arrival of new data.
        waitFor(() -> fragment.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
    }

    @Test
    public void showsTheStatisticsThatTheForumCountsAndRefreshes() throws Exception {
        open();
        // texts walks the card in layout order, so the title comes first and each label comes
        // right before its value.
        assertEquals(Arrays.asList("Statistics", "Threads", "32", "Posts", "37", "Members", "3", "Active members", "3",
                "Users online", "1", "Guests online", "1"), texts(fragment.statisticsCard));
        TextView value = (TextView) fragment.statisticsCard.findViewById(R.id.row_value);
        ImageView icon = (ImageView) fragment.statisticsCard.findViewById(R.id.icon);
        // The icon is tinted with the value's text colour in SRC_ATOP mode.
        assertEquals(new PorterDuffColorFilter(value.getCurrentTextColor(), PorterDuff.Mode.SRC_ATOP), icon.getColorFilter());

        app.forumManager.signIn(1, "bob", "bob-pass");
        // Bob's new topic raises threads from 32 to 33 and posts from 37 to 38, and after the
        // refresh guests online reads 0. assertNotSame shows that the refresh puts in a new card
        // rather than updating the old one.
        assertTrue(app.forumManager.newTopic(1, "4", "Another question", "Why?").success);
        Card first = fragment.statisticsCard.getCard();
        refresh();
        assertNotSame(first, fragment.statisticsCard.getCard());
        assertEquals(Arrays.asList("Statistics", "Threads", "33", "Posts", "38", "Members", "3", "Active members", "3",
                "Users online", "1", "Guests online", "0"), texts(fragment.statisticsCard));
    }

    @Test
    public void leftOutStatisticsAreSkippedAndNoneShowsTheEmptyView() {
        // board_stat names the statistics the forum returns, and the card shows only those: posts
        // before guests online, though the setting lists them the other way round. An empty
        // setting gives no rows, which hides the card and shows the empty view.
        server.config.put("board_stat", "guest_online,total_posts");
        open();
        assertEquals(Arrays.asList("Statistics", "Posts", "37", "Guests online", "1"), texts(fragment.statisticsCard));

        server.config.put("board_stat", "");
        refresh();
        assertFalse(fragment.statisticsCard.isShown());
        assertTrue(fragment.emptyView.isShown());
    }

    @Test
    public void groupsNumbersCutsLongValuesAndATapShowsTheWholeValue() {
        // Adds 1234 more references to the first topic, so the thread count becomes 32 + 1234 =
        // 1266, shown with grouping as "1,266".
        for (int i = 0; i < 1234; i++) server.topics.add(server.topics.get(0));
        open();
        assertEquals("1,266", ((TextView) fragment.statisticsCard.findViewById(R.id.row_value)).getText().toString());

        StatisticsFragment.StatisticsCard card = fragment.new StatisticsCard(app);
        StatisticRow row = new StatisticRow();
        row.label = "Newest member";
        row.value = "abcdefghijklmnopqrstu";
        card.setRows(Arrays.asList(row));
        fragment.statisticsCard.replaceCard(card);
        TextView shown = (TextView) fragment.statisticsCard.findViewById(R.id.row_value);
        // A 21-character value is cut to its first 19 characters plus "...", and a tap on the row
        // toasts the whole value.
        assertEquals("abcdefghijklmnopqrs...", shown.getText().toString());
        ((View) shown.getParent()).performClick();
        assertEquals("abcdefghijklmnopqrstu", ShadowToast.getTextOfLatestToast());
    }
}
