/*
 * Holds only the method name for the likes.delete API call.
 */
package com.vk.api.likes;

public final class LikesDelete {

    public static String METHOD = "likes.delete";
}
