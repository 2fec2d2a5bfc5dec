/*
 * Shows a help dialog for a feature identified by a string key, unless the user has switched that
 * key off. The key selects a title and a message from string resources; unknown keys get the
 * literal "null" for both. When the dialog closes, HelpDismissListener reads its checkbox and, if
 * it is checked, stores false for the key so later calls show nothing. HelpOkClickListener closes
 * the dialog from its button.
 */
package com.vk.vkgrabber;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

public final class HelpDialog {
    /**Окно помощи**/
    public static void show(Context context, final String key, boolean cancelable) {

        // The flags live in their own private preferences file, one boolean per key.
        final SharedPreferences prefs = context.getSharedPreferences("dialog_help", Context.MODE_PRIVATE);

        // A key that was never stored defaults to true, so each help text appears until the user
        // opts out.
        if (prefs.getBoolean(key, true)) {
            View view = View.inflate(context, R.layout.dialog_help, null);

            String title;
            // Title and message come from two separate switches over the same keys, so a new key
            // must be added to both, or that half falls back to "null".
            switch (key) {
                case "vkGrabber":
                    title = context.getResources().getString(R.string.vkGrabber);
                    break;
                case "afina":
                    title = context.getResources().getString(R.string.afina);
                    break;
                case "editPost":
                    title = context.getResources().getString(R.string.editPost);
                    break;
                case "searchPost":
                    title = context.getResources().getString(R.string.searchPost);
                    break;
                case "favePost":
                    title = context.getResources().getString(R.string.favePost);
                    break;
                case "publishCalendar":
                    title = context.getResources().getString(R.string.publishCalendar);
                    break;
                // These two keys share one title; the message switch below gives each its own
                // text.
                case "postponedOverLimit":
                case "postponedStack":
                    title = context.getResources().getString(R.string.postponedStack);
                    break;
                case "smileAdd":
                    title = context.getResources().getString(R.string.smileAdd);
                    break;
                case "verifiedWarning":
                    title = context.getResources().getString(R.string.verifiedWarning);
                    break;
                case "schedulerTask":
                    title = context.getResources().getString(R.string.schedulerTask);
                    break;
                case "managerPostponed":
                    title = context.getResources().getString(R.string.managerPostponed);
                    break;
                case "postAdditionally":
                    title = context.getResources().getString(R.string.postAdditionally);
                    break;
                case "postponedScheduleSettings":
                    title = context.getResources().getString(R.string.postponedScheduleSettings);
                    break;
                case "commentsAttach":
                    title = context.getResources().getString(R.string.commentsAttach);
                    break;
                default:
                    title = "null";
                    break;
            }
            ((TextView) view.findViewById(R.id.tv_dialogHelpTitle)).setText(title);

            String message;
            switch (key) {
                case "vkGrabber":
                    message = context.getResources().getString(R.string.vkGrabberMessage);
                    break;
                case "afina":
                    message = context.getResources().getString(R.string.afinaMessage);
                    break;
                case "searchPost":
                    message = context.getResources().getString(R.string.searchPostMessage);
                    break;
                case "editPost":
                    message = context.getResources().getString(R.string.editPostMessage);
                    break;
                case "favePost":
                    message = context.getResources().getString(R.string.favePostMessage);
                    break;
                case "publishCalendar":
                    message = context.getResources().getString(R.string.publishCalendarMessage);
                    break;
                case "postponedOverLimit":
                    message = context.getResources().getString(R.string.postponedOverLimitMessage);
                    break;
                case "postponedStack":
                    message = context.getResources().getString(R.string.postponedStackMessage);
                    break;
                case "smileAdd":
                    message = context.getResources().getString(R.string.smileAddMessage);
                    break;
                case "verifiedWarning":
                    message = context.getResources().getString(R.string.verifiedWarningMessage);
                    break;
                case "schedulerTask":
                    message = context.getResources().getString(R.string.schedulerTaskMessage);
                    break;
                case "managerPostponed":
                    message = context.getResources().getString(R.string.managerPostponedMessage);
                    break;
                case "postAdditionally":
                    message = context.getResources().getString(R.string.postAdditionallyMessage);
                    break;
                case "postponedScheduleSettings":
                    message = context.getResources().getString(R.string.postponedScheduleSettingsMessage);
                    break;
                case "commentsAttach":
                    message = context.getResources().getString(R.string.commentsAttachMessage);
                    break;

                default:
                    message = "null";
                    break;
            }
            ((TextView) view.findViewById(R.id.tv_dialogHelpMessage)).setText(message);

            CheckBox show = view.findViewById(R.id.cb_dialogHelpShow);
            TextView ok = view.findViewById(R.id.tv_dialogHelpOk);

            // Created rather than shown from the builder, so the instance exists before the button
            // listener that dismisses it is made.
            final AlertDialog dialoghelp = new AlertDialog.Builder(context).create();
            dialoghelp.setCancelable(cancelable);
            dialoghelp.setView(view);

            // The OK button is forced visible only when back and outside taps cannot close the
            // dialog; otherwise it keeps the visibility set in the layout.
            if (!cancelable) ok.setVisibility(View.VISIBLE);
            ok.setOnClickListener(new HelpOkClickListener(dialoghelp));
            // The dismiss listener runs however the dialog closes, by the button or by cancelling,
            // so the checkbox choice is saved either way.
            dialoghelp.setOnDismissListener(new HelpDismissListener(show, prefs, key));
            dialoghelp.show();
        }
    }
}
