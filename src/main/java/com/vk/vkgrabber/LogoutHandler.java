package com.vk.vkgrabber;

import android.content.Context;
import android.view.View;

import com.vk.api.ApiCallback;
import com.vk.api.ApiRequest;
import com.vk.api.ErrorLogger;
import com.vk.api.messages.MessagesSend;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The last step of the support chain: sends the message, with the logs doc if there is one, to the
 * support community's dialog, and keeps the sent message's id for the reply watcher.
 */
final class LogoutHandler implements ApiCallback {
    /**
     * The support community's dialog, as the reply watcher (services/ServiceMessageResponseNotice)
     * reads it.
     */
    private static String supportPeerId = "-11111111";
    private Context context;
    private View    anchorView;

    LogoutHandler(Context context, View anchorView, String message, String attachment) {
        this.context = context;
        this.anchorView = anchorView;

        HashMap<String, String> params = new HashMap<>();
        params.put("peer_id", supportPeerId);
        params.put(MessagesSend.MESSAGE, message);
        // DocAttachRequest ends the attachment with a comma; VK takes the list as it is.
        params.put(MessagesSend.ATTACHMENT, attachment);
        new ApiRequest(context).callWithListener(this, MessagesSend.METHOD, params);
    }

    @Override
    public final void onError(int error, String errorMessage) {
        ErrorLogger.logError(ErrorLogger.tagDsup, error + " " + errorMessage, "");
    }

    @Override
    public final void onSuccess(JSONObject responseJSON) {
        try {
            // messages.send answers the new message's id.
            String messageId = String.valueOf(responseJSON.getLong("response"));
            context.getSharedPreferences(SupportHelper.supportDialogName, Context.MODE_PRIVATE).edit()
                    .putString(SupportHelper.messageIdKey, messageId).apply();
        } catch (JSONException e) {
            ErrorLogger.logError(ErrorLogger.tagDsup, e.toString(), responseJSON.toString());
        }
    }
}
