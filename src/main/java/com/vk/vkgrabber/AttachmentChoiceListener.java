/*
 * Reacts to a tap in the photo-choice dialog by sending only the tapped photo, together with the
 * share text, to PhotoWatermarker.
 */
package com.vk.vkgrabber;

import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.HashMap;

final class AttachmentChoiceListener implements DialogInterface.OnClickListener {

	private AttachmentShare owner;
	private ArrayList items;
	private String text;


	AttachmentChoiceListener(AttachmentShare owner, ArrayList items, String text) {
		this.owner = owner;
		this.items = items;
		this.text = text;
	}


	@Override
	public final void onClick(DialogInterface dialog, int which) {
		ArrayList<HashMap> attachment = new ArrayList<>();
		// which is the tapped row index, and rows were built in the same order as items, so it
		// picks the photo shown on that row.
		attachment.add((HashMap)this.items.get(which));
		new PhotoWatermarker(this.owner, this.text, attachment);
	}

}
