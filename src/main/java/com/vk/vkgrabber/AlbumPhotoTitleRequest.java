/*
 * Looks up a photo album's title from the link in the scheduler dialog and shows it. The
 * constructor splits the link into owner and album ids, shows the progress bar and sends
 * photos.getAlbums with itself as the callback. onSuccess fills the title view from the first
 * returned album. An unusable link, onError and a malformed reply all go to
 * AlbumErrorHelper.showAlbumPhotoError.
 */
package com.vk.vkgrabber;

import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vk.api.ApiCallback;
import com.vk.api.ApiRequest;
import com.vk.api.photos.PhotosGetAlbums;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Полуение названия альбома по его ссылке.
 */
final class AlbumPhotoTitleRequest implements ApiCallback {
    private SchedulerTask task;
    private View rootView;
    private TextInputLayout tilLayout;
    private ProgressBar progressBar;
    private LinearLayout listLayout;

    AlbumPhotoTitleRequest(SchedulerTask task,
                           View rootView) {

        this.task = task;
        this.rootView = rootView;
        this.tilLayout = rootView.findViewById(R.id.til_schedulerTaskDialogSelectAlbumPhoto);
        progressBar = rootView.findViewById(R.id.pb_schedulerTaskDialogSelectAlbumPhoto);
        listLayout = rootView.findViewById(R.id.ll_schedulerTaskDialogSelectAlbumPhoto);

        String ids = tilLayout.getEditText().getText().toString();
        // The greedy .+ drops everything up to and including the last "album". Text ending in
        // /album-123_456 leaves -123_456. Removing _456 then gives owner -123, and removing -123_
        // gives album 456. An empty field leaves both ids empty and takes the error branch.
        ids = ids.replaceAll(".+album", "");
        String ownerId = ids.replaceAll("_\\d+", "");
        String albumId = ids.replaceAll("-?\\d+_", "");

        if (ownerId.isEmpty() || albumId.isEmpty()) {
            AlbumErrorHelper.showAlbumPhotoError(task, tilLayout, progressBar, listLayout);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            listLayout.setVisibility(View.GONE);
            tilLayout.setError("");
            HashMap<String, String> params = new HashMap<>();
            params.put(PhotosGetAlbums.OWNER_ID, ownerId);
            params.put(PhotosGetAlbums.ALBUM_IDS, albumId);
            new ApiRequest(task).callWithListener(this, PhotosGetAlbums.METHOD, params);
        }

    }

    @Override
    public final void onError(int errorCode, String errorMsg) {
        AlbumErrorHelper.showAlbumPhotoError(task, tilLayout, progressBar, listLayout);
    }

    @Override
    public final void onSuccess(JSONObject response) {
        // The list is made visible before parsing, and the error helper runs after that if parsing
        // throws. An empty items array also ends in the error helper, because getJSONObject(0)
        // throws a JSONException.
        progressBar.setVisibility(View.GONE);
        listLayout.setVisibility(View.VISIBLE);
        TextView tv;
        tv = rootView.findViewById(R.id.tv_schedulerTaskDialogSelectAlbumPhotoName);
        try {
            JSONObject resp = response.getJSONObject("response");
            resp = resp.getJSONArray("items").getJSONObject(0);
            String albumName = resp.getString("title");
            tv.setText(albumName);
        } catch (JSONException e) {
            AlbumErrorHelper.showAlbumPhotoError(task, tilLayout, progressBar, listLayout);
        }
    }
}
