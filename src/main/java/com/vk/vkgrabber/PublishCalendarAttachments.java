/*
 * Builds the attachment block of a post preview: a vertical layout inflated from post_attachments,
 * with one section per attachment kind. setAttachments takes a map of lists keyed by
 * AttachmentParser constants. It shows each non-empty section and hides the rest through
 * hideSection. Photos, videos and docs with a preview go into horizontal RecyclerViews sized by
 * layoutAttachment, which gives every item in a row one common height and writes each item's
 * display size back into its map. Audio, preview-less docs, links and polls are filled by separate
 * view classes that are handed the section layout. The host context must be a PublishCalendar,
 * since the constructor casts it.
 */
package com.vk.vkgrabber;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;

public class PublishCalendarAttachments extends LinearLayout {
	private PublishCalendar activity;
	private float density;
	private LinearLayout photoLayout;
	private LinearLayout videoLayout;
	private LinearLayout docPreviewLayout;
	private LinearLayout docNoPreviewLayout;
	private LinearLayout audioLayout;
	private LinearLayout linkLayout;
	private LinearLayout pollLayout;
	private RecyclerView photoRecycler;
	private RecyclerView videoRecycler;
	private RecyclerView docPreviewRecycler;
	
	private ArrayList photos = new ArrayList();
	private ArrayList videos = new ArrayList();
	
	private ArrayList docs = new ArrayList();
	private ArrayList docPreviews = new ArrayList();
	private ArrayList docNoPreviews = new ArrayList();
	
	private ArrayList audios = new ArrayList();
	private ArrayList links = new ArrayList();
	private ArrayList polls = new ArrayList();
	
