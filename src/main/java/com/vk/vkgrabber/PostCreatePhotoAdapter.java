/*
 * Shows the photo attachments of a post being composed, where each item is a file path string.
 * Every row is sized as a square matching the current height of the composer's photo list and
 * shows the decoded file. Removing a photo deletes its file from storage, drops it from the list,
 * lowers the composer's attachCount and hides the photo list when it becomes empty.
 */
package com.vk.vkgrabber;

import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.File;
import java.util.ArrayList;

public final class PostCreatePhotoAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    private PostCreate postCreate;
    private ArrayList attachments;

    public PostCreatePhotoAdapter(PostCreate postCreate, ArrayList attachments) {
        this.postCreate = postCreate;
        this.attachments = attachments;
    }

    @Override
    public int getItemCount() {
        return attachments.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.post_create_attach_photo_row, parent, false);
        return new PostCreatePhotoHolder(this, view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Width and height both take the list's height, so a 120 px high strip gives 120×120 px
        // thumbnails.
        int imageSize = postCreate.photosList.getHeight();
        ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(imageSize, imageSize);
        ((PostCreatePhotoHolder) holder).photoView.setLayoutParams(params);

        String path = (String) attachments.get(position);
        ((PostCreatePhotoHolder) holder).photoView.setImageBitmap(BitmapFactory.decodeFile(path));
        ((PostCreatePhotoHolder) holder).removeButton.setTag(attachments.get(position));
    }

    @Override
    public void onClick(View v) {

        String filePath = (String) v.getTag();
        int attachPosition = -1;

        // The tag is the file path; if no path matches, the tap is ignored.
        for (int i = 0; i < attachments.size(); i++) {
            if (filePath.equals(attachments.get(i))) {
                attachPosition = i;
                break;
            }
        }

        if (attachPosition < 0) return;

        switch (v.getId()) {
            // Only the remove button's id triggers removal; any other view using this listener
            // does nothing.
            case R.id.iv_postCreateAttachPhotoRemove:

                postCreate.attachCount--;
                // The path is read from the list at this index, so the file must be deleted before
                // the entry is removed.
                new File((String) attachments.get(attachPosition)).delete();
                attachments.remove(attachPosition);
                notifyItemRemoved(attachPosition);

                if (attachments.isEmpty()) postCreate.photosList.setVisibility(View.GONE);

                break;
        }
    }
}
