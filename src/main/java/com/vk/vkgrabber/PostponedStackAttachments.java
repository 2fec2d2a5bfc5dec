/*
 * Displays a post's attachments in a vertical LinearLayout inflated from post_attachments, with
 * one section per kind: photos, videos and documents with a preview picture go into horizontal
 * RecyclerViews, while audio, other documents, links and polls are handed to separate view
 * builders together with their container. showAttachments is the entry point: for each kind it
 * either makes the section visible and fills it, or calls hideAttachments to collapse and empty
 * it. For the three recycler kinds, layoutAttachments first scales all items to one common row
 * height, writes the pixel sizes back into each item map, sizes the recycler and then sets a fresh
 * adapter over the same list. The hosting Context must be a PostponedStack, since the constructor
 * casts it.
 */
package com.vk.vkgrabber;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;

public class PostponedStackAttachments extends LinearLayout
{

    /**
     * Host activity, taken from the constructor Context by cast; it is passed to every adapter and
     * attachment view.
     */
    private PostponedStack activity;
    /**
     * Pixels per dp, used to turn the 250dp, 100dp and 5dp sizes in layoutAttachments into pixels.
     */
    private float density;

    private LinearLayout photoLayout;
    private LinearLayout videoLayout;
    private LinearLayout docPreviewLayout;
    private LinearLayout docNotPreviewLayout;
    private LinearLayout audioLayout;
    private LinearLayout linkLayout;
    private LinearLayout pollLayout;

    private RecyclerView photoRecycler;
    private RecyclerView videoRecycler;
    private RecyclerView docPreviewPhotoRecycler;

    /**
     * Each entry is a HashMap. photoItems, videoItems, docItems, audioItems, linkItems and
     * pollItems are replaced by the lists found in the attachments map, while docPreviewPhotoItems
     * and docNotPreviewItems are cleared and refilled from docItems.
     */
    private ArrayList photoItems = new ArrayList();
    private ArrayList videoItems = new ArrayList();
    private ArrayList docItems = new ArrayList();
    private ArrayList docPreviewPhotoItems = new ArrayList();
    private ArrayList docNotPreviewItems = new ArrayList();
    private ArrayList audioItems = new ArrayList();
    private ArrayList linkItems = new ArrayList();
    private ArrayList pollItems = new ArrayList();

    public PostponedStackAttachments(final Context context, AttributeSet attrs) {
        super(context, attrs);

        // Throws ClassCastException if this view is inflated in any activity other than
        // PostponedStack.
        activity = (PostponedStack) context;
        density = getResources().getDisplayMetrics().density;

        // Inflating with this view as root attaches the layout's children directly, so the
        // findViewById calls below search inside it.
        LayoutInflater.from(getContext()).inflate(R.layout.post_attachments, this);

        setOrientation(VERTICAL);

        photoLayout = findViewById(R.id.ll_postAttachPhoto);
        videoLayout = findViewById(R.id.ll_postAttachVideo);
        docPreviewLayout = findViewById(R.id.ll_postAttachDocPreviewPhoto);
        docNotPreviewLayout = findViewById(R.id.ll_postAttachDocNotPreview);
        audioLayout = findViewById(R.id.ll_postAttachAudio);
        linkLayout = findViewById(R.id.ll_postAttachLink);
        pollLayout = findViewById(R.id.ll_postAttachPoll);

        photoRecycler = findViewById(R.id.rv_postAttachPhoto);
        videoRecycler = findViewById(R.id.rv_postAttachVideo);
        docPreviewPhotoRecycler = findViewById(R.id.rv_postAttachDocPreviewPhoto);

        // Each recycler starts with an adapter over the still empty initial list;
        // layoutAttachments later replaces it with one over the real items.
        photoRecycler.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        photoRecycler.setAdapter(new PhotoAttachAdapter2(activity, photoItems));

        videoRecycler.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        videoRecycler.setAdapter(new VideoAttachmentAdapter(activity, videoItems));

        docPreviewPhotoRecycler.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        docPreviewPhotoRecycler.setAdapter(new DocPreviewAdapter2(activity, docPreviewPhotoItems));
    }

