/*
 * Shows the posts of one saved feed, a set of community ids stored in preferences under the feed
 * key, in a swipe-to-refresh list, loading them through batched VK execute requests. Without a
 * filter, WallCallback fetches one page per community at the offsets kept in postOffsets, and
 * FilteredLoadTask merges the page into posts. Scrolling near the end then asks for more. With a
 * filter set in the feed's preferences, FeedLoader instead pages through the walls 100 posts at a
 * time, gathers the results, and hands them to a likes, reposts, comments or views filter. Both
 * paths share the loading flag and the posts list and end in showError or finishLoading, which
 * reset the progress widgets.
 */
package com.vk.vkgrabber.sources;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.vk.vkapi.AccountUtils;
import com.vk.vkapi.ApiRequest;
import com.vk.vkapi.ErrorLogger;
import com.vk.vkapi.VkApi;
import com.vk.vkgrabber.R;
import com.vk.vkgrabber.adapters.PostAdapter;
import com.vk.vkgrabber.utils.Keys;
import com.vk.vkgrabber.database.DatabaseHelper;
import com.vk.vkgrabber.ui.FilterDialog;
import com.vk.vkgrabber.ui.ScreenTracker;
import com.vk.vkgrabber.grabber.FeedsMenu;
import com.vk.vkgrabber.grabber.GeneralClass;
import com.vk.vkgrabber.grabber.GrabberConstants;
import com.vk.vkgrabber.grabber.InterstitialAdListener;
import com.vk.vkgrabber.grabber.RewardedAdListener;
import com.vk.vkgrabber.grabber.VKGrabber;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Sources extends Activity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    //Constants
    private final static int feedsMenuRequest = 0;

    //UI elements
    private ImageView previewImage;
    /**
     * filterMethodText, filterProgress and filterProgressText form the filter status bar, shown
     * only during a filtered load.
     */
    private TextView previewText, filterMethodText;
    public SwipeRefreshLayout swipeRefresh;
    public RecyclerView recyclerView;
    private ProgressBar filterProgress, refreshProgress;
    private TextView filterProgressText;
    private ImageView refreshButton;

    //Essential components
    public GeneralClass app;
    /**
     * filterPrefs is per user and per feed, groupPrefs holds each feed's community ids per user,
     * and appPrefs is the account store; all three are set in onCreate before any load starts.
     */
    public SharedPreferences filterPrefs, groupPrefs, appPrefs;
    public Bitmap previewBitmap;
    public String feedKey;
    public float density;
    public SQLiteDatabase database;
    public InterstitialAd interstitialAd;
    public RewardedVideoAd rewardedAd;
    /**
     * Set true when a wall request is sent and cleared only by showError or finishLoading; while
     * true, loadPosts, the scroll listener and the filter button all do nothing or refuse.
     */
    public boolean loading = false;

    //Variables
    public ArrayList<HashMap<String, Object>> posts = new ArrayList<>();
    /**
     * Per-community wall offsets keyed by community id; a community with no entry is requested
     * from offset 0, and a refresh clears the map so every wall restarts at the top.
     */
    public HashMap<String, Integer> postOffsets = new HashMap<>();
    /**
     * Cleared on refresh and passed with postOffsets to PostMerger.merge for each unfiltered page.
     */
    public HashMap<String, Integer> filterCounts = new HashMap<>();

    //Utilities
    public interface ConfigChangeListener {
        default void noOp() {}

        /** Called when device configuration changed */
        void onConfigChanged();
    }
    /**
     * Notified in the order they were added whenever onConfigurationChanged runs.
     */
    public ArrayList<ConfigChangeListener> listeners = new ArrayList<>();

    private class ScrollListener extends RecyclerView.OnScrollListener {
        /**
         * Read when the listener is built, so the RecyclerView must already have its
         * LinearLayoutManager; onCreate sets it before adding this listener.
         */
        private LinearLayoutManager layoutManager =
                (LinearLayoutManager) recyclerView.getLayoutManager();

        public void noOp() {

        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Loads more only once scrolling stops with n() at or past F() - 1. Both this check
            // and the one in onScrolled skip filtered feeds, whose whole result arrives in one
            // load.
            if (layoutManager.F() - 1 <= layoutManager.n()) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (!loading) {
                        String filterMethod = filterPrefs.getString(
                                FilterDialog.PREF_FILTER, FilterDialog.FILTER_NONE);
                        if (filterMethod.equals(FilterDialog.FILTER_NONE)) {
                            loadPosts("more");
                        }
                    }
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Fires while scrolling down (dy > 0) at the exact moment n() equals F() - 11, so the
            // next page can start before the end is reached; an upward scroll never triggers it.
            if (layoutManager.F() - 11 == layoutManager.n() && dy > 0) {
                if (!loading) {
                    String filterMethod = filterPrefs.getString(FilterDialog.PREF_FILTER,
                            FilterDialog.FILTER_NONE);
                    if (filterMethod.equals(FilterDialog.FILTER_NONE)) {
                        loadPosts("more");
                    }
                }
            }
        }
    }

    private class WallCallback implements ApiRequest.ApiCallback {
        WallCallback() {
            // Set before the id check; on an empty id set, showError clears it again.
            loading = true;
            String code = "return [";
            Set<String> posIdsSet = groupPrefs.getStringSet(feedKey, new HashSet<String>());

            if (!posIdsSet.isEmpty()) {
                String offset;
                // Builds one VKScript execute body returning an array with one wall.get result per
                // community, each negated to address a community wall. For example, ids {12, 34}
                // with no offsets give "return [API.wall.get({owner_id:-12, offset:0,
                // ...}),API.wall.get({owner_id:-34, offset:0, ...}),];".
                for (String posId : posIdsSet) {
                    offset = (postOffsets.containsKey(posId)) ?
                            String.valueOf(postOffsets.get(posId)) : "0";
                    code += "API.wall.get({owner_id:-" + posId + ", offset:" +
                            offset + ", count:" + VKGrabber.POSTS_COUNT + ", extended:1}),";
                }
                code += "];";
                HashMap<String, String> params = new HashMap<>();
                params.put(VkApi.ApiKeys.CODE, code);
                new ApiRequest(Sources.this).send(this, VkApi.ApiKeys.EXECUTE, params);
            }
            else {
                showError("group not found");
            }
        }

        @Override
        public void noOp() {

        }

        @Override
        public void onSuccess(JSONObject response) {
            try {
                // A non-empty result array is parsed off the main thread; an empty one is shown as
                // the error text, so loading is released either way.
                if (response.getJSONArray("response").length() > 0) {
                    new FilteredLoadTask(response).execute();
                }
                else {
                    showError(response.getString("response"));
                }
            }
            catch (JSONException e) {
                showError(e.toString());
            }
        }

        @Override
        public void onError(JSONObject response,
                                int errorCode, String errorMessage, String errorPhrase) {
            showError(errorMessage);
        }
    }

    private class FeedLoader {
        /**
         * page counts the 100-post batches already requested. totalCount is read from
         * PREF_FILTER_DAYS and ends the paging loop once page * 3 reaches it. loadedPosts collects
         * every parsed post before filtering.
         */
        private int page = 0, totalCount;
        private ArrayList<HashMap<String, Object>> loadedPosts = new ArrayList<>();

        //Waits 1 sec, then loads next package of posts
        private class DelayTimer extends CountDownTimer {
            DelayTimer(long millisInFuture, long countDownInterval) {
                super(millisInFuture, countDownInterval);
            }

            public void noOp() {

            }

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // Each timer tick-out sends exactly one further batch request, which in turn leads
                // to another FetchTask.
                new FilterWallCallback();
            }
        }

        //Loads next package of posts
        private class FilterWallCallback implements ApiRequest.ApiCallback {
            FilterWallCallback() {
                String code = "return [";
                Set<String> postIdsSet = groupPrefs.getStringSet(feedKey, new HashSet<String>());

                if (!postIdsSet.isEmpty()) {
                    // The offset is page * 100 and page is raised only in FetchTask.onPreExecute,
                    // so the first request starts at offset 0, the second at 100, and so on, for
                    // every community at once.
                    for (String postId : postIdsSet)
                        code += "API.wall.get({owner_id:-" + postId + ", offset:" + page * 100 +
                                ", count:100, extended:1}),";

                    code += "];";

                    HashMap<String, String> params = new HashMap<>();
                    params.put(VkApi.ApiKeys.CODE, code);
                    // Set only after the id check, unlike WallCallback, so an empty id set goes to
                    // showError without ever marking loading.
                    loading = true;
                    new ApiRequest(Sources.this).send(this, VkApi.ApiKeys.EXECUTE, params);
                }
                else {
                    showError("group not found");
                }
            }

            @Override
            public void noOp() {

            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // Mirrors WallCallback.onSuccess, but continues the paged filtered load
                    // instead of merging a page.
                    if (response.getJSONArray("response").length() > 0) {
                        new FetchTask(response).execute();
                    }
                    else {
                        showError(response.getString("response"));
                    }
                }
                catch (JSONException e) {
                    showError(e.toString());
                }
            }

            @Override
            public void onError(JSONObject response,
                          int errorCode, String errorMessage, String errorPhrase) {
                showError(errorMessage);
            }
        }

        @SuppressLint("StaticFieldLeak")
        private class FetchTask extends AsyncTask<Void, Integer, ArrayList<HashMap<String, Object>>>
        {
            private JSONObject response;
            private int progress;

            FetchTask(JSONObject response) {
                super();
                this.response = response;
            }

            private void updateProgress() {
                // Caps the displayed value at 95 once progress passes 99, leaving 99 for the
                // moment FilterTask starts; for example, 104 shows as 95 and "95%".
                filterProgress.setProgress((progress > 99) ? 95 : progress);
                filterProgressText.setText(((progress <= 99) ? progress : 95) + "%");
            }

            public void noOp() {

            }

            protected ArrayList<HashMap<String, Object>> doInBackground(Void... params) {
                ArrayList<HashMap<String, Object>> loadedPosts = new ArrayList<>();

                try {
                    HashMap<String,
                            ArrayList<HashMap<String, Object>>> parsedResponse =
                            new HashMap<>(Keys.parse(response.getJSONArray("response")));
                    // Adds every parsed community's posts to the enclosing FeedLoader's
                    // loadedPosts; a JSON error is only logged, and onPostExecute still runs.
                    for (String postId : parsedResponse.keySet()) {
                        FeedLoader.this.loadedPosts.addAll(parsedResponse.get(postId));
                    }
                }
                catch (JSONException e) {
                    ErrorLogger.log(ErrorLogger.ERROR, e.toString(), "");
                }

                return loadedPosts;
            }

            protected void onPreExecute() {
                super.onPreExecute();
                // Raised before the request for the next batch is built, which is why the
                // following FilterWallCallback uses the next offset.
                page++;
                // With totalCount 4, page 1 gives 300 / 4 = 75 and page 2 gives 150. With no
                // positive totalCount, a random start from 30 to 49 is used.
                progress = (totalCount > 0) ? ((page * 3) * 100) / totalCount : new Random().nextInt(20) + 30;
                updateProgress();
            }

            protected void onPostExecute(ArrayList<HashMap<String, Object>> returns) {
                loadedPosts.addAll(returns);
                // Continues while page * 3 is below totalCount. For totalCount 4, page 1 (3 < 4)
                // waits a second and fetches again, and page 2 (6 >= 4) moves on to filtering.
                if (page * 3 < totalCount) {
                    // Adds a random 3 to 9 points so the bar moves between batches.
                    progress += new Random().nextInt(7) + 3;
                    updateProgress();
                    //Wait 1 sec, then load next package of posts
                    new DelayTimer(1000, 1000).start();
                }
                else {
                    filterProgress.setProgress(99);
                    filterProgressText.setText("99%");
                    new FilterTask().execute();
                }
            }
        }

        @SuppressLint("StaticFieldLeak")
        private class FilterTask extends AsyncTask<Void, Void, Void> {
            public void noOp() {

            }

            protected Void doInBackground(Void... params) {
                // Filter days default to 4 here and in FeedLoader and loadPosts, so all three
                // agree when the preference is unset.
                int filterDays = filterPrefs.getInt(FilterDialog.PREF_FILTER_DAYS, 4);

                if (loadedPosts.size() > 0) {
                    // The method is read from the "filterMethod" key with likes as the default; an
                    // unknown value adds nothing, and with no loaded posts no filter runs, but
                    // finishLoading is still reached in every case.
                    switch (filterPrefs.getString("filterMethod", "filterMethodLikes")) {
                        case "filterMethodLikes":
                            posts.addAll(LikesFilter.filter(loadedPosts, filterDays));
                            break;
                        case "filterMethodReposts":
                            posts.addAll(RepostsFilter.filter(loadedPosts, filterDays));
                            break;
                        case "filterMethodComments":
                            posts.addAll(CommentsFilter.filter(loadedPosts, filterDays));
                            break;
                        case "filterMethodViews":
                            posts.addAll(ViewsFilter.filter(loadedPosts, filterDays));
                            break;
                        default:
                            /* do nothing */
                    }
                }

                return null;
            }

            protected void onPostExecute(Void aVoid) {
                finishLoading();
            }
        }

        FeedLoader() {
            // Marks a filtered load as in progress. Only finishLoading clears it, so if the load
            // ends in showError or the activity dies, the next loadPosts finds it still set.
            filterPrefs.edit().putBoolean(FilterDialog.PREF_FILTER_RUNNING, true).apply();
            totalCount = filterPrefs.getInt(FilterDialog.PREF_FILTER_DAYS, 4);
            //Load first package of posts
            new FilterWallCallback();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class FilteredLoadTask extends AsyncTask<Void, Integer, ArrayList<HashMap<String, Object>>> {
        private JSONObject response;

        FilteredLoadTask(JSONObject response) {
            super();
            this.response = response;
        }

        public void noOp() {

        }

        protected ArrayList<HashMap<String, Object>> doInBackground(Void... params) {
            ArrayList<HashMap<String, Object>> batch = new ArrayList<>();
            try {
                HashMap<String,
                        ArrayList<HashMap<String, Object>>> parsedResponse =
                        new HashMap<>(Keys.parse(response.getJSONArray("response")));
                // Runs off the main thread; if parsing fails, the error is logged and an empty
                // batch is returned, so nothing is inserted but loading still finishes.
                batch = PostMerger.merge(filterCounts, postOffsets, parsedResponse);
            }
            catch (JSONException e) {
                ErrorLogger.log(ErrorLogger.ERROR, e.toString(), "");
            }

            return batch;
        }

        protected void onPostExecute(ArrayList<HashMap<String, Object>> batch) {
            if (batch.size() > 0) {
                // The start index is taken before appending; with 20 posts and a batch of 10, the
                // adapter's a gets (20, 10).
                int insertStart = posts.size();
                posts.addAll(batch);
                recyclerView.getAdapter().a(insertStart, batch.size());
            }
            finishLoading();
        }
    }

    private void loadPosts(String method) {
        // Ignored while a load is running, so taps and scrolls during a request do not stack
        // requests.
        if (!loading) {
            // Only "refresh" empties the list and the offset and count maps; any other method,
            // such as the scroll listener's "more", appends to what is shown.
            if (method.equals("refresh")) {
                recyclerView.setVisibility(View.INVISIBLE);
                swipeRefresh.setRefreshing(true);
                postOffsets.clear();
                filterCounts.clear();
                posts.clear();
                recyclerView.getAdapter().e();
            }

            // A leftover running flag means an earlier filtered load never finished. The filter
            // selection and the flag are dropped and a dialog explains it, so this load falls
            // through to the unfiltered branch.
            if (filterPrefs.getBoolean(FilterDialog.PREF_FILTER_RUNNING, false)) {
                filterPrefs.edit().remove(FilterDialog.PREF_FILTER).remove(FilterDialog.PREF_FILTER_RUNNING).apply();
                new AlertDialog.Builder(this).setTitle(R.string.filterPostError)
                        .setMessage(R.string.filterPostErrorMessage).show();
            }
            refreshProgress.setVisibility(View.VISIBLE);
            refreshButton.setVisibility(View.GONE);

            String filterMethod = filterPrefs.getString(FilterDialog.PREF_FILTER, FilterDialog.FILTER_NONE);
            if (filterMethod.equals(FilterDialog.FILTER_NONE)) { //Unfiltered loading
                filterProgressText.setVisibility(View.GONE);
                filterProgress.setVisibility(View.GONE);
                filterMethodText.setVisibility(View.GONE);

                new WallCallback();
            }
            else { //Filtered loading
                String filterText = "";
                switch (filterPrefs.getString("filterMethod", "filterMethodLikes")) {
                    case "filterMethodLikes":
                        filterText = getResources().getString(R.string.dialogFilterPostsLikes) +
                                getResources().getString(R.string.dialogFilterDays);
                        break;
                    case "filterMethodReposts":
                        filterText = getResources().getString(R.string.dialogFilterPostsReposts) +
                                getResources().getString(R.string.dialogFilterDays);
                        break;
                    case "filterMethodComments":
                        filterText = getResources().getString(R.string.dialogFilterPostsComments) +
                                getResources().getString(R.string.dialogFilterDays);
                        break;
                    case "filterMethodViews":
                        filterText = getResources().getString(R.string.dialogFilterPostsViews) +
                                getResources().getString(R.string.dialogFilterDays);
                        break;
                    // An unrecognised method wipes the filter settings and reruns as a refresh;
                    // with PREF_FILTER removed, its lookup returns FILTER_NONE and that rerun
                    // takes the unfiltered branch. filterText stays empty, so no FeedLoader starts
                    // here.
                    default:
                        filterPrefs.edit().remove(FilterDialog.PREF_FILTER)
                                .remove("filterMethod").remove(FilterDialog.PREF_FILTER_DAYS).apply();
                        loadPosts("refresh");
                }

                if (!filterText.isEmpty()) {
                    int filterPosts = filterPrefs.getInt(FilterDialog.PREF_FILTER_DAYS, 4);
                    // The label shows the stored days value plus one; a stored 4 is shown as 5.
                    filterMethodText.setText(filterText + " " + (filterPosts + 1));
                    filterProgressText.setVisibility(View.VISIBLE);
                    filterProgress.setVisibility(View.VISIBLE);
                    filterMethodText.setVisibility(View.VISIBLE);

                    new FeedLoader();
                }
            }
        }
    }

    /**
     * Ends any load with the message in dark red under the load-error text. It releases loading
     * and resets the filter bar, but leaves PREF_FILTER_RUNNING as it was.
     */
    private void showError(String message) {
        swipeRefresh.setRefreshing(false);
        loading = false;
        previewText.setText(Html.fromHtml(getResources().getString(R.string.tv_sourcesLoadErr) +
                "<br><br><font color=#770000>" + message + "<font color=#007700>"));
        filterMethodText.setText("");
        filterMethodText.setVisibility(View.GONE);
        filterProgress.setProgress(0);
        filterProgress.setVisibility(View.GONE);
        filterProgressText.setText(0 + "%");
        filterProgressText.setVisibility(View.GONE);
        refreshProgress.setVisibility(View.GONE);
        refreshButton.setVisibility(View.VISIBLE);
    }

    /**
     * Normal end of either load path: it clears the running flag, resets the filter bar and
     * spinners, calls the adapter's e(), and makes the list visible again after a refresh hid it.
     */
    private void finishLoading() {
        filterPrefs.edit().remove(FilterDialog.PREF_FILTER_RUNNING).apply();
        filterMethodText.setText("");
        filterMethodText.setVisibility(View.GONE);
        filterProgress.setProgress(0);
        filterProgress.setVisibility(View.GONE);
        filterProgressText.setText(0 + "%");
        filterProgressText.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        loading = false;
        refreshProgress.setVisibility(View.GONE);
        refreshButton.setVisibility(View.VISIBLE);
        recyclerView.getAdapter().e();
        recyclerView.setVisibility(View.VISIBLE);
    }

    public void noOp() {

    }

    @Override
    public void onRefresh() {
        //Load feed image
        if (!filterPrefs.getString(FeedsMenu.FEED_IMAGE, "").isEmpty()) {
            try {
                FileInputStream fis = new FileInputStream(VKGrabber.DIR_APP + VKGrabber.DIR_IMAGES +
                        filterPrefs.getString(FeedsMenu.FEED_IMAGE, ""));
                previewBitmap = BitmapFactory.decodeStream(new BufferedInputStream(fis));
            }
            catch (FileNotFoundException e) {
                ErrorLogger.log(ErrorLogger.ERROR, e.toString(), "");
            }
        }
        // The preview switches to the filter drawable and loading text until a load fails and
        // showError replaces the text.
        previewImage.setImageResource(R.drawable.filter);
        previewText.setText(R.string.tv_sourcesPreviewLoad);

        //Reload posts
        loadPosts("refresh");
        // Runs right after loadPosts turns the swipe spinner on, so the layout's own spinner stops
        // at once and refreshProgress shows the load instead.
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Adds listener to activity triggered when the configuration changes
     * @param listener Listener to add.
     */
    public void addListener(ConfigChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * Enables ads if full version is not enabled
     */
    public void setupAds() {
        // In the pro version neither ad is created, so rewardedAd and interstitialAd stay null.
        // The lifecycle methods check rewardedAd for null, and PostAdapter may receive a null
        // interstitialAd.
        if (!((GeneralClass) getApplication()).isProEnabled()) {
            rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
            rewardedAd.setRewardedVideoAdListener(new RewardedAdListener(this, rewardedAd));

            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdListener(new InterstitialAdListener(this, interstitialAd));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == feedsMenuRequest) {
            if (resultCode == RESULT_OK)
                onRefresh();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_sourcesBack:
                finish();
                break;
            case R.id.iv_sourcesFeedsMenu:
                startActivityForResult(new Intent(Sources.this, FeedsMenu.class)
                        .putExtra(GrabberConstants.EXTRA_FEED_NAME, feedKey), feedsMenuRequest);
                break;
            case R.id.iv_sourcesRefresh:
                onRefresh();
                break;
            case R.id.iv_sourcesFilter:
                // The filter dialog cannot open mid-load, since changing the filter preferences
                // then would disturb the running load.
                if (!loading) {
                    new FilterDialog().show(getFragmentManager(), FilterDialog.class.getName());
                }
                else {
                    Toast.makeText(this, R.string.sourcesFilterDenied, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Iterates by index over the listeners in the order addListener added them.
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onConfigChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sources);

        density = getResources().getDisplayMetrics().density;

        // Must run before the adapter is built, which receives interstitialAd.
        setupAds();

        app = (GeneralClass) getApplication();
        // Opened for the activity's lifetime and closed in onDestroy.
        database = new DatabaseHelper(this).getWritableDatabase();

        feedKey = getIntent().getStringExtra(GrabberConstants.EXTRA_FEED_NAME);
        appPrefs = getSharedPreferences(AccountUtils.PREFS_NAME, MODE_PRIVATE);
        // The preference file names combine the account's user id with a fixed prefix, plus the
        // feed key for filterPrefs, so each user and feed keeps separate settings.
        groupPrefs = getSharedPreferences(GrabberConstants.PREFS_GROUPS + AccountUtils.getUserId(this), MODE_PRIVATE);
        filterPrefs = getSharedPreferences(FeedsMenu.PREFS_FEED +
                AccountUtils.getUserId(this) + "_" + feedKey, MODE_PRIVATE);

        //UI elements
        previewImage = (ImageView) findViewById(R.id.iv_sourcesPreviewPhoto);
        previewText = (TextView) findViewById(R.id.tv_sourcesPreviewText);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.srl_sources);
        swipeRefresh.setOnRefreshListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.rv_sources);
        filterMethodText = (TextView) findViewById(R.id.tv_sourcesFilterMethod);
        filterProgress = (ProgressBar) findViewById(R.id.pb_sourcesFilterProgress);
        filterProgressText = (TextView) findViewById(R.id.tv_sourcesFilterProgress);
        refreshButton = (ImageView) findViewById(R.id.iv_sourcesRefresh);
        refreshProgress = (ProgressBar) findViewById(R.id.pb_sourcesRefresh);

        refreshProgress.getIndeterminateDrawable().setColorFilter(Color.WHITE,
                PorterDuff.Mode.SRC_ATOP);
        // The layout manager must be set before ScrollListener is created, as its field casts it.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new PostAdapter(this, app, posts, appPrefs,
                filterPrefs, database, feedKey, interstitialAd));

        recyclerView.a(new ScrollListener());

        //OnClickListeners
        findViewById(R.id.iv_sourcesBack).setOnClickListener(this);
        findViewById(R.id.iv_sourcesFeedsMenu).setOnClickListener(this);
        findViewById(R.id.iv_sourcesRefresh).setOnClickListener(this);
        findViewById(R.id.iv_sourcesFilter).setOnClickListener(this);

        //Other
        ((TextView) findViewById(R.id.tv_sourcesTitle)).setText(feedKey);
        // The first load runs only after prefs, views, adapter and scroll listener are all set,
        // because loadPosts and the callbacks use every one of them.
        onRefresh();

        ScreenTracker.track(this, "vkGrabber", true);
    }

    @Override
    protected void onDestroy() {
        if (rewardedAd != null)
            rewardedAd.destroy(this);
        // Closes the database opened in onCreate; the adapter also received it, so nothing may use
        // it after this.
        database.close();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (rewardedAd != null)
            rewardedAd.pause(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (rewardedAd != null)
            rewardedAd.resume(this);
    }
}
