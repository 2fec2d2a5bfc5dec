/*
 * Converts a JSON array of group objects into a list of string maps, one per group in input order.
 * id and name are required. Other fields default to "", except verified, which defaults to "0".
 * The cover becomes a single URL picked from the cover images. Parsing stops at the first
 * JSONException, which is logged, and the groups read before it are returned.
 */
package com.vk.vkgrabber;

import com.vk.api.ErrorLogger;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The key constants each hold a string equal to their own name; only the public ones can be used
 * by other classes to read values back.
 */
public final class GroupParser {

    public static String membersCount = "membersCount";
    public static String subscribed = "subscribed";
    public static String unsubscribed = "unsubscribed";
    private static String screenName = "screenName";
    private static String isClosed = "isClosed";
    private static String type = "type";
    private static String activity = "activity";
    private static String status = "status";
    private static String photo200 = "photo200";
    private static String cover = "cover";
    public static String groupName = "groupName";
    private static String verified = "verified";
    private static String mainSection = "mainSection";
    public static String groupId = "groupId";
    public static String photo50 = "photo50";
    public static String photo100 = "photo100";

    /**
     * The loop locals are reassigned for every group before use, so no value carries over from one
     * group to the next.
     */
    public static ArrayList parseGroups(JSONArray response) {
        ArrayList groups_list = new ArrayList();

        String id;
        String name;
        String screen_name;
        String is_closed;
        String type_;
        String members_count;
        String activity_;
        String status_;
        String photo_50;
        String photo_100;
        String photo_200;
        String cover_url;
        String verified_;

        try {
            for (int i = 0; i < response.length(); i++) {

                JSONObject group = response.getJSONObject(i);

                id = group.getString("id");
                name = group.getString("name");

                if (group.has("screen_name")) {
                    screen_name = group.getString("screen_name");
                } else {
                    screen_name = "";
                }

                if (group.has("is_closed")) {
                    is_closed = group.getString("is_closed");
                } else {
                    is_closed = "";
                }

                if (group.has("type")) {
                    type_ = group.getString("type");
                } else {
                    type_ = "";
                }

                if (group.has("members_count")) {
                    members_count = group.getString("members_count");
                } else {
                    members_count = "";
                }

                if (group.has("activity")) {
                    activity_ = group.getString("activity");
                } else {
                    activity_ = "";
                }

                if (group.has("status")) {
                    status_ = group.getString("status");
                } else {
                    status_ = "";
                }

                if (group.has("photo_50")) {
                    photo_50 = group.getString("photo_50");
                } else {
                    photo_50 = "";
                }

                if (group.has("photo_100")) {
                    photo_100 = group.getString("photo_100");
                } else {
                    photo_100 = "";
                }

                if (group.has("photo_200")) {
                    photo_200 = group.getString("photo_200");
                } else {
                    photo_200 = "";
                }

                // cover_url stays "" unless cover.enabled is "1" and some image qualifies. A cover
                // object without enabled throws and ends the loop for all remaining groups.
                if (group.has("cover")) {
                    JSONObject cover = group.getJSONObject("cover");
                    if (cover.getString("enabled").equals("1")) {
                        JSONArray cover_array = cover.getJSONArray("images");
                        cover_url = "";
                        // first cover image with a height in [200, 400)
                        for (int j = 0; j < cover_array.length(); j++) {
                            JSONObject image = cover_array.getJSONObject(j);
                            // With heights 100, 240 and 300, the 240 image wins. With only 100 and
                            // 400, none qualifies and cover_url stays "". Images without a height
                            // are skipped.
                            if (image.has("height")) {
                                int height = image.getInt("height");
                                if (height >= 200 && height < 400) {
                                    cover_url = image.getString("url");
                                    break;

                                }
                            }
                        }
                    } else {
                        cover_url = "";
                    }
                } else {
                    cover_url = "";
                }

                if (group.has("verified")) {
                    verified_ = group.getString("verified");
                } else {
                    verified_ = "0";
                }

                // A new map is added only after every field of this group has been read, so a
                // failing group never appears half filled.
                HashMap groups_str = new HashMap();

                groups_str.put(groupId, id);
                groups_str.put(groupName, name);
                groups_str.put(screenName, screen_name);
                groups_str.put(isClosed, is_closed);
                groups_str.put(type, type_);
                groups_str.put(membersCount, members_count);
                groups_str.put(activity, activity_);
                groups_str.put(status, status_);
                groups_str.put(photo50, photo_50);
                groups_str.put(photo100, photo_100);
                groups_str.put(photo200, photo_200);
                groups_str.put(cover, cover_url);
                groups_str.put(verified, verified_);

                // mainSection is "0" for every parsed group.
                groups_str.put(mainSection, "0");
                groups_list.add(groups_str);
            }

        } catch (JSONException e) {
            // Uses tagAlgg, not the tag used by the attachment parser.
            ErrorLogger.logError(ErrorLogger.tagAlgg, e.toString(), response.toString());
        }
        return groups_list;
    }
}
