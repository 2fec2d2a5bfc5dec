/*
 * Loads up to 100 videos of the signed-in account. The constructor shows the progress bar and
 * sends the request, and a successful reply goes to VKGalleryVideo.parseVideos. Errors are
 * ignored, so this class does not hide the progress bar after one.
 */
package com.vk.vkgrabber;

import android.view.View;

import com.vk.api.AccountPrefs;
import com.vk.api.ApiCallback;
import com.vk.api.ApiRequest;
import com.vk.api.video.VideoGet;

import java.util.HashMap;

import org.json.JSONObject;

final class VideoListRequest implements ApiCallback {
    
    private VKGalleryVideo owner;
    
    VideoListRequest(VKGalleryVideo owner) {
        this.owner = owner;
        this.owner.progressBar.setVisibility(View.VISIBLE);
        
        HashMap<String, String> params = new HashMap<>();
        params.put(VideoGet.OWNER_ID, AccountPrefs.getAccountId(owner));
        params.put(VideoGet.COUNT, "100");
        new ApiRequest(owner).callWithListener(this, VideoGet.METHOD, params);
    }
    
    @Override
    public final void onSuccess(JSONObject result) {
        VKGalleryVideo.parseVideos(owner, result);
    }
    
    @Override
    public final void onError(int code, String msg) {
    }
}
