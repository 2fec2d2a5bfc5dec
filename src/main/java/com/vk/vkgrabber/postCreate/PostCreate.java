/*
 * Screen for writing a wall post for one or more selected groups. Text, smilies, photos, videos,
 * documents, a poll and posting options are collected into the activity's lists and flags, and
 * both send buttons pass the chosen group ids to queuePost. queuePost checks the post limit and
 * starts a chain of timers that handles one group per second, each calling sendPost, which hands
 * the current photo paths to PhotoUploader. sendPostWithAttachments takes a list of attachment ids
 * and builds one script that may create a poll and then posts to the wall, sent through
 * ApiRequest. The attachment lists are shared with their RecyclerView adapters, so they are
 * changed in place and the same objects live for the whole activity.
 */
package com.vk.vkgrabber.postCreate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vk.api.AccountUtils;
import com.vk.api.ApiRequest;
import com.vk.api.ErrorLogger;
import com.vk.api.methods.ApiKeys;
import com.vk.vkgrabber.R;
import com.vk.vkgrabber.adapters.AudioAdapter;
import com.vk.vkgrabber.adapters.DocsAdapter;
import com.vk.vkgrabber.adapters.PhotosAdapter;
import com.vk.vkgrabber.adapters.SmiliesAdapter;
import com.vk.vkgrabber.adapters.VideosAdapter;
import com.vk.vkgrabber.dialogs.AttachMenu;
import com.vk.vkgrabber.dialogs.ProFeatureDialog;
import com.vk.vkgrabber.dialogs.ScheduleDialog;
import com.vk.vkgrabber.dialogs.ScreenTracker;
import com.vk.vkgrabber.dialogs.SmiliesDialog;
import com.vk.vkgrabber.grabber.FeedsMenu;
import com.vk.vkgrabber.grabber.GeneralClass;
import com.vk.vkgrabber.grabber.GrabberConstants;
import com.vk.vkgrabber.grabber.PostLimits;
import com.vk.vkgrabber.grabber.VKGrabber;
import com.vk.vkgrabber.sources.PostGroupSelect;
import com.vk.vkgrabber.vkGallery.GalleryKeys;
import com.vk.vkgrabber.vkGallery.VKGalleryAlbums;
import com.vk.vkgrabber.vkGallery.VKGalleryDoc;
import com.vk.vkgrabber.vkGallery.VKGalleryPhoto;
import com.vk.vkgrabber.vkGallery.VKGalleryVideo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The unchecked casts of serializable intent extras in onActivityResult are what the warning
 * suppression covers.
 */
@SuppressWarnings("unchecked")
public class PostCreate extends Activity implements View.OnClickListener, ScheduleDialog.ScheduleListener{
	/**
	 * Cache folder for resized photos waiting to be uploaded; onCreate empties it and creates it
	 * if missing, and every savePhoto writes a new file here.
	 */
	public static String tempDir = VKGrabber.storageRoot + VKGrabber.cacheDirSuffix + VKGrabber.cpDirSuffix;
	public static String photoAttachKey = "photoAttach";
	public static String smilesCodeKey = "smilesCode";
	public static String smiliesStandardKey = "smiliesStandard";

