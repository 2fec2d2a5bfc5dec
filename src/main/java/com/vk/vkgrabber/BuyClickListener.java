/*
 * Starts a subscription purchase for one SKU when its view is clicked. It asks the billing service
 * in buy.billingHelper for a buy intent and launches it, so the result comes back to buy under
 * request code 1234.
 */
package com.vk.vkgrabber;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;

import com.vk.api.AccountPrefs;

final class BuyClickListener implements View.OnClickListener {

    private ProBuy buy;
    private String sku;

    BuyClickListener(ProBuy buy, String sku) {
        this.buy = buy;
        this.sku = sku;
    }

    @Override
    public final void onClick(View click) {

        try {

            // Uses billing API version 3 with the subscription type "subs", and passes the account
            // id as the developer payload. billingHelper must already have been set by the service
            // connection.
            Bundle buyIntentBundle = buy.billingHelper.getBuyIntent(3, buy.getPackageName(), sku, "subs", AccountPrefs.getAccountId(buy));

            PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");

            // If the bundle has no BUY_INTENT, the click does nothing. Remote and send failures
            // are also swallowed.
            if (pendingIntent != null) {
                buy.startIntentSenderForResult(pendingIntent.getIntentSender(), 1234, new Intent(), 0, 0, 0, null);
            }

        } catch (RemoteException | IntentSender.SendIntentException ignored) {
        }
    }

}
