/*
 * Hosts the post search screen. onCreate wires a query field, a progress bar and a RecyclerView
 * whose ItemCardAdapter is given the results list, both preference files, the writable database
 * and the interstitial ad. Typing goes to SearchTextWatcher. The menu button opens FeedsMenu for
 * this screen's sourceTag, and a RESULT_OK answer clears the photo cache and restarts a
 * SearchDelayTimer. The database opened in onCreate stays open until onDestroy closes it.
 */
package com.vk.vkgrabber;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.google.android.gms.ads.InterstitialAd;
import com.vk.api.AccountPrefs;

import java.util.ArrayList;

public class Search extends Activity implements View.OnClickListener
{
	/**
	 * The same list object is handed to ItemCardAdapter in onCreate.
	 */
	ArrayList results = new ArrayList();
	// Raised by each new search, so an answer to an earlier one is dropped.
	int searchId;

	EditText searchField;
	ProgressBar searchProgress;
	RecyclerView resultsList;

	private SharedPreferences settingsPrefs;
	private SharedPreferences userPrefs;

	private SQLiteDatabase database;
	private InterstitialAd interstitialAd;

	private float screenDensity;

	private static int searchFlag;
	/**
	 * Names this screen as a feed: it is sent to FeedsMenu, passed to the adapter and ends the
	 * user preference file name.
	 */
	private String sourceTag = "@search";

	@Override
	public void onClick(View tappedButton)
	{
		switch (tappedButton.getId())
		{
			// Request code 0 is the one onActivityResult checks, so both places must change
			// together.
			case R.id.iv_searchMenu : startActivityForResult(new Intent(this, FeedsMenu.class).putExtra(FeedsFragment.feedsNameKey, sourceTag), 0); break;
			case R.id.iv_searchBack : finish(); break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Settings changed: clear the cache and run the search again

		if (requestCode == 0 && resultCode == RESULT_OK)
		{
			// Clear the cache directory
			ImageLoader.clearCache(VKGrabber.photoCacheDir);

			// Initiate new search request
			new SearchDelayTimer(this, 0, 0).restart();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);

		// Advertising
		if (!android.support.a.a.a.hasSession())
		{
			// Created only when hasSession returns false; otherwise the field stays null and the
			// adapter receives null.
			interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdListener(new InterstitialAdListener(this, interstitialAd));
		}

		// Check device screen density
		screenDensity = getResources().getDisplayMetrics().density;

		// Database
		database = (new FaveDatabase(this)).getWritableDatabase();

		// Application specific settings and user settings
		settingsPrefs = getSharedPreferences(AccountPrefs.PREFS_NAME, MODE_PRIVATE);
		// The name joins FeedsMenu.prefsPrefixKey, the account id, an underscore and sourceTag, so
		// each account keeps its own search settings.
		userPrefs = getSharedPreferences(FeedsMenu.prefsPrefixKey + AccountPrefs.getAccountId(this) + "_" + sourceTag, MODE_PRIVATE);

		// Query input field, progress indicator and posts list
		searchField = (EditText) findViewById(R.id.et_search);
		searchProgress = (ProgressBar) findViewById(R.id.pb_search);
		resultsList = (RecyclerView) findViewById(R.id.rv_search);

		// Setup results list
		resultsList.setLayoutManager(new LinearLayoutManager(this));
		// Must follow the assignments above, because the adapter is given the current values of
		// the preferences, database and interstitialAd.
		resultsList.setAdapter(new ItemCardAdapter(this, results, settingsPrefs, userPrefs, database, sourceTag, interstitialAd));

		// Progress bar tint
		searchProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorCapri), PorterDuff.Mode.SRC_ATOP);

		// Click listeners
		findViewById(R.id.iv_searchBack).setOnClickListener(this);
		findViewById(R.id.iv_searchMenu).setOnClickListener(this);
		searchField.addTextChangedListener(new SearchTextWatcher(this));

		// Show help dialogue
		HelpDialog.show(this, "searchPost", true);
	}

	@Override
	protected void onDestroy()
	{
		// The adapter was given this same database object, so it is closed before the activity
		// finishes tearing down.
		database.close();
		super.onDestroy();
	}
}
