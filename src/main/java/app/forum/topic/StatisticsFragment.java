/*
 * Shows one forum module's statistics as a single list card, reloading them when the fragment's
 * activity is created, when the refresh menu item is chosen, or when an activity result with
 * request code 111 arrives. LoadStatisticsTask shows the progress bar, loads the forum config if
 * it is missing, fetches the statistics, and turns each non-null count into a label/value row.
 * Those rows feed StatisticsCard, which draws each one as a StatisticsRowCard under a
 * StatisticsHeaderCard. After a load, either the card or the empty text is shown and the progress
 * bar fades out. The app field, set in onCreate, must be present before the views and the task use
 * it.
 */
package app.forum.topic;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.news.today199.R;

import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.List;

import model.StatisticRow;
import model.ForumRepository;
import data.ForumStatistics;
import util.ColorLuminance;
import util.ErrorLogger;
import forumapi.ForumUtils;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.internal.Card;
import util.BackgroundTask;
import util.MenuIconTinter;

/**
 * The nested card, task and listener classes are inner classes, so they read this fragment's app,
 * forum, moduleId and views directly.
 */
public class StatisticsFragment extends Fragment {


    /**
     * Set in onCreate from the activity's application context; onCreateView, the cards and the
     * task all depend on it.
     */
    public ApplicationContext app;
    /**
     * Holds the most recent load; onOptionsItemSelected reads its status to avoid starting a
     * second load while one runs.
     */
    public LoadStatisticsTask loadTask;

    // data
    public ForumRepository forum;
    /**
     * Read from the "ARG_MODULE_ID" argument and passed to every forumManager call.
     */
    public long moduleId;


    // view
    public CardViewNative statisticsCard;
    /**
     * Shown in place of the card whenever a load yields no rows or fails.
     */
    public TextView emptyView;


    /**
     * Built fresh on each successful load with at least one row; its children come from rows, and
     * its layouts follow the current theme.
     */
    public class StatisticsCard extends CardWithList {// parent card that shows the statistics as a list
        public List<ListObject> cards; // child rows of the card
        /**
         * Source list that initChildren copies into child rows; it keeps the order built in
         * onPostExecute.
         */
        public List<StatisticRow> rows;

        public StatisticsCard(Context context) {
            super(context);
        }

        /**
         * Setting rows first matters because init() builds the children from them.
         */
        public void setRows(List<StatisticRow> rows) {
            this.rows = rows;
            this.init();
        }

        @Override
        public List<ListObject> initChildren() {
            // A new list is made on each call, so the children always mirror the current rows.
            cards = new ArrayList<ListObject>();

            // rows is assigned in setRows before init() is called. A card built without setRows has
            // null rows here.
            for (StatisticRow row : rows) {
                // Every row gets the same icon, so rows differ only by label and value.
                StatisticsRowCard card = new StatisticsRowCard(this);
                card.label = row.label;
                card.value = row.value;
                card.iconRes = R.drawable.label_variant_outline;
                cards.add(card);
            }
            return cards;
        }

        @Override
        public int getChildLayoutId() {//return the layout of a child row
            // Returns the dark or light row layout by theme; setupChildView expects both layouts
            // to contain row_label, row_value and icon.
            if (app.themeManager.isDarkTheme())
                return R.layout.forum_statistics_cardwithlist_item_dark;
            else
                return R.layout.forum_statistics_cardwithlist_item_light;
        }

        @Override
        public CardHeader initCardHeader() { //return the header of the parent card
            // The header title comes from a string resource. The header's image is drawn only when
            // imageUrl is non-empty.
            StatisticsHeaderCard header = new StatisticsHeaderCard(getContext());
            header.setTitle(getString(R.string.statistics));
            return header;
        }

        @Override
        public View setupChildView(int position, ListObject card, View convertView, ViewGroup parent) {
            // The views come from the reused convertView, so each call overwrites every field it
            // shows to avoid stale text from an earlier row.
            TextView label = (TextView) convertView.findViewById(R.id.row_label);
            TextView text = (TextView) convertView.findViewById(R.id.row_value);
            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            StatisticsRowCard inner = (StatisticsRowCard) card;
            label.setText(inner.label);
            // Values up to 20 characters show whole. A 25-character value shows its first 19
            // characters plus "...", so the shown text is 22 characters. Tapping a row shows the
            // full value.
            if (inner.value.length() > 20) {
                text.setText(inner.value.substring(0, 19) + "...");
            } else {
                text.setText(inner.value);
            }
            icon.setImageResource(inner.iconRes);
            // The icon is tinted with the value text colour, so it follows whichever themed row
            // layout getChildLayoutId() returned.
            icon.setColorFilter(text.getCurrentTextColor());
            return convertView;
        }

