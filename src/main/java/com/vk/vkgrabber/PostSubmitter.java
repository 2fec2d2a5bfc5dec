/*
 * Starts submitting a post and holds the shared state that the attachment pipeline reads; it also
 * holds the two image passes run on cached photos before upload. The constructor resolves the
 * account token and feed name and optionally rewrites the post text. It then sends the post at
 * once when there are no attachments, or otherwise hands the attachment map to
 * AttachmentStringBuilder. The static texture and watermark methods each read a photo from the
 * cache path "<groupId>_<photoId>", draw a new bitmap, and overwrite the same file as JPEG at
 * quality 75.
 */
package com.vk.vkgrabber;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.vk.api.AccountPrefs;
import com.vk.api.ErrorLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public final class PostSubmitter {
    
    /**
     * The pipeline classes read these package-visible fields directly. params is the same map
     * passed in, so changes made here and by AttachmentStringBuilder reach PostponedPostSender.
     */
    Context context;
    
    String source;
    String accessToken;
    String feedsName;
    
    HashMap params;
    
    public PostSubmitter(Context context, HashMap params, String source) {
        this.context = context;
        this.source = source;
        this.params = params;
        // Token for the account id stored in params; every API request in the pipeline uses it.
        this.accessToken = AccountPrefs.getAccessTokenFor(context,(String)this.params.get(AccountPrefs.ACCOUNT_ID_KEY));
        // The feed name selects the per-feed preference file read by applyWatermark.
        this.feedsName = (String)this.params.get(FeedsFragment.feedsNameKey);
        HashMap attachments = (HashMap)params.get(PostponedPostSender.attachmentsKey);
        SharedPreferences prefs = context.getSharedPreferences(AccountPrefs.PREFS_NAME,Context.MODE_PRIVATE);
        String postText = (String)params.get(PostponedPostSender.textKey);
        // The rewrite runs only when there is an active session, the replace-text preference is on
        // (default off) and the text is non-empty. params must hold a non-null text value, because
        // isEmpty is called on it.
        if(((AppClass)context.getApplicationContext()).hasSession() && prefs.getBoolean(TextureSettingsDialog.replaceTextKey,false) && !postText.isEmpty()) {
            // Swap Cyrillic letters for look-alike Latin ones
            postText = postText.replace("\u0430","a");
            postText = postText.replace("\u0435","e");
            postText = postText.replace("\u043e","o");
            postText = postText.replace("\u0441","c");
            postText = postText.replace("\u0445","x");
            postText = postText.replace("\u0440","p");
            postText = postText.replace("\u0430","a");
            postText = postText.replace("\u0443","y");
            postText = postText.replace("\u043a","k");
            postText = postText.replace("\u0415","E");
            postText = postText.replace("\u041e","O");
            postText = postText.replace("\u0421","C");
            postText = postText.replace("\u0425","X");
            postText = postText.replace("\u0422","T");
            postText = postText.replace("\u041c","M");
            postText = postText.replace("\u041d","H");
            postText = postText.replace("\u041a","K");
            postText = postText.replace("\u0410","A");
            postText = postText.replace("\u0417","3");
            postText = postText.replace("\u0412","B");
            // The rewritten text is written back into params before any attachment handling, so
            // later steps read the rewritten version.
            params.put(PostponedPostSender.textKey,postText);
        }
        // The attachment map must be non-null; an empty one sends the post with an empty
        // attachment string.
        if(attachments.isEmpty()) {
            new PostponedPostSender(this.context,this.params,this.source,"");
        }
        else {
            new AttachmentStringBuilder(this,attachments);
        }
    }
    
    // Redraws each cached photo over a coloured background, optionally covered by a texture, and saves it back
    static void applyTextureOverlay(PostSubmitter submitter, ArrayList items) {
        // Applies only when a session exists and the replace-photo preference is on (default off).
        // textureAlpha is the stored value plus one, so the default 9 gives 10.
        SharedPreferences preferences = submitter.context.getSharedPreferences(AccountPrefs.PREFS_NAME,Context.MODE_PRIVATE);
        int textureAlpha = preferences.getInt(TextureSettingsDialog.textureAlphaKey,9) + 1;
        if(((AppClass)submitter.context.getApplicationContext()).hasSession() && preferences.getBoolean(TextureSettingsDialog.replacePhotoKey,false)) {
            // Each photo is handled on its own: a missing file or a write error is logged and the
            // loop moves to the next one.
            for(int i = 0; i < items.size(); i++) {
                try {
                    int watermarkHorizontal = ((AppClass)submitter.context.getApplicationContext()).parseSignatureDigit(7,9);
                    int watermarkVertical = ((AppClass)submitter.context.getApplicationContext()).parseSignatureDigit(255,258);
                    int textureScale = ((AppClass)submitter.context.getApplicationContext()).parseSignatureDigit(95,98);
                    String groupId = (String)submitter.params.get(GroupsAdminFragment.groupIdKey);
                    FileInputStream logoStream = new FileInputStream(VKGrabber.appDirPath+VKGrabber.cacheDirName+VKGrabber.cpCacheDir+groupId+"_"+(String)((HashMap)items.get(i)).get(AttachmentParser.photoId));
                    BufferedInputStream logoBuffered = new BufferedInputStream(logoStream);
                    Bitmap logoBitmap = BitmapFactory.decodeStream(logoBuffered);
                    int logoWidth = logoBitmap.getWidth();
                    int logoHeight = logoBitmap.getHeight();
                    // The shorter side is stretched by 7% (the width, for square images), and 1%
                    // of each side is added as margin. For 800x600, the height becomes 642, the
                    // margins are 8.0 and 6.42, and the canvas is 808x648.
                    if(logoWidth > logoHeight) logoHeight = (int)(logoHeight * 1.07);
                    else logoWidth = (int)(logoWidth * 1.07);
                    double marginX = logoWidth * 0.01;
                    int x = (int)(logoWidth + marginX);
                    double marginY = logoHeight * 0.01;
                    int y = (int)(logoHeight + marginY);
                    Bitmap.Config logoConfig = Bitmap.Config.ARGB_8888;
                    Bitmap resultBitmap = Bitmap.createBitmap(x,y,logoConfig);
                    Canvas logoCanvas = new Canvas(resultBitmap);
                    // Layers are drawn in this order: background colour 0 across the whole canvas,
                    // then a solid colour 1 block inside the bounds from the margin to the
                    // stretched size, then the original photo stretched into the same bounds at
                    // partial alpha, then the optional texture. For 800x600, those bounds are
                    // (8,6) to (800,642).
                    logoCanvas.drawColor(submitter.context.getResources().getColor(R.color.colorAfinaBackground0));
                    Bitmap watermarkBitmap = Bitmap.createBitmap(x,y,logoConfig);
                    watermarkBitmap.eraseColor(ContextCompat.getColor(submitter.context,R.color.colorAfinaBackground1));
                    Drawable logoBgDrawable = new BitmapDrawable(submitter.context.getResources(),watermarkBitmap);
                    logoBgDrawable.setBounds((int)marginX,(int)marginY,logoWidth,logoHeight);
                    logoBgDrawable.draw(logoCanvas);
                    Drawable logoDrawable = new BitmapDrawable(submitter.context.getResources(),logoBitmap);
                    logoDrawable.setBounds((int)marginX,(int)marginY,logoWidth,logoHeight);
                    // Alpha is computed by integer division of values read from AppClass, so the
                    // result is truncated.
                    logoDrawable.setAlpha(watermarkHorizontal * textureScale / watermarkVertical);
                    logoDrawable.draw(logoCanvas);
                    // The texture layer is drawn only when a texture file name is stored; the file
                    // is read from the texture folder and stretched into the same bounds.
                    if(!preferences.getString(TextureSettingsDialog.textureResourceKey,"").isEmpty()) {
                        FileInputStream logoFileStream = new FileInputStream(VKGrabber.appDirPath+VKGrabber.watermarkTextureDir+preferences.getString(TextureSettingsDialog.textureResourceKey,""));
                        BufferedInputStream logoFileBuffer = new BufferedInputStream(logoFileStream);
                        Bitmap logoFileBitmap = BitmapFactory.decodeStream(logoFileBuffer);
                        Drawable logoFileDrawable = new BitmapDrawable(submitter.context.getResources(),logoFileBitmap);
                        logoFileDrawable.setBounds((int)marginX,(int)marginY,logoWidth,logoHeight);
                        // Texture alpha scales with the stored texture alpha setting.
                        logoFileDrawable.setAlpha(textureScale * textureAlpha / watermarkVertical);
                        logoFileDrawable.draw(logoCanvas);
                    }
                    // Overwrites the cached photo in place, so applyWatermark, which runs next,
                    // reads this result.
                    OutputStream logoOutputStream = new FileOutputStream(new File(VKGrabber.appDirPath+VKGrabber.cacheDirName+VKGrabber.cpCacheDir+groupId+"_"+(String)((HashMap)items.get(i)).get(AttachmentParser.photoId)));
                    resultBitmap.compress(Bitmap.CompressFormat.JPEG,75,logoOutputStream);
                    logoOutputStream.flush();
                    logoOutputStream.close();
                }
                catch (FileNotFoundException error) {
                    ErrorLogger.logError(ErrorLogger.tagPs,error.toString(),"");
                }
                catch (IOException error) {
                    ErrorLogger.logError(ErrorLogger.tagPs,error.toString(),"");
                }
            }
        }
    }
    
    // Draws the chosen watermark over each cached photo using the feed's size, alpha, margin and gravity settings
    static void applyWatermark(PostSubmitter submitter, ArrayList items) {
        // Preferences come from a file named by prefix, account id and feed name, so each feed has
        // its own watermark settings. Each stored value gets one added: size 19 becomes 20, alpha
        // 69 becomes 70, and both margins 0 become 1.
        SharedPreferences preferences = submitter.context.getSharedPreferences(FeedsMenu.prefsPrefixKey+AccountPrefs.getAccountId(submitter.context)+"_"+submitter.feedsName,Context.MODE_PRIVATE);
        int watermarkScale = preferences.getInt(FeedsMenu.waterMarkSizeKey,19) + 1;
        int watermarkAlpha = preferences.getInt(FeedsMenu.waterMarkAlphaKey,69) + 1;
        int watermarkHorizontal = preferences.getInt(FeedsMenu.waterMarkMarginLeftRightKey,0) + 1;
        int watermarkVertical = preferences.getInt(FeedsMenu.waterMarkMarginTopBottomKey,0) + 1;
        for(int i = 0; i < items.size(); i++) {
            // Nothing is drawn unless a watermark file name is stored. The check repeats for each
            // photo, but the value does not change within the loop.
            if(!preferences.getString(FeedsMenu.waterMarkResourceKey,"").isEmpty()) {
                try {
                    int watermarkMargin = ((AppClass)submitter.context.getApplicationContext()).parseSignatureDigit(1,2);
                    int centerDivisor = ((AppClass)submitter.context.getApplicationContext()).parseSignatureDigit(261,262);
                    int scaleBase = ((AppClass)submitter.context.getApplicationContext()).parseSignatureDigit(255,258);
                    int alphaFactor = ((AppClass)submitter.context.getApplicationContext()).parseSignatureDigit(95,98);
                    String groupId = (String)submitter.params.get(GroupsAdminFragment.groupIdKey);
                    String photoId = groupId + "_" + (String)((HashMap)items.get(i)).get(AttachmentParser.photoId);
                    FileInputStream logoStream = new FileInputStream(VKGrabber.appDirPath+VKGrabber.cacheDirName+VKGrabber.cpCacheDir+photoId);
                    BufferedInputStream logoBuffered = new BufferedInputStream(logoStream);
                    Bitmap logoBitmap = BitmapFactory.decodeStream(logoBuffered);
                    FileInputStream logoFileStream = new FileInputStream(VKGrabber.appDirPath+VKGrabber.watermarkDir+preferences.getString(FeedsMenu.waterMarkResourceKey,""));
                    BufferedInputStream logoFileBuffer = new BufferedInputStream(logoFileStream);
                    Bitmap watermarkBitmap = BitmapFactory.decodeStream(logoFileBuffer);
                    int logoImageWidth = logoBitmap.getWidth();
                    int logoImageHeight = logoBitmap.getHeight();
                    // Mark height is a share of the photo height set by the size setting; the
                    // width keeps the watermark's aspect ratio.
                    int markHeight = (int)(logoImageHeight * watermarkScale / (1.75 * scaleBase));
                    int markWidth = watermarkBitmap.getWidth() * markHeight / watermarkBitmap.getHeight();
                    int maxMarkWidth = (int)(logoImageWidth * 0.75);
                    // Width is capped at 75% of the photo width, and the height is then recomputed
                    // from the capped width; the recompute also runs when the width lands on the
                    // cap exactly. Example: for a photo 1000 wide and a 400x100 watermark, a
                    // computed height of 200 gives width 800, which is capped to 750, and the
                    // height becomes 100*750/400 = 187.
                    if(markWidth > maxMarkWidth) markWidth = maxMarkWidth;
                    if(markWidth == maxMarkWidth) markHeight = watermarkBitmap.getHeight() * markWidth / watermarkBitmap.getWidth();
                    // Offsets from the edges grow with the margin settings, as a share of a
                    // quarter of the photo size.
                    int offsetX = (int)(logoImageWidth * 0.25 * watermarkHorizontal / scaleBase);
                    int offsetY = (int)(logoImageHeight * 0.25 * watermarkVertical / scaleBase);
                    int xOffset;
                    int yOffset;
                    // Gravity is read under a fixed key, with end-bottom as the default. An
                    // unknown value places the mark at the margin in the top-left corner. The
                    // center case divides both the photo and mark sizes before subtracting.
                    switch(preferences.getString("wtMarkGravity","wtMarkGravityEndBottom")) {
                        case "wtMarkGravityStartTop":
                            xOffset = watermarkMargin + offsetX;
                            yOffset = watermarkMargin + offsetY;
                            break;
                        case "wtMarkGravityEndTop":
                            xOffset = logoImageWidth - markWidth - offsetX;
                            yOffset = watermarkMargin + offsetY;
                            break;
                        case "wtMarkGravityEndBottom":
                            xOffset = logoImageWidth - markWidth - offsetX;
                            yOffset = logoImageHeight - markHeight - offsetY;
                            break;
                        case "wtMarkGravityStartBottom":
                            xOffset = watermarkMargin + offsetX;
                            yOffset = logoImageHeight - markHeight - offsetY;
                            break;
                        case "wtMarkGravityCenter":
                            xOffset = logoImageWidth / centerDivisor - markWidth / centerDivisor;
                            yOffset = logoImageHeight / centerDivisor - markHeight / centerDivisor;
                            break;
                        default:
                            xOffset = yOffset = watermarkMargin;
                            break;
                    }
                    Bitmap.Config watermarkConfig = Bitmap.Config.ARGB_8888;
                    Bitmap resultBitmap = Bitmap.createBitmap(logoImageWidth,logoImageHeight,watermarkConfig);
                    Canvas watermarkCanvas = new Canvas(resultBitmap);
                    Resources resources = submitter.context.getResources();
                    Drawable logoBgDrawable = new BitmapDrawable(resources,logoBitmap);
                    Drawable logoDrawable = new BitmapDrawable(resources,watermarkBitmap);
                    // The photo is redrawn from the margin value to its full size, and the
                    // watermark is drawn over it at the computed position, size and alpha.
                    logoBgDrawable.setBounds(watermarkMargin,watermarkMargin,logoImageWidth,logoImageHeight);
                    logoDrawable.setBounds(xOffset,yOffset,xOffset + markWidth,yOffset + markHeight);
                    logoDrawable.setAlpha(alphaFactor * watermarkAlpha / scaleBase);
                    logoBgDrawable.draw(watermarkCanvas);
                    logoDrawable.draw(watermarkCanvas);
                    // The result replaces the cached file that PhotoUploadStep will upload.
                    OutputStream logoOutputStream = new FileOutputStream(new File(VKGrabber.appDirPath+VKGrabber.cacheDirName+VKGrabber.cpCacheDir+groupId+"_"+(String)((HashMap)items.get(i)).get(AttachmentParser.photoId)));
                    resultBitmap.compress(Bitmap.CompressFormat.JPEG,75,logoOutputStream);
                    logoOutputStream.flush();
                    logoOutputStream.close();
                }
                catch (FileNotFoundException error) {
                    ErrorLogger.logError(ErrorLogger.tagPs,error.toString(),"");
                }
                catch (IOException error) {
                    ErrorLogger.logError(ErrorLogger.tagPs,error.toString(),"");
                }
            }
        }
    }
}
