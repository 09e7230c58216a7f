/*
 * Stand-in for Google Play's in-app billing service (AIDL, API 3). There is no Play store here:
 * a binder that is not an IInAppBillingService of its own gets the unpaid store, which owns
 * nothing and sells nothing.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {
	String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {
		/** BILLING_UNAVAILABLE, as the store answers when it cannot sell. */
		static final int BILLING_UNAVAILABLE = 3;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IInAppBillingService asInterface(IBinder binder) {
			IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IInAppBillingService) {
				return (IInAppBillingService) local;
			}
			return new Stub() {
				public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
					Bundle owned = new Bundle();
					owned.putInt("RESPONSE_CODE", 0);
					owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
					owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
					owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
					return owned;
				}

				public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
					return BILLING_UNAVAILABLE;
				}

				public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
					Bundle answer = new Bundle();
					answer.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
					return answer;
				}
			};
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
