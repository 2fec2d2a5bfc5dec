/*
 * Holds the details of one post, captured when the limit dialog was built. When its button is
 * pressed, it stores that post on the local stack through the sender's storeOnStack.
 */
package com.vk.vkgrabber;

import android.content.DialogInterface;

final class PostponedLimitDialogListener implements DialogInterface.OnClickListener {

    private PostponedPostSender poster;
    private String userId;
    private String groupId;
    private String groupIdSource;
    private String postId;
    private String text;
    private String postponedDate;
    private String dateText;

    PostponedLimitDialogListener(PostponedPostSender poster, String userId, String groupId, String groupIdSource, String postId, String text, String postponedDate, String dateText) {
        this.poster = poster;
        this.userId = userId;
        this.groupId = groupId;
        this.groupIdSource = groupIdSource;
        this.postId = postId;
        this.text = text;
        this.postponedDate = postponedDate;
        this.dateText = dateText;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The pressed button is not checked. In PostponedPostSender this listener is set as the
        // positive button, so a call means the user chose to continue.
        poster.storeOnStack(userId, groupId, groupIdSource, postId, text, postponedDate, dateText);
    }

}
