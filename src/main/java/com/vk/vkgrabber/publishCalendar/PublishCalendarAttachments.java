/*
 * Shows a post's attachments in one vertical block inflated from post_attachments. Photos, videos
 * and documents with a preview sit in horizontal RecyclerViews sized by layoutSection, while
 * audio, other documents, links and polls are filled in by helper classes. The context must be a
 * PublishCalendar, which supplies numbers through app. The view registers with it as a refresh
 * listener, so a configuration change reruns layoutSection on the three stored lists.
 * setAttachments is the entry point for each post, and hideSection hides and empties the sections
 * a post does not use.
 */
package com.vk.vkgrabber.publishCalendar;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.vk.vkgrabber.R;
import com.vk.vkgrabber.parser.AttachmentKeys;

import java.util.ArrayList;
import java.util.HashMap;

public class PublishCalendarAttachments extends LinearLayout implements PublishCalendar.Refreshable{
	private PublishCalendar calendar;
	public float density;

	private LinearLayout photoLayout;
	private LinearLayout videoLayout;
	private LinearLayout docPreviewLayout;
	private LinearLayout docWithoutPreviewLayout;
	private LinearLayout audioLayout;
	private LinearLayout linkLayout;
	private LinearLayout pollLayout;

	private RecyclerView photoRecycler;
	private RecyclerView videoRecycler;
	private RecyclerView docPreviewRecycler;

	public PublishCalendarAttachments(Context context, AttributeSet attrs){
		super(context, attrs);

		// The cast requires the view to be inflated inside PublishCalendar; any other context
		// throws ClassCastException.
		calendar = (PublishCalendar)context;
		density = getResources().getDisplayMetrics().density;

		LayoutInflater.from(getContext()).inflate(R.layout.post_attachments, this);
		setOrientation(VERTICAL);

		// Registering here means every inflated instance is resized by
		// PublishCalendar.onConfigurationChanged.
		calendar.addRefreshListener(this);

		photoLayout = (LinearLayout)findViewById(R.id.ll_postAttachPhoto);
		videoLayout = (LinearLayout)findViewById(R.id.ll_postAttachVideo);
		docPreviewLayout = (LinearLayout)findViewById(R.id.ll_postAttachDocPreviewPhoto);
		docWithoutPreviewLayout = (LinearLayout)findViewById(R.id.ll_postAttachDocNotPreview);
		audioLayout = (LinearLayout)findViewById(R.id.ll_postAttachAudio);
		linkLayout = (LinearLayout)findViewById(R.id.ll_postAttachLink);
		pollLayout = (LinearLayout)findViewById(R.id.ll_postAttachPoll);

		photoRecycler = (RecyclerView)findViewById(R.id.rv_postAttachPhoto);
		videoRecycler = (RecyclerView)findViewById(R.id.rv_postAttachVideo);
		docPreviewRecycler = (RecyclerView)findViewById(R.id.rv_postAttachDocPreviewPhoto);

		// These adapters get the field lists, which already exist because field initializers run
		// before the constructor body, even though they are declared below it.
		photoRecycler.setLayoutManager(new LinearLayoutManager(calendar, HORIZONTAL, false));
		photoRecycler.setAdapter(new PhotoAdapter(calendar, photos));
		videoRecycler.setLayoutManager(new LinearLayoutManager(calendar, HORIZONTAL, false));
		videoRecycler.setAdapter(new VideoAdapter(calendar, videos));
		docPreviewRecycler.setLayoutManager(new LinearLayoutManager(calendar, HORIZONTAL, false));
		docPreviewRecycler.setAdapter(new DocPreviewAdapter(calendar, docPreviewPhotos));
	}

	private ArrayList<HashMap<String, Object>> photos = new ArrayList<>();
	private ArrayList<HashMap<String, Object>> videos = new ArrayList<>();
	private ArrayList<HashMap<String, Object>> docs = new ArrayList<>();

	private ArrayList<HashMap<String, Object>> docPreviewPhotos = new ArrayList<>();
	//= docs with attach_photo
	private ArrayList<HashMap<String, Object>> docsWithoutPreview = new ArrayList<>();
	//= docs without attach_photo

