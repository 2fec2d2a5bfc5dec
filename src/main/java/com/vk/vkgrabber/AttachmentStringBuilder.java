/*
 * Turns a post's grouped attachments into a comma-terminated attachment string and picks the next
 * pipeline step. The constructor walks the attachment map once. Video, doc and audio entries, and
 * poll entries flagged "0", become "type<owner>_<id>," tokens. Link URLs are appended to the
 * submitter's shared "text" parameter, and photos are collected for upload. If any photos were
 * collected, PhotoBatchUpload continues with the string built so far; otherwise the post goes
 * straight to PostponedPostSender.
 */
package com.vk.vkgrabber;

import java.util.ArrayList;
import java.util.HashMap;

final class AttachmentStringBuilder {
    
    /**
     * Submitter whose package-visible params, context and source are read here, and whose params
     * are modified for links.
     */
    private PostSubmitter parent;
    
    AttachmentStringBuilder(final PostSubmitter submitter, final HashMap attachmentsMap) {
        this.parent = submitter;
        // Every token ends with a comma, so a trailing comma remains; for example, a video with
        // owner "-1" and id "5" gives "video-1_5,". WallPhotoSaver appends photo tokens after
        // these, and the other types appear in the order the HashMap iterates its keys.
        String attachments = "";
        ArrayList photoList = new ArrayList();
        for(Object key : attachmentsMap.keySet()) {
            String attachmentType = (String)key;
            if(attachmentType.equals(AttachmentParser.photo)) {
                if(!((ArrayList)attachmentsMap.get(key)).isEmpty()) {
                    photoList.addAll((ArrayList)attachmentsMap.get(key));
                }
            }
            else {
                if(attachmentType.equals(AttachmentParser.video)) {
                    for(int index = 0; index < ((ArrayList)attachmentsMap.get(key)).size(); ++index) {
                        attachments += "video" + (String)((HashMap)((ArrayList)attachmentsMap.get(key)).get(index)).get(AttachmentParser.videoOwnerId) + "_" + (String)((HashMap)((ArrayList)attachmentsMap.get(key)).get(index)).get(AttachmentParser.videoId) + ",";
                    }
                }
                if(attachmentType.equals(AttachmentParser.doc)) {
                    for(int index = 0; index < ((ArrayList)attachmentsMap.get(key)).size(); ++index) {
                        attachments += "doc" + (String)((HashMap)((ArrayList)attachmentsMap.get(key)).get(index)).get(AttachmentParser.docOwnerId) + "_" + (String)((HashMap)((ArrayList)attachmentsMap.get(key)).get(index)).get(AttachmentParser.docId) + ",";
                    }
                }
                if(attachmentType.equals(AttachmentParser.audio)) {
                    for(int index = 0; index < ((ArrayList)attachmentsMap.get(key)).size(); ++index) {
                        attachments += "audio" + (String)((HashMap)((ArrayList)attachmentsMap.get(key)).get(index)).get(AttachmentParser.audioOwnerId) + "_" + (String)((HashMap)((ArrayList)attachmentsMap.get(key)).get(index)).get(AttachmentParser.audioId) + ",";
                    }
                }
                if(attachmentType.equals(AttachmentParser.link)) {
                    for(int index = 0; index < ((ArrayList)attachmentsMap.get(key)).size(); ++index) {
                        // Each link appends " \n" plus its URL to the current "text" value, so two
                        // links give "text \nurl1 \nurl2".
                        String postText = (String)this.parent.params.get("text");
                        postText += " \n" + (String)((HashMap)((ArrayList)attachmentsMap.get(key)).get(index)).get(AttachmentParser.linkUrl);
                        this.parent.params.put("text",postText);
                    }
                }
                if(attachmentType.equals(AttachmentParser.poll)) {
                    for(int index = 0; index < ((ArrayList)attachmentsMap.get(key)).size(); ++index) {
                        // Only polls whose create-new flag is the string "0" are attached by id;
                        // any other value adds nothing.
                        if(((String)((HashMap)((ArrayList)attachmentsMap.get(key)).get(index)).get(AttachmentParser.pollIsCreateNew)).equals("0")) {
                            attachments += "poll" + (String)((HashMap)((ArrayList)attachmentsMap.get(key)).get(index)).get(AttachmentParser.ownerId) + "_" + (String)((HashMap)((ArrayList)attachmentsMap.get(key)).get(index)).get(AttachmentParser.pollId) + ",";
                        }
                    }
                }
            }
        }
        if(!photoList.isEmpty()) {
            new PhotoBatchUpload(this.parent,attachments,photoList);
        }
        else {
            new PostponedPostSender(this.parent.context,this.parent.params,this.parent.source,attachments);
        }
    }
}
