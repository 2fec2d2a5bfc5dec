package com.vk.vkgrabber;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * The attach popup of a post being created: photo, video, document or poll. It opens under the
 * attach button and closes on a choice or a touch outside it.
 */
final class AttachMenu {

    static void showAttachMenu(PostCreate postCreate, View anchor) {

        View menuView = View.inflate(postCreate, R.layout.dialog_create_post_attach, null);
        PopupWindow popupWindow = new PopupWindow(menuView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true);
        // A background is needed for a touch outside the popup to dismiss it
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popupWindow.setOutsideTouchable(true);

        // One listener serves all rows and tells them apart by id
        AttachMenuClickListener listener = new AttachMenuClickListener(postCreate, popupWindow);
        menuView.findViewById(R.id.ll_dialogCreatePostAttachPhoto).setOnClickListener(listener);
        menuView.findViewById(R.id.ll_dialogCreatePostAttachVideo).setOnClickListener(listener);
        menuView.findViewById(R.id.ll_dialogCreatePostAttachDoc).setOnClickListener(listener);
        menuView.findViewById(R.id.ll_dialogCreatePostAttachPoll).setOnClickListener(listener);

        popupWindow.showAsDropDown(anchor);
    }
}
