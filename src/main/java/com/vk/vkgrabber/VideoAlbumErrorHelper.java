/*
 * Puts the video-album dialog into its error state: it hides the progress bar and album row and
 * sets the input layout's error to the video-album error string. AlbumVideoTitleRequest uses it
 * for unusable links, API errors and malformed replies.
 */
package com.vk.vkgrabber;

import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * Отображение ошибки в диалоге выбора альбома видеозаписей.
 */
public final class VideoAlbumErrorHelper {

    static void showError(SchedulerTask task,
                          TextInputLayout tilLayout,
                          ProgressBar progressBar,
                          LinearLayout listLayout) {
        progressBar.setVisibility(View.GONE);
        listLayout.setVisibility(View.GONE);
        tilLayout.setError(task.getResources().getString(R.string.schedulerTaskDialogSelectAlbumVideoErr));
    }
}
