package com.vk.vkgrabber;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.Date;

/**
 * Starts the chosen photo source of a post being created. The results come back to PostCreate
 * under request code 1 (an image of the device), 2 (photos of VK albums) and 3 (the camera).
 */
final class AttachPhotoSourceListener implements DialogInterface.OnClickListener {

    private PostCreate postCreate;

    AttachPhotoSourceListener(PostCreate postCreate) {
        this.postCreate = postCreate;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                pickIntent.setType("image/*");
                postCreate.startActivityForResult(pickIntent, 1);
                break;
            case 1:
                // The camera writes into the post's photo folder; PostCreate reads the file from
                // cameraPhotoPath and deletes it once the scaled copy is saved.
                new File(PostCreate.cacheDir).mkdirs();
                File photoFile = new File(PostCreate.cacheDir + "camera" + new Date().getTime() + ".jpg");
                postCreate.cameraPhotoPath = photoFile.getPath();
                Uri photoUri = FileProvider.getUriForFile(postCreate, postCreate.getPackageName() + ".provider", photoFile);
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                postCreate.startActivityForResult(cameraIntent, 3);
                break;
            case 2:
                new AlbumGroupChooser(postCreate);
                break;
        }
    }
}
