/*
 * Displays one faved post's attachments as vertical sections: photos, videos, documents with a
 * preview image, documents without one, audio, links and polls. `bindAttachments` shows each
 * non-empty section and hides empty ones. Photos, videos and preview documents sit in horizontal
 * recycler rows, sized by `layoutSection`. That method picks one preview height so the row fits
 * the screen width when possible, and writes each item's preview size into its map. The other
 * sections are filled by binder classes. The view registers with the hosting `FaveList`, whose
 * context it requires, and reruns the row layout on configuration changes.
 */
package com.vk.vkgrabber.faveList;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.vk.vkgrabber.R;
import com.vk.vkgrabber.constants.AttachmentKeys;

import java.util.ArrayList;
import java.util.HashMap;

public class FaveListAttachments extends LinearLayout implements FaveList.ConfigChangeListener {
    private FaveList faveList;
    public float density;
    
    private LinearLayout photoLayout;
    private LinearLayout videoLayout;
    private LinearLayout docPreviewLayout;
    private LinearLayout docLayout;
    private LinearLayout audioLayout;
    private LinearLayout linkLayout;
    private LinearLayout pollLayout;

    private RecyclerView photoList;
    private RecyclerView videoList;
    private RecyclerView docPreviewList;

    /**
     * These references are replaced by the lists passed to `bindAttachments`. `docPreviewPhotos`
     * and `docsWithoutPreview` are instead cleared and refilled.
     */
    private ArrayList<HashMap<String, Object>> photos = new ArrayList<>();    
    private ArrayList<HashMap<String, Object>> videos = new ArrayList<>();    
    private ArrayList<HashMap<String, Object>> docs = new ArrayList<>();    
    private ArrayList<HashMap<String, Object>> docPreviewPhotos = new ArrayList<>();    
    private ArrayList<HashMap<String, Object>> docsWithoutPreview = new ArrayList<>();    
    private ArrayList<HashMap<String, Object>> audios = new ArrayList<>();    
    private ArrayList<HashMap<String, Object>> links = new ArrayList<>();    
    private ArrayList<HashMap<String, Object>> polls = new ArrayList<>();


    public FaveListAttachments(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The inflating context must be a `FaveList`, or this cast throws `ClassCastException`.
        faveList = (FaveList)context;
        density = getResources().getDisplayMetrics().density;
        LayoutInflater.from(getContext()).inflate(R.layout.attachments, this);

        setOrientation(LinearLayout.VERTICAL);
        // Registering here makes `onConfigChanged` relayout the rows on rotation and similar
        // changes.
        faveList.addListener(FaveListAttachments.this);
        
        photoLayout = (LinearLayout)findViewById(R.id.ll_postAttachPhoto);
        videoLayout = (LinearLayout)findViewById(R.id.ll_postAttachVideo);
        docPreviewLayout = (LinearLayout)findViewById(R.id.ll_postAttachDocPreviewPhoto);
        docLayout = (LinearLayout)findViewById(R.id.ll_postAttachDocNotPreview);
        audioLayout = (LinearLayout)findViewById(R.id.ll_postAttachAudio);
        linkLayout = (LinearLayout)findViewById(R.id.ll_postAttachLink);
        pollLayout = (LinearLayout)findViewById(R.id.ll_postAttachPoll);

        photoList = (RecyclerView)findViewById(R.id.rv_postAttachPhoto);
        videoList = (RecyclerView)findViewById(R.id.rv_postAttachVideo);
        docPreviewList = (RecyclerView)findViewById(R.id.rv_postAttachDocPreviewPhoto);
        
        photoList.setLayoutManager(new LinearLayoutManager(faveList, LinearLayoutManager.HORIZONTAL, false));
        // These initial adapters over empty lists are replaced by `layoutSection` once data is
        // bound.
        photoList.setAdapter(new FavePhotoAdapter(faveList, photos));

        videoList.setLayoutManager(new LinearLayoutManager(faveList, LinearLayoutManager.HORIZONTAL, false));
        videoList.setAdapter(new FaveVideoAdapter(faveList, videos));

        docPreviewList.setLayoutManager(new LinearLayoutManager(faveList, LinearLayoutManager.HORIZONTAL, false));
        docPreviewList.setAdapter(new FaveDocPreviewAdapter(faveList, docPreviewPhotos));
    }


