/*
 * Turns a post's attachment map into a VK attachment string and decides the next step of a repost.
 * Videos, docs, audio and polls become comma-separated "typeOwner_Id," entries. Links are appended
 * to the shared post text instead. Photos are collected separately. If any photos were found, the
 * string and photos go to PhotoUploadStep2, which re-uploads them. Otherwise the string goes
 * straight to MessageSender.
 */
package com.vk.vkgrabber;

import java.util.ArrayList;
import java.util.HashMap;

final class AttachmentCollector {
    private RepostSender sender;

    /**
     * The attachments map has type keys (AttachmentParser constants) and values that are lists of
     * per-item string maps; entry order in the result follows HashMap key iteration.
     */
    AttachmentCollector(RepostSender sender, HashMap attachments){

        this.sender = sender;
        String attachmentString  = "";
        ArrayList<HashMap> photos = new ArrayList<>();

        for (Object att:attachments.keySet()){
            String key = (String) att;
            if(key.equals(AttachmentParser.photo)) {
                if (!((ArrayList) attachments.get(key)).isEmpty())
                    photos.addAll((ArrayList<HashMap>) attachments.get(key));
            } else {
                // Each item adds owner and id with a trailing comma, e.g. owner -5 and id 12 give
                // "video-5_12,", so a non-empty string always ends in a comma.
                if(key.equals(AttachmentParser.video))
                    for (int i = 0; i < ((ArrayList) attachments.get(key)).size(); i++)
                        attachmentString += "video" + ((HashMap<String, String>) ((ArrayList) attachments.get(key)).get(i)).get(AttachmentParser.videoOwnerId) +
                                "_" + ((HashMap<String, String>) ((ArrayList) attachments.get(key)).get(i)).get(AttachmentParser.videoId) + ",";
                if(key.equals(AttachmentParser.doc))
                    for (int i = 0; i < ((ArrayList) attachments.get(key)).size(); i++)
                        attachmentString += "doc" + ((HashMap<String, String>) ((ArrayList) attachments.get(key)).get(i)).get(AttachmentParser.docOwnerId) +
                                "_" + ((HashMap<String, String>) ((ArrayList) attachments.get(key)).get(i)).get(AttachmentParser.docId) + ",";
                if(key.equals(AttachmentParser.audio))
                    for (int i = 0; i < ((ArrayList) attachments.get(key)).size(); i++)
                        attachmentString += "audio" + ((HashMap<String, String>) ((ArrayList) attachments.get(key)).get(i)).get(AttachmentParser.audioOwnerId) +
                                "_" + ((HashMap<String, String>) ((ArrayList) attachments.get(key)).get(i)).get(AttachmentParser.audioId) + ",";
                // Links are not sent as attachments: each URL is appended on a new line to
                // sender.post's "text", changing the shared post map in place.
                if(key.equals(AttachmentParser.link))
                    for (int i = 0; i < ((ArrayList) attachments.get(key)).size(); i++) {
                        String text = (String) this.sender.post.get("text") + " \n" +
                                ((HashMap<String, String>) ((ArrayList) attachments.get(key)).get(i)).get(AttachmentParser.linkUrl);
                        this.sender.post.put("text", text);
                    }
                if(key.equals(AttachmentParser.poll))
                    for (int i = 0; i < ((ArrayList) attachments.get(key)).size(); i++)
                        attachmentString += "poll" + ((HashMap<String, String>) ((ArrayList) attachments.get(key)).get(i)).get(AttachmentParser.ownerId) +
                                "_" + ((HashMap<String, String>) ((ArrayList) attachments.get(key)).get(i)).get(AttachmentParser.pollId) + ",";
            }
        }
        // Photos cannot be referenced directly, so they take the download/upload path, carrying
        // the already-built string with them.
        if(!photos.isEmpty())
            new PhotoUploadStep2(this.sender, attachmentString, photos);
        else
            new MessageSender(this.sender, attachmentString);
    }
}
