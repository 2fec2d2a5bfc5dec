/*
 * Turns one execute response of group walls into new feed items off the main thread and appends
 * them to the Sources list; GroupWallCallback starts it when the reply is not empty. The parsed
 * posts are merged using the postIds and postsById state of Sources, then filtered by text.
 * onPostExecute updates the adapter and always ends with onFilterFinished.
 */
package com.vk.vkgrabber;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.vk.api.ErrorLogger;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("StaticFieldLeak")
final class PostsLoadTask extends AsyncTask {
    private Sources sources;
    private JSONObject response;

    PostsLoadTask(Sources sources, JSONObject response) {
        super();
        this.sources = sources;
        this.response = response;
    }

    private ArrayList parseResponse() {
        ArrayList list = new ArrayList<>();

        try {
            /** получение элементов записи из запроса */
            HashMap<String, ArrayList<HashMap<String, Object>>> posts = new HashMap<>(WallPostParser.parseWallPosts(response.getJSONArray("response")));

            /** Добавить в список показываемых постов */
            list = android.support.a.a.a(sources.postIds, sources.postsById, posts);
            sources.filterByText(list);
        } catch (JSONException e) {
            // On malformed JSON the error is logged and an empty list is returned, so nothing is
            // added.
            ErrorLogger.logError(ErrorLogger.tagAlwg, e.toString(), "");
        }

        return list;
    }

    protected final Object doInBackground(Object[] args) {
        return parseResponse();
    }

    protected final void onPostExecute(Object object) {
        ArrayList<HashMap<String, Object>> list = (ArrayList) object;

        if (list.size() > 0) {
            int newItemPosition = sources.items.size();

            sources.items.addAll(list);
            // Notifies only the appended range: 20 existing items plus 10 new ones inserts
            // positions 20 to 29.
            sources.sourcesList.getAdapter().notifyItemRangeInserted(newItemPosition, list.size());
        }

        sources.onFilterFinished();
    }
}
