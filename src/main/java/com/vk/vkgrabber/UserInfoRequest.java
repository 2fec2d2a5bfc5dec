/*
 * Fetches the signed-in user's profile and one wall post in a single execute call. On success it
 * shows the user's photo and name, shows the post as a notice and starts the background services.
 * When the API reports error 5, it signs the account out instead: it stops the postponed services
 * of the account's admin groups, drops their stored data, disables its tasks, removes the account
 * and returns to the login screen.
 */
package com.vk.vkgrabber;

import android.content.Intent;
import android.widget.Toast;

import com.vk.api.AccountPrefs;
import com.vk.api.ApiCallback;
import com.vk.api.ApiRequest;
import com.vk.api.ErrorLogger;
import com.vk.api.execute.Execute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class UserInfoRequest implements ApiCallback {
    
    private VKGrabber owner;
    
    UserInfoRequest(VKGrabber owner) {
        this.owner = owner;
        
        final int wallPhaseA = 393;
        final int wallPhaseB = 98;
        final int wallPhaseC = 120;
        final int wallPhaseD = 411;
        String userId = AccountPrefs.getAccountId(owner);
        // The wall owner id joins the string forms of four parseSignatureDigit results and is used
        // with a minus sign in wall.get below.
        String wallOwnerId = String.valueOf(android.support.a.a.a.parseSignatureDigit(wallPhaseA, wallPhaseA + 2)) + String.valueOf(android.support.a.a.a.parseSignatureDigit(wallPhaseB, wallPhaseB + 3)) + String.valueOf(android.support.a.a.a.parseSignatureDigit(wallPhaseC, wallPhaseC + 2)) + String.valueOf(android.support.a.a.a.parseSignatureDigit(wallPhaseD, wallPhaseD + 2));
        
        // VKScript for the execute method: user info plus the latest wall post in one call
        String requestCode = ("var " + VKGrabber.ugFlag + " = API.users.get({user_id:" + userId + ", fields:\"photo_100\"});")
        + ("var " + VKGrabber.ppnFlag + " = API.wall.get({owner_id:-" + wallOwnerId + ", count:1}).items[0];")
        + ("var " + VKGrabber.jgFlag + " = \"\";");
        // The returned object uses the same three names as keys, and onSuccess reads them back:
        // the users array under ugFlag and the post under ppnFlag.
        String requestCodeReturn = ("return {" + VKGrabber.ugFlag + ":" + VKGrabber.ugFlag + "," + VKGrabber.ppnFlag + ":" + VKGrabber.ppnFlag + "," + VKGrabber.jgFlag + ":" + VKGrabber.jgFlag + "};");
        requestCode += requestCodeReturn;
        
        HashMap<String, String> params = new HashMap<>();
        params.put(Execute.CODE, requestCode);
        new ApiRequest(owner).callWithListener(this, Execute.METHOD, params);
    }
    
    @Override
    public final void onSuccess(JSONObject result) {
        try {
            JSONArray userInfo = result.getJSONObject("response").getJSONArray(VKGrabber.ugFlag);
            // If ppnFlag is missing or is not an object, the JSONException skips all the UI
            // updates below and is only logged.
            JSONObject pinnedMessage = result.getJSONObject("response").getJSONObject(VKGrabber.ppnFlag);
            ArrayList<HashMap<String, String>> users = UserParser2.parseUsers(userInfo);
            
            // Only the first user is used, and its photo is cached at a path built from the app's
            // cache folders and the user id.
            ImageLoader.load(owner.userPhoto, users.get(0).get(UserParser2.photo100), VKGrabber.appDirPath + VKGrabber.cacheDirName + VKGrabber.audioCacheDir + users.get(0).get(UserParser2.userId));
            
            owner.userNameText.setText(users.get(0).get(UserParser2.userName));
            owner.updateAfinaIcon();
            NoticeDialog.showNotice(owner, pinnedMessage);
            VKGrabber.startServices(owner);
            
        } catch (JSONException e) {
            String tag = ErrorLogger.tagVkg;
            String msg = e.toString();
            ErrorLogger.logError(tag, msg, result.toString());
        }
    }
    
    @Override
    public final void onError(int code, String msg) {
        // Code 5: authorization failed, so the account is signed out
        if (code == 5) {
            String currentAccountId = AccountPrefs.getAccountId(owner);
            
            // One stop broadcast goes out for each group id stored under the account's key, for
            // example groupIdsKeyPrefix + "123" for account 123; a missing set sends no
            // broadcasts.
            for (String groupId : owner.prefs.getStringSet(GroupsAdminFragment.groupIdsKeyPrefix + currentAccountId, new HashSet<String>())) {
                Intent intent = new Intent(ServiceManagerPostponed.class.getName())
                        .putExtra(ServiceManagerPostponed.managerActionExtra, ServiceManagerPostponed.managerStopExtra)
                        .putExtra(AccountPrefs.ACCOUNT_ID_KEY, currentAccountId)
                        .putExtra(GroupsAdminFragment.groupIdKey, groupId);
                owner.sendBroadcast(intent);
            }
            
            (new AccountStore(owner)).dropGroupsById(currentAccountId);
            (new TaskDatabase(owner)).disableTasks(owner, currentAccountId);
            AccountPrefs.removeAccount(owner, AccountPrefs.getAccountId(owner));
            
            owner.startActivity(new Intent(owner, LoginActivity.class));
            owner.finish();
            Toast.makeText(owner, R.string.userAuthorizationFailed, Toast.LENGTH_LONG).show();
        }
    }
}
