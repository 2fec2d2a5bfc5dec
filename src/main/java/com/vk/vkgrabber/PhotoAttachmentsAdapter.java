/*
 * Shows photo attachments in a RecyclerView and opens a tapped photo in GalleryPhoto. Binding
 * sizes each image from the ivWidth and ivHeight strings and tags the ImageView with the photo id.
 * It then gives ImageLoader the photo URL and a cache path named after that id. PhotoViewHolder
 * makes this adapter the click listener of each image, and onClick maps the tag back to a list
 * entry.
 */
package com.vk.vkgrabber;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public final class PhotoAttachmentsAdapter extends RecyclerView.Adapter<PhotoViewHolder>
        implements View.OnClickListener {
    private PublishCalendar calendar;
    private ArrayList items;
    private float density;

    public PhotoAttachmentsAdapter(PublishCalendar calendar, ArrayList items) {
        this.calendar = calendar;
        this.items = items;
        this.density = calendar.getResources().getDisplayMetrics().density;
    }

    @Override public final int getItemCount() {
        return this.items.size();
    }

    @Override public final PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View post = layoutInflater.inflate(R.layout.post_attach_photo_row, parent, false);
        return new PhotoViewHolder(this, post);
    }

    @Override public final void onBindViewHolder(PhotoViewHolder holder, int position) {
        @SuppressWarnings("unchecked")
        String photo_id = (String)((HashMap)this.items.get(position)).get(AttachmentParser.photoId);
        int width = Integer.parseInt((String)((HashMap)items.get(position)).get(AttachmentParser.ivWidth));
        int height = Integer.parseInt((String)((HashMap)items.get(position)).get(AttachmentParser.ivHeight));
        holder.image.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        // The tag is the photo id rather than the position, so onClick has to search the list for
        // it; a recycled holder gets a new tag on each bind.
        holder.image.setTag(photo_id);
        String photoPath =
                VKGrabber.appDirPath
                        + VKGrabber.cacheDirName
                        + VKGrabber.photoCacheDir + photo_id;
        @SuppressWarnings("unchecked")
        String url = (String)((HashMap)items.get(position)).get(AttachmentParser.photoSrc);
        ImageLoader.load(holder.image, url, photoPath);
    }

    @Override public final void onClick(View view) {
        // The search takes the first entry whose photoId equals the tag, so when ids repeat, the
        // earliest matching entry is opened.
        String photo_id = (String) view.getTag();

        // Get indexes of image
        int position = -1;
        for (int i = 0; i < this.items.size(); i++) {
            @SuppressWarnings("unchecked")
            boolean finded = ((HashMap)this.items.get(i)).get(AttachmentParser.photoId).equals(photo_id);
            if (finded) {
                position = i;
                break;
            }
        }

        // Open photo
        this.calendar.startActivity(new Intent(this.calendar, GalleryPhoto.class)
                .putExtra(GroupsAdminFragment.groupIdKey, this.calendar.groupId)
                .putExtra(GalleryPhoto.dataExtra, (Serializable) this.items.get(position)));
    }
}
