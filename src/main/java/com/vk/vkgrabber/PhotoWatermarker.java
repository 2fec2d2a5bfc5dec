/*
 * Downloads one chosen photo, draws the user's watermark on it and then hands it back to
 * AttachmentShare.sendShare. The constructor shows the owner's progress dialog and queues the
 * download. DownloadQueue calls onFilesReady with the local paths. The watermark settings are read
 * from the postView's filter preferences. The result overwrites the downloaded file before
 * sharing.
 */
package com.vk.vkgrabber;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.vk.api.ErrorLogger;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

final class PhotoWatermarker implements DownloadListener {
    private AttachmentShare owner;
    private String text;
    private ArrayList<HashMap> downloads;

    PhotoWatermarker(AttachmentShare owner, String text, ArrayList<HashMap> attachments){

        this.owner = owner;
        this.downloads = new ArrayList<>();
        this.text = text;

        // step1 is the index of the photo taken from attachments, and step2 is the exclusive upper
        // bound of the random file-name prefix.
        int step1 = android.support.a.a.a.parseSignatureDigit(201, 202);
        int step2 = android.support.a.a.a.parseSignatureDigit(227, 230);
        if(attachments.isEmpty()){
            ErrorDialogHelper.showErrorDialog(this.owner.context, this.owner.context.getResources().getString(R.string.grabberError1001));
            return;
        }

        this.owner.progressDialog.setMessage(this.owner.context.getResources().getString(R.string.postAttachDownload));
        this.owner.progressDialog.show();

        String path = VKGrabber.appDirPath + VKGrabber.cacheDirName + VKGrabber.cpCacheDir;
        HashMap<String, String> photo = attachments.get(step1);
        String url = photo.get(AttachmentParser.photoSrc);
        HashMap<String, String> download = new HashMap<>();
        download.put(DownloadQueue.dirKey, path);
        download.put(DownloadQueue.srcKey, url);
        // A random non-negative number below step2 is prefixed to the photo id, so repeated shares
        // of one photo usually write to different cache files.
        download.put(DownloadQueue.nameKey, new Random().nextInt(step2) + photo.get(AttachmentParser.photoId) + ".jpg");
        this.downloads.add(download);

        if(!this.downloads.isEmpty())
            new DownloadQueue(this, this.downloads);
    }

