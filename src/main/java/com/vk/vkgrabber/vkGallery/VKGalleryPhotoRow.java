/*
 * A square view: onMeasure keeps the width allowed by the layout and sets the height equal to it,
 * and onSizeChanged passes the width as the new height to the superclass.
 */
package com.vk.vkgrabber.vkGallery;

import android.content.Context;
import android.support.v7.widget.q;
import android.util.AttributeSet;

// Объект строки галереи фотографий
public class VKGalleryPhotoRow extends q {

    public VKGalleryPhotoRow(Context context) {
        super(context);
    }

    public VKGalleryPhotoRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VKGalleryPhotoRow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Width follows the spec, falling back to the suggested minimum only when the spec is
        // unspecified.
        int desiredSize = getSuggestedMinimumWidth();
        int measuredSize = getDefaultSize(desiredSize, widthMeasureSpec);

        setMeasuredDimension(measuredSize, measuredSize);
    }

    @Override
    protected  void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, w, oldw, oldh);
    }

    @Override
    public void JloLLIaPa() {

    }

}
