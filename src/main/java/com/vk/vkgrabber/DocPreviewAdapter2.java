/*
 * Binds document attachments that carry preview images to a RecyclerView, and opens a gallery
 * screen when one is tapped. Binding sizes each preview from the stored width and height, shows
 * the extension and size, and loads the first preview image through ImageLoader into a cache file
 * per document. Taps arrive on the holder's frame, which holds the position as its tag. A jpg or
 * png opens GalleryPhoto with a single photo map, a gif opens GalleryDocGif with the whole
 * document map, and any other extension does nothing.
 */
package com.vk.vkgrabber;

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

public final class DocPreviewAdapter2 extends RecyclerView.Adapter implements View.OnClickListener {
    private PostponedStack stack;
    private ArrayList docs;

    public DocPreviewAdapter2(PostponedStack context, ArrayList docs){
        this.stack = context;
        this.docs = docs;
    }

    @Override public int getItemCount() {
        return docs.size();
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.post_attach_doc_priview_photo_row, parent, false);
        return new DocPreviewHolder(this, view);
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DocPreviewHolder viewHolder = (DocPreviewHolder) holder;

        int width = Integer.parseInt((String) ((HashMap) docs.get(position)).get(AttachmentParser.ivWidth));
        int height = Integer.parseInt((String) ((HashMap) docs.get(position)).get(AttachmentParser.ivHeight));
        // Width and height are stored as strings and are used as raw pixel sizes for the preview.
        viewHolder.preview.setLayoutParams(new FrameLayout.LayoutParams(width, height));

        String docId = (String) ((HashMap) docs.get(position)).get(AttachmentParser.docId);
        float docSize = Float.parseFloat((String) ((HashMap) docs.get(position)).get(AttachmentParser.docSize));
        // Converts bytes to megabytes with a decimal divisor, so 2,500,000 bytes gives 2.5.
        docSize = docSize / 1000 / 1000;
        // Locale.US keeps a dot as the decimal separator on any device, so 2.5 is never shown as
        // 2,5; a unit suffix follows the number.
        viewHolder.sizeText.setText(((HashMap) docs.get(position)).get(AttachmentParser.docExt) + " -"
                + String.format(Locale.US, "%.1f", docSize) + " \u043c\u0431");
        viewHolder.frame.setTag(position);

        String photoCache = VKGrabber.appDirPath + VKGrabber.cacheDirName + VKGrabber.photoCacheDir + docId;
        // Only element 0 of the preview list is loaded here, so every bound document needs at
        // least one preview entry.
        String docSrc = (String) ((HashMap) ((ArrayList) ((HashMap) docs.get(position)).get(AttachmentParser.docPreviewPhoto)).get(0)).get(AttachmentParser.docPreviewPhotoSrc);
        ImageLoader.load(viewHolder.preview, docSrc, photoCache);
    }

    @Override public void onClick(View v) {
        int position = (int) v.getTag();
        String docExt = (String) ((HashMap) docs.get(position)).get(AttachmentParser.docExt);
        if(docExt.equals("jpg") || docExt.equals("png")){
            ArrayList previewPhotos = (ArrayList) ((HashMap) docs.get(position)).get(AttachmentParser.docPreviewPhoto);//массив с src фоток

            ArrayList singlePhoto = new ArrayList();
            // Entries with height 0 are skipped. The list is cleared on each match, so it ends up
            // holding only the last entry with a positive height: for heights 0, 130 and 604, the
            // 604 entry is sent.
            for(int j = 0; j < previewPhotos.size(); j++){
                if(Integer.parseInt((String) ((HashMap) previewPhotos.get(j)).get(AttachmentParser.docPreviewPhotoHeight)) > 0){
                    singlePhoto.clear();
                    HashMap<String, String> photo = new HashMap<>();
                    // The document id is reused as the photo id in the map passed to the gallery.
                    photo.put(AttachmentParser.photoId, (String) ((HashMap) docs.get(position)).get(AttachmentParser.docId));
                    photo.put(AttachmentParser.photoSrc, (String) ((HashMap) previewPhotos.get(j)).get(AttachmentParser.docPreviewPhotoSrc));
                    photo.put(AttachmentParser.photoWidth, (String) ((HashMap) previewPhotos.get(j)).get(AttachmentParser.docPreviewPhotoWidth));
                    photo.put(AttachmentParser.photoHeight, (String) ((HashMap) previewPhotos.get(j)).get(AttachmentParser.docPreviewPhotoHeight));
                    singlePhoto.add(photo);
                }
            }
            // If no preview has a positive height, no screen is opened.
            if(singlePhoto.size() > 0) {
                stack.startActivity(new Intent(stack, GalleryPhoto.class).putExtra(GroupsAdminFragment.groupIdKey, stack.ownerId).putExtra(GalleryPhoto.dataExtra, (Serializable) singlePhoto.get(0)));
            }
        }
        if(docExt.equals("gif")){
            stack.startActivity(new Intent(stack, GalleryDocGif.class).putExtra(GroupsAdminFragment.groupIdKey, stack.ownerId).putExtra(GalleryDocGif.dataKey, (Serializable) docs.get(position)));
        }
    }
}
