/*
 * Post search screen. SearchTextWatcher restarts a 1.5 s DebounceTimer on every edit; its onFinish
 * checks the query, clears old results and creates a SearchRequest. That request sends an execute
 * call whose code runs newsfeed.search, and on success a SearchTask parses the reply off the main
 * thread and appends the posts shown by PostAdapter. The menu button opens FeedsMenu with the
 * search source tag, and a successful return reruns the query. Configuration changes are passed to
 * registered ConfigListener views such as PostAttachments, and the rewarded ad is only set up when
 * pro is not enabled.
 */
package com.vk.vkgrabber.sources;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.vk.common.AccountUtils;
import com.vk.common.ApiRequest;
import com.vk.common.ErrorLogger;
import com.vk.common.VkApi;
import com.vk.vkgrabber.R;
import com.vk.vkgrabber.adapters.PostAdapter;
import com.vk.vkgrabber.data.PostParser;
import com.vk.vkgrabber.database.DatabaseHelper;
import com.vk.vkgrabber.util.ScreenTracker;
import com.vk.vkgrabber.grabber.FeedsMenu;
import com.vk.vkgrabber.grabber.GeneralClass;
import com.vk.vkgrabber.grabber.GrabberConstants;
import com.vk.vkgrabber.grabber.RewardedAdListener;
import com.vk.vkgrabber.grabber.VKGrabber;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Search extends Activity implements View.OnClickListener {

    /**
     * Never assigned here, so both startActivityForResult and the check in onActivityResult use
     * the default 0.
     */
    private static int requestCode;
    public SharedPreferences appPrefs, searchPrefs;
    public SQLiteDatabase database;
    public GeneralClass app;
    public Bitmap backgroundBitmap;
    public float density;
    public RewardedVideoAd rewardedVideoAd;
    public InterstitialAd interstitialAd;
    /**
     * Used as the source name in this screen's preferences file name and passed to FeedsMenu and
     * PostAdapter, so search settings live in their own file.
     */
    public String searchSourceTag = "@search";
    /**
     * Filled through addConfigListener and notified in list order from onConfigurationChanged.
     */
    public ArrayList<ConfigListener> configListeners = new ArrayList<>();
    private ArrayList<HashMap<String, Object>> posts = new ArrayList<>();
    private EditText searchInput;
    private ProgressBar progressBar;
    private RecyclerView resultsList;

    public interface ConfigListener {
        default void doNothing() {
        }

        void onConfigChanged();
    }

    public void onDataCleared() {

    }


    /**
     * rewardedVideoAd stays null when pro is enabled, which is why onPause, onResume and onDestroy
     * check it before use.
     */
    public void initRewardedAd() {
        if (!((GeneralClass) getApplication()).isProEnabled()) {
            rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
            rewardedVideoAd.setRewardedVideoAdListener(new RewardedAdListener(this, rewardedVideoAd));
        }
    }

    public void addConfigListener(ConfigListener configListener) {
        configListeners.add(configListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
            // A zero-length timer finishes at once, so the current text is searched again under
            // the same length rules as typing.
            new DebounceTimer(0, 0).restart();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_searchBack:
                finish();
                break;

            case R.id.iv_searchMenu:
                startActivityForResult(new Intent(this, FeedsMenu.class)
                        .putExtra(GrabberConstants.EXTRA_SOURCE, searchSourceTag), requestCode);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Forwarded to every listener so attachment rows can resize for the new screen width.
        for (int i = 0; i < configListeners.size(); i++) {
            configListeners.get(i).onConfigChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);
        initRewardedAd();
        density = getResources().getDisplayMetrics().density;

        app = (GeneralClass) getApplication();

        //подключение к base DataBase
        database = new DatabaseHelper(this).getWritableDatabase();

        //первоначальная инициализация SharedPreferences приложения
        appPrefs = getSharedPreferences(AccountUtils.PREFS_NAME, Context.MODE_PRIVATE);

        // Built the same way as the per-source files: prefix, user id, "_" and the source tag.
        String prefsName = FeedsMenu.prefsNamePrefix + AccountUtils.getUserId(this) + "_" + searchSourceTag;
        searchPrefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        searchInput = (EditText) findViewById(R.id.et_search);
        progressBar = (ProgressBar) findViewById(R.id.pb_search);
        resultsList = (RecyclerView) findViewById(R.id.rv_search);
        resultsList.setLayoutManager(new LinearLayoutManager(this));
        resultsList.setAdapter(new PostAdapter(this, app, posts, appPrefs, searchPrefs, database, searchSourceTag, interstitialAd));
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorCapri), PorterDuff.Mode.SRC_ATOP);

        //узнаём есть ли водяной знак
        if (!searchPrefs.getString(FeedsMenu.wvMarkResourcePref, "").isEmpty()) {
            try {
                Bitmap bm = BitmapFactory.decodeStream(new BufferedInputStream(new FileInputStream(VKGrabber.storageRoot
                        + VKGrabber.watermarkDirSuffix + searchPrefs.getString(FeedsMenu.wvMarkResourcePref, ""))));
                backgroundBitmap = bm;
            } catch (FileNotFoundException e) {
                ErrorLogger.log(ErrorLogger.TAG, e.toString(), "");
            }
        }

        findViewById(R.id.iv_searchBack).setOnClickListener(this);
        findViewById(R.id.iv_searchMenu).setOnClickListener(this);
        searchInput.addTextChangedListener(new SearchTextWatcher());
        ScreenTracker.track(this, "searchPost", true);
    }

    @Override
    protected void onDestroy() {
        if (rewardedVideoAd != null) {
            rewardedVideoAd.destroy(this);
        }

        // Closes the database opened in onCreate.
        database.close();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (rewardedVideoAd != null) {
            rewardedVideoAd.pause(this);
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        if (rewardedVideoAd != null) {
            rewardedVideoAd.resume(this);
        }

        super.onResume();
    }


    /**
     * Constructing one sends the request at once, hiding the list behind the progress bar until a
     * callback runs.
     */
    private class SearchRequest implements ApiRequest.ApiCallback {

        SearchRequest() {
            resultsList.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            //экранирование кавычек и обратных слешей в запросе
            String query = searchInput.getText().toString().replace("\\", "\\\\").replace("\"", "\\\"");
            // The script's loop runs once (i < 1), so it makes a single search for 200 posts at
            // offset 0 and returns an array holding that one result.
            String code = "var q = \"" + query
                    + "\";var posts = [];var i = 0;while(i < 1){posts.push(API.newsfeed.search({q:q, extended:1, count:200, offset:i*200}));i = i+1;}return posts;";
            HashMap<String, String> params = new HashMap<>();
            params.put(VkApi.ApiKeys.CODE, code);
            params.put("v", "5.4");
            new ApiRequest(Search.this).send(this, VkApi.ApiKeys.EXECUTE, params);
        }

        @Override
        public void onDataCleared() {

        }


        //успешный ответ
        @Override
        public void onResult(JSONObject response) {
            try {
                //число постов не ноль?
                if (response.getJSONArray("response").length() > 0) {
                    new SearchTask(response).execute();
                }
            } catch (JSONException e) {
                // A malformed reply hides both the list and the progress bar and logs the raw
                // response.
                resultsList.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                ErrorLogger.log(ErrorLogger.TAG, e.toString(), response.toString());
            }
        }

        @Override
        public void onFailure(JSONObject response, int errorCode, String errorMessage, String requestUrl) {
            resultsList.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            Toast.makeText(Search.this, errorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class SearchTask extends AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>> {

        private JSONObject response;

        SearchTask(JSONObject r) {
            response = r;
        }

        public void onDataCleared() {

        }


        //подготовка постов на вывод
        protected ArrayList<HashMap<String, Object>> parsePosts(Void... voids) {
            // This local list shadows the activity's posts field, so the background thread never
            // touches the field.
            ArrayList<HashMap<String, Object>> posts = new ArrayList<>();

            try {
                //сбор постов по ключам
                posts.addAll(PostParser.parsePosts(response.getJSONArray("response")));

                //удаление лишних постов
                while (posts.size() > 500) {
                    posts.remove(posts.size() - 1);
                }

            } catch (JSONException e) {
                // A parse error returns whatever was collected, possibly nothing, so the list
                // still becomes visible and the progress bar hides.
                ErrorLogger.log(ErrorLogger.TAG, e.toString(), "");
            }
            return posts;
        }

        //вывод полученных постов
        protected void showPosts(ArrayList<HashMap<String, Object>> results) {
            if (results.size() > 0) {
                // Appends to the posts field that the adapter was built over.
                posts.addAll(results);
                resultsList.getAdapter().d(posts.size() - 1);
            }

            resultsList.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        protected ArrayList<HashMap<String, Object>> doInBackground(Void... voids) {
            // Parsing runs on a worker thread, and onPostExecute delivers the list on the main
            // thread, where views may be changed.
            return parsePosts(voids);
        }

        @Override
        protected void onPostExecute(ArrayList<HashMap<String, Object>> results) {
            showPosts(results);
        }
    }

    private class DebounceTimer extends CountDownTimer {

        DebounceTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        public void onDataCleared() {

        }


        /**
         * Cancelling first drops any running countdown so timing starts over from the full length.
         */
        void restart() {
            cancel();
            start();
        }

        @Override
        public void onTick(long l) {

        }

        @Override
        public void onFinish() {
            // Whitespace is stripped before counting, so at least three other characters are
            // needed to search. "a b" counts 2 and "   " counts 0 without being empty as typed;
            // both only show the error toast. A cleared field empties the results without a
            // request.
            if (searchInput.getText().toString().replaceAll("\\s", "").length() > 2) {
                resultsList.setVisibility(View.GONE);
                posts.clear();
                resultsList.getLayoutManager().d(0);
                resultsList.getAdapter().e();
                new SearchRequest();
            } else if (searchInput.getText().toString().isEmpty()) {
                resultsList.setVisibility(View.GONE);
                posts.clear();
                resultsList.getLayoutManager().d(0);
                resultsList.getAdapter().e();
            } else {
                Toast.makeText(Search.this, R.string.et_searchErr, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class SearchTextWatcher implements TextWatcher {

        /**
         * One timer serves all edits. Each edit restarts it, so onFinish fires 1.5 s after the
         * last change; the 500 ms tick does nothing.
         */
        private DebounceTimer debounceTimer = new DebounceTimer(1500, 500);

        SearchTextWatcher() {
        }

        public void onDataCleared() {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            debounceTimer.restart();
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }
    }
}
