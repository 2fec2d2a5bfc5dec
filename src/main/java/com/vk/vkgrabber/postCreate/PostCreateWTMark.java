/*
 * Lets the user place a watermark image over each photo in a list passed in the intent, preview
 * it, and then draw it permanently into the photo file. onCreate binds the views and listeners.
 * onStart shows the current photo, fills the mark list from the watermark folder and previews a
 * bundled default mark. The seek bars and the gravity group drive updateMarkLayout, which
 * positions the preview overlay. Apply repeats the same size and margin formulas against the
 * full-resolution bitmap, so the two calculations must be changed together. photoIndex and
 * selectedMarkPath are the state shared across these steps.
 */
package com.vk.vkgrabber.postCreate;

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

import com.vk.log.ErrorLogger;
import com.vk.vkgrabber.R;
import com.vk.vkgrabber.adapter.MarkAdapter;
import com.vk.vkgrabber.dialog.ProFeatureDialog;
import com.vk.vkgrabber.grabber.GeneralClass;
import com.vk.vkgrabber.grabber.VKGrabber;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class PostCreateWTMark extends Activity implements View.OnClickListener {
    
    private ImageView photoView, markView;
    private TextView sizeLabel, alphaLabel, horizontalMarginLabel, verticalMarginLabel;
    private SeekBar sizeSeekBar, alphaSeekBar, horizontalMarginSeekBar, verticalMarginSeekBar;
    private RadioGroup gravityGroup;
    private RecyclerView markList;
    /**
     * Screen density, used by loadPhoto to turn the 150dp preview height into pixels.
     */
    private float density;
    /**
     * Replaced in onCreate by the list from the intent extra; the same list is sent back as the
     * result after a mark is applied.
     */
    private ArrayList<String> photoPaths = new ArrayList<String>();
    /**
     * One map per watermark file, with keys "markName" and "markSize" (in KiB). MarkAdapter holds
     * this same list, so later additions show up after notifyDataSetChanged.
     */
    private ArrayList<HashMap<String, String>> markItems = new ArrayList<HashMap<String, String>>();
    private int photoIndex = 0;
    /**
     * An empty string means no mark file has been chosen through setMark, and Apply refuses to
     * run. The default asset preview never sets this field.
     */
    private String selectedMarkPath = "";
    
    /**
     * Intent extra key, used both for the incoming photo path list and for the result returned to
     * the caller.
     */
    public static String photoDataExtra = "photoData";
    
    public GeneralClass app;
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.post_create_wt_mark);
        
        app = (GeneralClass) getApplication();
        
        density = getResources().getDisplayMetrics().density;
        
        // The caller must supply a non-empty list here, because onStart reads element photoIndex,
        // which starts at 0.
        photoPaths = (ArrayList<String>) getIntent().getSerializableExtra(photoDataExtra);
        
        photoView = (ImageView) findViewById(R.id.iv_postCreateWTMark);
        markView = (ImageView) findViewById(R.id.iv_createPostWMPattern);
        
        sizeLabel = (TextView) findViewById(R.id.tv_postCreateWtMarkSize);
        alphaLabel = (TextView) findViewById(R.id.tv_postCreateWtMarkAlpha);
        horizontalMarginLabel = (TextView) findViewById(R.id.tv_postCreateWtMarkMarginLeftRight);
        verticalMarginLabel = (TextView) findViewById(R.id.tv_postCreateWtMarkMarginTopBottom);
        
        sizeSeekBar = (SeekBar) findViewById(R.id.sb_postCreateWtMarkSize);
        alphaSeekBar = (SeekBar) findViewById(R.id.sb_postCreateWtMarkAlpha);
        horizontalMarginSeekBar = (SeekBar) findViewById(R.id.sb_postCreateWtMarkMarginLeftRight);
        verticalMarginSeekBar = (SeekBar) findViewById(R.id.sb_postCreateWtMarkMarginTopBottom);
        
        gravityGroup = (RadioGroup) findViewById(R.id.rg_postCreateWtMarkGravity);
        
        markList = (RecyclerView) findViewById(R.id.rv_postCreateWtMark);
        // The adapter is handed the still-empty markItems list; loadMarkFiles fills it in onStart.
        markList.setLayoutManager(new LinearLayoutManager(this));
        markList.setAdapter(new MarkAdapter(this, markItems));
        
        sizeSeekBar.setOnSeekBarChangeListener(seekBarListener);
        alphaSeekBar.setOnSeekBarChangeListener(seekBarListener);
        horizontalMarginSeekBar.setOnSeekBarChangeListener(seekBarListener);
        verticalMarginSeekBar.setOnSeekBarChangeListener(seekBarListener);
        
        gravityGroup.setOnCheckedChangeListener(gravityListener);
        
        findViewById(R.id.iv_postCreateWTMarkLeft).setOnClickListener(this);
        findViewById(R.id.iv_postCreateWTMarkRight).setOnClickListener(this);
        findViewById(R.id.tv_postCreateWTMarkApply).setOnClickListener(this);
    }
    
    
    @Override
    protected void onStart() {
        super.onStart();
        
        // Order matters. loadPhoto calls resetControls, which clears the mark drawable, so the
        // default mark must be loaded afterwards. It also sets the photo's layout params, which
        // updateMarkLayout reads.
        loadPhoto(photoPaths.get(photoIndex));
        loadMarkFiles();
        loadDefaultMark();
    }
    
    
    /**
     * Загрузка дефолтного маркера
     */
    private void loadDefaultMark() {
        try {
            // Reads the bundled default watermark from assets for preview only; selectedMarkPath
            // stays empty.
            InputStream markStream = getAssets().open("wt_mark/vk_post_mark.png");
            Drawable dMark = Drawable.createFromStream(markStream, null);
            markView.setImageDrawable(dMark);
            
            markStream.close();
            
            // Sizes and positions the freshly set drawable against the photo preview's current
            // dimensions.
            updateMarkLayout();
            
        } catch (IOException e) {
            ErrorLogger.log(ErrorLogger.ERROR, e.toString(), "");
        }
    }
    
    
    /**
     * Добавление маркера к фотографии
     */
    private void applyMark(String fileName, String markName) {
        // Seek bar progress is shifted to start at 1, so a progress of 0 still gives a size, alpha
        // or margin of 1. This matches the values shown on the labels.
        int size = sizeSeekBar.getProgress() + 1;
        int alpha = alphaSeekBar.getProgress() + 1;
        int marginHorizontal = horizontalMarginSeekBar.getProgress() + 1;
        int marginVertical = verticalMarginSeekBar.getProgress() + 1;
        
        int markWidth, markHeight;
        int left, top;
        
        Bitmap bMark, bCloned, bResult;
        BitmapDrawable dBitmap, dMark;
        OutputStream out;
        
        try {
        	
        	bCloned = BitmapFactory.decodeStream(new BufferedInputStream(new FileInputStream(fileName)));
            bMark = BitmapFactory.decodeStream(new BufferedInputStream(new FileInputStream(markName)));
            // Returns without writing anything if the mark file cannot be decoded. IO failures
            // below are caught and ignored, so the caller gets no signal in either case.
            if (bMark == null) {
                return;
            }
            
            int pWidth = bCloned.getWidth();
            int pHeight = bCloned.getHeight();
            
            // Mark height is size/175 of the photo height, and width keeps the mark's aspect
            // ratio. Example: a 1000x800 photo, size 30 and a 200x100 mark give height 24000/175 =
            // 137 and width 137*200/100 = 274.
            markHeight = (int) ((double) (pHeight * size) / 175);
            markWidth = markHeight * bMark.getWidth() / bMark.getHeight();
            
            // Caps the mark width at 75% of the photo width. When the cap applies, the height is
            // recomputed from the aspect ratio. Example: with width 1000 the cap is 750, and a 2:1
            // mark would become 750x375.
            int sizeLimit = (int) (0.75 * (double) pWidth);
            markWidth = (markWidth > sizeLimit ? sizeLimit : markWidth);
            markHeight = (markWidth == sizeLimit ? markWidth * bMark.getHeight() / bMark.getWidth() : markHeight);
            
            // Margins are a percentage of a quarter of the photo size. Example: margin 1 on a
            // 1000px-wide photo gives 0.25*1000*1/100 = 2.5, truncated to 2px.
            int mLeftShift = (int) (((0.25 * (double) pWidth) * (double) marginHorizontal) / 100);
            int mTopShift = (int) (((0.25 * (double) pHeight) * (double) marginVertical) / 100);
            
            // Converts the checked gravity into a top-left corner on the full-size photo. Margins
            // push the mark inward from the anchored edges. Center ignores margins, and an unknown
            // selection places the mark at 0,0.
            switch (gravityGroup.getCheckedRadioButtonId()) {
                case R.id.rb_postCreateWtMarkGravityStartTop:
                    left = 0 + mLeftShift;
                    top = 0 + mTopShift;
                break;
                
                case R.id.rb_postCreateWtMarkGravityStartBottom:
                    left = 0 + mLeftShift;
                    top = pHeight - markHeight - mTopShift;
                break;
                
                case R.id.rb_postCreateWtMarkGravityEndTop:
                    left = pWidth - markWidth - mLeftShift;
                    top = 0 + mTopShift;
                break;
                
                case R.id.rb_postCreateWtMarkGravityEndBottom:
                    left = pWidth - markWidth - mLeftShift;
                    top = pHeight - markHeight - mTopShift;
                break;
                
                case R.id.rb_postCreateWtMarkGravityCenter:
                    left = pWidth / 2 - markWidth / 2;
                    top = pHeight / 2 - markHeight / 2;
                break;
                
                default:
                    left = 0;
                    top = 0;
                break;
            }
            
            // Draws onto a new ARGB_8888 bitmap of the photo's size: the photo first, then the
            // mark on top.
            bResult = Bitmap.createBitmap(pWidth, pHeight, Bitmap.Config.ARGB_8888);
            
            Canvas canvas = new Canvas(bResult);
            
            dBitmap = new BitmapDrawable(getResources(), bCloned);
            dMark = new BitmapDrawable(getResources(), bMark);
            
            dBitmap.setBounds(0, 0, pWidth, pHeight);
            dMark.setBounds(left, top, left + markWidth, top + markHeight);
            
            // Maps the 1–100 alpha to 0–255; for example, 70 gives 255*70/100 = 178.
            dMark.setAlpha(255 * alpha / 100);
            
            dBitmap.draw(canvas);
            dMark.draw(canvas);
            
            // Overwrites the original photo path with JPEG data at quality 75, whatever format the
            // file had before.
            out = new FileOutputStream(new File(fileName));
            bResult.compress(Bitmap.CompressFormat.JPEG, 75, out);
            out.flush();
            out.close();
            
        } catch (IOException e) {
        }
    }
    
    
    /**
     * Сканирование папки с водяными знаками
     */
    private void loadMarkFiles() {
        // Lists the watermark folder; list() gives null if the folder is missing or unreadable,
        // which the loop condition handles.
        String[] markFiles = new File(VKGrabber.storageRoot + VKGrabber.watermarkDirSuffix).list();
        HashMap<String, String> mapFile;
        long size;
        
        // At most the first 25 directory entries are examined, counting files of every type, so
        // fewer than 25 marks may be listed.
        for (int i = 0; markFiles != null && i < markFiles.length && i < 25; i++) {
            // Keeps only names ending in .jpg, .jpeg or .png. matches() must cover the whole name,
            // and the test is case-sensitive, so ".PNG" is skipped.
            if (markFiles[i].matches(".+\\.jpg") || markFiles[i].matches(".+\\.jpeg") || markFiles[i].matches(".+\\.png")) {
                mapFile = new HashMap<String, String>();
                mapFile.put("markName", markFiles[i]);
                // The file length is converted to whole KiB by integer division, so files under
                // 1024 bytes show as 0.
                size = new File(VKGrabber.storageRoot + VKGrabber.watermarkDirSuffix + markFiles[i]).length() / 1024L;
                mapFile.put("markSize", String.valueOf(size));
                
                markItems.add(mapFile);
            }
        }
        
        if (markItems.size() > 0) {
            markList.getAdapter().notifyDataSetChanged();
        } else {
            // Tells the user that no watermark files were found instead of showing an empty list.
            Toast.makeText(this, R.string.postCreateWtMarkNotFound, Toast.LENGTH_LONG).show();
        }
    }
    
    
    /**
     * Загрузка изображения
     */
    private void loadPhoto(String photoPath) {
        try {
            // A missing file raises FileNotFoundException, which is an IOException and is logged
            // below.
            Bitmap image = BitmapFactory.decodeStream(new BufferedInputStream(new FileInputStream(photoPath)));
            photoView.setImageBitmap(image);
            // The preview is fixed at 150dp tall, with width scaled to the photo's aspect ratio.
            // Example: at density 2, a 1000x800 photo becomes 375x300 px.
            int height = (int) (150 * density);
            int width = photoView.getDrawable().getIntrinsicWidth() * height / photoView.getDrawable().getIntrinsicHeight();
            photoView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
            
            // Every photo load, including navigation and the reload after Apply, clears the chosen
            // mark and restores the default settings.
            resetControls();
        } catch (IOException e) {
            ErrorLogger.log(ErrorLogger.ERROR, e.toString(), "");
        }
    }
    
    
    /**
     * Сброс настроек к дефолтным значениям
     */
    private void resetControls() {
        selectedMarkPath = "";
        // The mark drawable is cleared before the seek bars are set, so the listeners' null check
        // skips updateMarkLayout while the controls change.
        markView.setImageDrawable(null);
        
        // Defaults are progress values, which display as size 30, alpha 70 and margins 1, with the
        // mark anchored bottom-right.
        sizeSeekBar.setProgress(29);
        alphaSeekBar.setProgress(69);
        horizontalMarginSeekBar.setProgress(0);
        verticalMarginSeekBar.setProgress(0);
        
        ((RadioButton) findViewById(R.id.rb_postCreateWtMarkGravityEndBottom)).setChecked(true);
    }
    
    
    /**
     * Обновление значений параметров отображения маркера по мере изменения параметров
     */
    private void updateMarkLayout() {
        // Mirrors the formulas in applyMark, but uses the preview's pixel size so that the overlay
        // matches the result in proportion. The mark drawable must not be null when this is
        // called.
        int size = sizeSeekBar.getProgress() + 1;
        int alpha = alphaSeekBar.getProgress() + 1;
        int marginHorizontal = horizontalMarginSeekBar.getProgress() + 1;
        int marginVertical = verticalMarginSeekBar.getProgress() + 1;
        
        int gravity = 0;
        
        // These are the explicit pixel sizes set by loadPhoto, not measured view sizes.
        int pWidth = photoView.getLayoutParams().width;
        int pHeight = photoView.getLayoutParams().height;
        int markWidth, markHeight;
        int mLeftShift, mTopShift;
        int mLeft = 0, mTop = 0, mRight = 0, mBottom = 0;
        
        switch (gravityGroup.getCheckedRadioButtonId()) {
            case R.id.rb_postCreateWtMarkGravityStartBottom:
                gravity = Gravity.START | Gravity.BOTTOM;
            break;
            case R.id.rb_postCreateWtMarkGravityStartTop:
                gravity = Gravity.START | Gravity.TOP;
            break;
            case R.id.rb_postCreateWtMarkGravityCenter:
                gravity = Gravity.CENTER;
            break;
            case R.id.rb_postCreateWtMarkGravityEndTop:
                gravity = Gravity.END | Gravity.TOP;
            break;
            case R.id.rb_postCreateWtMarkGravityEndBottom:
                gravity = Gravity.END | Gravity.BOTTOM;
            break;
        }
        
        int mIntW = markView.getDrawable().getIntrinsicWidth();
        // A zero intrinsic height is replaced by -1 to avoid division by zero below.
        int mIntH = (markView.getDrawable().getIntrinsicHeight() == 0 ? -1 : markView.getDrawable().getIntrinsicHeight());
        
        markHeight = (int) ((double) (pHeight * size) / 175);
        markWidth = markHeight * mIntW / mIntH;
        
        int sizeLimit = (int) (0.75 * (double) pWidth);
        
        markWidth = (markWidth > sizeLimit ? sizeLimit : markWidth);
        markHeight = (markWidth == sizeLimit ? markWidth * mIntH / mIntW : markHeight);
        
        mLeftShift = (int) (((0.25 * (double) pWidth) * (double) marginHorizontal) / 100);
        mTopShift = (int) (((0.25 * (double) pHeight) * (double) marginVertical) / 100);
        
        // Each margin is applied only on a side the gravity anchors to. For example, END|BOTTOM
        // sets the right and bottom margins, and CENTER sets none, matching applyMark.
        mLeft = ((gravity == (Gravity.START | Gravity.BOTTOM) || gravity == (Gravity.START | Gravity.TOP) ? mLeftShift : 0));
        mTop = ((gravity == (Gravity.START | Gravity.TOP) || gravity == (Gravity.END | Gravity.TOP) ? mTopShift : 0));
        mRight = ((gravity == (Gravity.END | Gravity.TOP) || gravity == (Gravity.END | Gravity.BOTTOM) ? mLeftShift : 0));
        mBottom = ((gravity == (Gravity.START | Gravity.BOTTOM) || gravity == (Gravity.END | Gravity.BOTTOM) ? mTopShift : 0));
        
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(markWidth, markHeight);
        lp.gravity = gravity;
        lp.setMargins(mLeft, mTop, mRight, mBottom);
        
        markView.setLayoutParams(lp);
        
        // The same 1–100 alpha becomes a 0.01–1.0 view alpha for the preview.
        markView.setAlpha(((float) alpha / 100));
    }
    
    
    /**
     * Stores the chosen file path before decoding, so Apply will use it even if the preview fails
     * to load. The layout is then refreshed around the new bitmap.
     */
    public void setMark(String markName) {
        try {
            selectedMarkPath = markName;
            
            Bitmap bMark = BitmapFactory.decodeStream(new BufferedInputStream(new FileInputStream(markName)));
            markView.setImageBitmap(bMark);
            updateMarkLayout();
        } catch (IOException e) {
            ErrorLogger.log(ErrorLogger.ERROR, e.toString(), "");
        }
    }
    
    
    @Override
    public void onClick(View view) {
        // Left and right move photoIndex within bounds and fall through to the reload at the end.
        // At either end they return without reloading.
        switch (view.getId()) {
            case R.id.iv_postCreateWTMarkLeft:
                if (photoIndex > 0) {
                    photoIndex--;
                } else {
                    return;
                }
            break;
            
            case R.id.iv_postCreateWTMarkRight:
                if (photoIndex < photoPaths.size() - 1) {
                    photoIndex++;
                } else {
                    return;
                }
            break;
            
            case R.id.tv_postCreateWTMarkApply:
                // Applying is gated on the pro flag; otherwise a pro-feature dialog is shown.
                if (app.isProEnabled()) {
                    if (!selectedMarkPath.isEmpty()) {
                        applyMark(photoPaths.get(photoIndex), selectedMarkPath);
                        // Reloads the photo that was just written so the preview shows the
                        // burned-in mark; this also resets the controls.
                        loadPhoto(photoPaths.get(photoIndex));
                        
                        Intent i = new Intent();
                        // Returns the whole path list. The files have been changed in place, so
                        // the paths themselves are unchanged.
                        setResult(Activity.RESULT_OK, i.putExtra(photoDataExtra, photoPaths));
                        
                        Toast.makeText(this, R.string.postCreateWtMarkApply, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this, R.string.postCreateWtMarkErr, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    ProFeatureDialog.show(this, "needProWtMarkCollection");
                }
            return;
            
            default:
            return;
        }
        
        loadPhoto(photoPaths.get(photoIndex));
    }
    
    
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        
        public void noop() {}
        
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Not in use
        }
        
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Not in use
        }
        
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            switch (seekBar.getId()) {
                case R.id.sb_postCreateWtMarkSize:
                    // Replaces everything from the first colon onward with the current 1-based
                    // value. A label without a colon is left unchanged.
                    sizeLabel.setText(sizeLabel.getText().toString().replaceAll(":.*", ": " + (seekBar.getProgress() + 1)));
                break;
                
                case R.id.sb_postCreateWtMarkAlpha:
                    alphaLabel.setText(alphaLabel.getText().toString().replaceAll(":.*", ": " + (seekBar.getProgress() + 1)));
                break;
                
                case R.id.sb_postCreateWtMarkMarginLeftRight:
                    horizontalMarginLabel.setText(horizontalMarginLabel.getText().toString().replaceAll(":.*", ": " + (seekBar.getProgress() + 1)));
                break;
                
                case R.id.sb_postCreateWtMarkMarginTopBottom:
                    verticalMarginLabel.setText(verticalMarginLabel.getText().toString().replaceAll(":.*", ": " + (seekBar.getProgress() + 1)));
                break;
            }
            
            // Guards against a null drawable, which occurs while resetControls moves the seek bars
            // after clearing the mark.
            if (markView.getDrawable() != null) {
                updateMarkLayout();
            }
        }
    };
    
    
    private RadioGroup.OnCheckedChangeListener gravityListener = new RadioGroup.OnCheckedChangeListener() {
        
        public void noop() {}
        
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
            // Same guard as the seek bar listener, since resetControls also checks a radio button
            // while the mark is cleared.
            if (markView.getDrawable() != null) {
                updateMarkLayout();
            }
        }
    };
    
    public void noop() {}
}
