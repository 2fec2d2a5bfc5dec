/*
 * Shows postponed posts as PostponedPostView rows, each bound to its HashMap together with this
 * adapter as a PostRemovedListener. When a view reports a removed post id, the adapter finds the
 * first item with that postId, removes it, notifies the list and asks the stack to refresh its
 * title.
 */
package com.vk.vkgrabber;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

public final class PostponedStackAdapter extends RecyclerView.Adapter implements PostRemovedListener {

    private ArrayList items;
    private PostponedStack stack;

    public PostponedStackAdapter(PostponedStack postponedStack, ArrayList items) {
        this.stack = postponedStack;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        PostponedPostView postView = new PostponedPostView(stack);
        return new PostponedStackHolder(this, postView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((PostponedStackHolder) holder).view.bind(this, (HashMap) items.get(position));
    }

    @Override
    public void onPostRemoved(String id) {

        int position = -1;
        // The size is read once into l, which holds because the list does not change inside the
        // loop.
        for (int i = 0, l = items.size(); i < l; i++) {

            if (((HashMap) items.get(i)).get(WallPostParser.postId).equals(id)) {
                position = i;
                break;
            }
        }

        items.remove(position);
        notifyItemRemoved(position);
        stack.refreshTitle();
    }
}
