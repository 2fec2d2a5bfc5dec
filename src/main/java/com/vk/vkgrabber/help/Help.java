/*
 * Shows the help screen as titled sections built from two parallel string arrays, and can scroll
 * to one section named in the launch intent. onCreate binds the scroll view and the container,
 * then buildSections adds the sections and, for a non-default type, passes control to
 * scrollToSection.
 */
package com.vk.vkgrabber.help;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.vk.vkgrabber.R;
import com.vk.vkgrabber.grabber.GeneralClass;

public class Help extends Activity {
    public static String typeExtraKey = "type";
    public static String typeDefaultValue = "typeDefault";

    private LinearLayout sectionContainer;
    private ScrollView scrollView;

    /**
     * Titles and texts are paired by index, so helpText needs at least as many entries as
     * helpTitles. type must be non-null because equals is called on it; the callers shown pass
     * either typeDefaultValue or a help type string.
     */
    private void buildSections(String type) {
        String[] titles = getResources().getStringArray(R.array.helpTitles);
        String[] texts = getResources().getStringArray(R.array.helpText);

        for (int i = 0; i < titles.length; i++) {
            String title = titles[i];
            String text = texts[i];

            //Hide manager postponed help unless enabled
            if (((GeneralClass) getApplication().getApplicationContext()).isOverLimit() ||
                    !title.equals(getResources().getString(R.string.helpTypeManagerPostponed))) {
                sectionContainer.addView(new HelpSectionView(this).create(title, text));
            }
        }

        //Open if start by tag
        if (!type.equals(typeDefaultValue)) {
            scrollToSection(type);
        }
    }

    private void scrollToSection(String tag) {
        // Requires a section in the container tagged with this value. The click runs that
        // section's own handler before any scrolling.
        final LinearLayout section = (LinearLayout) sectionContainer.findViewWithTag(tag);
        section.performClick();

        // The scroll target is read from getY when the runnable runs, 500 ms later, not at the
        // time it is posted.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(0, (int) section.getY());
            }
        }, 500);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);

        scrollView = (ScrollView) findViewById(R.id.sv_help);
        sectionContainer = (LinearLayout) findViewById(R.id.ll_help);

        buildSections(getIntent().getStringExtra(typeExtraKey));
    }
}
