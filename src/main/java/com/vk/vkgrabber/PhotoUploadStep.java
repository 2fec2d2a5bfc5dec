/*
 * Uploads each cached, already processed photo file to the wall upload URL and hands the results
 * to WallPhotoSaver. One UrlFetcher task per photo points at the cached file and sends it under
 * the form key "photo" with type ".jpg". onItemsLoaded then forwards the loaded items together
 * with the attachment string.
 */
package com.vk.vkgrabber;

import java.util.ArrayList;
import java.util.HashMap;

final class PhotoUploadStep implements ItemsCallback {
    
    private PostSubmitter parent;
    private ArrayList items;
    
    private String attachments;
    
    PhotoUploadStep(final PostSubmitter parent, final String attachments, final HashMap uploadParams, final ArrayList items) {
        this.parent = parent;
        this.attachments = attachments;
        this.items = items;
        String groupId = (String)this.parent.params.get(GroupsAdminFragment.groupIdKey);
        ArrayList downloadList = new ArrayList();
        for(int i = 0; i < this.items.size(); i++) {
            HashMap taskItem = new HashMap();
            taskItem.put(UrlFetcher.dirKey,VKGrabber.appDirPath+VKGrabber.cacheDirName+VKGrabber.cpCacheDir+groupId+"_"+(String)((HashMap)this.items.get(i)).get(AttachmentParser.photoId));
            // Every task uses the single URL that UploadServerRequester stored under
            // AttachmentParser.photo.
            taskItem.put(UrlFetcher.urlKey,uploadParams.get(AttachmentParser.photo));
            taskItem.put(UrlFetcher.keyKey,"photo");
            taskItem.put(UrlFetcher.typeKey,".jpg");
            downloadList.add(taskItem);
        }
        // An empty item list sends the post with only the non-photo attachments.
        if(!downloadList.isEmpty()) {
            new UrlFetcher(this,downloadList);
        }
        else {
            new PostponedPostSender(this.parent.context,this.parent.params,this.parent.source,this.attachments);
        }
    }
    
    @Override
    public final void onItemsLoaded(final ArrayList items) {
        new WallPhotoSaver(this.parent,this.attachments,items);
    }
}
