/*
 * Custom LinearLayout, inflated from XML, that shows one post's attachments in separate sections:
 * photos, videos, documents with and without previews, audio, links and polls. Its context must be
 * a PostponedStack, since it reads the application from that activity and registers itself there
 * as a Refreshable. bindAttachments shows or hides each section. Photos, videos and previewable
 * documents go through layoutRow, which picks one row height so that the row fits the screen width
 * and stores each item's scaled size in the item map. The remaining sections are built by separate
 * section classes that receive the container and the items. refresh reruns layoutRow on the last
 * bound lists, so rotation recomputes the sizes.
 */
package com.vk.vkgrabber.postponedStack;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.vk.vkgrabber.R;
import com.vk.vkgrabber.parsers.AttachmentKeys;

import java.util.ArrayList;
import java.util.HashMap;

public class PostponedStackAttachments extends LinearLayout implements PostponedStack.Refreshable {

    /**
     * The photo, video, link, audio and poll lists are replaced by the lists passed to
     * bindAttachments. The two doc lists are cleared and refilled in place.
     */
    private ArrayList<HashMap<String, Object>> photoItems = new ArrayList<>();
    private ArrayList<HashMap<String, Object>> videoItems = new ArrayList<>();
    private ArrayList<HashMap<String, Object>> docPreviewItems = new ArrayList<>();
    private ArrayList<HashMap<String, Object>> docNotPreviewItems = new ArrayList<>();
    private ArrayList<HashMap<String, Object>> audioItems = new ArrayList<>();
    private ArrayList<HashMap<String, Object>> docItems = new ArrayList<>();
    private ArrayList<HashMap<String, Object>> linkItems = new ArrayList<>();
    private ArrayList<HashMap<String, Object>> pollItems = new ArrayList<>();
    private PostponedStack context;

    public float displayDensity;
    private LinearLayout photoLayout;
    private LinearLayout videoLayout;
    private LinearLayout docPreviewLayout;
    private LinearLayout docNotPreviewLayout;
    private LinearLayout audioLayout;
    private LinearLayout linkLayout;
    private LinearLayout pollLayout;
    private RecyclerView photoList;
    private RecyclerView videoList;
    private RecyclerView docPreviewList;

    public PostponedStackAttachments(Context context, AttributeSet set) {
        super(context, set);

        // The cast fails unless the view is inflated inside a PostponedStack.
        this.context = (PostponedStack) context;
        displayDensity = getResources().getDisplayMetrics().density;

        LayoutInflater.from(getContext()).inflate(R.layout.post_attachments, this);
        this.setOrientation(VERTICAL);
        // Registration lets the activity call refresh on rotation, because the row sizes depend on
        // widthPixels.
        this.context.addRefreshable(this);


        photoLayout = (LinearLayout) findViewById(R.id.ll_postAttachPhoto);
        videoLayout = (LinearLayout) findViewById(R.id.ll_postAttachVideo);
        docPreviewLayout = (LinearLayout) findViewById(R.id.ll_postAttachDocPreviewPhoto);
        docNotPreviewLayout = (LinearLayout) findViewById(R.id.ll_postAttachDocNotPreview);
        audioLayout = (LinearLayout) findViewById(R.id.ll_postAttachAudio);
        linkLayout = (LinearLayout) findViewById(R.id.ll_postAttachLink);
        pollLayout = (LinearLayout) findViewById(R.id.ll_postAttachPoll);

        photoList = (RecyclerView) findViewById(R.id.rv_postAttachPhoto);
        videoList = (RecyclerView) findViewById(R.id.rv_postAttachVideo);
        docPreviewList = (RecyclerView) findViewById(R.id.rv_postAttachDocPreviewPhoto);

        // The three media rows scroll horizontally. layoutRow decides whether each row is narrower
        // than the screen or fills it.
        photoList.setLayoutManager(new LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false));
        photoList.setAdapter(new PhotosAdapter(this.context, photoItems));

