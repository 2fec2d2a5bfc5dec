/*
 * Shared string keys naming the audio id, title and attachment entries.
 */
package com.vk.vkgrabber;

public final class AudioParamKeys {
    
    public static String audioIdKey = "audioId";
    public static String titleKey = "title";
    public static String audioAttachKey = "audioAttach";
}
