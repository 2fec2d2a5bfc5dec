/*
 * Shows one cached photo full-screen, sized to fit the display while keeping its aspect ratio. The
 * user can double-tap to zoom by 1.5, drag the photo while zoomed, or swipe vertically to close
 * it. The launching intent carries the photo's id, width and height as a serializable map, and the
 * id is the file name inside the app's photo cache directory. Gesture state lives in fields shared
 * across events: the down point, the tap rectangle, the drag offset and the saved unzoomed
 * position. UP and MOVE handling therefore rely on the preceding ACTION_DOWN having set them.
 */
package com.vk.vkgrabber;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;

public class GalleryPhoto extends Activity implements View.OnTouchListener {

    /**
     * Intent extra key under which the caller must pass the photo parameter map; onCreate reads it
     * without a null check.
     */
    public static String dataExtra = "data";

    /**
     * Values keyed by AttachmentParser constants; width and height must be numeric strings,
     * because Double.parseDouble throws on null or on non-numeric text.
     */
    private HashMap photoParams;

    private LinearLayout galleryLayout;
    private ImageView photoView;

    /**
     * Multiplies the 25 and 175 thresholds below, so tap and swipe distances scale with screen
     * density.
     */
    private float density;

    /**
     * True between a first tap that released inside its rectangle and the next ACTION_UP.
     */
    boolean firstTapPending = false;

    private int imageWidth;
    private int imageHeight;
    private boolean zoomed = false;
    /**
     * Last ACTION_DOWN position relative to the layout, truncated to int.
     */
    private int touchX = 0;
    private int touchY = 0;
    /**
     * Photo position recorded at the first press after zooming; (0, 0) means nothing is saved.
     */
    private float originX = 0f;
    private float originY = 0f;
    /**
     * Distance from the photo's top-left corner to the finger, so a drag keeps the same point of
     * the photo under the finger.
     */
    private float oldX = 0f;
    private float oldY = 0f;
    /**
     * Box of plus or minus 25 * density around the first tap's down point; each release must fall
     * strictly inside it.
     */
    private int tapLeft = 0;
    private int tapTop = 0;
    private int tapRight = 0;
    private int tapBottom = 0;

    /**
     * Built for a total of 1000 ms with a 1000 ms tick interval; what it does on finishing is in
     * GalleryPhotoTimer.
     */
    private CountDownTimer countdownTimer = new GalleryPhotoTimer(this,1000,1000);

