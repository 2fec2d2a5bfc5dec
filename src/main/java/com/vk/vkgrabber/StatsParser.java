/*
 * Converts an array of community statistics objects into a list of maps, one per object, each
 * holding all eleven keys below. The six counters are copied as strings and left "" when absent,
 * and the five breakdown entries are stored as String maps. A JSONException ends the loop and logs
 * the input, and the maps built so far are returned.
 */
package com.vk.vkgrabber;

import com.vk.api.ErrorLogger;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StatsParser {
    /**
     * Only subscribed and unsubscribed are public, so only these two keys can be read through
     * constants by other classes; the rest must be looked up by their literal names.
     */
    public static String subscribed = "subscribed";
    public static String unsubscribed = "unsubscribed";
    private static String views = "views";
    private static String visitors = "visitors";
    private static String reach = "reach";
    private static String reachSubscribers = "reachSubscribers";
    private static String sex = "sex";
    private static String age = "age";
    private static String sexAge = "sexAge";
    private static String cities = "cities";
    private static String countries = "countries";

    public static ArrayList parseStats(JSONArray jArray) {
        ArrayList arrayList = new ArrayList();
        try {
            for (int s = 0; s < jArray.length(); s++) {
                JSONObject stats = jArray.getJSONObject(s);
                String weekViews = "", weekVisitors = "", weekReach = "", weekReachSubs = "", weekSubs = "", weekUnsubs = "";
                HashMap<String, String> sexData = new HashMap<>(), ageData = new HashMap<>(), sexAgeData = new HashMap<>(), cityData = new HashMap<>(), countryData = new HashMap<>();
                // getString returns a present value in text form, so numeric counts arrive as
                // strings such as "1500".
                if (stats.has("views")) weekViews = stats.getString("views");
                if (stats.has("visitors")) weekVisitors = stats.getString("visitors");
                if (stats.has("reach")) weekReach = stats.getString("reach");
                if (stats.has("reachSubscribers")) weekReachSubs = stats.getString("reachSubscribers");
                if (stats.has("subscribed")) weekSubs = stats.getString("subscribed");
                if (stats.has("unsubscribed")) weekUnsubs = stats.getString("unsubscribed");
                if (stats.has("sex")) sexData = new HashMap<>();
                if (stats.has("age")) ageData = new HashMap<>();
                // The JSON key here is sex_age, but the entry is stored under sexAge; the other
                // keys keep the same name on both sides.
                if (stats.has("sex_age")) sexAgeData = new HashMap<>();
                if (stats.has("cities")) cityData = new HashMap<>();
                if (stats.has("countries")) countryData = new HashMap<>();

                HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put(views, weekViews);
                hashMap.put(visitors, weekVisitors);
                hashMap.put(reach, weekReach);
                hashMap.put(reachSubscribers, weekReachSubs);
                hashMap.put(subscribed, weekSubs);
                hashMap.put(unsubscribed, weekUnsubs);
                hashMap.put(sex, sexData);
                hashMap.put(age, ageData);
                hashMap.put(sexAge, sexAgeData);
                hashMap.put(cities, cityData);
                hashMap.put(countries, countryData);

                arrayList.add(hashMap);
            }
        } catch (JSONException e) {
            ErrorLogger.logError(ErrorLogger.tagAlsg, e.toString(), jArray.toString());
        }
        return arrayList;
    }
}
