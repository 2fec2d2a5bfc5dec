/*
 * Shows photo attachments as RecyclerView rows whose images are loaded by a WatermarkTask, and
 * opens GalleryPhoto with the tapped photo's map. Each item is a string map keyed by
 * AttachmentParser constants; binding sizes the image view from the stored width and height, tags
 * the frame with the position for onClick and tags the image view with its cache path before
 * starting the task.
 */
package com.vk.vkgrabber;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Адаптер RecyclerView для отображения вложений типа фото
 */
public final class PhotoAttachAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    private Context context;
    /**
     * Passed unchanged to every WatermarkTask; the adapter itself never reads it.
     */
    private SharedPreferences prefs;
    //Список вложений
    private ArrayList<HashMap<String, String>> photos;

    //Конструктор класса
    @SuppressWarnings("unchecked")
    public PhotoAttachAdapter(Context context, ArrayList photos, SharedPreferences prefs){
        this.context = context;
        this.prefs = prefs;
        this.photos = photos;
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.post_attach_photo_row, parent, false);
        return new AttachPhotoHolder(this, v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AttachPhotoHolder mHolder = (AttachPhotoHolder) holder;
        //ID фотографии
        String photoId = photos.get(position).get(AttachmentParser.photoId);
        //Размеры изображения
        int width = Integer.parseInt(photos.get(position).get(AttachmentParser.ivWidth));
        // Stored sizes are exact pixels; parseInt throws if either value is missing or not a
        // number.
        int height = Integer.parseInt(photos.get(position).get(AttachmentParser.ivHeight));
        //Устанавливаем размеры
        mHolder.photoView.setLayoutParams(new FrameLayout.LayoutParams(width, height));

        //Устанавливаем тэг
        mHolder.frame.setTag(position);

        //Создаем задачу на загрузку и обработку фотографии
        String localPath = VKGrabber.appDirPath +  VKGrabber.cacheDirName + VKGrabber.photoCacheDir + photoId;
        String imageUrl = photos.get(position).get(AttachmentParser.photoSrc);
        //Привязываем к изображению локальный путь
        mHolder.photoView.setTag(mHolder.photoView.getId(), localPath);
        WatermarkTask task = new WatermarkTask(mHolder.photoView, imageUrl, localPath, prefs);
        // THREAD_POOL_EXECUTOR lets tasks for several rows run at once instead of one after
        // another; a new task starts on every bind, rebinds of recycled rows included.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onClick(View v) {
        int position = (int) v.getTag();

        //По нажатию на фотографию открываем полноэкранный просмотр
        if(v.getId() == R.id.fl_attachPhoto){
            // The photo's own map is the extra, so GalleryPhoto gets the same keys read here.
            Intent intent = new Intent(context, GalleryPhoto.class).putExtra(GalleryPhoto.dataExtra, photos.get(position));
            context.startActivity(intent);
        }
    }
}
