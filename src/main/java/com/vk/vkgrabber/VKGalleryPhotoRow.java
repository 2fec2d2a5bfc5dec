/*
 * An image view that measures itself as a square, using its given width for both sides, so every
 * photo cell keeps a 1:1 shape whatever height the parent offers.
 */
package com.vk.vkgrabber;

import android.content.Context;
import android.util.AttributeSet;

public class VKGalleryPhotoRow extends android.support.v7.widget.AppCompatImageView {

    public VKGalleryPhotoRow(Context context) {
        super(context);
    }

    public VKGalleryPhotoRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VKGalleryPhotoRow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height spec is ignored, and the width resolved from the parent's spec becomes both
        // dimensions.
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        setMeasuredDimension(width, width);
    }

    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Passing w as the new height keeps the reported size square.
        super.onSizeChanged(w, w, oldw, oldh);
    }

}
