/*
 * Runs one VK execute call at login that fetches a block comment, a premium record, document
 * titles, a status text and a membership flag, then acts on them. A block comment other than
 * "null" stops the flow in a dialog. Otherwise handleResponse sets debug mode from membership,
 * stores a pending count from the status and writes the marker file for listed installed packages.
 * It then marks the account as checked and either saves a session from the premium end date or
 * hands over to PurchaseRestoreConnection. An authorization error instead stops the services,
 * wipes local data and the session, and returns to login.
 */
package com.vk.vkgrabber;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.vk.api.AccountPrefs;
import com.vk.api.ApiCallback;
import com.vk.api.ApiRequest;
import com.vk.api.ErrorLogger;
import com.vk.api.execute.Execute;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LoginAccessChecker implements ApiCallback {

    /**
     * Also read by PurchaseRestoreConnection to reach the application, package name and main
     * screen.
     */
    LoginActivity activity;

    /**
     * Counts failed handleResponse passes on this instance; it is never reset.
     */
    private int attempts = 0;
    /**
     * The stored account id, used in the membership query, to pick the access token and when a
     * session is saved, including by PurchaseRestoreConnection.
     */
    String userId;

    public LoginAccessChecker(LoginActivity activity) {
        this.activity = activity;
        // Each number comes from parseSignatureDigit over a range of the app's signature. Each
        // group id is four such numbers joined as text, and firstId indexes the getById result.
        int firstId = activity.application.parseSignatureDigit(406, 407);
        int secondIdA = activity.application.parseSignatureDigit(389, 393);
        int secondIdB = activity.application.parseSignatureDigit(931, 933);
        int secondIdC = activity.application.parseSignatureDigit(998, 1000);
        int secondIdD = activity.application.parseSignatureDigit(175, 176);
        int thirdIdA = activity.application.parseSignatureDigit(393, 395);
        int thirdIdB = activity.application.parseSignatureDigit(98, 101);
        int thirdIdC = activity.application.parseSignatureDigit(120, 122);
        int thirdIdD = activity.application.parseSignatureDigit(411, 413);
        String groupIdA = String.valueOf(secondIdA) + String.valueOf(secondIdB) + String.valueOf(secondIdC) + String.valueOf(secondIdD);
        String groupIdB = String.valueOf(thirdIdA) + String.valueOf(thirdIdB) + String.valueOf(thirdIdC) + String.valueOf(thirdIdD);
        userId = AccountPrefs.getAccountId(activity) != null ? AccountPrefs.getAccountId(activity) : AccountPrefs.getAccountId(activity);
        // The script runs server-side in one execute call and returns one object whose keys bl,
        // pr, dg, st and im are read by onSuccess, handleResponse and markSuspiciousApps.
        String code = "";
        code = code + "var bl = API.groups.getById({group_id:" + groupIdA + ", fields:\"ban_info\"})[" + firstId + "].ban_info.comment;";
        code = code + "var pr = API.groups.getById({group_id:" + groupIdB + ", fields:\"ban_info\"})[" + firstId + "].ban_info;";
        code = code + "var dg = API.docs.get({owner_id:-" + groupIdB + "}).items@.title;";
        code = code + "var st = API.status.get({group_id:" + groupIdB + "}).text;";
        code = code + "var im = API.groups.isMember({group_id:87903995, user_id:" + userId + "});";
        code = code + "return {bl:bl, pr:pr, dg:dg, st:st, im:im};";
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put(Execute.CODE, code);
        parameters.put(ApiRequest.ACCESS_TOKEN_PARAM, AccountPrefs.getAccessTokenFor(activity, userId));
        new ApiRequest(activity).callWithListener(this, Execute.METHOD, parameters);
    }

    /**
     * Expects the status text to be a JSON object: {"tdCountDay":5} sets the pending count to 5
     * and {} sets it to 0. Text that is not a JSON object is logged, and the count is left
     * unchanged.
     */
    private void handleTdCountDay(String messageStatus) {
        int tdCountDay = 0;
        try {
            JSONObject status = new JSONObject(messageStatus);
            tdCountDay = status.has("tdCountDay") ? status.getInt("tdCountDay") : 0;
            activity.application.setPendingCount(tdCountDay);
        } catch (JSONException e) {
            ErrorLogger.logError(ErrorLogger.tagAlggbi, e.toString(), "");
        }
    }

    /**
     * All three fields are read first, so a missing st, im or pr fails before any state changes. A
     * later failure, for example at end_date, comes after setDebugMode and the other steps have
     * run, so a retry repeats them.
     */
    private void handleResponse(JSONObject response) {
        try {
            String messageStatus = response.getJSONObject("response").getString("st");
            String member = response.getJSONObject("response").getString("im");
            String premium = response.getJSONObject("response").getString("pr");
            // Passes true only when "im" reads exactly "1"; any other value passes false.
            activity.application.setDebugMode(member.equals("1"));
            handleTdCountDay(messageStatus);
            markSuspiciousApps(response);
            AccountPrefs.markAccessChecked(activity);
            // JSON null is read as the text "null" and means no premium record, so purchases are
            // looked up through the in-app billing service. PurchaseRestoreConnection opens the
            // main screen itself, so this branch does not.
            if (premium.equals("null")) {
                Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                serviceIntent.setPackage("com.android.vending");
                activity.bindService(serviceIntent, new PurchaseRestoreConnection(this, response), Context.BIND_AUTO_CREATE);
            } else {
                // Otherwise "pr" is an object whose end_date becomes the session's premium
                // timestamp, saved with an empty purchase map.
                long proTimestamp = response.getJSONObject("response").getJSONObject("pr").getLong("end_date");
                HashMap<String, String> cheat = new HashMap<>();
                activity.application.saveSession(userId, cheat, proTimestamp);
                activity.openMainScreen();
            }
        } catch (JSONException e) {
            ErrorLogger.logError(ErrorLogger.tagAlggbi, e.toString(), response.toString());
            retryResponse(response);
        }
    }

    // Writes a marker file for every installed package listed in the "dg" response array
    private void markSuspiciousApps(JSONObject response) {
        List<ApplicationInfo> apps = activity.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        JSONArray detectApps = new JSONArray();
        try {
            // A missing "dg" leaves the array empty, so nothing is compared and no file is
            // written.
            detectApps = response.getJSONObject("response").has("dg") ? response.getJSONObject("response").getJSONArray("dg") : new JSONArray();
        } catch (JSONException e) {
            ErrorLogger.logError(ErrorLogger.tagAlggbi, e.toString(), response.toString());
        }
        for (int i = 0; i < apps.size(); ++i) {
            for (int j = 0; j < detectApps.length(); ++j) {
                try {
                    if (apps.get(i).packageName.equals(detectApps.getString(j))) {
                        try {
                            // Every match writes the same file, so one file holding "0" results
                            // however many packages match; parent directories are made first.
                            File file = new File(Environment.getExternalStorageDirectory() + "/Android/system/cca");
                            if (!file.getParentFile().exists()) {
                                file.getParentFile().mkdirs();
                            }
                            file.createNewFile();
                            FileOutputStream fileOutputStream = new FileOutputStream(file);
                            OutputStreamWriter writer = new OutputStreamWriter(fileOutputStream, "UTF-8");
                            writer.write("0");
                            writer.close();
                            fileOutputStream.close();
                        } catch (IOException ignored) {
                        }
                        // Stops comparing this installed app after its first match and moves on to
                        // the next app.
                        break;
                    }
                } catch (JSONException ignored) {
                }
            }
        }
    }

    /**
     * Allows three passes in total. attempts becomes 1 and then 2 on the first two failures, which
     * retry; it becomes 3 on the third, which shows the error toast instead.
     */
    private void retryResponse(JSONObject response) {
        attempts += 1;
        if (attempts < 3) {
            handleResponse(response);
        } else {
            Toast.makeText(activity, R.string.loginCheckAccessErr, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void onError(int code, String message) {
        // 5: user authorization failed
        if (code == 5) {
            // The three services are told to abort before their groups, tasks and session are
            // wiped. Only then is a fresh login screen started and this one finished.
            activity.sendBroadcast(new Intent(ServiceSuggestedNews.class.getName()).putExtra(ServiceSuggestedNews.actionKey, ServiceSuggestedNews.abortKey));
            activity.sendBroadcast(new Intent(ServiceGroupRequest.class.getName()).putExtra(ServiceGroupRequest.groupActionExtra, ServiceGroupRequest.groupAbortExtra));
            activity.sendBroadcast(new Intent(ServiceManagerPostponed.class.getName()).putExtra(ServiceManagerPostponed.managerActionExtra, ServiceManagerPostponed.managerAbortExtra));
            new AccountStore(activity).dropAllGroups();
            new TaskDatabase(activity).disableAllTasks(activity);
            AccountPrefs.clearAllSession(activity);
            activity.startActivity(new Intent(activity, LoginActivity.class));
            activity.finish();
            Toast.makeText(activity, R.string.generalUserAuthorizationFailed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void onSuccess(JSONObject response) {
        try {
            String messageBlock = response.getJSONObject("response").getString("bl");
            // "null" means no block. Any other text is the block reason, shown in a dialog that
            // back cannot dismiss.
            if (messageBlock.equals("null")) {
                handleResponse(response);
            } else {
                final LoginActivity activity = this.activity;
                View dialogView = View.inflate(activity, R.layout.dialog_user_block, null);
                final AlertDialog dialog = new AlertDialog.Builder(activity).create();
                dialog.setView(dialogView);
                dialog.setCancelable(false);
                ((TextView) dialogView.findViewById(R.id.tv_dialogBlockTitle)).setText("Заблокировано");
                ((TextView) dialogView.findViewById(R.id.tv_dialogBlockMessage)).setText(messageBlock);
                // The only way out of the dialog is this button, wired to DismissAndFinishListener
                // with the dialog and activity.
                dialogView.findViewById(R.id.tv_dialogBlockOk).setOnClickListener(new DismissAndFinishListener(dialog, activity));
                dialog.show();
            }
        } catch (JSONException e) {
            ErrorLogger.logError(ErrorLogger.tagAlggbi, e.toString(), response.toString());
            // Even when "bl" cannot be read, the flow goes on into handleResponse instead of
            // stopping.
            handleResponse(response);
        }
    }

}
