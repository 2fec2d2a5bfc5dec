/*
 * Callback that receives the id of a post just removed from the wall.
 */
package com.vk.vkgrabber;

public interface PostRemoveListener {

	void onPostRemoved(String postId);
}
