/*
 * Shows a post's attachments as a vertical stack of per-type sections inflated from
 * R.layout.attachments. Photos, videos and documents with a preview go in horizontal
 * RecyclerViews, while audio, plain documents, links and polls go into LinearLayouts, with an
 * adapter object built over each. setAttachments takes lists keyed by type, shows the sections
 * that have items, and hides and empties the rest through clearSection. For the three image rows,
 * sizeAttachments scales every item to one shared height so the row fits the screen width where
 * possible, stores each item's display size in its map and installs a fresh adapter. The hosting
 * context must be a Grabber; the view registers with it and redoes the row sizing whenever
 * onConfigurationUpdated is called.
 */
package com.vk.vkgrabber.posponedList;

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
import com.vk.vkgrabber.grabber.Grabber;

import java.util.ArrayList;
import java.util.HashMap;

public class PostponedListAttachments extends LinearLayout implements Grabber.ConfigListener {

    private Grabber grabber;
    public float density;

    private LinearLayout photoLayout, videoLayout, docPreviewLayout, docLayout, audioLayout, linkLayout, pollLayout;
    private RecyclerView photoRecycler, videoRecycler, docPreviewRecycler;

    /**
     * These lists start empty. setAttachments replaces most of them with the caller's lists, so
     * the photo and video adapters set in the constructor keep only the initial empty lists.
     * docPreviewItems and docNotPreviewItems are instead cleared and refilled in place.
     */
    private ArrayList<HashMap<String, Object>> photoItems = new ArrayList<>();
    private ArrayList<HashMap<String, Object>> videoItems = new ArrayList<>();
    private ArrayList<HashMap<String, Object>> docItems = new ArrayList<>();
    private ArrayList<HashMap<String, Object>> docPreviewItems = new ArrayList<>();
    private ArrayList<HashMap<String, Object>> docNotPreviewItems = new ArrayList<>();
    private ArrayList<HashMap<String, Object>> audioItems = new ArrayList<>();
    private ArrayList<HashMap<String, Object>> linkItems = new ArrayList<>();
    private ArrayList<HashMap<String, Object>> pollItems = new ArrayList<>();


    public PostponedListAttachments(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The cast requires the view to be inflated with a Grabber as its context, or it throws
        // ClassCastException. grabber is also the context for every adapter and layout manager.
        grabber = (Grabber) context;
        density = getResources().getDisplayMetrics().density;


        // Inflation must come before the findViewById calls below, which look up views of the
        // inflated layout inside this view.
        LayoutInflater.from(getContext()).inflate(R.layout.attachments, this);
        setOrientation(LinearLayout.VERTICAL);

        grabber.addConfigListener(this);

        photoLayout = (LinearLayout) findViewById(R.id.ll_postAttachPhoto);
        videoLayout = (LinearLayout) findViewById(R.id.ll_postAttachVideo);
        docPreviewLayout = (LinearLayout) findViewById(R.id.ll_postAttachDocPreviewPhoto);
        docLayout = (LinearLayout) findViewById(R.id.ll_postAttachDocNotPreview);
        audioLayout = (LinearLayout) findViewById(R.id.ll_postAttachAudio);
        linkLayout = (LinearLayout) findViewById(R.id.ll_postAttachLink);
        pollLayout = (LinearLayout) findViewById(R.id.ll_postAttachPoll);


        photoRecycler = (RecyclerView) findViewById(R.id.rv_postAttachPhoto);
        videoRecycler = (RecyclerView) findViewById(R.id.rv_postAttachVideo);
        docPreviewRecycler = (RecyclerView) findViewById(R.id.rv_postAttachDocPreviewPhoto);


        photoRecycler.setLayoutManager(new LinearLayoutManager(grabber, LinearLayoutManager.HORIZONTAL, false));
        photoRecycler.setAdapter(new PhotoAdapter(grabber, photoItems));
        videoRecycler.setLayoutManager(new LinearLayoutManager(grabber, LinearLayoutManager.HORIZONTAL, false));
        videoRecycler.setAdapter(new VideoAdapter(grabber, videoItems));
        docPreviewRecycler.setLayoutManager(new LinearLayoutManager(grabber, LinearLayoutManager.HORIZONTAL, false));
        docPreviewRecycler.setAdapter(new DocPreviewAdapter(grabber, docPreviewItems));
    }