    /**
     * Fits all items of one recycler kind into a single horizontal row: every item is scaled to
     * the same height, starting at 250dp, and the row is shrunk while it is wider than the screen
     * minus 5dp on each side. The layout id decides how sizes are read: photos give width and
     * height, videos give only a height, document previews use the first entry of their preview
     * list. Sizes are parsed from strings, so a missing key throws NumberFormatException and a
     * zero height makes the integer division throw ArithmeticException.
     */
    private void layoutAttachments(LinearLayout layout, RecyclerView recycler, ArrayList items) {
        LinearLayout.LayoutParams recyclerParams;

        int parentWidth = activity.getResources().getDisplayMetrics().widthPixels;
        int maxHeight = (int) (density * 250);
        // Example: a 1080px wide screen at density 3 gives maxHeight 750 and maxWidth 1080 - 30 =
        // 1050.
        int maxWidth = (int) (parentWidth - 2 * 5 * density);
        int rowWidth = 0;
        int rowWidthNew = rowWidth;
        double rowHeight = maxHeight;

        int photoWidth = 0;
        int photoHeight = 0;

        for (int i = 0; i < items.size(); i++) {

            if (layout.getId() == R.id.ll_postAttachPhoto) {
                photoWidth = Integer.parseInt((String) ((HashMap) items.get(i)).get(AttachmentParser.photoWidth));
                photoHeight = Integer.parseInt((String) ((HashMap) items.get(i)).get(AttachmentParser.photoHeight));
            }

            if (layout.getId() == R.id.ll_postAttachVideo) {
                photoHeight = Integer.parseInt((String) ((HashMap) items.get(i)).get(AttachmentParser.videoHeight));
                // Video maps give no width here, so the width is taken as 4/3 of the height, e.g.
                // height 480 gives width 640.
                photoWidth = photoHeight * 4 / 3;
            }

            if (layout.getId() == R.id.ll_postAttachDocPreviewPhoto) {
                // Only the first preview entry is measured; the split in showAttachments puts a
                // document in this list only when that preview list is not empty.
                HashMap<String, String> attach = (HashMap<String, String>) ((ArrayList) ((HashMap) items.get(i)).get(AttachmentParser.docPreviewPhoto)).get(0);
                photoWidth = Integer.parseInt(attach.get(AttachmentParser.docPreviewPhotoWidth));
                photoHeight = Integer.parseInt(attach.get(AttachmentParser.docPreviewPhotoHeight));
            }
            // Adds this item's integer width when scaled to maxHeight; e.g. an 800x600 photo at
            // maxHeight 750 adds 800*750/600 = 1000.
            rowWidthNew += photoWidth * maxHeight / photoHeight;
        }
        rowWidth = rowWidthNew;

        // shrink the row step by step until it fits the screen width, but not below 100dp in height
        while (rowWidth > maxWidth) {
            // Each step removes 10px of width and scales the height by (w-20)/(w-10); over a whole
            // run these factors telescope, so two 800x600 photos (row 2000) end at width 1050 with
            // a height of 750*1040/1990, about 392px. If the next step would bring the height to
            // 100dp or less, the height is pinned to 100dp and the row stays wider than maxWidth.
            if ((rowWidth - 10) * rowHeight / rowWidth > 100 * density) {
                rowWidth -= 10;
                rowHeight = rowHeight * (rowWidth - 10) / rowWidth;
            }
            else {
                rowHeight = (int) (100 * density);
                break;
            }
        }

        // The second pass rereads each item's size because the first loop kept no per-item values;
        // the final pixel size is stored as strings in the item map itself, which is the same
        // object as in the caller's attachments map.
        for (int i = 0; i < items.size(); i++) {
            if (layout.getId() == R.id.ll_postAttachPhoto) {
                photoWidth = Integer.parseInt((String) ((HashMap) items.get(i)).get(AttachmentParser.photoWidth));
                photoHeight = Integer.parseInt((String) ((HashMap) items.get(i)).get(AttachmentParser.photoHeight));
            }

            if (layout.getId() == R.id.ll_postAttachVideo) {
                photoHeight = Integer.parseInt((String) ((HashMap) items.get(i)).get(AttachmentParser.videoHeight));
                photoWidth = photoHeight * 4 / 3;
            }

            if (layout.getId() == R.id.ll_postAttachDocPreviewPhoto) {
                HashMap<String, String> attach = (HashMap<String, String>) ((ArrayList) ((HashMap) items.get(i)).get(AttachmentParser.docPreviewPhoto)).get(0);
                photoWidth = Integer.parseInt(attach.get(AttachmentParser.docPreviewPhotoWidth));
                photoHeight = Integer.parseInt(attach.get(AttachmentParser.docPreviewPhotoHeight));
            }
            ((HashMap) items.get(i)).put(AttachmentParser.ivWidth, String.valueOf((int) ((double) photoWidth * rowHeight / photoHeight)));
            ((HashMap) items.get(i)).put(AttachmentParser.ivHeight, String.valueOf((int) rowHeight));
        }

        // A row narrower than maxWidth gets its exact width and is centred, e.g. one 600x800 photo
        // gives width 562 at height 750. A row at or above maxWidth fills the parent and is left
        // aligned; the 2000px example ends at exactly 1050 and so takes the else branch.
        if (rowWidth < maxWidth) {
            layout.setGravity(Gravity.CENTER);
            recyclerParams = new LinearLayout.LayoutParams(rowWidth, (int) rowHeight);
        }
        else {
            layout.setGravity(Gravity.START);
            recyclerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) rowHeight);
        }
        recycler.setLayoutParams(recyclerParams);

        // A new adapter is set over items so the recycler rebinds with the sizes just written; the
        // layout id decides which adapter class matches the item format.
        if (layout.getId() == R.id.ll_postAttachPhoto)
            recycler.setAdapter(new PhotoAttachAdapter2(activity, items));
        if (layout.getId() == R.id.ll_postAttachVideo)
            recycler.setAdapter(new VideoAttachmentAdapter(activity, items));
        if (layout.getId() == R.id.ll_postAttachDocPreviewPhoto)
            recycler.setAdapter(new DocPreviewAdapter2(activity, items));
    }

    /**
     * Collapses one section and drops its content: recycler kinds get a new adapter over an empty
     * list, and kinds built from views lose all child views. The type is matched against fixed
     * literals, with "doc" clearing both document sections at once; any unmatched string does
     * nothing.
     */
    private void hideAttachments(String type) {
        switch (type) {
            case "photo":
                photoLayout.setVisibility(GONE);
                photoRecycler.setAdapter(new PhotoAttachAdapter2(activity, new ArrayList()));
                break;
            case "video":
                videoLayout.setVisibility(GONE);
                videoRecycler.setAdapter(new VideoAttachmentAdapter(activity, new ArrayList()));
                break;
            case "docPreviewPhoto":
                docPreviewLayout.setVisibility(GONE);
                docPreviewPhotoRecycler.setAdapter(new DocPreviewAdapter2(activity, new ArrayList()));
                break;
            case "docNotPreview":
                docNotPreviewLayout.setVisibility(GONE);
                docNotPreviewLayout.removeAllViews();
                break;
            case "doc":
                docPreviewLayout.setVisibility(GONE);
                docNotPreviewLayout.setVisibility(GONE);
                docPreviewPhotoRecycler.setAdapter(new DocPreviewAdapter2(activity, new ArrayList()));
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
        }
    }

    /**
     * Expects the photo, video, audio, doc, link and poll entries all to be present as lists,
     * possibly empty, because isEmpty is called on each without a null check. An empty map hides
     * every section instead. Each kind is shown or hidden independently of the others.
     */
    public final void showAttachments(HashMap attachments) {

        if (!attachments.isEmpty()) {

            photoItems = (ArrayList) attachments.get(AttachmentParser.photo);
            if (!photoItems.isEmpty()) {
                photoLayout.setVisibility(VISIBLE);
                layoutAttachments(photoLayout, photoRecycler, photoItems);
            }
            else
                hideAttachments(AttachmentParser.photo);

            videoItems = (ArrayList) attachments.get(AttachmentParser.video);
            if (!videoItems.isEmpty()) {
                videoLayout.setVisibility(VISIBLE);
                layoutAttachments(videoLayout, videoRecycler, videoItems);
            }
            else
                hideAttachments(AttachmentParser.video);

            audioItems = (ArrayList<HashMap<String, String>>) attachments.get(AttachmentParser.audio);
            if (!audioItems.isEmpty()) {
                audioLayout.setVisibility(VISIBLE);
                new AudioAttachView(activity, audioLayout, audioItems);
            }
            else
                hideAttachments(AttachmentParser.audio);

            docItems = (ArrayList) attachments.get(AttachmentParser.doc);
            if (!docItems.isEmpty()) {
                // The two document sublists are kept across calls, so they are cleared before each
                // split; otherwise documents of the previous post would remain.
                docPreviewPhotoItems.clear();
                docNotPreviewItems.clear();
                for (int i = 0; i < docItems.size(); i++) {
                    // A document with at least one preview entry goes to the picture row; every
                    // other document goes to the plain list.
                    if (((ArrayList) ((HashMap) docItems.get(i)).get(AttachmentParser.docPreviewPhoto)).size() > 0) {
                        docPreviewPhotoItems.add(docItems.get(i));
                    }
                    else {
                        docNotPreviewItems.add(docItems.get(i));
                    }
                }
                if (docPreviewPhotoItems.size() > 0) {
                    docPreviewLayout.setVisibility(VISIBLE);
                    layoutAttachments(docPreviewLayout, docPreviewPhotoRecycler, docPreviewPhotoItems);
                }
                else
                    hideAttachments(AttachmentParser.docPreviewPhoto);
                if (docNotPreviewItems.size() > 0) {
                    docNotPreviewLayout.setVisibility(VISIBLE);
                    // Only the container and the items are handed over; the created instance is
                    // not kept.
                    new DocAttachView(activity, docNotPreviewLayout, docNotPreviewItems);
                }
                else
                    hideAttachments(AttachmentParser.docNotPreview);
            }
            else
                hideAttachments(AttachmentParser.doc);

            linkItems = (ArrayList<HashMap<String, String>>) attachments.get(AttachmentParser.link);
            if (!linkItems.isEmpty()) {
                linkLayout.setVisibility(VISIBLE);
                new LinkAttachView(activity, linkLayout, linkItems);
            }
            else
                hideAttachments(AttachmentParser.link);

            pollItems = (ArrayList<HashMap<String, String>>) attachments.get(AttachmentParser.poll);
            if (!pollItems.isEmpty()) {
                pollLayout.setVisibility(VISIBLE);
                new PollAttachmentList(activity, pollLayout, pollItems);
            }
            else
                hideAttachments(AttachmentParser.poll);
        }
        else {
            // Hides every section; the "doc" call repeats what the docPreviewPhoto and
            // docNotPreview calls already did.
            hideAttachments(AttachmentParser.photo);
            hideAttachments(AttachmentParser.video);
            hideAttachments(AttachmentParser.docPreviewPhoto);
            hideAttachments(AttachmentParser.docNotPreview);
            hideAttachments(AttachmentParser.doc);
            hideAttachments(AttachmentParser.audio);
            hideAttachments(AttachmentParser.link);
            hideAttachments(AttachmentParser.poll);
        }
    }
}
