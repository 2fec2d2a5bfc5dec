/*
 * Downloads the photos collected for a post into the local cache, then starts the upload-server
 * request. Each photo item becomes one DownloadQueue task. When onFilesReady fires,
 * UploadServerRequester receives the unchanged attachment string and the original photo items.
 */
package com.vk.vkgrabber;

import java.util.ArrayList;
import java.util.HashMap;

final class PhotoBatchUpload implements DownloadListener {
    
    private PostSubmitter parent;
    private ArrayList items;
    private String attachments;
    
    PhotoBatchUpload(final PostSubmitter parent, final String attachments, final ArrayList items) {
        this.parent = parent;
        this.attachments = attachments;
        this.items = items;
        ArrayList downloadList = new ArrayList();
        String postAttachmentsCacheFolder = VKGrabber.appDirPath + VKGrabber.cacheDirName + VKGrabber.cpCacheDir;
        String groupId = (String)this.parent.params.get(GroupsAdminFragment.groupIdKey);
        for(int i = 0; i < this.items.size(); ++i) {
            HashMap photoItem = (HashMap)this.items.get(i);
            String photoUrl = (String)photoItem.get(AttachmentParser.photoSrc);
            HashMap taskItem = new HashMap();
            taskItem.put(DownloadQueue.dirKey,postAttachmentsCacheFolder);
            taskItem.put(DownloadQueue.srcKey,photoUrl);
            // Files are named "<groupId>_<photoId>" in the cache folder. PhotoUploadStep and both
            // image passes in PostSubmitter rebuild this same path, so the naming must stay in
            // step.
            taskItem.put(DownloadQueue.nameKey,groupId + "_" + ((String)photoItem.get(AttachmentParser.photoId)));
            downloadList.add(taskItem);
        }
        if(!downloadList.isEmpty()) {
            new DownloadQueue(this,downloadList);
        }
        else {
            new PostponedPostSender(this.parent.context,this.parent.params,this.parent.source,this.attachments);
        }
    }
    
    @Override
    public final void onFilesReady(final ArrayList items) {
        // The stored photo item list is passed on, not the list given to this callback.
        new UploadServerRequester(this.parent,this.attachments,this.items);
    }
}
