package com.vk.vkgrabber;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.vk.api.AccountPrefs;
import com.vk.api.ErrorLogger;

import org.json.JSONException;
import org.json.JSONObject;

public final class NoticeDialog {
    /**
     * This dialog cannot be cancelled; the only way out is its button, which records nc as seen.
     */
    private static void showNoticeDialog(final VKGrabber activity, final int nc, String title, String message) {
        View view = View.inflate(activity, R.layout.dialog_notice_post, null);

        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setCancelable(false);
        dialog.setView(view);

        ((TextView) view.findViewById(R.id.tv_dialogNoticePostTitle)).setText(title);
        ((TextView) view.findViewById(R.id.tv_dialogNoticePostMessage)).setText(message);
        view.findViewById(R.id.tv_dialogPromoRepost).setOnClickListener(new NoticeCloseClickListener(activity, nc, dialog));

        dialog.show();
    }

    /**
     * The "text" field of object is itself a JSON string that has to be parsed again. Any parse
     * error is logged and no dialog is shown.
     */
    public static void showNotice(VKGrabber activity, JSONObject object) {
        try {
            JSONObject parse = new JSONObject(object.getString("text"));

            // A notice with no code gets -1. Because the stored flag also defaults to -1, such a
            // notice never passes the first check.
            int nc = parse.has("code")?parse.getInt("code"):-1; //get notice code
            // A notice is shown only when its code is higher than the last one closed, so each
            // code is shown once and older ones are ignored.
            if(nc>activity.prefs.getInt(VKGrabber.ncFlag,-1)) {
                showNoticeDialog(activity, nc,
                                 parse.has("title") ? parse.getString("title") : "Notice",
                                 parse.has("message") ? parse.getString("message") : "Technical notice. Can be closed.");
            }
            // A notice without a code is shown only to this one user id.
            if(nc==-1&&AccountPrefs.getAccountId(activity).equals("1234567")) {
                showNoticeDialog(activity, nc,
                                 parse.has("title") ? parse.getString("title") : "Notice",
                                 parse.has("message") ? parse.getString("message") : "Technical notice. Can be closed.");
            }
        } catch (JSONException e) {
            ErrorLogger.logError(ErrorLogger.tagDnp, e.toString(), "");
        }
    }
}