    public void bindAttachments(HashMap<String, ArrayList<HashMap<String, Object>>> postAttachments){
        // An empty map hides every section. Otherwise each type key is expected to map to a list,
        // which may be empty.
        if(!postAttachments.isEmpty()) {
            photos = postAttachments.get(AttachmentKeys.PHOTO);
            if(!photos.isEmpty()){
                photoLayout.setVisibility(View.VISIBLE);
                layoutSection(photoLayout, photoList, photos);
            } else {
                hideSection(AttachmentKeys.PHOTO);
            }

            videos = postAttachments.get(AttachmentKeys.VIDEO);
            if(!videos.isEmpty()) {
                videoLayout.setVisibility(View.VISIBLE);
                layoutSection(videoLayout, videoList, videos);
            } else {
                hideSection(AttachmentKeys.VIDEO);
            }

            audios = postAttachments.get(AttachmentKeys.AUDIO);
            if(!audios.isEmpty()) {
                audioLayout.setVisibility(View.VISIBLE);
                new FaveAudioBinder(faveList, audioLayout, audios);
            } else {
                hideSection(AttachmentKeys.AUDIO);
            }

            docs = postAttachments.get(AttachmentKeys.DOC);
            if(!docs.isEmpty()){
                // The two doc lists are reused, so they are cleared first to drop a previously
                // bound post's documents.
                docPreviewPhotos.clear();
                docsWithoutPreview.clear();

                for(int i=0; i<docs.size(); i++){
                    // A document goes to the preview row when its preview photo list has at least
                    // one entry; otherwise it goes to the plain document list.
                    if(((ArrayList<?>)docs.get(i).get(AttachmentKeys.DOC_PREVIEW_PHOTO)).size() > 0){
                        docPreviewPhotos.add(docs.get(i));
                    } else {
                        docsWithoutPreview.add(docs.get(i));
                    }
                }
                if(docPreviewPhotos.size() > 0){
                    docPreviewLayout.setVisibility(View.VISIBLE);
                    layoutSection(docPreviewLayout, docPreviewList, docPreviewPhotos);
                } else {
                    hideSection(AttachmentKeys.DOC_PREVIEW_PHOTO);
                }

                if(docsWithoutPreview.size() > 0){
                    docLayout.setVisibility(View.VISIBLE);
                    new FaveDocBinder(faveList, docLayout, docsWithoutPreview);
                } else {
                    hideSection(AttachmentKeys.DOC_NOT_PREVIEW);
                }

            } else {
                // Hiding the document type hides both document sections together.
                hideSection(AttachmentKeys.DOC);
            }

            links = postAttachments.get(AttachmentKeys.LINK);
            if(!links.isEmpty()){
                linkLayout.setVisibility(View.VISIBLE);
                new FaveLinkBinder(faveList, linkLayout, links);
            } else {
                hideSection(AttachmentKeys.LINK);
            }

            polls = postAttachments.get(AttachmentKeys.POLL);
            if(!polls.isEmpty()){
                pollLayout.setVisibility(View.VISIBLE);
                new FavePollBinder(faveList, pollLayout, polls);
            } else {
                hideSection(AttachmentKeys.POLL);
            }

        } else {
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


    /**
     * Computes a shared preview height for a horizontal row and stores each item's preview size.
     * The first pass sums item widths at the maximum height, the loop shrinks the height to fit,
     * and the second pass writes sizes at the chosen height. Example with density 2 and a 1080 px
     * screen: maximum height is 500 and maximum row width 1060. Three 1000x500 photos total 3000
     * px. Fitting 1060 would need a height near 177, below the floor of 200, so the height becomes
     * 200 and the row is 1200 px wide, left-aligned and full-width.
     */
    private void layoutSection(LinearLayout sec, RecyclerView list, ArrayList<HashMap<String, Object>> preparedData){
        int screenWidth = faveList.getResources().getDisplayMetrics().widthPixels;
        int maxPreviewHeight = (int)(250 * density);
        // Maximum row width is the screen width minus 10 dp.
        int maxFullWidth = (int)(screenWidth - 5*density*2);
        int fullAttachmentWidth = 0;

        for(int i=0; i<preparedData.size(); i++){
            int width = 0;
            int height = 0;

            if(sec.getId() == R.id.ll_postAttachPhoto){
                int bigPhotoWidth = Integer.parseInt((String)preparedData.get(i).get(AttachmentKeys.PHOTO_WIDTH));
                int bigPhotoHeight = Integer.parseInt((String)preparedData.get(i).get(AttachmentKeys.PHOTO_HEIGHT));

                width = bigPhotoWidth;
                height = bigPhotoHeight;

                // Flags are set only when absent, so a value already in the map is kept across
                // relayouts.
                if(!preparedData.get(i).containsKey(AttachmentKeys.PHOTO_CHECKED)) preparedData.get(i).put(AttachmentKeys.PHOTO_CHECKED, "1");
                if(!preparedData.get(i).containsKey(AttachmentKeys.PHOTO_EDITED)) preparedData.get(i).put(AttachmentKeys.PHOTO_EDITED, "0");
            }

            if(sec.getId() == R.id.ll_postAttachVideo){
                // A video is sized as a 4:3 box from its height: a height of 360 gives width 480.
                int w = Integer.parseInt((String)preparedData.get(i).get(AttachmentKeys.VIDEO_HEIGHT));
                width = 4*w/3;
                height = w;

                if(!preparedData.get(i).containsKey(AttachmentKeys.VIDEO_CHECKED)) preparedData.get(i).put(AttachmentKeys.VIDEO_CHECKED, "1");
            }

            if(sec.getId() == R.id.ll_postAttachDocPreviewPhoto) {
                // Uses the first preview photo's size; `bindAttachments` routes a document here
                // only when that list is non-empty.
                HashMap<String, Object> docPhoto = (HashMap<String, Object>)((ArrayList<HashMap<String, Object>>)preparedData.get(i).get(AttachmentKeys.DOC_PREVIEW_PHOTO)).get(0);

                int docPhotoWidth = Integer.parseInt((String) docPhoto.get(AttachmentKeys.DOC_PREVIEW_WIDTH));
                int docPhotoHeight = Integer.parseInt((String) docPhoto.get(AttachmentKeys.DOC_PREVIEW_HEIGHT));

                width = docPhotoWidth;
                height = docPhotoHeight;

                if(!preparedData.get(i).containsKey(AttachmentKeys.DOC_CHECKED)) preparedData.get(i).put(AttachmentKeys.DOC_CHECKED, "1");
            }

            // Each item's width is scaled to the maximum height with integer division: an 800x600
            // photo at height 500 adds 666.
            fullAttachmentWidth += width * maxPreviewHeight / height;
        }


        // shrink the preview height until the row fits the screen or reaches the minimum height
        double previewHeight = maxPreviewHeight;
        // Each step lowers the row width by one and scales the height by the same ratio, so the
        // height stays proportional to the row width. The loop ends when the row fits, or when the
        // height would drop to 100 dp, which then clamps the height.
        while(fullAttachmentWidth > maxFullWidth){
            if((fullAttachmentWidth-1)*previewHeight/fullAttachmentWidth > 100*density) {
                fullAttachmentWidth -= 1;
                previewHeight = previewHeight * (fullAttachmentWidth-1) / fullAttachmentWidth;
            } else {
                previewHeight = (int)(100*density);
                break;
            }
        }

        for(int i=0; i<preparedData.size(); i++){
            int width = 0;
            int height = 0;

            if(sec.getId() == R.id.ll_postAttachPhoto){
                width = Integer.parseInt((String)preparedData.get(i).get(AttachmentKeys.PHOTO_WIDTH));
                height = Integer.parseInt((String)preparedData.get(i).get(AttachmentKeys.PHOTO_HEIGHT));
            }

            if(sec.getId() == R.id.ll_postAttachVideo){
                int w = Integer.parseInt((String)preparedData.get(i).get(AttachmentKeys.VIDEO_HEIGHT));
                width = 4*w/3;
                height = w;
            }

            if(sec.getId() == R.id.ll_postAttachDocPreviewPhoto){
                HashMap<String, Object> docPhoto = (HashMap<String, Object>)((ArrayList<HashMap<String, Object>>)preparedData.get(i).get(AttachmentKeys.DOC_PREVIEW_PHOTO)).get(0);
                width = Integer.parseInt((String)docPhoto.get(AttachmentKeys.DOC_PREVIEW_WIDTH));
                height = Integer.parseInt((String)docPhoto.get(AttachmentKeys.DOC_PREVIEW_HEIGHT));
            }

            // Widths are recomputed from the original sizes at the final height. The stored
            // strings travel in the item maps that the new adapter receives.
            int finalWidth = (int)(width * previewHeight / height);
            int finalHeight = (int)(previewHeight);

            preparedData.get(i).put(AttachmentKeys.PREVIEW_WIDTH, String.valueOf(finalWidth));
            preparedData.get(i).put(AttachmentKeys.PREVIEW_HEIGHT, String.valueOf(finalHeight));
        }

        LinearLayout.LayoutParams params;
        // The reduced total width from the loop decides alignment. A row narrower than the screen
        // is centred at that exact width; otherwise it fills the parent. An empty list gives a
        // zero-width row.
        if(fullAttachmentWidth < maxFullWidth){
            sec.setGravity(Gravity.CENTER);
            params = new LinearLayout.LayoutParams(fullAttachmentWidth, (int) previewHeight);
        } else {
            sec.setGravity(Gravity.START);
            params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)previewHeight);
        }

        list.setLayoutParams(params);

        // A fresh adapter is set over the same list, so the newly stored preview sizes are used.
        if(sec.getId() == R.id.ll_postAttachPhoto){
            list.setAdapter(new FavePhotoAdapter(faveList, preparedData));
        }

        if(sec.getId() == R.id.ll_postAttachVideo){
            list.setAdapter(new FaveVideoAdapter(faveList, preparedData));
        }

        if(sec.getId() == R.id.ll_postAttachDocPreviewPhoto){
            list.setAdapter(new FaveDocPreviewAdapter(faveList, preparedData));
        }
    }


