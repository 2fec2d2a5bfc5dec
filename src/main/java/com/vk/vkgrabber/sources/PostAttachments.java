/*
 * Shows a post's attachments in separate containers by kind. Photos, videos and documents with a
 * preview image go into horizontal RecyclerView rows whose item sizes are computed here. Audio,
 * documents without a preview, links and polls are handed to binder objects that fill plain
 * LinearLayout containers. setAttachments is the entry point: it keeps the lists from the given
 * map, shows or hides each container, and for the row kinds calls layoutAttachments, which writes
 * display sizes into the item maps before setting a new adapter. The view registers with a hosting
 * Sources, Faves or Search activity, and onConfigChanged reruns the row layout for the current
 * screen width.
 */
package com.vk.vkgrabber.sources;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.vk.vkgrabber.R;
import com.vk.vkgrabber.data.AttachmentKeys;

import java.util.ArrayList;
import java.util.HashMap;

public class PostAttachments extends LinearLayout implements Faves.ConfigListener, Search.ConfigListener, Sources.ConfigChangeListener {

    /**
     * Item lists per attachment kind, each item a map read through AttachmentKeys keys.
     * setAttachments replaces most of them with the caller's lists. docPreviewPhotoItems and
     * docNotPreviewItems stay these field lists and are emptied and refilled on each call.
     */
    private ArrayList<HashMap<String, Object>> photoItems = new ArrayList<>(), videoItems = new ArrayList<>(),
            docItems = new ArrayList<>(), docPreviewPhotoItems = new ArrayList<>(), docNotPreviewItems = new ArrayList<>(),
            audioItems = new ArrayList<>(), linkItems = new ArrayList<>(), pollItems = new ArrayList<>();

    /**
     * Display density, used to turn the dp sizes in layoutAttachments (250, 100 and 5) into
     * pixels.
     */
    public float density;
    private Context context;
    private LinearLayout photoLayout, videoLayout, docPreviewPhotoLayout, docNotPreviewLayout, audioLayout, linkLayout, pollLayout;
    private RecyclerView photoRecycler, videoRecycler, docPreviewRecycler;
    private SharedPreferences prefs;


    /**
     * The three rows start with adapters over the still-empty field lists and get new adapters
     * once their items are laid out.
     */
    public PostAttachments(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        density = getResources().getDisplayMetrics().density;

        LayoutInflater.from(getContext()).inflate(R.layout.post_attachments, this);
        setOrientation(LinearLayout.VERTICAL);

        // Registering with the hosting activity lets it call onConfigChanged here, as Search does
        // for every listener on a configuration change.
        if (this.context instanceof Sources) {
            ((Sources) this.context).addListener(this);
        }

        if (this.context instanceof Faves) {
            ((Faves) this.context).addListener(this);
        }

        if (this.context instanceof Search) {
            ((Search) this.context).addConfigListener(this);
        }

        photoLayout = (LinearLayout) findViewById(R.id.ll_postAttachPhoto);
        videoLayout = (LinearLayout) findViewById(R.id.ll_postAttachVideo);
        docPreviewPhotoLayout = (LinearLayout) findViewById(R.id.ll_postAttachDocPreviewPhoto);
        docNotPreviewLayout = (LinearLayout) findViewById(R.id.ll_postAttachDocNotPreview);
        audioLayout = (LinearLayout) findViewById(R.id.ll_postAttachAudio);
        linkLayout = (LinearLayout) findViewById(R.id.ll_postAttachLink);
        pollLayout = (LinearLayout) findViewById(R.id.ll_postAttachPoll);

        photoRecycler = (RecyclerView) findViewById(R.id.rv_postAttachPhoto);
        videoRecycler = (RecyclerView) findViewById(R.id.rv_postAttachVideo);
        docPreviewRecycler = (RecyclerView) findViewById(R.id.rv_postAttachDocPreviewPhoto);

        // Horizontal managers keep each kind in a single row, so when the row is set to full width
        // the items past the screen edge are reached by scrolling.
        photoRecycler.setLayoutManager(new LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false));
        photoRecycler.setAdapter(new PhotoAttachmentAdapter(this.context, photoItems, prefs));

