package com.vk.vkgrabber;

import android.content.DialogInterface;
import android.content.Intent;

import java.util.List;

/**
 * Launches the album picker in select mode for the owner at the clicked index; the result comes
 * back to the owner activity under request code 2.
 */
final class AlbumGroupClickListener implements DialogInterface.OnClickListener {
    private AlbumGroupChooser owner;
    private List albums;

    AlbumGroupClickListener(AlbumGroupChooser chooser, List albums) {
        this.owner = chooser;
        this.albums = albums;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        owner.activity.startActivityForResult(new Intent(owner.activity, VKGalleryAlbums.class).putExtra(GroupsAdminFragment.groupIdKey, (String) albums.get(i)).putExtra(VKGalleryAlbums.typeKey, VKGalleryAlbums.groupKey), 2);
    }
}
