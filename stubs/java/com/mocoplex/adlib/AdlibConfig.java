/*
 * Stand-in for the Adlib ad SDK's settings: records which ad platforms are bound; none is loaded.
 */
package com.mocoplex.adlib;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdlibConfig {
	private static final AdlibConfig instance = new AdlibConfig();
	private final Map<String, String> platforms = new LinkedHashMap<String, String>();

	public static AdlibConfig getInstance() {
		return instance;
	}

	public void bindPlatform(String platform, String className) {
		platforms.put(platform, className);
	}
}
