/*
 * Sends a newsfeed search for the search field's text as one execute call and routes the reply to
 * SearchResultsTask. The id captured at construction is compared with search.searchId in both
 * callbacks. A reply that arrives after a newer search or a clear is therefore dropped.
 */
package com.vk.vkgrabber;

import android.view.View;

import com.vk.api.ApiCallback;
import com.vk.api.ApiRequest;
import com.vk.api.ErrorLogger;
import com.vk.api.execute.Execute;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Запрос постов по отправленному запросу.
 */
final class SearchRequest implements ApiCallback {
    private Search search;
    private int id;

    SearchRequest(Search activity) {
        search = activity;
        id = activity.searchId;
        activity.resultsList.setVisibility(View.GONE);
        activity.searchProgress.setVisibility(View.VISIBLE);

        // экранирование текста запроса внутри строкового литерала кода
        String q = activity.searchField.getText().toString().replace("\\", "\\\\").replace("\"", "\\\"");
        // The script calls newsfeed.search twice with count 200 and offsets 0 and 200. It returns
        // an array of two pages, so at most 400 posts come back.
        String code = "var q = \"" + q + "\";" +
                      "var posts = [];" +
                      "var i = 0;" +
                      "while(i < 2){" +
                      "posts.push(API.newsfeed.search({" +
                      "q:q, " +
                      "extended:1, " +
                      "count:200, " +
                      "offset:i*200" +
                      "}));" +
                      "i = i+1;" +
                      "}" +
                      "return posts;";
        HashMap<String, String> params = new HashMap<>();
        params.put(Execute.CODE, code);
        params.put("v", "5.4");
        new ApiRequest(activity).callWithListener(this, Execute.METHOD, params);
    }

    /**
     * Errors hide the progress bar and are logged.
     */
    @Override
    public final void onError(int errorCode, String errorMsg) {
        // A stale reply must not hide the list or progress bar that a newer search now controls.
        if (id != search.searchId) return;
        search.resultsList.setVisibility(View.GONE);
        search.searchProgress.setVisibility(View.GONE);
        ErrorLogger.logError(ErrorLogger.tagSp, errorMsg, String.valueOf(errorCode));
    }

    @Override
    public final void onSuccess(JSONObject response) {
        if (id != search.searchId) return;
        try {
            // An empty array starts no results task.
            if (response.getJSONArray("response").length() > 0) {
                new SearchResultsTask(search, response).execute();
            }
        } catch (JSONException e) {
            search.resultsList.setVisibility(View.GONE);
            search.searchProgress.setVisibility(View.GONE);
            ErrorLogger.logError(ErrorLogger.tagSp, e.toString(), response.toString());
        }
    }
}