    /**
     * Fits one horizontal row of photos, videos or document previews to the screen. Each item is
     * first scaled to a height of 250dp and the scaled widths are summed. If the sum exceeds the
     * screen width less 5dp on each side, the shared height is shrunk, but not below 100dp. The
     * item type is chosen by the section layout's id, so typeLayout must be one of the three
     * recycler sections.
     */
    private void sizeAttachments(LinearLayout typeLayout, RecyclerView recyclerView, ArrayList<HashMap<String, Object>> items) {
        int ww = grabber.getResources().getDisplayMetrics().widthPixels;
        int height = (int) (250 * density);
        int maxWidth = (int) (ww - 5 * density * 2);
        int concatWidth = 0;
        int oldWidth, oldHeight, newWidth, newHeight;


        for (int i = 0; i < items.size(); i++) {
            oldWidth = oldHeight = 0;

            if (typeLayout.getId() == R.id.ll_postAttachPhoto) {
                oldWidth = Integer.parseInt((String) items.get(i).get(AttachmentKeys.WIDTH));
                oldHeight = Integer.parseInt((String) items.get(i).get(AttachmentKeys.HEIGHT));
            }
            if (typeLayout.getId() == R.id.ll_postAttachVideo) {
                oldHeight = Integer.parseInt((String) items.get(i).get(AttachmentKeys.VIDEO_HEIGHT));
                // Videos carry only a height, so the width is taken as 4:3 of it; a height of 360
                // gives a width of 480.
                oldWidth = oldHeight * 4 / 3;
            }

            if (typeLayout.getId() == R.id.ll_postAttachDocPreviewPhoto) {
                // Only the first preview entry's size is used. setAttachments routes only
                // documents with at least one preview entry here.
                HashMap<String, String> preview = ((ArrayList<HashMap<String, String>>) items.get(i).get(AttachmentKeys.DOC_PREVIEW_PHOTO)).get(0);
                oldWidth = Integer.parseInt(preview.get(AttachmentKeys.PREVIEW_WIDTH));
                oldHeight = Integer.parseInt(preview.get(AttachmentKeys.PREVIEW_HEIGHT));
            }

            // Integer division rounds each scaled width down; at density 1, a 400x300 photo at
            // 250px height adds 333.
            concatWidth += oldWidth * height / oldHeight;
        }

        // shrink the row height until the row fits the screen or the minimum height is reached
        double finalHeight = height;
        // Each pass removes one pixel from the total and scales the height by (w-1)/w, where w is
        // one less than the current total, so the height falls roughly in proportion to the width.
        // At density 1 on a 300px screen, maxWidth is 290. Photos of 400x300 and 300x300 sum to
        // 333+250 = 583. After 293 passes the total is 290 and the height is about 250*289/582,
        // nearly 124. If a pass would bring the height to 100dp or less, the height is set to
        // 100dp and the total stays above maxWidth.
        while (concatWidth > maxWidth) {
            int width = concatWidth - 1;
            if (width * finalHeight / concatWidth > 100 * density) {
                finalHeight = finalHeight * (width - 1) / width;
                concatWidth--;
            } else {
                finalHeight = (int) (100 * density);
                break;
            }
        }

        // The second pass reads the same sizes again and scales each item to the final height, so
        // the 400x300 photo above becomes 165x124. The results are written back into the item maps
        // as strings.
        for (int i = 0; i < items.size(); i++) {
            oldWidth = oldHeight = 0;
            if (typeLayout.getId() == R.id.ll_postAttachPhoto) {
                oldWidth = Integer.parseInt((String) items.get(i).get(AttachmentKeys.WIDTH));
                oldHeight = Integer.parseInt((String) items.get(i).get(AttachmentKeys.HEIGHT));
            }
            if (typeLayout.getId() == R.id.ll_postAttachVideo) {
                oldHeight = Integer.parseInt((String) items.get(i).get(AttachmentKeys.VIDEO_HEIGHT));
                oldWidth = oldHeight * 4 / 3;
            }


            if (typeLayout.getId() == R.id.ll_postAttachDocPreviewPhoto) {
                HashMap<String, String> preview = ((ArrayList<HashMap<String, String>>) items.get(i).get(AttachmentKeys.DOC_PREVIEW_PHOTO)).get(0);
                oldWidth = Integer.parseInt(preview.get(AttachmentKeys.PREVIEW_WIDTH));
                oldHeight = Integer.parseInt(preview.get(AttachmentKeys.PREVIEW_HEIGHT));
            }

            newWidth = (int) (oldWidth * finalHeight / oldHeight);
            newHeight = (int) finalHeight;

            items.get(i).put(AttachmentKeys.DISPLAY_WIDTH, String.valueOf(newWidth));
            items.get(i).put(AttachmentKeys.DISPLAY_HEIGHT, String.valueOf(newHeight));
        }

        LinearLayout.LayoutParams lp;
        // A row narrower than the limit gets its exact width and is centred. Otherwise it spans
        // the parent (-1 is MATCH_PARENT), is start-aligned, and scrolls horizontally when the
        // 100dp floor left it wider. In the example the total equals maxWidth, so the second case
        // applies. An empty list gives a zero-width row.
        if (concatWidth < maxWidth) {
            typeLayout.setGravity(Gravity.CENTER);
            lp = new LinearLayout.LayoutParams(concatWidth, (int) finalHeight);
        } else {
            typeLayout.setGravity(Gravity.START);
            lp = new LinearLayout.LayoutParams(-1, (int) finalHeight);
        }

        recyclerView.setLayoutParams(lp);

        // A new adapter is set over the sized list, so the row is rebound with the display sizes
        // just stored.
        if (typeLayout.getId() == R.id.ll_postAttachPhoto)
            recyclerView.setAdapter(new PhotoAdapter(grabber, items));
        if (typeLayout.getId() == R.id.ll_postAttachVideo)
            recyclerView.setAdapter(new VideoAdapter(grabber, items));
        if (typeLayout.getId() == R.id.ll_postAttachDocPreviewPhoto)
            recyclerView.setAdapter(new DocPreviewAdapter(grabber, items));
    }