	private ArrayList<HashMap<String, Object>> audios = new ArrayList<>();
	private ArrayList<HashMap<String, Object>> links = new ArrayList<>();
	private ArrayList<HashMap<String, Object>> polls = new ArrayList<>();

	//set RecyclerView size and item sizes
	private void layoutSection(LinearLayout layout, RecyclerView list, ArrayList<HashMap<String, Object>> data){
		// All sizes below end up in pixels: usualHeight becomes the starting row height, and
		// maxWidth the room left for the row.
		int maxColumns = calendar.app.parseSignatureInt(11, 12);
		int previewWidth = calendar.app.parseSignatureInt(19, 22);
		int previewHeight = calendar.app.parseSignatureInt(29, 30);
		int padding = calendar.app.parseSignatureInt(33, 34);
		int maxHeight = calendar.app.parseSignatureInt(255, 258);
		int usualHeight = calendar.app.parseSignatureInt(1066, 1069);
		int maxWidth = calendar.getResources().getDisplayMetrics().widthPixels;

		usualHeight *= density;
		// Subtracts padding*density for each of maxColumns columns from the screen width.
		maxWidth -= padding*density*maxColumns;

		// Total width of all items if each were scaled to usualHeight with its aspect ratio kept;
		// a 400x300 photo at height 150 adds 200.
		int realWidth = 0;
		//find total wrapped width
		for (int i = 0; i < data.size(); i++){
			int w = 0;
			int h = 0;

			if(layout.getId() == R.id.ll_postAttachPhoto){
				w = Integer.parseInt((String)data.get(i).get(AttachmentKeys.PHOTO_WIDTH));
				h = Integer.parseInt((String)data.get(i).get(AttachmentKeys.PHOTO_HEIGHT));

				// The LAID_OUT flags mark items that have passed through this sizing.
				data.get(i).put(AttachmentKeys.PHOTO_LAID_OUT, "1");
			}
			if(layout.getId() == R.id.ll_postAttachVideo){
				h = Integer.parseInt((String)data.get(i).get(AttachmentKeys.VIDEO_SIZE));
				// Videos carry only VIDEO_SIZE, used as the height, and get a width from the
				// previewHeight/previewWidth ratio.
				w = h*previewHeight/previewWidth;

				data.get(i).put(AttachmentKeys.VIDEO_LAID_OUT, "1");
			}
			if(layout.getId() == R.id.ll_postAttachDocPreviewPhoto){
				// Only the first preview entry of a document supplies its size.
				@SuppressWarnings("unchecked")
				HashMap<String, String> preview = (HashMap<String, String>)
					((ArrayList)data.get(i).get(AttachmentKeys.DOC_PREVIEW_PHOTO)).get(0);
				w = Integer.parseInt(preview.get(AttachmentKeys.DOC_PREVIEW_WIDTH));
				h = Integer.parseInt(preview.get(AttachmentKeys.DOC_PREVIEW_HEIGHT));

				data.get(i).put(AttachmentKeys.DOC_LAID_OUT, "1");
			}

			realWidth += w*usualHeight/h;
		}

		double newH = usualHeight;

		// Shrinks the row one pixel of width at a time, scaling the height with it, until the row
		// fits or the height would fall to maxHeight*density, which acts as a floor. For starting
		// width R, k passes give newH = usualHeight*(R-k-1)/(R-1). With usualHeight 200, R 1001
		// and maxWidth 501, it stops at 200*500/1000 = 100 if the floor is lower.
		while(realWidth > maxWidth){
			//check the width after cut
			if((realWidth - 1)*newH/realWidth > maxHeight*density) {
				realWidth--;
				newH = newH*(realWidth - 1)/realWidth;
			}else{
				//if can't shrink more
				newH = (int)(maxHeight*density);
				break;
			}
		}

		//set coefficient of newWidth & newHeight and set values to the data
		for(int i = 0; i < data.size(); i++){
			int w = 0;
			int h = 0;

			if(layout.getId() == R.id.ll_postAttachPhoto){
				w = Integer.parseInt((String)data.get(i).get(AttachmentKeys.PHOTO_WIDTH));
				h = Integer.parseInt((String)data.get(i).get(AttachmentKeys.PHOTO_HEIGHT));
			}
			if(layout.getId() == R.id.ll_postAttachVideo){
				h = Integer.parseInt((String)data.get(i).get(AttachmentKeys.VIDEO_SIZE));
				w = h*previewHeight/previewWidth;
			}
			if(layout.getId() == R.id.ll_postAttachDocPreviewPhoto){
				@SuppressWarnings("unchecked")
				HashMap<String, String> preview = (HashMap<String, String>)
					((ArrayList)data.get(i).get(AttachmentKeys.DOC_PREVIEW_PHOTO)).get(0);
				w = Integer.parseInt(preview.get(AttachmentKeys.DOC_PREVIEW_WIDTH));
				h = Integer.parseInt(preview.get(AttachmentKeys.DOC_PREVIEW_HEIGHT));
			}

			// Every item gets the common height newH and a width that keeps its aspect ratio,
			// stored as text for the adapters.
			data.get(i).put(AttachmentKeys.LAYOUT_WIDTH, String.valueOf((int)(w*newH/h)));
			data.get(i).put(AttachmentKeys.LAYOUT_HEIGHT, String.valueOf((int)newH));
		}

		LinearLayout.LayoutParams params;

		// A row that fits gets its exact width and is centered; one that reached maxWidth or the
		// floor fills the parent from the start. With empty data realWidth stays 0, giving a
		// zero-width row.
		if( realWidth < maxWidth){
			layout.setGravity(Gravity.CENTER);
			params = new LinearLayout.LayoutParams(realWidth, (int)newH);
		}else{
			layout.setGravity(Gravity.START);
			params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)newH);
		}

		list.setLayoutParams(params);

		//reset adapters
		if(layout.getId() == R.id.ll_postAttachPhoto){
			list.setAdapter(new PhotoAdapter(calendar, data));
		}
		if(layout.getId() == R.id.ll_postAttachVideo){
			list.setAdapter(new VideoAdapter(calendar, data));
		}
		if(layout.getId() == R.id.ll_postAttachDocPreviewPhoto){
			list.setAdapter(new DocPreviewAdapter(calendar, data));
		}
	}

	/**
	 * Converts the attachment type to a section index, then hides that section and empties it by
	 * binding an empty adapter or removing child views. DOC covers both document sections, and an
	 * unknown type matches no case and changes nothing.
	 */
	private void hideSection(String type){
		int i = -1;

		switch(type){
			case AttachmentKeys.PHOTO: i = 0; break;
			case AttachmentKeys.VIDEO: i = 1; break;
			case AttachmentKeys.DOC_PREVIEW_PHOTO: i = 2; break;
			case AttachmentKeys.DOC_NOT_PREVIEW: i = 3; break;
			case AttachmentKeys.DOC: i = 4; break;
			case AttachmentKeys.AUDIO: i = 5; break;
			case AttachmentKeys.LINK: i = 6; break;
			case AttachmentKeys.POLL: i = 7; break;
		}

		switch(i){
			case 0: photoLayout.setVisibility(GONE); photoRecycler.setAdapter(new PhotoAdapter(calendar, new ArrayList<>())); break;
			case 1: videoLayout.setVisibility(GONE); videoRecycler.setAdapter(new PhotoAdapter(calendar, new ArrayList<>())); break;
			case 2: docPreviewLayout.setVisibility(GONE); docPreviewRecycler.setAdapter(new DocPreviewAdapter(calendar, new ArrayList<>())); break;
			case 3: docWithoutPreviewLayout.setVisibility(GONE); docWithoutPreviewLayout.removeAllViews(); break;
			case 4: docPreviewLayout.setVisibility(GONE); docWithoutPreviewLayout.setVisibility(GONE); docPreviewRecycler.setAdapter(new DocPreviewAdapter(calendar, new ArrayList<>())); docWithoutPreviewLayout.removeAllViews(); break;
			case 5: audioLayout.setVisibility(GONE); audioLayout.removeAllViews(); break;
			case 6: linkLayout.setVisibility(GONE); linkLayout.removeAllViews(); break;
			case 7: pollLayout.setVisibility(GONE); pollLayout.removeAllViews(); break;
		}
	}

	@Override
	public void refresh() {
		layoutSection(photoLayout, photoRecycler, photos);
		layoutSection(videoLayout, videoRecycler, videos);
		layoutSection(docPreviewLayout, docPreviewRecycler, docPreviewPhotos);
	}

	@Override
	public void JloLLIaPa(){}

	/**
	 * An empty map hides every section. Otherwise the map must hold a list for photo, video,
	 * audio, doc, link and poll, since each is read and checked with isEmpty. The lists are kept
	 * in fields for refresh.
	 */
	public void setAttachments(HashMap<String, ArrayList<HashMap<String, Object>>> attachments){
		if (!attachments.isEmpty()) {
			photos = attachments.get(AttachmentKeys.PHOTO);
			if (!photos.isEmpty()) {
				photoLayout.setVisibility(VISIBLE);
				layoutSection(photoLayout, photoRecycler, photos);
			}else
				hideSection(AttachmentKeys.PHOTO);

			videos = attachments.get(AttachmentKeys.VIDEO);
			if (!videos.isEmpty()) {
				videoLayout.setVisibility(VISIBLE);
				layoutSection(videoLayout, videoRecycler, videos);
			}else
				hideSection(AttachmentKeys.VIDEO);

			audios = attachments.get(AttachmentKeys.AUDIO);
			if (!audios.isEmpty()) {
				audioLayout.setVisibility(VISIBLE);
				// Audio, documents without preview, links and polls are built by helper objects
				// given the target layout, and no reference to them is kept.
				new AudioAttachments(calendar, audioLayout, audios);
			}else
				hideSection(AttachmentKeys.AUDIO);
			docs = attachments.get(AttachmentKeys.DOC);
			if (!docs.isEmpty()) {
				// The two doc lists are reused across calls, so they are cleared before the
				// documents are split by whether their preview-photo list has any entries.
				docPreviewPhotos.clear();
				docsWithoutPreview.clear();

				for(int i = 0; i < docs.size(); i++){
					int photoCount = ((ArrayList)docs.get(i).get(AttachmentKeys.DOC_PREVIEW_PHOTO)).size();
					ArrayList<HashMap<String, Object>> list = photoCount > 0
						? docPreviewPhotos
						: docsWithoutPreview;
					list.add(docs.get(i));
				}

				if (docPreviewPhotos.size() > 0) {
					docPreviewLayout.setVisibility(VISIBLE);
					layoutSection(docPreviewLayout, docPreviewRecycler, docPreviewPhotos);
				}else
					hideSection(AttachmentKeys.DOC_PREVIEW_PHOTO);
				if(docsWithoutPreview.size() > 0){
					docWithoutPreviewLayout.setVisibility(VISIBLE);
					new DocAttachments(calendar, docWithoutPreviewLayout, docsWithoutPreview);
				}else
					hideSection(AttachmentKeys.DOC_NOT_PREVIEW);
			}else
				hideSection(AttachmentKeys.DOC);

			links = attachments.get(AttachmentKeys.LINK);
			if (!links.isEmpty()) {
				linkLayout.setVisibility(VISIBLE);
				new LinkAttachments(calendar, linkLayout, links);
			}else
				hideSection(AttachmentKeys.LINK);

			polls = attachments.get(AttachmentKeys.POLL);
			if (!polls.isEmpty()) {
				pollLayout.setVisibility(VISIBLE);
				new PollAttachments(calendar, pollLayout, polls);
			}else
				hideSection(AttachmentKeys.POLL);
		}else{
			hideSection(AttachmentKeys.PHOTO);
			hideSection(AttachmentKeys.VIDEO);
			hideSection(AttachmentKeys.DOC_PREVIEW_PHOTO);
			hideSection(AttachmentKeys.DOC_NOT_PREVIEW);
			hideSection(AttachmentKeys.DOC);
			hideSection(AttachmentKeys.AUDIO);
			hideSection(AttachmentKeys.LINK);
			hideSection(AttachmentKeys.POLL);
		}
	}
}