        videoList.setLayoutManager(new LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false));
        videoList.setAdapter(new VideosAdapter(this.context, videoItems));

        docPreviewList.setLayoutManager(new LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false));
        docPreviewList.setAdapter(new DocPreviewsAdapter(this.context, docPreviewItems));
    }

    /**
     * Calculate optimal photo size and layout photos in horizontal line
     */
    private void layoutRow(LinearLayout layout, RecyclerView list, ArrayList<HashMap<String, Object>> items) {

        // All sizing constants come from application.parseSignatureInt. photoHeightDp is the
        // starting row height in pixels. maxSumWidth is the screen width minus density *
        // multiplier * idAdd pixels of margin.
        int idAdd = context.application.parseSignatureInt(11, 12),
                videoWidthAdd = context.application.parseSignatureInt(19, 22),
                videoHeightAdd = context.application.parseSignatureInt(29, 30),
                multiplier = context.application.parseSignatureInt(33, 34),
                maxPhotoSize = context.application.parseSignatureInt(255, 258),
                minPhotoSize = context.application.parseSignatureInt(1066, 1069),
                deviceWidth = context.getResources().getDisplayMetrics().widthPixels,
                photoHeightDp = (int) (minPhotoSize * displayDensity),
                photoWidth = 0, photoHeight = 0,
                photoWidthSum = 0,
                maxSumWidth = (int) (deviceWidth - displayDensity * multiplier * idAdd);
        double photoRatio;

        for (int i = 0; i < items.size(); i++) {

            if (layout.getId() == R.id.ll_postAttachPhoto) {
                photoWidth = Integer.parseInt((String) items.get(i).get(AttachmentKeys.PHOTO_WIDTH));
                photoHeight = Integer.parseInt((String) items.get(i).get(AttachmentKeys.PHOTO_HEIGHT));
            }

            if (layout.getId() == R.id.ll_postAttachVideo) {
                photoHeight = Integer.parseInt((String) items.get(i).get(AttachmentKeys.VIDEO_HEIGHT));
                // Videos supply only a height, so the width is derived from it through the ratio
                // videoHeightAdd / videoWidthAdd.
                photoWidth  = photoHeight * videoHeightAdd / videoWidthAdd;
            }

            if (layout.getId() == R.id.ll_postAttachDocPreviewPhoto) {
                // First preview photo of the document
                HashMap<String, Object> previewPhoto = ((ArrayList<HashMap<String, Object>>)
                        items.get(i).get(AttachmentKeys.DOC_PREVIEW_PHOTO)).get(0);
                photoWidth = Integer.parseInt((String) previewPhoto.get(AttachmentKeys.PREVIEW_WIDTH));
                photoHeight = Integer.parseInt((String) previewPhoto.get(AttachmentKeys.PREVIEW_HEIGHT));
            }

            // Adds the width this item would have at the starting row height, using integer
            // division. For example, a 1200x800 photo at photoHeightDp 300 adds 450.
            photoWidthSum += photoWidth * photoHeightDp / photoHeight;
        }

        // Shrink photos so that their combined width fits the device's width
        double rowHeight = photoHeightDp;
        // Each pass lowers the width total by one pixel and scales rowHeight by (sum-1)/sum, until
        // the total fits maxSumWidth. With a total of 1000 and a maximum of 990 this takes ten
        // passes. If another pass would push the height below maxPhotoSize * density, the height
        // is set to that floor instead, the loop stops and the total stays too wide.
        while (photoWidthSum > maxSumWidth)
            if ((double) (photoWidthSum - 1) * rowHeight / photoWidthSum > displayDensity * maxPhotoSize) {
                photoWidthSum--;
                rowHeight = rowHeight * (photoWidthSum - 1) / photoWidthSum;
            } else {
                rowHeight = (int) (maxPhotoSize * displayDensity);
                break;
            }

        // Save the scaled size of each item
        for (int i = 0; i < items.size(); i++) {

            if (layout.getId() == R.id.ll_postAttachPhoto) {
                photoWidth = Integer.parseInt((String) items.get(i).get(AttachmentKeys.PHOTO_WIDTH));
                photoHeight = Integer.parseInt((String) items.get(i).get(AttachmentKeys.PHOTO_HEIGHT));
            }

            if (layout.getId() == R.id.ll_postAttachVideo) {
                photoHeight = Integer.parseInt((String) items.get(i).get(AttachmentKeys.VIDEO_HEIGHT));
                photoWidth  = photoHeight * videoHeightAdd / videoWidthAdd;
            }

            if (layout.getId() == R.id.ll_postAttachDocPreviewPhoto) {
                // First preview photo of the document
                HashMap<String, Object> previewPhoto = ((ArrayList<HashMap<String, Object>>)
                        items.get(i).get(AttachmentKeys.DOC_PREVIEW_PHOTO)).get(0);
                photoWidth = Integer.parseInt((String) previewPhoto.get(AttachmentKeys.PREVIEW_WIDTH));
                photoHeight = Integer.parseInt((String) previewPhoto.get(AttachmentKeys.PREVIEW_HEIGHT));
            }

            // The width is computed in double and truncated only when stored. For example,
            // 1200x800 at a row height of 297.3 gives 445.
            photoRatio = photoWidth * rowHeight;
            photoRatio /= photoHeight;

            // Both scaled sizes are stored as strings in the item map itself, where the adapters
            // built below read them.
            items.get(i).put(AttachmentKeys.SCALED_WIDTH, String.valueOf((int) photoRatio));
            items.get(i).put(AttachmentKeys.SCALED_HEIGHT, String.valueOf((int) rowHeight));
        }

        LinearLayout.LayoutParams params;
        // A row that fits is given exactly its total width and centred. A row that still
        // overflows, for example when the height floor was reached, fills the parent and scrolls
        // from the start.
        if (photoWidthSum < maxSumWidth) {
            layout.setGravity(Gravity.CENTER);
            params = new LayoutParams(photoWidthSum, (int) rowHeight);
        } else {
            layout.setGravity(Gravity.START);
            params = new LayoutParams(LayoutParams.MATCH_PARENT, (int) rowHeight);
        }

        list.setLayoutParams(params);
        // A new adapter is needed because bindAttachments replaces the item lists, which leaves
        // the constructor's adapters pointing at the old ones.
        if (layout.getId() == R.id.ll_postAttachPhoto)
            list.setAdapter(new PhotosAdapter(this.context, items));
        if (layout.getId() == R.id.ll_postAttachVideo)
            list.setAdapter(new VideosAdapter(this.context, items));
        if (layout.getId() == R.id.ll_postAttachDocPreviewPhoto)
            list.setAdapter(new DocPreviewsAdapter(this.context,items));
    }

    /**
     * Hide section if there's no attachments in it
     * @param section One of the key string values from AttachmentKeys class
     */
    private void hideSection(String section) {
        // Besides hiding the section, each case empties its content, either with an adapter over a
        // new empty list or by removing child views, so no items from an earlier bind stay
        // attached. "doc" clears both document sections, and unmatched values do nothing.
        switch (section) {
            case "photo":
                photoLayout.setVisibility(GONE);
                photoList.setAdapter(new PhotosAdapter(context, new ArrayList<>()));
                break;
            case "video":
                videoLayout.setVisibility(GONE);
                videoList.setAdapter(new VideosAdapter(context, new ArrayList<>()));
                break;
            case "docPreviewPhoto":
                docPreviewLayout.setVisibility(GONE);
                docPreviewList.setAdapter(new DocPreviewsAdapter(context, new ArrayList<>()));
                break;
            case "docNotPreview":
                docNotPreviewLayout.setVisibility(GONE);
                docNotPreviewLayout.removeAllViews();
                break;
            case "doc":
                docPreviewLayout.setVisibility(GONE);
                docNotPreviewLayout.setVisibility(GONE);
                docPreviewList.setAdapter(new DocPreviewsAdapter(context, new ArrayList<>()));
                docNotPreviewLayout.removeAllViews();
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
            default:
                break;
        }
    }

    @Override
    public void noOp() {
    }

    @Override
    public void refresh() {
        // Uses the last bound lists. A section that is empty is given a zero-width list.
        layoutRow(photoLayout, photoList, photoItems);
        layoutRow(videoLayout, videoList, videoItems);
        layoutRow(docPreviewLayout, docPreviewList, docPreviewItems);
    }

    public void bindAttachments(HashMap<String, ArrayList<HashMap<String, Object>>> attachments) {
        // When the map is not empty, every key read below must map to a non-null list, since
        // isEmpty is called on each result directly.
        if (!attachments.isEmpty()) {
            photoItems = attachments.get(AttachmentKeys.PHOTO);
            if (!photoItems.isEmpty()) {
                photoLayout.setVisibility(VISIBLE);
                layoutRow(photoLayout, photoList, photoItems);
            } else
                hideSection(AttachmentKeys.PHOTO);

            videoItems = attachments.get(AttachmentKeys.VIDEO);
            if (!videoItems.isEmpty()) {
                videoLayout.setVisibility(VISIBLE);
                layoutRow(videoLayout, videoList, videoItems);
            } else
                hideSection(AttachmentKeys.VIDEO);

            audioItems = attachments.get(AttachmentKeys.AUDIO);
            if (!audioItems.isEmpty()) {
                audioLayout.setVisibility(VISIBLE);
                new AudioSection(context, audioLayout, audioItems);
            } else
                hideSection(AttachmentKeys.AUDIO);

            docItems = attachments.get(AttachmentKeys.DOC);
            if (!docItems.isEmpty()) {
                // Both lists are cleared and then refilled from docItems, split by whether a
                // document has at least one preview photo.
                docPreviewItems.clear();
                docNotPreviewItems.clear();

                for (int i = 0; i < docItems.size(); i++) {
                    if (((ArrayList<HashMap<String, Object>>) docItems.get(i).get(AttachmentKeys.DOC_PREVIEW_PHOTO)).size() > 0)
                        docPreviewItems.add(docItems.get(i));
                    else
                        docNotPreviewItems.add(docItems.get(i));
                }

                if (docPreviewItems.size() > 0) {
                    docPreviewLayout.setVisibility(VISIBLE);
                    layoutRow(docPreviewLayout, docPreviewList, docPreviewItems);
                } else
                    hideSection(AttachmentKeys.DOC_PREVIEW_PHOTO);

                if (docNotPreviewItems.size() > 0) {
                    docNotPreviewLayout.setVisibility(VISIBLE);
                    new DocsSection(context, docNotPreviewLayout, docNotPreviewItems);
                } else
                    hideSection(AttachmentKeys.DOC_NOT_PREVIEW);
            } else
                hideSection(AttachmentKeys.DOC);

            linkItems = attachments.get(AttachmentKeys.LINK);
            if (!linkItems.isEmpty()) {
                linkLayout.setVisibility(VISIBLE);
                new LinksSection(context, linkLayout, linkItems);
            } else
                hideSection(AttachmentKeys.LINK);

            pollItems = attachments.get(AttachmentKeys.POLL);
            if (!pollItems.isEmpty()) {
                pollLayout.setVisibility(VISIBLE);
                new PollsSection(context, pollLayout, pollItems);
                // The early return skips the hideSection(POLL) call at the end. Every other path,
                // including an empty map, reaches that call, which is why the else branch does not
                // list POLL.
                return;
            }
        } else {
            hideSection(AttachmentKeys.PHOTO);
            hideSection(AttachmentKeys.VIDEO);
            hideSection(AttachmentKeys.DOC_PREVIEW_PHOTO);
            hideSection(AttachmentKeys.DOC_NOT_PREVIEW);
            hideSection(AttachmentKeys.DOC);
            hideSection(AttachmentKeys.AUDIO);
            hideSection(AttachmentKeys.LINK);
        }

        hideSection(AttachmentKeys.POLL);
    }
}
