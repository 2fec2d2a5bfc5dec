package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder interface to a billing service. Every call may throw RemoteException when the remote side
 * fails. The request overloads differ only in their parameter lists and all return a Bundle.
 */
public interface IInAppBillingService extends IInterface {
    /**
     * The binder side of the interface. The app binds to the store's service and gets the store's
     * own object back through the local binder, as a store in the same process hands it.
     */
    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            return binder == null ? null : (IInAppBillingService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    int isBillingSupported(int number, String first, String second) throws RemoteException;

    Bundle getSkuDetails(int number, String first, String second, Bundle extras) throws RemoteException;

    Bundle getPurchases(int number, String first, String second, String third) throws RemoteException;

    Bundle getPurchaseHistory(int number, String first, String second, String third, Bundle extras) throws RemoteException;

    Bundle getBuyIntent(int number, String first, String second, String third, String fourth) throws RemoteException;

    Bundle getBuyIntentExtraParams(int number, String first, String second, String third, String fourth, Bundle extras) throws RemoteException;

    Bundle getBuyIntentToReplaceSkus(int number, String first, List items, String second, String third, String fourth) throws RemoteException;

    int consumePurchase(int number, String first, String second) throws RemoteException;

    int isBillingSupportedExtraParams(int number, String first, String second, Bundle extras) throws RemoteException;

    int stub(int number, String first, String second) throws RemoteException;
}
