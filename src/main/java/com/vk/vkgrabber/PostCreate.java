/*
 * Activity screen for composing a wall post: text, smilies and attachments are collected into
 * lists that RecyclerView adapters show, then published to the groups picked in per-feed
 * preferences. Attachments come back through onActivityResult, chosen by request code, and each
 * one raises attachCount, which the send buttons check alongside the post text. Photos are
 * rescaled and written as JPEG files into cacheDir, which onCreate empties every time the screen
 * opens. Sending either calls sendPost at once with publish date "0" or goes through
 * PostponedPublishDialog, whose callback onScheduled reaches sendPost, which starts a
 * SequentialPublishTimer over the group ids.
 */
package com.vk.vkgrabber;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vk.api.AccountPrefs;
import com.vk.api.ErrorLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;

public class PostCreate extends Activity
								implements View.OnClickListener,
								TimeSelectListener
{
	
	/**
	 * Same directory that clearTempDir builds and empties; savePhoto writes every resized photo
	 * here, and onCreate creates it if absent.
	 */
	public static String cacheDir =
					VKGrabber.appDirPath +
					VKGrabber.cacheDirName +
					VKGrabber.cpCacheDir;
	
	/**
	 * Preference key under SmilesDialog.SMILE_DIR holding the smile list as a JSON array string.
	 */
	static String smilesCodeKey = "smilesCode";
	/**
	 * Preference flag that defaults to true, so the standard list is written on first load and
	 * then switched off.
	 */
	private static String standardSmiliesKey = "smiliesStandard";
	
	/**
	 * Per-account, per-feed preferences opened in onCreate; they hold the selected group ids read
	 * at send time.
	 */
	private SharedPreferences postPrefs;
	
	private float density;
	
	EditText postText;
	public RecyclerView photosList;
	public RecyclerView videosList;
	public RecyclerView audioList;
	public RecyclerView docsList;
	private LinearLayout pollsLayout;
	private LinearLayout linkLayout;
	private PostGroupSelect groupSelect;
	
	public SharedPreferences appPrefs;
	
	ArrayList<String> photoPaths = new ArrayList<String>();
	/**
	 * Replaced wholesale by prepareSend with the caller's list.
	 */
	ArrayList<HashMap<String, String>> extraList = new ArrayList<HashMap<String, String>>();
	ArrayList<HashMap<String, String>> videoPaths = new ArrayList<HashMap<String, String>>();
	ArrayList<HashMap<String, String>> audioPaths = new ArrayList<HashMap<String, String>>();
	ArrayList<HashMap<String, String>> docPaths = new ArrayList<HashMap<String, String>>();
	
	public HashMap<String, String> pollData = new HashMap<String, String>();
	String linkUrl = "";
	
	/**
	 * Post options stored as "1"/"0" strings; the settings dialog maps each to one checkbox.
	 */
	String fromGroupFlag = "1";
	String closeCommentsFlag = "0";
	String signedFlag = "0";
	
	/**
	 * Number of attachments added so far. Photo, video and document batches stop adding at 10;
	 * removing a poll or link lowers it.
	 */
	public int attachCount = 0;
	
	/**
	 * Path of the camera capture; request code 3 decodes this file and then deletes it.
	 */
	public String cameraPhotoPath = "";
	
	public SmilesDialog smilesDialog;
	RecyclerView smiliesList;
	ArrayList<String> smilies = new ArrayList<String>();
	
	/**
	 * Handler for taps on entries in the smilies list, created with this activity.
	 */
	public View.OnClickListener itemClickListener = new SmileClickListener(this);
	
	/**
	 * Fills smilies from preferences and refreshes smiliesList, so onCreate must set that list's
	 * adapter before calling this.
	 */
	private void loadSmilies(){
		
		SharedPreferences smilesPrefs =
				this.getSharedPreferences(SmilesDialog.SMILE_DIR, MODE_PRIVATE);
		
		// First run only: writes a fixed list of fifteen entity strings and clears the flag. The
		// read below still sees the new value because apply updates the in-memory preferences at
		// once.
		if(smilesPrefs.getBoolean(standardSmiliesKey, true)){
			String standardSmilies = "[" +
			"\"&#128512;\", " +
			"\"&#128514;\", " +
			"\"&#128515;\", " +
			"\"&#128516;\", " +
			"\"&#128517;\", " +
			"\"&#128518;\", " +
			"\"&#128519;\", " +
			"\"&#128521;\", " +
			"\"&#128522;\", " +
			"\"&#128523;\", " +
			"\"&#128524;\", " +
			"\"&#128525;\", " +
			"\"&#128528;\", " +
			"\"&#128529;\", " +
			"\"&#128530;\"" +
            "]";
            
			getSharedPreferences(SmilesDialog.SMILE_DIR, MODE_PRIVATE)
                                        .edit()
                                        .putString(smilesCodeKey, standardSmilies)
                                        .putBoolean(standardSmiliesKey, false)
                                        .apply();
		}
		
		// Falls back to an empty array, leaving smilies empty.
		String smilesData = smilesPrefs.getString(smilesCodeKey,"[]");
		
		try{
			JSONArray smilesJson = new JSONArray(smilesData);
			for(int i = 0; i < smilesJson.length(); i++){
				smilies.add(smilesJson.getString(i));
			}
			smiliesList.getAdapter().notifyDataSetChanged();
		}catch(JSONException e){
			ErrorLogger.logError(ErrorLogger.tagCp, e.toString(), "");
		}
	}
	
	/**
	 * Rescales the bitmap to at most 1280 pixels high, writes it as a JPEG at quality 75 under a
	 * millisecond-timestamp name, then appends the path and shows it in photosList.
	 */
	private void savePhoto(Bitmap img){
		
		try{
			
			long time = new Date().getTime();
			
			String photoPath = cacheDir + "photo" + time;
			
			OutputStream fout = new FileOutputStream(new File(photoPath));
			
			// Caps the height at 1280; shorter images keep their own height.
			int resizeHeight = 
									img.getHeight() < 1280 ?
									img.getHeight() :
									1280;
			
			// Keeps the aspect ratio by multiplying before the integer divide, e.g. 2000 wide by
			// 3000 high gives height 1280 and width 2000*1280/3000 = 853.
			int resizeWidth =
									img.getWidth() *
									resizeHeight /
									img.getHeight();
									
			img = Bitmap.createScaledBitmap(
																img,
																resizeWidth,
																resizeHeight,
																true);
						
			img.compress(Bitmap.CompressFormat.JPEG, 75, fout);
			fout.flush();
			fout.close();
			
			photoPaths.add(photoPath);
			photosList.getAdapter().notifyItemInserted(photoPaths.size() - 1);
			photosList.scrollToPosition(photoPaths.size() - 1);
			photosList.setVisibility(View.VISIBLE);
			
		} catch (Exception e) {
			ErrorLogger.logError(ErrorLogger.tagCp, cacheDir + " " + e.toString(), "");
		}
		
	}
	
	// Moves a newly used smile to the front of the stored list (up to 15 entries)
	static void addRecentSmile(PostCreate create, String smile){
		
		// Builds the new JSON array text with the used smile first, followed by up to 14 existing
		// entries in order, so [a, b, c] with d becomes ["d", "a", "b", "c"].
		String smilesData = "[\"" + smile + "\"";
		boolean isNew = true;
		
		for(int i = 0; i < create.smilies.size() && i < 14; i++){
			// Stops as soon as the smile is already among the first 14 entries; in that case
			// nothing is stored or reordered.
			if(smile.equals(create.smilies.get(i))){
				isNew = false;
				break;
			}
			smilesData = smilesData + ", \"" + create.smilies.get(i) + "\"";
		}
		smilesData = smilesData + "]";
		
		if(isNew){
			SharedPreferences.Editor editor =
					create.getSharedPreferences(SmilesDialog.SMILE_DIR, MODE_PRIVATE).edit();
			// Keeps the in-memory list length fixed by dropping the last entry after inserting at
			// the front.
			create.smilies.add(0, smile);
			create.smilies.remove(create.smilies.size() - 1);
			create.smiliesList.getAdapter().notifyDataSetChanged();
			editor.putString(smilesCodeKey, smilesData).apply();
		}
	}
	
	/**
	 * Hands the current photo paths, target group id and publish date to a WallPhotoTask and
	 * starts its upload.
	 */
	static void uploadPhotos(PostCreate create, String gid, String publishDate){
		new WallPhotoTask(create, gid, publishDate, create.photoPaths).upload();
	}
	
	/**
	 * Deletes the files directly inside the photo cache directory; subdirectories are not walked.
	 * The null check covers listFiles failing.
	 */
	private static void clearTempDir(){
		
		File photoDir = new File(VKGrabber.appDirPath +
								VKGrabber.cacheDirName +
								VKGrabber.cpCacheDir);
		
		if(photoDir.exists()){
			File[] photoFiles = photoDir.listFiles();
			for(int i = 0; photoFiles != null && i < photoFiles.length; i++){

				photoFiles[i].delete();
			}
		}
	}
	
	/**
	 * Gate before publishing: when the daily count from ResetHelper has reached 25 and the session
	 * check fails, the pro-needed dialog is shown and nothing is sent.
	 */
	private void sendPost(ArrayList<String> gids, String publishDate) {

		if(ResetHelper.getDailyCount(this) >= 25 && !android.support.a.a.a.hasSession()){
			NeedProDialog.show(this, "needProLimitPost");
			return;
		}

		new SequentialPublishTimer(
				this,
				0,
				1000,
				gids,
				publishDate)
				.start();

		// A publish date of "0" means immediate sending; any other value picks the postponed
		// message.
		Toast.makeText(this,
				publishDate.equals("0") ?
						R.string.postSend :
						R.string.postSendPostponed, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Stores the extra attachment data before creating the WallPostSender for one group, so the
	 * sender can read extraList from this activity.
	 */
	public final void prepareSend(String gid, String publishDate, ArrayList<HashMap<String, String>> extraData){
		extraList = extraData;
		new WallPostSender(this,
											 gid,
											 publishDate);
	}
	
	/**
	 * Callback from PostponedPublishDialog with the chosen groups and date.
	 */
	@Override
	public final void onScheduled(
			ArrayList<String> gids, String publishDate) {
		
		sendPost(gids, publishDate);
	}
	
	@Override
	protected void onActivityResult(final int requestCode,
							final int resultCode,
							final Intent resultData) {
		super.onActivityResult(requestCode, resultCode, resultData);
		// Code 1: a picked image URI, loaded through MediaStore. This branch and codes 3 and 31
		// add one item without checking the limit of 10.
		if(requestCode == 1 && resultCode == RESULT_OK){
			Bitmap img = null;
			Uri imgUri = resultData.getData();
			try {
				img = MediaStore.Images.Media.getBitmap(
													this.getContentResolver(),
													imgUri);
				savePhoto(img);
				
				attachCount++;
				
			} catch (Exception e) {
				ErrorLogger.logError(ErrorLogger.tagCp, "dir: " + cacheDir + " " + e.toString(), "");
			}
		}else
		if(requestCode == 2 && resultCode == RESULT_OK){
			
			// Code 2: photos chosen in the in-app gallery. Each one is decoded from the photo
			// cache by its id plus the "m" suffix and run through savePhoto.
			ArrayList<HashMap<String, String>> photoList =
							(ArrayList<HashMap<String, String>>)
									resultData.getSerializableExtra(VKGalleryAlbums.arrAttachPhotoKey);
			 
			for(int i = 0; i < photoList.size(); i++){
				
				if(attachCount == 10) {
					Toast.makeText(this, R.string.createPostAddErr, Toast.LENGTH_LONG).show();
					break;
				}
				
				String pid = photoList.get(i).get(VKGalleryPhoto.photoIdKey);
				String photoPath =
										VKGrabber.appDirPath +
										VKGrabber.cacheDirName +
										VKGrabber.photoCacheDir +
										pid + "m";
				savePhoto(BitmapFactory.decodeFile(photoPath));
				
				attachCount++;
			}
			
			photosList.scrollToPosition(photoPaths.size() - 1);
			photosList.setVisibility(View.VISIBLE);
					
		}else
		if(requestCode == 3 && resultCode == RESULT_OK){
			// Code 3: decodes the camera file, then deletes it, so only the resized copy in
			// cacheDir remains.
			try {
				Bitmap img = BitmapFactory.decodeFile(cameraPhotoPath);
				File photoFile = new File(cameraPhotoPath);
				photoFile.delete();
				
				savePhoto(img);
				
				attachCount++;
				
			} catch (Exception e) {
				ErrorLogger.logError(ErrorLogger.tagCp, cameraPhotoPath + " " + e.toString(), "");
			}
			
		}else
		if(requestCode == 9 && resultCode == RESULT_OK){
			
			// Code 9: replaces the photo paths with the list returned by the watermark screen,
			// clearing and refilling the same list instance that was given to the photo adapter.
			photoPaths.clear();
			photoPaths.addAll((ArrayList)resultData.getSerializableExtra(PostCreateWTMark.PHOTO_DATA_KEY));
			photosList.getAdapter().notifyDataSetChanged();
		}else
		if(requestCode == 11 && resultCode == RESULT_OK){
			
			// Code 11: appends chosen video maps until the limit of 10 is reached.
			ArrayList<HashMap<String, String>> videoList = (ArrayList<HashMap<String, String>>)resultData.getSerializableExtra(VKGalleryVideo.arrAttachVideoKey);
						
			for(int i = 0; i < videoList.size(); i++){
				
				if(attachCount == 10) {
					Toast.makeText(this, R.string.createPostAddErr, Toast.LENGTH_LONG).show();
					break;
				}
				
				videoPaths.add(videoList.get(i));
				
				attachCount++;
			}
			videosList.getAdapter().notifyDataSetChanged();
			videosList.setVisibility(View.VISIBLE);
			
		}else					
		if(requestCode == 21 && resultCode == RESULT_OK){
			
			// Code 21: documents, handled the same way as videos.
			ArrayList<HashMap<String, String>> docList = (ArrayList<HashMap<String, String>>)
										resultData.getSerializableExtra(VKGalleryDoc.arrAttachVideoKey);
			for(int i = 0; i < docList.size(); i++){
				
				if(attachCount == 10) {
					Toast.makeText(this, R.string.createPostAddErr, Toast.LENGTH_LONG).show();
					break;
				}
				
				docPaths.add(docList.get(i));				
				
				attachCount++;
			}
						
			docsList.getAdapter().notifyDataSetChanged();
			docsList.setVisibility(View.VISIBLE);

		}else
		if(requestCode == 31 && resultCode == RESULT_OK){
			
			// Code 31: a single poll replaces any previous one, and its question is shown in
			// pollsLayout.
			pollData = (HashMap<String, String>)resultData.getSerializableExtra(PollsAdd.attachPollsKey);
			
			attachCount++;
			
			pollsLayout.setVisibility(View.VISIBLE);
			
			TextView pollsQuestion = (TextView)pollsLayout.findViewById(R.id.tv_postCreatePolls);
			pollsQuestion.setText(pollData.get(PollsAdd.pollsQuestionKey));		
		}
	}
	
	@Override
	public void onClick(View v) {
		int buttonId = v.getId();
		switch(buttonId){
			case R.id.iv_postCreateBack :
				finish();
				break;
			// Opens the attachment menu, whose choices come back here through onActivityResult.
			case R.id.iv_postCreateAttachAdd :
				AttachMenu.showAttachMenu(PostCreate.this, v);
				break;
			case R.id.iv_postCreateSmiles :
				smilesDialog.show();
				break;
			case R.id.iv_postCreateWTMark :
				// Sends the current photo paths to the watermark screen; the edited list returns
				// with request code 9.
				if(!photoPaths.isEmpty()){
					Intent wtMarksIntent = new Intent(this, PostCreateWTMark.class);
					wtMarksIntent.putExtra(PostCreateWTMark.PHOTO_DATA_KEY, photoPaths);
					startActivityForResult(wtMarksIntent, 9);
				}else{
					Toast.makeText(this, R.string.createPostPhotoNotFound, Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.iv_postCreatePollsRemove :
				pollData.clear();
				pollsLayout.setVisibility(View.GONE);	
				attachCount--;
				break;
			case R.id.iv_postCreateLinkRemove :
				linkUrl = "";
				linkLayout.setVisibility(View.GONE);
				attachCount--;
				break;
			case R.id.iv_postCreateSettings :
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// Checkbox states start from the three flag strings; the dialog listeners receive
				// this same array, so their changes are visible to the positive button handler.
				final boolean[] checkedItems = new boolean[3];
				checkedItems[0] = fromGroupFlag.equals("1");
				checkedItems[1] = closeCommentsFlag.equals("1");
				checkedItems[2] = signedFlag.equals("1");
				final String[] items = {
									getResources().getString(R.string.createPostFromGroup),
									getResources().getString(R.string.createPostCloseComments),
									getResources().getString(R.string.createPostSigned)};
				builder.setTitle(getResources().getString(R.string.createPostOptions))
					 .setMultiChoiceItems(items, checkedItems,
							 new MultiChoiceDialogListener(this, checkedItems))
					 .setPositiveButton("OK", new ChoiceDialogListener(
							 this,
							 items,
							 checkedItems));
				AlertDialog dialog = builder.create();
				dialog.show();

				break;
			case R.id.tv_postCreateSendPostponed :
				// Both send buttons require at least one selected group and either non-empty text
				// or one or more attachments.
				if(PostGroupSelect.hasSelectedGroups(postPrefs)){
					if(!postText.getText().toString().isEmpty() || attachCount > 0){
						final PostponedPublishDialog popupDialog =
								new PostponedPublishDialog();
						// The dialog calls back onScheduled on this activity with the groups and
						// chosen date.
						popupDialog.listener = this;
						popupDialog.defaultPrefs = appPrefs;
						popupDialog.appPrefs = postPrefs;
						popupDialog.show(getFragmentManager(),
										  PostponedPublishDialog.class.getName());
					}else{
						Toast.makeText(this, R.string.createPostPostErr, Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(this, R.string.postGroupSelectErr, Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.tv_postCreateSendNow :
				if(PostGroupSelect.hasSelectedGroups(postPrefs)){
					if(!postText.getText().toString().isEmpty() || attachCount > 0){
						// Copies the stored group id set into a list; ordering follows the set's
						// iteration.
						ArrayList<String> selectedGroups =
										new ArrayList<String>(
																				postPrefs.getStringSet(
																											PostGroupSelect.GROUP_IDS_KEY,
																											new HashSet<String>()));
						sendPost(selectedGroups, "0");
						// Closes the screen right after the send starts.
						finish();
					}else{
						Toast.makeText(this, R.string.createPostPostErr, Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(this, R.string.postGroupSelectErr, Toast.LENGTH_SHORT).show();
				}
				break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_create);
		
		String feedsName = getIntent().getStringExtra(FeedsFragment.feedsNameKey);
		
		appPrefs = getSharedPreferences(
						AccountPrefs.PREFS_NAME,
						Context.MODE_PRIVATE);
		// Preferences name is the feeds prefix plus account id, an underscore and the feed name
		// passed in the intent, so each feed keeps its own group selection.
		postPrefs = this.getSharedPreferences(
										FeedsMenu.prefsPrefixKey + AccountPrefs.getAccountId(this) + "_" + feedsName,
										Context.MODE_PRIVATE);
		
		density = getResources().getDisplayMetrics().density;
		
		postText = (EditText)findViewById(R.id.et_postCreateText);
		smiliesList = (RecyclerView)findViewById(R.id.rv_postCreateSmilies);
		photosList = (RecyclerView)this.findViewById(R.id.rv_postCreatePhotos);
		videosList = (RecyclerView)this.findViewById(R.id.rv_postCreateVideos);
		audioList = (RecyclerView)this.findViewById(R.id.rv_postCreateAudio);
		docsList = (RecyclerView)this.findViewById(R.id.rv_postCreateDocs);
		pollsLayout = (LinearLayout)this.findViewById(R.id.ll_postCreatePolls);
		linkLayout = (LinearLayout)this.findViewById(R.id.ll_postCreateLink);
		groupSelect = (PostGroupSelect)this.findViewById(R.id.ll_postCreateGroupSelect);
		groupSelect.bind(appPrefs, postPrefs);
		smilesDialog = new SmilesDialog(this);
		
		LinearLayoutManager smiliesLayoutManager = new LinearLayoutManager(
		   this, LinearLayout.HORIZONTAL, false);
		smiliesList.setLayoutManager(smiliesLayoutManager);
		// Adapters are bound to the list fields themselves, which is why later code mutates those
		// lists and calls notify methods.
		smiliesList.setAdapter(new PostCreateThumbAdapter(this, smilies));
		
		LinearLayoutManager photoLayoutManager = new LinearLayoutManager(
		   this, LinearLayout.HORIZONTAL, false);
		photosList.setLayoutManager(photoLayoutManager);
		photosList.setAdapter(new PostCreatePhotoAdapter(this, photoPaths));
		
		LinearLayoutManager videoLayoutManager = new LinearLayoutManager(
		   this);
		videosList.setLayoutManager(videoLayoutManager);
		videosList.setAdapter(new PostCreateVideoAdapter(this, videoPaths));

		LinearLayoutManager audioLayoutManager = new LinearLayoutManager(this);
		audioList.setLayoutManager(audioLayoutManager);
		audioList.setAdapter(new PostCreateAudioAdapter(this, audioPaths));

		LinearLayoutManager docLayoutManager = new LinearLayoutManager(this);
		docsList.setLayoutManager(docLayoutManager);
		docsList.setAdapter(new PostCreateDocAdapter(this, docPaths));

		this.findViewById(R.id.iv_postCreateBack).setOnClickListener(this);
		this.findViewById(R.id.iv_postCreateAttachAdd).setOnClickListener(this);
		this.findViewById(R.id.iv_postCreateSmiles).setOnClickListener(this);
		this.findViewById(R.id.iv_postCreateWTMark).setOnClickListener(this);
		this.findViewById(R.id.iv_postCreateSettings).setOnClickListener(this);
		this.findViewById(R.id.iv_postCreatePollsRemove).setOnClickListener(this);
		this.findViewById(R.id.iv_postCreateLinkRemove).setOnClickListener(this);
		this.findViewById(R.id.tv_postCreateSendPostponed).setOnClickListener(this);
		this.findViewById(R.id.tv_postCreateSendNow).setOnClickListener(this);
		
		// Empties the photo cache left from an earlier session before new photos are saved.
		PostCreate.clearTempDir();
		loadSmilies();
		
		// Makes sure savePhoto has a directory to write into.
		if(!new File(cacheDir).exists()){
			new File(cacheDir).mkdirs();
		}
	}
}
