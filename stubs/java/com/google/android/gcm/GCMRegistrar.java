/*
 * Stand-in for the GCM client library's registrar. It asks Google's services for a registration
 * id as the library does; with no such service on the device, nothing answers and the app stays
 * unregistered.
 */
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class GCMRegistrar {
	private static final String PREFERENCES = "com.google.android.gcm";

	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER").setPackage("com.google.android.gsf");
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		intent.putExtra("sender", String.join(",", senderIds));
		try {
			if (context.startService(intent) == null) {
				Log.i("GCMRegistrar", "no GCM service on this device");
			}
		} catch (RuntimeException e) {
			Log.i("GCMRegistrar", "GCM service not reachable", e);
		}
	}
}
