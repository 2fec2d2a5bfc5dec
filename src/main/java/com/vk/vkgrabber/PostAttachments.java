/*
 * Renders a post's attachments in one vertical section per kind. setAttachments receives a map
 * from AttachmentParser keys to lists of item maps. Non-empty photo, video and previewable
 * document lists go through fillLayout, which picks one shared row height so the row fits the
 * screen, writes each item's pixel size into its map and installs a fresh adapter. Audio, links,
 * polls and documents without preview are handed with their section layout to builder classes, and
 * empty kinds are hidden and emptied by resetSection. The static helpers open the attachment
 * pickers for PostCreate.
 */
package com.vk.vkgrabber;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Блок с вложениями
 * Отображение вложений внутри поста.
 */

public class PostAttachments extends LinearLayout
{
	private Context context;
	private float density;
	
	/**
	 * These lists start empty so the constructor can install adapters. setAttachments later
	 * replaces the kind lists with lists from the map, but it keeps and clears the two document
	 * sublists.
	 */
	private ArrayList	photoList = new ArrayList(),
						videoList = new ArrayList(),
						docList = new ArrayList(),
						docPreviewPhotoList = new ArrayList(),
						docNotPreviewList = new ArrayList(),
						audioList = new ArrayList(),
						linkList = new ArrayList(),
						pollList = new ArrayList();

	private LinearLayout photoLayout, videoLayout, docPreviewLayout, docNotPreviewLayout, audioLayout, linkLayout, pollLayout;
	private RecyclerView photoRecycler, videoRecycler, docPreviewRecycler;
	
	/**
	 * This is still null when the constructor builds the first photo adapter; setAttachments
	 * assigns it before any adapter is built in fillLayout or resetSection.
	 */
	private SharedPreferences preferences;
	
	public PostAttachments(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		this.context = context;
		density = getResources().getDisplayMetrics().density;
		
		// Inflating with this view as root attaches the layout's children to it, which the
		// findViewById calls below depend on.
		LayoutInflater.from(getContext()).inflate(R.layout.post_attachments, this);
		setOrientation(LinearLayout.VERTICAL);
		
		photoLayout = (LinearLayout) findViewById(R.id.ll_postAttachPhoto);
		videoLayout = (LinearLayout) findViewById(R.id.ll_postAttachVideo);
		docPreviewLayout = (LinearLayout) findViewById(R.id.ll_postAttachDocPreviewPhoto);
		docNotPreviewLayout = (LinearLayout) findViewById(R.id.ll_postAttachDocNotPreview);
		audioLayout = (LinearLayout) findViewById(R.id.ll_postAttachAudio);
		linkLayout = (LinearLayout) findViewById(R.id.ll_postAttachLink);
		pollLayout = (LinearLayout) findViewById(R.id.ll_postAttachPoll);
		photoRecycler = (RecyclerView) findViewById(R.id.rv_postAttachPhoto);
		videoRecycler = (RecyclerView) findViewById(R.id.rv_postAttachVideo);
		docPreviewRecycler = (RecyclerView) findViewById(R.id.rv_postAttachDocPreviewPhoto);
		
		photoRecycler.setLayoutManager(new LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false));
		photoRecycler.setAdapter(new PhotoAttachAdapter(this.context, photoList, preferences));
		
