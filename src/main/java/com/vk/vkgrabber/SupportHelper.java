package com.vk.vkgrabber;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.vk.api.ErrorLogger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class SupportHelper {
    public static String supportDialogName  = "dialog_support";
    public static String messageIdKey       = "messageId";
    
    /**
     * Opens the support form. The footer names the app, its version and the device.
     */
    public static void showSupportDialog(final VKGrabber context) {
        final View root = View.inflate(context, R.layout.dialog_support, null);
        final EditText editText = (EditText) root.findViewById(R.id.et_dialogSupport);

        TextView supportBtn = (TextView) root.findViewById(R.id.tv_dialogSupport);

        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setView(root);

        String appName = "null";
        String appVersion = "null";
        try {
            appName = VKGrabber.appFolderName;
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).
                    versionName;
        } catch (PackageManager.NameNotFoundException e) {
            ErrorLogger.logError(ErrorLogger.tagDsup, e.toString(), "");
        }
        final String appInfo =
                "\n\n" + appName + " v" + appVersion + " (" +
                        Build.BRAND + " " + Build.MODEL + ", " + Build.VERSION.RELEASE + ")";

        supportBtn.setOnClickListener(
                new SupportSendListener(editText, context, root, appInfo, dialog)
        );
    
        dialog.show();
    }
    
    /**
     * Close errors are swallowed, and null is allowed.
     */
    static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {

        }
    }

    /**
     * Stores the file under its base name only. Read errors leave a partial or empty entry.
     */
    static void addFileToZip(ZipOutputStream zos, byte[] buf, String fileName) {
        BufferedInputStream origin = null;
        try {
            origin = new BufferedInputStream(new FileInputStream(fileName), 80000);
            ZipEntry entry = new ZipEntry(fileName.substring(fileName.lastIndexOf("/") + 1));
            zos.putNextEntry(entry);
            int count;
            while ((count = origin.read(buf, 0, 80000)) != -1) {
                zos.write(buf, 0, count);
            }
        } catch (IOException ignored) {

        } finally {
            closeQuietly(origin);
        }
    }
    
    static boolean isCcaFlagSet() {
        BufferedReader br = null;
        InputStreamReader isr = null;
        try {
            // A missing file counts as set. So do read errors and an empty first line.
            File f = new File(Environment.getExternalStorageDirectory() + "/Android/system/cca");
            if (!f.exists()) {
                return true;
            }
            
            br = new BufferedReader(isr = new InputStreamReader(new FileInputStream(f), "UTF-8"));
            // Any first line other than "0" counts as set.
            return !br.readLine().equals("0");
        } catch (Exception ex) {
            return true;
        } finally {
            try {
                br.close();
            } catch (Exception e) {
                // do nothing
            }
            
            try {
                isr.close();
            } catch (Exception e) {
                // do nothing
            }
            
            try {
                isr.close();
            } catch (Exception e) {
                // do nothing
            }
        }
    }
    
    static boolean checkSignature(VKGrabber ctx) {
        boolean ret = true;
        
        try {
            // Compares a slice of the first signing certificate with a fixed string. If the
            // package is not found, the result stays true.
            ret = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),
                    PackageManager.GET_SIGNATURES).signatures[0].toCharsString().substring(30, 40).
                    equals("04059f4a30");
        } catch (PackageManager.NameNotFoundException e) {
            // do nothing
        }
        
        return ret;
    }
}
