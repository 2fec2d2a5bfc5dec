/*
 * Shows a group's wall as a horizontal strip of days, each with counts of published and postponed
 * posts, and a list of the posts for the chosen day. onCreate binds both lists to empty adapters,
 * then constructing WallPostsRequest sends one execute call. Its success starts CalendarLoadTask,
 * which parses posts off the UI thread, buckets them into postsByDate under a month_day key and
 * builds the day rows. Its onPostExecute appends those rows to dates and calls reloadCalendar. The
 * adapters and attachment views call back into this activity through showPostsFor, decrementCount
 * and the refresh listeners, which are rerun on configuration changes.
 */
package com.vk.vkgrabber.publishCalendar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vk.base.AccountUtils;
import com.vk.base.ApiRequest;
import com.vk.base.methods.ApiKeys;
import com.vk.vkgrabber.R;
import com.vk.vkgrabber.adapters.CalendarDateAdapter;
import com.vk.vkgrabber.adapters.CalendarPostAdapter;
import com.vk.vkgrabber.parser.Keys;
import com.vk.vkgrabber.parser.PostParser;
import com.vk.vkgrabber.tracking.ScreenTracker;
import com.vk.vkgrabber.grabber.GeneralClass;
import com.vk.vkgrabber.grabber.GrabberConstants2;
import com.vk.vkgrabber.help.Help;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishCalendar extends Activity implements View.OnClickListener {

	/**
	 * Day rows for the date adapter, oldest first; each maps the KEY_* constants to strings, and
	 * the two counts are kept as decimal text.
	 */
	ArrayList<HashMap<String, String>> dates = new ArrayList<>();
	/**
	 * Posts for each day, keyed by the Calendar.MONTH value (0 to 11), an underscore and the
	 * two-digit day, so 5 March is "2_05"; the year is not part of the key.
	 */
	HashMap<String, ArrayList<HashMap<String, Object>>> postsByDate = new HashMap<>();

	private RecyclerView dateList;
	private RecyclerView postList;

	public static String KEY_MONTH_NUM = "calendarMonthNum";
	public static String KEY_MONTH_TEXT = "calendarMonthText";
	public static String KEY_DAY = "calendarDay";
	public static String KEY_DAY_OF_WEEK = "calendarDayOfWeek";
	public static String KEY_COUNT_PUBLISH = "calendarCountPublish";
	public static String KEY_COUNT_POSTPONED = "calendarCountPostponed";

	public GeneralClass app;
	public float density;

	public String ownerId;

	private static String HELP_SHOWN_PREF = "publishCalendarHelp";

	/**
	 * Maps a Calendar.MONTH value, 0 for January through 11 for December, to its localized name;
	 * any other value yields the literal text "null".
	 */
	private String getMonthName(int month){
		String result = "null";

		switch(month){
			case 0: result = getResources().getString(R.string.tv_publishCalendarJanuary); break;
			case 1: result = getResources().getString(R.string.tv_publishCalendarFebruary); break;
			case 2: result = getResources().getString(R.string.tv_publishCalendarMarch); break;
			case 3: result = getResources().getString(R.string.tv_publishCalendarApril); break;
			case 4: result = getResources().getString(R.string.tv_publishCalendarMay); break;
			case 5: result = getResources().getString(R.string.tv_publishCalendarJune); break;
			case 6: result = getResources().getString(R.string.tv_publishCalendarJuly); break;
			case 7: result = getResources().getString(R.string.tv_publishCalendarAugust); break;
			case 8: result = getResources().getString(R.string.tv_publishCalendarSeptember); break;
			case 9: result = getResources().getString(R.string.tv_publishCalendarOctober); break;
			case 10: result = getResources().getString(R.string.tv_publishCalendarNovember); break;
			case 11: result = getResources().getString(R.string.tv_publishCalendarDecember); break;
		}

		return result;
	}

	/**
	 * Maps a Calendar.DAY_OF_WEEK value, where 1 is Sunday and 7 is Saturday, to its localized
	 * name, with the same "null" fallback.
	 */
	private String getDayOfWeekName(int day){
		String result = "null";

		switch(day){
			case 1: result = getResources().getString(R.string.tv_publishCalendarSunday); break;
			case 2: result = getResources().getString(R.string.tv_publishCalendarMonday); break;
			case 3: result = getResources().getString(R.string.tv_publishCalendarTuesday); break;
			case 4: result = getResources().getString(R.string.tv_publishCalendarWednesday); break;
			case 5: result = getResources().getString(R.string.tv_publishCalendarThursday); break;
			case 6: result = getResources().getString(R.string.tv_publishCalendarFriday); break;
			case 7: result = getResources().getString(R.string.tv_publishCalendarSaturday); break;
		}

		return result;
	}

	/**
	 * Implemented by views whose sizes depend on screen width; they register through
	 * addRefreshListener and are told to refresh on every configuration change.
	 */
	public interface Refreshable{
		void refresh();
		default void JloLLIaPa(){}
	}

	public void JloLLIaPa(){}

	/**
	 * Selects today by formatting the month and zero-padded day exactly like the postsByDate keys,
	 * so showPostsFor finds today's bucket.
	 */
	public void reloadCalendar(){
		dateList.getAdapter().e();
		dateList.a(24);
		showPostsFor(
			String.valueOf(Calendar.getInstance().get(Calendar.MONTH)),
			String.format(Locale.US, "%02d", Calendar.getInstance().get(Calendar.DAY_OF_MONTH)));
	}

	public ArrayList<Refreshable> refreshListeners = new ArrayList<>();

	public void addRefreshListener(Refreshable t){
		refreshListeners.add(t);
	}

	/**
	 * Lowers one count of the day currently selected in the date adapter by one, so "3" becomes
	 * "2". Keys.TYPE_PUBLISHED picks the published count and any other type picks the postponed
	 * count. The counts are stored as text, so they are parsed, decremented and written back
	 * before the adapter call for that position.
	 */
	public void decrementCount(String countType){
		int position = ((CalendarDateAdapter)dateList.getAdapter()).selectedPosition;

		int newValue;
		if(countType.equals(Keys.TYPE_PUBLISHED)){
			newValue = Integer.parseInt(dates.get(position).get(KEY_COUNT_PUBLISH)) - 1;
			dates.get(position).put(KEY_COUNT_PUBLISH, String.valueOf(newValue));
		}else{
			newValue = Integer.parseInt(dates.get(position).get(KEY_COUNT_POSTPONED)) - 1;
			dates.get(position).put(KEY_COUNT_POSTPONED, String.valueOf(newValue));
		}

		dateList.getAdapter().c(position);
	}

	/**
	 * Binds a new post adapter to the bucket for the given month index and two-digit day; both
	 * arguments must match the postsByDate key format, for example "2" and "05".
	 */
	public void showPostsFor(String calendarMonthNum, String calendarDay){
		postList.setVisibility(View.VISIBLE);

		ArrayList<HashMap<String, Object>> posts = postsByDate.get(calendarMonthNum + "_" + calendarDay);
		postList.setAdapter(new CalendarPostAdapter(this, posts));
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.iv_publishCalendarBack:
				finish();
				break;
			case R.id.iv_publishCalendarHelp:
				startActivity(
					new Intent(this, Help.class)
						.putExtra(Help.typeExtraKey, getResources().getString(R.string.helpTypePublishCalendar)));
				// Records that help was opened, so onStart stops the help icon animation from then
				// on.
				getSharedPreferences(AccountUtils.PREFS_NAME, 0).edit().putBoolean(HELP_SHOWN_PREF, true).apply();
				break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Each registered attachment view recomputes its sizes against the new screen width.
		for (int i = 0; i < refreshListeners.size(); i++) refreshListeners.get(i).refresh();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish_calendar);
		app = (GeneralClass)getApplication();
		density = getResources().getDisplayMetrics().density;
		// Group id whose wall is loaded; it also selects the stored group name shown as the title,
		// which falls back to the text "null".
		ownerId = getIntent().getStringExtra(GrabberConstants2.GROUP_ID);
		ProgressBar pb_publishCalendar = (ProgressBar)findViewById(R.id.pb_publishCalendar);
		pb_publishCalendar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorCapri), PorterDuff.Mode.SRC_ATOP);

		SharedPreferences sPrefs = getSharedPreferences(AccountUtils.PREFS_NAME, 0);
		String groupName = sPrefs.getString("groupName_" + ownerId, "null");
		((TextView)findViewById(R.id.tv_publishCalendarTitle)).setText(groupName);
		dateList = (RecyclerView)findViewById(R.id.rv_publishCalendarDate);
		postList = (RecyclerView)findViewById(R.id.rv_publishCalendarPosts);

		LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
		dateList.setLayoutManager(llm);
		// The date adapter receives the same dates list object that onPostExecute later fills.
		dateList.setAdapter(new CalendarDateAdapter(this, dates));

		postList.setLayoutManager(new LinearLayoutManager(this));
		// An empty post list is shown until the data arrives.
		postList.setAdapter(new CalendarPostAdapter(this, new ArrayList<>()));
		findViewById(R.id.iv_publishCalendarBack).setOnClickListener(this);
		findViewById(R.id.iv_publishCalendarHelp).setOnClickListener(this);
		//receive wall.get by owner_id=-{{ownerId}}
		new WallPostsRequest();
		ScreenTracker.track(this, "publishCalendar", true);
	}

	@Override
	protected void onStart(){
		super.onStart();
		// The help icon animates until the help screen has been opened once, as recorded in
		// onClick.
		if(getSharedPreferences(AccountUtils.PREFS_NAME, 0).getBoolean(HELP_SHOWN_PREF, false)){
			findViewById(R.id.iv_publishCalendarHelp).clearAnimation();
		}else{
			findViewById(R.id.iv_publishCalendarHelp)
				.setAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_help));
		}
	}

	@SuppressLint("StaticFieldLeak")
	private class CalendarLoadTask extends AsyncTask<Void, Void, Void>{

		JSONObject response;
		ArrayList<HashMap<String, String>> loadedDates = new ArrayList<>();

		CalendarLoadTask(JSONObject response){
			this.response = response;
		}

		public void JloLLIaPa(){}

		/**
		 * Runs off the UI thread, but it writes to the activity's postsByDate, which must not be
		 * read until onPostExecute. The days are handed to dates there.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			ArrayList<HashMap<String, Object>> posts = new ArrayList<>();

			try {
				// The execute call returns an array of wall.get results, and PostParser parses
				// each one; a JSON error stops the loop but keeps the posts already parsed.
				JSONArray all = response.getJSONArray("response");

				for(int p = 0; p < all.length(); p++){
					posts.addAll(PostParser.parse(all.getJSONObject(p)));
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			int daysInPast = app.parseSignatureInt(687, 689);
			int daysInFuture = app.parseSignatureInt(286, 288);

			long dayStep = 1000*60*60*24;
			long dayStamp = -daysInPast*1000*60*60*24;

			// Each pass handles one day, whose time is now minus dayStamp. Because dayStamp grows
			// by dayStep every pass, the days run backward in time, one per pass, for daysInFuture
			// passes.
			for(int d = 0; d < daysInFuture; d++){
				long s = Calendar.getInstance().getTimeInMillis() - dayStamp;
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(s);

				int curMonth = calendar.get(Calendar.MONTH);
				String curDay = String.format(Locale.US, "%02d", calendar.get(Calendar.DAY_OF_MONTH));

				// A bucket is created for every day in the range, so a day without posts still
				// maps to an empty list.
				if(!postsByDate.containsKey(curMonth + "_" + curDay)){
					postsByDate.put(curMonth + "_" + curDay, new ArrayList<>());
				}

				ArrayList<HashMap<String, Object>> tmp = new ArrayList<>();
				int countPublished = 0;
				int countPostponed = 0;

				// Every parsed post is checked against every day, matching year, month and day of
				// its unix "date" field after converting seconds to milliseconds.
				for(int p = 0; p < posts.size(); p++){
					HashMap<String, Object> tmpPost = posts.get(p);

					long unix_seconds = Long.valueOf((String)tmpPost.get("date"));
					Calendar c = Calendar.getInstance();
					c.setTimeInMillis(unix_seconds*1000);

					int postYear = c.get(Calendar.YEAR);
					int curYear = calendar.get(Calendar.YEAR);
					int postMonth = c.get(Calendar.MONTH);
					String postDay = String.format(Locale.US, "%02d", c.get(Calendar.DAY_OF_MONTH));

					if(curYear == postYear &&
						(curMonth + "_" + curDay).equals(postMonth + "_" + postDay)){
						//append by differentType
						if(tmpPost.get(Keys.POST_TYPE).equals(Keys.TYPE_POSTPONED)){
							tmp.add(tmpPost);
							countPostponed++;
						}else{
							tmp.add(0, tmpPost);
							countPublished++;
						}
					}
				}

				//put post to postsByDate
				HashMap<String, String> tmpDate = new HashMap<>();
				tmpDate.put(KEY_MONTH_NUM, String.valueOf(curMonth));
				tmpDate.put(KEY_MONTH_TEXT, getMonthName(curMonth));
				tmpDate.put(KEY_DAY, curDay);
				tmpDate.put(KEY_DAY_OF_WEEK, getDayOfWeekName(calendar.get(Calendar.DAY_OF_WEEK)));
				tmpDate.put(KEY_COUNT_PUBLISH, String.valueOf(countPublished));
				tmpDate.put(KEY_COUNT_POSTPONED, String.valueOf(countPostponed));
				loadedDates.add(tmpDate);

				postsByDate.get(curMonth + "_" + curDay).addAll(tmp);
				tmp.clear();

				dayStamp += dayStep;
			}

			// The walk ran backward in time, so reversing gives oldest-first rows for the
			// left-to-right date strip.
			Collections.reverse(loadedDates);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Rows reach dates only here, on the UI thread; reloadCalendar then updates the strip
			// and shows today's posts.
			dates.addAll(loadedDates);
			reloadCalendar();
		}
	}

	/**
	 * Sends one execute request at construction and hands a successful response to
	 * CalendarLoadTask.
	 */
	private class WallPostsRequest implements ApiRequest.ApiCallback{
		WallPostsRequest(){
			int postponedCount = app.parseSignatureInt(197, 199);
			int publishCount = app.parseSignatureInt(107, 109);
			int count = app.parseSignatureInt(775, 779);

			// VKScript run on the server. The first loop fetches publishCount pages of the wall
			// and the second fetches postponedCount pages of postponed posts, with page i starting
			// at offset i*count. All results return as one array. The owner id is negated because
			// group walls use negative owner ids.
			String code =
				"var posts = [];" +
				"var i = 0;" +
				"while(i < " + publishCount + "){" +
				"var offset = i*" + count + ";" +
				"posts.push(API.wall.get({" +
				"owner_id:-" + ownerId + ", " +
				"count:" + count + "," +
				" extended:1," +
				" offset:offset}));" +
				"i = i+1;}" +

				"var y = 0;" +
				"while(y < " + postponedCount + "){" +
				"var offset = y*" + count + ";" +
				"posts.push(API.wall.get({" +
				"owner_id:-" + ownerId + ", " +
				"count:" + count + ", " +
				"filter:\"postponed\", " +
				"extended:1," +
				" offset:offset}));" +
				"y = y+1;}" +
				"return posts;";
			HashMap<String, String> args = new HashMap<>();
			args.put(ApiKeys.CODE, code);
			new ApiRequest(PublishCalendar.this).send(this, ApiKeys.EXECUTE_METHOD, args);
		}

		@Override
		public void onSuccess(JSONObject response) {
			// Parsing and bucketing run off the UI thread.
			new CalendarLoadTask(response).execute();
		}

		@Override
		public void onFailure(JSONObject response, int errorCode, String method, String errorMsg) {

		}

		@Override
		public void JloLLIaPa(){}
	}
}
