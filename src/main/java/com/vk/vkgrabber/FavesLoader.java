package com.vk.vkgrabber;

import android.view.View;
import android.widget.TextView;

import com.vk.api.ApiCallback;
import com.vk.api.ApiRequest;
import com.vk.api.ErrorLogger;
import com.vk.api.execute.Execute;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the user's faved posts (up to 300) into the Faves list; creating it starts the request.
 */
final class FavesLoader implements ApiCallback {
    private Faves faves;

    FavesLoader(Faves faves) {
        this.faves = faves;
        // Clears the old items and hides the list before the request, so a reload never shows
        // stale or duplicate entries.
        faves.faves.clear();
        faves.favesList.getAdapter().notifyDataSetChanged();
        faves.favesList.setVisibility(View.GONE);

        HashMap<String, String> params = new HashMap<>();
        // Three fave.getPosts calls with offsets 0, 100 and 200 fetch up to 300 posts in one
        // execute request. Each call's result becomes one element of the returned array.
        params.put(Execute.CODE, "var faves = [];var i = 0;while(i < 3){faves.push(API.fave.getPosts({offset:i*100, count:100, extended:1}));i = i+1;}return faves;");
        new ApiRequest(faves).callWithListener(this, Execute.METHOD, params);
    }

    @Override
    public final void onSuccess(JSONObject response) {
        try {
            // With an empty response array the list stays hidden and no error text is shown.
            if (response.getJSONArray("response").length() > 0) {
                JSONArray jsonResArray = response.getJSONArray("response");

                // Each element is one page of up to 100 posts; they are added in page order.
                faves.faves.addAll(PostParser.parsePosts(jsonResArray));
                faves.favesList.setVisibility(View.VISIBLE);
                faves.favesList.getAdapter().notifyDataSetChanged();
            }
        } catch (JSONException e) {
            faves.favesList.setVisibility(View.GONE);
            ((TextView) faves.findViewById(R.id.tv_favesPreviewText)).setText("Error: " + e.toString());
            ErrorLogger.logError(ErrorLogger.tagFl, e.toString(), response.toString());
        }
    }

    @Override
    public final void onError(int errorCode, String errorMessage) {
        ((TextView) faves.findViewById(R.id.tv_favesPreviewText)).setText("Error: " + errorMessage);
    }
}
