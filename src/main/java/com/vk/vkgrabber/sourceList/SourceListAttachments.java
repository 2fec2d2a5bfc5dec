/*
 * Shows a post's attachments in a vertical LinearLayout inflated from R.layout.attachments, with
 * one section per kind. Photos, videos and documents that have a preview image go into horizontal
 * RecyclerViews, while audio, documents without a preview, links and polls go into plain layouts.
 * setAttachments takes a map of item lists, shows the sections that have items and hides the rest
 * through hideSection. For the three recycler sections it calls layoutSection, which scales every
 * item to one shared row height, writes VIEW_WIDTH and VIEW_HEIGHT into each item and then binds a
 * new adapter. The view registers itself with Grabber as a ConfigListener, so
 * onConfigurationUpdated reruns that sizing on the current photo, video and preview-document
 * lists.
 */
package com.vk.vkgrabber.sourceList;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.vk.vkgrabber.R;
import com.vk.vkgrabber.common.AttachmentKeys;
import com.vk.vkgrabber.grabber.Grabber;
import com.vk.vkgrabber.grabber.SettingsLenta;

import java.util.ArrayList;
import java.util.HashMap;

public class SourceListAttachments extends LinearLayout implements Grabber.ConfigListener
{
    private Grabber grabber;

    /**
     * setAttachments replaces the photo, video, audio, doc, link and poll lists with the caller's
     * lists. docPreviewItems and docNotPreviewItems stay the same objects and are cleared and
     * refilled from docItems instead.
     */
    private ArrayList<HashMap<String, Object>> photoItems = new ArrayList<>();
    private ArrayList<HashMap<String, Object>> videoItems=new ArrayList<>();
    private ArrayList<HashMap<String, Object>> docItems=new ArrayList<>();
    private ArrayList<HashMap<String, Object>> docPreviewItems = new ArrayList<>();
    private ArrayList<HashMap<String, Object>> docNotPreviewItems = new ArrayList<>();
    private ArrayList<HashMap<String, Object>> audioItems=new ArrayList<>();
    private ArrayList<HashMap<String, Object>> linkItems=new ArrayList<>();
    private ArrayList<HashMap<String, Object>> pollItems=new ArrayList<>();


    private LinearLayout photoLayout, videoLayout, docPreviewLayout, docNotPreviewLayout, audioLayout,
            linkLayout, pollLayout;
    /**
     * Only these three sections are sized by layoutSection. The other sections are plain
     * LinearLayouts whose children are removed when they are hidden.
     */
    private RecyclerView photoRecycler, videoRecycler, docPreviewRecycler;


    /**
     * Pixels per dp, read once here and used to turn the 250dp row height, the 5dp side margins
     * and the 100dp minimum height into pixels.
     */
    public float density;

    public SourceListAttachments(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // The context is cast to Grabber, so this view works only when inflated under a Grabber;
        // any other context throws ClassCastException here.
        grabber = (Grabber) context;
        density = getResources().getDisplayMetrics().density;

        // Inflating with this view as root makes the layout's views its children, which is why the
        // findViewById calls below can find them.
        LayoutInflater.from(getContext()).inflate(R.layout.attachments, this);

        setOrientation(VERTICAL);

        grabber.addConfigListener(this);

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

        // Each recycler scrolls horizontally and starts with an adapter over its initial empty
        // field list. layoutSection binds a new adapter whenever the section is filled.
        photoRecycler.setLayoutManager(new LinearLayoutManager(grabber, LinearLayoutManager.HORIZONTAL, false));
        photoRecycler.setAdapter(new PhotoAttachAdapter(grabber, photoItems));

        videoRecycler.setLayoutManager(new LinearLayoutManager(grabber, LinearLayoutManager.HORIZONTAL, false));
        videoRecycler.setAdapter(new VideoAttachAdapter(grabber, videoItems));

        docPreviewRecycler.setLayoutManager(new LinearLayoutManager(grabber, LinearLayoutManager.HORIZONTAL, false));
        docPreviewRecycler.setAdapter(new DocPreviewAttachAdapter(grabber, docPreviewItems));
    }

