package com.valdara.android.wunderradio;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

public class WunderradioURLHandlerActivity extends Activity {

	private static final String TAG = "WunderradioURLHandlerActivity";
	/**
	 * Matched against the "action" query parameter with compareToIgnoreCase, so "PLAY" works too.
	 */
	public static final String ACTION_PLAY = "play";
	public static final String ACTION_OPEN = "open";
	public static final String ACTION_ADDTOHOME = "addtohome";
	public static final String ACTION_SAFARI = "safari";
	public static final String ACTION_SLEEP = "sleep";

	/**
	 * Keys are read from the calling intent and copied onto the shortcut intent, so a shortcut
	 * brings the name and wui id back with it.
	 */
	public static final String EXTRA_KEY_STATION_NAME = "station name";
	public static final String EXTRA_KEY_STATION_WUI_ID = "station wui_id";
	public static final String EXTRA_KEY_STATION_LOGO = "station logo";	

	/**
	 * Set from the binder when PlayerServiceConnection connects and cleared on disconnect.
	 */
	private Player _playerService = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		Intent callingIntent = getIntent();

		Log.d(TAG, "WunderradioURLHandlerActivity: " + callingIntent + ", extras: " + callingIntent.getExtras());
		// first, check if we've got data and valid scheme for sure
		String data = callingIntent.getDataString();
		if (data == null) {
			Log.w(TAG, "WunderradioURLHanderActivity: no data in calling intent.");
			this.finish();
		} else {			
			Uri callingUri = Uri.parse(data);

			// getScheme is null for relative data, so the null check comes before the
			// case-insensitive comparison.
			if (callingUri.getScheme() == null || callingUri.getScheme().compareToIgnoreCase("wunderradio") != 0) {
				Log.w(TAG, "WunderradioURLHandlerActivity: Unknown scheme: " + callingUri.getScheme());
				this.finish();
			} else {
				// ok, we've got "wunderradio://" scheme. Let's check "action" parameter (how we will proceed our action)
				String action = callingUri.getQueryParameter("action");
				if (action == null) {
					Log.w(TAG, "WunderradioURLHandlerActivity: no action in calling uri " + data);
					this.finish();
				} else {

					// ok, we've got "action" parameter, let's check it against possible actions.
					if (action.compareToIgnoreCase(ACTION_PLAY) == 0) {
						String stationUrlString = callingUri.getQueryParameter("station");
						if (stationUrlString == null) {
							Log.w(TAG, "WunderradioURLHandlerActivity: no station in query " + data);
						} else {
							_playStation(stationUrlString);	
						}
					} else if (action.compareToIgnoreCase(ACTION_ADDTOHOME) == 0) {
						// Add-to-home and open read "url", while play reads "station".
						String stationUrlString = callingUri.getQueryParameter("url");
						if (stationUrlString == null) {
							Log.w(TAG, "WunderradioURLHandlerActivity: no station in query " + data);
						} else {
							_addShortcutToHome(stationUrlString, callingIntent.getStringExtra(EXTRA_KEY_STATION_NAME), callingIntent.getParcelableExtra(EXTRA_KEY_STATION_LOGO), callingIntent.getStringExtra(EXTRA_KEY_STATION_WUI_ID));
						}
					} else if (action.compareToIgnoreCase(ACTION_OPEN) == 0) {
						String stationUrlString = callingUri.getQueryParameter("url");
						if (stationUrlString == null) {
							Log.w(TAG, "WunderradioURLHandlerActivity: no station in query " + data);
						} else {
							// Hands the directory URL and station name to CommonActionsHandler;
							// this activity still finishes right after.
							new CommonActionsHandler(this).showRadioDirectory(stationUrlString, callingIntent.getStringExtra(EXTRA_KEY_STATION_NAME), false);
						}
					} else if (action.compareToIgnoreCase(ACTION_SAFARI) == 0) {
						String urlString = callingUri.getQueryParameter("url");
						if (urlString == null) {
							Log.w(TAG, "WunderradioURLHandlerActivity: no url in query " + data);
						} else {
							_openBrowser(urlString);
						}
					} else if (action.compareToIgnoreCase(ACTION_SLEEP) == 0) {
						try {
							// A missing parameter makes parseInt(null) throw, and text like "abc"
							// throws too; both are caught and logged.
							_sleepAfterMinutes(Integer.parseInt(callingUri.getQueryParameter("minutes")));							
						} catch (Exception e) {
							Log.w(TAG, "WunderRadioURLHandlerActivity: invalid minutes in sleep action: " + data);
						}
					} else {
						Log.w(TAG, "WunderRadioURLHandlerActivity: Unknown action in uri " + data);
					}
					// Runs after every action branch; any activity or browser started above keeps
					// running after this one closes.
					finish();
				}
			}
		}
	}

	private void _addShortcutToHome(String stationUrlString, String shortcutName, Bitmap shortcutIcon, String shortcutWuiId) {
		Intent shortcutStartIntent = new Intent();
		shortcutStartIntent.setData(Uri.parse("wunderradio://?action=play&station=" + Uri.encode(stationUrlString)));
		shortcutStartIntent.putExtra(EXTRA_KEY_STATION_NAME, shortcutName);
		shortcutStartIntent.putExtra(EXTRA_KEY_STATION_WUI_ID, shortcutWuiId);
		
		Intent intentToCreateShortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		intentToCreateShortcut.putExtra("android.intent.extra.shortcut.NAME", shortcutName);
		// Without a logo bitmap, the application's own icon resource is used.
		if (shortcutIcon != null) {
			intentToCreateShortcut.putExtra("android.intent.extra.shortcut.ICON", shortcutIcon);
		} else {
			intentToCreateShortcut.putExtra("android.intent.extra.shortcut.ICON_RESOURCE", Intent.ShortcutIconResource.fromContext(this, R.drawable.icon));
		}
		intentToCreateShortcut.putExtra("android.intent.extra.shortcut.INTENT", shortcutStartIntent);

		// The launcher handles this broadcast; no result comes back here.
		this.sendBroadcast(intentToCreateShortcut);
	}

	private void _openBrowser(String urlString) {
		// Opens the URL in whatever activity handles ACTION_VIEW for it.
		Intent openBrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
		startActivity(openBrowserIntent);
	}

	private void _sleepAfterMinutes(int waitMinutes) {
		// Bound through the application, since this activity finishes before the connection comes.
		getApplicationContext().bindService(new Intent(PlayerService.class.getName()), new PlayerServiceConnection(waitMinutes), 0);
	}

	private void _playStation(String stationUrlString) {
		Intent intent = new Intent(this, RadioPlayerActivity.class);
		intent.setData(Uri.parse(stationUrlString));
		intent.putExtra("action", "play");
		// Both extras come from the calling intent and are null when the URI arrived without them.
		intent.putExtra("title", this.getIntent().getStringExtra(EXTRA_KEY_STATION_NAME));
		intent.putExtra("wui_id", this.getIntent().getStringExtra(EXTRA_KEY_STATION_WUI_ID));
		startActivity(intent);
	}

	/**
	 * Used once per sleep request: it passes the minutes on connection and then unbinds itself.
	 */
	class PlayerServiceConnection implements ServiceConnection {

		private static final String TAG = "WunderradioURLHandlerActivity.PlayerServiceConnection";
		private int _minutesBeforeStop = 0;

		public PlayerServiceConnection(int minutesBeforeStop) {
			this._minutesBeforeStop = minutesBeforeStop;
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(TAG, "onServiceConnected.");
			_playerService = Player.Stub.asInterface(service);
			try {
				// A RemoteException is only logged; the unbind below still runs.
				_playerService.setStopAfterMinutes(_minutesBeforeStop);
			} catch (RemoteException re) {
				re.printStackTrace();
			}
			// Unbinds through the application context, the same context that bound it, since the
			// activity itself is already gone.
			getApplicationContext().unbindService(this);
		}

		public void onServiceDisconnected(ComponentName name) {
			Log.d(TAG, "onServiceDisconnected.");
			_playerService = null;
		}
	}
}