		videoRecycler.setLayoutManager(new LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false));
		videoRecycler.setAdapter(new VideoAttachAdapter(this.context, videoList));
		
		docPreviewRecycler.setLayoutManager(new LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false));
		docPreviewRecycler.setAdapter(new DocPreviewAdapter(this.context, docPreviewPhotoList));
	}
	
	// Расчёт размеров вложений и установка адаптера
	private void fillLayout(LinearLayout linearLayout, RecyclerView recyclerView, ArrayList entitiesList)
	{
		// Measures against the full screen width, not this view's width. With density 2, a 1080 px
		// screen leaves 1060 px after the 5 dp margin on each side, and the target row height is
		// 500 px.
		int measuredWidth = context.getResources().getDisplayMetrics().widthPixels, sumShowWidth = 0;
		int trueHeight, trueWidth, scaledWidth;
		int targetHeight = (int) (250 * density);
		double dynamicHeight = targetHeight;
		
		measuredWidth -= 5 * density * 2; // Вычитаем отступы
		
		// Первый цикл - суммарная ширина при фиксированной высоте
		for(int i = 0; i < entitiesList.size(); i += 1) // Для всех вложений
		{
			// The section is identified by the container id. Photos give their stored width and
			// height, videos get a 4:3 width from their height (360 high gives 480 wide), and
			// previewable documents use the size of their first preview image.
			if(linearLayout.getId() == R.id.ll_postAttachPhoto)
			{
				trueWidth = Integer.parseInt((String) ((HashMap) entitiesList.get(i)).get(AttachmentParser.photoWidth)); // Получаем ширину
				trueHeight = Integer.parseInt((String) ((HashMap) entitiesList.get(i)).get(AttachmentParser.photoHeight)); // Получаем высоту
			}else{trueWidth = 0; trueHeight = 0;}
			
			if(linearLayout.getId() == R.id.ll_postAttachVideo)
			{
				trueHeight = Integer.parseInt((String) ((HashMap) entitiesList.get(i)).get(AttachmentParser.videoHeight)); // Получаем высоту
				trueWidth = (trueHeight * 4) / 3;
			}
			
			if(linearLayout.getId() == R.id.ll_postAttachDocPreviewPhoto)
			{
				// Element 0 exists here because setAttachments routes only documents with a
				// non-empty preview list into this section.
				HashMap tmpDocMap = (HashMap) ((ArrayList) ((HashMap) entitiesList.get(i)).get(AttachmentParser.docPreviewPhoto)).get(0);
				trueWidth = Integer.parseInt((String) tmpDocMap.get(AttachmentParser.docPreviewPhotoWidth));
				trueHeight = Integer.parseInt((String) tmpDocMap.get(AttachmentParser.docPreviewPhotoHeight));
			}
			
			// The item width scaled to targetHeight; for example, 800x600 at 500 px high gives 666.
			// A stored height of 0 would divide by zero.
			scaledWidth = (targetHeight * trueWidth) / trueHeight; // Ширина вложения при фиксированной высоте
			sumShowWidth += scaledWidth; // Суммируем ширину всех вложений
		}
		
		// Второй цикл - уменьшение высоты, пока суммарная ширина больше ширины экрана
		while(sumShowWidth > measuredWidth)
			if(((dynamicHeight * (sumShowWidth - 10)) / (double) sumShowWidth) > density * 100)
			{
				// Each pass takes 10 px off the width sum and scales the height by (sum - 10) /
				// sum using the reduced sum. The factors telescope, so going from sum 1200 to the
				// 1060 px limit drops the height from 500 to 500 × 1050 / 1190 ≈ 441, where the
				// real widths add up to about 1059. If the next height would not exceed 100 dp,
				// the height is pinned to 100 dp and the loop stops with the sum still over the
				// limit.
				sumShowWidth -= 10;
				dynamicHeight = (dynamicHeight * (sumShowWidth - 10)) / (double) sumShowWidth;
			}
			else{dynamicHeight = (int) (density * 100); break;} // Минимальная высота - 100 dp
		
		// Третий цикл - применение высоты к вложениям
		for(int i = 0; i < entitiesList.size(); i += 1) // Для всех вложений
		{
			// Repeats the first pass's size lookup, then stores each item's display size as
			// strings under ivWidth and ivHeight for the adapters; for example, an 800x600 photo
			// at height 441 gets width 588.
			if(linearLayout.getId() == R.id.ll_postAttachPhoto)
			{
				trueWidth = Integer.parseInt((String) ((HashMap) entitiesList.get(i)).get(AttachmentParser.photoWidth)); // Получаем ширину
				trueHeight = Integer.parseInt((String) ((HashMap) entitiesList.get(i)).get(AttachmentParser.photoHeight)); // Получаем высоту
			}else{trueWidth = 0; trueHeight = 0;}
			
			if(linearLayout.getId() == R.id.ll_postAttachVideo)
			{
				trueHeight = Integer.parseInt((String) ((HashMap) entitiesList.get(i)).get(AttachmentParser.videoHeight)); // Получаем высоту
				trueWidth = (trueHeight * 4) / 3;
			}
			
			if(linearLayout.getId() == R.id.ll_postAttachDocPreviewPhoto)
			{
				HashMap tmpDocMap = (HashMap) ((ArrayList) ((HashMap) entitiesList.get(i)).get(AttachmentParser.docPreviewPhoto)).get(0);
				trueWidth = Integer.parseInt((String) tmpDocMap.get(AttachmentParser.docPreviewPhotoWidth));
				trueHeight = Integer.parseInt((String) tmpDocMap.get(AttachmentParser.docPreviewPhotoHeight));
			}
			
			((HashMap) entitiesList.get(i)).put(AttachmentParser.ivWidth, String.valueOf((int) ((trueWidth * dynamicHeight) / trueHeight)));
			((HashMap) entitiesList.get(i)).put(AttachmentParser.ivHeight, String.valueOf((int) dynamicHeight));
		}
		
		LinearLayout.LayoutParams recyclerParams;
		
		// A sum below the limit gives a centred recycler exactly that wide. A sum equal to or
		// above it, including the case stopped at the 100 dp floor, fills the parent from the
		// start edge, and the rest is reached by scrolling.
		if(sumShowWidth < measuredWidth)
		{
			linearLayout.setGravity(Gravity.CENTER);
			recyclerParams = new LayoutParams(sumShowWidth, (int) dynamicHeight);
		}
		else
		{
			linearLayout.setGravity(Gravity.START);
			recyclerParams = new LayoutParams(LayoutParams.MATCH_PARENT, (int) dynamicHeight);
		}
    	recyclerView.setLayoutParams(recyclerParams);
		// A new adapter is built over the same list, which now carries ivWidth and ivHeight, and
		// it replaces the one set in the constructor; only the photo adapter receives the
		// preferences.
		if(linearLayout.getId() == R.id.ll_postAttachPhoto) recyclerView.setAdapter(new PhotoAttachAdapter(context, entitiesList,
				preferences));
		if(linearLayout.getId() == R.id.ll_postAttachVideo) recyclerView.setAdapter(new VideoAttachAdapter(context, entitiesList));
		if(linearLayout.getId() == R.id.ll_postAttachDocPreviewPhoto) recyclerView.setAdapter(new DocPreviewAdapter(context, entitiesList));
	}
	
	// Сброс секций
	private void resetSection(String section)
	{
		// The cases are literal strings, so a key passed in does nothing unless its text matches
		// one of them. Recycler sections are emptied with an adapter over a new empty list, and
		// the others by removing their child views.
		switch(section)
		{
			case("photo"): photoLayout.setVisibility(View.GONE);
			photoRecycler.setAdapter(new PhotoAttachAdapter(context, new ArrayList(), preferences)); return;
			
			case("video"): videoLayout.setVisibility(View.GONE);
			videoRecycler.setAdapter(new VideoAttachAdapter(context, new ArrayList())); return;
			
			case("docPreviewPhoto"): docPreviewLayout.setVisibility(View.GONE);
			docPreviewRecycler.setAdapter(new DocPreviewAdapter(context, new ArrayList())); return;
			
			case("docNotPreview"): docNotPreviewLayout.setVisibility(View.GONE);
			docNotPreviewLayout.removeAllViews(); return;
			
			case("doc"): docPreviewLayout.setVisibility(View.GONE);
			docNotPreviewLayout.setVisibility(View.GONE);
			docPreviewRecycler.setAdapter(new DocPreviewAdapter(context, new ArrayList()));
			docNotPreviewLayout.removeAllViews(); return;
			
			case("audio"): audioLayout.setVisibility(View.GONE);
			audioLayout.removeAllViews(); return;
			
			case("link"): linkLayout.setVisibility(View.GONE);
			linkLayout.removeAllViews(); return;
			
			case("poll"): pollLayout.setVisibility(View.GONE);
			pollLayout.removeAllViews(); return;
		}
	}
	
	// Внесение вложений
	public final void setAttachments(HashMap attachmentsMap, SharedPreferences prefs)
	{
		// Stored first so the photo adapters created below receive it.
		preferences = prefs;
		
		// On an empty map, every section is reset. Otherwise each kind must map to a list,
		// possibly empty, because each list is used without a null check.
		if(!attachmentsMap.isEmpty()) // Если список вложений не пуст
		{
			// Получаем список фото
			photoList = (ArrayList) attachmentsMap.get(AttachmentParser.photo);
			
			if(!photoList.isEmpty()) // Если список не пуст - расчитываем блок вложений
			{
				photoLayout.setVisibility(View.VISIBLE);
				fillLayout(photoLayout, photoRecycler, photoList);
			}
			else resetSection(AttachmentParser.photo);
			
			videoList = (ArrayList) attachmentsMap.get(AttachmentParser.video);
			
			if(!videoList.isEmpty())
			{
				videoLayout.setVisibility(View.VISIBLE);
				fillLayout(videoLayout, videoRecycler, videoList);
			}
			else resetSection(AttachmentParser.video);
			
			audioList = (ArrayList) attachmentsMap.get(AttachmentParser.audio);
			
			if(!audioList.isEmpty())
			{
				audioLayout.setVisibility(View.VISIBLE);
				
				// Only the builder's constructor is called, with the section layout and the list;
				// the object is not kept, and the same holds for the document, link and poll
				// builders below.
				new AudioAttachBuilder(context, audioLayout, audioList);
			}
			else resetSection(AttachmentParser.audio);
			
			docList = (ArrayList) attachmentsMap.get(AttachmentParser.doc);
			
			if(!docList.isEmpty()) // Если список не пуст - расчитываем блок вложений
			{
				// These two lists are reused across calls, so clearing them stops the previous
				// post's documents from adding up.
				docPreviewPhotoList.clear();
				docNotPreviewList.clear();
				
				// A document goes to the preview section when its preview list is non-empty, and
				// otherwise to the plain list.
				for(int d = 0; d < docList.size(); d += 1) // Для всех вложений
					if(((ArrayList) ((HashMap) docList.get(d)).get(AttachmentParser.docPreviewPhoto)).size() > 0) // Документ с картинкой
						docPreviewPhotoList.add(docList.get(d));
					else // Документ без картинки
						docNotPreviewList.add(docList.get(d));
				
				if(docPreviewPhotoList.size() > 0)
				{
					docPreviewLayout.setVisibility(View.VISIBLE);
					fillLayout(docPreviewLayout, docPreviewRecycler, docPreviewPhotoList);
				}
				else resetSection(AttachmentParser.docPreviewPhoto);
				
				if(docNotPreviewList.size() > 0)
				{
					docNotPreviewLayout.setVisibility(View.VISIBLE);
					
					new DocAttachView(context, docNotPreviewLayout, docNotPreviewList);
				}
				else resetSection(AttachmentParser.docNotPreview);
			}
			else resetSection(AttachmentParser.doc);
			
			linkList = (ArrayList) attachmentsMap.get(AttachmentParser.link);
			
			if(!linkList.isEmpty()) // Если список не пуст - расчитываем блок вложений
			{
				linkLayout.setVisibility(View.VISIBLE);
				
				new LinkAttachBuilder(context, linkLayout, linkList);
			}
			else resetSection(AttachmentParser.link);
			
			pollList = (ArrayList) attachmentsMap.get(AttachmentParser.poll);
			
			if(!pollList.isEmpty())
			{
				pollLayout.setVisibility(View.VISIBLE);
				
				new PollAttachBuilder(context, pollLayout, pollList);
			}
			else resetSection(AttachmentParser.poll);
		}
		else // Если список вложений пуст
		{
			resetSection(AttachmentParser.photo);
			resetSection(AttachmentParser.video);
			resetSection(AttachmentParser.docPreviewPhoto);
			resetSection(AttachmentParser.docNotPreview);
			resetSection(AttachmentParser.doc);
			resetSection(AttachmentParser.audio);
			resetSection(AttachmentParser.link);
			resetSection(AttachmentParser.poll);
		}
	}

	// Прикрепление вложений к создаваемому посту (меню вложений PostCreate)
	static void attachPhoto(PostCreate postCreate)
	{
		// Offers the photo sources from the createPostAttachPhotoSources array; the choice goes to
		// AttachPhotoSourceListener with the PostCreate, and no request code is used here.
		new android.app.AlertDialog.Builder(postCreate)
				.setTitle(R.string.createPostAttachPhoto)
				.setItems(R.array.createPostAttachPhotoSources, new AttachPhotoSourceListener(postCreate))
				.show();
	}
	
	static void attachVideo(PostCreate postCreate)
	{
		// The request codes 11, 21 and 31 come back to PostCreate with each picker's result, so it
		// can tell video, document and poll results apart.
		postCreate.startActivityForResult(new android.content.Intent(postCreate, VKGalleryVideo.class), 11);
	}
	
	static void attachDoc(PostCreate postCreate)
	{
		postCreate.startActivityForResult(new android.content.Intent(postCreate, VKGalleryDoc.class), 21);
	}
	
	static void attachPoll(PostCreate postCreate)
	{
		// PollsAdd answers with RESULT_OK and its HashMap under attachPollsKey, or with the
		// default cancel result if the user leaves without creating a poll.
		postCreate.startActivityForResult(new android.content.Intent(postCreate, PollsAdd.class), 31);
	}
}
