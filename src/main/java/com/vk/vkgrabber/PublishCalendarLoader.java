/*
 * Turns the combined wall.get responses into per-day calendar data. doInBackground parses every
 * page with WallPostParser2 and then walks the days, matching posts to each day by year, month and
 * day. onPostExecute runs on the main thread, appends the cells and scrolls to today. postsByDate
 * is shared with the calendar and written from the background thread; its keys are the zero-based
 * month, an underscore and the two-digit day.
 */
package com.vk.vkgrabber;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds 49 day cells centred on today from the wall.get pages, and fills calendar.postsByDate in
 * the background; the cells are handed to calendar.dateItems in onPostExecute.
 */
@SuppressWarnings("all")@SuppressLint("StaticFieldLeak") final class PublishCalendarLoader extends AsyncTask {
    private PublishCalendar calendar;
    private JSONObject json;
    private ArrayList days = new ArrayList();

    PublishCalendarLoader(PublishCalendar calendar, JSONObject response) {
        super();
        this.calendar = calendar;
        this.json = response;
    }

    private Void groupPostsByDate() {
        // Парсинг
        ArrayList posts = new ArrayList();
        try {
            // Each element of response is one wall.get page. A JSONException stops parsing at that
            // page, and the posts gathered so far are still used.
            JSONArray array = this.json.getJSONArray("response");
            for (int i = 0; i < array.length(); i++)
                posts.addAll(WallPostParser2.parsePosts(array.getJSONObject(i)));
        } catch(JSONException ignored) {}

        // Наложить посты на даты (от +24 до -24 дней от сегодня)
        long step = -2073600000L;  // 24 дня
        for (int i = 0; i < 49; i++) {
            // Calendar.getInstance() is called again on each pass, so the base is the current time
            // at that moment, not a fixed start.
            long dateOfDay = Calendar.getInstance().getTimeInMillis() - step;
            Calendar calendarDate = Calendar.getInstance();
            calendarDate.setTimeInMillis(dateOfDay);
            int monthDate = calendarDate.get(Calendar.MONTH);
            int dayDate = calendarDate.get(Calendar.DAY_OF_MONTH);
            String day = String.format(Locale.US, "%02d", dayDate); // with zero
            // Keys look like "2_07" for 7 March, because Calendar.MONTH counts from 0. Existing
            // lists are reused rather than replaced.
            if(!calendar.postsByDate.containsKey(monthDate + "_" + day))
                calendar.postsByDate.put(monthDate + "_" + day, new ArrayList());

            // Наложить
            ArrayList dateCell = new ArrayList(); // тут скопятся посты для ячейки
            int countPublish = 0;
            int countPostponed = 0;
            for (int j = 0; j < posts.size(); j++) {

                // Дата поста
                @SuppressWarnings("unchecked")
                HashMap<String, Object> map = (HashMap<String, Object>) posts.get(j);
                // date holds Unix seconds as a string, and multiplying by 1000 gives the
                // milliseconds Calendar expects.
                long postedUnix = Long.valueOf((String)map.get("date")) * 1000;
                Calendar postedDate = Calendar.getInstance();
                postedDate.setTimeInMillis(postedUnix);
                int monthPost = postedDate.get(Calendar.MONTH);
                int dayPost = postedDate.get(Calendar.DAY_OF_MONTH);
                String dayForPost = String.format(Locale.US, "%02d", dayPost); // with zero

                // Наложить одинаковые даты
                if(calendarDate.get(Calendar.YEAR) == postedDate.get(Calendar.YEAR) &&
                        (monthDate + "_" + day).equals(monthPost + "_" + dayForPost)) {
                    // Postponed posts are appended and other posts are inserted at the front, so
                    // published posts come first, in the reverse of their input order.
                    if(map.get(WallPostParser.postType).equals(WallPostParser.postpone)) {
                        dateCell.add(map);
                        countPostponed++;
                    }
                    else {
                        dateCell.add(0, map);
                        countPublish++;
                    }
                }
            }

            // Заполнить дату
            HashMap dayItem = new HashMap();
            dayItem.put(PublishCalendar.calendarMonthNumKey, String.valueOf(monthDate));
            dayItem.put(PublishCalendar.calendarMonthTextKey, PublishCalendar.getMonthName(calendar, monthDate));
            dayItem.put(PublishCalendar.calendarDayKey, day);
            dayItem.put(PublishCalendar.calendarDayOfWeekKey, PublishCalendar.getDayOfWeekName(
                    calendar, calendarDate.get(Calendar.DAY_OF_WEEK)));

            dayItem.put(PublishCalendar.calendarCountPublishKey, String.valueOf(countPublish));
            dayItem.put(PublishCalendar.calendarCountPostponedKey, String.valueOf(countPostponed));
            days.add(dayItem);
            // Заполнить календарь постами
            ((ArrayList)calendar.postsByDate.get(monthDate + "_" + day)).addAll(dateCell);
            dateCell.clear();

            // set step
            step += 86400000;  // sutka
        }

        // The days were built from the latest date down, so reversing them gives ascending order
        // from 24 days ago to 24 days ahead, with today at index 24.
        Collections.reverse(days);
        return null;
    }

    @Override protected final Object doInBackground(Object[] args) {
        return groupPostsByDate();
    }

    @Override protected final void onPostExecute(Object o) {
        super.onPostExecute((Void) o);
        calendar.dateItems.addAll(days);
        calendar.scrollToToday();
    }
}
