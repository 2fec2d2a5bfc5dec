/*
 * Shows a prompt saying a feature needs the paid version, with a button that leads to the ProBuy
 * screen. The type string selects which resource message fills the text view. The button gets a
 * NeedProClickListener that holds this same dialog, so it can close the dialog before navigating.
 */
package com.vk.vkgrabber;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

public final class NeedProDialog {
    /**Окно про ограничение free версии**/
    public static void show(Context context, String type) {
        View view = View.inflate(context, R.layout.dialog_need_pro, null);

        // Created rather than shown from the builder, so the instance can be handed to the click
        // listener below. It stays cancelable by default.
        final AlertDialog dialog = new AlertDialog.Builder(context).create();

        dialog.setView(view);

        String message;
        // Types are matched exactly, and a null type would make this String switch throw
        // NullPointerException.
        switch (type) {
            case "needProGroupAdminSelect":
                message = context.getResources().getString(R.string.needProGroupAdminSelect);
                break;
            case "needProLimitPost":
                message = context.getResources().getString(R.string.needProLimitPost);
                break;
            case "needProAutoCommentRemove":
                message = context.getResources().getString(R.string.needProAutoCommentRemove);
                break;
            case "needProAccountAdd":
                message = context.getResources().getString(R.string.needProAccountAdd);
                break;
            case "needProWtMarkCollection":
                message = context.getResources().getString(R.string.needProWtMarkCollection);
                break;
            case "needProSchedulerTask":
                message = context.getResources().getString(R.string.needProSchedulerTask);
                break;
            case "needProPostponedStack":
                message = context.getResources().getString(R.string.needProPostponedStack);
                break;
            case "needProManagerPostponed":
                message = context.getResources().getString(R.string.needProManagerPostponed);
                break;
            case "needProCountPublishPostAdvert":
                message = context.getResources().getString(R.string.needProCountPublishPostAdvert);
                break;
            case "needProPostponedScheduleSettings":
                message = context.getResources().getString(R.string.needProPostponedScheduleSettings);
                break;
            case "needProPostSoc":
                message = context.getResources().getString(R.string.needProPostSoc);
                break;
            // This type lacks the needPro prefix used by the other cases, yet still maps to its
            // own needProAfina message.
            case "afina":
                message = context.getResources().getString(R.string.needProAfina);
                break;

            // An unrecognised type shows the literal text "null" instead of failing.
            default:
                message = "null";
                break;
        }
        ((TextView) view.findViewById(R.id.tv_dialogNeedProMessage)).setText(message);
        view.findViewById(R.id.tv_dialogNeedPro).setOnClickListener(new NeedProClickListener(dialog, context));

        dialog.show();
    }
}
