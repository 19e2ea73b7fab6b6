/*
 * onCreate applies the theme before super.onCreate, installs the toolbar and shows the forum
 * browser only on a first start. Every menu item goes through show, which builds one Bundle with
 * the module id and any signed-in user, picks a fragment and replaces main_content. A screen with
 * its own child back stack registers an ActivityCallback on resume, and onBackPressed asks it
 * before the default Back. The activity also opens topics as web pages for topic lists and shows a
 * loaded conversation in a dialog. Toolbar visibility is kept here for lists that hide and show
 * it.
 */
package com.appyet.activity;

import android.animation.Animator;
import android.app.AlertDialog;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.AppEnums;
import com.appyet.context.ApplicationContext;
import com.news.today199.R;

import java.util.List;

import app.forum.topic.ConversationBoxFragment;
import app.forum.topic.ForumBrowseRootFragment;
import app.forum.topic.ForumTopicFragment;
import app.forum.topic.StatisticsFragment;
import callback.ActivityCallback;
import forumapi.ForumUtils;
import model.ForumListItem;
import model.ForumRepository;
import util.BackgroundTask;
import util.ColorLuminance;
import util.ErrorLogger;

/**
 * Opens on the forum browser of the app's forum module; its menu leads to the topic lists,
 * conversations, statistics and sign-in.
 */
