/*
 * Shares a post's text and one photo to an external app chosen by target ("ok" or "inst"). The
 * constructor collects the post's photos and checks that the target app is installed. If it is
 * missing, it offers an install link. It also checks that there is something to share and then
 * calls shareAttachments. That method either asks which photo to use, sends text only, or hands
 * the single photo to PhotoWatermarker. PhotoWatermarker later calls back sendShare. context,
 * postView and progressDialog are package-visible because PhotoWatermarker reads them.
 */
package com.vk.vkgrabber;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public final class AttachmentShare {

   PostView postView;
   Context context;
   ProgressDialog progressDialog;
   private String target;

    public AttachmentShare(Context context, PostView postView, String target){

        this.context = context;
        this.postView = postView;
        this.target = target;

        // Non-cancelable so the user cannot dismiss it while the photo downloads; PhotoWatermarker
        // shows it and sendShare or an error path dismisses it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);

        String text;
        HashMap<String, Object> attachments = (HashMap<String, Object>) postView.postData.get(WallPostParser.attachments);
        text = postView.textView.getText().toString();


        ArrayList<HashMap> photos = new ArrayList<>();

        // Only the photo key is used here; other attachment types are ignored for external
        // sharing.
        for (String key:attachments.keySet()) {
            if(key.equals(AttachmentParser.photo)){
                if(!((ArrayList) attachments.get(key)).isEmpty()) {
                    photos.addAll((ArrayList) attachments.get(key));
                }
            }
        }

        // getPackageInfo throws NameNotFoundException when the target app is not installed, which
        // is handled by the install prompt below.
        try {
            PackageInfo info = null;
            switch (target) {

                case "ok":
                    info = context.getPackageManager().getPackageInfo(android.support.a.a.a("ok"), 0);
                    if(info == null) return;
                    // The "ok" target accepts text alone, photos alone or both, and fails only
                    // when both are empty.
                    if(photos.isEmpty() && text.isEmpty()){
                        ErrorDialogHelper.showErrorDialog(context, context.getResources().getString(R.string.grabberError1001));
                        return;
                    }
                    break;
                case "inst":
                    info = context.getPackageManager().getPackageInfo(android.support.a.a.a("inst"), 0);
                    if(info == null) return;
                    // The "inst" target needs a photo; text alone is rejected.
                    if(photos.isEmpty()){
                        ErrorDialogHelper.showErrorDialog(context, context.getResources().getString(R.string.grabberError1001));
                        return;
                    }
                    break;
                // Unknown targets do nothing at all.
                default:
                    return;

            }
            shareAttachments(text, photos);

        } catch (PackageManager.NameNotFoundException e) {

            // The store search term is picked by target: "inst" gives index 2, "ok" gives 1,
            // anything else 0.
            Uri uri = Uri.parse("https://play.google.com/store/search?q=" + new String[]{"VPost", "Одноклассники","Инстаграм"}[("inst".equals(target)) ? 2 : ("ok".equals(target)) ? 1 : 0]);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.dialogAppNotFount);
            builder.setPositiveButton(R.string.dialogAppNotFountInstall, new OpenUriClickListener(context, uri));
            builder.show();

        }

    }

    /**
     * Final step of a share, called either for text only or after watermarking. The image is
     * exposed through the app's FileProvider (authority package name + ".provider"). The text is
     * both put on the clipboard and sent as EXTRA_TEXT. setClassName addresses a specific activity
     * of the target app instead of showing a chooser.
     */
    final void sendShare(String text, String imgPath, String share_type) {

        progressDialog.dismiss();
        Intent share = new Intent(Intent.ACTION_SEND);
        if(!imgPath.isEmpty()) {
            Uri imageUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(imgPath));
            share.putExtra(Intent.EXTRA_STREAM, imageUri);
        }
        if(!text.isEmpty()) {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("", text);
            clipboard.setPrimaryClip(clip);
            share.putExtra(Intent.EXTRA_TEXT, text);

        }
        share.setType(share_type);
        share.setClassName(android.support.a.a.a(target), android.support.a.a.b(target));

        context.startActivity(share);

    }

    private void shareAttachments(String text, ArrayList<HashMap> attachments){
        // With several photos the user picks one; e.g. three photos give rows "1 -фото", "2
        // -фото", "3 -фото", and the row index selects the photo.
        if(attachments.size() > 1) {
            String[] menu = new String[attachments.size()];
            for (int i = 0; i < attachments.size(); i++)
                menu[i] = String.valueOf(i+1) + " -фото";
            AlertDialog.Builder attachmentBuilder = new AlertDialog.Builder(context);
            attachmentBuilder.setTitle(R.string.postAttachSelect);
            attachmentBuilder.setItems(menu, new AttachmentChoiceListener(this, attachments, text));
            attachmentBuilder.show();
            return;
        }
        // No photos means a plain-text share with an empty image path, which sendShare skips.
        if(attachments.isEmpty()) {sendShare(text, "", "text/plain"); return;}
        new PhotoWatermarker(this, text, attachments);

    }
}
