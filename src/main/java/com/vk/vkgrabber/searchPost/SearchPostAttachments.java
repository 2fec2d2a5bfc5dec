/*
 * Renders a post's attachments inside a SearchPost screen. Each type (photos, videos, docs, audio,
 * links, polls) gets its own section. Photos, videos and docs with a preview image go into
 * horizontal RecyclerViews sized by layoutAttachments to fit one row of common height. The other
 * types are handed to per-type helper classes together with their section layout. setAttachments
 * shows or clears each section from a map keyed by type. The view registers with its host
 * activity, which re-runs the row sizing through refresh on every configuration change.
 */
package com.vk.vkgrabber.searchPost;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.vk.vkgrabber.R;
import com.vk.vkgrabber.parser.AttachmentKeys;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchPostAttachments extends LinearLayout implements SearchPost.Refreshable {
	/**
	 * The photo and video fields are replaced by the caller's lists in setAttachments, so the size
	 * and selection entries written by layoutAttachments land in those caller-owned maps.
	 */
	private ArrayList<HashMap<String, Object>> photos = new ArrayList<>();
	private ArrayList<HashMap<String, Object>> videos = new ArrayList<>();
	private ArrayList<HashMap<String, Object>> docs = new ArrayList<>();
	/**
	 * The two doc lists are owned by this view. setAttachments clears them and refills them each
	 * time by splitting the docs on whether they have a preview image.
	 */
	private ArrayList<HashMap<String, Object>> docPreviewPhotos = new ArrayList<>();
	private ArrayList<HashMap<String, Object>> docsNoPreview = new ArrayList<>();
	private ArrayList<HashMap<String, Object>> audios = new ArrayList<>();
	private ArrayList<HashMap<String, Object>> links = new ArrayList<>();
	private ArrayList<HashMap<String, Object>> polls = new ArrayList<>();
	
	private RecyclerView photoList, videoList, docPreviewList;
	private LinearLayout photoLayout, videoLayout, docPreviewLayout, docLayout,
			audioLayout, linkLayout, pollLayout;
	
	private SearchPost host;
	/**
	 * Screen density, used to turn the dp limits in layoutAttachments into pixels.
	 */
	public float density;
	
	public SearchPostAttachments(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// The view must be inflated inside a SearchPost. Any other context makes this cast throw
		// ClassCastException.
		host = (SearchPost) context;
		density = this.getResources().getDisplayMetrics().density;
		
		LayoutInflater.from(getContext()).inflate(R.layout.attachments, this);
		this.setOrientation(VERTICAL);
		
		// Registration makes the host call refresh on each configuration change. It is never
		// undone here.
		host.addListener(this);
		
		photoLayout = findViewById(R.id.ll_postAttachPhoto);
		videoLayout = findViewById(R.id.ll_postAttachVideo);
		docPreviewLayout = findViewById(R.id.ll_postAttachDocPreviewPhoto);
		docLayout = findViewById(R.id.ll_postAttachDocNotPreview);
		audioLayout = findViewById(R.id.ll_postAttachAudio);
		linkLayout = findViewById(R.id.ll_postAttachLink);
		pollLayout = findViewById(R.id.ll_postAttachPoll);
		
		photoList = findViewById(R.id.rv_postAttachPhoto);
		videoList = findViewById(R.id.rv_postAttachVideo);
		docPreviewList = findViewById(R.id.rv_postAttachDocPreviewPhoto);
		// Rows scroll horizontally. Their height and width are later replaced by
		// layoutAttachments.
		photoList.setLayoutManager(new LinearLayoutManager(host, LinearLayoutManager.HORIZONTAL, false));
		photoList.setAdapter(new PhotoAttachmentAdapter(host, photos));
		videoList.setLayoutManager(new LinearLayoutManager(host, LinearLayoutManager.HORIZONTAL, false));
		videoList.setAdapter(new VideoAttachmentAdapter(host, videos));
		docPreviewList.setLayoutManager(new LinearLayoutManager(host, LinearLayoutManager.HORIZONTAL, false));
		docPreviewList.setAdapter(new DocPreviewAdapter(host, docPreviewPhotos));
	}
	
	// Fits the items into one row: shrinks the common height until the row fits the screen
	// (but not below 100dp) and stores the resulting size of every item
	private void layoutAttachments(LinearLayout layout, RecyclerView list, ArrayList<HashMap<String, Object>> posts) {
		// Limits are a row height of 250 dp and a row width of the screen width minus 10 dp. Each
		// item first gets the width it would have at full height, and the sum of these widths is
		// compoundWidth.
		int screenWidth = host.getResources().getDisplayMetrics().widthPixels;
		int maxHeight = (int) (250* density);
		int maxWidth = (int) (screenWidth-10* density);
		double width, height;
		
		int compoundWidth = 0;
		for (int k = 0; k < posts.size(); k++) {
			int w = 0, h = 0;
			
			if (layout.getId() == R.id.ll_postAttachPhoto) {
				// Sizes are stored as decimal strings and parsed here, so each entry must carry
				// parseable width and height values.
				w = Integer.parseInt((String) posts.get(k).get(AttachmentKeys.PHOTO_WIDTH));
				h = Integer.parseInt((String) posts.get(k).get(AttachmentKeys.PHOTO_HEIGHT));
				
				// Selection and edit flags are defaulted only when absent, so re-running the
				// layout on refresh keeps the user's earlier choices.
				if (!posts.get(k).containsKey(AttachmentKeys.PHOTO_SELECTED))
					posts.get(k).put(AttachmentKeys.PHOTO_SELECTED, "1");
				
				if (!posts.get(k).containsKey(AttachmentKeys.PHOTO_EDITED))
					posts.get(k).put(AttachmentKeys.PHOTO_EDITED, "0");
			}
			
			if (layout.getId() == R.id.ll_postAttachVideo) {
				h = Integer.parseInt((String) posts.get(k).get(AttachmentKeys.VIDEO_HEIGHT));
				// Videos carry only a height, so their width is taken as 4:3. For example, height
				// 360 gives width 480.
				w = 4*h/3;
				
				if (!posts.get(k).containsKey(AttachmentKeys.VIDEO_SELECTED))
					posts.get(k).put(AttachmentKeys.VIDEO_SELECTED, "1");
			}
			
			if (layout.getId() == R.id.ll_postAttachDocPreviewPhoto) {
				// Only the first preview image of each doc is used for sizing.
				HashMap<String, Object> data = ((ArrayList<HashMap<String, Object>>) posts.get(k).get(AttachmentKeys.DOC_PREVIEW_PHOTO)).get(0);
				w = Integer.parseInt((String) data.get(AttachmentKeys.DOC_PREVIEW_WIDTH));
				h = Integer.parseInt((String) data.get(AttachmentKeys.DOC_PREVIEW_HEIGHT));
				
				if (!posts.get(k).containsKey(AttachmentKeys.DOC_SELECTED))
					posts.get(k).put(AttachmentKeys.DOC_SELECTED, "1");
			}
			
			// Integer math: a 800x600 photo at density 1 gives 800*250/600 = 333.
			compoundWidth += w* maxHeight/h;
		}
		height = maxHeight;
		
		// Each step decrements compoundWidth by 1 and scales height by the new (c-1)/c, so the
		// product telescopes. For example, two 333-wide photos (666) on a 390-wide row end at
		// compoundWidth 390 and a height of about 250*389/665 ≈ 146.
		while (compoundWidth > maxWidth) {
			if ((compoundWidth-1)*height/compoundWidth > 100*density) {
				compoundWidth--;
				height = height* (compoundWidth-1)/compoundWidth;
			} else {
				// If the next step would go under 100 dp, the height is pinned at 100 dp and
				// compoundWidth stays wider than the row, so the list falls back to full width
				// below.
				height = (int) (100*density);
				break;
			}
		}
		
		for (int k = 0; k < posts.size(); k++) {
			int w = 0, h = 0;
			
			if (layout.getId() == R.id.ll_postAttachPhoto) {
				w = Integer.parseInt((String) posts.get(k).get(AttachmentKeys.PHOTO_WIDTH));
				h = Integer.parseInt((String) posts.get(k).get(AttachmentKeys.PHOTO_HEIGHT));
			}
			
			if (layout.getId() == R.id.ll_postAttachVideo) {
				h = Integer.parseInt((String) posts.get(k).get(AttachmentKeys.VIDEO_HEIGHT));
				w = 4*h/3;
			}
			
			if (layout.getId() == R.id.ll_postAttachDocPreviewPhoto) {
				HashMap<String, Object> data = ((ArrayList<HashMap<String, Object>>) posts.get(k).get(AttachmentKeys.DOC_PREVIEW_PHOTO)).get(0);
				w = Integer.parseInt((String) data.get(AttachmentKeys.DOC_PREVIEW_WIDTH));
				h = Integer.parseInt((String) data.get(AttachmentKeys.DOC_PREVIEW_HEIGHT));
			}
			
			// Each item keeps its aspect ratio at the common height. In the example above, each
			// 800x600 photo becomes about 195x146, and the adapters read these values as view
			// sizes.
			width = w* height/h;
			posts.get(k).put(AttachmentKeys.VIEW_WIDTH, String.valueOf((int) width));
			posts.get(k).put(AttachmentKeys.VIEW_HEIGHT, String.valueOf((int) height));
		}
		
		LinearLayout.LayoutParams params;
		// A row narrower than the limit is centred at its exact width. An empty list gives width 0
		// at 250 dp height. Otherwise the list fills the parent from the start.
		if (compoundWidth < maxWidth) {
			layout.setGravity(Gravity.CENTER);
			params = new LinearLayout.LayoutParams(compoundWidth, (int) height);
		} else {
			layout.setGravity(Gravity.START);
			params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) height);
		}
		list.setLayoutParams(params);
		
		// A fresh adapter is set over the same list so it picks up the new view sizes.
		if (layout.getId() == R.id.ll_postAttachPhoto)
			list.setAdapter(new PhotoAttachmentAdapter(host, posts));
		
		if (layout.getId() == R.id.ll_postAttachVideo)
			list.setAdapter(new VideoAttachmentAdapter(host, posts));
		
		if (layout.getId() == R.id.ll_postAttachDocPreviewPhoto)
			list.setAdapter(new DocPreviewAdapter(host, posts));
	}
	
	/**
	 * The case labels must equal the AttachmentKeys strings the callers pass, and any other string
	 * does nothing. RecyclerView sections get a new empty adapter, while plain layouts have their
	 * child views removed.
	 */
	private void clearAttachment(String type) {
		switch (type) {
			case "photo":
				photoLayout.setVisibility(GONE);
				photoList.setAdapter(new PhotoAttachmentAdapter(host, new ArrayList<HashMap<String, Object>>()));
				break;
			case "video":
				videoLayout.setVisibility(GONE);
				videoList.setAdapter(new VideoAttachmentAdapter(host, new ArrayList<HashMap<String, Object>>()));
				break;
			case "docPreviewPhoto":
				docPreviewLayout.setVisibility(GONE);
				docPreviewList.setAdapter(new DocPreviewAdapter(host, new ArrayList<HashMap<String, Object>>()));
				break;
			case "docNotPreview":
				docLayout.setVisibility(GONE);
				docLayout.removeAllViews();
				break;
			// "doc" hides and empties both doc sections at once. It is used when the post has no
			// docs at all.
			case "doc":
				docPreviewLayout.setVisibility(GONE);
				docLayout.setVisibility(GONE);
				docPreviewList.setAdapter(new DocPreviewAdapter(host, new ArrayList<HashMap<String, Object>>()));
				docLayout.removeAllViews();
				break;
			case "audio":
				audioLayout.setVisibility(GONE);
				audioLayout.removeAllViews();
				break;
			case "link":
				linkLayout.setVisibility(GONE);
				linkLayout.removeAllViews();
				break;
			case "poll":
				pollLayout.setVisibility(GONE);
				pollLayout.removeAllViews();
				break;
		}
	}
	
	@Override
	public void refresh() {
		layoutAttachments(photoLayout, photoList, photos);
		layoutAttachments(videoLayout, videoList, videos);
		layoutAttachments(docPreviewLayout, docPreviewList, docPreviewPhotos);
	}
	
	public void setAttachments(HashMap<String, ArrayList<HashMap<String, Object>>> data) {
		// When data is non-empty, every type key must be present, because a missing key returns
		// null and the isEmpty check then throws. An empty map clears every section.
		if (!data.isEmpty()) {
			//photos
			photos = data.get(AttachmentKeys.PHOTO);
			// Each type either becomes visible and is filled, or is cleared. This overwrites
			// whatever the previous post showed in that section.
			if (!photos.isEmpty()) {
				photoLayout.setVisibility(VISIBLE);
				layoutAttachments(photoLayout, photoList, photos);
			} else clearAttachment(AttachmentKeys.PHOTO);
			
			//videos
			videos = data.get(AttachmentKeys.VIDEO);
			if (!videos.isEmpty()) {
				videoLayout.setVisibility(VISIBLE);
				layoutAttachments(videoLayout, videoList, videos);
			} else clearAttachment(AttachmentKeys.VIDEO);
			
			//audios
			audios = data.get(AttachmentKeys.AUDIO);
			if (!audios.isEmpty()) {
				audioLayout.setVisibility(VISIBLE);
				new AudioAttachment(host, audioLayout, audios);
			} else clearAttachment(AttachmentKeys.AUDIO);
			
			//docs
			docs = data.get(AttachmentKeys.DOC);
			if (!docs.isEmpty()) {
				// The own lists are cleared before refilling, so docs from a previously shown post
				// do not pile up.
				docPreviewPhotos.clear();
				docsNoPreview.clear();
				
				// A doc goes to the preview row when its DOC_PREVIEW_PHOTO list has at least one
				// image, and to the plain doc layout otherwise.
				for (int k = 0; k < docs.size(); k++)
					(((ArrayList<HashMap<String, Object>>) docs.get(k).get(AttachmentKeys.DOC_PREVIEW_PHOTO)).size() > 0 ?
							docPreviewPhotos : docsNoPreview).add(docs.get(k));
				
				if (docPreviewPhotos.size() > 0) {
					docPreviewLayout.setVisibility(VISIBLE);
					layoutAttachments(docPreviewLayout, docPreviewList, docPreviewPhotos);
				} else clearAttachment(AttachmentKeys.DOC_PREVIEW_PHOTO);
				
				if (docsNoPreview.size() > 0) {
					docLayout.setVisibility(VISIBLE);
					new DocAttachment(host, docLayout, docsNoPreview);
				} else clearAttachment(AttachmentKeys.DOC_NOT_PREVIEW);
			} else clearAttachment(AttachmentKeys.DOC);
			
			//links
			links = data.get(AttachmentKeys.LINK);
			if (!links.isEmpty()) {
				linkLayout.setVisibility(VISIBLE);
				new LinkAttachment(host, linkLayout, links);
			} else clearAttachment(AttachmentKeys.LINK);
			
			//polls
			polls = data.get(AttachmentKeys.POLL);
			if (!polls.isEmpty()) {
				pollLayout.setVisibility(VISIBLE);
				new PollAttachment(host, pollLayout, polls);
			} else clearAttachment(AttachmentKeys.POLL);
		} else {
			// The fields keep their old lists here. Only the views are hidden and emptied.
			clearAttachment(AttachmentKeys.PHOTO);
			clearAttachment(AttachmentKeys.VIDEO);
			clearAttachment(AttachmentKeys.DOC_PREVIEW_PHOTO);
			clearAttachment(AttachmentKeys.DOC_NOT_PREVIEW);
			clearAttachment(AttachmentKeys.DOC);
			clearAttachment(AttachmentKeys.AUDIO);
			clearAttachment(AttachmentKeys.LINK);
			clearAttachment(AttachmentKeys.POLL);
		}
	}
}
