/*
 * Turns a tap on the group-choice dialog into opening the album gallery for the group id at the
 * tapped position, with request code 2.
 */
package com.vk.vkgrabber;

import android.content.DialogInterface;
import android.content.Intent;

import java.util.List;

final class AlbumGroupClickListener implements DialogInterface.OnClickListener {
    private AlbumGroupChooser owner;
    private List groupIds;

    AlbumGroupClickListener(AlbumGroupChooser chooser, List groupIds) {
        this.owner = chooser;
        this.groupIds = groupIds;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The position must be a valid index into groupIds, and the element at that index must be
        // a String, or the cast fails.
        owner.activity.startActivityForResult(new Intent(owner.activity, VKGalleryAlbums.class).putExtra(GroupsAdminFragment.groupIdKey, (String) groupIds.get(i)).putExtra(VKGalleryAlbums.typeKey, VKGalleryAlbums.groupKey), 2);
    }
}
