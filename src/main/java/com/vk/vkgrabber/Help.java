/*
 * Builds a help screen with one item per entry of the helpTitles array, paired by index with
 * helpText. If the intent names a specific help type, the item tagged with that type is clicked
 * and then scrolled to.
 */
package com.vk.vkgrabber;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class Help extends Activity {

    public static String typeExtra = "type";
    public static String defaultTypeExtra = "typeDefault";
    ScrollView scrollView;
    private LinearLayout contentLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);

        scrollView = (ScrollView) findViewById(R.id.sv_help);
        contentLayout = (LinearLayout) findViewById(R.id.ll_help);

        String helpType = getIntent().getStringExtra(typeExtra);

        String [] helpTitles = getResources().getStringArray(R.array.helpTitles);
        String [] helpText = getResources().getStringArray(R.array.helpText);

        // helpText must have at least as many entries as helpTitles, since index i is read from
        // both.
        for (int i = 0; i < helpTitles.length; i++) {
            String title = helpTitles[i];
            String content = helpText[i];
            HelpItemView helpItemView = new HelpItemView(this);
            contentLayout.addView(helpItemView.setContent(title, content));
        }

        // The type extra must be present. Callers pass defaultTypeExtra to open no item, and any
        // other value must match a tag on one of the added items.
        if (!helpType.equals(defaultTypeExtra)) {
            LinearLayout parentLayout = (LinearLayout) contentLayout.findViewWithTag(helpType);
            parentLayout.performClick();
            // The 500 ms delay gives the clicked item time to be laid out before
            // HelpScrollRunnable scrolls to it.
            new Handler().postDelayed(new HelpScrollRunnable(this,parentLayout), 500);
        }
    }
}
