/*
 * Connects the Android billing service to the ProBuy screen. On connect it stores the service
 * interface in buy.billingHelper and starts loading subscription details. On disconnect it clears
 * that field.
 */
package com.vk.vkgrabber;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

final class BillingServiceConnection implements ServiceConnection {

    private ProBuy buy;

    BillingServiceConnection(ProBuy buy) {
        this.buy = buy;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {

        // This must be set before the loader starts, because SkuDetailsLoader reads billingHelper
        // on its background thread.
        buy.billingHelper = IInAppBillingService.Stub.asInterface(service);

        new SkuDetailsLoader(buy).execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        buy.billingHelper = null;
    }

}