    // Расставляет размеры и выстраивает по цетнру, а если всё не помещается, то по левому краю
    private void layoutSection(LinearLayout layout, RecyclerView rv, ArrayList<HashMap<String, Object>> items)
    {
        // The target row is 250dp high, and the available width is the screen width minus 5dp on
        // each side. For example, at density 2 on a 1080px screen, defaultHeight is 500 and
        // screenW is 1060.
        int width = grabber.getResources().getDisplayMetrics().widthPixels;
        int defaultHeight = (int) (250 * density);
        int screenW = (int) (width - (5 * density * 2));
        int totalW = 0;

        // считаем общую ширину и определяем, нужно ли центрировать или прижимать к левому краю

        for (int i = 0; i < items.size(); i++)
        {
            // Each item is scaled to defaultHeight, keeping its aspect ratio, and the widths are
            // summed. A 800x600 photo adds 800*500/600 = 666 with integer division. Sizes are
            // Strings parsed as ints, so non-numeric text throws NumberFormatException and a zero
            // height throws ArithmeticException.
            int w = 0, h = 0;

            if (layout.getId() == R.id.ll_postAttachPhoto)
            {
                w = Integer.parseInt((String) items.get(i).get(AttachmentKeys.PHOTO_WIDTH));
                h = Integer.parseInt((String) items.get(i).get(AttachmentKeys.PHOTO_HEIGHT));

                // Photo items also get AUTO_ADD set to "1" or "0" from the autoAddKey preference,
                // which counts as false when unset. The flag is therefore stored on every photo
                // before the new adapter is bound at the end.
                if (grabber.lentaPrefs.getBoolean(SettingsLenta.autoAddKey, false))
                    items.get(i).put(AttachmentKeys.AUTO_ADD, "1");
                else
                    items.get(i).put(AttachmentKeys.AUTO_ADD, "0");
            }

            // ширина видео берётся из высоты в пропорции 4:3
            if (layout.getId() == R.id.ll_postAttachVideo)
            {
                h = Integer.parseInt((String) items.get(i).get(AttachmentKeys.VIDEO_HEIGHT));
                // A video 720 high gets width 960, which also scales to 666 at height 500.
                w = h * 4 / 3;
            }

            if (layout.getId() == R.id.ll_postAttachDocPreviewPhoto)
            {
                // Only the first entry of the document's preview list is measured. setAttachments
                // puts a document in this section only when that list is non-empty, so get(0)
                // always has an element.
                HashMap<String, Object> item = ((ArrayList<HashMap<String, Object>>) items.get(i).get(AttachmentKeys.DOC_PREVIEW_PHOTO)).get(0);
                w = Integer.parseInt((String) item.get(AttachmentKeys.PREVIEW_WIDTH));
                h = Integer.parseInt((String) item.get(AttachmentKeys.PREVIEW_HEIGHT));
            }

            totalW += w * defaultHeight / h;
        }

        // определяем нужна ли нам пересборка раскладки

        double defH = defaultHeight;
        // Each pass lowers totalW by one pixel and then shrinks defH by (totalW-1)/totalW, using
        // the already decremented totalW. It stops once the total fits screenW or the next height
        // would not stay above 100dp. Trace: totalW 1062, screenW 1060 and defH 500 give totalW
        // 1061 with defH about 499.53, then totalW 1060 with defH about 499.06, and the loop ends.
        while (totalW > screenW)
        {
            double newDefH = defH * (totalW - 1) / totalW;
            if (newDefH > 100 * density) // высота не опускается ниже 100dp
            {
                totalW = totalW - 1;
                defH = defH * (totalW - 1) / totalW;
            }
            else
            {
                // At the floor, defH becomes 100dp truncated to int and totalW stays above
                // screenW. The section therefore falls through to left alignment at full width.
                defH = (int) (100 * density);
                break;
            }
        }

        // пересобираем раскладку

        for (int i = 0; i < items.size(); i++)
        {
            int w = 0, h = 0;

            if (layout.getId() == R.id.ll_postAttachPhoto)
            {
                w = Integer.parseInt((String) items.get(i).get(AttachmentKeys.PHOTO_WIDTH));
                h = Integer.parseInt((String) items.get(i).get(AttachmentKeys.PHOTO_HEIGHT));
            }

            // ширина видео берётся из высоты в пропорции 4:3
            if (layout.getId() == R.id.ll_postAttachVideo)
            {
                h = Integer.parseInt((String) items.get(i).get(AttachmentKeys.VIDEO_HEIGHT));
                w = h * 4 / 3;
            }

            if (layout.getId() == R.id.ll_postAttachDocPreviewPhoto)
            {
                HashMap<String, Object> item = ((ArrayList<HashMap<String, Object>>) items.get(i).get(AttachmentKeys.DOC_PREVIEW_PHOTO)).get(0);
                w = Integer.parseInt((String) item.get(AttachmentKeys.PREVIEW_WIDTH));
                h = Integer.parseInt((String) item.get(AttachmentKeys.PREVIEW_HEIGHT));
            }

            // Sizes are recomputed with the final defH and stored as strings, with the width
            // truncated. For example, 800x600 at defH 499.06 becomes 665 by 499.
            int curW = (int) (w * defH / h);
            int curH = (int) defH;

            items.get(i).put(AttachmentKeys.VIEW_WIDTH, String.valueOf(curW));
            items.get(i).put(AttachmentKeys.VIEW_HEIGHT, String.valueOf(curH));
        }

        // выставляем в нужное положение

        LinearLayout.LayoutParams params;

        // Only a total strictly below screenW centres the row, with the recycler exactly totalW
        // wide. An equal or larger total uses START gravity and MATCH_PARENT so the row can
        // scroll. In the trace above totalW ends at 1060, equal to screenW, so it takes the second
        // branch.
        if (totalW < screenW)
        {
            layout.setGravity(Gravity.CENTER);
            params = new LinearLayout.LayoutParams(totalW, (int) defH);
        }
        else
        {
            layout.setGravity(Gravity.START);
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) defH);
        }

        rv.setLayoutParams(params);

        // обновляем данные

        if (layout.getId() == R.id.ll_postAttachPhoto)
            rv.setAdapter(new PhotoAttachAdapter(grabber, items));

        // Each matching section gets a new adapter built over items. The list passed in may not be
        // the one its current adapter was created with, since setAttachments replaces the photo
        // and video lists.
        if (layout.getId() == R.id.ll_postAttachVideo)
            rv.setAdapter(new VideoAttachAdapter(grabber, items));

        if (layout.getId() == R.id.ll_postAttachDocPreviewPhoto)
            rv.setAdapter(new DocPreviewAttachAdapter(grabber, items));
    }


    /**
     * Maps the key's literal text to an index, then hides that section and drops its content.
     * Recycler sections get an adapter over a new empty list, so the caller's item list is not
     * modified. Plain sections have all child views removed. "doc" hides both document sections,
     * and a key matching no case does nothing.
     */
    private void hideSection(String sectionKey)
    {
        int index;

        switch (sectionKey)
        {
            case "photo":
                index = 0;
                break;
            case "video":
                index = 1;
                break;
            case "docPreviewPhoto":
                index = 2;
                break;
            case "docNotPreview":
                index = 3;
                break;
            case "doc":
                index = 4;
                break;
            case "audio":
                index = 5;
                break;
            case "link":
                index = 6;
                break;
            case "poll":
                index = 7;
                break;
            default:
                index = -1;
                break;
        }

        switch (index)
        {
            case 0: photoLayout.setVisibility(GONE); photoRecycler.setAdapter(new PhotoAttachAdapter(grabber, new ArrayList<HashMap<String, Object>>())); break;
            case 1: videoLayout.setVisibility(GONE); videoRecycler.setAdapter(new VideoAttachAdapter(grabber, new ArrayList<HashMap<String, Object>>())); break;
            case 2: docPreviewLayout.setVisibility(GONE); docPreviewRecycler.setAdapter(new DocPreviewAttachAdapter(grabber, new ArrayList<HashMap<String, Object>>())); break;
            case 3: docNotPreviewLayout.setVisibility(GONE); docNotPreviewLayout.removeAllViews(); break;
            case 4:
            {
                docPreviewLayout.setVisibility(GONE);
                docNotPreviewLayout.setVisibility(GONE);
                docPreviewRecycler.setAdapter(new DocPreviewAttachAdapter(grabber, new ArrayList<HashMap<String, Object>>()));
                docNotPreviewLayout.removeAllViews();
                break;
            }
            case 5: audioLayout.setVisibility(GONE); audioLayout.removeAllViews(); break;
            case 6: linkLayout.setVisibility(GONE); linkLayout.removeAllViews(); break;
            case 7: pollLayout.setVisibility(GONE); pollLayout.removeAllViews(); break;
            default:
                break;
        }
    }

    /**
     * Resizes the three recycler sections from the lists last stored in the fields, reading the
     * screen width again. The audio, no-preview document, link and poll sections are left
     * unchanged.
     */
    @Override
    public void onConfigurationUpdated()
    {
        layoutSection(photoLayout, photoRecycler, photoItems);
        layoutSection(videoLayout, videoRecycler, videoItems);
        layoutSection(docPreviewLayout, docPreviewRecycler, docPreviewItems);
    }

    /**
     * Показывает разделы вложений, в которых есть элементы, остальные скрывает
     */
    public void setAttachments(HashMap<String, ArrayList<HashMap<String, Object>>> attachments)
    {
        // Each list read below is used with isEmpty or size, so a non-empty map must hold a list
        // under the photo, video, audio, doc, link and poll keys. An empty map takes the else
        // branch instead.
        if (!attachments.isEmpty())
        {
            photoItems = attachments.get(AttachmentKeys.PHOTO);
            if (!photoItems.isEmpty())
            {
                photoLayout.setVisibility(VISIBLE);
                layoutSection(photoLayout, photoRecycler, photoItems);
            }
            else
                hideSection(AttachmentKeys.PHOTO);

            videoItems = attachments.get(AttachmentKeys.VIDEO);
            if (!videoItems.isEmpty())
            {
                videoLayout.setVisibility(VISIBLE);
                layoutSection(videoLayout, videoRecycler, videoItems);
            }
            else
                hideSection(AttachmentKeys.VIDEO);

            audioItems = attachments.get(AttachmentKeys.AUDIO);
            if (!audioItems.isEmpty())
            {
                audioLayout.setVisibility(VISIBLE);
                // The audio, no-preview document, link and poll adapters receive their
                // LinearLayout directly. No reference to any of these adapter instances is kept.
                new AudioAttachAdapter(grabber, audioLayout, audioItems);
            }
            else
                hideSection(AttachmentKeys.AUDIO);

            docItems = attachments.get(AttachmentKeys.DOC);
            if (!docItems.isEmpty())
            {
                // раскидать документы на показываемые с превью и без него
                docPreviewItems.clear();
                // Both document lists are cleared in place rather than replaced. The fields keep
                // pointing at the refilled lists, which onConfigurationUpdated later resizes.
                docNotPreviewItems.clear();

                // A document goes to the preview list only when its DOC_PREVIEW_PHOTO list has at
                // least one entry; every other document goes to the no-preview list.
                for (int i = 0; i < docItems.size(); i++)
                {
                    HashMap<String, Object> docItem = docItems.get(i);
                    ArrayList<HashMap<String, Object>> photoSizes = (ArrayList<HashMap<String, Object>>) docItem.get(AttachmentKeys.DOC_PREVIEW_PHOTO);
                    if (photoSizes.size() > 0)
                        docPreviewItems.add(docItem);
                    else
                        docNotPreviewItems.add(docItem);
                }

                if (docPreviewItems.size() > 0)
                {
                    docPreviewLayout.setVisibility(VISIBLE);
                    layoutSection(docPreviewLayout, docPreviewRecycler, docPreviewItems);
                }
                else
                    hideSection(AttachmentKeys.DOC_PREVIEW_PHOTO);

                if (docNotPreviewItems.size() > 0)
                {
                    docNotPreviewLayout.setVisibility(VISIBLE);
                    new DocAttachAdapter(grabber, docNotPreviewLayout, docNotPreviewItems);
                }
                else
                    hideSection(AttachmentKeys.DOC_NOT_PREVIEW);
            }
            else
                hideSection(AttachmentKeys.DOC);

            linkItems = attachments.get(AttachmentKeys.LINK);
            if (!linkItems.isEmpty())
            {
                linkLayout.setVisibility(VISIBLE);
                new LinkAttachAdapter(grabber, linkLayout, linkItems);
            }
            else
                hideSection(AttachmentKeys.LINK);

            pollItems = attachments.get(AttachmentKeys.POLL);
            if (!pollItems.isEmpty())
            {
                pollLayout.setVisibility(VISIBLE);
                new PollAttachAdapter(grabber, pollLayout, pollItems);
                // This early return is the only way the poll section stays visible. Every other
                // path, including an empty map, reaches hideSection for polls below.
                return;
            }
        }
        else
        {
            hideSection(AttachmentKeys.PHOTO);
            hideSection(AttachmentKeys.VIDEO);
            hideSection(AttachmentKeys.DOC_PREVIEW_PHOTO);
            hideSection(AttachmentKeys.DOC_NOT_PREVIEW);
            hideSection(AttachmentKeys.DOC);
            hideSection(AttachmentKeys.AUDIO);
            hideSection(AttachmentKeys.LINK);
        }

        // Reached when the map is empty or its poll list is empty, so polls are hidden in both
        // cases.
        hideSection(AttachmentKeys.POLL);
    }
}