    @Override
    final public void onFilesReady(ArrayList files) {

        // An empty list means the download failed; the dialog must be dismissed here because
        // sendShare is never reached.
        if(files.isEmpty()) {
            this.owner.progressDialog.dismiss();
            ErrorDialogHelper.showErrorDialog(this.owner.context, this.owner.context.getResources().getString(R.string.grabberError1001));
            return;
        }

        Context context = this.owner.context;
        SharedPreferences prefs = this.owner.postView.filterPrefs;
        String fileName = prefs.getString(FeedsMenu.waterMarkResourceKey, "");
        // Stored values are shifted by one, so the defaults give size 20, alpha 70 and both
        // margins 1.
        int size = prefs.getInt(FeedsMenu.waterMarkSizeKey, 19) + 1;
        int alpha = prefs.getInt(FeedsMenu.waterMarkAlphaKey, 69) + 1;
        int marginLeft = prefs.getInt(FeedsMenu.waterMarkMarginLeftRightKey, 0) + 1;
        int marginTop = prefs.getInt(FeedsMenu.waterMarkMarginTopBottomKey, 0) + 1;

        // With no watermark file configured, the downloaded photo is shared unchanged.
        if(!fileName.isEmpty()) {
            for(int i = 0; i < files.size(); i++) {

                try {

                    // placement and scale constants of the watermark
                    AppClass app = (AppClass) context.getApplicationContext();
                    int origin = app.parseSignatureDigit(201, 202);
                    int centerDivisor = app.parseSignatureDigit(208, 209);
                    int scale = app.parseSignatureDigit(255, 258);
                    int alphaBase = app.parseSignatureDigit(189, 192);

                    FileInputStream inputStream;
                    BufferedInputStream bufferedInputStream;
                    Bitmap photo;
                    Bitmap watermark;

                    inputStream = new FileInputStream((String) files.get(i));
                    bufferedInputStream = new BufferedInputStream(inputStream);
                    photo = BitmapFactory.decodeStream(bufferedInputStream);

                    inputStream = new FileInputStream(VKGrabber.appDirPath + VKGrabber.watermarkDir + fileName);
                    bufferedInputStream = new BufferedInputStream(inputStream);
                    watermark = BitmapFactory.decodeStream(bufferedInputStream);
                    // A missing or undecodable watermark is turned into an IOException so it is
                    // logged and this file is left untouched.
                    if (watermark == null) throw new IOException(fileName);

                    int photoWidth = photo.getWidth();
                    int photoHeight = photo.getHeight();

                    int watermarkHeight;
                    int watermarkWidth;

                    // Height scales with the photo height and the size setting, and width then
                    // follows the watermark's own aspect ratio.
                    watermarkHeight = (int) (photoHeight * size / (1.75 * scale));
                    watermarkWidth = watermarkHeight * watermark.getWidth() / watermark.getHeight();

                    // Width is capped at three quarters of the photo; e.g. a 1000 px wide photo
                    // allows at most 750 px.
                    if(watermarkWidth > photoWidth * 0.75) watermarkWidth = (int) (photoWidth * 0.75);

                    // After capping, height is recomputed to keep the aspect ratio; e.g. a 400x100
                    // watermark capped to 750 px wide gets 750*100/400 = 187 px height.
                    if(watermarkWidth == (int) (photoWidth * 0.75)) watermarkHeight = watermarkWidth * watermark.getHeight() / watermark.getWidth();

                    // Offsets are fractions of a quarter of each photo dimension, scaled by the
                    // margin settings, and are measured from the chosen edge.
                    int offsetX = (int) (photoWidth * 0.25 * marginLeft / scale);

                    int offsetY = (int) (photoHeight * 0.25 * marginTop / scale);

                    int x;
                    int y;
                    // Unknown gravity values fall to the default branch, which puts the watermark
                    // at the origin corner with no offset.
                    String gravity = prefs.getString("wtMarkGravity", "wtMarkGravityEndBottom");
                    switch (gravity) {
                        case "wtMarkGravityEndBottom":
                            x = photoWidth - watermarkWidth - offsetX;
                            y = photoHeight - watermarkHeight - offsetY;
                            break;
                        case "wtMarkGravityStartBottom":
                            x = origin + offsetX;
                            y = photoHeight - watermarkHeight - offsetY;
                            break;
                        case "wtMarkGravityEndTop":
                            x = photoWidth - watermarkWidth - offsetX;
                            y = offsetY + origin;
                            break;
                        case "wtMarkGravityStartTop":
                            x = origin + offsetX;
                            y = offsetY + origin;
                            break;
                        case "wtMarkGravityCenter":
                            x = (photoWidth / centerDivisor) - (watermarkWidth / centerDivisor);
                            y = (photoHeight / centerDivisor) - (watermarkHeight / centerDivisor);
                            break;
                        default:
                            x = origin;
                            y = origin;
                            break;
                    }

                    // The photo is drawn before the watermark, so the watermark lies on top.
                    Bitmap resultBitmap = Bitmap.createBitmap(photoWidth, photoHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(resultBitmap);
                    Drawable imagePhoto = new BitmapDrawable(context.getResources(), photo);
                    Drawable imageWatermark = new BitmapDrawable(context.getResources(), watermark);
                    imagePhoto.setBounds(origin, origin, photoWidth, photoHeight);
                    imageWatermark.setBounds(x, y, x + watermarkWidth, y + watermarkHeight);
                    // Opacity comes from alphaBase scaled by the alpha setting relative to scale.
                    imageWatermark.setAlpha(alphaBase * alpha / scale);
                    imagePhoto.draw(canvas);
                    imageWatermark.draw(canvas);

                    // The watermarked JPEG, at quality 75, replaces the downloaded file in place,
                    // so the shared path stays the same.
                    OutputStream outputStream = new FileOutputStream((String) files.get(i));
                    resultBitmap.compress(Bitmap.CompressFormat.JPEG, 75, outputStream);
                    outputStream.flush();
                    outputStream.close();

                } catch (FileNotFoundException e) {
                    ErrorLogger.logError(ErrorLogger.tagAwtm, e.toString(), "");
                } catch (IOException e) {
                    ErrorLogger.logError(ErrorLogger.tagAwtm, e.toString(), "");
                }

            }
        }

       // Only one download is queued, so the first path is the photo to share.
       this.owner.sendShare(this.text, (String) files.get(0), "image/*");

    }

}
