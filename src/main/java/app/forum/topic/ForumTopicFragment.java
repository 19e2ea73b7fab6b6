/*
 * Shows one page at a time of forum topics for a module and, in Subscribed mode, the subscribed
 * forums, in a list backed by TopicAdapter. onActivityCreated reads the arguments, adds an
 * optional spacer header and a loading footer, and starts a LoadTopicsTask, which picks the server
 * call by displayMode and appends rows. Scrolling onto the last row loads the next page while
 * hasMore is set, loading is clear and the last task has finished. Swipe refresh, the refresh menu
 * item and a successful new-topic result clear the adapter, reset page to -1 and load again. Row
 * taps open a topic through the host's ForumNavigator or open a child forum fragment, and
 * long-press items share a topic or toggle its subscription through ToggleSubscribeTask. The tasks
 * and listeners share page, hasMore, loading, loadTask and adapter.
 */
package app.forum.topic;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.AppEnums;
import com.appyet.context.ApplicationContext;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableListView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.news.today199.R;

import util.ColorLuminance;
import util.DateUtils;
import util.DisplayUtils;
import util.ErrorLogger;
import forumapi.ForumUtils;
import model.ForumInfo;
import model.ForumListItem;
import model.ForumRepository;
import model.TopicInfo;
import util.BackgroundTask;
import util.ColorUtils;
import util.MenuIconTinter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ForumTopicFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {
    /**
     * Blank spacer added as the list's first header when headerCount is 1. Its height is the
     * action bar height plus some padding, so the first row starts below the toolbar.
     */
    public View headerView;
    /**
     * Module key read from ARG_MODULE_ID. It is passed to every forumManager call and to every
     * activity this fragment starts.
     */
    public long moduleId;
    /**
     * userName and userId are read only by the Participated, StartedBy and RepliedBy loads.
     * searchQuery is read only by the Search load.
     */
    public String userName;
    public String userId;
    public String searchQuery;
    public SearchView searchView;
    public ObservableListView listView;
    public TextView emptyView;
    public View footerView;
    public ApplicationContext appContext;
    public com.appyet.data.Module module;
    /**
     * Per-module repository. LoadTopicsTask fills its forumConfig and sessionInfo when they are
     * null, and its sign-in state chooses between the sign-in and new-topic screens and decides
     * which menu items show.
     */
    public ForumRepository moduleData;
    /**
     * Chooses which list LoadTopicsTask requests. Browse is the only mode that shows the
     * new-thread item and the FAB. If the argument is absent this stays null, no load branch
     * matches, topics stays null, and the empty view is shown.
     */
    public AppEnums.ForumDisplayMode displayMode;
    /**
     * Host activity, cast in onAttach. Topic taps are handed to it.
     */
    public ForumNavigator navigator;
    /**
     * Number of header views in front of the adapter's rows, either 0 or 1. ListView positions
     * count headers, so every handler subtracts this before indexing the adapter: with one header,
     * list position 3 is adapter item 2.
     */
    public int headerCount;
    public TopicAdapter adapter;
    /**
     * The current or most recent page load. Refresh starts a new one only when this is null or
     * FINISHED. The scroll listener also requires it to be non-null. onActivityCreated reads its
     * state to decide whether to reuse the adapter it already holds.
     */
    public LoadTopicsTask loadTask;
    /**
     * Set only when ARG_FORUM_ID is present. It is used by Browse loads and passed to the
     * new-topic screen.
     */
    public String forumId;
    /**
     * Non-null only when the host is MainActivity. Only then do scroll gestures hide or show the
     * toolbar.
     */
    public MainActivity mainActivity;
    public MultiSwipeRefreshLayout mSwipeRefreshLayout;
    public FloatingActionButton mNewTopicFab;
    /**
     * Assigned in onCreateOptionsMenu. onQueryTextSubmit collapses it, and a click on the app-bar
     * search text expands it.
     */
    public MenuItem searchMenuItem = null;

    /**
     * Built on the thread that creates the fragment. It is used only to stop the refresh spinner
     * after a delay.
     */
    public final Handler handler = new Handler();

    /**
     * Stays true until a page returns fewer than pageSize topics or a StartedBy or RepliedBy load
     * finishes. It gates paging from the scroll listener and decides whether the loading footer is
     * attached.
     */
    public boolean hasMore = true;
    /**
     * True from onPreExecute until onPostExecute has listed the page or reported its failure. The
     * scroll listener will not start another page while it is set.
     */
    public boolean loading = false;
    /**
     * Index of the last page added to the list, with -1 meaning none. A load requests page + 1,
     * and page is advanced only after a successful result, so a failed page is requested again
     * next time.
     */
    public int page = -1;
    /**
     * Number of topics asked for per request. A shorter reply ends paging.
     */
    public int pageSize = 20;
    public int offset = 0;
    /**
     * Set from displayMode in onCreateOptionsMenu. The scroll gesture callbacks and
     * onActivityCreated show or hide the FAB only through this flag.
     */
    public boolean fabVisible = false;

    /**
     * Reads the theme's actionBarSize attribute from the host activity and returns it in pixels.
     * The list header and the refresh spinner offset are both sized from this value.
     */
    public int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        int[] abSzAttr = new int[] { com.just.agentweb.R.attr.actionBarSize };
        TypedArray a = getActivity().obtainStyledAttributes(tv.data, abSzAttr);
        // -1 is returned when the theme does not define the attribute.
        int headerHeight = a.getDimensionPixelSize(0, -1);
        // The TypedArray goes back to the framework after the single read, so it must not be used
        // after this call.
        a.recycle();
        return headerHeight;
    }

    /**
     * Turns a ListView position, headers included, into the row view currently on screen. Example:
     * first visible position 10 and position 12 give child index 2. Returns null for positions off
     * screen and when an exception is thrown.
     */
    public final View getChildViewAt(int position) {
        try {
            // Off-screen rows have no child view to return because ListView reuses their views for
            // other rows.
            if (position < listView.getFirstVisiblePosition() || position > listView.getLastVisiblePosition()) {
                return null;
            }

            // Otherwise, get the view and return it
            int childIndex = position - listView.getFirstVisiblePosition();
            return listView.getChildAt(childIndex);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        return null;
    }

    /**
     * Plays the fast fade-out on the progress bar. ProgressHideListener sets the bar to GONE when
     * the animation ends, so the bar fades before it disappears. Does nothing once the fragment's
     * view is gone.
     */
    public final void fadeOutProgressBar() {
        try {
            if (getView() == null) {
                return;
            }

            ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
            Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
            fadeOut.setAnimationListener(new ProgressHideListener(progressBar));
            progressBar.startAnimation(fadeOut);
        } catch (Exception err) {
            ErrorLogger.log(err);
        }
    }

    /**
     * Opens a forum from this list. A forum that is not a category and has no child forums opens
     * as a new ForumTopicFragment in Browse mode; otherwise a ForumBrowseFragment opens. Both
     * replace content through the parent fragment's child manager, so this fragment must be nested
     * in a parent. Any exception, such as a null parent, is only logged.
     */
    public void navigateToForum(Long moduleId, String forumId, String originalForumId) {
        try {
            // Returns when the id is not found for the module. Without this check the isCategory
            // read below would throw.
            ForumRepository moduleData = appContext.forumManager.getModuleData(moduleId);
            ForumInfo forum = appContext.forumManager.getForum(moduleId, forumId);
            if (forum == null) {
                return;
            }

            boolean hasSubForums = false;
            // The sub-forum scan is skipped for categories: a category takes the browse branch
            // whatever its children are, unless the two ids passed in are the same.
            if (!forum.isCategory) {
                for (ForumInfo subForum : moduleData.forums) {
                    if (subForum.parentId.equals(forumId)) {
                        hasSubForums = true;
                        break;
                    }
                }
            }

            // a forum without sub-forums shows its topics, otherwise its sub-forums are browsed
            if (!forum.isCategory && !hasSubForums || originalForumId == forumId) {
                Fragment fragment = new ForumTopicFragment();
                Bundle args = new Bundle();
                // The two fragments read different argument keys: ARG_FORUM_ID, ARG_MODULE_ID and
                // ARG_DISPLAY_MODE here, and ForumId and ModuleId for the browse fragment. Keep
                // each set matched to its fragment.
                args.putString("ARG_FORUM_ID", forumId);
                args.putLong("ARG_MODULE_ID", moduleId);
                args.putSerializable("ARG_DISPLAY_MODE", AppEnums.ForumDisplayMode.Browse);
                fragment.setArguments(args);

                FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment");
                // Putting the transaction on the back stack means Back returns to this list.
                // commitAllowingStateLoss also commits after the host has saved its state; in that
                // case the change can be lost when state is restored.
                transaction.addToBackStack("ForumTopicFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commitAllowingStateLoss();
            } else {
                Fragment fragment = new ForumBrowseFragment();
                Bundle args = new Bundle();
                args.putString("ForumId", forumId);
                args.putLong("ModuleId", moduleId);
                fragment.setArguments(args);
                FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
                transaction.addToBackStack("ForumBrowseFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commitAllowingStateLoss();
            }
        } catch (Exception err) {
            ErrorLogger.log(err);
        }
    }

    /**
     * position is an adapter index, with the header already subtracted by the click listener. "-1"
     * is passed as the second forum id, so navigateToForum decides only from the forum's category
     * and child forums.
     */
    public final void  openForumItem(int position) {
        try  {
            ForumListItem item = adapter.getItem(position);

            navigateToForum(moduleId, item.forumId, "-1");
        } catch (Exception err) {
            ErrorLogger.log(err);
        }
    }

    public final void openTopicItem(int position) {
        try  {
            ForumListItem item = adapter.getItem(position);
            if (item == null || item.type != ForumListItem.ItemType.Topic) {
                return;
            }

            // The chosen row is stored in the shared forumState before navigator.openForum is
            // called with the module, forum and topic ids.
            appContext.forumState.selectedItem = item;
            navigator.openForum(moduleId, item.forumId, item.topicId);
        } catch (Exception err) {
            ErrorLogger.log(err);
        }
    }

    /**
     * Sets the hint and text direction, binds the searchable configuration that SearchManager
     * holds for the host activity's component, and registers this fragment as the query and close
     * listener. After this, submitted queries arrive in onQueryTextSubmit.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));

            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }

            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception err) {
            ErrorLogger.log(err);
        }
    }

    /**
     * Shares a topic row as plain text through the system chooser. The subject is the title and
     * the body is the title, a blank line and the topic URL; for example a title "Hello" gives
     * "Hello", an empty line, then the URL. Rows that are null or forums are ignored, and Errors
     * as well as Exceptions are logged.
     */
    public final void shareTopic(int position) {
        try {
            ForumListItem item = adapter.getItem(position);
            if (item == null) {
                return;
            }
            if (item.type != ForumListItem.ItemType.Topic) {
                return;
            }

            String topicUrl = ForumUtils.getTopicUrl(moduleData, item.topicId, item.title, item.forumId, item.isAnnouncement);

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT, item.title);
            intent.putExtra(Intent.EXTRA_TEXT, item.title + "\n\n" + topicUrl);
            intent.setType("text/plain");
            startActivity(Intent.createChooser(intent, getString(R.string.share)));
        } catch (Exception err) {
            ErrorLogger.log(err);
        } catch (Error err) {
            ErrorLogger.log(err);
        }
    }

    /**
     * With no fragment view, getView() is null; the resulting exception is caught and logged, and
     * nothing is shown.
     */
    public final void showProgressBar() {
        try {
            ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception err) {
            ErrorLogger.log(err);
        }
    }

    /**
     * Shows the new subscription state on the visible row straight away, then starts the server
     * call. position is an adapter index, so headerCount is added back to get the list position.
     * If the row is off screen, getChildViewAt returns null, the findViewById call throws, the
     * exception is logged, and the task is never started.
     */
    public final void toggleSubscribe(int position) {
        try {
            ForumListItem item = adapter.getItem(position);

            if (item.isSubscribed) {
                // The current flag is still the old state, so a subscribed item hides its icon;
                // ToggleSubscribeTask flips the flag itself.
                getChildViewAt(position + headerCount).findViewById(R.id.subscribe_icon).setVisibility(View.GONE);
            } else {
                getChildViewAt(position + headerCount).findViewById(R.id.subscribe_icon).setVisibility(View.VISIBLE);
            }

            ToggleSubscribeTask task = new ToggleSubscribeTask(position);
            task.execute();
        } catch (Exception err) {
            ErrorLogger.log(err);
        } catch (Error err) {
            ErrorLogger.log(err);
        }
    }

    /**
     * Returning false leaves typing to the SearchView's default handling; no live filtering
     * happens here.
     */
    @Override
    public boolean onQueryTextChange(String query) {
        return false;
    }

    // search query submitted: show the results in the search activity
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Each submitted query opens ForumSearchActivity with the module and the query, in place
        // of the SearchView's own search intent.
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        getActivity().startActivity(intent);

        // The expanded search field is collapsed after submitting. Returning true then marks the
        // query as handled.
        if (searchMenuItem != null) {
            if (searchMenuItem.isActionViewExpanded()) searchMenuItem.collapseActionView();
        }
        return true;
    }

    // pull-to-refresh: reload the topics from the first page
    @Override
    public void onRefresh() {
        // The spinner stops after one second on a timer, whatever state the load is in. When a
        // load is still running, a pull only shows the spinner and starts nothing.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }, 1000);

        if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
            // In Subscribed mode the module's cached subscribed topics are cleared before the
            // reload.
            if (displayMode == AppEnums.ForumDisplayMode.Subscribed) {
                appContext.forumManager.clearSubscribedTopics(moduleId);
            }

            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();

                // Both views are hidden, so the progress bar that onPreExecute shows for an empty
                // adapter is the only thing on screen until page 0 arrives.
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }

            // With page at -1 the next request is page 0. That load also fetches sticky and
            // announcement topics in Browse mode, and it re-adds the footer if paging had ended.
            page = -1;
            loadTask = new LoadTopicsTask();
            loadTask.execute();
        }
    }

    /**
     * Reads the arguments and builds the list. This needs appContext from onCreate and the view
     * from onCreateView. Any exception, including one caused by absent arguments, is logged and
     * leaves the list only partly set up.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            Bundle args = getArguments();
            moduleId = args.getLong("ARG_MODULE_ID");
            userName = args.getString("ARG_USER_NAME");
            userId = args.getString("ARG_USER_ID");
            searchQuery = args.getString("ARG_SEARCH_QUERY");
            module = appContext.dataManager.getModule(moduleId);
            this.moduleData = appContext.forumManager.getModuleData(moduleId);
            this.displayMode = (AppEnums.ForumDisplayMode) args.getSerializable("ARG_DISPLAY_MODE");

            // forumId is left unchanged when no forum is given, as in the modes that span the
            // whole module.
            if (args.containsKey("ARG_FORUM_ID")) {
                forumId = args.getString("ARG_FORUM_ID");
            }

            final View root = getView();
            emptyView = (TextView) root.findViewById(R.id.empty);
            listView = (ObservableListView) root.findViewById(R.id.list);

            // A spacer header is added only under ForumSearchActivity or MainActivity. Under
            // MainActivity it adds 54dp to the action bar height (50 + 4); under
            // ForumSearchActivity it adds 4dp.
            headerCount = 0;
            if (getActivity() instanceof ForumSearchActivity) {
                headerCount = 1;
            } else if (getActivity() instanceof MainActivity) {
                headerCount = 1;
            }

            if (headerCount == 1) {
                int headerSize = 0;
                if (getActivity() instanceof MainActivity) {
                    headerSize = 50;
                } else {
                    headerSize = 0;
                }

                headerView = new View(getActivity());
                headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight() + DisplayUtils.dpToPx(appContext, headerSize + 4)));
                // The minimum height keeps the header at least as tall as the action bar, even if
                // a layout pass shrinks it.
                headerView.setMinimumHeight(getActionBarHeight());
                headerView.setClickable(true);
                listView.addHeaderView(headerView);
            }

            // Routes the list's scroll gestures to onUpOrCancelMotionEvent, which hides or shows
            // the FAB and the toolbar.
            listView.setScrollViewCallbacks(this);

            mNewTopicFab = (FloatingActionButton) root.findViewById(R.id.float_action_button);
            try {
                // The FAB colours come from the theme's colour string, with the pressed colour
                // darkened by 0.2. An unparseable string throws, and the inner catch lets the rest
                // of the setup go on with the default colours.
                mNewTopicFab.setColorNormal(Color.parseColor(appContext.themeManager.getThemeConfig().FloatActionButtonBgColor));
                mNewTopicFab.setColorPressed(ColorUtils.darken(Color.parseColor(appContext.themeManager.getThemeConfig().FloatActionButtonBgColor), 0.2));
            } catch (Exception err) {
                ErrorLogger.log(err);
            }

            // fabVisible starts false and is set only when the options menu is built, so this
            // reflects whichever of the two ran first.
            if (fabVisible) {
                mNewTopicFab.setVisibility(View.VISIBLE);
                mNewTopicFab.show(false);
            } else {
                mNewTopicFab.setVisibility(View.GONE);
                mNewTopicFab.hide(false);
            }

            // Same flow as the new-thread menu item. A guest is sent to sign-in. A signed-in user
            // opens the topic editor with request code 4, which onActivityResult answers.
            mNewTopicFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!moduleData.isSignedIn()) {
                        // need login
                        Intent intent = new Intent(appContext, ForumSignInActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        getActivity().startActivity(intent);

                    } else {
                        Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        intent.putExtra("ARG_FORUM_ID", forumId);
                        startActivityForResult(intent, 4);
                    }
                }
            });

            // Both views stay hidden until the first page decides which one shows.
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            // Long-press on a row now calls onCreateContextMenu and then onContextItemSelected.
            registerForContextMenu(listView);

            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The loading footer has no item, so a tap on it opens nothing.
                    if (parent.getItemAtPosition(position) == null) {
                        return;
                    }
                    // The row type picks the action: forum rows open a sub-forum fragment, and
                    // topic rows go to the navigator. Both are given the adapter index.
                    if(((ForumListItem) parent.getItemAtPosition(position)).type == ForumListItem.ItemType.Forum) {
                        openForumItem(position - headerCount);
                    } else {
                        openTopicItem(position - headerCount);
                    }
                }

            });

            // Load more item of adapter if more available
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                // onScroll fires many times per fling, so four checks allow one load at a time:
                // more pages exist, the last row (the footer) is in view, no load is marked in
                // progress, and the previous task has finished. Example: first visible 15, visible
                // 6 and total 21 gives 15 + 6 = 21, which starts a load.
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // load more item of adapter if more available
                    if (hasMore) {

                        if (visibleItemCount > 0 && totalItemCount > 0)
                            if (firstVisibleItem + visibleItemCount == totalItemCount) {
                                if (loading == false) {
                                    // A null task never starts paging here; the first load always
                                    // comes from the end of onActivityCreated or from a refresh.
                                    if (loadTask != null && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                                        loadTask = new LoadTopicsTask();
                                        loadTask.execute();
                                    }
                                }
                            }
                    }
                }
            });

            // setup footer
            if (hasMore) {
                // The footer is the last list row, and reaching it is what starts paging. It is
                // attached only while more pages are expected.
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView);
            }

            // A non-null task here means this same fragment instance has built its view before and
            // kept its adapter. A finished task means the data is ready, so it is bound again at
            // once; a running task will bind it in its onPostExecute.
            if (loadTask != null) {
                if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // The task finished without creating an adapter (no rows were ever
                        // listed), so the empty view is shown.
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // First creation: start loading page 0.
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }

        } catch (Exception err) {
            ErrorLogger.log(err);
        }
    }

    /**
     * Request code 4 is the new-topic screen, and result code 1 reloads from page 0. This reload
     * starts a new task without checking whether one is already running. Any other codes are
     * ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4) {
            if (resultCode == 1) {
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();

                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }

                page = -1;
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            navigator = (ForumNavigator) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ForumNavigator");
        }
    }

    /**
     * Context menu selections are delivered to every fragment, so only the fragment visible to the
     * user handles them. The three jump items are consumed without doing anything. Positions from
     * the menu info count the header, so headerCount is subtracted.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        if (getUserVisibleHint()) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

            try {
                if (item.getItemId() == R.id.menu_toggle_subscribe) {
                    toggleSubscribe(info.position - headerCount);
                    return true;
                } else if (item.getItemId() == R.id.menu_share) {
                    shareTopic(info.position - headerCount);
                    return true;
                } else if (item.getItemId() == R.id.menu_jump_to_original_post) {
                    return true;
                } else if (item.getItemId() == R.id.menu_jump_to_first_unread) {
                    return true;
                } else if (item.getItemId() == R.id.menu_jump_to_most_recent) {
                    return true;
                }else {
                    return super.onContextItemSelected(item);
                }
            } catch (Exception err) {
                ErrorLogger.log(err);
                return super.onContextItemSelected(item);
            }
        } else {
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);
        if (getActivity() instanceof MainActivity) {
            mainActivity = (MainActivity) getActivity();
        }
        // Every other method reads appContext, so it has to be set here before any of them run.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    /**
     * Titles the long-press menu with the pressed row's title and inflates the topic context menu.
     * A press on the header or footer gives an index out of the adapter's range; getItem throws,
     * the exception is logged, and no items are inflated. Guests do not get the subscribe item.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            String title = adapter.getItem(info.position - headerCount).title;
            if (title != null) {
                menu.setHeaderTitle(title);
            }

            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.forum_topic_context_menu, menu);
            MenuItem subscribeItem = menu.findItem(R.id.menu_toggle_subscribe);
            if (!moduleData.isSignedIn()) {
                // not signed in
                subscribeItem.setVisible(false);
            }
        } catch (Exception err) {
            ErrorLogger.log(err);
        }
    }

    /**
     * Builds the options menu. The search item ends up hidden for guests when the module disallows
     * guest search. Otherwise it is visible and wired to the SearchView only under MainActivity.
     * The new-thread item and the FAB show only in Browse mode, and the icons are tinted to
     * contrast with the action bar colour.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.forum_topic_option_menu, menu);

        try {
            searchMenuItem = menu.findItem(R.id.menu_search);

            if (appContext.preferences.getSearchBarMode() == 1) {
                searchMenuItem.setVisible(true);
            }

            if (!moduleData.isSignedIn() && !moduleData.isGuestSearchEnabled()) {
                searchMenuItem.setVisible(false);
            } else {
                searchMenuItem.setVisible(true);
                // The SearchView is taken from the action view and configured only under
                // MainActivity; every other host hides the search item.
                if (getActivity() instanceof MainActivity) {
                    searchView = (SearchView) searchMenuItem.getActionView();
                    setupSearchView();
                    searchMenuItem.setVisible(true);
                } else {
                    searchMenuItem.setVisible(false);
                }


            }

            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            MenuItem menu_new_thread_item = menu.findItem(R.id.menu_new_thread);
            if (this.displayMode == AppEnums.ForumDisplayMode.Browse) {
                menu_new_thread_item.setVisible(true);
            } else {
                menu_new_thread_item.setVisible(false);
            }

            // fabVisible is decided here, after the view has been set up, so the FAB is shown or
            // hidden again right away.
            if (this.displayMode == AppEnums.ForumDisplayMode.Browse) {
                fabVisible = true;
            } else {
                fabVisible = false;
            }

            if (fabVisible) {
                mNewTopicFab.show(false);
            } else {
                mNewTopicFab.hide(false);
            }

            // When Color.WHITE is the contrast colour for the action bar background, the icons
            // are tinted white, and any other value gives grey600.
            if (ColorLuminance.getContrastColor(appContext.themeManager.getThemeConfig().ActionBarBgColor) == Color.WHITE) {
                refreshItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, refreshItem, com.just.agentweb.R.color.white);
                menu_new_thread_item.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, menu_new_thread_item, com.just.agentweb.R.color.white);
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchMenuItem, com.just.agentweb.R.color.white);
            } else {
                refreshItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, refreshItem, R.color.grey600);
                menu_new_thread_item.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, menu_new_thread_item, R.color.grey600);
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchMenuItem, R.color.grey600);
            }

            // The subscribe item is hidden in the options menu; subscription is reached through
            // the long-press menu.
            MenuItem subscribeItem = menu.findItem(R.id.menu_toggle_subscribe);
            subscribeItem.setVisible(false);

        } catch (Exception err) {
            ErrorLogger.log(err);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the layout root's own layout parameters are not
        // applied from a container.
        return inflater.inflate(R.layout.forum_topic_card, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * New thread follows the same sign-in or editor flow as the FAB. Refresh works like onRefresh
     * without the timed spinner. Every item, handled or not, still returns the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_new_thread) {
            if (!moduleData.isSignedIn()) {
                Intent intent = new Intent(appContext, ForumSignInActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                getActivity().startActivity(intent);

            } else {
                Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                intent.putExtra("ARG_FORUM_ID", forumId);
                startActivityForResult(intent, 4);
            }

        } else if (itemId == R.id.menu_refresh) {
            // The reload starts only when no load is running, so repeated taps do not stack up
            // tasks.
            if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                if (displayMode == AppEnums.ForumDisplayMode.Subscribed) {
                    appContext.forumManager.clearSubscribedTopics(moduleId);
                }

                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();

                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }

                page = -1;
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The refresh item is enabled again each time the menu is prepared.
        MenuItem item = menu.findItem(R.id.menu_refresh);
        item.setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs a screen view to analytics, then wires the host's app-bar search text, when the
        // layout has one, to open the search action view.
        appContext.analytics.trackScreen(AppEnums.TrackingScreen.FeedArticleView);
        TextView tv = (TextView) getActivity().findViewById(R.id.app_bar_search);
        if (tv != null) {
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchMenuItem.expandActionView();
                }
            });

            // The search text shows only in search bar mode 2; every other mode hides it.
            if (appContext.preferences.getSearchBarMode() == 2) {
                tv.setVisibility(View.VISIBLE);
            } else {
                tv.setVisibility(View.GONE);
            }
        }
        // Shows this fragment's menu items in the host's menu.
        setMenuVisibility(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    @Override
    public void onDownMotionEvent() {
    }

    /**
     * Runs when a scroll gesture ends. UP hides the FAB and the toolbar, DOWN shows them, and any
     * other state changes nothing. Each change is made only when the current state differs, so
     * repeated gestures do not replay the animations.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (fabVisible && !mNewTopicFab.isHidden()) {
                mNewTopicFab.hide(true);
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (fabVisible && mNewTopicFab.isHidden()) {
                mNewTopicFab.show(true);
            }
        }

        // The toolbar controller is told after each hide or show, so its state follows the host's
        // toolbar.
        if (mainActivity != null) {
            if (scrollState == ScrollState.UP) {
                if (mainActivity.isToolbarVisible()) {
                    mainActivity.hideToolbar(null);
                    appContext.toolbarController.onHide();
                }
            } else if (scrollState == ScrollState.DOWN) {
                if (!mainActivity.isToolbarVisible()) {
                    mainActivity.showToolbar(null);
                    appContext.toolbarController.onShow();
                }
            }
        }
    }

    /**
     * Runs before onActivityCreated, so the refresh layout is ready before any load. The spinner
     * is pushed down by the action bar height plus 50dp, then offset by the start and end margins.
     * Example: overlay height H gives the range H + start to H + end. Pulling works on the list
     * and on the empty view.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSwipeRefreshLayout = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
        int start = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int end = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        int overlayHeight = getActionBarHeight() + DisplayUtils.dpToPx(getContext(), 50.0F);
        mSwipeRefreshLayout.setProgressViewOffset(false, overlayHeight + start, overlayHeight + end);
        mSwipeRefreshLayout.setSwipeableChildren(R.id.list, R.id.empty);
        if (appContext.themeManager.isDarkTheme()) {
            mSwipeRefreshLayout.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        } else {
            mSwipeRefreshLayout.setBackgroundColor(getResources().getColor(R.color.main_background_light));
        }
    }

    /**
     * Returning false keeps the SearchView's default close behaviour.
     */
    @Override
    public boolean onClose() {
        return false;
    }

    /**
     * Subscribes to or unsubscribes from one topic row. onPreExecute resolves the row and cancels
     * for anything that is not a topic. doInBackground flips the row's flag, then calls the
     * server. onPostExecute flips the flag back and reports when the call fails.
     */
    public class ToggleSubscribeTask extends BackgroundTask<Void, Void, ForumUtils.ActionResult> {
        public ForumListItem item;
        public int position;

        public ToggleSubscribeTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The progress bar covers the server call, and onPostExecute fades it out.
            showProgressBar();

            try {
                // The row is looked up by adapter index when the task starts and kept in item, so
                // later reads use this same object.
                item = adapter.getItem(position);
                if (item == null || item.type != ForumListItem.ItemType.Topic) {
                    cancel(false);
                }
            } catch (Exception err) {
                ErrorLogger.log(err);
            }
        }

        @Override
        public ForumUtils.ActionResult doInBackground(Void... params) {
            try {
                // The flag is flipped first, so it shows the requested state during the call.
                // Example: a subscribed row is set to false and unsubscribeTopic is called; if
                // that fails, onPostExecute sets it back to true.
                if (item.isSubscribed) {
                    item.isSubscribed = false;
                    return appContext.forumManager.unsubscribeTopic(moduleId, item.topicId);
                } else {
                    item.isSubscribed = true;
                    return appContext.forumManager.subscribeTopic(moduleId, item.topicId);
                }

            } catch (Exception err) {
                // An exception returns null, which onPostExecute handles the same way as a failed
                // result.
                ErrorLogger.log(err);
            }
            return null;
        }

        @Override
        public void onPostExecute(ForumUtils.ActionResult result) {
            fadeOutProgressBar();
            // A null result, from an exception, or a failed result shows the server message when
            // there is one, and the generic error otherwise. The subscription did not change, so
            // the item's flag is turned back and the rows show its icon again.
            if (result == null || !result.success) {
                // notifyDataSetChanged rebinds every row, so the icon that toggleSubscribe changed
                // by hand follows the restored flag.
                item.isSubscribed = !item.isSubscribed;
                adapter.notifyDataSetChanged();
                if (result != null && !TextUtils.isEmpty(result.message)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Contract the host activity must implement; onAttach enforces it. It receives the module,
     * forum and topic ids of a tapped topic.
     */
    public interface ForumNavigator {
        void openForum(Long moduleId, String forumId, String topicId);
    }

    /**
     * Loads the page after page and adds it to the adapter. doInBackground fills the list fields
     * and onPostExecute reads them. loadSucceeded starts true and is lowered only by the StartedBy
     * and RepliedBy results.
     */
    public class LoadTopicsTask extends BackgroundTask<Void, Void, Boolean> {
        public List<TopicInfo> stickyTopics;
        public List<TopicInfo> announcementTopics;
        public List<TopicInfo> topics;
        public List<ForumInfo> forums;
        public boolean loadSucceeded = true;
        public String errorMessage;

        @Override
        public void onPreExecute() {
            loading = true;
            // A load of page 0 pages again: the footer that the last page removed comes back.
            if (page == -1 && !hasMore) {
                hasMore = true;
                // A new footer is inflated and stored in footerView, so the later removeFooterView
                // call removes this one.
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView);
            }
            // The progress bar shows only for an empty list; when a later page loads, the footer
            // row is the indicator.
            if (adapter == null || adapter.getCount() == 0) {
                showProgressBar();
            }
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // page is not changed here. Example: with page 2 listed, page 3 is requested, and
                // page becomes 3 only when onPostExecute succeeds.
                int nextPage = page + 1;
                // The forum config and session info are loaded once, before any list call that
                // needs them. A session is first initialised with the module's domain and cookie
                // names if the manager has none ready.
                if (moduleData.forumConfig == null) {
                    appContext.forumManager.loadForumConfig(moduleId);
                }
                if (moduleData.sessionInfo == null) {
                    if (!appContext.forumManager.isSessionReady()) {
                        String domainName = appContext.sessionHelper.getDomainName(moduleData);
                        String cookieName = appContext.sessionHelper.getCookieName(moduleData);
                        appContext.forumManager.initSession(domainName, cookieName);
                    }
                    appContext.forumManager.loadSessionInfo(moduleId);
                }

                // Browse page 0 makes three requests: sticky topics ("TOP"), announcements ("ANN")
                // and ordinary topics (""). Later pages fetch only ordinary topics.
                if (displayMode == AppEnums.ForumDisplayMode.Browse) {
                    if (nextPage == 0) {
                        stickyTopics = appContext.forumManager.getTopics(moduleId, forumId, nextPage, pageSize, "TOP");
                        announcementTopics = appContext.forumManager.getTopics(moduleId, forumId, nextPage, pageSize, "ANN");
                    }
                    topics = appContext.forumManager.getTopics(moduleId, forumId, nextPage, pageSize, "");
                } else if (displayMode == AppEnums.ForumDisplayMode.Subscribed) {
                    // Subscribed page 0 also refreshes and reads the subscribed forums.
                    // onPostExecute lists them as forum rows above the topics.
                    topics = appContext.forumManager.getSubscribedTopics(moduleId, nextPage, pageSize);
                    if (nextPage == 0) {
                        appContext.forumManager.refreshSubscribedForums(moduleId);
                        forums = appContext.forumManager.getSubscribedForums(moduleId);
                    }
                } else if (displayMode == AppEnums.ForumDisplayMode.Participated) {
                    topics = appContext.forumManager.getParticipatedTopics(moduleId, nextPage, pageSize, userName, userId);
                } else if (displayMode == AppEnums.ForumDisplayMode.Unread) {
                    topics = appContext.forumManager.getUnreadTopics(moduleId, nextPage, pageSize);
                } else if (displayMode == AppEnums.ForumDisplayMode.Timeline) {
                    topics = appContext.forumManager.getLatestTopics(moduleId, nextPage, pageSize);
                } else if (displayMode == AppEnums.ForumDisplayMode.StartedBy) {
                    // StartedBy and RepliedBy come back as one unpaged result, so hasMore is
                    // cleared here. A null result leaves topics null, which leads to the empty
                    // view. A failed result carries its message into the loadSucceeded check.
                    ForumUtils.PagedResult result = appContext.forumManager.getTopicsStartedBy(moduleId, userName, userId);
                    if (result != null) {
                        topics = (List<TopicInfo>) result.data;
                        loadSucceeded = result.success;
                        errorMessage = result.message;
                    }
                    hasMore = false;
                } else if (displayMode == AppEnums.ForumDisplayMode.RepliedBy) {
                    ForumUtils.PagedResult result = appContext.forumManager.getTopicsRepliedBy(moduleId, userName, userId);
                    if (result != null) {
                        topics = (List<TopicInfo>) result.data;
                        loadSucceeded = result.success;
                        errorMessage = result.message;
                    }
                    hasMore = false;
                } else if (displayMode == AppEnums.ForumDisplayMode.Search) {
                    // The query is the ARG_SEARCH_QUERY argument read in onActivityCreated.
                    topics = appContext.forumManager.searchTopics(moduleId, nextPage, pageSize, searchQuery);
                }

            } catch (Exception ex) {
                // Returning false sends onPostExecute to the generic error toast, with the empty
                // view shown when no rows are listed.
                ErrorLogger.log(ex);
                return false;
            }

            return true;
        }

        @Override
        public void onPostExecute(Boolean result) {
            try {
                // Once the fragment is detached, no view is touched.
                if (!isAdded()) return;
                // This path toasts the server's message only when it has one; no generic text is
                // shown. Rows already listed stay, and page is not advanced.
                if (!loadSucceeded) {
                    if (!TextUtils.isEmpty(errorMessage)) {
                        Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    if (adapter != null && adapter.getCount() > 0) {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }
                    fadeOutProgressBar();
                    return;
                }

                if (result != null && result) {
                    // no result
                    if (topics == null && forums == null) {
                        // Nothing came back: the list is hidden and page is not advanced, so the
                        // next load requests the same page.
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        fadeOutProgressBar();
                        return;
                    }

                    // increase page
                    page++;

                    // Each sticky topic and then each announcement is inserted at index 0, so each
                    // group appears reversed and announcements end up on top. Example: sticky
                    // [A,B] and announcements [X,Y] on [t1] give Y, X, B, A, t1. Deleted entries
                    // are skipped.
                    if (page == 0) {
                        if (stickyTopics != null && stickyTopics.size() > 0) {
                            for (TopicInfo item : stickyTopics) {
                                if (!item.isDeleted) {
                                    item.isSticky = true;
                                    topics.add(0, item);
                                }
                            }
                        }

                        if (announcementTopics != null && announcementTopics.size() > 0) {
                            for (TopicInfo item : announcementTopics) {
                                if (!item.isDeleted) {
                                    item.isAnnouncement = true;
                                    topics.add(0, item);
                                }
                            }
                        }
                    }

                    // Forum rows come first and topic rows after them, so subscribed forums head
                    // the first page.
                    List<ForumListItem> newItems = new ArrayList<ForumListItem>();

                    if (forums != null && forums.size() > 0) {
                        for (ForumInfo item : forums) {
                            ForumListItem i = new ForumListItem();
                            i.type = ForumListItem.ItemType.Forum;
                            i.forumId = item.forumId;
                            i.forumName = item.name;
                            i.forumIconUrl = item.iconUrl;
                            i.hasNewPosts = item.hasNewPosts;
                            i.forumDescription = item.description;

                            newItems.add(i);
                        }
                    }

                    // Each TopicInfo is copied field by field into a ForumListItem, the type that
                    // the adapter, the share action and the subscribe action read.
                    for (TopicInfo item : topics) {
                        ForumListItem i = new ForumListItem();
                        i.type = ForumListItem.ItemType.Topic;
                        i.forumId = item.forumId;
                        i.topicId = item.topicId;
                        i.title = item.title;
                        i.isSticky = item.isSticky;
                        i.isAnnouncement = item.isAnnouncement;
                        i.isClosed = item.isClosed;
                        i.isDeleted = item.isDeleted;
                        i.replyCount = item.replyCount;
                        i.hasNewPosts = item.hasNewPosts;
                        i.viewCount = item.viewCount;
                        i.authorName = item.authorName;
                        i.postAuthorName = item.postAuthorName;
                        i.lastReplyAuthorName = item.lastReplyAuthorName;
                        i.likeCount = item.likeCount;
                        i.lastReplyTime = item.lastReplyTime;
                        i.postTime = item.postTime;
                        i.shortContent = item.shortContent;
                        i.iconUrl = item.iconUrl;
                        i.isSubscribed = item.isSubscribed;
                        i.isApproved = item.isApproved;
                        i.canDelete = item.canDelete;
                        i.isMoved = item.isMoved;
                        i.canClose = item.canClose;
                        i.canStick = item.canStick;
                        i.canMove = item.canMove;
                        i.canApprove = item.canApprove;
                        i.canRename = item.canRename;

                        newItems.add(i);
                    }

                    // The first successful page creates the adapter, picking the dark or light
                    // card layout by theme. Later pages append with addAll, which also updates the
                    // list.
                    if (adapter == null) {
                        if (appContext.themeManager.isDarkTheme()) {
                            adapter = new TopicAdapter(appContext, R.layout.forum_topic, newItems,
                                    R.layout.forum_topic_item_card_dark);
                        } else {
                            adapter = new TopicAdapter(appContext, R.layout.forum_topic, newItems,
                                    R.layout.forum_topic_item_card_light);
                        }
                        listView.setAdapter(adapter);

                    } else {
                        adapter.addAll(newItems);
                        // After a refresh the cleared adapter is reused; it is bound only if the
                        // list has no adapter yet.
                        if (listView.getAdapter() == null) {
                            listView.setAdapter(adapter);
                        }
                    }

                    // no more items
                    if (topics.size() < pageSize) {
                        // A short reply ends paging. On Browse page 0 the count includes the
                        // sticky and announcement topics added above. Example: pageSize 20 with 18
                        // ordinary and 2 sticky topics gives 20, so paging goes on; 13 topics stop
                        // it and remove the footer.
                        hasMore = false;
                    }

                    if (!hasMore) {
                        listView.removeFooterView(footerView);
                    }

                    if (adapter == null || adapter.getCount() == 0) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        listView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    }

                    // After the first page the list jumps to the first row below the header.
                    if (page == 0) {
                        listView.setSelectionAfterHeaderView();
                    }

                    // loading is cleared here and on the failure path below. The scroll listener
                    // checks it before starting the next page.
                    loading = false;
                    fadeOutProgressBar();

                } else {
                    // Reached when doInBackground returned false after an exception.
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();

                    // Rows already listed stay on screen, and loading is cleared so that scrolling
                    // retries the page. The empty view shows only when no rows are listed.
                    if (adapter != null && adapter.getCount() > 0) {
                        listView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    } else {
                        // show empty view
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    loading = false;
                    fadeOutProgressBar();
                }

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

    }

    /**
     * Hides the progress bar when its fade-out animation ends, so it disappears only after fading.
     */
    public class ProgressHideListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public ProgressHideListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Row adapter with two view types taken from ForumListItem.ItemType: forum rows use a themed
     * browse card, and topic rows use the layoutResId passed in. getView never calls the
     * superclass, so the resource id passed to super is not used for rows.
     */
    public class TopicAdapter extends ArrayAdapter<ForumListItem> {
        public ApplicationContext appContext;
        public int layoutResId;
        public LayoutInflater inflater;

        public TopicAdapter(Context context, int textViewResourceId, List<ForumListItem> objects, int layoutResId) {
            super(context, textViewResourceId, objects);
            // The inflater comes from the application context, so rows are inflated with the
            // application theme rather than the activity's.
            this.appContext = (ApplicationContext) context.getApplicationContext();
            this.layoutResId = layoutResId;
            inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getItemViewType(int position) {
            // Reads through the fragment's adapter field, which holds this instance once
            // LoadTopicsTask has assigned it. ListView requires the value to be below
            // getViewTypeCount.
            ForumListItem item = adapter.getItem(position);
            return item.type.ordinal();
        }

        /**
         * Two types let ListView hand back a recycled view of the same kind, so each getView
         * branch can reuse the holder stored in the view's tag.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {

            if (getItemViewType(position) == ForumListItem.ItemType.Forum.ordinal()) {
                // forum item
                try {
                    ViewHolder holder;
                    // A recycled view of the same type already carries a holder in its tag, so it
                    // is inflated and searched only once.
                    if (convertView == null) {

                        if (appContext.themeManager.isDarkTheme()) {
                            convertView = inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
                        } else {
                            convertView = inflater.inflate(R.layout.forum_browse_item_card_light, null, false);
                        }
                        holder = new ViewHolder();
                        holder.icon = (ImageView) convertView.findViewById(com.just.agentweb.R.id.icon);
                        holder.title = (TextView) convertView.findViewById(com.just.agentweb.R.id.title);

                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }

                    ForumListItem item = adapter.getItem(position);
                    holder.title.setText(item.forumName);


                    // Read state dims rows: when the module supports unread marking, the user is
                    // signed in and the forum has no new posts, the title and icon use the muted
                    // footer colour. Otherwise they use the title colour.
                    if (appContext.themeManager.isDarkTheme()) {
                        if (moduleData.supportsUnreadMarking() && moduleData.isSignedIn() && !item.hasNewPosts) {
                            holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                            holder.icon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                            holder.icon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (moduleData.supportsUnreadMarking() && moduleData.isSignedIn() && !item.hasNewPosts) {
                            holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                            holder.icon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                            holder.icon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }

                } catch (Exception e) {
                    ErrorLogger.log(e);
                }

            } else {
                // thread item
                try {
                    ViewHolder holder;
                    // Topic rows are inflated from layoutResId, chosen by theme when the adapter
                    // was created.
                    if (convertView == null) {
                        convertView = inflater.inflate(layoutResId, null, false);
                        holder = new ViewHolder();
                        holder.topicTitle = (TextView) convertView.findViewById(R.id.topictitle);
                        holder.replyNum = (TextView) convertView.findViewById(R.id.reply_num);
                        holder.replyIcon = (ImageView) convertView.findViewById(R.id.reply_icon);
                        holder.breaker = (ImageView) convertView.findViewById(R.id.breaker);
                        holder.likeNum = (TextView) convertView.findViewById(R.id.like_num);
                        holder.likeIcon = (ImageView) convertView.findViewById(R.id.like_icon);
                        holder.breaker3 = (ImageView) convertView.findViewById(R.id.breaker3);
                        holder.viewNum = (TextView) convertView.findViewById(R.id.view_num);
                        holder.viewIcon = (ImageView) convertView.findViewById(R.id.view_icon);
                        holder.breaker2 = (ImageView) convertView.findViewById(R.id.breaker2);
                        holder.subscribeIcon = (ImageView) convertView.findViewById(R.id.subscribe_icon);
                        holder.topicAuthor = (TextView) convertView.findViewById(R.id.topicauthor);
                        holder.shortContent = (TextView) convertView.findViewById(R.id.shortcontent);
                        holder.topicTime = (TextView) convertView.findViewById(R.id.topictime);
                        holder.userIcon = (SimpleDraweeView) convertView.findViewById(R.id.usericon);
                        holder.stickyIcon = (ImageView) convertView.findViewById(R.id.topic_sticky);
                        holder.announcementIcon = (ImageView) convertView.findViewById(R.id.topic_ann);
                        holder.closeIcon = (ImageView) convertView.findViewById(R.id.close);
                        holder.forumTitleLayout = (RelativeLayout) convertView.findViewById(R.id.forumtitle_lay);
                        holder.forumTitle = (TextView) convertView.findViewById(R.id.forumtitle);

                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }

                    ForumListItem item = adapter.getItem(position);

                    // The same read-state rule as for forum rows: a topic with no new posts gets
                    // the muted colour only when unread marking is supported and the user is
                    // signed in.
                    if (appContext.themeManager.isDarkTheme()) {
                        if (moduleData.supportsUnreadMarking() && moduleData.isSignedIn() && !item.hasNewPosts) {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (moduleData.supportsUnreadMarking() && moduleData.isSignedIn() && !item.hasNewPosts) {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }

                    // The strike-through bit is set or cleared on every bind, so a recycled view
                    // does not keep the previous row's strike.
                    if (item.isDeleted) {
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    }

                    // titles
                    holder.topicTitle.setText(item.title);

                    if (appContext.themeManager.isDarkTheme()) {
                        holder.topicAuthor.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.replyNum.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.viewNum.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.likeNum.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.topicTime.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    } else {
                        holder.topicAuthor.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.replyNum.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.likeNum.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.viewNum.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.topicTime.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    }

                    // The author shown is the first non-null of authorName, postAuthorName and
                    // lastReplyAuthorName; if all three are null the text is empty.
                    String authorName = item.authorName;
                    if (authorName == null) {
                        authorName = item.postAuthorName;
                    }
                    if (authorName == null) {
                        authorName = item.lastReplyAuthorName;
                    }

                    if (authorName == null) {
                        holder.topicAuthor.setText("");
                    } else {
                        holder.topicAuthor.setText(authorName);
                    }

                    // A count of zero or less hides both the number and its icon. For likes it
                    // also hides that group's separator.
                    int viewCount = item.viewCount;
                    if (viewCount > 0) {
                        holder.viewNum.setText(String.valueOf(viewCount));
                        holder.viewNum.setVisibility(View.VISIBLE);
                        holder.viewIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.viewNum.setVisibility(View.GONE);
                        holder.viewIcon.setVisibility(View.GONE);
                    }

                    int replyCount = item.replyCount;
                    if (replyCount > 0) {
                        holder.replyNum.setText(String.valueOf(replyCount));
                        holder.replyNum.setVisibility(View.VISIBLE);
                        holder.replyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.replyNum.setVisibility(View.GONE);
                        holder.replyIcon.setVisibility(View.GONE);
                    }

                    int likeCount = item.likeCount;
                    if (likeCount > 0) {
                        holder.likeNum.setText(String.valueOf(likeCount));
                        holder.likeNum.setVisibility(View.VISIBLE);
                        holder.likeIcon.setVisibility(View.VISIBLE);
                        holder.breaker3.setVisibility(View.VISIBLE);
                    } else {
                        holder.likeNum.setVisibility(View.GONE);
                        holder.likeIcon.setVisibility(View.GONE);
                        holder.breaker3.setVisibility(View.GONE);
                    }

                    // time
                    Date date = item.lastReplyTime;
                    // The last reply time is used, falling back to the post time. A date on
                    // today's date shows the time; any other day shows the date, both in the
                    // device's default time zone.
                    if (date == null) {
                        date = item.postTime;
                    }

                    if (date != null) {
                        holder.topicTime.setVisibility(View.VISIBLE);
                        Date now = new Date();
                        if (DateUtils.isSameDay(date, now)) {
                            holder.topicTime.setText(DateUtils.formatTime(appContext, date, TimeZone.getDefault()));
                        } else {
                            holder.topicTime.setText(DateUtils.formatDate(appContext, date, TimeZone.getDefault()));
                        }
                    } else {
                        // With no date the time field stays VISIBLE with empty text, so the
                        // separator count below still includes it.
                        holder.topicTime.setVisibility(View.VISIBLE);
                        holder.topicTime.setText("");
                    }

                    if (item.shortContent != null && item.shortContent.length() > 0) {
                        holder.shortContent.setText(item.shortContent);
                        holder.shortContent.setVisibility(View.VISIBLE);
                    } else {
                        holder.shortContent.setVisibility(View.GONE);
                    }

                    // Avatar from the item's icon URL, or the themed default avatar when the URL
                    // is null or empty.
                    if (item.iconUrl != null && item.iconUrl.length() > 0) {
                        Uri uri = Uri.parse(item.iconUrl);
                        holder.userIcon.setImageURI(uri);

                    } else {
                        if (appContext.themeManager.isDarkTheme()) {
                            holder.userIcon.setImageResource(R.drawable.default_avatar_dark);
                        } else {
                            holder.userIcon.setImageResource(R.drawable.default_avatar_light);
                        }
                    }

                    if (item.isClosed) {
                        holder.closeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.closeIcon.setVisibility(View.GONE);
                    }

                    if (item.isSticky) {
                        holder.stickyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.stickyIcon.setVisibility(View.GONE);
                    }

                    if (item.isAnnouncement) {
                        holder.announcementIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.announcementIcon.setVisibility(View.GONE);
                    }

                    // separators are shown only between visible statistics
                    holder.breaker.setVisibility(View.GONE);
                    holder.breaker2.setVisibility(View.GONE);
                    // Counts the visible reply, view and time fields. Example: replies 5, views 0
                    // and a date give a count of 2.
                    int stats = (holder.replyNum.getVisibility() == View.VISIBLE ? 1 : 0);
                    stats += (holder.viewNum.getVisibility() == View.VISIBLE ? 1 : 0);
                    stats += (holder.topicTime.getVisibility() == View.VISIBLE ? 1 : 0);

                    // All three visible show both separators. Two visible show breaker only for
                    // replies plus views with no time, and otherwise breaker2. One or none leaves
                    // both hidden, as set above.
                    if (stats == 3) {
                        holder.breaker.setVisibility(View.VISIBLE);
                        holder.breaker2.setVisibility(View.VISIBLE);
                    } else if (stats == 2) {

                        if (holder.replyNum.getVisibility() == View.VISIBLE && holder.viewNum.getVisibility() == View.VISIBLE && holder.topicTime.getVisibility() == View.GONE) {
                            holder.breaker.setVisibility(View.VISIBLE);
                            holder.breaker2.setVisibility(View.GONE);
                        } else {
                            holder.breaker.setVisibility(View.GONE);
                            holder.breaker2.setVisibility(View.VISIBLE);
                        }
                    }

                    // Set on every bind, so after notifyDataSetChanged a recycled row always
                    // matches its item's flag.
                    if (item.isSubscribed) {
                        holder.subscribeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.subscribeIcon.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
            // convertView is returned even when binding threw, so a row that failed partway is
            // still shown.
            return convertView;
        }

    }

    /**
     * One holder class for both row types: forum rows fill only title and icon, and topic rows
     * fill the remaining fields.
     */
    public class ViewHolder {
        public TextView topicTitle;
        public TextView topicAuthor;
        public TextView replyNum;
        public ImageView replyIcon;
        public ImageView breaker;
        public TextView likeNum;
        public ImageView likeIcon;
        public ImageView breaker3;
        public TextView viewNum;
        public ImageView viewIcon;
        public ImageView breaker2;
        public ImageView subscribeIcon;
        public SimpleDraweeView userIcon;
        public TextView shortContent;
        public TextView topicTime;
        public ImageView stickyIcon;
        public ImageView announcementIcon;
        public ImageView closeIcon;
        public RelativeLayout forumTitleLayout;
        public TextView forumTitle;
        public TextView title;
        public ImageView icon;
    }
}
