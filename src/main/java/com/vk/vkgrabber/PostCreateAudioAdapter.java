/*
 * Shows the audio attachments of a post being composed, each a HashMap holding a title and an
 * audio id. The id is stored as the remove button's tag, and a tap looks the id up again in the
 * list, so the removed index stays right even after earlier rows have shifted. Removing an item
 * also decrements the composer's attachCount and hides its audio list once nothing is left.
 */
package com.vk.vkgrabber;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

public final class PostCreateAudioAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    private PostCreate postCreate;
    private ArrayList attachments;

    public PostCreateAudioAdapter(PostCreate postCreate, ArrayList attachments) {
        this.postCreate = postCreate;
        this.attachments = attachments;
    }

    @Override
    public int getItemCount() {
        return attachments.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.post_create_attach_audio_row, parent, false);
        return new PostCreateAudioHolder(this, view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CharSequence title = (CharSequence) ((HashMap) attachments.get(position)).get(AudioParamKeys.titleKey);
        ((PostCreateAudioHolder) holder).titleView.setText(title);
        ((PostCreateAudioHolder) holder).removeButton.setTag(((HashMap) attachments.get(position)).get(AudioParamKeys.audioIdKey));
    }

    @Override
    public void onClick(View v) {

        String audioId = (String) v.getTag();
        int audioPosition = -1;

        // Finds the current index of the tapped id; if no item matches, nothing is removed.
        for (int i = 0; i < attachments.size(); i++) {
            if (audioId.equals(((HashMap) attachments.get(i)).get(AudioParamKeys.audioIdKey))) {
                audioPosition = i;
                break;
            }
        }

        if (audioPosition < 0) return;

        // attachCount drops by exactly one only when an item is actually removed, since the
        // unmatched case has already returned.
        postCreate.attachCount--;
        attachments.remove(audioPosition);
        // notifyItemRemoved lets RecyclerView animate just that row instead of rebinding every
        // row.
        notifyItemRemoved(audioPosition);
        if (attachments.isEmpty()) postCreate.audioList.setVisibility(View.GONE);
    }
}
