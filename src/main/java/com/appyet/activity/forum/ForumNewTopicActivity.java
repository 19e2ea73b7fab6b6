/*
 * Sets up ForumFormActivity with a subject field and a text field and hides the third. send hands
 * both to the forum manager together with the intent's forum id, while the base class handles
 * success and errors.
 */
package com.appyet.activity.forum;

import android.view.View;

import com.news.today199.R;

import forumapi.ForumUtils;

/** Posts a new topic, a subject and a text, into the forum ARG_FORUM_ID. */
public class ForumNewTopicActivity extends ForumFormActivity {
    @Override
    public void setupForm() {
        setTitle(R.string.new_topic);
        first.setHint(R.string.subject);
        second.setHint(R.string.text);
        third.setVisibility(View.GONE);
        submit.setText(R.string.post);
    }

    @Override
    public ForumUtils.ActionResult send(String subject, String text, String unused) throws Exception {
        // The forum id is read from the intent at send time and is null when the extra is absent.
        return appContext.forumManager.newTopic(moduleId, getIntent().getStringExtra("ARG_FORUM_ID"), subject, text);
    }
}
