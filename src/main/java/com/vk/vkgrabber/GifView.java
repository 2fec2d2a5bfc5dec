/*
 * Plays an animated GIF from a file as a custom View. The constructor decodes the file into a
 * Movie once, and onMeasure sizes the view to the GIF's own width and height. onDraw draws the
 * frame that matches the time since the first draw and invalidates the view to keep it animating.
 */
package com.vk.vkgrabber;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.os.SystemClock;
import android.view.View;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public final class GifView extends View {
    
    private Movie movie;
    /**
     * Uptime of the first onDraw, 0 until then; every frame time is measured from it.
     */
    private long movieStart;
    private int movieWidth, movieHeight;
    private long duration;
    private Context context;
    
    public GifView(Context context, String fileName) throws FileNotFoundException {
        super(context);
        this.context = context;
        InputStream is = new BufferedInputStream(new FileInputStream(fileName));
        // decodeStream returns null when the file is not a decodable GIF; width, height and
        // duration then stay zero.
        movie = Movie.decodeStream(is);
        if (movie != null) {
            movieWidth = movie.width();
            movieHeight = movie.height();
            duration = movie.duration();
        }
    }
    
    public final int getMovieWidth() {
        return movieWidth;
    }
    
    public final int getMovieHeight() {
        return movieHeight;
    }
    
    @Override
    protected final void onDraw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);
        super.onDraw(canvas);
        long now = SystemClock.uptimeMillis();
        if (movieStart == 0) {
            movieStart = now;
        }
        // Loops the animation by drawing the frame for the elapsed time
        if (movie != null && movie.duration() > 0) {
            // Example: with a 1000 ms GIF, 2350 ms after the first draw gives frame time 350.
            int relTime = (int)((now-movieStart) % movie.duration());
            movie.setTime(relTime);
            movie.draw(canvas, 0, 0);
            // Requesting another draw straight away keeps the loop running for as long as the view
            // is drawn.
            invalidate();
        } else {
            Toast.makeText(context, R.string.viewGifDownloadError, Toast.LENGTH_LONG).show();
        }
    }
    
    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(movieWidth, movieHeight);
    }
}