public class MainActivity extends AppCompatActivity implements ForumTopicFragment.ForumNavigator, ConversationBoxFragment.OnConversationSelectedListener {
    public ApplicationContext appContext;
    /**
     * Id of the app's one forum module. It is read once in onCreate and put into every screen's
     * arguments.
     */
    public long moduleId;
    public View appBar;
    /**
     * Records the requested state as soon as an animation starts, not when it ends.
     */
    public boolean toolbarVisible = true;
    /**
     * A hosting fragment sets this on resume, and show clears it on every screen switch. While it
     * is null, Back goes straight to the default handling.
     */
    public ActivityCallback actionCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        appContext = (ApplicationContext) getApplicationContext();
        // The theme must be set before super.onCreate and setContentView so the inflated views use
        // it.
        setupTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setupToolbar(this);
        appBar = findViewById(R.id.app_bar);
        moduleId = appContext.dataManager.getForumModule().id;
        // After a recreation the fragment manager restores the previous screen, so the first
        // screen is added only on a fresh start.
        if (savedInstanceState == null) {
            show(R.id.menu_forums);
        }
    }

    public static void setupTheme(AppCompatActivity activity) {
        // Only the dark theme is applied here. Otherwise the activity keeps the theme it was
        // started with.
        if (((ApplicationContext) activity.getApplicationContext()).themeManager.isDarkTheme()) {
            activity.setTheme(R.style.Theme_AppCompat_NoActionBar);
        }
    }

    /** The toolbar in the theme's action bar colour, as the activity's action bar. */
    public static void setupToolbar(AppCompatActivity activity) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // Color.parseColor throws IllegalArgumentException for a string it cannot read. The title
        // gets a contrast colour derived from the same string.
        String color = ((ApplicationContext) activity.getApplicationContext()).themeManager.getThemeConfig().ActionBarBgColor;
        toolbar.setBackgroundColor(Color.parseColor(color));
        toolbar.setTitleTextColor(ColorLuminance.getContrastColor(color));
        activity.setSupportActionBar(toolbar);
    }

    /** Opens the topic that the list stored in forumState.selectedItem at its web address. */
    public static void openTopic(Activity activity, Long moduleId, String forumId, String topicId) {
        ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
        // The list must store the tapped item in forumState.selectedItem before calling. Its title
        // and announcement flag feed the address, and a null item makes this throw.
        ForumListItem item = appContext.forumState.selectedItem;
        String url = ForumUtils.getTopicUrl(appContext.forumManager.getModuleData(moduleId), topicId, item.title, forumId, item.isAnnouncement);
        // startActivity throws ActivityNotFoundException when no app can view the address.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public void openForum(Long moduleId, String forumId, String topicId) {
        openTopic(this, moduleId, forumId, topicId);
    }

    @Override
    public void onConversationSelected(final Long moduleId, final String conversationId) {
        // The title is read on the UI thread before the task starts, so the dialog keeps it even
        // if the selection changes meanwhile.
        final String title = appContext.selection.conversation.title;
        new BackgroundTask<Void, Void, ForumUtils.PagedResult<List<String>>>() {
            @Override
            public ForumUtils.PagedResult<List<String>> doInBackground(Void... params) {
                try {
                    return appContext.forumManager.getConversation(moduleId, conversationId);
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                    // null stands for an exception. A result with success false carries the
                    // forum's own message instead.
                    return null;
                }
            }

            @Override
            public void onPostExecute(ForumUtils.PagedResult<List<String>> result) {
                if (result == null || !result.success) {
                    // The forum's message is preferred. With no result, or an empty message, the
                    // standard error text shows.
                    Toast.makeText(MainActivity.this, result != null && !TextUtils.isEmpty(result.message) ? result.message : getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                } else if (!isFinishing()) {
                    new AlertDialog.Builder(MainActivity.this).setTitle(title)
                            .setMessage(TextUtils.join("\n\n", result.data))
                            .setPositiveButton(android.R.string.ok, null).show();
                }
            }
        }.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's Up button acts like Back, so it also pops a child screen first.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        // show returns false for items it does not handle, and those fall through to the default
        // handling.
        return show(item.getItemId()) || super.onOptionsItemSelected(item);
    }

    /** Shows the screen of a main menu item; false for any other item. */
    public boolean show(int itemId) {
        // Every screen gets ARG_MODULE_ID. The user name and id are added only while signed in, so
        // a guest's arguments lack them.
        Bundle args = new Bundle();
        args.putLong("ARG_MODULE_ID", moduleId);
        ForumRepository forum = appContext.forumManager.getModuleData(moduleId);
        if (forum.isSignedIn()) {
            args.putString("ARG_USER_NAME", forum.sessionInfo.userName);
            args.putString("ARG_USER_ID", forum.sessionInfo.userId);
        }
        // The topic list host is the default. The six display-mode items keep it and differ only
        // in ARG_DISPLAY_MODE. Example: menu_unread gives TopicListHostFragment in Unread mode.
        Fragment fragment = new TopicListHostFragment();
        if (itemId == R.id.menu_forums) {
            fragment = new ForumBrowseRootFragment();
            // The browser reads ModuleId, a key separate from ARG_MODULE_ID.
            args.putLong("ModuleId", moduleId);
        } else if (itemId == R.id.menu_subscribed) {
            args.putSerializable("ARG_DISPLAY_MODE", AppEnums.ForumDisplayMode.Subscribed);
        } else if (itemId == R.id.menu_participated) {
            args.putSerializable("ARG_DISPLAY_MODE", AppEnums.ForumDisplayMode.Participated);
        } else if (itemId == R.id.menu_unread) {
            args.putSerializable("ARG_DISPLAY_MODE", AppEnums.ForumDisplayMode.Unread);
        } else if (itemId == R.id.menu_timeline) {
            args.putSerializable("ARG_DISPLAY_MODE", AppEnums.ForumDisplayMode.Timeline);
        } else if (itemId == R.id.menu_started_by) {
            args.putSerializable("ARG_DISPLAY_MODE", AppEnums.ForumDisplayMode.StartedBy);
        } else if (itemId == R.id.menu_replied_by) {
            args.putSerializable("ARG_DISPLAY_MODE", AppEnums.ForumDisplayMode.RepliedBy);
        } else if (itemId == R.id.menu_conversations) {
            fragment = new ConversationBoxFragment();
        } else if (itemId == R.id.menu_statistics) {
            fragment = new StatisticsFragment();
        } else if (itemId == R.id.menu_sign_in) {
            // Sign-in is a separate activity, so the current screen stays and no transaction runs.
            startActivity(new Intent(this, ForumSignInActivity.class).putExtra("ARG_MODULE_ID", moduleId));
            return true;
        } else {
            return false;
        }
        fragment.setArguments(args);
        // Cleared before the swap. The new screen sets its own callback in onResume if it keeps
        // child screens.
        actionCallback = null;
        // A screen opened from the menu shows no Up arrow.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportFragmentManager().beginTransaction().replace(R.id.main_content, fragment).commit();
        // A new screen always starts with the toolbar shown, undoing any hide left by the previous
        // list.
        showToolbar(null);
        return true;
    }

    public void setActionCallback(ActivityCallback callback) {
        actionCallback = callback;
    }

    @Override
    public void onBackPressed() {
        // The callback pops one child screen and returns true. It returns false when none is left,
        // and then the default Back runs.
        if (actionCallback != null && actionCallback.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    public boolean isToolbarVisible() {
        return toolbarVisible;
    }

    public void hideToolbar(Animator.AnimatorListener listener) {
        toolbarVisible = false;
        // Moves the bar up by its bottom coordinate so it slides fully above the top. Each call
        // replaces the animator's listener, and null clears it.
        appBar.animate().translationY(-appBar.getBottom()).setListener(listener).start();
    }

    public void showToolbar(Animator.AnimatorListener listener) {
        toolbarVisible = true;
        appBar.animate().translationY(0).setListener(listener).start();
    }

    /**
     * Hosts a topic list in forum_topic_root_frame, under forum_browse_root_frame, so that a forum
     * opened from the list shows on top of it, and Back returns to the list.
     */
    public static class TopicListHostFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.forum_topic_root, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // A frame that already holds a fragment, as after a recreation, is left alone so the
            // restored list is kept.
            if (getChildFragmentManager().findFragmentById(R.id.forum_topic_root_frame) == null) {
                Fragment fragment = new ForumTopicFragment();
                // The host's arguments pass through unchanged, including the display mode and the
                // user.
                fragment.setArguments(getArguments());
                getChildFragmentManager().beginTransaction().replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment").commit();
            }
        }

        @Override
        public void onResume() {
            // Registered on every resume, so that Back reaches this host's child stack again after
            // another screen or activity returns.
            super.onResume();
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.setActionCallback(new ActivityCallback(mainActivity, this));
        }
    }
}
