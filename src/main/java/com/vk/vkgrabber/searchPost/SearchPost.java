/*
 * Shows a screen where the user types a query and gets matching posts from the VK newsfeed search,
 * listed in a RecyclerView. Each text change restarts a 1.5-second debounce timer. When the timer
 * finishes, it clears the list and bumps a search generation counter. It then builds a
 * SearchResponseCallback, which sends an `execute` API request from its constructor. The response
 * is parsed on a background AsyncTask and appended to the shared result list. Every callback and
 * task records the generation it was created under and drops its result if a newer search has
 * started. Configuration changes are passed on to the registered Refreshable views.
 */
package com.vk.vkgrabber.searchPost;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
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

import com.vk.api.ApiConstants;
import com.vk.api.ApiRequest;
import com.vk.api.Logger;
import com.vk.vkgrabber.R;
import com.vk.vkgrabber.adapter.SearchResultAdapter;
import com.vk.vkgrabber.parser.JsonResultParser;
import com.vk.vkgrabber.helper.AdHelper;
import com.vk.vkgrabber.helper.AnalyticsHelper;
import com.vk.vkgrabber.grabber.AccountUtils;
import com.vk.vkgrabber.grabber.AdmGroups;
import com.vk.vkgrabber.grabber.GeneralClass;
import com.vk.vkgrabber.grabber.Grabber;
import com.vk.vkgrabber.grabber.SettingsLenta;
import com.vk.vkgrabber.grabber.VKGrabber;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchPost extends Activity implements View.OnClickListener {
	// Views that re-layout themselves when the configuration changes
	public interface Refreshable {
		void refresh();
	}
	/**
	 * Filled by addListener, for example by each SearchPostAttachments view. Every entry is
	 * refreshed, in insertion order, on each configuration change.
	 */
	public ArrayList<Refreshable> listeners = new ArrayList<>();
	
	private EditText searchField;
	private ProgressBar progressBar;
	private RecyclerView resultsView;
	/**
	 * The same list instance is handed to the adapter in onCreate. A new search clears it in place
	 * and showResults appends to it, so it must never be reassigned.
	 */
	private ArrayList<HashMap<String, Object>> results = new ArrayList<>();
	/**
	 * Search generation counter, only changed on the main thread by the debounce timer. Pending
	 * callbacks and parse tasks compare their copy against it to drop stale results.
	 */
	private int searchId;
	
	public String groupId;
	public SharedPreferences prefs;
	public float density;
	/**
	 * Watermark bitmap decoded once in onCreate. It stays null when no watermark is configured or
	 * the file is missing.
	 */
	public Bitmap thumbnail;
	
	// Compares a fragment of the first signing certificate; a missing package counts as valid
	public static boolean checkSignature(Context ctx) {
		boolean res;

		try {
			PackageInfo info = ctx.getPackageManager()
					.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
			String chk = info.signatures[0].toCharsString().substring(20, 26);
			res = chk.equals("020102");

		} catch (PackageManager.NameNotFoundException ignored) { res = true; }

		return res;
	}
	
	public void addListener(Refreshable listener) { listeners.add(listener); }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Index-based loop over the live list, so a listener added during a refresh is also
		// refreshed in the same pass.
		for (int i = 0; i < listeners.size(); i++) listeners.get(i).refresh();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			// Only the back icon is registered with this listener, so any other id falls through
			// and does nothing.
			case R.id.iv_searchPostBack:
				finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_post);
		
		density = this.getResources().getDisplayMetrics().density;
		
		Intent intent = getIntent();
		groupId = intent.getStringExtra(AdmGroups.EXTRA_GROUP_ID);
		// The preferences file is per account and per group: the prefix, then the user id, an
		// underscore and the group id from the launching intent.
		prefs = getSharedPreferences(
				Grabber.PREFS_PREFIX + AccountUtils.getUserId(this) + "_" + groupId,
				Context.MODE_PRIVATE);
		
		searchField = findViewById(R.id.et_searchPost);
		progressBar = findViewById(R.id.pb_searchPost);
		resultsView = findViewById(R.id.rv_searchPost);
		resultsView.setLayoutManager(new LinearLayoutManager(this));
		resultsView.setAdapter(new SearchResultAdapter(this, results));
		
		progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(
				R.color.colorCapri), PorterDuff.Mode.SRC_ATOP);
		
		// Runs only when a watermark file name is stored. A missing file is logged and leaves
		// thumbnail null.
		if (!prefs.getString(SettingsLenta.wvMarkResourceKey, "").isEmpty()) {
			try {
				thumbnail = BitmapFactory.decodeStream(new BufferedInputStream(new FileInputStream(VKGrabber.storagePath +
						VKGrabber.watermarksFolder + prefs.getString(SettingsLenta.wvMarkResourceKey, ""))));
			} catch (FileNotFoundException e) { Logger.log("SP", "", "", e.toString()); }
		}
		
		findViewById(R.id.iv_searchPostBack).setOnClickListener(this);
		searchField.addTextChangedListener(new SearchTextWatcher());
		
		// Ads are skipped for premium users. The analytics event is sent either way.
		if (!((GeneralClass) getApplication()).isPremium())
			AdHelper.show(this, AdHelper.SEARCH_POST);
		AnalyticsHelper.track(this, AnalyticsHelper.SEARCH_POST, true);
	}
	
	@SuppressLint("StaticFieldLeak")
	private class ResponseParseTask extends AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>> {
		private JSONObject response;
		/**
		 * Captures the generation current when the task is created. Because it is created inside a
		 * callback that already passed its own check, this normally equals searchId.
		 */
		private final int id = searchId;
		
		ResponseParseTask(JSONObject response) { this.response = response; }
		
		protected ArrayList<HashMap<String, Object>> doInBackground(Void... params) {
			ArrayList<HashMap<String, Object>> posts = new ArrayList<>();
			
			try {
				// The parsed posts are capped at 500 by dropping from the end. If parsing throws,
				// addAll never ran, so an empty list is returned.
				posts.addAll(JsonResultParser.parsePosts(response.getJSONArray("response")));
				
				while (posts.size() > 500) posts.remove(posts.size()-1);
			} catch (org.json.JSONException e) { Logger.log("SP", "", "", e.toString()); }
			
			return posts;
		}
		
		protected void onPostExecute(ArrayList<HashMap<String, Object>> posts) { showResults(posts); }
		
		protected void showResults(ArrayList<HashMap<String, Object>> posts) {
			// A newer search has started or the field was cleared since this task was created, so
			// these posts are discarded and the views are left untouched.
			if (id != searchId) return;
			if (posts.size() > 0) {
				results.addAll(posts);
				resultsView.getAdapter().d(results.size()-1);
			}
			resultsView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
		}
	}
	
	// Sends the search request as soon as it is created
	private class SearchResponseCallback implements ApiRequest.ApiCallback {
		/**
		 * The field initializer runs before the constructor body, so this holds the value that
		 * onFinish has just incremented.
		 */
		private final int id = searchId;
		
		SearchResponseCallback() {
			resultsView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			
			// The query goes into a script string literal, so quotes and backslashes are escaped
			String query = searchField.getText().toString().replace("\\", "\\\\").replace("\"", "\\\"");
			// The script's loop body runs once, making a single newsfeed.search call with count
			// 200 and offset 0. It returns an array holding that one result, which
			// ResponseParseTask reads as "response".
			String code = "var q = \"" + query + "\";" +
					"var posts = [];" +
					"var i = 0;" +
					"while(i < 1){" +
					"posts.push(API.newsfeed.search({q:q, extended:1, count:200, offset:i*200}));" +
					"i = i+1;}" +
					"return posts;";
			
			HashMap<String, String> params = new HashMap<>();
			params.put(ApiConstants.PARAM_CODE, code);
			params.put(ApiConstants.PARAM_ACCESS_TOKEN, AccountUtils.getAccessToken(SearchPost.this));
			params.put("v", "5.4");
			
			new ApiRequest(SearchPost.this).send(this, ApiConstants.METHOD_EXECUTE, params);
		}
		
		@Override
		public void onError(JSONObject response, int error, String errorMessage, String reqUrl) {
			// Stale errors are ignored. Otherwise the spinner is hidden and the API message is
			// shown as a toast.
			if (id != searchId) return;
			progressBar.setVisibility(View.GONE);
			resultsView.setVisibility(View.VISIBLE);
			Toast.makeText(SearchPost.this, errorMessage, Toast.LENGTH_SHORT).show();
		}
		
		@Override
		public void onResponse(JSONObject response) {
			if (id != searchId) return;
			try {
				// A non-empty result starts background parsing. An empty array starts no task.
				if (response.getJSONArray("response").length() > 0)
					new ResponseParseTask(response).execute();
			} catch (final JSONException e) {
				// Reached when the response has no "response" array. Both the list and the spinner
				// are hidden and the error is only logged.
				resultsView.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				
				Logger.log("SP", "", "", e.toString());
			}
		}
	}
	
	private class SearchDebounceTimer extends CountDownTimer {
		SearchDebounceTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		
		@Override
		public void onTick(long l) { }
		
		/**
		 * Cancelling before starting resets the countdown, so onFinish fires 1.5 s after the last
		 * keystroke, not after the first.
		 */
		void restart() {
			cancel();
			start();
		}
		
		@Override
		public void onFinish() {
			// Whitespace is stripped before counting. "cat" (3 chars) searches, "a b" becomes "ab"
			// (2) and gets the error toast, and "   " strips to 0 but is not empty, so it also
			// gets the toast.
			if (searchField.getText().toString().replaceAll("\\s", "").length() > 2) {
				resultsView.setVisibility(View.GONE);
				results.clear();
				resultsView.getAdapter().e();
				
				// The increment must come before the callback is built, because the callback
				// captures searchId at construction. Reversed, it would keep the old value and
				// drop its own response.
				searchId++;
				new SearchResponseCallback();
			} else if (searchField.getText().toString().isEmpty()) {
				// An emptied field clears everything and bumps the generation, so any in-flight
				// response for the previous text is dropped.
				resultsView.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				results.clear();
				resultsView.getAdapter().e();
				searchId++;
			} else Toast.makeText(SearchPost.this, R.string.et_searchPostErr, Toast.LENGTH_SHORT).show();
		}
	}
	
	private class SearchTextWatcher implements TextWatcher {
		/**
		 * 1500 ms countdown with an unused 500 ms tick. One timer instance is reused for every
		 * edit in the field.
		 */
		private SearchDebounceTimer debounceTimer = new SearchDebounceTimer(1500, 500);
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) { }
		
		@Override
		public void afterTextChanged(Editable s) {
			debounceTimer.restart();
		}
	}
}
