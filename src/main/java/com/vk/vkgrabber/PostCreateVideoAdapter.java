/*
 * Shows the video attachments of a post being composed, each a HashMap with a title and a video
 * id. The remove button carries the id as its tag, and a click searches the current list for it so
 * the correct index is removed even after earlier removals have shifted rows. Each removal lowers
 * the composer's attachCount and hides its videos list once the list is empty.
 */
package com.vk.vkgrabber;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

public final class PostCreateVideoAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    private PostCreate postCreate;
    private ArrayList attachments;

    public PostCreateVideoAdapter(PostCreate postCreate, ArrayList attachments) {
        this.postCreate = postCreate;
        this.attachments = attachments;
    }

    @Override
    public int getItemCount() {
        return attachments.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.post_create_attach_video_row, parent, false);
        return new PostCreateVideoHolder(this, view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CharSequence title = (CharSequence) ((HashMap) attachments.get(position)).get(VKGalleryVideo.titleKey);
        ((PostCreateVideoHolder) holder).titleView.setText(title);
        ((PostCreateVideoHolder) holder).removeButton.setTag(((HashMap) attachments.get(position)).get(VKGalleryVideo.videoIdKey));
    }

    @Override
    public void onClick(View v) {

        String videoId = (String) v.getTag();
        int videoPosition = -1;

        // Finds the current index of the tapped id; if no item matches, nothing is removed.
        for (int i = 0; i < attachments.size(); i++) {
            if (videoId.equals(((HashMap) attachments.get(i)).get(VKGalleryVideo.videoIdKey))) {
                videoPosition = i;
                break;
            }
        }

        if (videoPosition < 0) return;

        // attachCount drops only here, after a match was found, so it falls by one per video
        // actually removed.
        postCreate.attachCount--;
        attachments.remove(videoPosition);
        // Only the removed row is notified, so the remaining rows keep their views and shift with
        // an animation.
        notifyItemRemoved(videoPosition);
        if (attachments.isEmpty()) postCreate.videosList.setVisibility(View.GONE);
    }
}
