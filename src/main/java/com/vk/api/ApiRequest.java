/*
 * Turns a parameter map into a URL-encoded POST body, adds the API version and access token, and
 * starts an ApiTask for the named method on the shared thread pool. The task reads this object's
 * listener and context only when the reply arrives. A later callWithListener on the same instance
 * therefore redirects the replies of calls still pending. callAsync sets no listener, so on a
 * fresh instance its replies reach no one.
 */
package com.vk.api;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Set;

public final class ApiRequest {
    public static String ACCESS_TOKEN_PARAM = "access_token";
    private static String VERSION_PARAM = "v";
    private static String API_VERSION = "5.67";
    ApiCallback listener;
    Context context;

    public ApiRequest(Context context) {
        this.context = context;
    }

    // Encodes the parameters, adding the API version and the current access token unless given.
    private String buildQuery(HashMap params) {
        String query = "";
        try {
            for (String key : (Set<String>) params.keySet()) {
                // Each pair ends with '&': {count: "10"} gives "count=10&v=5.67&access_token="
                // plus the token, which comes last; key order follows HashMap iteration.
                query = query + String.format("%s=%s", URLEncoder.encode(key, "UTF-8"), URLEncoder.encode((String) params.get(key), "UTF-8")) + "&";
            }
            query = new StringBuilder().append(query).append(String.format("%s=%s", URLEncoder.encode(VERSION_PARAM, "UTF-8"), URLEncoder.encode(params.containsKey(VERSION_PARAM) ? (String) params.get(VERSION_PARAM) : API_VERSION, "UTF-8"))).append("&").toString();
            // No current account (its token dropped after VK refused it): an empty token, which VK answers with error 5.
            String currentToken = AccountPrefs.getCurrentAccessToken(this.context) == null ? "" : AccountPrefs.getCurrentAccessToken(this.context);
            query = new StringBuilder().append(query).append(String.format("%s=%s", URLEncoder.encode(ACCESS_TOKEN_PARAM, "UTF-8"), URLEncoder.encode(params.containsKey(ACCESS_TOKEN_PARAM) ? (String) params.get(ACCESS_TOKEN_PARAM) : currentToken, "UTF-8"))).toString();
        } catch (IOException ex) {
            // On an encoding error the part of the query built so far is returned.
            ErrorLogger.logError(ErrorLogger.tagVka, ex.toString(), "");
        }
        return query;
    }

    public final void callWithListener(ApiCallback listener, String method, HashMap params) {
        this.listener = listener;
        ApiTask apiTask = new ApiTask(this, method, buildQuery(params));
        apiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public final void callAsync(String method, HashMap params) {
        ApiTask apiTask = new ApiTask(this, method, buildQuery(params));
        apiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
}
