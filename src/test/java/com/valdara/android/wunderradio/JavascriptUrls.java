package com.valdara.android.wunderradio;

import android.webkit.WebView;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * On Android a javascript: URL runs in the page that is shown and does not navigate, so getUrl()
 * still gives the page's address; Robolectric's WebView takes it as the new page. This shadow
 * keeps Android's rule.
 */
@Implements(WebView.class)
public class JavascriptUrls extends ShadowWebView
{
	@Override
	protected void loadUrl(String url, Map<String, String> headers)
	{
		String page = getUrl();
		super.loadUrl(url, headers);
		if (url.startsWith("javascript:"))
			ReflectionHelpers.setField(this, "originalUrl", page);
	}
}
