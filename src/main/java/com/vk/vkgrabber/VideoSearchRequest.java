/*
 * Searches videos by the owner's search text with its chosen sort order, filters, HD and adult
 * flags, asking for up to 100 results, and passes a successful reply to
 * VKGalleryVideo.parseVideos.
 */
package com.vk.vkgrabber;

import android.view.View;

import com.vk.api.ApiCallback;
import com.vk.api.ApiRequest;
import com.vk.api.video.VideoSearch;

import java.util.HashMap;

import org.json.JSONObject;

final class VideoSearchRequest implements ApiCallback {
    
    private VKGalleryVideo owner;
    
    VideoSearchRequest(VKGalleryVideo owner) {
        this.owner = owner;
        // The filter holds at most one source and then at most one length. videoSource "2" with
        // videoLength "1" gives "youtube,short". A source alone keeps its trailing comma, as in
        // "mp4,", and other codes add nothing.
        String filter = "";
        if (this.owner.videoSource.equals("1")) {
            filter += "mp4,";
        }
        if (this.owner.videoSource.equals("2")) {
            filter += "youtube,";
        }
        if (this.owner.videoSource.equals("3")) {
            filter += "vimeo,";
        }
        if (this.owner.videoLength.equals("1")) {
            filter += "short";
        }
        if (this.owner.videoLength.equals("2")) {
            filter += "long";
        }
        this.owner.progressBar.setVisibility(View.VISIBLE);
        
        HashMap<String, String> params = new HashMap<>();
        params.put(VideoSearch.QUERY, this.owner.searchText.getText().toString());
        params.put(VideoSearch.SORT, this.owner.videoOrder);
        params.put(VideoSearch.FILTERS, filter);
        params.put(VideoSearch.HD, this.owner.videoHd);
        params.put(VideoSearch.ADULT, this.owner.videoAdult);
        params.put(VideoSearch.COUNT, "100");
        new ApiRequest(owner).callWithListener(this, VideoSearch.METHOD, params);
    }
    
    @Override
    public final void onSuccess(JSONObject result) {
        VKGalleryVideo.parseVideos(owner, result);
    }
    
    /**
     * Errors are ignored, and the progress bar stays shown.
     */
    @Override
    public final void onError(int code, String msg) {
    }
}
