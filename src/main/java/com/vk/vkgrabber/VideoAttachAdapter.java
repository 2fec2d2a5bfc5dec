/*
 * Shows video attachments as RecyclerView rows with a cached thumbnail, title and duration, and on
 * tap opens a web link built from the video's owner id and id with ACTION_VIEW. Items are string
 * maps keyed by AttachmentParser constants; binding sizes the whole frame from the stored width
 * and height, tags it with the position and loads the thumbnail through ImageLoader with a cache
 * path built from the video id.
 */
package com.vk.vkgrabber;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Адаптер RecyclerView для отображения вложений типа видео
 */
public final class VideoAttachAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    private Context context;
    //Список вложений
    private ArrayList<HashMap<String, String>> videos;

    //Конструктор класса
    @SuppressWarnings("unchecked")
    public VideoAttachAdapter(Context context, ArrayList videos){
        this.context = context;
        this.videos = videos;
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.post_attach_video_row, parent, false);
        return new AttachVideoHolder(this, v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AttachVideoHolder mHolder = (AttachVideoHolder) holder;

        //Размеры изображения
        int width = Integer.parseInt(videos.get(position).get(AttachmentParser.ivWidth));
        int height = Integer.parseInt(videos.get(position).get(AttachmentParser.ivHeight));
        //Устанавливаем размеры
        mHolder.frame.setLayoutParams(new FrameLayout.LayoutParams(width, height));

        //ID файла
        String fileId = videos.get(position).get(AttachmentParser.videoId);

        //Заголовок видео
        mHolder.titleText.setText(videos.get(position).get(AttachmentParser.videoTitle));

        //Длительность видеозаписи
        int duration = Integer.parseInt(videos.get(position).get(AttachmentParser.videoDuration));
        // Duration is in seconds: 125 becomes "2:05 min"; seconds are zero-padded and minutes are
        // not, so 3725 gives "62:05 min".
        mHolder.durationText.setText((duration / 60) + ":" + String.format(Locale.US, "%02d", duration % 60) + " min");

        //Устанавливаем тег
        mHolder.frame.setTag(position);
        //Локальный путь к изображению
        String localPath = VKGrabber.appDirPath +  VKGrabber.cacheDirName + VKGrabber.photoCacheDir + fileId;
        //Ссылка на изображение
        String imgSrc = videos.get(position).get(AttachmentParser.videoPhotoSrc);
        //Загружаем изображение
        ImageLoader.load(mHolder.thumbnail, imgSrc, localPath);
    }

    @Override
    public void onClick(View v) {
        // The position comes from the frame tag set in onBindViewHolder.
        int position = (int) v.getTag();

        //По нажатию перенаправляем к ссылке на видеозапись
        if(v.getId() == R.id.fl_attachVideo){
            //Формируем ссылку
            Uri link = Uri.parse("http://vk.com/video" + videos.get(position).get(AttachmentParser.videoOwnerId) +
                    "_" + videos.get(position).get(AttachmentParser.videoId));
            // The link joins owner id and video id with an underscore after the "video" prefix, so
            // owner -1 and id 456 end in "video-1_456".
            Intent intent = new Intent(Intent.ACTION_VIEW, link);
            context.startActivity(intent);
        }
    }
}
