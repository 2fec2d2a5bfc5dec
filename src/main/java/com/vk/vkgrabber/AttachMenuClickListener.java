/*
 * Handles taps on the attachment popup of the post-creation screen. Each of the four rows
 * (document, photo, poll, video) starts the matching PostAttachments flow unless the post already
 * holds ten attachments; in that case a toast is shown instead. The popup is closed after any of
 * the four rows, whether or not an attachment was started.
 */
package com.vk.vkgrabber;

import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;

final class AttachMenuClickListener implements View.OnClickListener {
    private PostCreate postCreateActivity;
    private PopupWindow popupWindow;

    AttachMenuClickListener(PostCreate postCreate, PopupWindow popupWindow) {
        this.postCreateActivity = postCreate;
        this.popupWindow = popupWindow;
    }

    @Override
    public final void onClick(View view) {
        PostCreate postCreate;
        switch (view.getId()) {
            case R.id.ll_dialogCreatePostAttachDoc:
                // The limit is strict: with 9 attachments the picker opens, with 10 the error
                // toast appears.
                if (this.postCreateActivity.attachCount < 10) {
                    PostAttachments.attachDoc(this.postCreateActivity);
                } else {
                    Toast.makeText(this.postCreateActivity, R.string.createPostAddErr, Toast.LENGTH_SHORT).show();
                }
                // Dismissing after the check means the popup also closes when the limit blocked
                // the action.
                this.popupWindow.dismiss();
                return;
            case R.id.ll_dialogCreatePostAttachPhoto:
                if (this.postCreateActivity.attachCount < 10) {
                    PostAttachments.attachPhoto(this.postCreateActivity);
                } else {
                    Toast.makeText(this.postCreateActivity, R.string.createPostAddErr, Toast.LENGTH_SHORT).show();
                }
                this.popupWindow.dismiss();
                return;
            case R.id.ll_dialogCreatePostAttachPoll:
                if (this.postCreateActivity.attachCount < 10) {
                    // A non-empty pollData blocks a second poll and shows its own poll error toast
                    // rather than the general limit message.
                    if (this.postCreateActivity.pollData.isEmpty()) {
                        PostAttachments.attachPoll(this.postCreateActivity);
                    } else {
                        Toast.makeText(this.postCreateActivity, R.string.createPostPollErr, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    postCreate = this.postCreateActivity;
                    Toast.makeText(postCreate, R.string.createPostAddErr, Toast.LENGTH_SHORT).show();
                }
                this.popupWindow.dismiss();
                return;
            case R.id.ll_dialogCreatePostAttachVideo:
                if (this.postCreateActivity.attachCount < 10) {
                    PostAttachments.attachVideo(this.postCreateActivity);
                } else {
                    Toast.makeText(this.postCreateActivity, R.string.createPostAddErr, Toast.LENGTH_SHORT).show();
                }
                this.popupWindow.dismiss();
                return;
            // Clicks from any other view are ignored and leave the popup open.
            default:
                return;
        }
    }
}
