/*
 * Contract for playlist parsers: detect data they handle and extract its entry URLs.
 */
package com.valdara.android.wunderradio.playlist;

import java.util.List;

public interface PlayListParserInterface {

	boolean 		doIHandleThis(String data, String coreUrl);
	
	List<String>	parseData(String data, String url);

}
