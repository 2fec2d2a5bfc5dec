package com.vk.vkgrabber;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists a post's audio attachments as rows; the row tag holds the index into attachments.
 */
public final class AudioAttachBuilder implements View.OnClickListener {
    private Context context;
    private LinearLayout container;
    private ArrayList attachments;

    public AudioAttachBuilder(Context context, LinearLayout container, ArrayList attachments) {
        this.context = context;
        this.container = container;
        this.attachments = attachments;
        populate();
    }

    /**
     * Rebuilds all rows from scratch, so calling it again does not duplicate views.
     */
    private void populate() {
        container.removeAllViews();
        for (int i = 0; i < attachments.size(); i++) {
            LinearLayout row = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.post_attach_audio_row, null);
            TextView audio = (TextView) row.findViewById(R.id.tv_attachAudio);
            audio.setText(Html.fromHtml("<strong>" + ((HashMap) attachments.get(i)).get(AttachmentParser.audioArtist) + "</strong>" +
                    " -" + ((HashMap) attachments.get(i)).get(AttachmentParser.audioTitle)));
            row.setOnClickListener(this);
            row.setTag(i);

            // Rows whose content-restricted flag is "1" are drawn half transparent.
            String contentRestricted = (String) ((HashMap) attachments.get(i)).get(AttachmentParser.audioContentRestricted);
            row.setAlpha((contentRestricted.equals("1")) ? 0.5f : 1f);
            container.addView(row);
        }
    }

    @Override
    public void onClick(View v) {
        int pos = (int) v.getTag();
        // Value "0" shows audioNotAccess and any other value shows audioTaken.
        Toast.makeText(context, (((HashMap) attachments.get(pos)).get(AttachmentParser.audioContentRestricted).equals("0"))
                ? R.string.audioNotAccess
                : R.string.audioTaken, Toast.LENGTH_SHORT).show();
    }
}
