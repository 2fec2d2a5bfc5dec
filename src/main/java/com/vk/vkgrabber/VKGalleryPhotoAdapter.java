/*
 * Shows photo thumbnails with a check box each, from string maps keyed by VKGalleryPhoto
 * constants, and stores each box's state as "1" or "0" under choiceKey in the row's map. getView
 * reuses recycled rows and attaches the check-box listener only when it inflates a row. It tags
 * the box with its position on every call, so onCheckedChanged updates the right map.
 */
package com.vk.vkgrabber;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;

public final class VKGalleryPhotoAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {


    private VKGalleryPhoto activity;


    private ArrayList<HashMap<String, String>> items;


    public VKGalleryPhotoAdapter(final VKGalleryPhoto activity, final ArrayList<HashMap<String, String>> items) {
        this.activity = activity;
        this.items = items;
    }


    @Override
    public final int getCount() {
        return items.size();
    }


    @Override
    public final Object getItem(final int position) {
        return items.get(position);
    }


    @Override
    public final long getItemId(final int position) {
        // The position doubles as the item id.
        return position;
    }


    @Override
    public final View getView(final int position, View rowView, final ViewGroup parent) {
        String cacheKey;
        FrameLayout layout;
        ImageView thumbView;
        CheckBox checkBox;

        if (rowView == null) {
            final LayoutInflater layoutInflater = activity.getLayoutInflater();
            layout = (FrameLayout) layoutInflater.inflate(R.layout.vk_gallery_photo_row, null);
            thumbView = (ImageView) layout.findViewById(R.id.iv_vkGalleryPhoto);
            checkBox = (CheckBox) layout.findViewById(R.id.cb_vkGalleryPhoto);
            // The listener is attached only here, so each inflated box gets it once and recycled
            // boxes keep it.
            checkBox.setOnCheckedChangeListener(this);
        }
        else {
            layout = (FrameLayout) rowView;
            thumbView = (ImageView) layout.findViewById(R.id.iv_vkGalleryPhoto);
            checkBox = (CheckBox) layout.findViewById(R.id.cb_vkGalleryPhoto);
        }

        // Tag must be set before setChecked, which fires the listener
        checkBox.setTag(position);
        // Here equals is called on the stored choice value, so every row map must contain
        // choiceKey.
        checkBox.setChecked(items.get(position).get(VKGalleryPhoto.choiceKey).equals("1"));

        final String photoId = items.get(position).get(VKGalleryPhoto.photoIdKey);
        // The cache path is app dir + cache dir name + photoCacheDir + photo id, and the 130-size
        // image is the one loaded.
        cacheKey = VKGrabber.appDirPath + VKGrabber.cacheDirName + VKGrabber.photoCacheDir + photoId;
        final String photoString = items.get(position).get(VKGalleryPhoto.photo130Key);
        ImageLoader.load(thumbView, photoString, cacheKey);

        return layout;
    }


    @Override
    public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        final int position = (Integer) buttonView.getTag();
        items.get(position).put(VKGalleryPhoto.choiceKey, isChecked ? "1" : "0");
    }
}
