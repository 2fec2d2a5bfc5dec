/*
 * Restores subscription purchases once the in-app billing service connects, then moves the login
 * on to the main screen. It pages through getPurchases with a continuation token and builds a map
 * of order, product, time and payload for each purchase. A session is saved for the checker's user
 * only when all three strings are non-empty and the a.a.a call on the data and signature returns
 * true. LoginAccessChecker binds it when the access response has no premium record, and it unbinds
 * itself when done.
 */
package com.vk.vkgrabber;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.vk.api.ErrorLogger;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

final class PurchaseRestoreConnection implements ServiceConnection {

    private JSONObject purchaseData;

    private IInAppBillingService billingService;

    private LoginAccessChecker owner;

    PurchaseRestoreConnection(LoginAccessChecker owner, JSONObject purchaseData) {
        this.owner = owner;
        this.purchaseData = purchaseData;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        billingService = IInAppBillingService.Stub.asInterface(service);
        String continuationToken = null;
        do {
            try {
                // API version 3 and type "subs". A null token asks for the first page, and each
                // page's INAPP_CONTINUATION_TOKEN feeds the next call until it comes back null.
                Bundle purchases = billingService.getPurchases(3, owner.activity.getPackageName(), "subs", continuationToken);
                // A missing code reads as -1 and, like any non-zero code, is logged through the
                // thrown exception; on the first page the token is still null, so the loop ends.
                int response = purchases.getInt("RESPONSE_CODE", -1);
                if (response == 0) {
                    List<String> purchaseDataList = purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    List<String> purchaseDataSignatureList = purchases.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    for (int i = 0; i < purchaseDataList.size(); ++i) {
                        String purchaseData = purchaseDataList.get(i);
                        String purchaseSignature = purchaseDataSignatureList.get(i);
                        // Any field missing from the purchase JSON stays "-1" in the saved map.
                        String orderId = "-1", productId = "-1", purchaseTime = "-1", developerPayload = "-1";
                        JSONObject purchaseJson = new JSONObject(purchaseData);
                        if (purchaseJson.has("orderId")) {
                            orderId = purchaseJson.getString("orderId");
                        }
                        if (purchaseJson.has("productId")) {
                            productId = purchaseJson.getString("productId");
                        }
                        if (purchaseJson.has("purchaseTime")) {
                            purchaseTime = purchaseJson.getString("purchaseTime");
                        }
                        if (purchaseJson.has("developerPayload")) {
                            developerPayload = purchaseJson.getString("developerPayload");
                        }

                        HashMap<String, String> purchaseInAppData = new HashMap<>();
                        purchaseInAppData.put(ProBuy.purchaseOrderIdKey, orderId);
                        purchaseInAppData.put(ProBuy.purchaseProductIdKey, productId);
                        purchaseInAppData.put(ProBuy.purchaseTimeKey, purchaseTime);
                        // The developer payload is stored under the account id key.
                        purchaseInAppData.put(ProBuy.purchaseAccountIdKey, developerPayload);

                        if (!TextUtils.isEmpty(purchaseData) && !TextUtils.isEmpty("YOUR_BASE64_ENCODED_PUBLIC_KEY") && !TextUtils.isEmpty(purchaseSignature)) {
                            if (android.support.a.a.a(android.support.a.a.d("YOUR_BASE64_ENCODED_PUBLIC_KEY"), purchaseData, purchaseSignature)) {
                                // Passes -1L as the timestamp, where the premium-record path in
                                // LoginAccessChecker passes the record's end_date.
                                owner.activity.application.saveSession(owner.userId, purchaseInAppData, -1L);
                            }
                        }
                    }
                    continuationToken = purchases.getString("INAPP_CONTINUATION_TOKEN");
                } else {
                    throw new Exception("Invalid response code");
                }
            } catch (RemoteException e) {
                ErrorLogger.logError(ErrorLogger.tagDrm, e.toString(), "");
            } catch (Exception e) {
                ErrorLogger.logError(ErrorLogger.tagDrm, e.toString(), "");
            }
        } while (continuationToken != null);
        // Runs whether or not any purchase was saved, then the binding is released.
        owner.activity.openMainScreen();
        owner.activity.unbindService(this);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        billingService = null;
    }

}
