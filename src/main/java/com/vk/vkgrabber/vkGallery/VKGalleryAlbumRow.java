/*
 * Keeps its view square: the measured height copies the measured width, and size-change callbacks
 * report the width as the height.
 */
package com.vk.vkgrabber.vkGallery;

import android.content.Context;
import android.support.v7.widget.q;
import android.util.AttributeSet;

public class VKGalleryAlbumRow extends q {
    @Override
    public void JloLLIaPa() {}


    public VKGalleryAlbumRow(Context context) {
        super(context);
    }

    public VKGalleryAlbumRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VKGalleryAlbumRow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Square cell: height follows width
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec decides both sides. Example: an exact width of 300 gives 300x300.
        int height = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        setMeasuredDimension(height, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Passes w for the height so the superclass sees the same square as onMeasure.
        super.onSizeChanged(w, w, oldw, oldh);
    }

}
