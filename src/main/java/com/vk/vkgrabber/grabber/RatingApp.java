/*
 * Fragment that shows a prompt asking for an app rating, hosted only by VKGrabber, whose shared
 * preferences it reads and writes. The prompt appears only when no rating was stored yet and the
 * post count from PostLimits is above 15; "later" just hides it, "now" stores the flag, opens the
 * store page and closes the main screen.
 */
package com.vk.vkgrabber.grabber;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.vk.vkgrabber.R;

/**
 * The cast in onCreateView needs the host activity to be VKGrabber, so this fragment cannot be
 * placed in another activity.
 */
public class RatingApp extends Fragment implements OnClickListener {
    public static String RATING_KEY = "rating";

    private VKGrabber grabber;

    public void JloLLIaPa() {}

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_ratingLater:
                // Hiding the view stores nothing, so the prompt comes back the next time the
                // fragment view is created.
                if (getView() != null)
                    getView().setVisibility(View.GONE);
                break;

            case R.id.tv_ratingNow:
                // Storing true under RATING_KEY makes the check in onCreateView fail from then on,
                // so the prompt is never shown again.
                grabber.prefs.edit().putBoolean(RATING_KEY, true).apply();
                Uri address = Uri.parse("https://play.google.com/store/apps/details?id=com.vk.vkgrabber");
                grabber.startActivity(new Intent(Intent.ACTION_VIEW, address));
                grabber.finish();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rating_app, null);
        grabber = (VKGrabber) getActivity();
        FrameLayout layout = view.findViewById(R.id.fl_ratingApp);
        view.findViewById(R.id.tv_ratingLater).setOnClickListener(this);
        view.findViewById(R.id.tv_ratingNow).setOnClickListener(this);

        // Both conditions must hold: for example, with no stored rating, 16 posts show the layout
        // while 15 keep it in its default state.
        if (!grabber.prefs.getBoolean(RATING_KEY, false) && PostLimits.getPostCount(grabber) > 15) {
            layout.setVisibility(View.VISIBLE);
        }
        return view;
    }
}
