/*
 * Binds a list of comment maps, keyed by CommentParser constants, to RecyclerView rows, and opens
 * the commenter's VK page when a row's photo is clicked. onBindViewHolder fills each row's text,
 * online badge and photo, and stores the comment id as the photo's tag. onClick reads that tag
 * back and scans the list for the matching comment to get its author id.
 */
package com.vk.vkgrabber;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

public final class CommentsAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    /**
     * Each element is a HashMap from CommentParser keys to String values; the constructor keeps
     * the list reference it is given.
     */
    private ArrayList items;

    private Comments activity;

    public CommentsAdapter(Comments activity, ArrayList items) {
        this.activity = activity;
        this.items = items;
    }


    @Override
    public final int getItemCount() {
        return items.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.comments_row, viewGroup, false);
        CommentViewHolder viewHolder = new CommentViewHolder(this, view);
        return viewHolder;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        CommentViewHolder holder = (CommentViewHolder) viewHolder;
        String userId = (String) ((HashMap) items.get(i)).get(CommentParser.fromIdKey);
        holder.nameView.setText((String) ((HashMap) items.get(i)).get(CommentParser.commentNameKey));
        holder.dateView.setText((String) ((HashMap) items.get(i)).get(CommentParser.dateFormatKey));
        holder.bodyView.setText((String) ((HashMap) items.get(i)).get(CommentParser.textKey));
        // Only the exact string "1" shows the badge; INVISIBLE rather than GONE keeps the row's
        // layout the same either way.
        holder.onlineView.setVisibility(((HashMap) items.get(i)).get(CommentParser.onlineKey).equals("1") ? View.VISIBLE : View.INVISIBLE);

        // onClick gets no position, so it finds this row's item again through this comment id tag.
        holder.photoView.setTag(((HashMap) items.get(i)).get(CommentParser.commentIdKey));

        // Each author id gets its own cache path, so a photo is cached per user rather than per
        // comment.
        String userCache = VKGrabber.appDirPath + VKGrabber.cacheDirName + VKGrabber.userCacheDir + userId;
        String url100 = (String) ((HashMap) items.get(i)).get(CommentParser.photo100Key);
        ImageLoader.load(holder.photoView, url100, userCache);
    }

    @Override
    public final void onClick(View v) {
        String holderTag = v.getTag().toString();

        // If no item has this comment id, itemIndex stays -1 and the lookup below throws.
        int itemIndex = -1;
        for (int s = 0; s < items.size(); s++) {
            if (((HashMap) items.get(s)).get(CommentParser.commentIdKey).equals(holderTag)) {
                itemIndex = s;
                break;
            }
        }

        if (v.getId() == R.id.iv_commentPhoto) {
            String link;
            String userId = (String) ((HashMap) items.get(itemIndex)).get(CommentParser.fromIdKey);
            // An all-digit id such as "42" is a user and opens id42; any other, such as "-42", is
            // treated as a community and opens club42 once the minus is removed.
            if (userId.replaceAll("\\d", "").isEmpty()) link = "id" + userId;
            else link = "club" + userId.replaceAll("-", "");

            Uri address = Uri.parse("http://vk.com/" + link);
            Intent openLink = new Intent(Intent.ACTION_VIEW, address);
            activity.startActivity(openLink);
        }
    }
}
