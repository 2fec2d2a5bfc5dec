/*
 * Chains CountDownTimer runs, one post per run. Each time a timer finishes, it uploads the first
 * pending post through PostCreate.uploadPhotos with the shared publish date and removes that post
 * from the same list instance. It then starts a new one-second timer for the next post, and the
 * chain stops when the list is empty.
 */
package com.vk.vkgrabber;

import android.os.CountDownTimer;

import java.util.ArrayList;

// Publishes the pending posts one after another, one per timer run
final class SequentialPublishTimer extends CountDownTimer {

    private PostCreate postCreate;
    private ArrayList pendingPosts;
    private String publishDate;

    public SequentialPublishTimer(PostCreate postCreate, long millisInFuture, long countDownInterval, ArrayList pendingPosts, String publishDate) {
        super(millisInFuture, 1000);
        this.postCreate = postCreate;
        this.pendingPosts = pendingPosts;
        this.publishDate = publishDate;
    }

    @Override public void onTick(long millisUntilFinished) {
    }

    @Override public void onFinish() {
        if(!pendingPosts.isEmpty()){
            PostCreate.uploadPhotos(postCreate, (String) pendingPosts.get(0), publishDate);
            pendingPosts.remove(0);
            // With three pending posts, the first goes out when the initial delay ends and the
            // others about one and two seconds later.
            new SequentialPublishTimer(postCreate, 1000, 1000, pendingPosts, publishDate).start();
        }
    }
}
