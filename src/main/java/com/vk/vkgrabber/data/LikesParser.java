package com.vk.vkgrabber.data;

import com.vk.api.ErrorLogger;
import com.vk.vkgrabber.UserParser2;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the users of a likes.getList answer (extended) with the profile parser's keys.
 */
public final class LikesParser {
    public static ArrayList parse(JSONObject response) {
        try {
            return UserParser2.parseUsers(response.getJSONObject("response").getJSONArray("items"));
        } catch (JSONException e) {
            ErrorLogger.logError(ErrorLogger.tagAlug, e.toString(), response.toString());
            return new ArrayList();
        }
    }
}
