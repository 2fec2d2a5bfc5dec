package com.vk.vkgrabber;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.vk.api.AccountPrefs;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.zip.ZipOutputStream;

final class SupportSendListener implements View.OnClickListener {
    private EditText    supportText;
    private VKGrabber   grabber;
    private View        anchorView;
    private String      deviceInfo;
    private AlertDialog dialog;

    SupportSendListener(EditText supportText, VKGrabber grabber,
                        View anchorView, String deviceInfo, AlertDialog dialog) {
        this.supportText = supportText;
        this.grabber = grabber;
        this.anchorView = anchorView;
        this.deviceInfo = deviceInfo;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        // Input made only of whitespace is rejected.
        if (supportText.getText().toString().replaceAll("\\s+","").length() > 0) {
            try {
                String proInfo = "-1";
                HashMap purchaseObj = android.support.a.a.a.getSessionParams();

                // Writes the purchase details when there is a purchase, otherwise "-1", followed
                // by diagnostic flags.
                if (!purchaseObj.isEmpty()) {
                    proInfo = (String) purchaseObj.get(ProBuy.purchaseOrderIdKey) + "\n";
                    proInfo += (String) purchaseObj.get(ProBuy.purchaseProductIdKey) + "\n";
                    proInfo += (String) purchaseObj.get(ProBuy.purchaseTimeKey) + "\n";
                    proInfo += (String) purchaseObj.get(ProBuy.purchaseAccountIdKey);
                }

                proInfo += "\ngvs = " + SupportHelper.checkSignature(grabber);
                proInfo += "\ncca = " + SupportHelper.isCcaFlagSet();
                proInfo += "\nidr = " + android.support.a.a.a();
                proInfo += "\nstt = " + android.support.a.a.a.hasSession();

                // The "sev" file lands in the log directory, so it is included in the zip below.
                File sevFile = new File(VKGrabber.appDirPath + VKGrabber.lgCacheDir + "sev");

                if (!sevFile.getParentFile().exists()) {
                    sevFile.getParentFile().mkdirs();
                }

                sevFile.createNewFile();

                FileOutputStream sevStream = new FileOutputStream(sevFile);
                OutputStreamWriter sevWriter = new OutputStreamWriter(sevStream, "UTF-8");

                sevWriter.write(proInfo);

                sevWriter.close();
                sevStream.close();
            } catch (IOException ignored) {

            }

            ZipOutputStream zos = null;
            try {
                String accId = AccountPrefs.getAccountId(grabber);
                // The listing is taken before the archive is created, so the archive does not
                // contain itself.
                String[] dirContents =
                        new File(VKGrabber.appDirPath + VKGrabber.lgCacheDir).list();
                // If the directory cannot be listed, dirContents is null, and the loop throws
                // NullPointerException, which is not caught here.
                new File(VKGrabber.appDirPath + VKGrabber.lgCacheDir + accId + ".vkg").createNewFile();

                zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(
                        VKGrabber.appDirPath + VKGrabber.lgCacheDir + accId + ".vkg"
                )));

                byte[] buf = new byte[80000];

                for (String dirContent : dirContents) {
                    SupportHelper.addFileToZip(zos, buf, VKGrabber.appDirPath + VKGrabber.lgCacheDir + dirContent);
                }
            } catch (IOException ignored) {

            } finally {
                SupportHelper.closeQuietly(zos);
            }
    
            // The upload starts after the zip is closed in finally.
            new SupportUploadRequest(grabber, anchorView, supportText.getText().toString() + deviceInfo);
    
            dialog.dismiss();
            
            Toast.makeText(grabber, R.string.dialogSupportSend, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(grabber, R.string.dialogSupportNotSend, Toast.LENGTH_SHORT).show();
        }
    }
}
