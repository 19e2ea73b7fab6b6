package com.appyet.activity.forum;

import com.news.today199.R;

import forumapi.ForumUtils;

/** Starts a conversation with the given user names (separated by commas): a subject and a text. */
public class ForumNewConversationActivity extends ForumFormActivity {
    @Override
    public void setupForm() {
        setTitle(R.string.new_conversation);
        first.setHint(R.string.recipients);
        second.setHint(R.string.subject);
        third.setHint(R.string.text);
        submit.setText(R.string.send);
    }

    @Override
    public ForumUtils.ActionResult send(String recipients, String subject, String text) throws Exception {
        return appContext.forumManager.newConversation(moduleId, recipients.split(","), subject, text);
    }
}
