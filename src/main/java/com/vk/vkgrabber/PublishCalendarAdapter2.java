/*
 * Shows a list of post maps with one PostView2 per row, built in code rather than inflated from a
 * layout. Each bind hands the row its map and passes this adapter as a PostRemoveListener.
 * onPostRemoved drops the matching row from the shared list and animates its removal.
 */
package com.vk.vkgrabber;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

public final class PublishCalendarAdapter2 extends RecyclerView.Adapter implements PostRemoveListener {
    private PublishCalendar calendar;
    private ArrayList items;

    public PublishCalendarAdapter2 (PublishCalendar publishCalendar, ArrayList publishItems) {
        calendar = publishCalendar;
        items = publishItems;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each holder gets a fresh PostView2 tied to the calendar. viewType is ignored because all
        // rows are alike.
        PostView2 postView = new PostView2(calendar);
        return new PublishCalendarHolder(this, postView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((PublishCalendarHolder) holder).postView.bind(this, (HashMap) items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onPostRemoved(String id) {
        // Scans for the first row whose WallPostParser.postId value equals id. That map value must
        // be non-null because equals is called on it.
        int rowPosition = -1;
        for (int i = 0; i < items.size(); i ++) {
            if (((HashMap) items.get(i)).get(WallPostParser.postId).equals(id)) {
                rowPosition = i;
                break;
            }
        }

        // The list is changed before notifyItemRemoved, so the count the RecyclerView reads
        // afterwards already leaves the row out.
        items.remove(rowPosition);
        notifyItemRemoved(rowPosition);
    }
}