    /**
     * Maps the attachment key string to a section index and hides that section. The literals must
     * equal the `AttachmentKeys` values passed in; an unmatched string leaves -1, and nothing is
     * hidden.
     */
    private void hideSection(String attachmentType){
        int attType = -1;
        switch (attachmentType){
            case "photo":
                attType = 0;
                break;
            case "video":
                attType = 1;
                break;
            case "docPreviewPhoto":
                attType = 2;
                break;
            case "docNotPreview":
                attType = 3;
                break;
            case "doc":
                attType = 4;
                break;
            case "audio":
                attType = 5;
                break;
            case "link":
                attType = 6;
                break;
            case "poll":
                attType = 7;
                break;
        }

        switch (attType){
            case 0:
                photoLayout.setVisibility(View.GONE);
                // Recycler sections get an adapter over an empty list so old items are released.
                // Binder-filled sections have their child views removed instead.
                photoList.setAdapter(new FavePhotoAdapter(faveList, new ArrayList<HashMap<String, Object>>()));
                break;
            case 1:
                videoLayout.setVisibility(View.GONE);
                videoList.setAdapter(new FaveVideoAdapter(faveList, new ArrayList<HashMap<String, Object>>()));
                break;
            case 2:
                docPreviewLayout.setVisibility(View.GONE);
                docPreviewList.setAdapter(new FaveDocPreviewAdapter(faveList, new ArrayList<HashMap<String, Object>>()));
                break;
            case 3:
                docLayout.setVisibility(View.GONE);
                docLayout.removeAllViews();
                break;
            // The document case clears both the preview row and the plain document list.
            case 4:
                docPreviewLayout.setVisibility(View.GONE);
                docLayout.setVisibility(View.GONE);
                docPreviewList.setAdapter(new FaveDocPreviewAdapter(faveList, new ArrayList<HashMap<String, Object>>()));
                docLayout.removeAllViews();
                break;
            case 5:
                audioLayout.setVisibility(View.GONE);
                audioLayout.removeAllViews();
                break;
            case 6:
                linkLayout.setVisibility(View.GONE);
                linkLayout.removeAllViews();
                break;
            case 7:
                pollLayout.setVisibility(View.GONE);
                pollLayout.removeAllViews();
                break;
        }
    }


    @Override
    public void onConfigChanged(){
        // Only the three recycler rows are relaid, using the lists from the last bind, because
        // their sizes depend on the screen width.
        layoutSection(photoLayout, photoList, photos);
        layoutSection(videoLayout, videoList, videos);
        layoutSection(docPreviewLayout, docPreviewList, docPreviewPhotos);
    }
}
