/*
 * Loads up to 100 documents of the signed-in account for the document gallery screen. The
 * constructor shows the owner's progress bar and sends the request at once. A successful reply
 * goes to the owner's parseDocs, and an error only hides the progress bar again.
 */
package com.vk.vkgrabber;

import android.view.View;

import com.vk.api.AccountPrefs;
import com.vk.api.ApiCallback;
import com.vk.api.ApiRequest;
import com.vk.api.docs.DocsGet;

import java.util.HashMap;

import org.json.JSONObject;

final class DocListRequest implements ApiCallback {
    
    private VKGalleryDoc owner;
    
    DocListRequest(VKGalleryDoc owner) {
        this.owner = owner;
        this.owner.progressBar.setVisibility(View.VISIBLE);
        
        HashMap<String, String> params = new HashMap<>();
        params.put(DocsGet.OWNER_ID, AccountPrefs.getAccountId(owner));
        params.put(DocsGet.COUNT, "100");
        new ApiRequest(owner).callWithListener(this, DocsGet.METHOD, params);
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
