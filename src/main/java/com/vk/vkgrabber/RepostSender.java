/*
 * Starts a repost to friends. Posts without attachments go straight to MessageSender with an empty
 * attachment string. All others go to AttachmentCollector, which builds the string and may upload
 * photos first.
 */
package com.vk.vkgrabber;

import java.util.HashMap;

public final class RepostSender {
    /**
     * The post map is shared; AttachmentCollector appends link URLs to its "text".
     */
    HashMap post;
    RepostFriends activity;

    public RepostSender(RepostFriends activity, HashMap post){
        this.activity = activity;
        this.post = post;
        HashMap<String, Object> attachments = (HashMap<String, Object>) post.get("attachments");
        if(attachments.isEmpty())
            new MessageSender(this, "");
        else
            new AttachmentCollector(this, attachments);
    }
}
