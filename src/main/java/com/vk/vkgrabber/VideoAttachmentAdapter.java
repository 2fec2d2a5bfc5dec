/*
 * Binds video attachment maps to card rows in a RecyclerView and opens a video's page when its
 * frame is tapped. The adapter is itself the click listener for every holder's frame. Each bind
 * tags the frame with its position, so onClick can look up the matching map.
 */
package com.vk.vkgrabber;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public final class VideoAttachmentAdapter extends RecyclerView.Adapter<VideoAttachmentViewHolder> implements View.OnClickListener {

    private PostponedStack activity;
    private ArrayList videos;

    public VideoAttachmentAdapter(PostponedStack activity, ArrayList videos) {
        this.activity = activity;
        this.videos = videos;
    }

    @Override
    public final int getItemCount() {
        return videos.size();
    }


    @Override
    public final VideoAttachmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.post_attach_video_row, parent, false);
        return new VideoAttachmentViewHolder(this, itemView);
    }

    @Override
    public final void onBindViewHolder(VideoAttachmentViewHolder holder, int position) {

        // The frame size is read from the map as pixel strings, and both must parse as integers.
        int width = Integer.parseInt((String) ((HashMap) videos.get(position)).get(AttachmentParser.ivWidth));
        int height = Integer.parseInt((String) ((HashMap) videos.get(position)).get(AttachmentParser.ivHeight));
        holder.frame.setLayoutParams(new FrameLayout.LayoutParams(width, height));

        String videoId = (String) ((HashMap) videos.get(position)).get(AttachmentParser.videoId);

        holder.title.setText((String) ((HashMap) videos.get(position)).get(AttachmentParser.videoTitle));
        final int duration = Integer.parseInt((String) ((HashMap) videos.get(position)).get(AttachmentParser.videoDuration ));
        // The duration is in seconds: 125 gives "2:05 min". Locale.US keeps the digits ASCII.
        holder.duration.setText(duration / 60 + ":" + String.format(Locale.US,"%02d", duration % 60) + " min");

        // The tag is refreshed on every bind because holders are recycled across positions.
        holder.frame.setTag(position);

        // The thumbnail is cached under the video id.
        String saveTo = VKGrabber.appDirPath + VKGrabber.cacheDirName + VKGrabber.photoCacheDir + videoId;
        String src = (String) ((HashMap) videos.get(position)).get(AttachmentParser.videoPhotoSrc);
        ImageLoader.load(holder.thumbnail, src, saveTo);
    }

    @Override
    public final void onClick(View view) {
        // Relies on the position tag set in onBindViewHolder.
        int index = (Integer) view.getTag();
        // The link has the form video<ownerId>_<videoId>.
        Uri uri = Uri.parse("http://vk.com/video" + (String) ((HashMap) videos.get(index)).get(AttachmentParser.videoOwnerId) + "_" + (String) ((HashMap) videos.get(index)).get(AttachmentParser.videoId));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        activity.startActivity(intent);
    }
}