	public GeneralClass app;
	/**
	 * groupPrefs is named per user and per group and holds the selected group ids that both send
	 * buttons read.
	 */
	public SharedPreferences accountPrefs, groupPrefs;
	private EditText textInput;
	public SmiliesDialog smiliesDialog;
	private RecyclerView smiliesList;
	public RecyclerView photosList, videosList, audioList, docsList;
	/**
	 * photoPaths holds the local JPEG files shown in photosList; attachIds is replaced on each
	 * sendPostWithAttachments call.
	 */
	private ArrayList<String> photoPaths = new ArrayList<>(), attachIds = new ArrayList<>();
	/**
	 * Each map is one picked item as delivered by the gallery screens; only its attach key is read
	 * when posting.
	 */
	private ArrayList<HashMap<String, String>> videoItems = new ArrayList<>(), audioItems = new ArrayList<>(), docItems = new ArrayList<>();
	private LinearLayout pollsLayout, linkLayout;
	private PostGroupSelect groupSelect;
	/**
	 * An empty map means no poll; otherwise WallPostSender reads the question, the anonymity value
	 * and all six answer keys, so every one of them must be present.
	 */
	public HashMap<String, String> pollData = new HashMap<>();
	/**
	 * The three flags are "1" or "0" strings written straight into the script; linkUrl, when not
	 * empty, is appended to the message.
	 */
	private String linkUrl = "", fromGroupFlag = "1", closeCommentsFlag = "0", signedFlag = "0";
	public float density;
	/**
	 * Counts attachments against the limit of 10 checked when adding gallery photos, videos and
	 * documents; the send buttons treat a positive count as a non-empty post.
	 */
	public int attachCount = 0;
	public String cameraPhotoPath = "";

	/**
	 * Recent smilies, newest first, shared with SmiliesAdapter and mirrored as a JSON array in
	 * preferences.
	 */
	private ArrayList<String> recentSmilies = new ArrayList<>();

	@Override
	public void JloLLIaPa() {}

	/**
	 * Replaces attachIds with the given list and builds and sends the wall post for one owner; the
	 * WallPostSender constructor does all the work.
	 */
	public void sendPostWithAttachments(String ownerId, String publishDate, ArrayList<String> attachments){
		attachIds = attachments;
		new WallPostSender(ownerId, publishDate);
	}
	/**
	 * Builds and sends the post during construction, reading text, attachment lists, poll and
	 * flags from the activity at that moment, so later edits do not change a post already sent.
	 */
	private class WallPostSender implements ApiRequest.Callback{
		private String ownerId, publishDate;

