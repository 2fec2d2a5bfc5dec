/*
 * Lists videos with a thumbnail, title, duration, view count and check box, from string maps keyed
 * by VKGalleryVideo constants. Binding tags both the check box and the row layout with the
 * position. onCheckedChanged uses that tag to store "1" or "0" under choiceKey, and onClick uses
 * it to open the video's page through a view intent. VKGalleryVideoHolder registers this adapter
 * as both listeners.
 */
package com.vk.vkgrabber;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public final class VKGalleryVideoAdapter extends RecyclerView.Adapter<VKGalleryVideoHolder> implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {


    private VKGalleryVideo activity;
    private ArrayList<HashMap<String, String>> items;


    public VKGalleryVideoAdapter(final VKGalleryVideo activity, final ArrayList<HashMap<String, String>> items) {
        this.activity = activity;
        this.items = items;


    }


    @Override
    public final int getItemCount() {
        return items.size();
    }


    @Override
    public final VKGalleryVideoHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.vk_gallery_video_row, parent, false);
        return new VKGalleryVideoHolder(this, rowView);
    }


    @Override
    public final void onBindViewHolder(final VKGalleryVideoHolder holder, final int position) {
        holder.titleView.setText(items.get(position).get(VKGalleryVideo.titleKey));

        // Duration is in seconds, shown as minutes:seconds
        final String duration = items.get(position).get(VKGalleryVideo.durationKey);
        // For example, 125 seconds gives 125 / 60 = 2 and 125 % 60 = 5, shown as "2:05". The
        // stored value must parse as an integer.
        final String videoTime = String.format(Locale.US, "%d:%02d", Integer.parseInt(duration) / 60, Integer.parseInt(duration) % 60);
        holder.timeView.setText(videoTime);

        // The localized views label and the count are joined with one space.
        final String views = activity.getResources().getString(R.string.tv_galleryVKVideoViews) + " " + items.get(position).get(VKGalleryVideo.viewsKey);
        holder.viewsView.setText(views);

        holder.checkBox.setTag(position);
        // The tag is set first so a listener call fired by setChecked updates this row. A missing
        // choice value shows as unchecked.
        holder.checkBox.setChecked("1".equals(items.get(position).get(VKGalleryVideo.choiceKey)));

        // The thumbnail cache path ends in the video id under ffCacheDir, and the first-frame
        // image is the one loaded.
        final String cacheKey = VKGrabber.appDirPath + VKGrabber.cacheDirName + VKGrabber.ffCacheDir + items.get(position).get(VKGalleryVideo.videoIdKey);
        final String thumbString = items.get(position).get(VKGalleryVideo.firstFrameKey);
        ImageLoader.load(holder.thumbView, thumbString, cacheKey);
        holder.layoutView.setTag(position);
    }


    @Override
    public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        final int position = (Integer) buttonView.getTag();

        switch (buttonView.getId()) {
            case R.id.cb_vkGalleryVideo:
                items.get(position).put(VKGalleryVideo.choiceKey, isChecked ? "1" : "0");
                break;
        }
    }


    @Override
    public final void onClick(final View v) {
        final int position = (Integer) v.getTag();

        switch (v.getId()) {
            case R.id.ll_vkGalleryVideo:
                // The page address adds the owner id, an underscore and the video id to the video
                // path. For example, owner -5 and video 77 end in "-5_77".
                String url = "http://vk.com/video" + items.get(position).get(VKGalleryVideo.ownerIdKey) + "_" + items.get(position).get(VKGalleryVideo.videoIdKey);
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
                break;
        }
    }
}
