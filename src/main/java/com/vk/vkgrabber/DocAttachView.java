package com.vk.vkgrabber;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * The section of a post's documents that have no preview photo: one row per document with its
 * title, type and size. A tap opens the document's address.
 */
public final class DocAttachView implements View.OnClickListener {
    private Context context;
    private LinearLayout container;
    private ArrayList docs;

    public DocAttachView(Context context, LinearLayout container, ArrayList docs){
        this.context = context;
        this.container = container;
        this.docs = docs;
        populate();
    }

    private void populate(){
        container.removeAllViews();
        for (int i = 0; i < docs.size(); i++) {
            LinearLayout attachDocLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.post_attach_doc_row, null);
            TextView title = (TextView) attachDocLayout.findViewById(R.id.tv_attachDocTitle);
            TextView size = (TextView) attachDocLayout.findViewById(R.id.tv_attachDocSize);
            title.setText((String) ((HashMap) docs.get(i)).get(AttachmentParser.docTitle));
            // Bytes are divided by 1000 twice, as the preview rows do, so 2500000 bytes shows as 2.5.
            float docSize = Float.parseFloat((String) ((HashMap) docs.get(i)).get(AttachmentParser.docSize)) / 1000 / 1000;
            size.setText(((HashMap) docs.get(i)).get(AttachmentParser.docExt) + " -"
                    + String.format(Locale.US, "%.1f", docSize) + " \u043c\u0431");
            attachDocLayout.setOnClickListener(this);
            attachDocLayout.setTag(i);
            container.addView(attachDocLayout);
        }
    }

    @Override public void onClick(View v) {
        int i = (int) v.getTag();
        Uri uri = Uri.parse((String) ((HashMap) docs.get(i)).get(AttachmentParser.docUrl));
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
