/*
 * Lists favourites held in a local SQLite database. onCreate opens the database, which stays open
 * until onDestroy, and passes it, together with the global and faves-specific preferences, to
 * ItemCardAdapter before starting FavesLoader. The menu button opens FeedsMenu for the "@faves"
 * feed. When the menu returns RESULT_OK, the photo cache is cleared and the list is reloaded.
 */
package com.vk.vkgrabber;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.android.gms.ads.InterstitialAd;
import com.vk.api.AccountPrefs;

import java.util.ArrayList;

public class Faves extends Activity implements View.OnClickListener {
    private static int MENU_REQUEST_CODE = 0;
    RecyclerView favesList;
    ArrayList faves = new ArrayList();
    private float density;
    private InterstitialAd interstitialAd;
    private SQLiteDatabase database;
    private SharedPreferences globalPrefs;
    private SharedPreferences groupPrefs;
    private String prefsKeySuffix = "@faves";

    public Faves() {
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from the menu counts as a change. Cancelling leaves both the cache and
        // the list untouched.
        if (requestCode == MENU_REQUEST_CODE && resultCode == RESULT_OK) {
            ImageLoader.clearCache(VKGrabber.photoCacheDir);
            new FavesLoader(this);
        }

    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_favesBack:
                finish();
                break;
            case R.id.iv_favesMenu:
                Intent menuIntent = new Intent(this, FeedsMenu.class);
                menuIntent.putExtra(FeedsFragment.feedsNameKey, prefsKeySuffix);
                startActivityForResult(menuIntent, MENU_REQUEST_CODE);
        }

    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.faves);
        density = this.getResources().getDisplayMetrics().density;
        // Interstitial ads are set up only when this call returns false. Otherwise interstitialAd
        // stays null, and the adapter receives null.
        if (!android.support.a.a.a.hasSession()) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdListener(new InterstitialAdListener(this, interstitialAd));
        }

        database = (new FaveDatabase(this)).getWritableDatabase();
        globalPrefs = this.getSharedPreferences(AccountPrefs.PREFS_NAME, MODE_PRIVATE);
        // The preferences file name joins the menu prefix, the current account id, an underscore
        // and the @faves suffix, so each account keeps its own faves settings.
        groupPrefs = this.getSharedPreferences(FeedsMenu.prefsPrefixKey + AccountPrefs.getAccountId(this) + "_" + prefsKeySuffix, MODE_PRIVATE);
        favesList = (RecyclerView) this.findViewById(R.id.rv_faves);
        favesList.setLayoutManager(new LinearLayoutManager(this));
        favesList.setAdapter(new ItemCardAdapter(this, faves, globalPrefs, groupPrefs, database, prefsKeySuffix, interstitialAd));
        new FavesLoader(this);
        this.findViewById(R.id.iv_favesBack).setOnClickListener(this);
        this.findViewById(R.id.iv_favesMenu).setOnClickListener(this);
        HelpDialog.show(this, "favePost", true);
    }

    protected void onDestroy() {
        // Closed before super.onDestroy. The adapter holds this same database, so it must not be
        // used after the activity is destroyed.
        database.close();
        super.onDestroy();
    }
}
