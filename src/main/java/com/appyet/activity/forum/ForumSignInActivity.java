/*
 * Sets up ForumFormActivity with a user name field and a masked password field and hides the
 * third. send passes both to the forum manager's sign-in, and ForumFormActivity closes the screen
 * with result 1 on success.
 */
package com.appyet.activity.forum;

import android.text.InputType;
import android.view.View;

import com.news.today199.R;

import forumapi.ForumUtils;

/** Signs in to the forum with a user name and a password. */
public class ForumSignInActivity extends ForumFormActivity {
    @Override
    public void setupForm() {
        setTitle(R.string.sign_in);
        first.setHint(R.string.user_name);
        second.setHint(R.string.password);
        // The password variation only takes effect together with TYPE_CLASS_TEXT.
        second.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        third.setVisibility(View.GONE);
        submit.setText(R.string.sign_in);
    }

    @Override
    public ForumUtils.ActionResult send(String userName, String password, String unused) throws Exception {
        return appContext.forumManager.signIn(moduleId, userName, password);
    }
}
