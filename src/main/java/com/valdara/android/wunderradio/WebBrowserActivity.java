/*
 * Shows the web page named by the launching intent's data URI in a WebView and runs a downloaded
 * script on every page that finishes loading. The script can start playback through a JavaScript
 * bridge named "WunderRadio", whose launchRadioURL opens RadioPlayerActivity with the stream URL.
 * The page is not loaded until the script fetch ends: the background task hands its result to
 * _onJsLoaded on the main thread. That method falls back to the bundled asset when the download
 * returned null, stores the script, and only then loads the requested URL.
 */
package com.valdara.android.wunderradio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valdara.android.util.Pair;
import com.valdara.android.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class WebBrowserActivity extends Activity {
	private static final String TAG                         = "WebBrowserActivity";
	private static final String INJECT_JS_FILE_NAME         = "android_inject.js";
	private static final String INJECT_JS_DOWNLOAD_URL_STRING = "https://radio-service.example/support/wunderradio/android_inject.js";	

	/**
	 * Kept so the bridge class can use this activity as the Context for the player intent.
	 */
	private Activity _activity;
	/**
	 * Script body to inject, or null before the fetch ends or when both download and asset read
	 * fail; onPageFinished injects nothing while it is null.
	 */
	private String _injectJs;    
	private WebView _webView;
	private String _requestURLString = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_activity = this;

		_injectJs = null;

		setContentView(R.layout.webview);
		_webView = ((WebView)findViewById(R.id.wv1));

		Intent intent = getIntent();
		// Stored now but loaded only in _onJsReady, after the script fetch completes.
		_requestURLString = intent.getDataString();

		Log.d(TAG,"inside WebBrowserActivity.onCreate(" + _requestURLString + ")");


		_webView.getSettings().setJavaScriptEnabled(true);
		class  MyJavaScriptInterface{
			public void launchRadioURL(String url)
			{
				Log.e(TAG,"launch this url:" + url);
				Intent intent =  new Intent(_activity,RadioPlayerActivity.class);
				intent.setData(Uri.parse(url)); // pass url to be played by RadioPlayerActivity
				intent.putExtra("wui_id","webentered:web=" + _webView.getUrl() + "~stream="+url);
				intent.putExtra("action", "play");
				startActivity(intent);
			}
		}

		_webView.addJavascriptInterface( new MyJavaScriptInterface() , "WunderRadio");
		_webView.setWebChromeClient(new WebChromeClient() {
			@Override public boolean onJsAlert(WebView view, String url, String message, final JsResult result_js) {
				Log.d(TAG, "onJsAlert: " + message);
				// Confirming at once and returning true shows no dialog, so page alerts only reach
				// the log.
				result_js.confirm();
				return true;
			}
		});
		_webView.setWebViewClient(new WebViewClient() {
			@Override public void onPageStarted(WebView view, String url, Bitmap favIcon) {
				_webView.requestFocus();
			}
			@Override public void onPageFinished(WebView view, String url) {
				Log.d(TAG, "onPageFinished: " + url);                
				if (_injectJs != null) {                    
					// Wraps the script in an immediately invoked function through a javascript:
					// URL so its variables stay local; this repeats for every finished page,
					// including later navigations.
					_webView.loadUrl("javascript:(function(){" + _injectJs + "})()");
				}
			}
			@Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d(TAG, "shouldOverrideUrlLoading: " + url);
				// Returning false keeps every link inside this WebView instead of handing it to
				// another app.
				return false;
			}
		});
		// Page loading is chained after this fetch rather than started here.
		_loadInjectJs();

	}
	private void _loadInjectJs() {
		InjectJavascriptDownloadTask injectJsDownloadTask = new InjectJavascriptDownloadTask();
		injectJsDownloadTask.execute(INJECT_JS_DOWNLOAD_URL_STRING);
	}

	private void _onJsLoaded(String js) {
		// fall back to the bundled script when the download failed
		if (js == null) try {
			// If the asset also cannot be read, _injectJs stays null and the page still loads
			// without injection.
			js = Utils.readInputStreamAsString(getAssets().open(INJECT_JS_FILE_NAME), "UTF-8", 0);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			js = null;
		}
		_injectJs = js;
		// Reached on both the downloaded and the fallback path, so the page is always loaded
		// exactly once per fetch.
		_onJsReady();
	}

	private void _onJsReady() {
		_webView.loadUrl(_requestURLString);
	}

	class InjectJavascriptDownloadTask extends AsyncTask<String, Void, String> {
		@Override protected String doInBackground(String... urlStrings) {
			try {
				URL url = new URL(urlStrings[0]);
				URLConnection urlConnection = url.openConnection();
				// A read stalling past 2000 ms throws IOException, which makes this return null
				// and selects the bundled script.
				urlConnection.setReadTimeout(2000);
				Pair<String, String> contentTypeAndCharset = Utils.getContentTypeAndCharsetFromURLConnection(urlConnection); 
				// Uses the charset from the response headers, or UTF-8 when no content type could
				// be read.
				String charsetName = (contentTypeAndCharset == null ? "UTF-8" : contentTypeAndCharset.second);                
				InputStream inputStream = urlConnection.getInputStream();
				return Utils.readInputStreamAsString(inputStream, charsetName, 0);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
			return null;
		}
		@Override protected void onPostExecute(String jsString) {
			// Runs on the main thread, so the WebView can be touched from here.
			_onJsLoaded(jsString);
		}
	}
}
