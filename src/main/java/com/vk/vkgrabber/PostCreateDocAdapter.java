/*
 * Shows the document attachments of a post being composed; each item is a HashMap with a title and
 * a document id. Binding puts the id on the remove button, and a tap searches the list for that id
 * so the right index is removed even after other rows have moved. Each removal lowers the
 * composer's attachCount by one and hides its docs list when the list becomes empty.
 */
package com.vk.vkgrabber;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

public final class PostCreateDocAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    private PostCreate postCreate;
    private ArrayList attachments;

    public PostCreateDocAdapter(PostCreate postCreate, ArrayList attachments) {
        this.postCreate = postCreate;
        this.attachments = attachments;
    }

    @Override
    public int getItemCount() {
        return attachments.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.post_create_attach_doc_row, parent, false);
        return new PostCreateDocHolder(this, view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CharSequence title = (CharSequence) ((HashMap) attachments.get(position)).get(VKGalleryDoc.titleKey);
        ((PostCreateDocHolder) holder).titleView.setText(title);
        ((PostCreateDocHolder) holder).removeButton.setTag(((HashMap) attachments.get(position)).get(VKGalleryDoc.docIdKey));
    }

    @Override
    public void onClick(View v) {

        String docId = (String) v.getTag();
        int docPosition = -1;

        // Finds the current index of the tapped id; if no item matches, nothing is removed.
        for (int i = 0; i < attachments.size(); i++) {
            if (docId.equals(((HashMap) attachments.get(i)).get(VKGalleryDoc.docIdKey))) {
                docPosition = i;
                break;
            }
        }

        if (docPosition < 0) return;

        // This is reached only for a matched id, so attachCount falls by one per document actually
        // removed.
        postCreate.attachCount--;
        attachments.remove(docPosition);
        // Notifying a single removal keeps the other rows' views and lets RecyclerView animate the
        // gap.
        notifyItemRemoved(docPosition);
        if (attachments.isEmpty()) postCreate.docsList.setVisibility(View.GONE);
    }
}
