/*
 * Binds the list of postpone times from PostponedPublishDialog to rows of a RecyclerView. The row
 * whose time equals the dialog's selectedTime is shown in green, and every other row in grey. A
 * tap on a row's time view stores that time as selected and asks the dialog to refresh.
 */
package com.vk.vkgrabber;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class PostponedAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    private PostponedPublishDialog dataSource;
	private Context context;

    public PostponedAdapter(Context context, PostponedPublishDialog dataSource) {
    	this.context = context;
        this.dataSource = dataSource;
    }

    @Override
    public final int getItemCount() {
        // The count is read from the dialog on every call, so it follows any change to
        // currentTimes after refreshTimes.
        return dataSource.currentTimes().size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.dialog_postponed_publish_row, parent, false);
        // The adapter passes itself to the holder, so row clicks arrive in onClick below.
        return new PostponedTimeHolder(this, view);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PostponedTimeHolder timeHolder = (PostponedTimeHolder) holder;
        String currentTime = dataSource.currentTimes().get(position);
        timeHolder.customTimeView.setText(currentTime);
        if (currentTime.equals(dataSource.selectedTime))
	        timeHolder.customTimeView.setTextColor(context.getResources().getColor(R.color.colorGreen));
        else timeHolder.customTimeView.setTextColor(context.getResources().getColor(R.color.colorLightGrey));
        // The tag carries the row's time so onClick can recover it from the view alone.
        timeHolder.customTimeView.setTag(currentTime);
    }

    @Override
    public final void onClick(View v) {
        String time = (String) v.getTag();
        // Only clicks on the custom-time view change the selection.
        if (v.getId() == R.id.tv_dialogPostponedPublishCustomTime) {
            dataSource.selectedTime = time;
            dataSource.refreshTimes();
        }
    }
}
