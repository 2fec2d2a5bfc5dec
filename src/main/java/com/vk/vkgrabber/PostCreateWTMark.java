/*
 * Lets the user lay a watermark image over photos passed in through the intent, preview the result
 * and write it into the photo file. onStart shows the current photo, fills the mark list from the
 * watermark directory and shows a bundled asset mark. setWatermark loads a chosen file mark and
 * records its path. updateLayout reads four seek bars and a gravity radio group to size and place
 * the mark over a preview 150dp high, and the Apply click repeats the same arithmetic on the
 * full-size bitmap before overwriting the photo. Every photo change goes through showPreview,
 * which resets the controls and clears the chosen mark.
 */
package com.vk.vkgrabber;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.vk.api.ErrorLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class PostCreateWTMark extends Activity implements View.OnClickListener
{
    /**
     * Used both to read the incoming photo list from the intent and to return the updated list as
     * the result extra.
     */
    public static String PHOTO_DATA_KEY="photoData";

    private float density;
    /**
     * File paths of the photos, cast to String on read; index selects the one being shown and
     * edited.
     */
    private ArrayList photos;
    /**
     * Rows of the mark list, each a map with markName and markSize; the same list object is handed
     * to WtMarkAdapter, so it is cleared and refilled in place.
     */
    private ArrayList marks;
    private int index;
    /**
     * An empty string means no mark was picked through setWatermark, and Apply then only shows an
     * error toast.
     */
    private String markPath;

    private ImageView preview;
    ImageView watermark;

    TextView sizeLabel;
    TextView alphaLabel;
    TextView marginLeftRightLabel;
    TextView marginTopBottomLabel;
    private SeekBar sizeSeek;
    private SeekBar alphaSeek;
    private SeekBar marginLeftRightSeek;
    private SeekBar marginTopBottomSeek;
    private RadioGroup gravityGroup;

    private RecyclerView markList;

    private SeekBar.OnSeekBarChangeListener seekListener;
    private RadioGroup.OnCheckedChangeListener gravityListener;

    /**
     * The listeners are built here, before onCreate has found any views, and only receive this
     * activity.
     */
    public PostCreateWTMark()
    {
        photos=new ArrayList();
        marks=new ArrayList();

        index=0;
        markPath="";

        seekListener=new WtMarkSeekListener(this);
        gravityListener=new WtMarkRadioListener(this);
    }

    /**
     * Restores the defaults: progress 29 and 69 become 30% size and 70% opacity once updateLayout
     * adds 1. It also clears markPath, so a mark must be picked again before Apply.
     */
    private void reset()
    {
        markPath="";
        watermark.setImageDrawable(null);

        sizeSeek.setProgress(29);
        alphaSeek.setProgress(69);
        marginLeftRightSeek.setProgress(0);
        marginTopBottomSeek.setProgress(0);

        ((RadioButton)findViewById(R.id.rb_postCreateWtMarkGravityEndBottom)).setChecked(true);
    }

    /**
     * Places the mark ImageView inside the preview's FrameLayout. For example, a 400x300 preview
     * with default size 30 gives a height of 300*30/175 = 51; a 200x100 mark then gets a width of
     * 102, which is under the 300 cap.
     */
    final void updateLayout()
    {
        int radioId;
        int gravity;
        int sizePer;
        int opacity;

        int leftRightMargin;
        int topBottomMargin;

        int newWidth;
        int newHeight;

        int previewWidth;
        int previewHeight;

        int markWidth;
        int markHeight;

        int left;
        int right;
        int top;
        int bottom;

        // Adding 1 means progress 0 still yields 1, so size, opacity and margins never drop to
        // zero.
        sizePer=sizeSeek.getProgress()+1;
        opacity=alphaSeek.getProgress()+1;

        leftRightMargin=marginLeftRightSeek.getProgress()+1;
        topBottomMargin=marginTopBottomSeek.getProgress()+1;

        radioId=gravityGroup.getCheckedRadioButtonId();

        // Stays 0 when no radio button is checked, which zeroes all four margins below.
        gravity=0;
        switch(radioId)
        {
            case R.id.rb_postCreateWtMarkGravityCenter:
                gravity= Gravity.CENTER;
            break;
            case R.id.rb_postCreateWtMarkGravityStartTop:
                gravity=Gravity.START|Gravity.TOP;
            break;
            case R.id.rb_postCreateWtMarkGravityStartBottom:
                gravity=Gravity.START|Gravity.BOTTOM;
            break;
            case R.id.rb_postCreateWtMarkGravityEndTop:
                gravity=Gravity.END|Gravity.TOP;
            break;
            case R.id.rb_postCreateWtMarkGravityEndBottom:
                gravity=Gravity.END|Gravity.BOTTOM;
            break;
        }

        // These are the pixel sizes that showPreview set, not measured sizes.
        previewWidth=preview.getLayoutParams().width;
        previewHeight=preview.getLayoutParams().height;

        markWidth=watermark.getDrawable().getIntrinsicWidth();
        markHeight=watermark.getDrawable().getIntrinsicHeight();
        // Replacing a zero height with -1 keeps the division below from dividing by zero.
        if(markHeight==0)
            markHeight=-1;
        else
        {
            markHeight=watermark.getDrawable().getIntrinsicHeight();
        }

        newHeight=(int)(previewHeight*sizePer/175.);
        newWidth=newHeight*markWidth/markHeight;
        // The width is capped at three quarters of the preview, and the height is then derived
        // from the mark's aspect ratio again; e.g. a cap of 300 with a 200x100 mark gives a height
        // of 150.
        if(newWidth>(int)(previewWidth*0.75))
            newWidth=(int)(previewWidth*0.75);
        if(newWidth==(int)(previewWidth*0.75))
            newHeight=newWidth*markHeight/markWidth;

        // Each margin is a share of a quarter of the side: at margin progress 0 with a 400-wide
        // preview, 400*0.25*1/100 = 1 pixel.
        left=right=(int)(previewWidth*0.25*leftRightMargin/100.);
        top=bottom=(int)(previewHeight*0.25*topBottomMargin/100.);

        // Margins only apply on the sides the mark is anchored to
        if(gravity!=(Gravity.START|Gravity.BOTTOM)&&gravity!=(Gravity.START|Gravity.TOP))
            left=0;
        if(gravity!=(Gravity.START|Gravity.TOP)&&gravity!=(Gravity.END|Gravity.TOP))
            top=0;
        if(gravity!=(Gravity.END|Gravity.TOP)&&gravity!=(Gravity.END|Gravity.BOTTOM))
            right=0;
        if(gravity!=(Gravity.START|Gravity.BOTTOM)&&gravity!=(Gravity.END|Gravity.BOTTOM))
            bottom=0;

        FrameLayout.LayoutParams params;

        params=new FrameLayout.LayoutParams(newWidth,newHeight);
        params.gravity=gravity;
        params.setMargins(left,top,right,bottom);

        watermark.setLayoutParams(params);
        // Opacity 1..101 maps to alpha 0.01..1.01.
        watermark.setAlpha((float)opacity/100);
    }

    /**
     * Decodes the photo, sizes the preview to 150dp high with matching width, then calls reset, so
     * every photo change drops the chosen mark and the slider values.
     */
    private void showPreview(String path)
    {
        FrameLayout.LayoutParams params;
        String workPath;
        InputStream bitmapStream;
        BufferedInputStream bitmapBuff;

        int newWidth;
        int newHeight;

        workPath="";

        try
        {
            bitmapStream=new FileInputStream(path);
            bitmapBuff=new BufferedInputStream(bitmapStream);
            preview.setImageBitmap(BitmapFactory.decodeStream(bitmapBuff));

            // For example, density 2 and a 4000x3000 photo give 300 high and 300*4000/3000 = 400
            // wide.
            newHeight=(int)(150*density);
            newWidth=newHeight*preview.getDrawable().getIntrinsicWidth()
                    /preview.getDrawable().getIntrinsicHeight();

            params=new FrameLayout.LayoutParams(newWidth,newHeight);
            preview.setLayoutParams(params);
            reset();
        }
        catch (IOException e)
        {
            ErrorLogger.logError(ErrorLogger.tagAwtm,e.toString(),workPath);
        }
    }
    /**
     * Called with a mark file path; the path is stored before decoding, and updateLayout runs only
     * when decoding succeeds.
     */
    public final void setWatermark(String path)
    {
        InputStream bitmapStream;
        BufferedInputStream bitmapBuff;
        String workPath;

        workPath="";

        try
        {
            markPath=path;
            bitmapStream=new FileInputStream(path);
            bitmapBuff=new BufferedInputStream(bitmapStream);

            Bitmap mark=BitmapFactory.decodeStream(bitmapBuff);
            // A file that BitmapFactory cannot decode returns null, so it is turned into an
            // IOException and logged like a missing file.
            if(mark==null) throw new IOException(path);
            watermark.setImageBitmap(mark);
            updateLayout();
        }
        catch (IOException e)
        {
            ErrorLogger.logError(ErrorLogger.tagAwtm,e.toString(),workPath);
        }
    }

    @Override
    public void onClick(View v)
    {
        // The arrows move index within the bounds of photos; Apply renders the mark into the
        // current photo file.
        switch(v.getId())
        {
            case R.id.iv_postCreateWTMarkLeft:
                // At the first photo the left arrow does nothing, and showPreview is not called.
                if(index>0)
                {
                    index--;
                    showPreview((String)photos.get(index));
                }
            break;
            case R.id.iv_postCreateWTMarkRight:
                if(index<photos.size()-1)
                {
                    index++;
                    showPreview((String)photos.get(index));
                }
            break;
            case R.id.tv_postCreateWTMarkApply:
                // Only when this check passes is the mark applied; otherwise NeedProDialog is
                // shown with the collection key.
                if(android.support.a.a.a.hasSession())
                {
                    if(!markPath.isEmpty())
                    {
                        String srcPath;
                        String wtMarkPath;

                        int sizePer;
                        int opacity;

                        int leftRightMargin;
                        int topBottomMargin;

                        int newWidth;
                        int newHeight;

                        int srcWidth;
                        int srcHeight;

                        int posX;
                        int posY;

                        int left;
                        int top;
                        int right;
                        int bottom;

                        Bitmap dstBitmap;

                        Bitmap src;
                        Bitmap wtMark;

                        InputStream bitmapStream;
                        BufferedInputStream bitmapBuff;
                        BitmapDrawable srcDraw;
                        BitmapDrawable wtMarkDraw;

                        Canvas canvas;
                        OutputStream redefineStream;

                        srcPath=(String)photos.get(index);
                        wtMarkPath=markPath;

                        // Same mapping as updateLayout, so the saved image matches the preview in
                        // proportion.
                        sizePer=sizeSeek.getProgress()+1;
                        opacity=alphaSeek.getProgress()+1;

                        leftRightMargin=marginLeftRightSeek.getProgress()+1;
                        topBottomMargin=marginTopBottomSeek.getProgress()+1;

                        try
                        {
                            bitmapStream=new FileInputStream(srcPath);
                            bitmapBuff=new BufferedInputStream(bitmapStream);
                            src=BitmapFactory.decodeStream(bitmapBuff);

                            bitmapStream=new FileInputStream(wtMarkPath);
                            bitmapBuff=new BufferedInputStream(bitmapStream);
                            wtMark=BitmapFactory.decodeStream(bitmapBuff);
                            if(wtMark==null) throw new IOException(wtMarkPath);

                            srcWidth=src.getWidth();
                            srcHeight=src.getHeight();

                            // Example: a 4000x3000 photo at size 30 gives a height of 3000*30/175
                            // = 514; a 200x100 mark then gets a width of 1028, well under the 3000
                            // cap.
                            newHeight=(int)(srcHeight*sizePer/175.);
                            newWidth=(newHeight)*wtMark.getWidth()/wtMark.getHeight();

                            if(newWidth>(int)(srcWidth*0.75))
                                newWidth=(int)(srcWidth*0.75);
                            if(newWidth==(int)(srcWidth*0.75))
                                newHeight=newWidth*wtMark.getHeight()/wtMark.getWidth();

                            // With margin progress 0 this gives 10 pixels horizontally and 7
                            // vertically for that photo.
                            left=right=(int)(srcWidth*0.25*leftRightMargin/100.);
                            top=bottom=(int)(srcHeight*0.25*topBottomMargin/100.);

                            // The end positions subtract left and top, which equal right and
                            // bottom here. For EndBottom in the example: posX = 4000-1028-10 =
                            // 2962 and posY = 3000-514-7 = 2479. Center ignores the margins, and
                            // when nothing is checked the mark goes to 0,0.
                            switch(gravityGroup.getCheckedRadioButtonId())
                            {
                                case R.id.rb_postCreateWtMarkGravityEndBottom:
                                    posX=srcWidth-newWidth-left;
                                    posY=srcHeight-newHeight-top;
                                break;
                                case R.id.rb_postCreateWtMarkGravityEndTop:
                                    posX=srcWidth-newWidth-left;
                                    posY=0+top;
                                break;
                                case R.id.rb_postCreateWtMarkGravityStartBottom:
                                    posX=0+left;
                                    posY=srcHeight-newHeight-top;
                                break;
                                case R.id.rb_postCreateWtMarkGravityStartTop:
                                    posX=0+left;
                                    posY=0+top;
                                break;
                                case R.id.rb_postCreateWtMarkGravityCenter:
                                    posX=srcWidth/2-newWidth/2;
                                    posY=srcHeight/2-newHeight/2;
                                break;

                                default:
                                    posX=0;
                                    posY=0;
                                break;
                            }
                            // A new ARGB bitmap the size of the source; the photo is drawn first,
                            // then the mark over it within the computed bounds.
                            dstBitmap=Bitmap.createBitmap(srcWidth,srcHeight,Bitmap.Config.ARGB_8888);

                            canvas=new Canvas(dstBitmap);

                            srcDraw=new BitmapDrawable(getResources(),src);
                            wtMarkDraw=new BitmapDrawable(getResources(),wtMark);

                            srcDraw.setBounds(0,0,srcWidth,srcHeight);
                            wtMarkDraw.setBounds(posX,posY,posX+newWidth,posY+newHeight);
                            // Opacity 70 becomes 255*70/100 = 178 of 255.
                            wtMarkDraw.setAlpha(255*opacity/100);

                            srcDraw.draw(canvas);
                            wtMarkDraw.draw(canvas);

                            // The watermarked image replaces the original photo file
                            redefineStream=new FileOutputStream(new File(srcPath));
                            // The output is always JPEG at quality 75, whatever format the source
                            // had.
                            dstBitmap.compress(Bitmap.CompressFormat.JPEG,75,redefineStream);

                            redefineStream.flush();
                            redefineStream.close();
                        }
                        catch (IOException e)
                        {
                            ErrorLogger.logError(ErrorLogger.tagAwtm,e.toString(),srcPath);
                            // Leaves the switch, so after a failure no preview refresh, result or
                            // success toast happens.
                            break;
                        }

                        // Shows the rewritten file again, which also resets the controls, and
                        // returns the photo list so the caller sees that the files changed.
                        showPreview((String) photos.get(index));
                        setResult(RESULT_OK,new Intent().putExtra(PHOTO_DATA_KEY,photos));
                        Toast.makeText(this,R.string.postCreateWtMarkApply,Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Toast.makeText(this,R.string.postCreateWtMarkErr,Toast.LENGTH_SHORT).show();
                    }
                }
                else
                    NeedProDialog.show(this, "needProWtMarkCollection");
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.post_create_wt_mark);

        density=getResources().getDisplayMetrics().density;

        // The list must be in the intent; onStart reads from it right away.
        photos=(ArrayList)getIntent().getSerializableExtra(PHOTO_DATA_KEY);

        preview=(ImageView)findViewById(R.id.iv_postCreateWTMark);
        watermark=(ImageView)findViewById(R.id.iv_createPostWMPattern);

        sizeLabel=(TextView)findViewById(R.id.tv_postCreateWtMarkSize);
        alphaLabel=(TextView)findViewById(R.id.tv_postCreateWtMarkAlpha);
        marginLeftRightLabel=(TextView)findViewById(R.id.tv_postCreateWtMarkMarginLeftRight);
        marginTopBottomLabel=(TextView)findViewById(R.id.tv_postCreateWtMarkMarginTopBottom);
        sizeSeek=(SeekBar)findViewById(R.id.sb_postCreateWtMarkSize);
        alphaSeek=(SeekBar)findViewById(R.id.sb_postCreateWtMarkAlpha);
        marginLeftRightSeek=(SeekBar)findViewById(R.id.sb_postCreateWtMarkMarginLeftRight);
        marginTopBottomSeek=(SeekBar)findViewById(R.id.sb_postCreateWtMarkMarginTopBottom);
        gravityGroup=(RadioGroup)findViewById(R.id.rg_postCreateWtMarkGravity);

        markList=(RecyclerView)findViewById(R.id.rv_postCreateWtMark);
        markList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter shares the marks list, so the refill in onStart only needs
        // notifyDataSetChanged.
        markList.setAdapter(new WtMarkAdapter(this, marks));

        sizeSeek.setOnSeekBarChangeListener(seekListener);
        alphaSeek.setOnSeekBarChangeListener(seekListener);
        marginLeftRightSeek.setOnSeekBarChangeListener(seekListener);
        marginTopBottomSeek.setOnSeekBarChangeListener(seekListener);
        gravityGroup.setOnCheckedChangeListener(gravityListener);

        findViewById(R.id.iv_postCreateWTMarkLeft).setOnClickListener(this);
        findViewById(R.id.iv_postCreateWTMarkRight).setOnClickListener(this);
        findViewById(R.id.tv_postCreateWTMarkApply).setOnClickListener(this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        File dir;
        String workPath;
        InputStream assetsStream;
        Drawable wmImage;

        HashMap row;

        row=null;
        workPath="";

        // Runs first, and its reset clears the mark, so the asset mark set below is what is
        // displayed.
        showPreview((String) photos.get(index));

        dir =new File(VKGrabber.appDirPath+VKGrabber.watermarkDir);
        // list returns null when the directory does not exist; the loop then adds nothing and the
        // not-found toast appears.
        String[] list=dir.list();

        marks.clear();
        markList.getAdapter().notifyDataSetChanged();

        for(int i=0;list!=null&&i<list.length;i++)
        {
            // The name must match the whole pattern, so case matters: "a.PNG" is skipped. The i<25
            // test counts every directory entry, not only matching ones, so entries from the 26th
            // on are never listed.
            if((list[i].matches(".+\\.jpg")||list[i].matches(".+\\.jpeg")||list[i].matches(".+\\.png"))&&i<25)
            {
                row=new HashMap();
                row.put("markName",list[i]);
                // Whole kilobytes by integer division: a 1500-byte file shows as 1.
                row.put("markSize", String.valueOf(new File(VKGrabber.appDirPath+VKGrabber.watermarkDir+list[i]).length()/1024));
                marks.add(row);
            }
        }
        if(marks.size()>0)
        {
            markList.getAdapter().notifyDataSetChanged();
        }
        else
            Toast.makeText(this,R.string.postCreateWtMarkNotFound,Toast.LENGTH_LONG).show();

        try
        {
            // The bundled mark is only displayed; markPath stays empty, so Apply still needs a
            // mark picked from the list.
            assetsStream=getAssets().open("wt_mark/vk_post_mark.png");
            wmImage=Drawable.createFromStream(assetsStream,null);

            watermark.setImageDrawable(wmImage);

            assetsStream.close();

            updateLayout();
        }
        catch (IOException e)
        {
            ErrorLogger.logError(ErrorLogger.tagAwtm,e.toString(),workPath);
        }
    }
}
