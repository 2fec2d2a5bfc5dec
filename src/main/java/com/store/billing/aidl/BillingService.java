package com.store.billing.aidl;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder interface to a billing service. Every call may throw RemoteException when the remote side
 * fails. The request overloads differ only in their parameter lists and all return a Bundle.
 */
public interface BillingService extends IInterface {
    int checkSupport(int number, String first, String second) throws RemoteException;

    Bundle request(int number, String first, String second, Bundle extras) throws RemoteException;

    Bundle request(int number, String first, String second, String third) throws RemoteException;

    Bundle request(int number, String first, String second, String third, Bundle extras) throws RemoteException;

    Bundle request(int number, String first, String second, String third, String fourth) throws RemoteException;

    Bundle request(int number, String first, String second, String third, String fourth, Bundle extras) throws RemoteException;

    Bundle request(int number, String first, List items, String second, String third, String fourth) throws RemoteException;

    int confirmItem(int number, String first, String second) throws RemoteException;

    int consumeWithExtras(int number, String first, String second, Bundle extras) throws RemoteException;

    int checkResult(int number, String first, String second) throws RemoteException;
}
