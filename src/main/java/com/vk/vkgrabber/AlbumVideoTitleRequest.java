/*
 * Looks up a video album's title from the link typed in the scheduler dialog. The constructor
 * derives owner and album ids from the link and, if both are non-empty, shows the progress bar and
 * calls video.getAlbumById with itself as the callback. onSuccess writes the title into the name
 * view. A bad link, an API error or a reply without a title all end in
 * VideoAlbumErrorHelper.showError.
 */
package com.vk.vkgrabber;

import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vk.api.ApiCallback;
import com.vk.api.ApiRequest;
import com.vk.api.video.VideoGetAlbumById;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Полуение названия альбома по его ссылке.
 */
final class AlbumVideoTitleRequest implements ApiCallback {
    private SchedulerTask task;
    private View rootView;
    private TextInputLayout tilLayout;
    private ProgressBar progressBar;
    private LinearLayout listLayout;

    AlbumVideoTitleRequest(SchedulerTask task,
                           View rootView) {

        this.task = task;
        this.rootView = rootView;
        this.tilLayout = rootView.findViewById(R.id.til_schedulerTaskDialogSelectAlbumVideo);
        progressBar = rootView.findViewById(R.id.pb_schedulerTaskDialogSelectAlbumVideo);
        listLayout = rootView.findViewById(R.id.ll_schedulerTaskDialogSelectAlbumVideo);

        String ids = tilLayout.getEditText().getText().toString();

        // As a worked case, text ending in /videos-123?section=album_45 leaves
        // -123?section=album_45 here. Cutting off the query gives owner -123, and cutting
        // everything through album_ gives album 45.
        ids = ids.replaceAll(".+videos", "");

        String ownerId = ids.replaceAll("\\?.*", "");

        String albumId = ids.replaceAll(".+album_", "");

        if (ownerId.isEmpty() || albumId.isEmpty()) {
            VideoAlbumErrorHelper.showError(task, tilLayout, progressBar, listLayout);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            listLayout.setVisibility(View.GONE);
            tilLayout.setError("");
            HashMap<String, String> params = new HashMap<>();
            params.put(VideoGetAlbumById.OWNER_ID, ownerId);
            params.put(VideoGetAlbumById.ALBUM_ID, albumId);
            new ApiRequest(task).callWithListener(this, VideoGetAlbumById.METHOD, params);
        }

    }

    @Override
    public final void onError(int errorCode, String errorMsg) {
        VideoAlbumErrorHelper.showError(task, tilLayout, progressBar, listLayout);
    }

    @Override
    public final void onSuccess(JSONObject response) {
        progressBar.setVisibility(View.GONE);
        listLayout.setVisibility(View.VISIBLE);
        TextView tv;
        tv = rootView.findViewById(R.id.tv_schedulerTaskDialogSelectAlbumVideoName);
        try {
            // Unlike the photo lookup, the title is read directly from the response object rather
            // than from an items array.
            JSONObject resp = response.getJSONObject("response");
            String albumName = resp.getString("title");
            tv.setText(albumName);
        } catch (JSONException e) {
            VideoAlbumErrorHelper.showError(task, tilLayout, progressBar, listLayout);
        }
    }
}
