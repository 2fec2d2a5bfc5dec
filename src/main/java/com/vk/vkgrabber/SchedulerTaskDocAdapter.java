/*
 * Adapter for a task screen's list of attached documents. It inflates one row layout per item and
 * binds the title from the shared list.
 */
package com.vk.vkgrabber;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Read-only list of attached documents. It shows only each document's title, keyed by
 * VKGalleryDoc.titleKey. It sets no click handling.
 */
public final class SchedulerTaskDocAdapter extends RecyclerView.Adapter {
    private SchedulerTask activity;
    private ArrayList docs;

    public SchedulerTaskDocAdapter(SchedulerTask taskActivity, ArrayList docItems) {
        activity = taskActivity;
        docs = docItems;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows use scheduler_task_attach_doc_row. viewType is ignored because all rows are alike.
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.scheduler_task_attach_doc_row, parent, false);
        return new SchedulerTaskDocHolder(this, rowView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SchedulerTaskDocHolder docHolder = (SchedulerTaskDocHolder) holder;

        // getItemCount reads the list directly, so whoever changes the list must notify this
        // adapter.
        docHolder.titleText.setText((String) ((HashMap) docs.get(position)).get(VKGalleryDoc.titleKey));
    }

    @Override
    public int getItemCount() {
        return docs.size();
    }
}
