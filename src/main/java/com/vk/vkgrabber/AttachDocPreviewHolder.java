/*
 * Holds the views of one document-preview row, found once by id in the inflated layout, so
 * DocPreviewAdapter can fill them on each bind without looking them up again.
 */
package com.vk.vkgrabber;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Холдер для отображения "фотографий" в списке
 */
final class AttachDocPreviewHolder extends RecyclerView.ViewHolder {

    private DocPreviewAdapter adapter;
    //Контейнер
    FrameLayout frame;
    //Изображение
    ImageView photoView;
    //Размер файла
    TextView sizeText;
    //Иконка обозначения гифки
    ImageView gifIcon;

    //Конструктор класса
    AttachDocPreviewHolder(DocPreviewAdapter adapter, View view) {
        super(view);
        this.adapter = adapter;

        frame = (FrameLayout) view.findViewById(R.id.fl_attachDocPreviewPhoto);
        photoView = (ImageView) view.findViewById(R.id.iv_attachDocPreviewPhoto);
        sizeText = (TextView) view.findViewById(R.id.tv_attachDocPreviewPhoto);
        gifIcon = (ImageView) view.findViewById(R.id.iv_attachDocPreviewPhotoStart);

        // Taps on the container go to the adapter's onClick, which depends on the frame tag the
        // adapter sets during binding to know which row was tapped.
        frame.setOnClickListener(adapter);
    }
}
