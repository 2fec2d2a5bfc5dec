package com.vk.vkgrabber;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vk.api.AccountPrefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The feeds tab of the main screen: the user's feeds, a panel that opens the post search and the
 * faves, and a button that creates a feed.
 */
public class FeedsFragment extends Fragment implements View.OnClickListener {

    /**
     * Feeds are stored per account in the preferences file feedsPrefix + account id: the set of
     * feed names under feedsKey, and each feed's group ids as a set under the feed's name.
     */
    public static String feedsPrefix = "feeds_";
    public static String feedsKey = "feeds";
    public static String feedsNameKey = "feedsName";
    public static String feedsCountKey = "feedsCount";
    /**
     * Request code of FeedsCreate, whether it creates or edits a feed.
     */
    public static int pendingIndex = 1;

    VKGrabber activity;
    SharedPreferences prefs;
    ArrayList items = new ArrayList();
    View panel;
    View addButton;
    private RecyclerView recyclerView;
    private View emptyText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.feeds, container, false);
        activity = (VKGrabber) getActivity();
        prefs = activity.getSharedPreferences(feedsPrefix + AccountPrefs.getAccountId(activity), Context.MODE_PRIVATE);

        recyclerView = (RecyclerView) view.findViewById(R.id.rv_feeds);
        emptyText = view.findViewById(R.id.tv_feedsEmpty);
        panel = view.findViewById(R.id.ll_feedsPanel);
        addButton = view.findViewById(R.id.fab_feedsAdd);

        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(new FeedsAdapter(activity, this, items));

        view.findViewById(R.id.ll_feedsSearch).setOnClickListener(this);
        view.findViewById(R.id.ll_feedsFaves).setOnClickListener(this);
        addButton.setOnClickListener(this);

        // The panel and the button follow the app bar as it collapses.
        AppBarOffsetListener offsetListener = new AppBarOffsetListener(this, (byte) 0);
        activity.appBar.addOnOffsetChangedListener(offsetListener);
        view.addOnLayoutChangeListener(offsetListener);

        loadFeeds();
        return view;
    }

    /**
     * Reads the feeds of the current account into the list, sorted by name.
     */
    final void loadFeeds() {
        ArrayList<String> names = new ArrayList<>(prefs.getStringSet(feedsKey, new HashSet<String>()));
        Collections.sort(names);
        items.clear();
        for (String name : names) {
            HashMap<String, String> feed = new HashMap<>();
            feed.put(feedsNameKey, name);
            feed.put(feedsCountKey, String.valueOf(prefs.getStringSet(name, new HashSet<String>()).size()));
            items.add(feed);
        }
        recyclerView.getAdapter().notifyDataSetChanged();
        emptyText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == pendingIndex && resultCode == Activity.RESULT_OK) {
            loadFeeds();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_feedsSearch:
                startActivity(new Intent(activity, Search.class));
                break;
            case R.id.ll_feedsFaves:
                startActivity(new Intent(activity, Faves.class));
                break;
            case R.id.fab_feedsAdd:
                startActivityForResult(new Intent(activity, FeedsCreate.class).putExtra(FeedsCreate.modeKey, FeedsCreate.newModeValue), pendingIndex);
                break;
        }
    }
}
