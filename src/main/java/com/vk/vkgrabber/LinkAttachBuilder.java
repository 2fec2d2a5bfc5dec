/*
 * Builds one clickable row per link inside a given LinearLayout, showing title and caption, and
 * opens the link's URL with an ACTION_VIEW intent on tap. The constructor stores the list and
 * fills the container at once, removing rows from any earlier build; each row's tag holds its list
 * index for onClick.
 */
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

/**
 * Класс для создания вложения типа ссылка внутри поста
 */
public final class LinkAttachBuilder implements View.OnClickListener {

    //Разметка для аттача
    private LinearLayout container;
    //Массив ссылок
    private ArrayList<HashMap<String, String>> links;
    //Контекст
    private Context context;

    @SuppressWarnings("unchecked")
    public LinkAttachBuilder(Context context, LinearLayout container, ArrayList links) {
        this.context = context;
        this.container = container;
        this.links = links;

        // Called last so that context, container and links are all set before it reads them.
        populate();
    }

    private void populate(){
        //Очищаем родительский макет
        container.removeAllViews();

        //Парсим и красим вложения из массива
        for(int i = 0; i < links.size(); i++){
            // Inflated with a null parent, so the root layout parameters from XML are not applied
            // and addView gives the row the container's defaults.
            LinearLayout root = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.post_attach_link_row, null);
            TextView titleText = (TextView) root.findViewById(R.id.tv_attachLinkTitle);
            TextView captionText = (TextView) root.findViewById(R.id.tv_attachLinkCaption);

            String title = links.get(i).get(AttachmentParser.linkTitle);
            String caption = links.get(i).get(AttachmentParser.linkCaption);

            // Each text view is hidden when its string is empty, so a link without a caption takes
            // no space; both strings are expected to be non-null here.
            if (!title.isEmpty()){
                titleText.setVisibility(View.VISIBLE);
                titleText.setText(title);
            } else {
                titleText.setVisibility(View.GONE);
                titleText.setText("");
            }

            if (!caption.isEmpty()){
                captionText.setVisibility(View.VISIBLE);
                captionText.setText(caption);
            } else {
                captionText.setVisibility(View.GONE);
                captionText.setText("");
            }

            titleText.setText(title);
            captionText.setText(caption);

            root.setOnClickListener(this);
            root.setTag(i);

            //Добавляем в макет
            container.addView(root);
        }
    }

    @Override
    public void onClick(View v) {
        int position = (int) v.getTag();
        // The stored URL string is parsed as-is, and whichever app handles ACTION_VIEW for it is
        // started from the stored context.
        Uri uri = Uri.parse(links.get(position).get(AttachmentParser.linkUrl));
        Intent intent  = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(intent);
    }
}
