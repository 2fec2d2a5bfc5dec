package com.vk.vkgrabber;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;

public final class RepostMenu {
    /**
     * Shows the repost choices as a drop-down under anchorView. One listener serves every row and
     * tells them apart by view id.
     */
    public static void showRepostMenu(Context context, final PostView post, final View anchorView) {
        final View popupView = View.inflate(context, R.layout.dialog_repost_menu, null);
        final PopupWindow postPopup = new PopupWindow(
                popupView, ListPopupWindow.WRAP_CONTENT, ListPopupWindow.WRAP_CONTENT, true);

        // A background drawable is set so that outside touches and back presses can close the
        // popup.
        postPopup.setBackgroundDrawable(new ColorDrawable());
        postPopup.setOutsideTouchable(true);
        
        // The listener gets the popup so it can dismiss it once an action has run.
        View.OnClickListener click = new RepostMenuClickListener(context, post, anchorView, postPopup);
        popupView.findViewById(R.id.ll_dialogRepostGroup).setOnClickListener(click);
        popupView.findViewById(R.id.ll_dialogRepostCopyFriends).setOnClickListener(click);
        popupView.findViewById(R.id.ll_dialogRepostWall).setOnClickListener(click);
        popupView.findViewById(R.id.ll_dialogRepostCopyWall).setOnClickListener(click);
        popupView.findViewById(R.id.ll_dialogRepostCopyOK).setOnClickListener(click);
        popupView.findViewById(R.id.ll_dialogRepostCopyInst).setOnClickListener(click);
        
        postPopup.showAsDropDown(anchorView);
    }
}