		WallPostSender(String ownerId, String publishDate){
			this.ownerId = ownerId;
			this.publishDate = publishDate;


			// Whitespace-only text is sent as an empty message. Backslashes are doubled, line
			// breaks become backslash-n and double quotes become backslash-quote, so the text fits
			// in a quoted script string: He said "hi" followed by a line break becomes He said
			// \"hi\"\n.
			String message = "";
			if (!textInput.getText().toString().replaceAll("\\s+", "").isEmpty()) {
				message = textInput.getText().toString().replace("\\", "\\\\").replaceAll("\\n", "\\\\n").replaceAll("\"", "\\\\\"");
			}
			// Every id is followed by a comma, so "photo1_2" and "doc3_4" give "photo1_2,doc3_4,";
			// the trailing comma lets the poll entry be appended directly.
			String attachments = "";
			for (int i = 0; i < attachIds.size(); i++) {
				attachments += attachIds.get(i) + ",";
			}
			for (int i = 0; i < videoItems.size(); i++) {
				attachments += videoItems.get(i).get(VKGalleryVideo.videoAttachKey) + ",";
			}
			for (int i = 0; i < audioItems.size(); i++) {
				attachments += audioItems.get(i).get(GalleryKeys.audioAttachKey) + ",";
			}
			for (int i = 0; i < docItems.size(); i++) {
				attachments += docItems.get(i).get(VKGalleryDoc.docAttachKey) + ",";
			}
			// The link goes at the end of the message with no separator and after escaping, so it
			// is inserted as is.
			if(!linkUrl.isEmpty()){
				message += linkUrl;
			}
			// The ids are put into a script variable first so the poll step can extend it before
			// wall.post reads it.
			String code = "var attach = \"" + attachments + "\";";
			if(!pollData.isEmpty()){
				String pollsQuestion = pollData.get(PollsAdd.pollsQuestionKey);
				String pollsAnonymous = pollData.get(PollsAdd.pollsAnonymousKey);
				// Answers are escaped twice because add_answers is itself a quoted string holding
				// a JSON array: a"b becomes a\"b after one pass and a\\\"b after two, which the
				// script string turns back into a\"b inside the array, and the array parses to
				// a"b.
				String pollsAddAnswers = "[\\\"" + escapeScriptText(escapeScriptText(pollData.get(PollsAdd.pollsAnswer1Key))) + "\\\"";
				// Answer 1 is always added; answers 2 to 6 only when they contain something
				// besides whitespace.
				if(!pollData.get(PollsAdd.pollsAnswer2Key).replaceAll("\\s", "").isEmpty()){
					pollsAddAnswers += ",\\\"" + escapeScriptText(escapeScriptText(pollData.get(PollsAdd.pollsAnswer2Key))) + "\\\"";
				}
				if(!pollData.get(PollsAdd.pollsAnswer3Key).replaceAll("\\s", "").isEmpty()){
					pollsAddAnswers += ",\\\"" + escapeScriptText(escapeScriptText(pollData.get(PollsAdd.pollsAnswer3Key))) + "\\\"";
				}
				if(!pollData.get(PollsAdd.pollsAnswer4Key).replaceAll("\\s", "").isEmpty()){
					pollsAddAnswers += ",\\\"" + escapeScriptText(escapeScriptText(pollData.get(PollsAdd.pollsAnswer4Key))) + "\\\"";
				}
				if(!pollData.get(PollsAdd.pollsAnswer5Key).replaceAll("\\s", "").isEmpty()){
					pollsAddAnswers += ",\\\"" + escapeScriptText(escapeScriptText(pollData.get(PollsAdd.pollsAnswer5Key))) + "\\\"";
				}
				if(!pollData.get(PollsAdd.pollsAnswer6Key).replaceAll("\\s", "").isEmpty()){
					pollsAddAnswers += ",\\\"" + escapeScriptText(escapeScriptText(pollData.get(PollsAdd.pollsAnswer6Key))) + "\\\"";
				}
				pollsAddAnswers += "]";
				// The poll is created under the same negative owner id; pollsAnonymous is inserted
				// unquoted, so it must be a literal the script reads without quotes.
				code += "var pollsCreate = API.polls.create({"+
						"owner_id:-" + ownerId + ", "+
						"question:\""+ escapeScriptText(pollsQuestion) + "\", "+
						"is_anonymous:" + pollsAnonymous + ", "+
						"add_answers:\"" + pollsAddAnswers + "\""+
				"});";
				// Because attach already ends with a comma the poll joins the list directly; with
				// no other attachments the value is only the poll entry, for example poll-5_7.
				code += "attach = attach + \"poll\" + pollsCreate.owner_id + \"_\" + pollsCreate.id;";
			}

			// The wall owner is written with a leading minus, so ownerId is expected without a
			// sign. The poll call above uses the same negative id.
			code += "var wallPost = API.wall.post({"+
					"owner_id:-" + ownerId + ", "+
					"message:\"" + message + "\", "+
					"attachments:attach, "+
					"publish_date:\"" + publishDate + "\", "+
					"signed:" + signedFlag + ", " +
					"from_group:" + fromGroupFlag + ", " +
					"close_comments:" + closeCommentsFlag +
			"});";
			// The script's response is the wall.post result.
			code += "return wallPost;";

			HashMap<String, String> data = new HashMap<>();

			data.put(ApiKeys.codeKey, code);

			// ApiKeys.codeKey carries the whole script; the request goes out at once and reports
			// back to this object.
			new ApiRequest(PostCreate.this).send(this, ApiKeys.methodName, data);
		}

		@Override
		public void JloLLIaPa() {}

		@Override
		public void onSuccess(JSONObject vkAnswer) {
			// Only successful posts are counted toward the limit checked in queuePost.
			PostLimits.addPost(PostCreate.this);
		}

