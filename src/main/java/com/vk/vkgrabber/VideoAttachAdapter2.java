/*
 * RecyclerView adapter over the parsed video attachments of a post. Each row is sized to the
 * stored thumbnail dimensions, shows the title and duration, and loads the thumbnail through the
 * cache. The adapter itself handles row clicks, finding the video by the position stored in the
 * frame's tag.
 */
package com.vk.vkgrabber;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public final class VideoAttachAdapter2 extends RecyclerView.Adapter implements View.OnClickListener {

	private PublishCalendar activity;
	private ArrayList videos;

	public VideoAttachAdapter2(PublishCalendar activity, ArrayList videos) {
		super();
		this.activity = activity;
		this.videos = videos;
	}

	@Override
	public int getItemCount() {

		return videos.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.post_attach_video_row, parent, false);

		return new VideoAttachViewHolder(this, view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

		VideoAttachViewHolder vhold = (VideoAttachViewHolder) holder;

		// Width and height are stored as strings and must parse as integers; the frame gets
		// exactly that size in pixels.
		int imageWidth = Integer.parseInt((String) ((HashMap) this.videos.get(position)).get(AttachmentParser.ivWidth));
		int imageHeight = Integer.parseInt((String) ((HashMap) this.videos.get(position)).get(AttachmentParser.ivHeight));

		FrameLayout.LayoutParams flProps = new FrameLayout.LayoutParams(imageWidth, imageHeight);

		vhold.frame.setLayoutParams(flProps);

		String videoId = (String) ((HashMap) this.videos.get(position)).get(AttachmentParser.videoId);

		vhold.title.setText((String) ((HashMap) this.videos.get(position)).get(AttachmentParser.videoTitle));

		int duration = Integer.parseInt((String) ((HashMap) this.videos.get(position)).get(AttachmentParser.videoDuration));
		// Seconds become minutes plus zero-padded seconds; for example, 125 gives "2:05 мин" and
		// 59 gives "0:59 мин".
		vhold.duration.setText(duration / 60 + ":" + String.format(Locale.US, "%02d", duration % 60) + " мин");

		// устанавливаем позицию элемента адаптера в тег элемента лейаута
		vhold.frame.setTag(position);

		// Thumbnails are cached by video id.
		String cachePath = VKGrabber.appDirPath + VKGrabber.cacheDirName + VKGrabber.photoCacheDir + videoId;
		String imageUrl = (String) ((HashMap) this.videos.get(position)).get(AttachmentParser.videoPhotoSrc);

		ImageLoader.load(vhold.thumbnail, imageUrl, cachePath);
	}

	@Override
	public void onClick(View view) {

		int position = (Integer) view.getTag();

		// The video page path joins the owner id and the video id with an underscore.
		String path = "http://vk.com/video" + (String) ((HashMap) this.videos.get(position)).get(AttachmentParser.videoOwnerId) + "_" + (String) ((HashMap) this.videos.get(position)).get(AttachmentParser.videoId);

		Uri link = Uri.parse(path);

		activity.startActivity(new Intent(Intent.ACTION_VIEW, link));
	}
}
