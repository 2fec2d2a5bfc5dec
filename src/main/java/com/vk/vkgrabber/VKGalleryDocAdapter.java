/*
 * Binds document rows (title, size in megabytes, extension and a check box) from string maps keyed
 * by VKGalleryDoc constants, and keeps each row's checked state in its own map. Binding sets the
 * check box's tag to the position before restoring its state, and onCheckedChanged uses that tag
 * to find the map to update.
 */
package com.vk.vkgrabber;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Document list; a check box on each row marks the document by writing "1" or "0" under
 * VKGalleryDoc.choiceKey.
 */
public final class VKGalleryDocAdapter extends RecyclerView.Adapter<VKGalleryDocHolder> implements CompoundButton.OnCheckedChangeListener {


    private VKGalleryDoc galleryDoc;
    private ArrayList<HashMap<String, String>> items;


    public VKGalleryDocAdapter(final VKGalleryDoc vkGalleryDoc, final ArrayList<HashMap<String, String>> items) {
        this.galleryDoc = vkGalleryDoc;
        this.items = items;
    }


    @Override
    public final int getItemCount() {
        return items.size();
    }


    @Override
    public final VKGalleryDocHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.vk_gallery_doc_row, parent, false);
        return new VKGalleryDocHolder(this, rowView);
    }


    @Override
    public final void onBindViewHolder(final VKGalleryDocHolder holder, final int position) {
        holder.titleView.setText(items.get(position).get(VKGalleryDoc.titleKey));

        final String sizeString = items.get(position).get(VKGalleryDoc.sizeKey);
        // The size is bytes divided by 1000 twice, then rounded to one decimal, so "2500000" shows
        // "2.5 mb ". The stored value must parse as a number.
        float size = Float.parseFloat(sizeString) / 1000 / 1000;
        final String stringSize = String.format(Locale.US, "%.1f", size) + " mb ";
        holder.sizeView.setText(stringSize);

        final String extString = items.get(position).get(VKGalleryDoc.extKey);
        holder.extView.setText(extString);

        holder.checkBox.setTag(position);
        // A missing choice value counts as unchecked. Because the tag is set just before, a
        // listener call fired by setChecked updates this row.
        holder.checkBox.setChecked("1".equals(items.get(position).get(VKGalleryDoc.choiceKey)));
    }


    @Override
    public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        final int position = (Integer) buttonView.getTag();

        switch (buttonView.getId()) {
            // Only the document check box id is handled.
            case R.id.cb_vkGalleryDoc:
                items.get(position).put(VKGalleryDoc.choiceKey, isChecked ? "1" : "0");
                break;
        }
    }
}
