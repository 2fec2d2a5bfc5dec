/*
 * Third step of the wall photo chain: turns the upload results into one execute script that calls
 * photos.saveWallPhoto for each photo and sends it with the current account's token. It then turns
 * the saved photos into attachment ids for owner.activity.prepareSend. Because the script goes
 * through execute, all photos are saved in a single API request.
 */
package com.vk.vkgrabber;

import android.widget.Toast;

import com.vk.api.AccountPrefs;
import com.vk.api.ErrorLogger;
import com.vk.api.ApiRequest;
import com.vk.api.ApiCallback;
import com.vk.api.execute.Execute;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SaveWallPhotoCallback implements ApiCallback {

    private WallPhotoTask owner;

    SaveWallPhotoCallback(WallPhotoTask task, ArrayList uploadData) {
        owner = task;
        // Скрипт для execute: сохраняет все загруженные фото одним запросом
        String code = "var photo = [];";
        for (int i = 0; i < uploadData.size(); i++) {
            try {
                // A result without photo, server or hash throws before anything is added, so that
                // photo is logged and left out of the script.
                JSONObject pic = (JSONObject) uploadData.get(i);
                code += "photo.push( API.photos.saveWallPhoto({"
                        + "group_id:" + owner.groupId + ", "
                        + "photo:\"" + pic.getString("photo").replaceAll("\"", "\\\\\"") + "\", "
                        + "server:\"" + pic.getString("server") + "\", "
                        + "hash:\"" + pic.getString("hash") + "\"}) );";
            } catch (JSONException e) {
                ErrorLogger.logError(ErrorLogger.tagPau, e.toString(), uploadData.toString());
            }
        }
        code += "return photo;";
        HashMap vars = new HashMap<>();
        vars.put(Execute.CODE, code);
        vars.put(ApiRequest.ACCESS_TOKEN_PARAM, AccountPrefs.getAccessTokenFor(owner.activity, AccountPrefs.getAccountId(owner.activity)));
        ApiRequest vkapi = new ApiRequest(owner.activity);
        vkapi.callWithListener(this, Execute.METHOD, vars);
    }

    @Override
    public void onError(int code, String message) {
        ErrorLogger.logError(ErrorLogger.tagPau, code + " " + message, Execute.METHOD);
        Toast.makeText(owner.activity, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onSuccess(JSONObject serverResponse) {
        ArrayList attachments = new ArrayList();
        try {
            JSONArray res = serverResponse.getJSONArray("response");
            for (int i = 0; i < res.length(); i++) {
                // Each response element is the array returned by one saveWallPhoto call, and its
                // first object gives the id; owner_id -5 and id 42 become "photo-5_42".
                attachments.add("photo" + res.getJSONArray(i).getJSONObject(0).getString("owner_id")
                        + "_" + res.getJSONArray(i).getJSONObject(0).getString("id"));
            }
        } catch (JSONException e) {
            // A parse failure ends the loop but keeps the ids already collected.
            ErrorLogger.logError(ErrorLogger.tagPau, e.toString(), serverResponse.toString());
        }
        // Also runs after a parse error, with the attachments built so far, possibly none.
        owner.activity.prepareSend(owner.groupId, owner.publishDate, attachments);
    }
}
