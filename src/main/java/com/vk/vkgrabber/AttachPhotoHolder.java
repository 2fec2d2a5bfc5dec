/*
 * Holds the container and image views of one photo row for PhotoAttachAdapter, found once by id
 * when the row is inflated.
 */
package com.vk.vkgrabber;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Холдер для отображения "фотографий" в списке
 */
final class AttachPhotoHolder extends RecyclerView.ViewHolder {

    private PhotoAttachAdapter adapter;
    //Контейнер
    FrameLayout frame;
    //Изображение
    ImageView photoView;

    //Конструктор класса
    AttachPhotoHolder(PhotoAttachAdapter adapter, View view) {
        super(view);
        this.adapter = adapter;

        frame = (FrameLayout) view.findViewById(R.id.fl_attachPhoto);
        photoView = (ImageView) view.findViewById(R.id.iv_attachPhoto);

        // Clicks go to the adapter, which reads the row position from the frame tag set at bind
        // time.
        frame.setOnClickListener(adapter);
    }
}
