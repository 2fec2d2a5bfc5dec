/*
 * Receives one API call's outcome: the full reply on success, or its error code and message.
 */
package com.vk.api;

import org.json.JSONObject;

public interface ApiCallback {
    void onError(int errorCode, String errorMsg);

    void onSuccess(JSONObject response);
}
