/*
 * Converts a JSON array of user objects into a list of string maps, in input order. id,
 * first_name, last_name and photo_50 are all required. The first JSONException is logged and stops
 * the loop, and the users read before it are returned.
 */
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

    public static ArrayList parseUsers(JSONArray response) {
        ArrayList users = new ArrayList();

        String id;
        String first_name;
        String last_name;
        String username;
        String photo;

        try {
            for (int i = 0; i < response.length(); i++) {

                JSONObject user = response.getJSONObject(i);

                id = user.getString("id");
                first_name = user.getString("first_name");
                last_name = user.getString("last_name");

                // For example, first_name "A" and last_name "B" give userName "A B"; both parts
                // are also stored separately.
                username = first_name + " " + last_name;

                photo = user.getString("photo_50");

                HashMap userData = new HashMap();

                userData.put(userId, id);
                userData.put(firstName, first_name);
                userData.put(lastName, last_name);
                userData.put(userName, username);
                userData.put(photo50, photo);

                // Every parsed user starts with approve set to "0".
                userData.put(approve, "0");
                users.add(userData);
            }

        } catch (JSONException e) {
            ErrorLogger.logError(ErrorLogger.tagAlug, e.toString(), response.toString());
        }
        return users;
    }
}
