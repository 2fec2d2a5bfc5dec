/*
 * Shows the current account's favourite posts in a list and lets the user open the feed menu for
 * them. onCreate sets up ads, a writable database, account-scoped preferences and a PostAdapter
 * over the shared favesItems list. It then reads the optional watermark image and starts
 * FavesLoader, which clears the list, requests up to three pages of favourites in one execute call
 * and appends the parsed posts. Returning from the menu with RESULT_OK repeats the image read and
 * the load. Configuration changes are forwarded to the registered ConfigListener objects.
 */
package com.vk.vkgrabber.sources;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.vk.api.AccountUtils;
import com.vk.api.ApiRequest;
import com.vk.api.ErrorLogger;
import com.vk.api.execute.ApiKeys;
import com.vk.vkgrabber.R;
import com.vk.vkgrabber.adapters.PostAdapter;
import com.vk.vkgrabber.parsers.PostParser;
import com.vk.vkgrabber.database.DatabaseHelper;
import com.vk.vkgrabber.tracking.ScreenTracker;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Faves extends Activity implements View.OnClickListener {
    public float displayDensity;

    public SQLiteDatabase database;
    public SharedPreferences favesPrefs;
    public SharedPreferences appPrefs;

    public GeneralClass app;
    /**
     * Holds the decoded watermark image; it stays null until a configured file is read.
     */
    public Bitmap previewBitmap;

    public InterstitialAd interstitialAd;
    public RewardedVideoAd rewardedAd;

    private RecyclerView favesList;

    public String favesTag = "@faves";

    /**
     * Backs the adapter: FavesLoader changes it in place and then notifies the adapter, so it must
     * stay the same instance.
     */
    private ArrayList<HashMap<String, Object>> favesItems = new ArrayList<>();

    /**
     * Never assigned, so the request code is 0, and onActivityResult matches on that same value.
     */
    private static int menuRequestCode;
    public ArrayList<ConfigListener> listeners = new ArrayList<>();

    private TextView previewText;


    /**
     * Reads the watermark file named in the faves preferences from the watermark folder under the
     * storage root. An empty name skips the read, and a missing file is logged and leaves
     * previewBitmap unchanged. Either way a fresh FavesLoader then starts, so calling this also
     * reloads the list.
     */
    private void loadPreviewImage() {
        if (!favesPrefs.getString(FeedsMenu.wvMarkResourcePref, "").isEmpty()) {
            FileInputStream fileIn;
            BufferedInputStream buf;
            try {
                fileIn = new FileInputStream(VKGrabber.storageRoot + VKGrabber.watermarkDirSuffix + favesPrefs.getString(FeedsMenu.wvMarkResourcePref, ""));
                buf = new BufferedInputStream(fileIn);
                previewBitmap = BitmapFactory.decodeStream(buf);
            } catch (FileNotFoundException e) {
                ErrorLogger.log(ErrorLogger.favesPreviewTag, e.toString(), "");
            }
        }
        new FavesLoader();
    }

    public void doNothing() {
    }

    /**
     * Creates ads only when the app is not ad-free; otherwise both fields stay null, and the null
     * checks in onPause, onResume and onDestroy rely on that.
     */
    public void setupAds() {
        if (!((GeneralClass)getApplication()).isAdFree()) {
            rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
            rewardedAd.setRewardedVideoAdListener(new RewardedAdListener(this, rewardedAd));

            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdListener(new InterstitialAdListener(this, interstitialAd));
        }
    }

    /* Objects that are notified manually when the configuration changes. */
    public interface ConfigListener {
        default void doNothing() {
        }

        /**
         * Called for each registration, in registration order, from onConfigurationChanged.
         */
        void onConfigChanged();
    }

    public void addListener(ConfigListener listener) {
        listeners.add(listener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK from FeedsMenu means its settings may have changed, so the watermark and the
        // list are loaded again.
        if (requestCode == menuRequestCode && resultCode == RESULT_OK) {
            loadPreviewImage();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_favesBack:
                finish();
                break;
            case R.id.iv_favesMenu:
                // Passes the faves tag so FeedsMenu knows which feed's settings it is editing.
                startActivityForResult(new Intent(this, FeedsMenu.class).putExtra(GrabberConstants.feedTagExtra, favesTag), menuRequestCode);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onConfigChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.faves);

        displayDensity = getResources().getDisplayMetrics().density;

        // setupAds must run before the adapter is built, because the adapter receives
        // interstitialAd when it is constructed; when the app is ad-free it receives null.
        setupAds();

        app = (GeneralClass) getApplication();

        database = new DatabaseHelper(this).getWritableDatabase();

        appPrefs = getSharedPreferences(AccountUtils.prefsName, 0);
        // Builds the preference file name from the prefix, the current account id, an underscore
        // and the faves tag, so each account keeps separate faves settings.
        favesPrefs = getSharedPreferences(FeedsMenu.prefsNamePrefix + AccountUtils.getCurrentAccountId(this) + '_' + favesTag, 0);

        previewText = (TextView) findViewById(R.id.tv_favesPreviewText);
        favesList = (RecyclerView) findViewById(R.id.rv_faves);
        favesList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter shares the database, which onDestroy closes.
        favesList.setAdapter(new PostAdapter(this, app, favesItems, appPrefs, favesPrefs, database, favesTag, interstitialAd));

        FileInputStream fileIn;
        BufferedInputStream buf;

        if (!favesPrefs.getString(FeedsMenu.wvMarkResourcePref, "").isEmpty()) {
            try {
                fileIn = new FileInputStream(VKGrabber.storageRoot + VKGrabber.watermarkDirSuffix + favesPrefs.getString(FeedsMenu.wvMarkResourcePref, ""));
                buf = new BufferedInputStream(fileIn);
                previewBitmap = BitmapFactory.decodeStream(buf);
            } catch (FileNotFoundException e) {
                ErrorLogger.log(ErrorLogger.favesTag, e.toString(), "");
            }
        }
        // loadPreviewImage reads the watermark again and starts the first load.
        loadPreviewImage();

        findViewById(R.id.iv_favesBack).setOnClickListener(this);
        findViewById(R.id.iv_favesMenu).setOnClickListener(this);

        ScreenTracker.track(this, "favePost", true);
    }

    @Override
    protected void onDestroy() {
        if (rewardedAd != null) {
            rewardedAd.destroy(this);
        }
        database.close();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (rewardedAd != null) {
            rewardedAd.pause(this);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (rewardedAd != null) {
            rewardedAd.resume(this);
        }
        super.onResume();
    }

    private class FavesLoader implements ApiRequest.ApiCallback {
        /**
         * Clears the items and notifies the adapter before hiding the list, so the adapter matches
         * the emptied list while the request is pending.
         */
        FavesLoader() {
            favesItems.clear();
            favesList.getAdapter().notifyDataSetChanged();
            favesList.setVisibility(View.GONE);

            HashMap<String, String> params = new HashMap<>();
            // Fetches three pages of 100 at offsets 0, 100 and 200, so at most 300 favourites; the
            // response is an array of those page results.
            params.put(ApiKeys.code, "var faves = [];var i = 0;while(i < 3){faves.push(API.fave.getPosts({offset:i*100, count:100, extended:1}));i = i+1;}return faves;");
            new ApiRequest(Faves.this).send(this, ApiKeys.method, params);
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                // An empty response array leaves the list hidden with nothing shown.
                if (response.getJSONArray("response").length() > 0) {
                    JSONArray jsonResArray = response.getJSONArray("response");

                    for (int i = 0; i < jsonResArray.length(); i++) {
                        // Parses each page separately and appends the pages in order.
                        ArrayList<HashMap<String, Object>> posts = PostParser.parse(jsonResArray.getJSONObject(i));
                        favesItems.addAll(posts);
                    }
                    favesList.setVisibility(View.VISIBLE);
                    favesList.getAdapter().notifyDataSetChanged();
                }
            } catch (JSONException e) {
                // A malformed response hides the list and shows the exception text in the preview
                // label.
                favesList.setVisibility(View.GONE);
                previewText.setText("Error: " + e.toString());
                ErrorLogger.log(ErrorLogger.favesTag, e.toString(), response.toString());
            }
        }

        @Override
        public void doNothing() {

        }

        @Override
        public void onError(JSONObject error, int errorCode, String errorType, String errorMessage) {
            // Shows only the error type; the list stays hidden from the constructor.
            previewText.setText("Error: " + errorType);
        }
    }
}
