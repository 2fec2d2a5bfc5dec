/*
 * Activity that lists the photo albums of the owner passed in the intent, in a grid filled by
 * GalleryAlbumsRequest. When an activity started from here returns OK, the chosen photo
 * attachments are passed straight back to this activity's caller and this screen closes.
 */
package com.vk.vkgrabber;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.GridView;

import java.util.ArrayList;

public class VKGalleryAlbums extends Activity {

    public static String arrAttachPhotoKey = "arrAttachPhoto";
    public static String typeKey = "type";
    public static String accountKey = "account";
    public static String groupKey = "group";
    public static String ownerIdKey = "ownerId";
    public static String albumIdKey = "albumId";
    public static String titleKey = "title";
    public static String sizeKey = "size";
    public static String photoSrcKey = "photoSrc";
    public static int requestCode;
    ArrayList albums = new ArrayList();
    GridView albumGrid;
    public String albumOwner;
    public String albumType;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any OK result is forwarded whatever its request code; a cancelled result leaves the
        // album list open.
        if (resultCode == RESULT_OK) {
            ArrayList photoAttaches = (ArrayList) data.getSerializableExtra(arrAttachPhotoKey);
            setResult(RESULT_OK, new Intent().putExtra(arrAttachPhotoKey, photoAttaches));
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vk_gallery_albums);
        // The owner comes from the groupIdKey extra and the type from typeKey; both are set before
        // GalleryAlbumsRequest is created below.
        albumOwner = getIntent().getStringExtra(GroupsAdminFragment.groupIdKey);
        albumType = getIntent().getStringExtra(typeKey);

        albumGrid = (GridView) findViewById(R.id.gv_vkGalleryAlbums);
        float density = getResources().getDisplayMetrics().density;
        // Each column takes half the screen width minus 6 dp: at 1080 px wide and density 3, that
        // is 540 - 18 = 522 px.
        int width = (int) (getResources().getDisplayMetrics().widthPixels / 2 - density * 6.0F);
        albumGrid.setColumnWidth(width);
        new GalleryAlbumsRequest(this);
    }
}
