package com.vk.vkgrabber;

import com.vk.api.ErrorLogger;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UserParser {

    public static String userId = "userId";
    public static String userName = "userName";
    private static String firstName = "firstName";
    public static String photo50 = "photo50";
    public static String approve = "approve";
    private static String lastName = "lastName";

    /**
     * Maps each user to a string map, in response order. id, first_name, last_name and photo_50
     * are all required. One missing field logs and returns only the users parsed before it.
     */
    public static ArrayList parseUsers(JSONArray response) {
        ArrayList friends_list = new ArrayList();

        String id;
        String first_name;
        String last_name;
        String username;
        String photo3;

        try {
            for (int i = 0; i < response.length(); i++) {

                JSONObject group = response.getJSONObject(i);

                id = group.getString("id");
                first_name = group.getString("first_name");
                last_name = group.getString("last_name");

                // Joined with a single space. For example, "Ann" and "Lee" give "Ann Lee", and an
                // empty last name leaves a trailing space.
                username = first_name + " " + last_name;

                photo3 = group.getString("photo_50");

                HashMap friends_str = new HashMap();

                friends_str.put(userId, id);
                friends_str.put(firstName, first_name);
                friends_str.put(lastName, last_name);
                friends_str.put(userName, username);
                friends_str.put(photo50, photo3);

                // Every parsed user starts with approve set to "0".
                friends_str.put(approve, "0");
                friends_list.add(friends_str);
            }

        } catch (JSONException e) {
            ErrorLogger.logError(ErrorLogger.tagAlug, e.toString(), response.toString());
        }
        return friends_list;
    }
}