    /**
     * Hides one section and empties it. Recycler sections get an adapter over a new empty list,
     * and the other sections lose their child views. "doc" clears both document sections. A type
     * that matches no case does nothing, so the AttachmentKeys values passed in must equal these
     * literals.
     */
    private void clearSection(String attachType) {
        switch (attachType) {
            case "photo":
                photoLayout.setVisibility(GONE);
                photoRecycler.setAdapter(new PhotoAdapter(grabber, new ArrayList<HashMap<String, Object>>()));
                break;
            case "video":
                videoLayout.setVisibility(GONE);
                videoRecycler.setAdapter(new VideoAdapter(grabber, new ArrayList<HashMap<String, Object>>()));
                break;
            case "docPreviewPhoto":
                docPreviewLayout.setVisibility(GONE);
                docPreviewRecycler.setAdapter(new DocPreviewAdapter(grabber, new ArrayList<HashMap<String, Object>>()));
                break;
            case "docNotPreview":
                docLayout.setVisibility(GONE);
                docLayout.removeAllViews();
                break;
            case "doc":
                docPreviewLayout.setVisibility(GONE);
                docLayout.setVisibility(GONE);
                docPreviewRecycler.setAdapter(new DocPreviewAdapter(grabber, new ArrayList<HashMap<String, Object>>()));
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
    public void onConfigurationUpdated() {
        // sizeAttachments reads the screen width afresh each time, so calling it again re-fits the
        // three rows after a configuration change such as rotation.
        sizeAttachments(photoLayout, photoRecycler, photoItems);
        sizeAttachments(videoLayout, videoRecycler, videoItems);
        sizeAttachments(docPreviewLayout, docPreviewRecycler, docPreviewItems);
    }

    /**
     * An empty map clears every section. A non-empty map must hold a list, possibly empty, under
     * each of the photo, video, audio, doc, link and poll keys, because each is read and
     * dereferenced without a null check.
     */
    public void setAttachments(HashMap<String, ArrayList<HashMap<String, Object>>> allAttachments) {
        if (!allAttachments.isEmpty()) {
            photoItems = allAttachments.get(AttachmentKeys.PHOTO);
            if (!photoItems.isEmpty()) {
                photoLayout.setVisibility(VISIBLE);
                sizeAttachments(photoLayout, photoRecycler, photoItems);
            } else clearSection(AttachmentKeys.PHOTO);


            videoItems = allAttachments.get(AttachmentKeys.VIDEO);
            if (!videoItems.isEmpty()) {
                videoLayout.setVisibility(View.VISIBLE);
                sizeAttachments(videoLayout, videoRecycler, videoItems);
            } else clearSection(AttachmentKeys.VIDEO);


            audioItems = allAttachments.get(AttachmentKeys.AUDIO);
            if (!audioItems.isEmpty()) {
                audioLayout.setVisibility(VISIBLE);
                // The audio, document, link and poll adapters are constructed with the section
                // layout and their items, and the instances are not kept; this method handles only
                // each section's visibility.
                new AudioAdapter(grabber, audioLayout, audioItems);
            } else clearSection(AttachmentKeys.AUDIO);


            docItems = allAttachments.get(AttachmentKeys.DOC);
            if (!docItems.isEmpty()) {
                docPreviewItems.clear();
                docNotPreviewItems.clear();
                // Documents are split by whether their DOC_PREVIEW_PHOTO list has any entry. Those
                // with a preview join the sized recycler row, and the rest go to the plain
                // document list.
                for (int i = 0; i < docItems.size(); i++) {
                    boolean isDocPreview = ((ArrayList<HashMap<String, String>>) docItems.get(i).get(AttachmentKeys.DOC_PREVIEW_PHOTO)).size() > 0;
                    (isDocPreview ? docPreviewItems : docNotPreviewItems).add(docItems.get(i));
                }

                if (docPreviewItems.size() > 0) {
                    docPreviewLayout.setVisibility(View.VISIBLE);
                    sizeAttachments(docPreviewLayout, docPreviewRecycler, docPreviewItems);
                } else clearSection(AttachmentKeys.DOC_PREVIEW_PHOTO);

                if (docNotPreviewItems.size() > 0) {
                    docLayout.setVisibility(View.VISIBLE);
                    new DocAdapter(grabber, docLayout, docNotPreviewItems);
                } else clearSection(AttachmentKeys.DOC_NOT_PREVIEW);
            } else clearSection(AttachmentKeys.DOC);


            linkItems = allAttachments.get(AttachmentKeys.LINK);
            if (!linkItems.isEmpty()) {
                linkLayout.setVisibility(VISIBLE);
                new LinkAdapter(grabber, linkLayout, linkItems);
            } else clearSection(AttachmentKeys.LINK);


            pollItems = allAttachments.get(AttachmentKeys.POLL);
            if (!pollItems.isEmpty()) {
                pollLayout.setVisibility(VISIBLE);
                new PollAdapter(grabber, pollLayout, pollItems);
                // Returning here only skips the clearSection call that follows, since the poll
                // section is handled last.
                return;
            }
            clearSection(AttachmentKeys.POLL);
        } else {
            clearSection(AttachmentKeys.PHOTO);
            clearSection(AttachmentKeys.VIDEO);
            clearSection(AttachmentKeys.DOC_PREVIEW_PHOTO);
            clearSection(AttachmentKeys.DOC_NOT_PREVIEW);
            clearSection(AttachmentKeys.DOC);
            clearSection(AttachmentKeys.AUDIO);
            clearSection(AttachmentKeys.LINK);
            clearSection(AttachmentKeys.POLL);
        }
    }
}
