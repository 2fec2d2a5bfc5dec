/*
 * Fetches subscription details for a fixed list of SKUs from the billing service on a background
 * thread and hands them to the ProBuy screen. loadSkus turns each JSON entry of the response into
 * a map keyed by ProBuy's subs keys. onPostExecute then runs on the main thread and shows the
 * list, or an error toast when nothing was loaded.
 */
package com.vk.vkgrabber;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("StaticFieldLeak")
final class SkuDetailsLoader extends AsyncTask<Void, Void, ArrayList> {

    private ProBuy buy;

    SkuDetailsLoader(ProBuy buy) {
        this.buy = buy;
    }

    private ArrayList loadSkus() {

        ArrayList output = new ArrayList();

        try {

            String[] skusArray = {"com.vk.vkgrabber_1_month_99", "com.vk.vkgrabber_3_month_259", "com.vk.vkgrabber_6_month_459", "com.vk.vkgrabber_1_year_699"};
            String packageName = buy.getPackageName();

            if (buy.isProFlagSet()) {
                packageName = packageName.replaceAll("com.", "");
            }

            ArrayList skuList = new ArrayList(Arrays.asList(skusArray));

            Bundle nameValuePairs = new Bundle();
            nameValuePairs.putStringArrayList("ITEM_ID_LIST", skuList);

            // Ask the billing service for the subscription details of every SKU
            Bundle response = buy.billingHelper.getSkuDetails(3, packageName, "subs", nameValuePairs);
            ArrayList<String> responseList = response.getStringArrayList("DETAILS_LIST");

            // A null list ends the loop at once, giving an empty result.
            for (int i = 0; responseList != null && i < responseList.size(); ++i) {

                // A missing JSON field stops the loop. Maps already added are still returned, so
                // the result may be partial.
                JSONObject object = new JSONObject(responseList.get(i));
                HashMap details = new HashMap();

                details.put(ProBuy.subsIdKey, object.getString("productId"));
                details.put(ProBuy.subsPeriodKey, object.getString("subscriptionPeriod"));
                // Drops a space and a parenthesised suffix: "Month (X)" becomes "Month".
                details.put(ProBuy.subsTitleKey, object.getString("title").replaceAll("\\s\\(.*\\)", ""));
                details.put(ProBuy.subsPriceKey, object.getString("price"));
                output.add(details);
            }

        } catch (RemoteException | JSONException ignored) {
        }

        return output;
    }

    @Override
    protected final ArrayList doInBackground(Void... data) {
        return loadSkus();
    }

    @Override
    protected final void onPostExecute(ArrayList output) {

        // An empty output covers both a failed call and an empty response.
        if (!output.isEmpty()) {
            ProBuy.showSubscriptions(buy, output);

        } else {
            Toast.makeText(buy, R.string.proBuyErr, Toast.LENGTH_LONG).show();
        }
    }

}
