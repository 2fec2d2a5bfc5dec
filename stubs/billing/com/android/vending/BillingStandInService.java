// Stand-in for the Play store's billing service (the store app is not here). It answers as a store
// with no purchases: products have details, a purchase can't be made, and the list of purchases is
// empty unless a test's own call adds one. A run or test registers it for the billing BIND intent.
package com.android.vending;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingStandInService extends Service {
    private static final int OK = 0;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int DEVELOPER_ERROR = 5;
    private static final ArrayList<String> purchases = new ArrayList<>();
    private static final ArrayList<String> signatures = new ArrayList<>();

    /** For a test only: the store then lists this purchase, as a store holds one the user made. */
    public static void addPurchaseForTest(String purchaseData, String signature) {
        purchases.add(purchaseData);
        signatures.add(signature);
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion >= 3 ? OK : BILLING_UNAVAILABLE;
        }

        // Product ids read "<package>_<n>_<month|year>_<price>"; details are computed from the id.
        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle result = new Bundle();
            ArrayList<String> details = new ArrayList<>();
            Pattern sku = Pattern.compile(Pattern.quote(packageName) + "_(\\d+)_(month|year)_(\\d+)");
            for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                Matcher m = sku.matcher(id);
                if (!m.matches()) {
                    continue;
                }
                try {
                    details.add(new JSONObject().put("productId", id).put("type", type)
                            .put("subscriptionPeriod", "P" + m.group(1) + (m.group(2).equals("month") ? "M" : "Y"))
                            .put("title", "Pro " + m.group(1) + " " + m.group(2) + " (VK Grabber)")
                            .put("price", m.group(3) + " \u20bd").toString());
                } catch (JSONException ignored) {
                }
            }
            result.putInt("RESPONSE_CODE", details.isEmpty() ? DEVELOPER_ERROR : OK);
            result.putStringArrayList("DETAILS_LIST", details);
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", OK);
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(purchases));
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(signatures));
            return result;
        }

        // No purchase can be made here: the store answers that billing is unavailable.
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
            return result;
        }

        @Override
        public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
            return getPurchases(apiVersion, packageName, type, continuationToken);
        }

        @Override
        public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
            return getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
        }

        @Override
        public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List oldSkus, String sku, String type, String developerPayload) {
            return getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return DEVELOPER_ERROR;
        }

        @Override
        public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
            return isBillingSupported(apiVersion, packageName, type);
        }

        @Override
        public int stub(int apiVersion, String packageName, String type) {
            return BILLING_UNAVAILABLE;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
