/*
 * Screen for composing a wall post in a group: text with inserted smile codes, photos, videos,
 * audio, documents, one poll, one link, an optional postponed time and two posting options.
 * Attachments are held as lists of string maps that RecyclerView adapters display; they arrive
 * either from a draft passed in the starting intent or from picker results in onActivityResult,
 * and attachmentCount is shared across all of those paths. Recent smile codes and the signature
 * are read from a preferences file named after the user id and groupId. Publishing joins every
 * attachment string into one comma list, appends the link to the text and sends a single API
 * request through PublishTask, unless the request limit is reached without a purchase, in which
 * case an interstitial is shown instead.
 */
package com.vk.vkgrabber.createPost;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vk.api.ApiRequest;
import com.vk.api.Logger;
import com.vk.api.methods.Params;
import com.vk.vkgrabber.R;
import com.vk.vkgrabber.adapters.AudioAdapter;
import com.vk.vkgrabber.adapters.DocsAdapter;
import com.vk.vkgrabber.adapters.PhotosAdapter;
import com.vk.vkgrabber.adapters.SmilesAdapter;
import com.vk.vkgrabber.adapters.VideosAdapter;
import com.vk.vkgrabber.constants.AttachmentKeys;
import com.vk.vkgrabber.constants.PostKeys;
import com.vk.vkgrabber.helpers.AdHelper;
import com.vk.vkgrabber.helpers.AnalyticsHelper;
import com.vk.vkgrabber.helpers.AttachMenu;
import com.vk.vkgrabber.helpers.SmilesPopup;
import com.vk.vkgrabber.grabber.AccountUtils;
import com.vk.vkgrabber.grabber.AdmGroups;
import com.vk.vkgrabber.grabber.GeneralClass;
import com.vk.vkgrabber.grabber.Grabber;
import com.vk.vkgrabber.grabber.PrefsKeys;
import com.vk.vkgrabber.grabber.RequestLimits;
import com.vk.vkgrabber.grabber.SettingsLenta;
import com.vk.vkgrabber.grabber.VKGrabber;
import com.vk.vkgrabber.vkGallery.AudioAttachKeys;
import com.vk.vkgrabber.vkGallery.VKGalleryAlbums;
import com.vk.vkgrabber.vkGallery.VKGalleryDoc;
import com.vk.vkgrabber.vkGallery.VKGalleryPhoto;
import com.vk.vkgrabber.vkGallery.VKGalleryVideo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreatePost extends Activity implements View.OnClickListener {

    /**
     * Group id as taken from the intent, without a sign; it names the per-group preferences files
     * and becomes the owner id "-" + groupId when publishing.
     */
    public String groupId;
    /**
     * postponedDate is a string of unix seconds, or empty when no date is set, and is sent as-is
     * as the publish date; pollAttachment is "poll<owner>_<id>", or empty when there is no poll.
     */
    public String postponedDate, pollAttachment;
    /**
     * Path read by the camera result (request code 3), which overwrites that file in place; it
     * must hold the camera's output path before that result arrives, because nothing in this class
     * sets it.
     */
    public String photoFilePath;
    public int attachmentCount;       // Колчество вложений (не более 10)
    public float screenDensity;

    public RecyclerView photosView, videosView, audioView, docsView;
    private RecyclerView smilesView;
    /**
     * Keys of each photo map: the local file path, an upload flag (set to "-1" everywhere in this
     * class) and the attachment string, which publishing reads and which starts out empty.
     */
    public static String photoAttachDirKey = "photoAttachDir";
    public static String photoIsUploadKey = "photoIsUpload";
    public static String photoAttachKey = "photoAttach";

    /**
     * Preference keys: a JSON array of recent smile codes, and a flag that, while true or absent,
     * makes loadRecentSmiles write the default set first.
     */
    public static String codeSmilesKey = "codeSmiles";
    public static String showSmiliesStandardKey = "showSmiliesStandard";

    private EditText textInput;
    private LinearLayout pollsLayout, linkLayout, postponedDateLayout;

    /**
     * These lists are handed by reference to the adapters in onCreate, so each change here must be
     * followed by a notify call on the matching adapter for the screen to show it.
     */
    private ArrayList<HashMap<String, String>> photoItems = new ArrayList<>();
    private ArrayList<HashMap<String, String>> videoItems = new ArrayList<>();
    private ArrayList<HashMap<String, String>> audioItems = new ArrayList<>();
    private ArrayList<HashMap<String, String>> docItems = new ArrayList<>();
    private ArrayList<String> recentSmiles = new ArrayList<>();
    /**
     * linkText, when set, begins with a newline, so it lands on its own line after the message;
     * postAsGroup and postSigned hold "1" or "0" and are sent as those strings.
     */
    private String linkText, postAsGroup, postSigned;

    public SmilesPopup smilesPopup;

    {
        // Defaults for a new post: no link, poll, photo path or postponed date, posting as the
        // group and unsigned.
        linkText = "";
        pollAttachment = "";
        attachmentCount = 0;
        photoFilePath = "";
        postAsGroup = "1";
        postSigned = "0";
        postponedDate = "";
    }

    /**
     * Shared click handler for smile views, both in the inline strip and in the popup; each view's
     * tag holds the code to insert.
     */
    public View.OnClickListener smileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Inserts the tag text at the cursor without replacing any selected text, then records
            // the code as recent and closes the popup if it is open.
            textInput.getText().insert(textInput.getSelectionStart(), v.getTag().toString());

            addRecentSmile(v.getTag().toString());
            if (smilesPopup.isShowing()) {
                smilesPopup.cancel();
            }

            AnalyticsHelper.logEvent(CreatePost.this, AnalyticsHelper.EVENT_SMILE_ADD, false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.create_post);
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());   // Исключение FileUriExposedException

        // groupId must be set here, before loadRecentSmiles and restoreDraft, because both build
        // preference file names and paths from it.
        groupId = getIntent().getStringExtra(AdmGroups.EXTRA_GROUP_ID);

        // Получаем информацию для восстановления черновика
        HashMap<String, Object> draftInfo = (HashMap<String, Object>) getIntent().getSerializableExtra(Grabber.POST_EDIT_INFO_KEY);

        screenDensity = getResources().getDisplayMetrics().density;

        // Связываем элементы с ресурсами и устанавливаем обработчики
        textInput = (EditText) findViewById(R.id.et_createPostText);
        smilesView = (RecyclerView) findViewById(R.id.rv_createPostSmilies);
        photosView = (RecyclerView) findViewById(R.id.rv_createPostPhotos);
        videosView = (RecyclerView) findViewById(R.id.rv_createPostVideos);
        audioView = (RecyclerView) findViewById(R.id.rv_createPostAudio);
        docsView = (RecyclerView) findViewById(R.id.rv_createPostDocs);
        pollsLayout = (LinearLayout) findViewById(R.id.ll_createPostPolls);
        linkLayout = (LinearLayout) findViewById(R.id.ll_createPostLink);
        postponedDateLayout = (LinearLayout) findViewById(R.id.ll_createPostPostponedDate);

        smilesPopup = new SmilesPopup(this);

        // Every adapter is attached before loadRecentSmiles and restoreDraft run, since those
        // methods call getAdapter() on these views to notify them.
        smilesView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        smilesView.setAdapter(new SmilesAdapter(this, recentSmiles));

        photosView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        photosView.setAdapter(new PhotosAdapter(this, photoItems));
        videosView.setLayoutManager(new LinearLayoutManager(this));
        videosView.setAdapter(new VideosAdapter(this, videoItems));
        audioView.setLayoutManager(new LinearLayoutManager(this));
        audioView.setAdapter(new AudioAdapter(this, audioItems));
        docsView.setLayoutManager(new LinearLayoutManager(this));
        docsView.setAdapter(new DocsAdapter(this, docItems));

        findViewById(R.id.iv_createPostBack).setOnClickListener(this);
        findViewById(R.id.iv_createPostAttachAdd).setOnClickListener(this);
        findViewById(R.id.iv_createPostSmiles).setOnClickListener(this);
        findViewById(R.id.iv_createPostSignature).setOnClickListener(this);
        findViewById(R.id.iv_createPostSettings).setOnClickListener(this);
        findViewById(R.id.iv_createPostPollsRemove).setOnClickListener(this);
        findViewById(R.id.iv_createPostLinkRemove).setOnClickListener(this);
        findViewById(R.id.iv_createPostPostponedDateRemove).setOnClickListener(this);
        findViewById(R.id.tv_createPostPublish).setOnClickListener(this);

        // Empties the temp folder on each launch, so photos resized into it by an earlier session
        // are discarded before new ones are written.
        clearTempFiles();

        loadRecentSmiles();

        // A draft is restored only when the extra is present and non-empty; otherwise the screen
        // starts blank with the defaults from the initializer.
        if (draftInfo != null && !draftInfo.isEmpty()) {
            restoreDraft(draftInfo);
        }
    }

    // Загружаем сохраненные смайлы
    private void loadRecentSmiles() {
        // The file name is PREFS_PREFIX + user id + "_" + groupId, so recent smiles are kept per
        // account and per group.
        SharedPreferences settings = getSharedPreferences(Grabber.PREFS_PREFIX + AccountUtils.getUserId(this) +
                "_" + groupId, MODE_PRIVATE);
        // The default is true, so on first use the fifteen default codes are written and the flag
        // is cleared before the array is read below; apply() updates the in-memory preferences at
        // once, so the read that follows already sees them.
        if (settings.getBoolean(showSmiliesStandardKey, true)) {
            resetSmileDefaults();
        }

        // A missing key yields an empty array; a malformed stored string is only logged, leaving
        // the strip empty or partly filled.
        String codeSmilesStr = settings.getString(codeSmilesKey, "[]");

        try {
            JSONArray codeSmilesArray = new JSONArray(codeSmilesStr);
            for (int i = 0; i < codeSmilesArray.length(); i++) {
                recentSmiles.add(codeSmilesArray.getString(i));
            }
            smilesView.getAdapter().notifyDataSetChanged();

        } catch (JSONException e) {
            Logger.logError("CP", "", "", e.toString());
        }
    }

    // Восстанавливаем данные черновика
    private void restoreDraft(HashMap<String, Object> draftInfo) {
        // Copies the saved text and every attachment group back into the lists and views, adding
        // one to attachmentCount per restored photo, video, audio, document and poll.
        AnalyticsHelper.logEvent(this, AnalyticsHelper.EVENT_DRAFT, true);
        textInput.setText((String) draftInfo.get(PostKeys.POST_TEXT));

        HashMap<String, Object> draftAttachments = (HashMap<String, Object>) draftInfo.get(PostKeys.ATTACHMENTS);
        // Each list below is read without a null check, so a draft whose attachments map is
        // non-empty must contain all six keys (photos, videos, audio, docs, polls, links), even if
        // some lists are empty.
        if (!draftAttachments.isEmpty()) {

            // Фото
            ArrayList<HashMap<String, Object>> photos = (ArrayList<HashMap<String, Object>>) draftAttachments.get(AttachmentKeys.PHOTOS);
            if (!photos.isEmpty()) {
                for (int i = 0; i < photos.size(); i++) {
                    String photoName = (String) photos.get(i).get(AttachmentKeys.PHOTO_NAME);

                    // Restored photos point at files in the per-user, per-group lenta folder under
                    // the stored name, with no suffix, unlike album picks, which add "m".
                    String dirPath = VKGrabber.storageRoot + VKGrabber.appFolder + VKGrabber.lentaDir + AccountUtils.getUserId(this) + "_" + groupId + "/";
                    String photoPath = dirPath + photoName;

                    HashMap<String, String> photoMap = new HashMap<>();
                    photoMap.put(photoAttachDirKey, photoPath);
                    // Upload flag "-1" and an empty attachment string, the same starting state
                    // that new photos added in onActivityResult get.
                    photoMap.put(photoIsUploadKey, "-1");
                    photoMap.put(photoAttachKey, "");
                    photoItems.add(photoMap);
                    photosView.getAdapter().notifyItemInserted(photos.size());
                    attachmentCount++;
                }
                // Shows the last restored photo; with three photos this scrolls to position 2.
                photosView.scrollToPosition(photos.size() - 1);
                photosView.setVisibility(View.VISIBLE);
            }

            /** Видео */
            ArrayList<HashMap<String, Object>> videos = (ArrayList<HashMap<String, Object>>) draftAttachments.get(AttachmentKeys.VIDEOS);
            if (!videos.isEmpty()) {
                for (int i = 0; i < videos.size(); i++) {
                    String attachAccessKey = (String) videos.get(i).get(AttachmentKeys.VIDEO_ACCESS_KEY);
                    String attachId = (String) videos.get(i).get(AttachmentKeys.VIDEO_ID);
                    // Builds the API attachment form type + owner + "_" + id; for example owner -5
                    // and id 42 give "video-5_42". Audio and documents below follow the same
                    // pattern with their own prefixes and keys.
                    String attachment = "video" + videos.get(i).get(AttachmentKeys.VIDEO_OWNER_ID)
                            + "_" + attachId;

                    HashMap<String, String> videoMap = new HashMap<>();
                    videoMap.put(VKGalleryVideo.VIDEO_ACCESS_KEY, attachAccessKey);
                    videoMap.put(VKGalleryVideo.VIDEO_ID, attachId);
                    videoMap.put(VKGalleryVideo.VIDEO_ATTACHMENT, attachment);
                    videoItems.add(videoMap);
                    attachmentCount++;
                }
                videosView.getAdapter().notifyDataSetChanged();
                videosView.setVisibility(View.VISIBLE);
            }

            /** Аудио */
            ArrayList<HashMap<String, Object>> audios = (ArrayList<HashMap<String, Object>>) draftAttachments.get(AttachmentKeys.AUDIO);
            if (!audios.isEmpty()) {

                for (int i = 0; i < audios.size(); i++) {
                    String attachAccessKey = (String) audios.get(i).get(AttachmentKeys.AUDIO_ACCESS_KEY);
                    String attachId = (String) audios.get(i).get(AttachmentKeys.AUDIO_ID);
                    String attachment = "audio" + audios.get(i).get(AttachmentKeys.AUDIO_OWNER_ID)
                            + "_" + attachId;

                    HashMap<String, String> audioMap = new HashMap<>();
                    audioMap.put(AudioAttachKeys.AUDIO_ACCESS_KEY, attachAccessKey);
                    audioMap.put(AudioAttachKeys.AUDIO_ID, attachId);
                    audioMap.put(AudioAttachKeys.AUDIO_ATTACHMENT, attachment);
                    audioItems.add(audioMap);
                    attachmentCount++;
                }

                audioView.getAdapter().notifyDataSetChanged();
                audioView.setVisibility(View.VISIBLE);
            }

            /** Документы */
            ArrayList<HashMap<String, Object>> docs = (ArrayList<HashMap<String, Object>>) draftAttachments.get(AttachmentKeys.DOCS);
            if (!docs.isEmpty()) {

                for (int i = 0; i < docs.size(); i++) {
                    String attachAccessKey = (String) docs.get(i).get(AttachmentKeys.DOC_ACCESS_KEY);
                    String attachId = (String) docs.get(i).get(AttachmentKeys.DOC_ID);
                    String attachment = "doc" + docs.get(i).get(AttachmentKeys.DOC_OWNER_ID)
                            + "_" + attachId;

                    HashMap<String, String> docMap = new HashMap<>();
                    docMap.put(VKGalleryDoc.DOC_ACCESS_KEY, attachAccessKey);
                    docMap.put(VKGalleryDoc.DOC_ID, attachId);
                    docMap.put(VKGalleryDoc.DOC_ATTACHMENT, attachment);
                    docItems.add(docMap);
                    attachmentCount++;
                }

                docsView.getAdapter().notifyDataSetChanged();
                docsView.setVisibility(View.VISIBLE);
            }

            /** Опрос */
            ArrayList<HashMap<String, Object>> polls = (ArrayList<HashMap<String, Object>>) draftAttachments.get(AttachmentKeys.POLLS);
            if (!polls.isEmpty()) {
                for (int i = 0; i < polls.size(); i++) {
                    // Each poll in the list overwrites pollAttachment and the title, so only the
                    // last one is kept, yet attachmentCount grows once per entry.
                    pollAttachment = "poll" + polls.get(i).get(AttachmentKeys.POLL_OWNER_ID) + "_" + polls.get(i).get(AttachmentKeys.POLL_ID);
                    final String pollName = (String) polls.get(i).get(AttachmentKeys.POLL_QUESTION);
                    attachmentCount++;

                    pollsLayout.setVisibility(View.VISIBLE);
                    TextView pollsTitle = (TextView) pollsLayout.findViewById(R.id.tv_createPostPolls);
                    pollsTitle.setText(pollName);
                }
            }

            /** Ссылка */
            ArrayList<HashMap<String, Object>> links = (ArrayList<HashMap<String, Object>>) draftAttachments.get(AttachmentKeys.LINKS);
            if (!links.isEmpty()) {
                for (int i = 0; i < links.size(); i++) {
                    // As with polls, the last link wins; its URL is stored with a leading newline
                    // so publishing can append it straight to the message.
                    linkText = "\n" + links.get(i).get(AttachmentKeys.LINK_URL);
                    final String linkName = (String) links.get(i).get(AttachmentKeys.LINK_TEXT);
                    linkLayout.setVisibility(View.VISIBLE);
                    TextView linksTitle = (TextView) linkLayout.findViewById(R.id.tv_createPostLink);
                    linksTitle.setText(linkName);
                }
            }
        }
    }

    // Сброс смайлов по умолчанию
    private void resetSmileDefaults() {
        // Stores fifteen entity-style codes as a JSON array and clears the flag, so the defaults
        // are written only once per preferences file unless the flag is set back to true.
        getSharedPreferences(Grabber.PREFS_PREFIX + AccountUtils.getUserId(this) +
                "_" + groupId, MODE_PRIVATE).edit()
                .putString(codeSmilesKey, "[\"&#128512;\", \"&#128514;\", \"&#128515;\", \"&#128516;\", " +
                        "\"&#128517;\", \"&#128518;\", \"&#128519;\", \"&#128521;\", \"&#128522;\", " +
                        "\"&#128523;\", \"&#128524;\", \"&#128525;\", \"&#128528;\", \"&#128529;\", " +
                        "\"&#128530;\"]")
                .putBoolean(showSmiliesStandardKey, false)
                .apply();
    }

    /**
     * Builds a new JSON array string with the clicked code first, followed by up to 14 of the
     * current recent codes, giving at most 15 entries. If the code already sits among the first 14
     * entries, nothing is saved or reordered.
     */
    private void addRecentSmile(String codeSmile) {
        String codeSmilesAddStr = "[\"" + codeSmile + "\"";
        boolean needAdd = true;

        // The scan both looks for a duplicate and copies entries into the new array; on a match
        // the loop stops early, and the half-built string is discarded because needAdd is false.
        for (int i = 0; i < recentSmiles.size() && i < 14; i++) {
            if (codeSmile.equals(recentSmiles.get(i))) {
                needAdd = false;
                break;
            } else {
                codeSmilesAddStr += ", \"" + recentSmiles.get(i) + "\"";
            }
        }
        codeSmilesAddStr += "]";

        if (needAdd) {
            SharedPreferences settings = getSharedPreferences(Grabber.PREFS_PREFIX + AccountUtils.getUserId(this) +
                    "_" + groupId, MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // Adding at the front and removing the last entry keeps the in-memory list the same
            // length: for [A, B, C], clicking D gives [D, A, B], while the stored string becomes
            // ["D", "A", "B", "C"].
            recentSmiles.add(0, codeSmile);
            recentSmiles.remove(recentSmiles.size() - 1);
            smilesView.getAdapter().notifyDataSetChanged();
            editor.putString(codeSmilesKey, codeSmilesAddStr)
                    .apply();
        }
    }

    /**
     * Wraps the current text with the start and end signatures stored for this group; if both are
     * empty, a toast is shown and the text is left alone. Each call wraps again, so pressing twice
     * adds the signatures twice.
     */
    private void addSignature() {
        SharedPreferences prefs = getSharedPreferences(Grabber.PREFS_PREFIX + AccountUtils.getUserId(this) +
                "_" + groupId, MODE_PRIVATE);
        String signStart = prefs.getString(SettingsLenta.postTextSignStartKey, "");
        String signEnd = prefs.getString(SettingsLenta.postTextSignEndKey, "");
        if (!signStart.isEmpty() || !signEnd.isEmpty()) {
            // Newlines become <br> so they survive Html.fromHtml; for example, start "S", end "E"
            // and text "a\nb" give "S<br>a<br>b<br>E", which is shown as four lines. Any markup
            // already in the text is also parsed as HTML.
            String messageStr = textInput.getText().toString().replaceAll("\\n", "<br>");
            Spanned message = Html.fromHtml(
                    (signStart.isEmpty() ? "" : signStart + "<br>") +
                            messageStr +
                            (signEnd.isEmpty() ? "" : "<br>" + signEnd));
            textInput.setText(message);
        } else {
            Toast.makeText(this, R.string.createPostSignatureAddErr, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the two options as checkboxes, pre-checked from postAsGroup and postSigned; changes
     * are kept in a local array and copied back only when OK is pressed, so dismissing the dialog
     * keeps the previous values.
     */
    private void showPostOptions() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final boolean checked[] = {postAsGroup.equals("1"), postSigned.equals("1")};
        final String checkboxLabels[] = {getResources().getString(R.string.createPostFromGroup),
                getResources().getString(R.string.createPostSigned)};
        // заголовок
        builder.setTitle(getResources().getString(R.string.createPostOptions))
                .setMultiChoiceItems(checkboxLabels, checked,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                checked[which] = isChecked;
                            }
                        })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 maps to postAsGroup and index 1 to postSigned, matching the
                        // order of checkboxLabels.
                        for (int i = 0; i < checkboxLabels.length; i++) {
                            switch (i) {
                                case 0:
                                    postAsGroup = checked[i] ? "1" : "0";
                                    break;
                                case 1:
                                    postSigned = checked[i] ? "1" : "0";
                                    break;
                            }
                        }
                    }
                });
        builder.create().show();
    }

    // Удаление всех файлов из временной папки
    private void clearTempFiles() {
        // Deletes the entries directly inside the temp folder; it does not recurse, and
        // File.delete does not remove a subfolder that still has files in it.
        String dirPath = VKGrabber.storageRoot + VKGrabber.appFolder + VKGrabber.tempDir + "/";
        File savedDirFile = new File(dirPath);
        if (savedDirFile.exists()) {
            File[] dirFiles = savedDirFile.listFiles();
            for (int i = 0; dirFiles != null && i < dirFiles.length; i++) {
                // listFiles() returns null if the path is not a readable directory; the loop
                // condition checks for that before indexing.
                dirFiles[i].delete();
            }
        }
    }

    /**
     * Receives unix time in seconds as a string, stores it for the request and shows it as a
     * localized "d MMM, HH:mm" label; a non-numeric string makes Long.parseLong throw.
     */
    public void setPostponedDate(String unixtimeStr) {
        postponedDate = unixtimeStr;
        postponedDateLayout.setVisibility(View.VISIBLE);
        SimpleDateFormat sdf = new SimpleDateFormat("d MMM, HH:mm", Locale.getDefault());
        // Date takes milliseconds, so the seconds are multiplied by 1000 as a long before
        // conversion.
        Date resultDate = new Date(Long.parseLong(unixtimeStr) * 1000);
        TextView postponedDateTV =
                (TextView) postponedDateLayout.findViewById(R.id.tv_createPostPostponedDate);
        postponedDateTV.setText(getResources().getString(R.string.createPostPostponedDate) + " " + sdf.format(resultDate));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ArrayList<HashMap<String, String>> mapArray;

        // Dispatches on the request code: 1 picks an image from the device, 2 photos from albums,
        // 3 the camera, 11 videos, 21 documents, 31 a poll; any other code, or a result other than
        // RESULT_OK, changes nothing.
        switch (requestCode) {
            // Добавить фото
            case 1:
                if (resultCode == RESULT_OK) {
                    String dirPath = VKGrabber.storageRoot + VKGrabber.appFolder + VKGrabber.tempDir;
                    Uri selectedImage = data.getData();

                    try {
                        if (!new File(dirPath).exists()) {
                            Log.d("myE", "CreatePost Создание директории " + dirPath + ": " + new File(dirPath).mkdirs());
                        }
                        // The file name is "photo" plus the current time in whole seconds, so two
                        // picks within the same second write to the same file.
                        String filePath = dirPath + "photo" + (new Date().getTime() / 1000);
                        OutputStream out = new FileOutputStream(new File(filePath));
                        Bitmap imageBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImage);

                        // Caps the height at 1280 and scales the width in proportion using integer
                        // division: a 4000×3000 image becomes 4000*1280/3000 = 1706 by 1280, while
                        // one 900 px high keeps its size.
                        int newSize = 1280;
                        if (imageBitmap.getHeight() < 1280) {
                            newSize = imageBitmap.getHeight();
                        }
                        int newWidth = imageBitmap.getWidth() * newSize / imageBitmap.getHeight();
                        Bitmap resizedbitmap = Bitmap.createScaledBitmap(imageBitmap, newWidth, newSize, true);
                        // Saved as JPEG at quality 75; any failure, including creating the folder
                        // or decoding the image, is caught below and only logged, so no photo
                        // entry is added.
                        resizedbitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
                        out.flush();
                        out.close();

                        HashMap<String, String> photoMap = new HashMap<>();
                        photoMap.put(photoAttachDirKey, filePath);
                        photoMap.put(photoIsUploadKey, "-1");
                        photoMap.put(photoAttachKey, "");
                        photoItems.add(photoMap);
                        photosView.getAdapter().notifyItemInserted(photoItems.size());
                        photosView.scrollToPosition(photoItems.size() - 1);
                        photosView.setVisibility(View.VISIBLE);
                        attachmentCount++;

                    } catch (Exception e) {
                        Logger.logError("CP", "", "", "dir: " + dirPath + " " + e.toString());
                    }
                }
                break;

            // Добавить видео
            case 11:
                if (resultCode == RESULT_OK) {
                    mapArray = (ArrayList<HashMap<String, String>>) data.getSerializableExtra(VKGalleryVideo.EXTRA_VIDEOS);

                    for (int i = 0; i < mapArray.size(); i++) {
                        // Stops adding as soon as the count reaches exactly 10, shows one toast
                        // and drops the remaining picks; the adapter is still notified for the
                        // items already added.
                        if (attachmentCount == 10) {
                            Toast.makeText(this, R.string.createPostAddErr, Toast.LENGTH_LONG).show();
                            break;
                        }

                        videoItems.add(mapArray.get(i));
                        attachmentCount++;
                    }
                    videosView.getAdapter().notifyDataSetChanged();
                    videosView.setVisibility(View.VISIBLE);
                }
                break;

            // Добавить документ
            case 21:
                if (resultCode == RESULT_OK) {
                    mapArray = (ArrayList<HashMap<String, String>>) data.getSerializableExtra(VKGalleryDoc.EXTRA_DOCS);

                    for (int i = 0; i < mapArray.size(); i++) {
                        if (attachmentCount == 10) {
                            Toast.makeText(this, R.string.createPostAddErr, Toast.LENGTH_LONG).show();
                            break;
                        }

                        docItems.add(mapArray.get(i));
                        attachmentCount++;
                    }
                    docsView.getAdapter().notifyDataSetChanged();
                    docsView.setVisibility(View.VISIBLE);
                }
                break;

            // Добавить опрос
            case 31:
                if (resultCode == RESULT_OK) {
                    // A new poll replaces pollAttachment and the title, but attachmentCount still
                    // grows by one.
                    pollAttachment = data.getStringExtra(PollsAdd.attachPolls);
                    final String pollName = data.getStringExtra(PollsAdd.pollsQuestion);
                    attachmentCount++;

                    pollsLayout.setVisibility(View.VISIBLE);
                    TextView pollsTitle = (TextView) pollsLayout.findViewById(R.id.tv_createPostPolls);
                    pollsTitle.setText(pollName);
                }

                break;

            // Добавить фото из фотоальбомов
            case 2:
                if (resultCode == RESULT_OK) {
                    mapArray = (ArrayList<HashMap<String, String>>) data.getSerializableExtra(VKGalleryAlbums.EXTRA_PHOTOS);

                    for (int i = 0; i < mapArray.size(); i++) {
                        if (attachmentCount == 10) {
                            Toast.makeText(this, R.string.createPostAddErr, Toast.LENGTH_LONG).show();
                            break;
                        }

                        String photoName = mapArray.get(i).get(VKGalleryPhoto.PHOTO_NAME);

                        String dirPath = VKGrabber.storageRoot + VKGrabber.appFolder + VKGrabber.lentaDir + AccountUtils.getUserId(this) + "_" + groupId + "/";
                        // Album photos are resolved to the per-user, per-group lenta folder with
                        // "m" appended to the stored name.
                        String photoPath = dirPath + photoName + "m";

                        HashMap<String, String> photoMap = new HashMap<>();
                        photoMap.put(photoAttachDirKey, photoPath);
                        photoMap.put(photoIsUploadKey, "-1");
                        photoMap.put(photoAttachKey, "");
                        photoItems.add(photoMap);
                        photosView.getAdapter().notifyItemInserted(photoItems.size());
                        attachmentCount++;
                    }
                    photosView.scrollToPosition(photoItems.size() - 1);
                    photosView.setVisibility(View.VISIBLE);
                }
                break;

            // Добавить фото со встроенной камеры
            case 3:
                if (resultCode == RESULT_OK) {
                    try {
                        // Resizes the camera file with the same 1280-height rule as request code 1
                        // and writes the JPEG back over the same file, so the photo entry points
                        // at photoFilePath itself.
                        File imageFile = new File(photoFilePath);
                        Bitmap imageBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(imageFile));
                        int newSize = 1280;
                        if (imageBitmap.getHeight() < 1280) {
                            newSize = imageBitmap.getHeight();
                        }
                        int newWidth = imageBitmap.getWidth() * newSize / imageBitmap.getHeight();
                        Bitmap resizedbitmap = Bitmap.createScaledBitmap(imageBitmap, newWidth, newSize, true);
                        OutputStream out = new FileOutputStream(imageFile);
                        resizedbitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
                        out.flush();
                        out.close();

                        HashMap<String, String> photoMap = new HashMap<>();
                        photoMap.put(photoAttachDirKey, photoFilePath);
                        photoMap.put(photoIsUploadKey, "-1");
                        photoMap.put(photoAttachKey, "");
                        photoItems.add(photoMap);
                        photosView.getAdapter().notifyItemInserted(photoItems.size());
                        photosView.scrollToPosition(photoItems.size() - 1);
                        photosView.setVisibility(View.VISIBLE);
                        attachmentCount++;

                    } catch (Exception e) {
                        Logger.logError("CP", "", "", "dir: " + photoFilePath + " " + e.toString());
                    }
                }

                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Each clickable view registered in onCreate is routed here by its id.
        switch (view.getId()) {
            case R.id.iv_createPostBack:
                finish();
                break;

            case R.id.iv_createPostAttachAdd:
                // Добавление вложения
                AttachMenu.show(this, view);
                break;

            case R.id.iv_createPostSmiles:
                smilesPopup.show();
                break;

            case R.id.iv_createPostSignature:
                addSignature();
                break;

            case R.id.iv_createPostSettings:
                showPostOptions();
                break;

            case R.id.iv_createPostPollsRemove:
                pollAttachment = "";
                pollsLayout.setVisibility(View.GONE);
                // Removing the poll or the link clears its value and hides its row; the count
                // drops by one in each case.
                attachmentCount--;
                break;

            case R.id.iv_createPostLinkRemove:
                linkText = "";
                linkLayout.setVisibility(View.GONE);
                attachmentCount--;
                break;

            case R.id.iv_createPostPostponedDateRemove:
                postponedDate = "";
                postponedDateLayout.setVisibility(View.GONE);
                break;

            case R.id.tv_createPostPublish:
                // Опубликовать
                String messageStr = "";
                // Text made only of whitespace counts as no message, so such a post is blocked
                // unless it has attachments or a link.
                if (textInput.getText().toString().replaceAll("\\s+", "").length() > 0) {
                    messageStr = textInput.getText().toString();
                }
                String attachStr = "";
                // Photos contribute their attachment strings, and videos, audio and documents
                // their "type<owner>_<id>" strings, each followed by a comma; the result always
                // ends in a trailing comma, for example "video-5_42,doc-5_7,".
                for (int i = 0; i < photoItems.size(); i++) {
                    attachStr += photoItems.get(i).get(photoAttachKey) + ",";
                }
                for (int i = 0; i < videoItems.size(); i++) {
                    attachStr += videoItems.get(i).get(VKGalleryVideo.VIDEO_ATTACHMENT) + ",";
                }
                for (int i = 0; i < audioItems.size(); i++) {
                    attachStr += audioItems.get(i).get(AudioAttachKeys.AUDIO_ATTACHMENT) + ",";
                }
                for (int i = 0; i < docItems.size(); i++) {
                    attachStr += docItems.get(i).get(VKGalleryDoc.DOC_ATTACHMENT) + ",";
                }
                if (!pollAttachment.isEmpty()) {
                    attachStr += pollAttachment + ",";
                }
                if (!linkText.isEmpty()) {
                    // The link goes on a line of its own after the text of this request.
                    messageStr += linkText;
                }

                // attachStr is empty only when every list is empty and there is no poll; a link
                // alone counts as text, since it was added to messageStr.
                if (messageStr.isEmpty() && attachStr.isEmpty()) {
                    Toast.makeText(this, R.string.createPostPostErr, Toast.LENGTH_SHORT).show();
                } else {
                    // Если лимит запросов исчерпан и нет подписки
                    if (RequestLimits.getRequestCount(this, groupId) >= 25 &&
                            !((GeneralClass) getApplicationContext()).hasPurchase()) {
                        AdHelper.showInterstitial(this, AdHelper.INTERSTITIAL_TYPE);
                    } else {
                        new PublishTask(messageStr, attachStr);
                    }
                }
                break;
        }
    }

    /**
     * Builds and sends one wall post request from its constructor, passing itself as the callback;
     * the caller keeps no reference, and the result arrives through onSuccess or onError.
     */
    private class PublishTask implements ApiRequest.ApiCallback {
        PublishTask(String messageStr, String attachStr) {
            HashMap<String, String> requestMap = new HashMap<>();
            requestMap.put(Params.OWNER_ID, "-" + groupId);
            // FROM_GROUP is put twice; the second put replaces this "0", so the value sent is
            // postAsGroup from the options dialog.
            requestMap.put(Params.FROM_GROUP, "0");
            requestMap.put(Params.MESSAGE, messageStr);
            requestMap.put(Params.ATTACHMENTS, attachStr);
            // An empty postponedDate is sent as an empty publish date.
            requestMap.put(Params.PUBLISH_DATE, postponedDate);
            requestMap.put(Params.SIGNED, postSigned);
            requestMap.put(Params.FROM_GROUP, postAsGroup);
            requestMap.put(Params.ACCESS_TOKEN, AccountUtils.getAccessToken(CreatePost.this));
            new ApiRequest(CreatePost.this)
                    .execute(this, Params.METHOD_POST, requestMap);
        }

        @Override
        public void onSuccess(JSONObject object) {
            // Adds one to the daily count in the per-group preferences file, then reports success
            // and closes the screen.
            SharedPreferences settingsLenta = getSharedPreferences(PrefsKeys.PREFS_GROUP_PREFIX + groupId, MODE_PRIVATE);
            SharedPreferences.Editor settingsLentaEd = settingsLenta.edit();
            int count = settingsLenta.getInt(RequestLimits.DAILY_COUNT_KEY, 0);
            settingsLentaEd.putInt(RequestLimits.DAILY_COUNT_KEY, count + 1)
                    .apply();

            Toast.makeText(CreatePost.this, R.string.createPostPostPublish,
                    Toast.LENGTH_SHORT).show();
            finish();
        }

        @Override
        public void onError(JSONObject errorObject, int errorCode,
                            String errorMessage, String errorMessageGroup) {
            // Shows the API error text and leaves the screen open with all entered content, so the
            // user can tap publish again.
            Toast.makeText(CreatePost.this, errorMessage,
                    Toast.LENGTH_LONG).show();
        }
    }
}
