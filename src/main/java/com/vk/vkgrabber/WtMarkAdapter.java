/*
 * Lists watermark images, each a HashMap with a file name under markName and a size string under
 * markSize. Binding shows the name, colors the size red above 500 kb and green otherwise, and
 * decodes the file from the watermark directory as a preview. A click passes the full path of that
 * mark to the composer's setWatermark, using the position stored in the row layout's tag.
 */
package com.vk.vkgrabber;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vk.api.ErrorLogger;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

public final class WtMarkAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    private PostCreateWTMark    postCreateWtMark;
    private ArrayList           items;

    public WtMarkAdapter(PostCreateWTMark postCreateWtMark, ArrayList items) {
        this.postCreateWtMark = postCreateWtMark;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wt_mark_row, parent, false);
        return new WtMarkHolder(this, view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        String markName = (String) ((HashMap) items.get(position)).get("markName");
        ((WtMarkHolder) holder).nameView.setText(markName);

        // markSize must be an integer string or parseInt throws. For example, '620' is shown dark
        // red and '500' dark green, since the test is strictly greater than 500.
        String color = (Integer.parseInt((String) ((HashMap) items.get(position)).get("markSize")) > 500) ? "<font color=#770000>" : "<font color=#007700>";
        Spanned sizeHtml = Html.fromHtml(color + ((HashMap) items.get(position)).get("markSize") + " kb</font>");
        ((WtMarkHolder) holder).sizeView.setText(sizeHtml);

        try {
            Bitmap bitmap = BitmapFactory.decodeStream(new BufferedInputStream(new FileInputStream(VKGrabber.appDirPath +
                    VKGrabber.watermarkDir + markName)));
            ((WtMarkHolder) holder).photoView.setImageBitmap(bitmap);
        } catch (FileNotFoundException e) {
            // A missing file is only logged; binding continues and the tag is still set.
            ErrorLogger.logError(ErrorLogger.tagWtm, e.toString(), "");
        }

        ((WtMarkHolder) holder).layout.setTag(position);
    }

    @Override
    public void onClick(View v) {

        int position = (int) v.getTag();
        postCreateWtMark.setWatermark(VKGrabber.appDirPath + VKGrabber.watermarkDir + ((HashMap) items.get(position)).get("markName"));
    }
}
