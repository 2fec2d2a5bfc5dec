/*
 * Activity that shows the posts of one named feed in a RecyclerView and reloads them on a swipe,
 * on the refresh button, or on return from the feed menu. loadPosts reads the feed's filter prefs
 * to choose how posts are fetched. Date mode starts a GroupWallCallback, while a likes, reposts,
 * comments or views mode shows a progress grid and starts a GrabState. The items list is handed to
 * the adapter, so changes to it appear after notifyDataSetChanged. onFilterFinished and
 * onLoadError end a load by resetting the indicators and clearing loading.
 */
package com.vk.vkgrabber;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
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
import com.vk.api.AccountPrefs;

import java.util.ArrayList;
import java.util.HashMap;

public class Sources extends android.app.Activity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    public String feedName;
    TextView previewText;
    SwipeRefreshLayout refreshLayout;
    TextView filterMethodText;
    ProgressBar filterProgressBar;
    TextView filterProgressText;
    ImageView refreshButton;
    ProgressBar refreshProgress;
    public RecyclerView sourcesList;
    private float density;
    private SharedPreferences appPrefs;
    public SharedPreferences filterPrefs;
    private InterstitialAd interstitialAd;
    private static int pendingCount;

    /**
     * loadPosts does nothing while this is true; onFilterFinished and onLoadError set it back to
     * false, and the filter dialog is refused while it is true.
     */
    public boolean loading = false;
    /**
     * ItemCardAdapter receives this same list object in onCreate, so the list must be cleared and
     * refilled in place rather than replaced for the view to see changes.
     */
    public ArrayList items = new ArrayList();
    public HashMap postsById = new HashMap();
    public HashMap postIds = new HashMap();
    private SQLiteDatabase database;
    public SharedPreferences userPrefs;
    private ImageView previewPhoto;

    // сбрасываем индикаторы фильтрации и показываем список
    void onFilterFinished() {
        // Removing the error flag means a pass that ends here leaves nothing for the next
        // loadPosts to report as a failed filter.
        filterPrefs.edit().remove(FilterPostDialog.keyFilterError).apply();
        filterMethodText.setText("");
        filterMethodText.setVisibility(View.GONE);
        filterProgressBar.setProgress(0);
        filterProgressBar.setVisibility(View.GONE);
        filterProgressText.setText("0%");
        filterProgressText.setVisibility(View.GONE);
        refreshLayout.setRefreshing(false);
        loading = false;
        refreshProgress.setVisibility(View.GONE);
        refreshButton.setVisibility(View.VISIBLE);
        // A refresh hides the list when it starts; it is redrawn and shown again only here, once
        // the pass ends.
        sourcesList.getAdapter().notifyDataSetChanged();
        sourcesList.setVisibility(View.VISIBLE);
    }

    // убираем посты со словами-исключениями и, если заданы слова-ключи, посты без них (слова через запятую)
    final void filterByText(ArrayList<HashMap<String, Object>> posts) {
        // Both settings are comma-separated lists. Empty pieces are ignored, and matching is a
        // plain case-sensitive substring test.
        String keys = filterPrefs.getString(FeedsMenu.postTextKeyKey, "");
        for (int i = 0; i < posts.size(); i++) {
            String text = (String) posts.get(i).get(WallPostParser.text);
            // Example: keys "cat, dog" and exceptions "sale". For "dog for sale", show starts
            // false because keys are set, "dog" makes it true and "sale" makes it false, so the
            // post is removed. With no keys, show starts true and only an exception word hides a
            // post.
            boolean show = keys.trim().isEmpty();
            for (String word : keys.split(",")) if (!word.trim().isEmpty() && text.contains(word.trim())) show = true;
            for (String word : filterPrefs.getString(FeedsMenu.postTextExceptionKey, "").split(","))
                if (!word.trim().isEmpty() && text.contains(word.trim())) show = false;
            // Stepping i back after a removal keeps the next post, which has shifted into slot i,
            // from being skipped.
            if (!show) posts.remove(i--);
        }
    }

    // показываем ошибку загрузки
    void onLoadError(String error) {
        refreshLayout.setRefreshing(false);
        loading = false;
        // The error text is appended to the HTML after the localized message and rendered by
        // Html.fromHtml. The list is not made visible here, so after a failed refresh it stays
        // hidden.
        previewText.setText(Html.fromHtml(getResources().getString(R.string.tv_sourcesLoadErr)
                + "<br><br><font color=#770000>" + error + "<font color=#007700>"));
        filterMethodText.setText("");
        filterMethodText.setVisibility(View.GONE);
        filterProgressBar.setProgress(0);
        filterProgressBar.setVisibility(View.GONE);
        filterProgressText.setText("0%");
        filterProgressText.setVisibility(View.GONE);
        refreshProgress.setVisibility(View.GONE);
        refreshButton.setVisibility(View.VISIBLE);
    }

    final void loadPosts(final String listType) {
        if (!loading) {
            // Only "refresh" clears the posts, both id maps and the view; any other listType keeps
            // what is already loaded.
            if (listType.equals("refresh")) {
                sourcesList.setVisibility(View.INVISIBLE);
                refreshLayout.setRefreshing(true);
                postsById.clear();
                postIds.clear();
                items.clear();
                sourcesList.getAdapter().notifyDataSetChanged();
            }

            // показываем ошибку после неудачной фильтрации
            if (filterPrefs.getBoolean(FilterPostDialog.keyFilterError, false)) {
                // A filter pass that left the error flag also loses its mode, so this load falls
                // through to date mode below while the dialog explains the failure.
                filterPrefs.edit().remove(FilterPostDialog.keyFilterPost).remove(FilterPostDialog.keyFilterError).apply();
                new AlertDialog.Builder(this).setTitle(R.string.filterPostError).setMessage(R.string.filterPostErrorMessage).show();
            }

            refreshProgress.setVisibility(View.VISIBLE);
            refreshButton.setVisibility(View.GONE);

            // выключаем счетчик и сетку, если включил режим по дате
            if (filterPrefs.getString(FilterPostDialog.keyFilterPost, FilterPostDialog.keyFilterPostDate).equals(FilterPostDialog.keyFilterPostDate)) {
                filterProgressText.setVisibility(View.GONE);
                filterProgressBar.setVisibility(View.GONE);
                filterMethodText.setVisibility(View.GONE);
                new GroupWallCallback(this);
            }

            // устанавливаем сетку фильтрации с текущим номером дня
            else {
                String filterDay = "";
                switch (filterPrefs.getString("filterMethod", "filterMethodLikes")) {

                    case "filterMethodLikes":
                        filterDay += getResources().getString(R.string.dialogFilterPostsLikes)
                            + getResources().getString(R.string.dialogFilterDays);
                        break;

                    case "filterMethodReposts":
                        filterDay += getResources().getString(R.string.dialogFilterPostsReposts)
                            + getResources().getString(R.string.dialogFilterDays);
                        break;

                    case "filterMethodComments":
                        filterDay += getResources().getString(R.string.dialogFilterPostsComments)
                            + getResources().getString(R.string.dialogFilterDays);
                        break;

                    case "filterMethodViews":
                        filterDay += getResources().getString(R.string.dialogFilterPostsViews)
                            + getResources().getString(R.string.dialogFilterDays);
                        break;

                    default:
                        // An unknown method clears the filter settings and restarts as a refresh.
                        // With keyFilterPost gone and loading still false, the nested call takes
                        // the date branch, while filterDay stays empty here so no GrabState is
                        // started.
                        filterPrefs.edit().remove(FilterPostDialog.keyFilterPost).remove("filterMethod").remove(FilterPostDialog.keyFilterCountDay).apply();
                        loadPosts("refresh");
                        break;
                }
                if (!filterDay.isEmpty()) {
                    // The stored day count is shown one higher: the default 4 appears as 5 after
                    // the method label.
                    int number = filterPrefs.getInt(FilterPostDialog.keyFilterCountDay, 4) + 1;
                    filterDay += " " + number;
                    filterMethodText.setText(filterDay);
                    filterProgressText.setVisibility(View.VISIBLE);
                    filterProgressBar.setVisibility(View.VISIBLE);
                    filterMethodText.setVisibility(View.VISIBLE);
                    new GrabState(this);
                }

            }
        }
    }

    @Override
    public final void onRefresh() {
        // The preview image and text are reset before the reload; a later load error replaces the
        // text.
        previewPhoto.setImageResource(R.drawable.filter);
        previewText.setText(R.string.tv_sourcesPreviewLoad);
        loadPosts("refresh");
        // Turns off the swipe spinner that loadPosts has just turned on, so refreshProgress alone
        // shows the load in progress.
        refreshLayout.setRefreshing(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the FeedsMenu launch in onClick; on OK the photo cache is cleared and
        // the feed is reloaded from scratch.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            ImageLoader.clearCache(VKGrabber.photoCacheDir);
            onRefresh();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_sourcesBack:
                finish();
                break;
            case R.id.iv_sourcesFeedsMenu:
                Intent intent = new Intent(this, FeedsMenu.class).putExtra(FeedsFragment.feedsNameKey, feedName);
                startActivityForResult(intent, 0);
                break;

            case R.id.iv_sourcesFilter:
                // Changing the filter in the middle of a load is refused with a toast.
                if (!loading) new FilterPostDialog().show(getFragmentManager(), FilterPostDialog.class.getName());
                else Toast.makeText(this, R.string.sourcesFilterDenied, Toast.LENGTH_SHORT).show();
                break;

            case R.id.iv_sourcesRefresh:
                onRefresh();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sources);
        density = getResources().getDisplayMetrics().density;

        // создаем полноэкранную рекламу
        if (!android.support.a.a.a.hasSession()) {
            // The interstitial is created only when the hasSession call returns false; otherwise
            // interstitialAd stays null, and that null is what the adapter receives.
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdListener(new InterstitialAdListener(this, interstitialAd));
        }

        // создаем и открываем избранное
        database = new FaveDatabase(this).getWritableDatabase();

        // получаем имя ленты и настройки
        feedName = getIntent().getStringExtra(FeedsFragment.feedsNameKey);
        appPrefs = getSharedPreferences(AccountPrefs.PREFS_NAME, MODE_PRIVATE);
        userPrefs = getSharedPreferences(FeedsFragment.feedsPrefix + AccountPrefs.getAccountId(this), MODE_PRIVATE);
        // Filter settings are kept per account and per feed: the prefix, the account id, an
        // underscore and the feed name.
        filterPrefs = getSharedPreferences(FeedsMenu.prefsPrefixKey + AccountPrefs.getAccountId(this) + "_" + feedName, MODE_PRIVATE);

        // получаем компоненты
        previewPhoto = (ImageView) findViewById(R.id.iv_sourcesPreviewPhoto);
        previewText = (TextView) findViewById(R.id.tv_sourcesPreviewText);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_sources);
        refreshLayout.setOnRefreshListener(this);
        sourcesList = (RecyclerView) findViewById(R.id.rv_sources);
        filterMethodText = (TextView) findViewById(R.id.tv_sourcesFilterMethod);
        filterProgressBar = (ProgressBar) findViewById(R.id.pb_sourcesFilterProgress);
        filterProgressText = (TextView) findViewById(R.id.tv_sourcesFilterProgress);
        refreshButton = (ImageView) findViewById(R.id.iv_sourcesRefresh);
        refreshProgress = (ProgressBar) findViewById(R.id.pb_sourcesRefresh);

        // задаем компоненты
        refreshProgress.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        sourcesList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter receives the shared items list and the open database, which onDestroy
        // closes.
        sourcesList.setAdapter(new ItemCardAdapter(this, items, appPrefs, filterPrefs, database, feedName, interstitialAd));
        sourcesList.addOnScrollListener(new ScrollLoadListener(this, (byte) 0));
        ((PostGroupSelect) findViewById(R.id.ll_sourcesGroupSelect)).bind(appPrefs, filterPrefs);

        // устанавливаем события на компоненты
        findViewById(R.id.iv_sourcesBack).setOnClickListener(this);
        findViewById(R.id.iv_sourcesFeedsMenu).setOnClickListener(this);
        findViewById(R.id.iv_sourcesRefresh).setOnClickListener(this);
        findViewById(R.id.iv_sourcesFilter).setOnClickListener(this);

        // устанавливаем заголовок ленты
        ((TextView) findViewById(R.id.tv_sourcesTitle)).setText(feedName);

        // получаем посты и показываем подсказку
        onRefresh();
        // onRefresh comes after every view is bound because loadPosts uses them immediately.
        HelpDialog.show(this, "vkGrabber", true);
    }

    @Override
    protected void onDestroy() {
        // Closes the favourites database opened in onCreate, which the adapter was given.
        database.close();
        super.onDestroy();
    }
}