        @Override
        public void initCard() {

        }

        // Header of the statistics card
        public class StatisticsHeaderCard extends CardHeader {
            public String imageUrl;

            public StatisticsHeaderCard(Context context) {
                super(context, R.layout.forum_statistics_cardwithlist_header_info);
            }

            @Override
            public void setupInnerViews(final ViewGroup parent, View view) {
                if (view == null)
                    return;
                SimpleDraweeView draweeView = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                if (draweeView != null) {
                    if (TextUtils.isEmpty(imageUrl)) {
                        draweeView.setVisibility(View.GONE);
                    } else {
                        try {
                            // A failure to parse or build the request is logged, and the icon
                            // keeps whatever the view already showed.
                            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(this.imageUrl)).build();
                            DraweeController controller = Fresco.newDraweeControllerBuilder()
                                    .setImageRequest(request)
                                    .setAutoPlayAnimations(false)
                                    .setOldController(draweeView.getController())
                                    .build();
                            draweeView.setController(controller);
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }
                    }
                }


                //Retrieve elements
                TextView mTitle = (TextView) view.findViewById(R.id.card_header_title);

                //Populate elements
                if (mTitle != null) {
                    // The title was set through setTitle in initCardHeader. Its colour is picked
                    // by theme to match the dark or light row layouts.
                    mTitle.setText(title);
                    if (StatisticsFragment.this.app.themeManager.isDarkTheme())
                        mTitle.setTextColor(StatisticsFragment.this.app.getResources().getColor(R.color.theme_dark_title));
                    else
                        mTitle.setTextColor(StatisticsFragment.this.app.getResources().getColor(R.color.theme_light_title));
                }
            }

        }

        // a single statistic row of the list
        public class StatisticsRowCard extends DefaultListObject {
            public String label;
            public String value;
            public int iconRes;

            public StatisticsRowCard(Card parentCard) {
                super(parentCard);
                this.setupClickListener();
            }

