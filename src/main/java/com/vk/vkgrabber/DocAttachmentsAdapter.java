/*
 * Feeds a RecyclerView with document attachment maps, each holding preview sizes, an extension, a
 * byte size and a list of preview photos. DocViewHolder registers this adapter as the click
 * listener of each row frame. onBindViewHolder sizes the image, writes the caption and tags the
 * frame with its position. onClick reads that tag back and opens GalleryPhoto for jpg and png
 * documents or GalleryDocGif for gif ones, and does nothing for other extensions.
 */
package com.vk.vkgrabber;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public final class DocAttachmentsAdapter extends RecyclerView.Adapter<DocViewHolder>
        implements View.OnClickListener {
    private PublishCalendar calendar;
    private ArrayList items;

    public DocAttachmentsAdapter(PublishCalendar calendar, ArrayList items) {
        super();
        this.calendar = calendar;
        this.items = items;
    }

    @Override public final int getItemCount() {
        return this.items.size();
    }

    @Override public final DocViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View rowView = layoutInflater.inflate(R.layout.post_attach_doc_priview_photo_row, parent, false);
        return new DocViewHolder(this, rowView);
    }

    @Override public final void onBindViewHolder(DocViewHolder holder, int position) {
        // ivWidth and ivHeight are stored as strings and parsed here, so the item map must hold
        // numeric text.
        int width = Integer.parseInt((String)((HashMap)items.get(position)).get(AttachmentParser.ivWidth));
        int height = Integer.parseInt((String)((HashMap)items.get(position)).get(AttachmentParser.ivHeight));
        holder.image.setLayoutParams(new FrameLayout.LayoutParams(width, height));

        // name
        @SuppressWarnings("unchecked")
        String name = (String)((HashMap)items.get(position)).get(AttachmentParser.docId);
        // mb
        @SuppressWarnings("unchecked")
        float bytes = Float.parseFloat((String) ((HashMap)items.get(position)).get(AttachmentParser.docSize));
        // Uses decimal megabytes: 2,500,000 bytes gives 2.5, printed with one decimal in
        // Locale.US, so the separator is always a dot.
        float mb = (bytes / 1000) / 1000;
        // info
        @SuppressWarnings("unchecked")
        String text = ((HashMap)items.get(position)).get(AttachmentParser.docExt) + " -"
                + String.format(Locale.US, "%.1f", mb) + " мб";
        holder.title.setText(text);
        // onClick reads this position tag to find the item again.
        holder.frame.setTag(position);
        // The document id names the cache file of the preview, placed under the app's photo cache
        // directory.
        String photoPath =
                VKGrabber.appDirPath
                        + VKGrabber.cacheDirName
                        + VKGrabber.photoCacheDir + name;
        // Only the first preview size feeds the list thumbnail.
        @SuppressWarnings("unchecked")
        String url = (String)((HashMap)((ArrayList)((HashMap)items.get(position)).get(AttachmentParser.docPreviewPhoto))
                .get(0)).get(AttachmentParser.docPreviewPhotoSrc);
        ImageLoader.load(holder.image, url, photoPath);
    }

    @SuppressWarnings("unchecked")
    @Override public final void onClick(View view) {
        int num = (int) view.getTag();
        String ext = (String)((HashMap)items.get(num)).get(AttachmentParser.docExt);

        // Фоновая картинка png jpg в элементе списка
        if (ext.equals("jpg") || ext.equals("png")) {
            ArrayList fromResponsePhoto = (ArrayList)
                    ((HashMap)items.get(num)).get(AttachmentParser.docPreviewPhoto);
            ArrayList singlePhoto = new ArrayList();

            // если несколько разрешений, взять последнее с ненулевой высотой (jpg из документов, например)
            for (int i = 0; i < fromResponsePhoto.size(); i++) {
                String sizeTest = (String) ((HashMap) fromResponsePhoto.get(i)).get(AttachmentParser.docPreviewPhotoHeight);
                if (Integer.parseInt(sizeTest) > 0) {
                    singlePhoto.clear();
                    // The preview size is recast into the photo key names that GalleryPhoto reads,
                    // and the document id serves as the photo id.
                    HashMap item = new HashMap();
                    item.put(AttachmentParser.photoId,
                            ((HashMap)items.get(num)).get(AttachmentParser.docId));
                    item.put(AttachmentParser.photoSrc,
                            ((HashMap) fromResponsePhoto.get(i)).get(AttachmentParser.docPreviewPhotoSrc));
                    item.put(AttachmentParser.photoWidth,
                            ((HashMap) fromResponsePhoto.get(i)).get(AttachmentParser.docPreviewPhotoWidth));
                    item.put(AttachmentParser.photoHeight,
                            ((HashMap) fromResponsePhoto.get(i)).get(AttachmentParser.docPreviewPhotoHeight));
                    singlePhoto.add(item);
                }
            }
            // If no size had a positive height, nothing is opened.
            if (singlePhoto.size() > 0)
                this.calendar.startActivity(new Intent(this.calendar, GalleryPhoto.class)
                        .putExtra(GroupsAdminFragment.groupIdKey, this.calendar.groupId)
                        .putExtra(GalleryPhoto.dataExtra, (Serializable) singlePhoto.get(0)));
        }

        // Гифка
        if (ext.equals("gif"))
            this.calendar.startActivity(new Intent(this.calendar, GalleryDocGif.class)
                    .putExtra(GroupsAdminFragment.groupIdKey, this.calendar.groupId)
                    .putExtra(GalleryDocGif.dataKey, (Serializable) items.get(num)));
    }
}