    /**
     * Fits the photo inside the display: if the photo is relatively wider than the window, it
     * fills the width and the height is derived; otherwise it fills the height.
     */
    private void photoComputeSize() {
        double windowWidth = getResources().getDisplayMetrics().widthPixels;
        double windowHeight = getResources().getDisplayMetrics().heightPixels;
        double windowAspectRatio  = windowWidth / windowHeight;
        double imageAspectRatio = Double.parseDouble((String) photoParams.get(AttachmentParser.photoWidth)) / Double.parseDouble((String) photoParams.get(AttachmentParser.photoHeight));
        // Example on a 1080x1920 window (ratio 0.5625): a 1600x1200 photo (1.333) becomes 1080 by
        // 810, and a 600x1200 photo (0.5) becomes 960 by 1920.
        if (windowAspectRatio < imageAspectRatio) {
            imageWidth = getResources().getDisplayMetrics().widthPixels;
            imageHeight = (int) (imageWidth / imageAspectRatio);
        } else {
            imageHeight = getResources().getDisplayMetrics().heightPixels;
            imageWidth = (int) (imageHeight * imageAspectRatio);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        photoComputeSize();
        // A saved origin means the photo is zoomed and has been moved, so it goes back to its
        // unzoomed spot before resizing. A saved origin of exactly (0, 0) is not restored.
        if (originX !=0f || originY != 0f) {
            photoView.setX(originX);
            photoView.setY(originY);
            originX = 0f;
            originY = 0f;
        }
        photoView.setLayoutParams(new LinearLayout.LayoutParams(imageWidth, imageHeight));
        zoomed = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_photo);
        density  = getResources().getDisplayMetrics().density;
        Intent intent = getIntent();
        photoParams = (HashMap) intent.getSerializableExtra(dataExtra);
        galleryLayout = (LinearLayout) findViewById(R.id.ll_galleryPhoto);
        photoView = (ImageView) findViewById(R.id.iv_galleryPhoto);
        // The size comes from the width and height in the map, not from the bitmap, so it is set
        // before decoding.
        photoComputeSize();
        photoView.setLayoutParams(new LinearLayout.LayoutParams(imageWidth, imageHeight));
        String photoId = (String) photoParams.get(AttachmentParser.photoId);
        String photoPath = VKGrabber.appDirPath + VKGrabber.cacheDirName + VKGrabber.photoCacheDir + photoId;
        try {
            // If the file is missing, the exception is swallowed and the view stays empty at the
            // computed size.
            photoView.setImageBitmap(BitmapFactory.decodeStream(new BufferedInputStream(new FileInputStream(photoPath))));
        } catch (FileNotFoundException ignored) {}
        // Attached to the layout rather than the photo, so getX and getY are layout coordinates
        // and gestures work anywhere on screen.
        galleryLayout.setOnTouchListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        finish();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchX = (int) motionEvent.getX();
                touchY = (int) motionEvent.getY();
                if (zoomed) {
                    // Only the first press after zooming records the origin; later presses during
                    // the same zoom keep it.
                    if (originX == 0f && originY == 0f) {
                        originX = photoView.getX();
                        originY = photoView.getY();
                    }
                    // Example: touch at (500, 300) with the photo at (-200, -100) gives offsets
                    // 700 and 400; moving the finger to x 450 then places the photo at x -250.
                    oldX = touchX - photoView.getX();
                    oldY = touchY - photoView.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
                // a second tap near the first one while the timer runs toggles the zoom
                if (!firstTapPending) {
                    // With density 2.0, a press at (400, 600) gives a box from 350 to 450
                    // horizontally and from 550 to 650 vertically.
                    tapLeft = (int) (touchX - 25 * density);
                    tapTop = (int) (touchY - 25 * density);
                    tapRight = (int) (touchX + 25 * density);
                    tapBottom = (int) (touchY + 25 * density);
                    if (motionEvent.getX() > tapLeft && motionEvent.getY() > tapTop && motionEvent.getX() < tapRight && motionEvent.getY() < tapBottom) {
                        // The timer is expected to clear firstTapPending after a second, so a late
                        // second tap starts a new first tap.
                        countdownTimer.start();
                        firstTapPending = true;
                    }
                } else {
                    // Any second release clears the pending tap, even one outside the box. Only
                    // the release point is tested, against the first tap's box.
                    countdownTimer.cancel();
                    firstTapPending = false;
                    if (motionEvent.getX() > tapLeft && motionEvent.getY() > tapTop && motionEvent.getX() < tapRight && motionEvent.getY() < tapBottom) {
                        if (!zoomed) {
                            // Uses the current laid-out size, so 1080x810 becomes 1620x1215 after
                            // the int truncation.
                            photoView.setLayoutParams(new LinearLayout.LayoutParams((int) (photoView.getWidth()*1.5), (int) (photoView.getHeight()*1.5)));
                            zoomed = true;
                        } else {
                            // Puts the photo back where it was when the zoom's first press
                            // happened. If no press came after zooming, both are 0 and the photo
                            // is placed at (0, 0).
                            photoView.setX(originX);
                            photoView.setY(originY);
                            photoView.setLayoutParams(new LinearLayout.LayoutParams(imageWidth, imageHeight));
                            zoomed = false;
                            originX = 0f;
                            originY = 0f;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (zoomed) {
                    float newX = motionEvent.getX() - oldX;
                    float newY = motionEvent.getY() - oldY;

                    // The vertical move is applied only while the photo still covers the screen's
                    // top and bottom edges. On a 1920-pixel screen with a 2880-pixel photo, newY
                    // must lie strictly between -960 and 0. Otherwise the offset is re-based so
                    // the next move continues from the current position instead of jumping.
                    if (newY < 0 && newY > getResources().getDisplayMetrics().heightPixels - photoView.getHeight()) {
                        photoView.setY(newY);
                    } else {
                        oldY = motionEvent.getY() - photoView.getY();
                    }
                    // The same rule applies horizontally; if the photo is no wider than the
                    // screen, no x satisfies it and the photo never moves sideways.
                    if (newX < 0 && newX > getResources().getDisplayMetrics().widthPixels - photoView.getWidth()) {
                        photoView.setX(newX);
                    } else {
                        oldX = motionEvent.getX() - photoView.getX();
                    }
                } else {
                    // a long vertical swipe closes the photo
                    if (touchY - 175 * density > (int) motionEvent.getY() || touchY + 175 * density < (int) motionEvent.getY()) {
                        finish();
                    }
                }
                break;
        }
        return true;
    }
}
