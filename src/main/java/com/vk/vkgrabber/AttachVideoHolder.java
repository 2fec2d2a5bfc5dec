/*
 * Holds the container, thumbnail, title and duration views of one video row, looked up once by id
 * so VideoAttachAdapter can fill and resize them on each bind.
 */
package com.vk.vkgrabber;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Холдер для отображения видеозаписей в списке
 */
final class AttachVideoHolder extends RecyclerView.ViewHolder {

    private VideoAttachAdapter adapter;
    //Контейнер
    FrameLayout frame;
    //Изображение
    ImageView thumbnail;
    //Заголовок видео
    TextView titleText;
    //Длительность
    TextView durationText;

    //Конструктор класса
    AttachVideoHolder(VideoAttachAdapter adapter, View view) {
        super(view);
        this.adapter = adapter;

        frame = (FrameLayout) view.findViewById(R.id.fl_attachVideo);
        thumbnail = (ImageView) view.findViewById(R.id.iv_attachVideo);
        titleText = (TextView) view.findViewById(R.id.tv_attachVideoTitle);
        durationText = (TextView) view.findViewById(R.id.tv_attachVideoDuration);

        // The adapter is the click listener and relies on the frame tag it sets in
        // onBindViewHolder to find which video was tapped.
        frame.setOnClickListener(adapter);
    }
}
