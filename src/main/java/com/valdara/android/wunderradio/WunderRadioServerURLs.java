/*
 * Builds the directory, search, station and now-playing server URLs by filling format templates,
 * where %1$s is the device id and %2$s is the search text or wui id, inserted as given.
 */
package com.valdara.android.wunderradio;

import android.content.Context;
import android.telephony.TelephonyManager;

public class WunderRadioServerURLs {
	private static final String ROOT_DIRECTORY_URL =
		"http://radio-service.example/support/wunderradio/directory.asp?device=android&deviceId=%1$s&version=1.9";

	private static final String SEARCH_URL =
		"http://radio-service.example/support/wunderradio/search.php?device=android&deviceId=%1$s&version=1.9&query=%2$s";

	private static final String SKIN_URL =
		"http://radio-service.example/support/wunderradio/station_request.php?device=android&deviceId=%1$s&wuiId=%2$s&version=1.9";

	private static final String RECOMMEND_URL =
		"http://radio-service.example/support/wunderradio/station_request.php?device=android&deviceId=%1$s&displaytype=nowplaying&wuiId=%2$s&version=1.9";
	
	public static String getRootDirectoryURL(Context context) {
		return String.format(ROOT_DIRECTORY_URL, _getDeviceId(context));
	}

	public static String getSearchURL(Context context, String toSearch) {
		return String.format(SEARCH_URL, _getDeviceId(context), toSearch);
	}

	public static String getSkinURL(Context context, String wuiId) {
		return String.format(SKIN_URL, _getDeviceId(context), wuiId);
	}

	public static String getRecommendURL(Context context, String wuiId) {
		return String.format(RECOMMEND_URL, _getDeviceId(context), wuiId);
	}

	/**
	 * With no telephony service the id is empty, giving "deviceId=&version=1.9"; if getDeviceId
	 * returns null, String.format writes the text null.
	 */
	private static String _getDeviceId(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null ? "" : telephonyManager.getDeviceId());
	}
}
