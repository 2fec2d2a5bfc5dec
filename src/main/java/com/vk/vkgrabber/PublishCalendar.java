/*
 * Shows a publishing calendar for one group: a horizontal strip of date cells and, below it, the
 * posts of the selected date. The group id comes from the launching Intent, and the title is the
 * group name cached in shared preferences. PublishPostsLoader is started in onCreate with this
 * activity; dateItems holds one map per date cell keyed by the calendar constants, and postsByDate
 * maps a month_day key to that date's posts. scrollToToday, showPostsForDate and decrementCount
 * are public entry points that update the two lists, and the help icon is animated in onStart
 * until help has been opened once.
 */
package com.vk.vkgrabber;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vk.api.AccountPrefs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class PublishCalendar extends Activity implements View.OnClickListener {

    /**
     * Pixels per dp, read once in onCreate.
     */
    public float density;
    public String groupId;

    private RecyclerView dateRecycler;
    private RecyclerView postsRecycler;

    /**
     * Date cells shown by PublishCalendarAdapter; each entry is a HashMap keyed by the calendar
     * constants below, with counts stored as strings.
     */
    ArrayList dateItems = new ArrayList();
    /**
     * Post lists per date, keyed as month + "_" + two-digit day with a 0-based month, e.g. "2_05"
     * for 5 March.
     */
    HashMap postsByDate = new HashMap();

    public static String calendarMonthNumKey = "calendarMonthNum";
    public static String calendarMonthTextKey = "calendarMonthText";
    public static String calendarDayKey = "calendarDay";
    public static String calendarDayOfWeekKey = "calendarDayOfWeek";
    public static String calendarCountPublishKey = "calendarCountPublish";
    public static String calendarCountPostponedKey = "calendarCountPostponed";

    /**
     * Preference flag set once the help screen has been opened; onStart reads it to stop the help
     * icon animation.
     */
    private static String publishCalendarHelpKey = "publishCalendarHelp";

    // month index as in Calendar.MONTH (0 = January)
    static String getMonthName(PublishCalendar calendar, int month) {
        Resources resources = calendar.getResources();
        int monthRes;
        switch (month) {
            case 0:
                monthRes = R.string.tv_publishCalendarJanuary;
                break;
            case 1:
                monthRes = R.string.tv_publishCalendarFebruary;
                break;
            case 2:
                monthRes = R.string.tv_publishCalendarMarch;
                break;
            case 3:
                monthRes = R.string.tv_publishCalendarApril;
                break;
            case 4:
                monthRes = R.string.tv_publishCalendarMay;
                break;
            case 5:
                monthRes = R.string.tv_publishCalendarJune;
                break;
            case 6:
                monthRes = R.string.tv_publishCalendarJuly;
                break;
            case 7:
                monthRes = R.string.tv_publishCalendarAugust;
                break;
            case 8:
                monthRes = R.string.tv_publishCalendarSeptember;
                break;
            case 9:
                monthRes = R.string.tv_publishCalendarOctober;
                break;
            case 10:
                monthRes = R.string.tv_publishCalendarNovember;
                break;
            case 11:
                monthRes = R.string.tv_publishCalendarDecember;
                break;
            default:
                // Any index outside 0 to 11 yields the literal text "null" instead of throwing.
                return "null";
        }
        return resources.getString(monthRes);
    }

    // day index as in Calendar.DAY_OF_WEEK (1 = Sunday)
    static String getDayOfWeekName(PublishCalendar calendar, int dayOfWeek) {
        Resources resources = calendar.getResources();
        int dayRes;
        switch (dayOfWeek) {
            case 1:
                dayRes = R.string.tv_publishCalendarSunday;
                break;
            case 2:
                dayRes = R.string.tv_publishCalendarMonday;
                break;
            case 3:
                dayRes = R.string.tv_publishCalendarTuesday;
                break;
            case 4:
                dayRes = R.string.tv_publishCalendarWednesday;
                break;
            case 5:
                dayRes = R.string.tv_publishCalendarThursday;
                break;
            case 6:
                dayRes = R.string.tv_publishCalendarFriday;
                break;
            case 7:
                dayRes = R.string.tv_publishCalendarSaturday;
                break;
            default:
                // Any value outside 1 to 7 yields the literal text "null".
                return "null";
        }
        return resources.getString(dayRes);
    }

    public final void scrollToToday()
    {
        // Every date cell is rebound from dateItems before scrolling.
        dateRecycler.getAdapter().notifyDataSetChanged();

        // The scroll target is the fixed position 24; it is not computed from the date.
        dateRecycler.scrollToPosition(24);
        // The month is the unpadded, 0-based Calendar.MONTH and the day is zero-padded, which
        // gives the key format used by showPostsForDate; on 5 March the key is "2_05".
        showPostsForDate(String.valueOf(Calendar.getInstance().get(Calendar.MONTH)),
                String.format(Locale.US, "%02d", Calendar.getInstance().get(Calendar.DATE)));
    }

    public final void decrementCount(String type) {
        String newCount;
        // The selected cell, as tracked by the date adapter, is the one whose count changes.
        int curPosition = ((PublishCalendarAdapter) dateRecycler.getAdapter()).selectedPosition;

        // A WallPostParser.post type lowers the published count and any other type lowers the
        // postponed count; no floor is applied, so "0" becomes "-1".
        if (type.equals(WallPostParser.post)) {
            newCount = String.valueOf(Integer.parseInt((String) ((HashMap) dateItems.get(curPosition)).get(calendarCountPublishKey)) - 1);
            ((HashMap) dateItems.get(curPosition)).put(calendarCountPublishKey, newCount);
        }
        else {
            newCount = String.valueOf(Integer.parseInt((String) ((HashMap) dateItems.get(curPosition)).get(calendarCountPostponedKey)) - 1);
            ((HashMap) dateItems.get(curPosition)).put(calendarCountPostponedKey, newCount);
        }
        // Only the changed cell is rebound.
        dateRecycler.getAdapter().notifyItemChanged(curPosition);
    }

    public final void showPostsForDate(String monthNum, String day) {

        postsRecycler.setVisibility(View.VISIBLE);

        // A date with no entry yields null, which is passed to the adapter unchanged.
        ArrayList postsOfDate = (ArrayList) postsByDate.get(monthNum + "_" + day);
        postsRecycler.setAdapter(new PublishCalendarAdapter2(this, postsOfDate));
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.iv_publishCalendarBack:
                finish();
                break;

            case R.id.iv_publishCalendarHelp:

                startActivity(new Intent(this, Help.class).putExtra(Help.typeExtra, getResources().getString(R.string.helpTypePublishCalendar)));
                // Records that help was opened, so the next onStart stops the icon animation.
                getSharedPreferences(AccountPrefs.PREFS_NAME, MODE_PRIVATE).edit().putBoolean(publishCalendarHelpKey, true).apply();
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.publish_calendar);
        density = getResources().getDisplayMetrics().density;

        // Null when the launching Intent lacks the extra; the preference key then becomes
        // "groupName_null".
        groupId = getIntent().getStringExtra(GroupsAdminFragment.groupIdKey);

        ((ProgressBar) findViewById(R.id.pb_publishCalendar)).getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorCapri), PorterDuff.Mode.SRC_ATOP);
        SharedPreferences prefs = getSharedPreferences(AccountPrefs.PREFS_NAME, MODE_PRIVATE);
        // Falls back to the text "null" when no name is cached for this group.
        String groupName = prefs.getString("groupName_" + groupId, "null");
        ((TextView) findViewById(R.id.tv_publishCalendarTitle)).setText(groupName);

        dateRecycler = findViewById(R.id.rv_publishCalendarDate);
        postsRecycler = findViewById(R.id.rv_publishCalendarPosts);
        dateRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        dateRecycler.setAdapter(new PublishCalendarAdapter(this, dateItems));
        postsRecycler.setLayoutManager(new LinearLayoutManager(this));
        ArrayList posts = new ArrayList();
        // The posts list starts with an empty adapter until a date is shown.
        postsRecycler.setAdapter(new PublishCalendarAdapter2(this, posts));

        findViewById(R.id.iv_publishCalendarBack).setOnClickListener(this);
        findViewById(R.id.iv_publishCalendarHelp).setOnClickListener(this);

        // The loader receives this activity; the instance itself is not kept.
        new PublishPostsLoader(this);

        HelpDialog.show(this, "publishCalendar", true);
    }

    @Override
    protected void onStart()

    {
        super.onStart();

        // Checked on every start, so the animation also stops after returning from the help screen
        // opened through onClick.
        boolean isHelpShown = getSharedPreferences(AccountPrefs.PREFS_NAME, MODE_PRIVATE).getBoolean(publishCalendarHelpKey, false);
        if(isHelpShown)
        {

            findViewById(R.id.iv_publishCalendarHelp).clearAnimation();
        }
        else
        {
            findViewById(R.id.iv_publishCalendarHelp).setAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_help));
        }
    }
}
