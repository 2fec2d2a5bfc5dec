/*
 * Parses a search reply off the main thread and appends the posts to the activity's list.
 * doInBackground runs loadResults, which turns the reply's array of pages into at most 500 posts
 * via PostParser. onPostExecute drops the result if searchId has changed since construction;
 * otherwise it adds the posts and shows the list.
 */
package com.vk.vkgrabber;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.view.View;

import com.vk.api.ErrorLogger;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Обработка полученных результатов поиска.
 */
@SuppressLint("StaticFieldLeak")
final class SearchResultsTask extends AsyncTask {
    private Search search;
    private JSONObject response;
    private int id;

    SearchResultsTask(Search activity, JSONObject apiResponse) {
        search = activity;
        id = activity.searchId;
        response = apiResponse;
    }

    private ArrayList loadResults() {
        ArrayList results = new ArrayList<>();
        try {
            results.addAll(PostParser.parsePosts(response.getJSONArray("response")));
            // Extra items are removed from the end, keeping the first 500. On a JSONException, the
            // error is logged and an empty list is returned.
            while (results.size() > 500) {
                results.remove(results.size() - 1);
            }
        } catch (JSONException e) {
            ErrorLogger.logError(ErrorLogger.tagSp, e.toString(), "");
        }
        return results;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return loadResults();
    }

    @Override
    protected final void onPostExecute(Object result) {
        if (id != search.searchId) return;
        ArrayList listItems = (ArrayList) result;
        if (listItems.size() > 0) {
            search.results.addAll(listItems);
            search.resultsList.getAdapter().notifyItemInserted(search.results.size() - 1);
        }
        search.resultsList.setVisibility(View.VISIBLE);
        search.searchProgress.setVisibility(View.GONE);
    }
}