            /**
             * Final, so a subclass cannot override a method the constructor calls.
             */
            public final void setupClickListener() {
                setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView parent, View view, int position, ListObject card) {
                        StatisticsRowCard inner = (StatisticsRowCard) card;
                        // Shows the untruncated value in a long toast, since setupChildView may
                        // cut it at 19 characters plus "...".
                        Toast.makeText(app, inner.value, Toast.LENGTH_LONG).show();
                    }
                });
            }

        }

    }

    /**
     * Carries no input and no progress; the result is null when any step throws, which
     * onPostExecute treats like a failed request.
     */
    public class LoadStatisticsTask extends BackgroundTask<Void, Void, ForumUtils.PagedResult<ForumStatistics>> {

        @Override
        public void onPreExecute() {
            showProgress();
        }

        @Override
        public ForumUtils.PagedResult<ForumStatistics> doInBackground(Void... voids) {
            // The config load comes first so the statistics request runs with the module's config
            // available.
            try {
                // Forum config is loaded only when missing, before the statistics request. Any
                // exception here becomes a null result.
                if (forum.forumConfig == null) {
                    app.forumManager.loadForumConfig(moduleId);
                }

                return app.forumManager.getStatistics(moduleId);

            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return null;
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(ForumUtils.PagedResult<ForumStatistics> result) {
            // Skips all work once the fragment is detached, since getString and getActivity need
            // an attached fragment.
            if (!isAdded())
                return;

            if (result != null && result.success && result.data != null) {
                // The default DecimalFormat groups digits by locale, so in an English locale
                // 1234567 becomes "1,234,567".
                final Format format = new DecimalFormat();
                List<StatisticRow> rows = new ArrayList<StatisticRow>();

                // Rows are added in a fixed order: threads, posts, members, active members,
                // online, guests. Each count that is null is skipped, so a response with only
                // totalPosts and totalOnline gives two rows.
                if (result.data.totalThreads != null) {
                    StatisticRow row = new StatisticRow();
                    row.label = getString(R.string.total_threads);
                    row.value = format.format(result.data.totalThreads);
                    rows.add(row);
                }
                if (result.data.totalPosts != null) {
                    StatisticRow row = new StatisticRow();
                    row.label = getString(R.string.total_posts);
                    row.value = format.format(result.data.totalPosts);
                    rows.add(row);
                }
                if (result.data.totalMembers != null) {
                    StatisticRow row = new StatisticRow();
                    row.label = getString(R.string.total_members);
                    row.value = format.format(result.data.totalMembers);
                    rows.add(row);
                }
                if (result.data.activeMembers != null) {
                    StatisticRow row = new StatisticRow();
                    row.label = getString(R.string.active_members);
                    row.value = format.format(result.data.activeMembers);
                    rows.add(row);
                }
                if (result.data.totalOnline != null) {
                    StatisticRow row = new StatisticRow();
                    row.label = getString(R.string.total_online);
                    row.value = format.format(result.data.totalOnline);
                    rows.add(row);
                }
                if (result.data.guestOnline != null) {
                    StatisticRow row = new StatisticRow();
                    row.label = getString(R.string.guest_online);
                    row.value = format.format(result.data.guestOnline);
                    rows.add(row);
                }

                // If every count was null the empty view is shown even though the request
                // succeeded.
                if (rows.size() > 0) {
                    StatisticsCard card = new StatisticsCard(app);
                    card.setRows(rows);
                    // The first load sets the card on the view. Later loads pass the new card to
                    // replaceCard(card) on the view that already holds one.
                    if (statisticsCard.getCard() == null) {
                        statisticsCard.setCard(card);
                    } else {
                        statisticsCard.replaceCard(card);
                    }
                    statisticsCard.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    statisticsCard.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }

            } else {
                // Covers a null result, success being false, or missing data. A toast appears only
                // when the result carries a non-empty message.
                statisticsCard.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                if (result != null) {
                    String errorMessage = result.message;
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
            }

            // Runs on every path, so the progress bar shown by onPreExecute is always faded out.
            fadeOutProgress();

        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getArguments() must hold this module id. A missing key yields 0 through Bundle.getLong.
        moduleId = this.getArguments().getLong("ARG_MODULE_ID");
        // Cached so doInBackground can tell whether forumConfig still needs loading.
        this.forum = app.forumManager.getModuleData(moduleId);

        // onCreateView has already run, so the fragment's views are found in its own view.
        // Both start hidden until the first load ends.
        statisticsCard = (CardViewNative) getView().findViewById(R.id.card_statistics_stats);
        statisticsCard.setVisibility(View.GONE);
        emptyView = (TextView) getView().findViewById(R.id.empty);
        emptyView.setVisibility(View.GONE);

        // Each load uses a new task object, so the same task is never started twice.
        loadTask = new LoadStatisticsTask();
        loadTask.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Starts a reload without checking loadTask's status, unlike the refresh menu item.
        if (requestCode == 111) {
            // refresh
            loadTask = new LoadStatisticsTask();
            loadTask.execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed for onCreateOptionsMenu to be called and the refresh item to appear.
        this.setHasOptionsMenu(true);

        // Runs before onCreateView and onActivityCreated, which both read app.
        app = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is inflated before the try block, so a tinting failure is only logged and the
        // item still shows.
        inflater.inflate(R.menu.forum_statistics_option_menu, menu);
        try {
            MenuItem item = menu.findItem(R.id.menu_refresh);

            // White
            if (ColorLuminance.getContrastColor(app.themeManager.getThemeConfig().ActionBarBgColor) == Color.WHITE) {
                item.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(app, item, com.just.agentweb.R.color.white);
            } else {
                item.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(app, item, R.color.grey600);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        // Picks the dark or light layout by theme. Both must contain card_statistics_stats, empty
        // and progress for the lookups elsewhere.
        if (app.themeManager.isDarkTheme()) {
            rootView = inflater.inflate(R.layout.forum_statistics_dark, null);
        } else {
            rootView = inflater.inflate(R.layout.forum_statistics_light, null);
        }
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {
            // Taps while a load is still running are ignored. A new task starts only when none
            // exists or the last one has finished.
            if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                loadTask = new LoadStatisticsTask();
                loadTask.execute();
            }
        }
        // The base result is returned even after handling refresh.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Makes the fragment's menu items visible again each time it resumes.
        this.setMenuVisibility(true);
    }

    /**
     * Checks getView first, since a load can end after the view is gone. Any other error, such as
     * a missing progress view, is logged.
     */
    public final void fadeOutProgress() {
        try {
            if (this.getView() != null) {
                final ProgressBar progressBar = (ProgressBar) this.getView().findViewById(R.id.progress);

                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                // The fade alone does not change the view's visibility, so the listener hides the
                // bar once the animation ends.
                animation.setAnimationListener(new HideProgressListener(progressBar));
                progressBar.startAnimation(animation);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Holds the bar to hide; the start and repeat callbacks do nothing.
     */
    public class HideProgressListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Without this the bar would show again when the fade ends.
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
     * Unlike fadeOutProgress, this does not check getView. A missing view throws inside the try
     * and is only logged.
     */
    public final void showProgress() {
        try {
            final ProgressBar progressBar = (ProgressBar) this.getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

}
