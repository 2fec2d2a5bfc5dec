/*
 * Shows photo albums as rows with a thumbnail, title and size, from string maps keyed by
 * VKGalleryAlbums constants. getView reuses a recycled row when it is given one and stores the
 * position in the row's tag. onClick reads that tag back and opens VKGalleryPhoto for the chosen
 * album, expecting a result under VKGalleryAlbums.requestCode.
 */
package com.vk.vkgrabber;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public final class VKGalleryAlbumsAdapter extends BaseAdapter implements View.OnClickListener {


    private VKGalleryAlbums activity;
    private ArrayList<HashMap<String, String>> items;


    public VKGalleryAlbumsAdapter(final VKGalleryAlbums activity, final ArrayList<HashMap<String, String>> items) {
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
        TextView titleView;
        TextView sizeView;

        // Only a newly inflated row gets the click listener; a recycled row already has it, so
        // each row gets it once.
        if (rowView == null) {
            final LayoutInflater layoutInflater = activity.getLayoutInflater();
            layout = (FrameLayout) layoutInflater.inflate(R.layout.vk_gallery_albums_row, null);

            thumbView = (ImageView) layout.findViewById(R.id.iv_vkGalleryAlbum);
            titleView = (TextView) layout.findViewById(R.id.tv_vkGalleryAlbumTitle);
            sizeView = (TextView) layout.findViewById(R.id.tv_vkGalleryAlbumSize);

            layout.setOnClickListener(this);
        }
        else {
            layout = (FrameLayout) rowView;
            thumbView = (ImageView) layout.findViewById(R.id.iv_vkGalleryAlbum);
            titleView = (TextView) layout.findViewById(R.id.tv_vkGalleryAlbumTitle);
            sizeView = (TextView) layout.findViewById(R.id.tv_vkGalleryAlbumSize);
        }


        // The tag is rewritten on every call because a recycled row may have shown a different
        // position before.
        layout.setTag(position);

        final String albumId = items.get(position).get(VKGalleryAlbums.albumIdKey);
        titleView.setText(items.get(position).get(VKGalleryAlbums.titleKey));
        sizeView.setText(items.get(position).get(VKGalleryAlbums.sizeKey));
        // The cache path ends in the album id, under the same photoCacheDir that the photo adapter
        // uses for photo ids.
        cacheKey = VKGrabber.appDirPath + VKGrabber.cacheDirName + VKGrabber.photoCacheDir + albumId;
        final String photoString = items.get(position).get(VKGalleryAlbums.photoSrcKey);
        ImageLoader.load(thumbView, photoString, cacheKey);

        return layout;
    }


    @Override
    public final void onClick(final View v) {
        final int position = (Integer) v.getTag();
        final String albumId = items.get(position).get(VKGalleryAlbums.albumIdKey);

        // The owner and album type come from the activity's current fields; only the album id
        // comes from the tapped row.
        final Intent intent = new Intent(activity, VKGalleryPhoto.class)
                .putExtra(GroupsAdminFragment.groupIdKey, activity.albumOwner)
                .putExtra(VKGalleryAlbums.typeKey, activity.albumType)
                .putExtra(VKGalleryAlbums.albumIdKey, albumId);

        int requestCode = VKGalleryAlbums.requestCode;
        activity.startActivityForResult(intent, requestCode);
    }
}
