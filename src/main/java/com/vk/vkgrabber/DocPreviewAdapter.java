/*
 * Shows document attachments that carry a preview image as RecyclerView rows and opens a viewer on
 * tap. Each item is a map keyed by AttachmentParser constants; binding reads its display size, id,
 * extension, byte size and preview list, tags the frame with the position and hands the first
 * preview URL to ImageLoader with a cache path built from the id. onClick reads that tag back; jpg
 * and png open GalleryPhoto with one rebuilt photo map, gif opens GalleryDocGif with the whole
 * item.
 */
package com.vk.vkgrabber;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public final class DocPreviewAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    private Context context;
    //Список вложений-документов
    private ArrayList<HashMap<String, Object>> items;

    //Конструктор класса
    @SuppressWarnings("unchecked")
    public DocPreviewAdapter(Context context, ArrayList items){
        this.context = context;
        // The list is stored as given, not copied, so caller and adapter share it; each map is
        // read with casts from Object.
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.post_attach_doc_priview_photo_row, parent, false);
        return new AttachDocPreviewHolder(this, v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AttachDocPreviewHolder mHolder = (AttachDocPreviewHolder) holder;

        //Размеры изображения
        int width = Integer.parseInt((String) items.get(position).get(AttachmentParser.ivWidth));
        // Width and height are decimal strings used as exact pixel sizes; parseInt throws
        // NumberFormatException if either is missing or not a number.
        int height = Integer.parseInt((String) items.get(position).get(AttachmentParser.ivHeight));
        //Устанавливаем параметры
        mHolder.photoView.setLayoutParams(new FrameLayout.LayoutParams(width, height));

        //ID файла
        String fileId = (String) items.get(position).get(AttachmentParser.docId);
        //Размер файла
        float size = Float.parseFloat((String) items.get(position).get(AttachmentParser.docSize)) / 1000 / 1000;
        // The byte count is divided by 1000 twice, so 2500000 gives 2.5 and the label reads "gif
        // -2.5 mb "; Locale.US keeps a dot as the decimal separator on every device.
        mHolder.sizeText.setText(items.get(position).get(AttachmentParser.docExt) +
                " -" + String.format(Locale.US, "%.1f", size) + " mb ");

        //Видимость иконки старта GIF-а
        if(items.get(position).get(AttachmentParser.docExt).equals("gif")){
            // The play icon shows only for gif documents; the GONE branch matters because a
            // recycled holder keeps the visibility of the row it showed before.
            mHolder.gifIcon.setVisibility(View.VISIBLE);
        } else {
            mHolder.gifIcon.setVisibility(View.GONE);
        }
        //Устанавливаем тег
        mHolder.frame.setTag(position);
        //Локальный путь к изображению
        String localPath = VKGrabber.appDirPath +  VKGrabber.cacheDirName + VKGrabber.photoCacheDir + fileId;
        //Ссылка на изображение
        @SuppressWarnings("unchecked") String imgSrc = ((ArrayList<HashMap<String, String>>)
                items.get(position).get(AttachmentParser.docPreviewPhoto)).get(0).get(AttachmentParser.docPreviewPhotoSrc);
        //Загружаем изображение
        ImageLoader.load(mHolder.photoView, imgSrc, localPath);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onClick(View v) {
        // Unboxes the Integer that onBindViewHolder put in the frame tag.
        int position = (int) v.getTag();

        //Нажатие на изображение документа
        if (v.getId() == R.id.fl_attachDocPreviewPhoto) {
            String docExt = (String) items.get(position).get(AttachmentParser.docExt);

            //Если документ - изображение
            if(docExt.equals("jpg") || docExt.equals("png")){
                //Ищем по массиву изображение, подходящее для полноразмерного просмотра
                ArrayList<HashMap<String, String>> imgArray =
                        (ArrayList<HashMap<String, String>>) items.get(position).get(AttachmentParser.docPreviewPhoto);
                //Массив ссылок на изображения (пока только одно)
                ArrayList<HashMap<String, String>> imgConstruct = new ArrayList<>();

                // Each preview with a positive height clears the list before being added, so only
                // the last such preview survives; with heights 0, 130, 604 the 604 entry is used.
                for(int i = 0; i < imgArray.size(); i++){
                    //Нужное изображение найдено
                    if(Integer.parseInt(imgArray.get(i).get(AttachmentParser.docPreviewPhotoHeight)) > 0){
                        imgConstruct.clear();
                        //Конструируем новый массив из нужного изображения
                        HashMap<String, String> photoMap = new HashMap<>();
                        // The entry is rewritten with the photo keys that PhotoAttachAdapter also
                        // passes to GalleryPhoto, reusing the document id as the photo id.
                        photoMap.put(AttachmentParser.photoId, (String) items.get(position).get(AttachmentParser.docId));
                        photoMap.put(AttachmentParser.photoSrc, imgArray.get(i).get(AttachmentParser.docPreviewPhotoSrc));
                        photoMap.put(AttachmentParser.photoWidth, imgArray.get(i).get(AttachmentParser.docPreviewPhotoWidth));
                        photoMap.put(AttachmentParser.photoHeight, imgArray.get(i).get(AttachmentParser.docPreviewPhotoHeight));

                        //Добавляем в массив
                        imgConstruct.add(photoMap);
                    }
                }

                //Был сконструирован массив изображений
                if(imgConstruct.size() > 0){
                    // Reached only when some preview had a positive height; otherwise a tap on a
                    // jpg or png opens nothing.
                    Intent intent = new Intent(context, GalleryPhoto.class).putExtra(GalleryPhoto.dataExtra, imgConstruct.get(0));
                    context.startActivity(intent);
                }
            }

            //Если документ - гифка
            if(docExt.equals("gif")){
                // GIF documents get the whole item map, preview list included; the extension
                // comparisons here are case-sensitive.
                Intent intent = new Intent(context, GalleryDocGif.class).putExtra(GalleryDocGif.dataKey, items.get(position));
                context.startActivity(intent);
            }
        }
    }
}
