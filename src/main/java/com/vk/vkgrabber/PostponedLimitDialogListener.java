package com.vk.vkgrabber;

import android.content.DialogInterface;

/**
 * Stores the post on the stack when the user confirms the over-limit dialog.
 */
final class PostponedLimitDialogListener implements DialogInterface.OnClickListener {

    private PostponedPostSender poster;
    private String postId;
    private String groupId;
    private String text;
    private String attachments;
    private String publishDate;
    private String source;
    private String dateText;

    PostponedLimitDialogListener(PostponedPostSender poster, String postId, String groupId, String text, String attachments, String publishDate, String source, String dateText) {
        this.poster = poster;
        this.postId = postId;
        this.groupId = groupId;
        this.text = text;
        this.attachments = attachments;
        this.publishDate = publishDate;
        this.source = source;
        this.dateText = dateText;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Arguments are passed in the same order they were received by the constructor.
        poster.storeOnStack(postId, groupId, text, attachments, publishDate, source, dateText);
    }

}
