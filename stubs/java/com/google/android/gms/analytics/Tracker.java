/*
 * Stand-in for Google Analytics' Tracker: logs the hits it is sent; nothing leaves the device.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
	private final String trackingId;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void send(Map<String, String> params) {
		Log.i("Analytics", trackingId + " " + params);
	}
}
