/*
 * Feeds a RecyclerView of post cards. Each row is a PostView created in code, and binding hands
 * the row's HashMap to that view's bind method along with the preferences, database, feed name and
 * interstitial ad received by the constructor. The adapter keeps the list it was given rather than
 * a copy, so changes to that list must be followed by a notify call.
 */
package com.vk.vkgrabber;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.HashMap;

public final class ItemCardAdapter extends RecyclerView.Adapter {

    private Activity activity;
    private ArrayList items;
    private SharedPreferences prefs;
    private SharedPreferences cachePrefs;
    private SQLiteDatabase database;
    private String feedsName;
    private InterstitialAd ad;

    public ItemCardAdapter(Activity activity, ArrayList items,
                           SharedPreferences prefs, SharedPreferences cachePrefs, SQLiteDatabase database, String feedsName, InterstitialAd ad) {
        this.activity = activity;
        this.items = items;
        this.prefs = prefs;
        this.cachePrefs = cachePrefs;
        this.database = database;
        this.feedsName = feedsName;
        this.ad = ad;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // No layout is inflated: the card view itself is the row, built with the activity as its
        // context.
        PostView view = new PostView(activity);
        return new ItemCardHolder(this, view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ItemCardHolder) holder).card.bind((HashMap) items.get(position), prefs, cachePrefs, database, feedsName, ad);
    }
}