		@Override
		public void onError(JSONObject vkAnswer, int errorCode, String errorMessage, String errorReason){
			// A failure only shows the message; the group is not retried and the timer chain
			// carries on with the next group.
			Toast.makeText(PostCreate.this, errorMessage, Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * The publish date string from the schedule dialog is written into the script as publish_date.
	 */
	@Override//для ScheduleDialog.ScheduleListener
	public void onPostConfirmed(ArrayList<String> groupIds, String publishDate){
		queuePost(groupIds, publishDate);
	}

	/**
	 * Each timer posts to the first queued group, removes it and starts a new one-second timer
	 * with the same list, so groups are handled one per second until the list is empty; three
	 * groups are sent at about 0, 1 and 2 seconds.
	 */
	private class PostQueueTimer extends CountDownTimer {
		private ArrayList<String> groupsQueue;
		private String publishDate;

		/**
		 * The list is kept by reference and shrunk in place, so the caller's list empties as
		 * posting goes on.
		 */
		public PostQueueTimer(long millisInFuture, long countDownInterval, ArrayList<String> groupIds, String publishDate){
			super(millisInFuture, countDownInterval);
			groupsQueue = groupIds;
			this.publishDate = publishDate;
		}

		@Override
		public void onTick(long millisUntilFinished){
		}

		@Override
		public void onFinish(){
			// An empty list ends the chain; queuePost with no groups starts one timer that does
			// nothing.
			if(!groupsQueue.isEmpty()){
				//отправляем пост в группу
				sendPost(groupsQueue.get(0), publishDate);

				//удаляем группу из очереди
				groupsQueue.remove(0);

				//повторяем цикл, пока в очереди не останется 0 элементов
				new PostQueueTimer(1000, 1000, groupsQueue, publishDate).start();
			}
		}
	}
	/**
	 * Refuses to start when 25 or more posts are counted and pro is off; otherwise the first timer
	 * has zero delay so the first group is posted at once.
	 */
	public void queuePost(ArrayList<String> groupIds, String publishDate){
		if(PostLimits.getPostCount(this) >= 25 && !app.isProEnabled()){
			ProFeatureDialog.show(this, "needProLimitPost");
		}else{
			new PostQueueTimer(0, 1000, groupIds, publishDate).start();
			// "0" as publish date means posting now; any other value gets the postponed message.
			Toast.makeText(this, publishDate.equals("0") ? R.string.postSend : R.string.postSendPostponed, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The standard flag defaults to true, so on first run the default smilies are written first;
	 * apply updates the in-memory preferences at once, so the read below already sees them. A
	 * parse error is logged and adds nothing.
	 */
	private void loadRecentSmilies(){
		SharedPreferences smiliesPrefs = getSharedPreferences(SmiliesDialog.prefsName, MODE_PRIVATE);
		if(smiliesPrefs.getBoolean(smiliesStandardKey, true)){
			saveDefaultSmilies();
		}

		String smiliesCache = smiliesPrefs.getString(smilesCodeKey, "[]");
		try{
			JSONArray smiliesJson = new JSONArray(smiliesCache);
			for(int i = 0; i < smiliesJson.length(); i++){
				recentSmilies.add(smiliesJson.getString(i));
			}
			smiliesList.getAdapter().e();
		}catch(JSONException err){
			ErrorLogger.log(ErrorLogger.errorTag, err.toString(), "");
		}
	}
	/**
	 * Request codes: 1 picked image, 2 photos from the app gallery, 3 camera shot, 9 watermark
	 * editor, 11 videos, 21 documents, 31 poll; results other than RESULT_OK change nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
			case 1://image
				if (resultCode == RESULT_OK) {
					Uri photoUri = data.getData();

					try{
						// The picked image is resized and copied into tempDir; if loading fails
						// only a log entry is made.
						savePhoto(MediaStore.Images.Media.getBitmap(getContentResolver(), photoUri));
						attachCount++;
					}catch(Exception err){
						ErrorLogger.log(ErrorLogger.errorTag, "dir: " + tempDir + " " + err.toString(), "");
					}
				}
				break;
			case 2://photos
				if (resultCode == RESULT_OK) {
					ArrayList<HashMap<String, String>> galleryPhotos = (ArrayList<HashMap<String, String>>) data.getSerializableExtra(VKGalleryAlbums.attachPhotoKey);
					for (int i = 0; i < galleryPhotos.size(); i++) {
						// The limit is checked before each item, so with attachCount 8 and five
						// picked photos only two are added and the toast shows once.
						if(attachCount == 10){
							Toast.makeText(this, R.string.createPostAddErr, Toast.LENGTH_LONG).show();
							break;
						}
						// Gallery photos are read from the local photo cache by id plus "m"; if
						// that file is absent decodeFile returns null and savePhoto only logs the
						// failure.
						String photoLocation = VKGrabber.storageRoot + VKGrabber.cacheDirSuffix + VKGrabber.photoDirSuffix + galleryPhotos.get(i).get(VKGalleryPhoto.photoIdKey) + "m";
						savePhoto(BitmapFactory.decodeFile(photoLocation));
						attachCount++;
					}
					photosList.a(photoPaths.size() - 1);
					photosList.setVisibility(View.VISIBLE);
				}
				break;
			case 3://camera
				if (resultCode == RESULT_OK) {
					try{
						// The camera file is decoded and deleted before resizing, so only the copy
						// in tempDir remains.
						Bitmap photo = BitmapFactory.decodeFile(cameraPhotoPath);
						new File(cameraPhotoPath).delete();
						savePhoto(photo);
						attachCount++;
					}catch(Exception err){
						ErrorLogger.log(ErrorLogger.errorTag, "dir: " + cameraPhotoPath + " " + err.toString(), "");
					}
				}
				break;
			case 9://wtmark
				if(resultCode == RESULT_OK){
					// Clearing and refilling keeps the same list object PhotosAdapter was built
					// with, so the adapter shows the watermarked paths.
					photoPaths.clear();
					photoPaths.addAll((ArrayList<String>) data.getSerializableExtra(PostCreateWTMark.photoDataExtra));
					photosList.getAdapter().e();
				}
				break;
			case 11://video
				if (resultCode == RESULT_OK) {
					ArrayList<HashMap<String, String>> galleryVideos = (ArrayList<HashMap<String, String>>) data.getSerializableExtra(VKGalleryVideo.arrAttachVideoKey);
					for (int i = 0; i < galleryVideos.size(); i++) {
						if(attachCount == 10){
							Toast.makeText(this, R.string.createPostAddErr, Toast.LENGTH_LONG).show();
							break;
						}
						videoItems.add(galleryVideos.get(i));
						attachCount++;
					}
					videosList.getAdapter().e();
					videosList.setVisibility(View.VISIBLE);
				}
				break;
			case 21://document
				if (resultCode == RESULT_OK) {
					ArrayList<HashMap<String, String>> galleryDocs = (ArrayList<HashMap<String, String>>) data.getSerializableExtra(VKGalleryDoc.attachVideoKey);
					for (int i = 0; i < galleryDocs.size(); i++) {
						if(attachCount == 10){
							Toast.makeText(this, R.string.createPostAddErr, Toast.LENGTH_LONG).show();
							break;
						}
						docItems.add(galleryDocs.get(i));
						attachCount++;
					}
					docsList.getAdapter().e();
					docsList.setVisibility(View.VISIBLE);
				}
				break;
			case 31://polls
				if(resultCode == RESULT_OK){
					// A new poll replaces pollData entirely; its question is shown in pollsLayout.
					pollData = (HashMap<String, String>)data.getSerializableExtra(PollsAdd.attachPollsKey);
					attachCount++;
					pollsLayout.setVisibility(View.VISIBLE);
					TextView pollQuestion = (TextView) pollsLayout.findViewById(R.id.tv_postCreatePolls);
					pollQuestion.setText(pollData.get(PollsAdd.pollsQuestionKey));
				}
				break;
		}
	}

	/**
	 * Scales the bitmap to at most 1280 pixels high keeping the aspect ratio, saves it as JPEG
	 * quality 75 under a time-based name in tempDir, then adds the path to photoPaths and the
	 * list; on any failure it logs and adds nothing.
	 */
	private void savePhoto(Bitmap photo){
		try {
			String saveTo = tempDir + "photo" + new Date().getTime();
			FileOutputStream out = new FileOutputStream(new File(saveTo));
			int photoHeight = photo.getHeight() >= 1280 ? 1280 : photo.getHeight();
			// Width follows height with integer division: 2560 by 1920 becomes 1706 by 1280, while
			// images up to 1280 high keep their size.
			int photoWidth = photo.getWidth() * photoHeight / photo.getHeight();
			Bitmap.createScaledBitmap(photo, photoWidth, photoHeight, true).compress(Bitmap.CompressFormat.JPEG, 75, out);
			out.flush();
			out.close();
			photoPaths.add(saveTo);
			photosList.getAdapter().d(photoPaths.size());
			photosList.a(photoPaths.size() - 1);
			photosList.setVisibility(View.VISIBLE);
		}catch(Exception err){
			ErrorLogger.log(ErrorLogger.errorTag, "dir: " + tempDir + " " + err.toString(), "");
		}
	}
	/**
	 * The new smile goes first and the last entry drops, so the list length stays fixed; the
	 * stored JSON holds the new smile and at most 14 older ones, so tapping P with A to O stored
	 * gives P, A to N. If the smile is among the first 14, nothing changes, not even its position.
	 */
	private void addRecentSmile(String unicodeText){
		String newSmilies = "[\"" + unicodeText + "\"";
		boolean addToJson = true;
		for(int i = 0; i < recentSmilies.size() && i < 14; i++){
			if(unicodeText.equals(recentSmilies.get(i))){
				addToJson = false;
				break;
			}
			newSmilies += ", \"" + recentSmilies.get(i) + "\"";
		}
		newSmilies +=  "]";
		if(addToJson){
			SharedPreferences.Editor smiliesPrefs = getSharedPreferences(SmiliesDialog.prefsName, MODE_PRIVATE).edit();

			recentSmilies.add(0, unicodeText);
			recentSmilies.remove(recentSmilies.size() - 1);
			smiliesList.getAdapter().e();

			smiliesPrefs.putString(smilesCodeKey, newSmilies).apply();
		}
	}

	/**
	 * Inserts the smile's tag text at the cursor, records it as recent, closes the dialog if open
	 * and reports the event to ScreenTracker.
	 */
	public View.OnClickListener smileClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View view){
			textInput.getText().insert(textInput.getSelectionStart(), view.getTag().toString());
			addRecentSmile(view.getTag().toString());
			if(smiliesDialog.isShowing()){
				smiliesDialog.cancel();
			}
			ScreenTracker.track(PostCreate.this, "smileAdd", false);
		}
	};
	/**
	 * Backslashes are escaped first so the ones added for line breaks and quotes are not doubled
	 * again.
	 */
	private static String escapeScriptText(String text){
		return text.replace("\\", "\\\\").replace("\n", "\\n").replace("\"", "\\\"");
	}
	/**
	 * Photos are uploaded separately for each group, using photoPaths as it is when the timer
	 * fires.
	 */
	private void sendPost(String ownerId, String publishDate){
		new PhotoUploader(this, ownerId, publishDate, photoPaths).upload();
	}

	/**
	 * Writes the 15 standard entries and clears the flag so this happens only once.
	 */
	private void saveDefaultSmilies(){
		SharedPreferences.Editor smiliesPrefs = getSharedPreferences(SmiliesDialog.prefsName, MODE_PRIVATE).edit();
		smiliesPrefs.putString(smilesCodeKey, "[\"&#128512;\", \"&#128514;\", \"&#128515;\", \"&#128516;\", \"&#128517;\", \"&#128518;\", \"" +
				"&#128519;\", \"&#128521;\", \"&#128522;\", \"&#128523;\", \"&#128524;\", \"&#128525;\", \"&#128528;\", \"&#128529;\", \"&#128530;\"]")
				.putBoolean(smiliesStandardKey, false).apply();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_create);

		app = (GeneralClass)getApplication();

		String selectedGroupId = getIntent().getStringExtra(GrabberConstants.groupIdExtra);
		accountPrefs = getSharedPreferences(AccountUtils.prefsName, MODE_PRIVATE);
		// The group preferences name joins the user id and the group id from the intent.
		groupPrefs = getSharedPreferences(FeedsMenu.prefsNamePrefix + AccountUtils.getUserId(this) + '_' + selectedGroupId, MODE_PRIVATE);

		density = getResources().getDisplayMetrics().density;
		textInput = (EditText) findViewById(R.id.et_postCreateText);
		smiliesList = (RecyclerView) findViewById(R.id.rv_postCreateSmilies);
		photosList = (RecyclerView) findViewById(R.id.rv_postCreatePhotos);
		videosList = (RecyclerView) findViewById(R.id.rv_postCreateVideos);
		audioList = (RecyclerView) findViewById(R.id.rv_postCreateAudio);
		docsList = (RecyclerView) findViewById(R.id.rv_postCreateDocs);
		pollsLayout = (LinearLayout) findViewById(R.id.ll_postCreatePolls);
		linkLayout = (LinearLayout) findViewById(R.id.ll_postCreateLink);
		groupSelect = (PostGroupSelect) findViewById(R.id.ll_postCreateGroupSelect);
		groupSelect.bindGroups(accountPrefs, groupPrefs);

		smiliesDialog = new SmiliesDialog(this);

		smiliesList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
		smiliesList.setAdapter(new SmiliesAdapter(this, recentSmilies));

		photosList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
		photosList.setAdapter(new PhotosAdapter(this, photoPaths));

		videosList.setLayoutManager(new LinearLayoutManager(this));
		videosList.setAdapter(new VideosAdapter(this, videoItems));

		audioList.setLayoutManager(new LinearLayoutManager(this));
		audioList.setAdapter(new AudioAdapter(this, audioItems));

		docsList.setLayoutManager(new LinearLayoutManager(this));
		docsList.setAdapter(new DocsAdapter(this, docItems));

		findViewById(R.id.iv_postCreateBack).setOnClickListener(this);
		findViewById(R.id.iv_postCreateAttachAdd).setOnClickListener(this);
		findViewById(R.id.iv_postCreateSmiles).setOnClickListener(this);
		findViewById(R.id.iv_postCreateWTMark).setOnClickListener(this);
		findViewById(R.id.iv_postCreateSettings).setOnClickListener(this);
		findViewById(R.id.iv_postCreatePollsRemove).setOnClickListener(this);
		findViewById(R.id.iv_postCreateLinkRemove).setOnClickListener(this);
		findViewById(R.id.tv_postCreateSendPostponed).setOnClickListener(this);
		findViewById(R.id.tv_postCreateSendNow).setOnClickListener(this);

		//чистим temp от предыдущей загрузки
		clearTempDir();

		// loadRecentSmilies refreshes the smilies adapter, so the adapters must already be set
		// above.
		loadRecentSmilies();

		// Created after clearing; clearTempDir does nothing when the folder is missing.
		if(!new File(tempDir).exists()){
			boolean tempCreated=new File(tempDir).mkdirs();
			Log.d("myE", "PostCreate Создание директории " + tempDir + ": " + tempCreated);
		}
	}
	/**
	 * Deletes files left from earlier sessions; listFiles returns null when the folder is missing,
	 * which the null check covers.
	 */
	private void clearTempDir(){
		File fList[] = new File(VKGrabber.storageRoot + VKGrabber.cacheDirSuffix + VKGrabber.cpDirSuffix).listFiles();
		if(fList != null){
			for(int i = 0; i < fList.length; i++){
				fList[i].delete();
			}
		}
	}

	private void showPostOptions(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Working copy of the three flags; changes stay in this array until OK writes them back,
		// so canceling keeps the old values.
		final boolean[] checked = {fromGroupFlag.equals("1"), closeCommentsFlag.equals("1"), signedFlag.equals("1")};
		final String[] options = {
				getResources().getString(R.string.createPostFromGroup),
				getResources().getString(R.string.createPostCloseComments),
				getResources().getString(R.string.createPostSigned)
		};
		builder.setTitle(getResources().getString(R.string.createPostOptions))
				.setMultiChoiceItems(options, checked, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked){
						checked[which] = isChecked;
					}
				})
				.setPositiveButton("OK", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int id){
						// Index order matches options: 0 from group, 1 close comments, 2 signed.
						for(int i = 0; i < options.length; i++){
							switch(i){
								case 0:
									fromGroupFlag = checked[i] ? "1" : "0";
									break;
								case 1:
									closeCommentsFlag = checked[i] ? "1" : "0";
									break;
								case 2:
									signedFlag = checked[i] ? "1" : "0";
									break;
							}
						}
					}
				});
		builder.create().show();
	}

	@Override
	public void onClick(View view){
		// Zero means no toast; branches set a string id and the toast is shown once at the end.
		int toastMsgId = 0;
		switch(view.getId()){
			case R.id.iv_postCreateBack:
				finish();
				break;
			case R.id.iv_postCreateAttachAdd:
				AttachMenu.show(this, view);
				break;
			case R.id.iv_postCreateSmiles:
				smiliesDialog.show();
				break;
			case R.id.iv_postCreateWTMark:
				if(!photoPaths.isEmpty()){
					startActivityForResult(new Intent(PostCreate.this, PostCreateWTMark.class)
							.putExtra(PostCreateWTMark.photoDataExtra, photoPaths), 9);
				}else{
					toastMsgId = R.string.createPostPhotoNotFound;
				}
				break;
			case R.id.iv_postCreateSettings:
				showPostOptions();
				break;
			// Removing the poll or the link lowers the attachment count by one each.
			case R.id.iv_postCreatePollsRemove:
				pollData.clear();
				pollsLayout.setVisibility(View.GONE);
				attachCount--;
				break;
			case R.id.iv_postCreateLinkRemove:
				linkUrl = "";
				linkLayout.setVisibility(View.GONE);
				attachCount--;
				break;
			// Postponed posting needs selected groups and either text or an attachment; the dialog
			// gets this activity as listener, which receives the groups and date in
			// onPostConfirmed.
			case R.id.tv_postCreateSendPostponed:
				if(PostGroupSelect.hasSelectedGroups(groupPrefs)){
					if (textInput.getText().toString().isEmpty() && attachCount <= 0) {
						Toast.makeText(this, R.string.createPostPostErr, Toast.LENGTH_SHORT).show();
						break;
					}
					ScheduleDialog scheduleDialog = new ScheduleDialog();
					scheduleDialog.listener = this;
					scheduleDialog.accountPrefs = accountPrefs;
					scheduleDialog.groupPrefs = groupPrefs;
					scheduleDialog.show(getFragmentManager(), ScheduleDialog.class.getName());
				}else{
					toastMsgId = R.string.postGroupSelectErr;
				}
				break;
			case R.id.tv_postCreateSendNow:
				if(PostGroupSelect.hasSelectedGroups(groupPrefs)){
					if (!textInput.getText().toString().isEmpty() || attachCount > 0) {
						// The stored id set is copied into a new list, so the timer chain can
						// shrink it without touching preferences.
						ArrayList<String> groupIds = new ArrayList<>(groupPrefs.getStringSet(PostGroupSelect.groupIdsKey, new HashSet<String>()));
						// "0" as publish date means post now; the screen closes right after
						// queuing.
						queuePost(groupIds, "0");
						finish();
					}else{
						toastMsgId = R.string.createPostPostErr;
					}
				}else{
					toastMsgId = R.string.postGroupSelectErr;
				}
				break;
		}
		if(toastMsgId != 0){
			Toast.makeText(this, toastMsgId, Toast.LENGTH_SHORT).show();
		}
	}
}
