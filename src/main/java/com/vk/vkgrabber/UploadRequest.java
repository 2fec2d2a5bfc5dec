package com.vk.vkgrabber;

import android.content.Context;
import android.view.View;

import com.vk.api.AccountPrefs;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Uploads the zipped logs that the support form wrote (the account's .vkg file) to the docs upload
 * URL, then has the upload saved as a doc.
 */
final class UploadRequest implements ItemsCallback {
    private Context context;
    private View    anchorView;
    private String  message;

    UploadRequest(Context context, View anchorView, String message, String uploadUrl) {
        this.context = context;
        this.anchorView = anchorView;
        this.message = message;

        HashMap<String, String> upload = new HashMap<>();
        upload.put(UrlFetcher.urlKey, uploadUrl);
        upload.put(UrlFetcher.dirKey, VKGrabber.appDirPath + VKGrabber.lgCacheDir + AccountPrefs.getAccountId(context) + ".vkg");
        upload.put(UrlFetcher.keyKey, "file");
        upload.put(UrlFetcher.typeKey, "");
        ArrayList uploads = new ArrayList();
        uploads.add(upload);
        new UrlFetcher(this, uploads);
    }

    @Override
    public final void onItemsLoaded(ArrayList<JSONObject> result) {
        // A reply that was not JSON leaves no result; the message then goes without the logs.
        if (result.isEmpty()) {
            new LogoutHandler(context, anchorView, message, "");
        } else {
            new DocAttachRequest(context, anchorView, message, result.get(0));
        }
    }
}
