/*
 * Fragment that shows a rate-the-app prompt, driven by one boolean preference under ratingKey. The
 * prompt appears only while that flag is unset, ResetHelper's daily count exceeds 15 and the
 * remaining check is false. Tapping rate now sets the flag, opens the app's store page and
 * finishes the VKGrabber host.
 */
package com.vk.vkgrabber;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class RatingApp extends Fragment implements View.OnClickListener {
	private VKGrabber activity;
	private static String ratingKey = "rating";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.rating_app, null);
		activity = (VKGrabber) getActivity();
		
		final FrameLayout ratingFrame = (FrameLayout) v.findViewById(R.id.fl_ratingApp);
		
		v.findViewById(R.id.tv_ratingLater).setOnClickListener(this);
		v.findViewById(R.id.tv_ratingNow).setOnClickListener(this);
		
		boolean rating = activity.prefs.getBoolean(ratingKey, false);
		
		if(!rating && ResetHelper.getDailyCount(activity)>15 && !android.support.a.a.a.hasSession()) {
			ratingFrame.setVisibility(View.VISIBLE);
		}
		
		return v;
	}
		
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tv_ratingLater:
			// This only hides this fragment's view and writes no preference, so the prompt can
			// show again the next time the view is created.
			if (getView() != null) getView().setVisibility(View.GONE);
			break;
		case R.id.tv_ratingNow:
			activity.prefs.edit().putBoolean(ratingKey, true).apply();
			Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.vk.vkgrabber");
			activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
			activity.finish();
			break;
		}
	}
}
