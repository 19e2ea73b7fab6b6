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
    static List<String> shownRows(MainActivity activity) {
        ListView list = (ListView) activity.findViewById(com.news.today199.R.id.forum_browse_root_frame).findViewById(com.news.today199.R.id.list);
        return texts(list);
    }

    @Test
    public void startShowsTheTopLevelForums() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> shownRows(activity).size() == 2);
        assertEquals(Arrays.asList("Community", "Announcements"), shownRows(activity));
    }
}
