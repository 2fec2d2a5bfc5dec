package com.vk.vkgrabber;

import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * Error display for the album photo selection step.
 */
public final class AlbumErrorHelper {
    // Скрывает индикатор загрузки и список, показывает ошибку выбора альбома
    static void showAlbumPhotoError(SchedulerTask task, TextInputLayout inputLayout, ProgressBar progressBar,
                                    LinearLayout listLayout) {
        // The progress bar and the list give up their space to the error.
        progressBar.setVisibility(View.GONE);
        listLayout.setVisibility(View.GONE);
        inputLayout.setError(task.getResources().getString(R.string.schedulerTaskDialogSelectAlbumPhotoErr));
    }
}