        videoRecycler.setLayoutManager(new LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false));
        videoRecycler.setAdapter(new VideoAttachmentAdapter(this.context, videoItems));

        docPreviewRecycler.setLayoutManager(new LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false));
        docPreviewRecycler.setAdapter(new DocPreviewAdapter(this.context, docPreviewPhotoItems));
    }


    //правильное расположение вложений и их размеры
    private void layoutAttachments(LinearLayout layout, RecyclerView recycler, ArrayList<HashMap<String, Object>> items) {
        // Sizes a row in three steps. First it sums the widths the items would have at a height of
        // 250dp. Then it shrinks that common height until the sum fits the screen. Finally it
        // writes each item's width and height into its map and sets a new adapter so the row binds
        // those sizes. The kind of item is chosen by comparing the container's id.
        LinearLayout.LayoutParams layoutParams;
        // horizonSize is the starting row height in pixels and widthMax is the screen width less
        // 5dp on each side. With density 2 and a 1080px screen they are 500 and 1060.
        int width, height, screenWidth = context.getResources().getDisplayMetrics().widthPixels, horizonSize = (int) (250 * density),
                sumWidth = 0, widthMax = (int) (screenWidth - (5 * density) * 2);
        double horizonReducing;

        //получение ширины всех вложений при максимальном размере по вертикали
        for (int i = 0; i < items.size(); i++) {
            width = 0;
            height = 0;

            //это фото?
            if (layout.getId() == R.id.ll_postAttachPhoto) {
                // Sizes are stored as strings, so parseInt throws on a missing or non-numeric
                // value.
                width = Integer.parseInt((String) items.get(i).get(AttachmentKeys.PHOTO_WIDTH));
                height = Integer.parseInt((String) items.get(i).get(AttachmentKeys.PHOTO_HEIGHT));
                items.get(i).put(AttachmentKeys.PHOTO_SHOWN, "1");
            }

            //это видео?
            if (layout.getId() == R.id.ll_postAttachVideo) {
                height = Integer.parseInt((String) items.get(i).get(AttachmentKeys.VIDEO_HEIGHT));
                // Videos give only a height, so a 4:3 frame is assumed: a height of 360 gives a
                // width of 480.
                width = height * 4 / 3;
            }

            //это документ с превью?
            if (layout.getId() == R.id.ll_postAttachDocPreviewPhoto) {
                // Only a document's first preview image is measured; setAttachments puts only
                // documents with a non-empty preview list here.
                HashMap<String, Object> previewPhotoItem = ((ArrayList<HashMap<String, Object>>) items.get(i).get(AttachmentKeys.DOC_PREVIEW_PHOTO)).get(0);
                width = Integer.parseInt((String) previewPhotoItem.get(AttachmentKeys.PREVIEW_WIDTH));
                height = Integer.parseInt((String) previewPhotoItem.get(AttachmentKeys.PREVIEW_HEIGHT));
            }

            // Scales each item to the starting height, keeping its aspect ratio, in integer math.
            // An 800x600 photo at 500px adds 800*500/600 = 666. A height of 0 throws
            // ArithmeticException here.
            sumWidth += width * horizonSize / height;
        }

        //уменьшение горизонтального размера вложений, если они широкие
        horizonReducing = horizonSize;
        // Each step takes one pixel off the sum and scales the height by (sum-1)/sum, so the
        // factors multiply out to about widthMax over the original sum. Two 800x600 photos sum to
        // 1332 against 1060; the loop stops at 1060 and leaves a height of about 500*1059/1331 ≈
        // 397.
        while (sumWidth > widthMax) {
            if (horizonReducing * (sumWidth - 1) / sumWidth > 100 * density) {
                sumWidth--;
                horizonReducing = horizonReducing * (sumWidth - 1) / sumWidth;
            } else {
                // If another step would drop under 100dp, the height is pinned at 100dp and the
                // loop stops with the sum still above widthMax. The row then takes the full width
                // and scrolls.
                horizonReducing = (int) (100 * density);
                break;
            }
        }

        //размер всех вложений, помещающихся в ленту
        for (int i = 0; i < items.size(); i++) {
            width = 0;
            height = 0;

            //это фото?
            if (layout.getId() == R.id.ll_postAttachPhoto) {
                width = Integer.parseInt((String) items.get(i).get(AttachmentKeys.PHOTO_WIDTH));
                height = Integer.parseInt((String) items.get(i).get(AttachmentKeys.PHOTO_HEIGHT));
            }

            //это видео?
            if (layout.getId() == R.id.ll_postAttachVideo) {
                height = Integer.parseInt((String) items.get(i).get(AttachmentKeys.VIDEO_HEIGHT));
                width = height * 4 / 3;
            }

            //это документ с превью?
            if (layout.getId() == R.id.ll_postAttachDocPreviewPhoto) {
                HashMap<String, Object> docPreviewPhoto = ((ArrayList<HashMap<String, Object>>) items.get(i).get(AttachmentKeys.DOC_PREVIEW_PHOTO)).get(0);
                width = Integer.parseInt((String) docPreviewPhoto.get(AttachmentKeys.PREVIEW_WIDTH));
                height = Integer.parseInt((String) docPreviewPhoto.get(AttachmentKeys.PREVIEW_HEIGHT));
            }

            // Every item gets the same final height, and its width is scaled from it in double
            // math and truncated. In the two-photo example each photo becomes about 530x397.
            items.get(i).put(AttachmentKeys.DISPLAY_WIDTH, String.valueOf((int) (width * horizonReducing / height)));
            items.get(i).put(AttachmentKeys.DISPLAY_HEIGHT, String.valueOf((int) (horizonReducing)));
        }

        //расположение и ширина лент
        if (sumWidth < widthMax) {
            layout.setGravity(Gravity.CENTER);
            layoutParams = new LinearLayout.LayoutParams(sumWidth, (int) horizonReducing);
        } else {
            layout.setGravity(Gravity.START);
            layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) horizonReducing);
        }

        recycler.setLayoutParams(layoutParams);

        // A fresh adapter over the same list makes the row rebind with the display sizes just
        // written into the maps.
        if (layout.getId() == R.id.ll_postAttachPhoto) {
            recycler.setAdapter(new PhotoAttachmentAdapter(context, items, prefs));
        }

        if (layout.getId() == R.id.ll_postAttachVideo) {
            recycler.setAdapter(new VideoAttachmentAdapter(context, items));
        }

        if (layout.getId() == R.id.ll_postAttachDocPreviewPhoto) {
            recycler.setAdapter(new DocPreviewAdapter(context, items));
        }
    }

    /**
     * Hides one container and drops its content. Recycler rows get an adapter over a new empty
     * list, and plain containers lose their child views. The "doc" case clears both document
     * containers; a string matching no case does nothing.
     */
    private void hideAttachmentType(String type) {
        switch (type) {
            case "photo":
                photoLayout.setVisibility(View.GONE);
                photoRecycler.setAdapter(new PhotoAttachmentAdapter(context, new ArrayList<HashMap<String, Object>>(), prefs));
                break;
            case "video":
                videoLayout.setVisibility(View.GONE);
                videoRecycler.setAdapter(new VideoAttachmentAdapter(context, new ArrayList<HashMap<String, Object>>()));
                break;
            case "docPreviewPhoto":
                docPreviewPhotoLayout.setVisibility(View.GONE);
                docPreviewRecycler.setAdapter(new DocPreviewAdapter(context, new ArrayList<HashMap<String, Object>>()));
                break;
            case "docNotPreview":
                docNotPreviewLayout.setVisibility(View.GONE);
                docNotPreviewLayout.removeAllViews();
                break;
            case "doc":
                docPreviewPhotoLayout.setVisibility(View.GONE);
                docNotPreviewLayout.setVisibility(View.GONE);
                docPreviewRecycler.setAdapter(new DocPreviewAdapter(context, new ArrayList<HashMap<String, Object>>()));
                docNotPreviewLayout.removeAllViews();
                break;
            case "audio":
                audioLayout.setVisibility(View.GONE);
                audioLayout.removeAllViews();
                break;
            case "link":
                linkLayout.setVisibility(View.GONE);
                linkLayout.removeAllViews();
                break;
            case "poll":
                pollLayout.setVisibility(View.GONE);
                pollLayout.removeAllViews();
                break;
        }
    }


    @Override
    public void doNothing() {
    }

    /**
     * layoutAttachments reads the screen width again, so rerunning it after rotation resizes the
     * three rows. The other containers are left as they are.
     */
    @Override
    public void onConfigChanged() {
        layoutAttachments(photoLayout, photoRecycler, photoItems);
        layoutAttachments(videoLayout, videoRecycler, videoItems);
        layoutAttachments(docPreviewPhotoLayout, docPreviewRecycler, docPreviewPhotoItems);
    }

    /**
     * In a non-empty map, every kind's key must be present, because a missing key gives null and
     * the isEmpty check then throws. The lists are kept by reference, so layoutAttachments writes
     * display sizes into the caller's item maps. prefs is stored first so that the photo adapters
     * created below receive it.
     */
    public void setAttachments(HashMap<String, ArrayList<HashMap<String, Object>>> attachments, SharedPreferences prefs) {
        this.prefs = prefs;
        if (!attachments.isEmpty()) {

            //фото
            photoItems = attachments.get(AttachmentKeys.PHOTO);
            if (!photoItems.isEmpty()) {
                photoLayout.setVisibility(VISIBLE);
                layoutAttachments(photoLayout, photoRecycler, photoItems);
            } else {
                hideAttachmentType(AttachmentKeys.PHOTO);
            }

            //видео
            videoItems = attachments.get(AttachmentKeys.VIDEO);
            if (!videoItems.isEmpty()) {
                videoLayout.setVisibility(VISIBLE);
                layoutAttachments(videoLayout, videoRecycler, videoItems);
            } else {
                hideAttachmentType(AttachmentKeys.VIDEO);
            }

            //аудио
            audioItems = attachments.get(AttachmentKeys.AUDIO);
            if (!audioItems.isEmpty()) {
                audioLayout.setVisibility(VISIBLE);
                new AudioAttachmentsBinder(context, audioLayout, audioItems);
            } else {
                hideAttachmentType(AttachmentKeys.AUDIO);
            }

            //документы
            docItems = attachments.get(AttachmentKeys.DOC);
            if (!docItems.isEmpty()) {
                // These split lists are fields reused across calls, so they are emptied before
                // this post's documents are sorted into them.
                docPreviewPhotoItems.clear();
                docNotPreviewItems.clear();

                //формирование массивов документов одного из типов
                for (int i = 0; i < docItems.size(); i++) {
                    // A document goes to the preview row when its preview photo list has at least
                    // one entry, and to the plain list otherwise.
                    if (((ArrayList<HashMap<String, Object>>) docItems.get(i).get(AttachmentKeys.DOC_PREVIEW_PHOTO)).size() > 0) {
                        docPreviewPhotoItems.add(docItems.get(i));
                    } else {
                        docNotPreviewItems.add(docItems.get(i));
                    }
                }

                //документы с превью
                if (docPreviewPhotoItems.size() > 0) {
                    docPreviewPhotoLayout.setVisibility(VISIBLE);
                    layoutAttachments(docPreviewPhotoLayout, docPreviewRecycler, docPreviewPhotoItems);
                } else {
                    hideAttachmentType(AttachmentKeys.DOC_PREVIEW_PHOTO);
                }

                //документы без превью
                if (docNotPreviewItems.size() > 0) {
                    docNotPreviewLayout.setVisibility(VISIBLE);
                    new DocAttachmentsBinder(context, docNotPreviewLayout, docNotPreviewItems);
                } else {
                    hideAttachmentType(AttachmentKeys.DOC_NOT_PREVIEW);
                }
            } else {
                hideAttachmentType(AttachmentKeys.DOC);
            }

            //ссылки
            linkItems = attachments.get(AttachmentKeys.LINK);
            if (!linkItems.isEmpty()) {
                linkLayout.setVisibility(VISIBLE);
                new LinkAttachmentsBinder(context, linkLayout, linkItems);
            } else {
                hideAttachmentType(AttachmentKeys.LINK);
            }

            //опросы
            pollItems = attachments.get(AttachmentKeys.POLL);
            if (!pollItems.isEmpty()) {
                pollLayout.setVisibility(VISIBLE);
                new PollAttachmentsBinder(context, pollLayout, pollItems);
            } else {
                hideAttachmentType(AttachmentKeys.POLL);
            }
        } else {
            hideAttachmentType(AttachmentKeys.PHOTO);
            hideAttachmentType(AttachmentKeys.VIDEO);
            hideAttachmentType(AttachmentKeys.DOC_PREVIEW_PHOTO);
            hideAttachmentType(AttachmentKeys.DOC_NOT_PREVIEW);
            hideAttachmentType(AttachmentKeys.DOC);
            hideAttachmentType(AttachmentKeys.AUDIO);
            hideAttachmentType(AttachmentKeys.LINK);
            hideAttachmentType(AttachmentKeys.POLL);
        }
    }
}
