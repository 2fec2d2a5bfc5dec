/*
 * Shows gallery items in a full-screen pager, starting at the position given in the intent (0 if
 * absent). Configuration changes are forwarded to configListener, which other code must assign
 * before one arrives. The activity closes itself once it stops.
 */
package com.vk.vkgrabber.techExecute;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.vk.vkgrabber.adapters.GalleryPhotoAdapter;
import com.vk.vkgrabber.grabber.GeneralClass;

import java.util.ArrayList;

public class GalleryPhoto extends Activity {

    public static String positionExtraKey = "position";
    public static String dataExtraKey = "data";
    public GeneralClass app;
    public ConfigChangeListener configListener;

    public void noOp() {}

    public interface ConfigChangeListener {
        void applyConfiguration(Configuration newConfig);

        default void noOp() {}
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        configListener.applyConfiguration(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (GeneralClass)this.getApplication();
        Intent intent = this.getIntent();
        int position = intent.getIntExtra(positionExtraKey, 0);
        // The list is passed to the adapter as is, without checking what type its items are.
        ArrayList galleryItems = (ArrayList) intent.getSerializableExtra(dataExtraKey);

        GalleryViewPager viewPager = new GalleryViewPager(this);
        setContentView(viewPager);

        viewPager.setAdapter(new GalleryPhotoAdapter(this, galleryItems, viewPager));
        viewPager.setCurrentItem(position);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Finishing here means the pager is not kept once it is no longer visible.
        finish();
    }

}
