/*
 * Parses a notice whose "text" field holds a nested JSON object with optional code, title and
 * message. It shows the notice in an uncancelable dialog when its code is higher than the last
 * code stored under VKGrabber.ncFlag. Closing goes through NoticeCloseClickListener, which stores
 * the shown code. JSON errors are logged rather than thrown.
 */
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
     * This dialog cannot be cancelled; the only way out is its button, which records the notice code as seen.
     */
    private static void showNoticeDialog(final VKGrabber activity, final int noticeCode, String title, String message) {
        View view = View.inflate(activity, R.layout.dialog_notice_post, null);

        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setCancelable(false);
        dialog.setView(view);

        ((TextView) view.findViewById(R.id.tv_dialogNoticePostTitle)).setText(title);
        ((TextView) view.findViewById(R.id.tv_dialogNoticePostMessage)).setText(message);
        view.findViewById(R.id.tv_dialogPromoRepost).setOnClickListener(new NoticeCloseClickListener(activity, noticeCode, dialog));

        dialog.show();
    }

    public static void showNotice(VKGrabber activity, JSONObject object) {
        try {
            // The notice is a JSON string inside the text field, so it is parsed a second time. A
            // missing field or malformed JSON goes to the catch below.
            JSONObject notice = new JSONObject(object.getString("text"));

            int noticeCode = notice.has("code")?notice.getInt("code"):-1; //get notice code
            // With nothing stored the flag reads -1, so any code of 0 or more is shown. For
            // example, a stored 3 lets code 4 through but not 3.
            if(noticeCode>activity.prefs.getInt(VKGrabber.ncFlag,-1)) {
                showNoticeDialog(activity, noticeCode,
                                 notice.has("title") ? notice.getString("title") : "Notice",
                                 notice.has("message") ? notice.getString("message") : "Technical notice. Can be closed.");
            }
            // A notice without a code gets -1 and is shown through this branch when the account id
            // equals this fixed value.
            if(noticeCode==-1&&AccountPrefs.getAccountId(activity).equals("1234567")) {
                showNoticeDialog(activity, noticeCode,
                                 notice.has("title") ? notice.getString("title") : "Notice",
                                 notice.has("message") ? notice.getString("message") : "Technical notice. Can be closed.");
            }
        } catch (JSONException e) {
            // Errors are only logged, so a bad notice shows no dialog.
            ErrorLogger.logError(ErrorLogger.tagDnp, e.toString(), "");
        }
    }
}
