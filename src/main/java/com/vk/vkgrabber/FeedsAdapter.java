/*
 * Binds a list of feeds to RecyclerView rows and handles taps on them. Each item is a HashMap
 * holding String values under FeedsFragment.feedsNameKey and feedsCountKey. Binding stores the
 * feed name as the tag of the row and of its edit icon. The adapter is also the click listener, so
 * onClick reads that tag back to know which feed was tapped.
 */
package com.vk.vkgrabber;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

public final class FeedsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    VKGrabber activity;
    /**
     * Raw list whose elements are cast to HashMap when read, so any other element type fails with
     * a ClassCastException during binding.
     */
    ArrayList items;
    FeedsFragment fragment;

    public FeedsAdapter(VKGrabber activity, FeedsFragment fragment, ArrayList items) {
        this.activity = activity;
        this.fragment = fragment;
        this.items = items;
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    // Создание ViewHolder элементов
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.feeds_row, parent, false);
        // The adapter passes itself to the holder together with the inflated row.
        return new FeedViewHolder(this, itemView);
    }

    // Привязывание данных к элементам ViewHolder
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FeedViewHolder feedViewHolder = (FeedViewHolder)holder;

        String feedName = (String)((HashMap)items.get(position)).get(FeedsFragment.feedsNameKey);
        feedViewHolder.nameText.setText(feedName);
        String countLabel = activity.getResources().getString(R.string.tv_feedsSourcesCount);
        // The count shown is the resource label, one space, then the stored count string, e.g.
        // "<label> 5".
        feedViewHolder.sourcesCountText.setText(
                countLabel + " " + (String)((HashMap)items.get(position)).get(FeedsFragment.feedsCountKey));
        // Tags are set on every bind, so a recycled row always reports the feed it currently
        // shows.
        feedViewHolder.itemLayout.setTag(feedName);
        feedViewHolder.editImage.setTag(feedName);
    }

    @Override
    public final void onClick(View v) {
        String feedName = (String)v.getTag();

        // Only these two ids are handled, and a click from any other view does nothing.
        switch (v.getId()) {
            case R.id.ll_feedsItem:
                // Opens the Sources screen and passes the feed name as an extra under the same key
                // the list uses.
                activity.startActivity(
                        new Intent(activity, Sources.class).putExtra(FeedsFragment.feedsNameKey, feedName));
                break;
            case R.id.iv_feedsEdit:
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                dialogBuilder.setTitle(R.string.feedsDialogMenuTitle);
                String dialogMessage = activity.getResources().getString(R.string.feedsDialogMenuMessage);
                // The message quotes the feed name on a new line below the resource text.
                dialogBuilder.setMessage(dialogMessage + "\n\"" + feedName + "\"");
                // Remove goes on the negative button and Edit on the positive one, and each
                // listener gets the adapter and the feed name.
                dialogBuilder.setNegativeButton(
                        R.string.feedsDialogMenuRemove, new RemoveItemClickListener(this, feedName));
                dialogBuilder.setPositiveButton(
                        R.string.feedsDialogMenuEdit, new FeedsCreateClickListener(this, feedName));
                AlertDialog dialogMenu = dialogBuilder.create();
                dialogMenu.show();
                break;
        }
    }
}
