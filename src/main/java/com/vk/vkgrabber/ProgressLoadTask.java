/*
 * Handles one page of wall posts during a grab. It parses the reply into GrabState.posts in the
 * background and shows an estimated percentage. Then it either schedules the next page through a
 * one-second RetryTimer or, once requestCount times 3 reaches maxRequests, starts FilterTask. With
 * the default maxRequests of 4 that means two pages: 3 is below 4, but 6 is not.
 */
package com.vk.vkgrabber;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.vk.api.ErrorLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("StaticFieldLeak")
final class ProgressLoadTask extends AsyncTask {
    private int progress;
    private GrabState state;
    private JSONObject response;

    ProgressLoadTask(GrabState state, JSONObject response) {
        super();
        this.state = state;
        this.response = response;
    }

    private ArrayList parseResponse() {
        ArrayList list = new ArrayList();

        try {
            /** получение элементов записи из запроса */
            HashMap<String, ArrayList<HashMap<String, Object>>> posts = new HashMap<>(WallPostParser.parseWallPosts(response.getJSONArray("response")));

            for (String key : posts.keySet()) {
                // Posts from every group go straight into the shared state.posts, so the returned
                // list stays empty.
                state.posts.addAll(posts.get(key));
            }
        } catch (JSONException e) {
            ErrorLogger.logError(ErrorLogger.tagAlwg, e.toString(), "");
        }

        return list;
    }

    private void updateProgress() {
        // Values above 99 show as 95, so the bar does not look finished before filtering; page 2
        // of 4 computes 150 and shows 95.
        state.owner.filterProgressBar.setProgress(progress > 99? 95:progress);
        state.owner.filterProgressText.setText(((progress > 99? 95:progress)) + "%");
    }

    protected final Object doInBackground(Object[] params) {
        return parseResponse();
    }

    protected final void onPostExecute(Object object) {
        ArrayList<HashMap<String, Object>> posts = (ArrayList) object;
        state.posts.addAll(posts);

        if (state.requestCount * 3 >= state.maxRequests) {
            state.owner.filterProgressBar.setProgress(99);
            state.owner.filterProgressText.setText("99%");

            new FilterTask(state, (byte) 0).execute();
        } else {
            progress += new Random().nextInt(7) + 3;
            updateProgress();
            new RetryTimer(state, 1000, 1000).start();
        }
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        state.requestCount++;
        // This page is counted before computing, so page 1 of 4 gives 3*100/4 = 75. A maxRequests
        // of 0 or less shows a random 30 to 49.
        progress = state.maxRequests > 0 ? (state.requestCount * 3 * 100) / state.maxRequests : new Random().nextInt(20) + 30;
        updateProgress();
    }
}
