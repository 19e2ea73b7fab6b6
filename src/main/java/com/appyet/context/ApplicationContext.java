/*
 * onCreate first sets up Fresco without native code, then creates one instance of each helper.
 * Activities and fragments reach these helpers by casting getApplicationContext. Settings flow
 * from Preferences into ThemeManager and DataManager, so the forum address, the theme and the
 * colours all come from shared preferences with defaults taken from resources. Selection and
 * ForumState are plain slots that one screen fills and another reads.
 */
package com.appyet.context;

import android.app.Application;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.appyet.data.Module;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.soloader.nativeloader.NativeLoader;
import com.facebook.soloader.nativeloader.SystemDelegate;
import com.news.today199.R;

import forumapi.ForumManager;
import model.ConversationItem;
import model.ForumListItem;
import model.ForumRepository;

public class ApplicationContext extends Application {
    public Preferences preferences;
    public ThemeManager themeManager;
    public DataManager dataManager;
    public ForumManager forumManager;
    public SessionHelper sessionHelper;
    public Analytics analytics;
    public ToolbarController toolbarController;
    public Selection selection;
    public ForumState forumState;

    @Override
    public void onCreate() {
        super.onCreate();
        // Fresco's Java-only pipeline, so images decode without its native libraries.
        NativeLoader.initIfUninitialized(new SystemDelegate());
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .experiment().setNativeCodeDisabled(true)
                .build();
        // Fresco must be initialised before any of its views is inflated, so this runs first.
        Fresco.initialize(this, config, null, false);

        // The inner helpers read the preferences field at call time, not at construction.
        preferences = new Preferences();
        themeManager = new ThemeManager();
        dataManager = new DataManager();
        // ForumManager is the only helper that receives the context at construction.
        forumManager = new ForumManager(this);
        sessionHelper = new SessionHelper();
        analytics = new Analytics();
        toolbarController = new ToolbarController();
        selection = new Selection();
        forumState = new ForumState();
    }

    /** The settings, each with its default in res/values/settings.xml. */
    public class Preferences {
        /**
         * Each getter passes a resource default, which applies while no value is stored.
         */
        public final SharedPreferences store = PreferenceManager.getDefaultSharedPreferences(ApplicationContext.this);

        public String getForumUrl() {
            return store.getString("forum_url", getString(R.string.setting_forum_url));
        }

        /** 1: the search item in the action bar; 2: also the search field under the toolbar. */
        public int getSearchBarMode() {
            return store.getInt("search_bar_mode", getResources().getInteger(R.integer.setting_search_bar_mode));
        }

        public boolean isDarkTheme() {
            return store.getBoolean("dark_theme", getResources().getBoolean(R.bool.setting_dark_theme));
        }
    }

    public class ThemeManager {
        public boolean isDarkTheme() {
            return preferences.isDarkTheme();
        }

        public ThemeConfig getThemeConfig() {
            ThemeConfig config = new ThemeConfig();
            // A new config is built on each call, so a theme change shows on the next call. The
            // colours are strings that MainActivity.setupToolbar parses.
            config.ActionBarBgColor = getString(isDarkTheme() ? R.string.theme_action_bar_dark : R.string.theme_action_bar_light);
            config.FloatActionButtonBgColor = getString(R.string.theme_fab_color);
            return config;
        }
    }

    public static class ThemeConfig {
        public String ActionBarBgColor;
        public String FloatActionButtonBgColor;
    }

    /** The app's one module: the forum at the address in the settings. */
    public class DataManager {
        public Module getForumModule() {
            Module module = new Module();
            // The id is fixed at 1, so getModule(1) returns the forum and getModule(2) returns
            // null.
            module.id = 1;
            module.url = preferences.getForumUrl();
            return module;
        }

        public Module getModule(long id) {
            Module module = getForumModule();
            // A new Module is built on each call, so a changed forum address shows at once.
            return module.id == id ? module : null;
        }
    }

    public class SessionHelper {
        public String getDomainName(ForumRepository forum) {
            // Uri.getHost returns null when the forum address has no host part.
            return Uri.parse(forum.url).getHost();
        }

        public String getCookieName(ForumRepository forum) {
            // The cookie name comes from resources.
            return getString(R.string.setting_session_cookie);
        }
    }

    /** Stand-in for the analytics service: screens are written to the log. */
    public static class Analytics {
        public void trackScreen(AppEnums.TrackingScreen screen) {
            Log.i("Analytics", "screen " + screen);
        }
    }

    /** Keeps in step with the toolbar that a scrolling list hides and shows. */
    public static class ToolbarController {
        /**
         * Only records the state. Moving the toolbar is left to MainActivity.
         */
        public boolean hidden;

        public void onHide() {
            hidden = true;
        }

        public void onShow() {
            hidden = false;
        }
    }

    public static class Selection {
        /**
         * Read by MainActivity.onConversationSelected for the dialog's title.
         */
        public ConversationItem conversation;
    }

    public static class ForumState {
        /**
         * Read by MainActivity.openTopic for the topic's title and announcement flag.
         */
        public ForumListItem selectedItem;
    }
}