	public PublishCalendarAttachments(Context context, AttributeSet attrs) {
		super(context, attrs);
		activity = (PublishCalendar) context;
		// Multiplies the size constants in layoutAttachment to get pixel values.
		density = getResources().getDisplayMetrics().density;
		
		LayoutInflater.from(getContext()).inflate(R.layout.post_attachments, this);
		
		setOrientation(LinearLayout.VERTICAL);
		
		photoLayout = (LinearLayout) findViewById(R.id.ll_postAttachPhoto);
		videoLayout = (LinearLayout) findViewById(R.id.ll_postAttachVideo);
		docPreviewLayout = (LinearLayout) findViewById(R.id.ll_postAttachDocPreviewPhoto);
		docNoPreviewLayout = (LinearLayout) findViewById(R.id.ll_postAttachDocNotPreview);
		audioLayout = (LinearLayout) findViewById(R.id.ll_postAttachAudio);
		linkLayout = (LinearLayout) findViewById(R.id.ll_postAttachLink);
		pollLayout = (LinearLayout) findViewById(R.id.ll_postAttachPoll);
		
		photoRecycler = (RecyclerView) findViewById(R.id.rv_postAttachPhoto);
		videoRecycler = (RecyclerView) findViewById(R.id.rv_postAttachVideo);
		docPreviewRecycler = (RecyclerView) findViewById(R.id.rv_postAttachDocPreviewPhoto);
		
		// Orientation 0 is LinearLayoutManager.HORIZONTAL, so each row scrolls sideways. These
		// first adapters hold the initial empty field lists; they stop matching the data once
		// setAttachments assigns new lists.
		photoRecycler.setLayoutManager(new LinearLayoutManager(activity, 0, false));
		photoRecycler.setAdapter(new PhotoAttachmentsAdapter(activity, photos));
		videoRecycler.setLayoutManager(new LinearLayoutManager(activity, 0, false));
		videoRecycler.setAdapter(new VideoAttachAdapter2(activity, videos));
		docPreviewRecycler.setLayoutManager(new LinearLayoutManager(activity, 0, false));
		docPreviewRecycler.setAdapter(new DocAttachmentsAdapter(activity, docPreviews));
	}
	
	
	/**
	 * Sizes one horizontal row so that every item shares a single height. It makes three passes
	 * over attachList: first it sums the widths the items would have at the default row height,
	 * then it shrinks that height until the row fits the screen or reaches the minimum, and
	 * finally it stores each item's width and height as strings under ivWidth and ivHeight. The
	 * layout id decides where each item's source size is read from. Example with a 300 px row
	 * height: a 400x200 photo adds 400*300/200 = 600 px to summaryWidth. A source height of 0
	 * throws ArithmeticException.
	 */
	private void layoutAttachment(LinearLayout layout, RecyclerView recyclerView, ArrayList attachList) {
		int marginFactor = android.support.a.a.a.parseSignatureDigit(11, 12);
		int youtubeRatio1 = android.support.a.a.a.parseSignatureDigit(19, 22);
		int youtubeRatio2 = android.support.a.a.a.parseSignatureDigit(29, 30);
		int margin = android.support.a.a.a.parseSignatureDigit(33, 34);
		int minItemHeight = android.support.a.a.a.parseSignatureDigit(255, 258);
		int itemHeight = android.support.a.a.a.parseSignatureDigit(1066, 1069);
		
		// Usable row width is the screen width minus the side margin scaled by density.
		int requiredScreenWidth = (int) (activity.getResources().getDisplayMetrics().widthPixels - density * margin * marginFactor);
		int requiredHeight = (int) (itemHeight * density);
		
		int photoWidth = 0;
		int photoHeight = 0;
		
		int summaryWidth = 0;
		
		for (int i=0; i<attachList.size(); i++) {
			if (layout.getId() == R.id.ll_postAttachPhoto) {
				photoWidth = Integer.parseInt((String) ((HashMap)attachList.get(i)).get(AttachmentParser.photoWidth));
				photoHeight = Integer.parseInt((String) ((HashMap)attachList.get(i)).get(AttachmentParser.photoHeight));
			}
			if (layout.getId() == R.id.ll_postAttachVideo) {
				photoHeight = Integer.parseInt((String) ((HashMap)attachList.get(i)).get(AttachmentParser.videoHeight));
				// Videos only supply a height here, so the width is derived from it with the fixed
				// ratio youtubeRatio2/youtubeRatio1.
				photoWidth = (photoHeight * youtubeRatio2) / youtubeRatio1;
			}
			if (layout.getId() == R.id.ll_postAttachDocPreviewPhoto) {
				// Only the first preview entry is used. setAttachments puts a doc into this row
				// only when that list has entries, so get(0) has something to return.
				ArrayList docPreview = (ArrayList)((HashMap)attachList.get(i)).get(AttachmentParser.docPreviewPhoto);
				HashMap map = (HashMap)docPreview.get(0);
				photoWidth = Integer.parseInt((String) map.get(AttachmentParser.docPreviewPhotoWidth));
				photoHeight = Integer.parseInt((String) map.get(AttachmentParser.docPreviewPhotoHeight));
			}
			summaryWidth = summaryWidth + ((photoWidth * requiredHeight) / photoHeight);
		}
		
		// shrink the row height in steps of 10px until it fits the screen or reaches the minimum height
		double multiplier = requiredHeight;
		// Trace with summaryWidth 1000, a screen width of 900 and multiplier 300: 990*300/1000 =
		// 297 is still above the minimum, so summaryWidth becomes 990 and multiplier becomes
		// 300*980/990 ≈ 297. This repeats until summaryWidth is at most 900. If the minimum is
		// reached first, summaryWidth stays above the screen width, and that later selects the
		// full-width branch.
		while (summaryWidth > requiredScreenWidth) {
			double fromDouble = summaryWidth;
			double toDouble = (summaryWidth - 10);
			
			if ((toDouble * multiplier / fromDouble) > minItemHeight * density) {
				summaryWidth = summaryWidth - 10;
				fromDouble = summaryWidth;
				toDouble = (summaryWidth - 10);
				multiplier = multiplier * toDouble / fromDouble;
			}
			else {
				multiplier = (int) (minItemHeight * density);
				break;
			}
		}
		
		// The size lookup is repeated because the first loop kept no per-item results. Each item's
		// width is scaled to the final height; for example, a 400x200 photo at height 297 gets
		// width 594.
		for (int i=0; i<attachList.size(); i++) {
			if (layout.getId() == R.id.ll_postAttachPhoto) {
				photoWidth = Integer.parseInt((String) ((HashMap)attachList.get(i)).get(AttachmentParser.photoWidth));
				photoHeight = Integer.parseInt((String) ((HashMap)attachList.get(i)).get(AttachmentParser.photoHeight));
			}
			if (layout.getId() == R.id.ll_postAttachVideo) {
				photoHeight = Integer.parseInt((String) ((HashMap)attachList.get(i)).get(AttachmentParser.videoHeight));
				photoWidth = (photoHeight * youtubeRatio2) / youtubeRatio1;
			}
			if (layout.getId() == R.id.ll_postAttachDocPreviewPhoto) {
				ArrayList docPreview = (ArrayList)((HashMap)attachList.get(i)).get(AttachmentParser.docPreviewPhoto);
				HashMap map = (HashMap)docPreview.get(0);
				photoWidth = Integer.parseInt((String) map.get(AttachmentParser.docPreviewPhotoWidth));
				photoHeight = Integer.parseInt((String) map.get(AttachmentParser.docPreviewPhotoHeight));
			}
			
			((HashMap)attachList.get(i)).put(AttachmentParser.ivWidth, String.valueOf((int) (photoWidth * multiplier / photoHeight)));
			
			((HashMap)attachList.get(i)).put(AttachmentParser.ivHeight, String.valueOf((int)multiplier));
		}
		
		LayoutParams rvParams;
		// A row narrower than the screen is sized to its content and centred. Otherwise it fills
		// the parent, starts at the start edge and scrolls.
		if (summaryWidth < requiredScreenWidth) {
			layout.setGravity(Gravity.CENTER);
			rvParams = new LayoutParams(summaryWidth, (int) multiplier);
		}
		else {
			layout.setGravity(Gravity.START);
			rvParams = new LayoutParams(LayoutParams.MATCH_PARENT, (int) multiplier);
		}
		
		recyclerView.setLayoutParams(rvParams);
		
		// A new adapter is needed because setAttachments replaces the field lists, so the adapters
		// set in the constructor still hold the old lists.
		if (layout.getId() == R.id.ll_postAttachPhoto) recyclerView.setAdapter(new PhotoAttachmentsAdapter(activity, attachList));
		if (layout.getId() == R.id.ll_postAttachVideo) recyclerView.setAdapter(new VideoAttachAdapter2(activity, attachList));
		if (layout.getId() == R.id.ll_postAttachDocPreviewPhoto) recyclerView.setAdapter(new DocAttachmentsAdapter(activity, attachList));
	}
	
