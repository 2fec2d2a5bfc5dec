/*
 * Keeps a plain-text error log on external storage, with the newest entry first. logError reads
 * the whole file through readErrorLog, puts the new line in front of at most 50 earlier lines and
 * rewrites the file. After each write the file holds at most 51 lines, and every call does this
 * file I/O on the caller's thread. The public tag strings are short labels that callers put at the
 * start of an entry to mark where it came from.
 */
package com.vk.api;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;

public final class ErrorLogger {
    public static String tagAlpgbi = "ALPGBI";
    public static String tagAlsp = "ALSP";
    public static String tagAlsg = "ALSG";
    public static String tagAlsn = "ALSN";
    public static String tagAlgr = "ALGR";
    public static String tagAlug = "ALUG";
    public static String tagAlwg = "ALWG";
    public static String tagAlwgbi = "ALWGBI";
    public static String tagUf = "UF";
    public static String tagDau = "DAU";
    public static String tagDrm = "DRM";
    public static String tagDsup = "DSup";
    public static String tagAg = "AG";
    public static String emptyTag = "";
    public static String tagWtm = "WTM";
    public static String tagGtf = "GTF";
    public static String tagDf = "DF";
    public static String tagG = "G";
    public static String tagSmp = "SMP";
    public static String tagSs = "SS";
    public static String tagCa = "CA";
    public static String tagGdg = "GDG";
    public static String tagPtg = "PTG";
    public static String tagDnp = "DNP";
    public static String tagAlwgc = "ALWGC";
    public static String tagPs = "PS";
    public static String tagVka = "VKA";
    public static String tagSnsn = "SNSN";
    public static String tagVkg = "VKG";
    public static String tagDaa = "DAA";
    public static String tagCp = "CP";
    public static String tagDs = "DS";
    public static String tagPau = "PAU";
    public static String tagApcm = "AP\u0421M";
    public static String tagCpm = "CPM";
    public static String tagDpp = "DPP";
    public static String tagSl = "SL";
    public static String tagSlr = "SLR";
    public static String tagFl = "FL";
    public static String tagVkga = "VKGA";
    public static String tagVkgd = "VKGD";
    public static String tagVkgp = "VKGP";
    public static String tagVkgv = "VKGV";
    public static String tagLc = "LC";
    public static String tagSpos = "SPOS";
    public static String tagSp = "SP";
    public static String tagAwtm = "AWTM";
    public static String tagDaf = "DAF";
    public static String tagSetL = "SetL";
    public static String tagAlagi = "ALAGI";
    public static String tagAla = "ALA";
    public static String tagAlgg = "ALGG";
    public static String tagAlggbi = "ALGGBI";
    /**
     * Fixed once at class load, from the external storage root.
     */
    private static String errorLogPath = Environment.getExternalStorageDirectory() + "/VKPost/lg/errors";
    /**
     * Earlier lines kept on each write; with the new entry the file holds up to 51.
     */
    private static int maxErrorLines = 50;

    // Returns the lines of the error log, or null if it could not be read.
    private static ArrayList readErrorLog() {
        ArrayList logs = new ArrayList();
        FileInputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        try {
            File errorsFile = new File(errorLogPath);
            if (!errorsFile.exists()) {
                // A missing file is created empty, along with its folders, so a first call returns
                // an empty list rather than null.
                errorsFile.getParentFile().mkdirs();
                errorsFile.createNewFile();
            }
            inputStream = new FileInputStream(errorsFile);
            inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
            bufferedReader = new BufferedReader(inputStreamReader);
            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                logs.add(line);
            }
        } catch (Exception e) {
            // Any failure, such as unreadable storage, yields null, and logError then drops the
            // entry.
            logs = null;
        } finally {
            // Closing the BufferedReader already closes the layers below it; the later closes then
            // have nothing to do, and their errors are ignored.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ignored) {
                }
            }
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException ignored) {
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return logs;
    }

    // Prepends the new entry to at most maxErrorLines earlier lines and rewrites the log file.
    public static void logError(String tag, String message, String postfix) {
        ArrayList logs = readErrorLog();
        if (logs != null) {
            // Entry format: the tag, " -", the message, " / ", the postfix, ": " and the current
            // Date.toString(). Tag "VKA", message "timeout" and an empty postfix give "VKA
            // -timeout / : " followed by the time.
            String newLogs = tag.concat(" -").concat(message + " / ").concat(postfix + ": ").concat(Calendar.getInstance().getTime() + "\n");
            int i = 0;
            // Older lines follow in file order; with 60 stored, the first 50 are kept and the last
            // 10, the oldest, are dropped.
            while (i < logs.size() && i < maxErrorLines) {
                newLogs = newLogs.concat(logs.get(i) + "\n");
                i++;
            }
            // A failed write is caught, and the entry is lost without notice.
            try {
                File errorsFile = new File(errorLogPath);
                errorsFile.createNewFile();
                // FileOutputStream truncates the file, so the new text replaces it whole;
                // createNewFile above acts only if the file has gone missing since the read.
                FileOutputStream outputStream = new FileOutputStream(errorsFile);
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, "UTF-8");
                outputStreamWriter.write(newLogs);
                outputStreamWriter.close();
                outputStream.close();
            } catch (IOException e) {
            }
        }
    }
}
