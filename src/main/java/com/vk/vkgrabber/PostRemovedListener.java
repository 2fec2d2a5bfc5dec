/*
 * Callback fired when a post is removed from the postponed stack, receiving the removed post's id.
 */
package com.vk.vkgrabber;

public interface PostRemovedListener {

    void onPostRemoved(String postId);

}
