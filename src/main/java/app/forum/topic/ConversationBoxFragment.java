/*
 * Shows one forum module's conversations as a paged list, asking for twenty rows per request and
 * appending each page when the user scrolls to the bottom. LoadConversationsTask asks forumManager
 * for page + 1. Only a successful result advances page, extends ConversationAdapter and decides
 * through hasMore whether the loading footer stays. Refresh and a result code of 1 from the
 * new-conversation screen clear the rows and set page back to -1, so the next request asks for
 * page 0. A header spacer sits above the rows, so list positions run one ahead of adapter
 * positions. A tap hands the chosen item to the host activity, which must implement
 * OnConversationSelectedListener.
 */
package app.forum.topic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.news.today199.R;

import com.facebook.drawee.interfaces.DraweeController;
import model.ConversationItem;
import model.ConversationPage;
import model.ForumRepository;
import util.ColorLuminance;
import util.DateUtils;
import util.DisplayUtils;
import util.ErrorLogger;
import forumapi.ForumUtils;
import util.BackgroundTask;
import util.MenuIconTinter;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ConversationBoxFragment extends Fragment {
    /**
     * Set in onAttach from the host activity; openConversation reports each tapped conversation
     * through it.
     */
    public OnConversationSelectedListener listener;
    public ApplicationContext appContext;
    /**
     * Read from the ARG_MODULE_ID argument in onActivityCreated and passed to every fetch and to
     * the sign-in and new-conversation screens.
     */
    public long moduleId;
    /**
     * Module data from forumManager for moduleId; only its sign-in state is checked, when a new
     * conversation is requested.
     */
    public ForumRepository account;
    public TextView emptyView;
    public ListView listView;
    /**
     * Index of the last page loaded successfully, with -1 meaning none, so the next request asks
     * for page 0. Only onPostExecute advances it, and reloads set it back to -1.
     */
    public int page = -1;
    /**
     * Rows asked for per request; a page with fewer rows than this marks the end of the list.
     */
    public int pageSize = 20;
    /**
     * Cleared once a page comes back shorter than pageSize. After that the footer is removed and
     * scrolling starts no more loads until a reload sets it again.
     */
    public boolean hasMore = true;
    /**
     * Loading row kept below the conversations while hasMore is true; a reload after the end
     * inflates a new one.
     */
    public View footerView;
    public ConversationAdapter conversationAdapter;
    /**
     * Cleared after each successful load; onScroll starts a load only while it is false.
     */
    public boolean loading = false;
    /**
     * The latest load. Scroll starts a new one only when this one has finished, and refresh also
     * when it is null.
     */
    public LoadConversationsTask loadTask;

    public interface OnConversationSelectedListener {
        public void onConversationSelected(Long moduleId, String conversationId);
    }

    public ConversationBoxFragment() {

    }

    /**
     * Resolves the actionBarSize attribute through the activity's theme and returns it in pixels,
     * or -1 when it has no value. The TypedArray is recycled before returning, as styled attribute
     * arrays must be.
     */
    public int getActionBarHeight() {
        final TypedValue tv = new TypedValue();

        int attr[] = {
                com.just.agentweb.R.attr.actionBarSize
        };

        TypedArray array = getActivity().obtainStyledAttributes(tv.data, attr);
        int height = array.getDimensionPixelSize(0, -1);
        array.recycle();
        return height;
    }

    /**
     * Request code 8 is the one used to start the new-conversation screen; result code 1 from it
     * reloads from page 0 so the new conversation appears. Rows are cleared and both views hidden
     * while the progress bar shows.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 8 && resultCode == 1) {
            if (conversationAdapter != null) {
                conversationAdapter.clear();
                conversationAdapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }

            // With page at -1 the new task fetches page 0, and its onPreExecute puts the footer
            // back if the previous pass removed it.
            page = -1;
            loadTask = new LoadConversationsTask();
            loadTask.execute();
        }
    }

    /**
     * Wires the list once the view exists: action bar up button, module data, themed empty text, a
     * header spacer, tap and scroll handlers and the loading footer. It then either shows what a
     * finished load already holds or starts the first load. Any exception is logged and leaves the
     * views as set so far.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View rootView = getView();

        try {
            // set action bar
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            ActionBar actionBar = activity.getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            moduleId = getArguments().getLong("ARG_MODULE_ID");
            account = appContext.forumManager.getModuleData(moduleId);
            emptyView = (TextView)rootView.findViewById(R.id.empty);
            emptyView.setVisibility(View.GONE);
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            }
            else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            listView = (ListView)rootView.findViewById(R.id.list);
            listView.setVisibility(View.GONE);
            // add spacing at the top
            View view = new View(getActivity());
            // The spacer is the action bar height plus 2 dp, so the first row starts below the
            // bar. As a header it takes list position 0, which is why openConversation subtracts
            // one.
            view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DisplayUtils.dpToPx(appContext, 2.0f)));
            view.setMinimumHeight(getActionBarHeight());
            view.setClickable(true);
            listView.addHeaderView(view);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The loading footer has no item, so a tap on it opens nothing.
                    if (parent.getItemAtPosition(position) == null) {
                        return;
                    }
                    openConversation(position);
                }
            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (hasMore) {
                        // The last item is on screen when first plus visible equals total.
                        // Example: with the header, 20 rows and the footer, totalItemCount is 22,
                        // so firstVisibleItem 15 with 7 visible items starts the load of page + 1.
                        if (visibleItemCount > 0 && totalItemCount > 0 && (firstVisibleItem + visibleItemCount == totalItemCount)) {
                            if (!loading) {
                                // only load more when the task has finished
                                if (loadTask != null && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                                    // A running load blocks this, so repeated scroll events at the
                                    // bottom start one request; a null task starts none.
                                    loadTask = new LoadConversationsTask();
                                    loadTask.execute();
                                }
                            }
                        }
                    }
                }
            });

            // The footer goes in only while more pages may exist; once the end was reached it
            // stays off until a reload adds it.
            if (hasMore) {
                // Add footer view
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                footerView = inflater.inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView);
            }

            // A load that exists from before this view keeps its rows. If it has finished, its
            // adapter is put on the new list and the list or empty view is chosen by row count. A
            // load still running is left to onPostExecute, which attaches the adapter itself.
            if (loadTask != null) {
                // reattach task to ui
                switch (loadTask.getStatus()) {
                    case FINISHED:
                        if (conversationAdapter != null) {
                            if (conversationAdapter.getCount() > 0) {
                                listView.setAdapter(conversationAdapter);
                                listView.setVisibility(View.VISIBLE);
                                emptyView.setVisibility(View.GONE);
                            } else {
                                listView.setAdapter(conversationAdapter);
                                listView.setVisibility(View.GONE);
                                emptyView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // With no adapter yet, the list gets null and only the empty view
                            // shows.
                            listView.setAdapter(conversationAdapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }

                        break;
                }
            } else {
                // execute task to start loading conversations
                loadTask = new LoadConversationsTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

    }

    /**
     * The cast makes a host that does not implement the listener fail at attach with a message
     * naming it, not later on a tap.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnConversationSelectedListener)activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnConversationSelectedListener");
        }
    }

    /**
     * setHasOptionsMenu lets onCreateOptionsMenu run, and appContext is needed from here on by
     * onActivityCreated and every load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        appContext = (ApplicationContext)getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

        // Tinting errors are logged, so the menu still shows with its inflated icons.
        try
        {
            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            MenuItem newConvItem = menu.findItem(R.id.menu_new_conversation);
            // When the contrast colour of the action bar is white the icons are tinted white; any other value tints them
            // grey600.
            if (ColorLuminance.getContrastColor(appContext.themeManager.getThemeConfig().ActionBarBgColor) == Color.WHITE) {
                refreshItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, refreshItem, com.just.agentweb.R.color.white);
                newConvItem.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, newConvItem, com.just.agentweb.R.color.white);
            }
            else {
                refreshItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, refreshItem, R.color.grey600);
                newConvItem.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, newConvItem, R.color.grey600);
            }
        }
        catch(Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the root's layout_ attributes from the XML are not
        // applied.
        return inflater.inflate(R.layout.forum_conversation_box, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Refresh reloads from page 0, and new conversation opens either sign-in or the compose
     * screen. Both fall through to the superclass call, so the return value is whatever the base
     * class gives.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // Refresh is ignored while a load is running, so it does not start a second load
                // beside it.
                if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    if (conversationAdapter != null) {
                        conversationAdapter.clear();
                        conversationAdapter.notifyDataSetChanged();
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }

                    page = -1;
                    loadTask = new LoadConversationsTask();
                    loadTask.execute();
                }
                break;

            case R.id.menu_new_conversation:
                // Without sign-in the sign-in screen opens with a plain start, so returning from
                // it triggers no reload. When signed in, the compose screen is started with
                // request code 8, which onActivityResult matches.
                if (!account.isSignedIn()) {
                    Intent signInIntent = new Intent(appContext, ForumSignInActivity.class);
                    signInIntent.putExtra("ARG_MODULE_ID", moduleId);
                    getActivity().startActivity(signInIntent);
                } else {
                    Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    startActivityForResult(intent, 8);
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // only enable menuitem refresh
        menu.findItem(R.id.menu_refresh).setEnabled(true);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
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
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Holds a row's child views so a recycled row is rebound without looking them up again.
     */
    public class ConversationViewHolder {
        public TextView title;
        public TextView author;
        public TextView time;
        public TextView content;
        public SimpleDraweeView icon;
    }

    /**
     * Binds ConversationItem rows to the card layout the caller picks. getView reads from
     * conversations, the list also handed to the superclass, so rows appended with addAll are read
     * back by position.
     */
    public class ConversationAdapter extends ArrayAdapter<ConversationItem> {
        public List<ConversationItem> conversations;
        public LayoutInflater inflater;
        public ApplicationContext appContext;
        public int layoutResId;

        public ConversationAdapter(Context c, int resource, List<ConversationItem> conversationItems, int layoutResId) {
            super(c, resource, conversationItems);
            appContext = (ApplicationContext)c.getApplicationContext();
            conversations = conversationItems;
            this.layoutResId = layoutResId;

            inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * A new row is inflated from layoutResId and its views stored as the tag; a recycled row
         * reuses that holder. Every field, colour and visibility is set again on each bind, since
         * a recycled row still carries the last item's values.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            ConversationViewHolder viewHolder = null;
            String imageUrl = null;

            try {
                // check for reusable view
                if (rowView == null) {
                    rowView = inflater.inflate(layoutResId, null, false);

                    // setup a new view holder
                    viewHolder = new ConversationViewHolder();
                    viewHolder.author = (TextView)rowView.findViewById(R.id.conversationauthor);
                    viewHolder.time = (TextView)rowView.findViewById(R.id.conversationtime);
                    viewHolder.title = (TextView)rowView.findViewById(R.id.conversationtitle);
                    viewHolder.content = (TextView)rowView.findViewById(R.id.shortcontent);
                    viewHolder.icon = (SimpleDraweeView)rowView.findViewById(R.id.usericon);
                    rowView.setTag(viewHolder);
                } else {
                    viewHolder = (ConversationViewHolder)rowView.getTag();
                }

                // get item data
                ConversationItem item = conversations.get(position);
                String author = null;
                // The author's data sits in item.data under item.key as a map: icon_url is a
                // string and username raw bytes, decoded with the platform default charset.
                // Without them the row gets the default avatar and item.key as author.
                if (item.data != null) {
                    if (item.data.containsKey(item.key)) {
                        HashMap user = (HashMap) item.data.get(item.key);
                        if (user.containsKey("icon_url"))
                            imageUrl = (String) user.get("icon_url");
                        if (user.containsKey("username"))
                            author = new String((byte[])user.get("username"));
                    }
                }

                // An item without user data gets the default image too, so a recycled row never
                // keeps the previous user's picture.
                if (imageUrl != null && imageUrl.length() > 0) {
                    Uri uri = Uri.parse(imageUrl);
                    // Passing the row's current controller lets Fresco reuse it for the new URI.
                    DraweeController controller = Fresco.newDraweeControllerBuilder()
                            .setUri(uri)
                            .setAutoPlayAnimations(true)
                            .setOldController(viewHolder.icon.getController())
                            .build();

                    viewHolder.icon.setController(controller);
                } else {
                    // set default user image
                    if (appContext.themeManager.isDarkTheme())
                        viewHolder.icon.setImageResource(R.drawable.default_avatar_dark);
                    else
                        viewHolder.icon.setImageResource(R.drawable.default_avatar_light);
                }

                if (author == null)
                    author = item.key;
                
                viewHolder.author.setText(author);
                Date date = item.date;
                // Dates from today show only the time, older ones only the date, both in the
                // device time zone. Example: a post from this morning shows a time, one from
                // yesterday a date.
                if (date != null) {
                    viewHolder.time.setVisibility(View.VISIBLE);
                    if (DateUtils.isSameDay(date, new Date())) {
                        viewHolder.time.setText(DateUtils.formatTime(appContext, date, TimeZone.getDefault()));
                    } else {
                        viewHolder.time.setText(DateUtils.formatDate(appContext, date, TimeZone.getDefault()));
                    }
                } else {
                    // A missing date keeps the time view visible with blank text, so a recycled
                    // row does not show the previous item's time.
                    viewHolder.time.setVisibility(View.VISIBLE);
                    viewHolder.time.setText("");
                }

                if (appContext.themeManager.isDarkTheme()) {
                    viewHolder.title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                    viewHolder.time.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    viewHolder.author.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    viewHolder.content.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                } else {
                    viewHolder.title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                    viewHolder.time.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    viewHolder.author.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    viewHolder.content.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                }

                // A null or empty title hides the title view instead of leaving a blank line.
                if (item.title != null && item.title.length() > 0) {
                    viewHolder.title.setVisibility(View.VISIBLE);
                    viewHolder.title.setText(item.title);
                }
                else
                    viewHolder.title.setVisibility(View.GONE);
            } catch (Exception ex) {
                // A binding error is logged, and the row is returned as far as it was filled.
                ErrorLogger.log(ex);
            }

            return rowView;
        }
    }

    /**
     * List position minus one gives the adapter index because the header spacer holds position 0:
     * a tap on position 1 opens item 0. The item is stored in appContext.selection before the
     * listener gets its id.
     */
    public final void openConversation(int position) {
        ConversationItem conversation = conversationAdapter.getItem(position - 1);
        appContext.selection.conversation = conversation;
        listener.onConversationSelected(moduleId, conversation.id);
    }

    /**
     * Hides the progress bar when its fade-out ends. The animation only changes how the bar is
     * drawn, so without this it would stay in the layout.
     */
    public class ProgressFadeListener implements Animation.AnimationListener
    {
        public ProgressBar progressBar;

        public ProgressFadeListener(ProgressBar progressBar)
        {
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
     * A missing view or progress bar throws inside the try and is only logged.
     */
    public final void showProgress() {
        try {
            ProgressBar progressBar = (ProgressBar)getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Does nothing when the view is gone, for example after the fragment's view was destroyed
     * while a load ran.
     */
    public final void fadeOutProgress() {
        try {
            if (getView() != null) {
                ProgressBar progressBar = (ProgressBar)getView().findViewById(R.id.progress);
                // start animation to fade out progressbar
                Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                fadeOut.setAnimationListener(new ProgressFadeListener(progressBar));
                progressBar.startAnimation(fadeOut);
            }
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * One page request. onPreExecute readies the UI, doInBackground fetches page + 1 without
     * changing page, and onPostExecute applies the result. Page advances only on success, so after
     * a failure the next load asks for the same page again.
     */
    public class LoadConversationsTask extends BackgroundTask<Void, Void, ForumUtils.PagedResult<ConversationPage>> {

        public LoadConversationsTask() {
        }

        @Override
        public void onPreExecute() {
            // The empty view is hidden while a load runs; onPostExecute decides again whether it
            // shows.
            emptyView.setVisibility(View.GONE);
            // A load of page 0 pages again: the footer that the last page removed comes back.
            if (page == -1 && !hasMore) {
                hasMore = true;
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView);
            }
            showProgress();
        }

        @Override
        public ForumUtils.PagedResult<ConversationPage> doInBackground(Void... params) {
            try {
                // page is read here, not passed in, so a reset to -1 before execute makes this
                // page 0.
                int newPage = page + 1;

                return appContext.forumManager.getConversations(moduleId, newPage, pageSize);
            }
            catch (Exception e) {
                // An exception yields null, which onPostExecute treats as a failure and answers
                // with the standard message.
                ErrorLogger.log(e);
                return null;
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(ForumUtils.PagedResult<ConversationPage> result) {
            // If the fragment left its activity during the load, the result is dropped, since
            // getString and getActivity below need an attached fragment.
            if (!isAdded())
                return;

            if (result != null && result.success && result.data != null && result.data.conversations != null && result.data.conversations.size() >= 0) {
                // The first success moves page from -1 to 0, and each later one adds one, matching
                // the page just fetched.
                page += 1;

                // The first page creates the adapter around the fetched list, using the card
                // layout of the current theme. Later pages, and reloads after a clear, are
                // appended. A rebuilt list with no adapter gets the existing one back.
                if (conversationAdapter == null) {
                    if (appContext.themeManager.isDarkTheme())
                        conversationAdapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_dark);
                    else
                        conversationAdapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_light);
                    listView.setAdapter(conversationAdapter);
                }
                else {
                    conversationAdapter.addAll(result.data.conversations);

                    if (listView.getAdapter() == null)
                        listView.setAdapter(conversationAdapter);
                }

                // Show/Hide footer
                if (result.data.conversations.size() < pageSize) {
                    hasMore = false;
                }

                // With pageSize 20, a page of 7 rows clears hasMore and the footer goes. A last
                // page of exactly 20 keeps the footer until the next request returns 0 rows.
                if (!hasMore) {
                    listView.removeFooterView(footerView);
                }

                // The total row count after appending, not this page's size, chooses between the
                // list and the empty view, so an empty later page keeps earlier rows visible.
                if (conversationAdapter == null || conversationAdapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
                else {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }

                if (page == 0) {
                    // first page loaded: scroll to the top
                    listView.setSelectionAfterHeaderView();
                }

                loading = false;

                fadeOutProgress();
            } else {
                // A failure keeps the rows already listed, and the empty view shows only when
                // there are none. page stays unchanged.
                if (conversationAdapter != null && conversationAdapter.getCount() > 0) {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
                String errorMessage;
                if (result != null && result.message != null && result.message.length() > 0)
                    errorMessage = result.message;
                else
                    errorMessage = getString(R.string.standard_error_message);
                // The toast uses the result's message when it has one and otherwise the standard
                // error text.
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
            }

            fadeOutProgress();
        }
    }
}
