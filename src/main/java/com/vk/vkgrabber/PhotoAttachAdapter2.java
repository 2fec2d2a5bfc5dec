/*
 * Binds photo attachments to a RecyclerView and opens GalleryPhoto for the tapped one. Each image
 * view is sized from the stored pixel width and height and tagged with the photo id. ImageLoader
 * fills it from the source URL, using a cache file named after that id. A tap maps the id back to
 * a list position and passes that photo's map, together with the owner id, to the gallery.
 */
package com.vk.vkgrabber;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public final class PhotoAttachAdapter2 extends RecyclerView.Adapter implements View.OnClickListener {

    private PostponedStack stack;
    private ArrayList photos;
    private float density;

    public PhotoAttachAdapter2(PostponedStack stack, ArrayList photos){
        this.stack = stack;
        this.photos = photos;
        this.density = stack.getResources().getDisplayMetrics().density;
    }

    @Override public int getItemCount() {
        return photos.size();
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.post_attach_photo_row, parent, false);
        return new PhotoAttachHolder(this, view);
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PhotoAttachHolder photoHolder = (PhotoAttachHolder) holder;
        String photoId = (String) ((HashMap) photos.get(position)).get(AttachmentParser.photoId);
        int width = Integer.parseInt((String) ((HashMap) photos.get(position)).get(AttachmentParser.ivWidth));
        int height = Integer.parseInt((String) ((HashMap) photos.get(position)).get(AttachmentParser.ivHeight));

        photoHolder.image.setLayoutParams(new FrameLayout.LayoutParams(width, height));

        // The tag is the photo id rather than the position, so onClick has to search the list to
        // find the entry.
        photoHolder.image.setTag(photoId);
        // The cache path joins the app dir, cache dir and photo cache dir with the id, the same
        // scheme the document previews use with the document id.
        String photoCache = VKGrabber.appDirPath + VKGrabber.cacheDirName + VKGrabber.photoCacheDir + photoId;
        String photoSrc = (String) ((HashMap) photos.get(position)).get(AttachmentParser.photoSrc);
        ImageLoader.load(photoHolder.image, photoSrc, photoCache);
    }

    @Override public void onClick(View v) {
        String photoId = (String) v.getTag();
        int position = -1;
        // A linear scan finds the entry; if ids repeat, the first match wins.
        for(int i = 0; i < photos.size(); i++){
            if(((HashMap) photos.get(i)).get(AttachmentParser.photoId).equals(photoId)){
                position = i;
                break;
            }
        }
        stack.startActivity(new Intent(stack, GalleryPhoto.class).putExtra(GroupsAdminFragment.groupIdKey, stack.ownerId).putExtra(GalleryPhoto.dataExtra, (Serializable) photos.get(position)));
    }
}
