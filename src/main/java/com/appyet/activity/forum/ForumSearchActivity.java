/*
 * Borrows the theme and toolbar setup from MainActivity and titles the screen with the query. Only
 * on a first start does it place a ForumTopicFragment in Search mode, carrying the module id and
 * the query. Topic taps from that list come back through openForum and open the topic's web page
 * the same way MainActivity does.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.context.AppEnums;
import com.news.today199.R;

import app.forum.topic.ForumTopicFragment;

/**
 * Lists the topics that match ARG_SEARCH_QUERY in module ARG_MODULE_ID.
 */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment.ForumNavigator {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so the inflated views use it.
        MainActivity.setupTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_search);
        MainActivity.setupToolbar(this);
        String query = getIntent().getStringExtra("ARG_SEARCH_QUERY");
        setTitle(query);
        // On a recreation the fragment manager restores the list, so it is added only once.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            // The module id is 0 when the intent does not carry one.
            args.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
            args.putString("ARG_SEARCH_QUERY", query);
            args.putSerializable("ARG_DISPLAY_MODE", AppEnums.ForumDisplayMode.Search);
            Fragment fragment = new ForumTopicFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.forum_search_frame, fragment, "ForumTopicFragment").commit();
        }
    }

    @Override
    public void openForum(Long moduleId, String forumId, String topicId) {
        MainActivity.openTopic(this, moduleId, forumId, topicId);
    }
}