	//присвоить аттачменты и проанализировать их
	public final void setAttachments(HashMap map) {
		// Every key read below must map to a list, because a missing key gives null and the
		// isEmpty call then throws NullPointerException. An empty map hides every section instead.
		if (!map.isEmpty()) {
			//фото
			photos = (ArrayList) map.get(AttachmentParser.photo);
			if (!photos.isEmpty()) {
				photoLayout.setVisibility(View.VISIBLE);
				layoutAttachment(photoLayout, photoRecycler, photos);
			}
			else hideSection(AttachmentParser.photo);
			
			//видео
			videos = (ArrayList) map.get(AttachmentParser.video);
			if (!videos.isEmpty()) {
				videoLayout.setVisibility(View.VISIBLE);
				layoutAttachment(videoLayout, videoRecycler, videos);
			}
			else hideSection(AttachmentParser.video);
			
			//аудио
			audios = (ArrayList) map.get(AttachmentParser.audio);
			if (!audios.isEmpty()) {
				audioLayout.setVisibility(View.VISIBLE);
				// The view's constructor fills audioLayout itself. The same holds for the doc, link
				// and poll views below.
				new AudioAttachmentsView(activity, audioLayout, audios);
			}
			else hideSection(AttachmentParser.audio);
			
			//документы
			docs = (ArrayList) map.get(AttachmentParser.doc);
			if (!docs.isEmpty()) {
				// These lists are fields reused across calls, so they are cleared first. Each doc
				// is then routed by whether its preview list has any entries.
				docPreviews.clear();
				docNoPreviews.clear();
				for (int i = 0; i < docs.size(); i++) {
					ArrayList preview = (ArrayList) ((HashMap)docs.get(i)).get(AttachmentParser.docPreviewPhoto);
					if (preview.size() > 0) docPreviews.add(docs.get(i));
					else docNoPreviews.add(docs.get(i));
				}
				if (docPreviews.size()>0) {
					docPreviewLayout.setVisibility(View.VISIBLE);
					layoutAttachment(docPreviewLayout, docPreviewRecycler, docPreviews);
				}
				else hideSection(AttachmentParser.docPreviewPhoto);
				
				if (docNoPreviews.size() > 0) {
					docNoPreviewLayout.setVisibility(View.VISIBLE);
					new DocAttachView(activity, docNoPreviewLayout, docNoPreviews);
				}
				else hideSection(AttachmentParser.docNotPreview);
			}
			else hideSection(AttachmentParser.doc);
			
			//ссылки
			links = (ArrayList) map.get(AttachmentParser.link);
			if (!links.isEmpty()) {
				linkLayout.setVisibility(View.VISIBLE);
				new LinkAttachmentsView2(activity, linkLayout, links);
			}
			else hideSection(AttachmentParser.link);
			
			//опросы
			polls = (ArrayList) map.get(AttachmentParser.poll);
			if (!polls.isEmpty()) {
				pollLayout.setVisibility(View.VISIBLE);
				new PollAttachmentsView2(activity, pollLayout, polls);
			}
			else hideSection(AttachmentParser.poll);
		}
		else {
			hideSection(AttachmentParser.photo);
			hideSection(AttachmentParser.video);
			hideSection(AttachmentParser.docPreviewPhoto);
			hideSection(AttachmentParser.docNotPreview);
			hideSection(AttachmentParser.doc);
			hideSection(AttachmentParser.audio);
			hideSection(AttachmentParser.link);
			hideSection(AttachmentParser.poll);
		}
	}
	
