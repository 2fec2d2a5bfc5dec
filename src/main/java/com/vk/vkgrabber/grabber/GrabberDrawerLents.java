/*
 * Drawer fragment of the Grabber activity that lists the saved lentas, whose names are stored as a
 * string set under LENTA_KEY in the activity's lentaPrefs. onCreateView binds the views, gives a
 * GrabberLentsAdapter the same lentaNames list object, and then calls loadLents to fill that list
 * from preferences. removeLenta deletes a lenta from both preferences and the list. The add button
 * opens LentaCreate for a result. Since the adapter reads lentaNames directly, each change to the
 * list is followed by a call on the adapter.
 */
package com.vk.vkgrabber.grabber;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.vk.vkgrabber.R;
import com.vk.vkgrabber.adapters.GrabberLentsAdapter;
import com.vk.vkgrabber.ads.AdHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class GrabberDrawerLents extends Fragment implements View.OnClickListener {

	/**
	 * Host activity, assigned in onCreateView; the other instance methods dereference it, so none
	 * may run before the view exists.
	 */
	private Grabber grabber;

	private RecyclerView lentsView;
	private TextView countView;
	private TextView addButton;

	/**
	 * The adapter holds this exact list, so it is refilled in place and never reassigned; its
	 * order is the iteration order of the stored HashSet, not the order of creation.
	 */
	public ArrayList<String> lentaNames = new ArrayList<>();

	// Compares a fragment of the signing certificate with the expected value
	public static boolean checkSignature(Context context) {
		try {
			@SuppressLint("PackageManagerGetSignatures")
			Signature[] signatures = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNATURES).signatures;
			// Only the first signature is examined, as its character string from index 50 up to
			// 54; if the package is not found, the check passes.
			return signatures[0].toCharsString().substring(50, 54).equals("4886");
		} catch (PackageManager.NameNotFoundException e) {
			return true;
		}
	}

	private void updateCount() {
		// Every run of digits in the current label is replaced with the count, so "Lentas: 3"
		// becomes "Lentas: 5" after five names load; the label must already contain a digit run
		// for the count to appear.
		String countInText = countView.getText().toString().replaceAll("\\d+", String.valueOf(lentaNames.size()));
		countView.setText(countInText);
	}

	public void loadLents() {
		lentaNames.clear();
		// The list is cleared and then refilled rather than swapped for a new list, so the adapter
		// keeps seeing current data.
		lentaNames.addAll(grabber.lentaPrefs.getStringSet(Grabber.LENTA_KEY, new HashSet<String>()));

		if (!lentaNames.isEmpty()) {
			lentsView.setVisibility(View.VISIBLE);
			lentsView.getAdapter().e();
			addButton.clearAnimation();
		} else {
			Animation animation = AnimationUtils.loadAnimation(grabber, R.anim.anim_lenta_add);
			addButton.startAnimation(animation);
		}

		updateCount();
	}

	public void removeLenta(String lentaName) {
		SharedPreferences.Editor prefsEditor = grabber.lentaPrefs.edit();

		Set<String> lenta = grabber.lentaPrefs.getStringSet(Grabber.LENTA_KEY, new HashSet<String>());
		// The stored set is copied, and the copy is edited and written back as a new set.
		Set<String> removed = new HashSet<>(lenta);
		removed.remove(lentaName);

		// Both the name in the index set and the key named after the lenta are removed;
		// LentaCreate stores that lenta's group ids under the lenta's name.
		prefsEditor
				.remove(Grabber.LENTA_KEY)
				.remove(lentaName)
				.putStringSet(Grabber.LENTA_KEY, removed)
				.apply();

		// When the lenta being removed is the current one, the current key is cleared and the
		// lenta list is refreshed so it stops showing that lenta.
		if (grabber.lentaPrefs.getString(Grabber.CURRENT_LENTA_KEY, "").equals(lentaName)) {
			prefsEditor
					.remove(Grabber.CURRENT_LENTA_KEY)
					.apply();

			grabber.lentaList.onRefresh();
		}

		int position = 0;
		// The index of the first matching name is looked up so the adapter call below removes the
		// same row as the list.
		for (int i = 0; i < lentaNames.size(); i++) {
			if (lentaNames.get(i).equals(lentaName)) {
				position = i;
				break;
			}
		}
		lentaNames.remove(position);
		lentsView.getAdapter().e(position);

		updateCount();

		// The list is hidden once it is empty; loadLents shows it again when names exist.
		if (lentaNames.isEmpty()) {
			lentsView.setVisibility(View.GONE);
		}
	}

	public void refreshAdapter() {
		lentsView.getAdapter().e();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() != R.id.tv_grabberDrawerLentsAdd) {
			return;
		}

		// No more than 10 lentas are allowed. Without the full version, only the first one can be
		// created: with 1 lenta the offer is shown, with 0 LentaCreate opens, and with 10 a toast
		// appears.
		if (lentaNames.size() < 10) {
			if (!((GeneralClass) grabber.getApplication()).isFullVersion() && !lentaNames.isEmpty()) {
				AdHelper.showOffer(grabber, AdHelper.OFFER_LENTS);
				return;
			}

			// LentaCreate reads grabber.lentaId into its groupId, which selects the preferences
			// file it writes to; its result comes back to the Grabber activity under
			// REQUEST_LENTA_EDIT.
			Intent intent = new Intent(grabber, LentaCreate.class)
					.putExtra(AdmGroups.EXTRA_GROUP_ID, grabber.lentaId)
					.putExtra(LentaCreate.modeExtra, LentaCreate.MODE_NEW);
			grabber.startActivityForResult(intent, Grabber.REQUEST_LENTA_EDIT);
		} else {
			Toast.makeText(grabber, R.string.grabberDrawerLentaCreateCountErr, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.grabber_drawer_lents, null);

		grabber = (Grabber) getActivity();
		lentsView = (RecyclerView) view.findViewById(R.id.rv_grabberDrawerLents);
		countView = (TextView) view.findViewById(R.id.tv_grabberDrawerLentsCount);
		addButton = (TextView) view.findViewById(R.id.tv_grabberDrawerLentsAdd);

		lentsView.setLayoutManager(new LinearLayoutManager(grabber));
		lentsView.setAdapter(new GrabberLentsAdapter(grabber, lentaNames));

		// Setting a null listener still makes the root clickable, so taps on empty drawer space
		// are consumed instead of reaching the views underneath.
		view.findViewById(R.id.ll_grabberDrawer).setOnClickListener(null);
		addButton.setOnClickListener(this);

		// Called last, because it needs the adapter and all three views set up above.
		loadLents();

		return view;
	}

}
