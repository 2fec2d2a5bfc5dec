/*
 * Image view that is always square: onMeasure sets the height to the width it resolves from the
 * width spec and ignores the height spec.
 */
package com.vk.vkgrabber;

import android.content.Context;
import android.util.AttributeSet;

public class VKGalleryAlbumRow extends android.support.v7.widget.AppCompatImageView {

    public VKGalleryAlbumRow(Context context) {
        super(context);
    }

    public VKGalleryAlbumRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VKGalleryAlbumRow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int desiredWidth = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        setMeasuredDimension(desiredWidth, desiredWidth);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The width is also passed as the new height, so size-change handling sees a square too.
        super.onSizeChanged(w, w, oldw, oldh);
    }
}