	//спрятать, если вложений в одной из категорий нет ВООБЩЕ
	private void hideSection(String section) {
		// Matches on literal strings, so the AttachmentParser constants passed in must hold
		// exactly these values; any other string does nothing. Each case also swaps in an empty
		// adapter or removes the child views, so a section that is shown again later starts
		// without the previous post's content.
		switch (section) {
		case "photo":
			photoLayout.setVisibility(View.GONE);
			photoRecycler.setAdapter(new PhotoAttachmentsAdapter(activity, new ArrayList()));
			break;
		case "video":
			videoLayout.setVisibility(View.GONE);
			videoRecycler.setAdapter(new PhotoAttachmentsAdapter(activity, new ArrayList()));
			break;
		case "docPreviewPhoto":
			docPreviewLayout.setVisibility(View.GONE);
			docPreviewRecycler.setAdapter(new DocAttachmentsAdapter(activity, new ArrayList()));
			break;
		case "docNotPreview":
			docNoPreviewLayout.setVisibility(View.GONE);
			docNoPreviewLayout.removeAllViews();
			break;
		case "doc":
			docPreviewLayout.setVisibility(View.GONE);
			docNoPreviewLayout.setVisibility(View.GONE);
			docPreviewRecycler.setAdapter(new DocAttachmentsAdapter(activity, new ArrayList()));
			docNoPreviewLayout.removeAllViews();
			break;
		case "audio":
			audioLayout.setVisibility(View.GONE);
			audioLayout.removeAllViews();
			break;
		case "link":
			linkLayout.setVisibility(View.GONE);
			linkLayout.removeAllViews();
			break;
		case "poll":
			pollLayout.setVisibility(View.GONE);
			pollLayout.removeAllViews();
			break;
		}
	}
}
