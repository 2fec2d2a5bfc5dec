/*
 * Searches documents by the owner's current search-field text, asking for up to 100 results. It
 * shows the progress bar before sending, passes a successful reply to the owner's parseDocs, and
 * only hides the progress bar on error.
 */
package com.vk.vkgrabber;

import android.view.View;

import com.vk.api.ApiCallback;
import com.vk.api.ApiRequest;
import com.vk.api.docs.DocsSearch;

import java.util.HashMap;

import org.json.JSONObject;

final class DocSearchRequest implements ApiCallback {
    
    private VKGalleryDoc owner;
    
    DocSearchRequest(VKGalleryDoc owner) {
        this.owner = owner;
        this.owner.progressBar.setVisibility(View.VISIBLE);
        
        HashMap<String, String> params = new HashMap<>();
        params.put(DocsSearch.QUERY, this.owner.searchField.getText().toString());
        params.put(DocsSearch.COUNT, "100");
        new ApiRequest(owner).callWithListener(this, DocsSearch.METHOD, params);
    }
    
    @Override
    public final void onSuccess(JSONObject result) {
        owner.parseDocs(result);
    }
    
    @Override
    public final void onError(int code, String msg) {
        owner.progressBar.setVisibility(View.GONE);
    }
}
