/*
 * Shows the publish times of a PostponedPublishDialog in a RecyclerView, reading the dialog's
 * current list on every count and bind rather than keeping a copy. A short tap only shows a hint
 * toast. A long tap on a time view removes that time, saves the remaining times for the account
 * and refreshes the dialog.
 */
package com.vk.vkgrabber;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.vk.api.AccountPrefs;

public final class PublishTimeAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener {
    private Context context;
    private PostponedPublishDialog publishDialog;

    public PublishTimeAdapter(Context context, PostponedPublishDialog postponedPublishDialog){
        this.context = context;
        this.publishDialog = postponedPublishDialog;
    }

    @Override public int getItemCount() {
        return publishDialog.currentTimes().size();
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_postponed_publish_set_time_row, parent, false);
        return new PostponedTimeHolder2(this, view);
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PostponedTimeHolder2 viewHolder = (PostponedTimeHolder2) holder;
        String time = publishDialog.currentTimes().get(position);
        viewHolder.timeView.setText(time);
        // The time string itself is the tag, so a long click finds its entry by value.
        viewHolder.timeView.setTag(time);
    }

    @Override public void onClick(View v) {
        Toast.makeText(context, R.string.dialogPostponedPublishSetTimeHint, Toast.LENGTH_SHORT).show();
    }

    @Override public boolean onLongClick(View v) {
        String time = (String) v.getTag();
        int idx = 0;
        // If the same time appears twice, the first equal entry is the one removed.
        for(int i = 0; i < publishDialog.currentTimes().size(); i++){
            if(time.equals(publishDialog.currentTimes().get(i))){
                idx = i;
                break;
            }
        }
        if(v.getId() == R.id.tv_dialogPostponedPublishSetTime){
            // The time is removed before saving, so the saved list no longer holds it.
            publishDialog.currentTimes().remove(idx);
            notifyItemRemoved(idx);
            new PublishTimeSaver(context).saveTimes(AccountPrefs.getAccountId(context), publishDialog);
            publishDialog.customTimeList.getAdapter().notifyItemRemoved(idx);
            publishDialog.refreshTimes();
        }
        // Returning true consumes the long press.
        return true;
    }
}
