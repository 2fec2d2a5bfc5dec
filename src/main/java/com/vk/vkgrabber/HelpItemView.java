/*
 * Expandable help entry: a vertical layout holding an inflated help_item row with an icon, a title
 * and a body that a tap shows or hides. setContent must be called before the view is used, because
 * it sets both texts and registers the tap handler. The title also becomes the view's tag.
 */
package com.vk.vkgrabber;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

@SuppressWarnings({"NullableProblems", "WeakerAccess"})
public final class HelpItemView extends LinearLayout implements View.OnClickListener {

    private ImageView icon;
    private TextView titleView;
    private TextView bodyView;

    public HelpItemView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        addView(LayoutInflater.from(getContext()).inflate(R.layout.help_item, this, false));
        icon = (ImageView) findViewById(R.id.iv_helpItem);
        titleView = (TextView) findViewById(R.id.tv_helpItemTitle);
        bodyView = (TextView) findViewById(R.id.tv_helpItemText);
    }

    public final HelpItemView setContent(String title, String body) {
        titleView.setText(title);
        bodyView.setText(body);
        setOnClickListener(this);
        setTag(title);
        return this;
    }

    @Override
    public final void onClick(View v) {
        // The body's starting visibility comes from the layout. Each tap flips it, turning the
        // icon to 180 degrees when the body opens and back to 0 when it closes.
        if (bodyView.getVisibility() == GONE) {
            icon.setRotation(180);
            bodyView.setVisibility(VISIBLE);
        } else {
            icon.setRotation(0);
            bodyView.setVisibility(GONE);
        }
    }
}
