/*
 * Each browse level is a separate instance of this fragment. onCreate reads the module and parent
 * id, and onViewCreated wires the list and starts LoadForumsTask. That task fetches the module's
 * whole forum list on a background thread, keeps it in allForums and returns only the direct
 * children of forumId. On a tap, openForum scans allForums for children to choose between another
 * level and a topic list, while ForumAdapter draws each forum as a themed card with a tinted icon.
 */
package app.forum.topic;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.context.AppEnums;
import com.appyet.context.ApplicationContext;
import com.news.today199.R;

import java.util.ArrayList;
import java.util.List;

import model.ForumInfo;
import util.BackgroundTask;
import util.ErrorLogger;

/**
 * Lists the forums under "ForumId" (the top level when absent) of module "ModuleId". A category
 * or a forum with sub-forums opens the next level, any other forum its topics, both on the parent
 * fragment's back stack.
 */
public class ForumBrowseFragment extends Fragment {
    public ApplicationContext appContext;
    public long moduleId;
    /**
     * The level shown is the forums whose parentId equals this string. It is "-1" when no ForumId
     * argument was given.
     */
    public String forumId;
    /**
     * Written by the background task before it returns. openForum reads it only after a tap, and
     * items exist only once onPostExecute has set the adapter.
     */
    public List<ForumInfo> allForums;
    public ListView listView;
    public TextView emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        moduleId = getArguments().getLong("ModuleId");
        forumId = getArguments().getString("ForumId", "-1");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_browse, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The background follows the theme setting that is current when the view is created.
        view.setBackgroundColor(getResources().getColor(appContext.themeManager.isDarkTheme() ? R.color.main_background_dark : R.color.main_background_light));
        listView = (ListView) view.findViewById(R.id.list);
        emptyView = (TextView) view.findViewById(R.id.empty);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows come from ForumAdapter, so every item is a ForumInfo.
                openForum((ForumInfo) parent.getItemAtPosition(position));
            }
        });
        // The list is reloaded every time the view is created, including when this level comes
        // back from the back stack.
        new LoadForumsTask().execute();
    }

    /**
     * A forum that is a category, or that is the parentId of any forum in allForums, opens a new
     * browse level for its id. Any other forum opens a topic list in Browse mode. Example: tapping
     * forum "7" while some forum has parentId "7" opens level "7".
     */
    public void openForum(ForumInfo forum) {
        boolean hasSubForums = false;
        for (ForumInfo subForum : allForums) {
            if (forum.forumId.equals(subForum.parentId)) {
                hasSubForums = true;
                break;
            }
        }
        Fragment fragment;
        Bundle args = new Bundle();
        if (forum.isCategory || hasSubForums) {
            fragment = new ForumBrowseFragment();
            args.putString("ForumId", forum.forumId);
            args.putLong("ModuleId", moduleId);
        } else {
            fragment = new ForumTopicFragment();
            // The topic fragment reads its own ARG_ keys, not the ForumId and ModuleId keys used
            // by this fragment.
            args.putString("ARG_FORUM_ID", forum.forumId);
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putSerializable("ARG_DISPLAY_MODE", AppEnums.ForumDisplayMode.Browse);
        }
        fragment.setArguments(args);
        // The simple class name serves as both the fragment tag and the back stack entry name.
        String tag = fragment.getClass().getSimpleName();
        // Runs on the parent fragment's child manager and replaces forum_browse_root_frame. This
        // fragment must therefore be nested in a parent whose layout has that frame.
        // ActivityCallback.onBackPressed pops these entries from the same manager.
        getParentFragment().getChildFragmentManager().beginTransaction()
                .replace(R.id.forum_browse_root_frame, fragment, tag)
                .addToBackStack(tag)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }

    /**
     * null from doInBackground signals a failure, and an empty list means a level with no forums.
     */
    public class LoadForumsTask extends BackgroundTask<Void, Void, List<ForumInfo>> {
        @Override
        public List<ForumInfo> doInBackground(Void... params) {
            try {
                // The forum's config is loaded with the first screen, so the topic lists' menus
                // know whether guests may search.
                if (appContext.forumManager.getModuleData(moduleId).forumConfig == null) {
                    appContext.forumManager.loadForumConfig(moduleId);
                }
                // The full list is kept for openForum, and only this level's children are
                // returned.
                allForums = appContext.forumManager.getForums(moduleId);
                List<ForumInfo> forums = new ArrayList<ForumInfo>();
                for (ForumInfo forum : allForums) {
                    // Calling equals on forumId means a forum with a null parentId simply does not
                    // match.
                    if (forumId.equals(forum.parentId)) forums.add(forum);
                }
                return forums;
            } catch (Exception ex) {
                // Any failure, including one while loading the config, is logged and reaches the
                // UI as null.
                ErrorLogger.log(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(List<ForumInfo> forums) {
            // The fragment may have been detached, or its view destroyed, while loading. In that
            // case the result is dropped.
            if (!isAdded() || getView() == null) return;
            getView().findViewById(R.id.progress).setVisibility(View.GONE);
            if (forums == null) {
                Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
            } else {
                listView.setAdapter(new ForumAdapter(forums));
            }
            // After an error the empty text also shows, beside the toast.
            emptyView.setVisibility(forums == null || forums.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    public class ForumAdapter extends ArrayAdapter<ForumInfo> {
        public ForumAdapter(List<ForumInfo> forums) {
            // Resource id 0 is passed because getView inflates its own layout.
            super(appContext, 0, forums);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            boolean dark = appContext.themeManager.isDarkTheme();
            if (convertView == null) {
                // A recycled row is reused as is, so the theme picks the card layout only when a
                // row is first inflated.
                convertView = LayoutInflater.from(appContext).inflate(dark ? R.layout.forum_browse_item_card_dark : R.layout.forum_browse_item_card_light, parent, false);
            }
            TextView title = (TextView) convertView.findViewById(R.id.title);
            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            // The title text and the icon tint share the theme's title colour.
            int color = getResources().getColor(dark ? R.color.theme_dark_title : R.color.theme_light_title);
            title.setText(getItem(position).name);
            title.setTextColor(color);
            icon.setColorFilter(color);
            return convertView;
        }
    }
}
