/*
 * Lists feed names in a dialog and shows beside each one the number of entries stored under that
 * name in the manager's feedsPrefs string set. Tapping a row copies the name and its count into
 * the manager's views, marks the manager as having unsaved changes and dismisses the dialog. The
 * feed name travels from binding to click as the row layout's tag.
 */
package com.vk.vkgrabber;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashSet;

public final class ManagerPostponedFeedsAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    private ManagerPostponed     manager;
    private AlertDialog           dialog;
    private ArrayList     feeds;

    public ManagerPostponedFeedsAdapter(ManagerPostponed manager, AlertDialog dialog, ArrayList feeds) {
        this.manager = manager;
        this.dialog = dialog;
        this.feeds = feeds;
    }

    @Override
    public int getItemCount() {
        return feeds.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.manager_postponed_dialog_feeds_row, parent, false);
        return new ManagerPostponedFeedsHolder(this, view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        //используется как ключ для shared prefs
        String feedsTitle = (String) feeds.get(position);
        ((ManagerPostponedFeedsHolder) holder).nameView.setText(feedsTitle);
        // A name with no stored set counts as 0, because the default is an empty set.
        String groupNum = manager.getResources().getString(R.string.tv_managerPostponedFeedsSources) + " " +
                manager.feedsPrefs.getStringSet(feedsTitle, new HashSet<String>()).size();
        ((ManagerPostponedFeedsHolder) holder).countView.setText(groupNum);
        ((ManagerPostponedFeedsHolder) holder).itemLayout.setTag(feedsTitle);
    }

    @Override
    public void onClick(View v) {

        String feedsName = (String) v.getTag();
        switch (v.getId()) {
            case R.id.ll_managerPostponedDialogFeedsItem:

                manager.feedsNameView.setText(feedsName);
                String countText = manager.getResources().getString(R.string.tv_managerPostponedFeedsSourcesCount);
                // Each colon-space-digit match in the resource text is replaced by the real count.
                // For example, 'Sources: 0' with three entries becomes 'Sources: 3'. Text without
                // such a match is shown unchanged.
                String groupNum = countText.replaceAll(": \\d", ": " +
                        manager.feedsPrefs.getStringSet(feedsName, new HashSet<String>()).size());
                manager.sourcesCountView.setText(groupNum);
                manager.hasUnsavedChanges = true;
                dialog.dismiss();
        }
    }
}
