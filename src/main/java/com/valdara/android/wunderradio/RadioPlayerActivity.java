package com.valdara.android.wunderradio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valdara.android.wunderradio.skin.ImageLink;
import com.valdara.android.wunderradio.skin.ImageLink.SelectItem;
import com.valdara.android.wunderradio.skin.ScreenSkin;
import com.valdara.android.wunderradio.skin.ScreenSkinLoadInterface;
import com.valdara.android.wunderradio.skin.ScreenSkinLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The radio player screen.
 * The intent data is the URL of the stream to be played.
 */

public class RadioPlayerActivity extends Activity implements ScreenSkinLoadInterface {
	/**
	 * Tag constant for logging
	 */
	private static final String TAG = "RadioPlayerActivity";
	
	/**
	 * Constants for wuiId.
	 */
	private static final String TEMP_WUI_ID_PREFIX = "temp:";
	
	/**
	 * Action constants
	 */
	public static final String EXTRA_ACTION = "action";
	public static final String ACTION_PLAY = "play";
	public static final String ACTION_SHOW_PLAYING = "showPlaying";

	/**
	 * Extra data constants
	 */
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_WUI_ID = "wui_id";
	
	/**
	 * The player service.
	 */
	private Player _playerService = null;
	
	/**
	 * The service connection between the activity and the service.
	 */
	private ServiceConnection _serviceConnection = null;

	/**
	 * The callback registered with the service, unregistered again at destroy.
	 */
	private RemoteDataCallbackImpl _remoteCallback = null;
	
	/**
	 * The metadata updated handler.
	 */
	private MetaDataUpdatedHandler _metaDataUpdatedHandler = null;

	/**
	 * The metadata map copy.
	 */
	private Map<String,String> _playerMetaDataMap = new HashMap<String,String>();
	
	/**
	 * The title of the thing currently playing.
	 */
	private String _title;
	
	/**
	 * The URL or URI of the thing currently playing.
	 */
	private String _urlString;
	
    /**
     * The WUI id of the thing currently playing.
     */
    private String _wuiId;
	
	/**
	 * The boolean indicate whether it is playing or not.
	 */
	private boolean _inPlaying = false;
	
	/**
	 * The current screen skin. Null if none.
	 */
	private ScreenSkin _screenSkin = null;

	/**
	 * The screen skin loader.
	 */
	private ScreenSkinLoader _screenSkinLoader = null;
	
	/**
	 * The wake lock.
	 */
	private PowerManager.WakeLock _wakeLock = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Create the screen skin loader.
		_screenSkinLoader = new ScreenSkinLoader(this, this);
		
		// setting the contentview to be radio_player.xml
		setContentView(R.layout.radio_player);
		_resetScreenSkin();
		
		// Force the link layout to layout.
		View linkLayout = findViewById(R.id.links_layout);
		linkLayout.requestLayout();
		
		// Get things out of the extra if any. 
		// The data is the stream URL in text string.
		final Intent callerIntent = this.getIntent();
		_urlString = callerIntent.getDataString();
		_wuiId = (String) callerIntent.getExtras().get(EXTRA_WUI_ID);
        // A missing or empty WUI id becomes "temp:" plus the stream URL. Ids with this prefix
        // never fetch a skin from the server, and they still give the station a key for favorites.
        if (_wuiId == null || _wuiId.length() == 0) {
            _wuiId = TEMP_WUI_ID_PREFIX + _urlString;
        }
        _title = (String) callerIntent.getExtras().get(EXTRA_TITLE);
        String action = (String) callerIntent.getExtras().get(EXTRA_ACTION);
        
		_metaDataUpdatedHandler = new MetaDataUpdatedHandler();

		// bindService with flags 0 does not create the service, so it is started here first.
		// Started this way, it keeps running after this activity unbinds.
		if (!PlayerService.anyServiceRunning) {
			startService(new Intent(PlayerService.class.getName()));
		}
		// Set up a service connection so that we've got something to do when
		// the service is connected. 
		_serviceConnection = new PlayerServiceConnection(_urlString, _wuiId, action);
		
		// Connect to the service
		this.bindService(new Intent(PlayerService.class.getName()), _serviceConnection, 0);

	}
	
	@Override
	protected void onStart() {
		Log.d(TAG, TAG + ": onStart() called");
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		Log.d(TAG, TAG + ": onStop() called");
		super.onStop();
	}
	
	@Override
	protected void onResume() {
		Log.d(TAG, "RadioPlayActivity: onResume() called");
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		Log.d(TAG, "RadioPlayActivity: onPause() called");
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, TAG + ": onDestroy() called");
		// Announce that this handler is being destroyed.
        LogUtil.i(TAG + ": onDestroy() called.");
		// Unbind from the service, connected or not, and stop its callbacks to this activity.
		if (_playerService != null) {
			try {
				_playerService.unregisterCallback(_remoteCallback);
			} catch (RemoteException re) {
				Log.e(TAG, "Could not unregister callback: " + re.getMessage());
			}
		}
		if (_serviceConnection != null) {
			this.unbindService(_serviceConnection);
		} 
		super.onDestroy();
	}
	
	//
	// Overriding the radio player menu
	//
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean rv = super.onCreateOptionsMenu(menu);
		if (rv) {
			MenuInflater menuInflater = getMenuInflater();
			menuInflater.inflate(R.menu.radio_player_menu, menu);
			rv = true;
		}
		return rv;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean rv = super.onPrepareOptionsMenu(menu);
		if (rv) {
		    // Favorites are keyed by WUI id, falling back to the URL when there is no id.
		    String wuiIdForCurrentStation = null;
		    if (_wuiId != null) {
		        wuiIdForCurrentStation = _wuiId;
		    } else {
		        wuiIdForCurrentStation = _urlString;
		    }
			final Favorite fav = FavoritesStore.getStore(this).getFavorite(Favorite.TYPE_AUDIO, wuiIdForCurrentStation);
			MenuItem menuItem = menu.findItem(R.id.menu_item_add_to_favorites);
			if (menuItem != null) {
				if (fav != null) {
					menuItem.setTitle(R.string.menu_item_remove_from_favorites);
					menuItem.setIcon(android.R.drawable.ic_menu_delete);
				} else {
					menuItem.setTitle(R.string.menu_item_add_to_favorites);
					menuItem.setIcon(android.R.drawable.ic_menu_add);
				}
			}
			rv = true;
		}
		return rv;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rv = false;
		switch (item.getItemId()) {
		case R.id.menu_item_stations :
			CommonActionsHandler actionsHandler = new CommonActionsHandler(this);
			actionsHandler.showRadioDirectory(null, "", false);
			rv = true;
			break;
		case R.id.menu_item_play_url :
			actionsHandler = new CommonActionsHandler(this);
			actionsHandler.playFromUrl();
			rv = true;
			break;
		case R.id.menu_item_quit :
			actionsHandler = new CommonActionsHandler(this);
			actionsHandler.quitApplication();
			rv = true;
			break;
		case R.id.menu_item_add_to_favorites :
			// Pressed Add/Remove favorites
			Favorite fav = FavoritesStore.getStore(this).getFavorite(Favorite.TYPE_AUDIO, _wuiId);
			actionsHandler = new CommonActionsHandler(this);
			if (fav != null) {
				actionsHandler.removeFromFavorites(fav, fav.getTitle());
			} else {
				if (_title == null || _title.length() == 0) {
					// title is not known, ask for it.
					actionsHandler.showSingleEditDialog(R.string.enter_title_for_this_favorite, 
							new EnterTitleOnClickListener(actionsHandler, _urlString, _wuiId));
				} else {
					actionsHandler.addToFavorites(new Favorite(_title, _urlString, Favorite.TYPE_AUDIO, _wuiId));
				}
			}
			rv = true;
			break;
		case R.id.menu_item_show_favorites : 
			actionsHandler = new CommonActionsHandler(this);
			actionsHandler.showFavorites();
			rv = true;
			break;
		default :
			rv = super.onOptionsItemSelected(item);
			break;
		}
		return rv;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog rv = null;
		
		if (_screenSkin != null) {
			ImageLink imageLink = _screenSkin.getImageLinks().get(id);
			List<SelectItem> selectItemList = imageLink.getSelectItems();
			String[] items = new String[selectItemList.size()];
			for (int i = 0; i < items.length; i++) {
				items[i] = selectItemList.get(i).getText();
			}
			
			MutableStringArrayAdapter adapter = new MutableStringArrayAdapter(this, items);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Selections");
			builder.setAdapter(adapter, new ImageLinkSelectItemOnClickListener(selectItemList));
			builder.setItems(items, new ImageLinkSelectItemOnClickListener(selectItemList));
			
			rv = builder.create();
		}
		
		return rv;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		final TagSubstitution tagSubst = new TagSubstitution('#');
		final AlertDialog alertDialog = (AlertDialog) dialog;
		ListView selectionListView = alertDialog.getListView();
		MutableStringArrayAdapter selectionListAdapter = (MutableStringArrayAdapter) selectionListView.getAdapter();
		// The tags are taken from the select items each time, since the adapter holds the texts
		// of the last showing.
		List<SelectItem> selectItemList = _screenSkin.getImageLinks().get(id).getSelectItems();
		for (int i = 0; i < selectionListAdapter.getCount(); i++) {
			String substitutedString = tagSubst.substitute(selectItemList.get(i).getText(), new TagSubstitution.TagHandler(){
				@Override
				public String onTag(String tag) {
					String rv = _playerMetaDataMap.get(tag);
					if (rv == null) {
						rv = "";
					}
					return rv;
				}});
			selectionListAdapter.setItem(i, substitutedString);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Ignore for now!!!
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Set the current playing station.
	 * @param urlString the URL of the playing station.
	 * @param wuiId the WUI id of the playing station.
	 */
	private void setCurrentStation(final String urlString, final String wuiId) {
		_urlString = urlString;
		_wuiId = wuiId;
	}

	/**
	 * Handles the action of an image link that has no select items.
	 * @param imageLink the hit image link.
	 */
	private void _handleImageLink(final ImageLink imageLink) {
		// A "url" attribute wins over "dir_url". A link with neither does nothing.
		String urlString = imageLink.getAttribute("url");
		imageLink.getAttribute("openinsafari");
		String viewURLString = imageLink.getAttribute("dir_url");
		if (urlString != null && urlString.trim().length() > 0) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString.trim()));
			startActivity(intent);
		} else if (viewURLString != null && viewURLString.trim().length() > 0) {
			Intent intent = new Intent(this, RadioBrowserActivity.class);
			Uri uri = Uri.parse(viewURLString.trim());
			intent.setData(uri);
			intent.putExtra("title", "Stations like " + _title);
			startActivity(intent);
		}
	}
	
	/**
	 * Handles the action of a select item from the players screen's image link.
	 * @param selectItem the hit select item.
	 */
	private void _handleImageLinkSelectItem(final SelectItem selectItem) {
		if (_screenSkin != null) {
			String url = selectItem.getURL();
			Log.d(TAG, "_handleImageLinkSelectItem: URL = " + url);
			
			// Tags are filled from the current metadata before parsing, so the final URI depends
			// on what is playing. A URI without a scheme cannot be resolved for ACTION_VIEW, so it
			// is only logged.
			if (url != null && url.trim().length() > 0) {
				TagSubstitution substitution = new TagSubstitution('#');
				url = substitution.substitute(url, new TagSubstitution.TagHandler(){
					@Override
					public String onTag(String tag) {
						String rv = _playerMetaDataMap.get(tag);
						if (rv == null) {
							rv = "";
						}
						return rv;
					}});
				Uri linkUri = Uri.parse(url.trim());
				if (linkUri.getScheme() == null) {
					Log.w(TAG, "No scheme in " + url);
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW, linkUri);
					Bitmap logoBitmap = null;
					ImageLink stationLogo = _screenSkin.getStationLogo();
					if (stationLogo != null) {
						logoBitmap = stationLogo.getDrawable() == null ? null : stationLogo.getDrawable().getBitmap();
					}
					// The logo extra is null when the skin has no station logo or its image has
					// not loaded.
					intent.putExtra("station logo", logoBitmap);
					intent.putExtra("station name", _title);
					intent.putExtra("station wui_id", _wuiId);
					startActivity(intent);
				}
			}
		}
	}
	
	/**
	 * Shows the player screen for what is currently playing, or that nothing is playing.
	 */
	private void _showPlaying(final String urlString, final String wuiId) {
		// When nothing is playing, the play/pause button and volume control are disabled, so the
		// user cannot start playback from this screen.
		if (!_inPlaying) {
			TextView statusTextView = (TextView) findViewById(R.id.player_status);
			statusTextView.setText("There is nothing playing");
			
			View playPauseButtonView = findViewById(R.id.play_pause_button);
			View playPauseVolumeView = findViewById(R.id.play_pause_volume);
			
			//Disable clicks
			playPauseButtonView.setEnabled(false);
			playPauseVolumeView.setEnabled(false);
		} else {
			// If there is no skin, then try to get one.
			if (wuiId != null && wuiId.length() != 0 && !wuiId.startsWith(TEMP_WUI_ID_PREFIX)) {
				ScreenSkin skin = _screenSkinLoader.loadFromLocalCache();
				if (skin == null) {
					_screenSkinLoader.loadFromServer(WunderRadioServerURLs.getSkinURL(this, wuiId));
				}
			} else {
				_renderScreenSkin();
			}
		}
	}
	
	/**
	 * Start playing, but only if not already playing.
	 * If successful, sets the playing flag to true.
	 */
	private void _startPlaying() {
		if (!_inPlaying) {
			if (_tellServiceToPlay()) {
				_setPlayState(true);
			}
		}
	}
	
	/**
	 * Start playing, but only if not already playing.
	 * If successful, sets the playing flag to true.
	 * @param title the title of the thing that is to be played.
	 * @param urlString the URL string of the thing that is to be played.
	 * @param wuiId the WUI id of the thing that is to be played.
	 */
	private void _startPlaying(final String title, final String urlString, final String wuiId) {
		// The skin request is started before playback is requested, so the skin can arrive while
		// the stream connects.
		if (!_inPlaying) {
			_startToGetSkinTask(wuiId);
			
			if (_tellServiceToPlay(title, urlString, wuiId)) {
				_setPlayState(true);
			}
		}
	}
	
	/**
	 * Stop playing, but only if playing.
	 * If successful, sets the playing flag to false.
	 */
	private void _stopPlaying() {
		if (_inPlaying) {
			if (_tellServiceToPause()) {
				_setPlayState(false);
			}
		}
	}
	
	/**
	 * Stopping clears the metadata copy. This keeps the last station's tags out of link and dialog
	 * substitution.
	 */
	private void _setPlayState(final boolean playing) {
		_inPlaying = playing;
		
		ImageView buttonView = (ImageView) RadioPlayerActivity.this.findViewById(R.id.play_pause_button);
		
		if (_inPlaying) {
			buttonView.setImageResource(R.drawable.pause_button);
		} else {
			buttonView.setImageResource(R.drawable.play_button);
		}
		
		if (!playing) {
			_playerMetaDataMap.clear();
		}
	}

	/**
	 * Tell the service to start playing.
	 * @return true if the call to service succeeded. false otherwise.
	 */
	private boolean _tellServiceToPlay(final String title, final String urlString, final String wuiId) {
	    String wuiIdToUse = wuiId;
		if (wuiIdToUse == null) {
		    try {
		        wuiIdToUse = _playerService.getStation();
		    } catch (RemoteException re) {
                Log.e(TAG, "Get station id from service failed:" + re.getMessage());
                LogUtil.w(TAG + "._tellServiceToPlay: Call service getStation() failed. " + re.getMessage());
                wuiIdToUse = "";
		    }
		}
		try {
			Map metaData = _playerService.getMetaData();
			_metaDataUpdated(metaData);
		} catch (RemoteException re) {
			Log.e(TAG, "Get metadata map from service failed:" + re.getMessage());
			LogUtil.w(TAG + "._tellServiceToPlay: Call service getMetaData() failed. " + re.getMessage());
		}
		if (urlString != null) {
			try {
				_playerService.playFile(title, urlString, wuiIdToUse);
			} catch (RemoteException re) {
				Log.e(TAG, "playFile() call failed with: " + re.getMessage());
				LogUtil.e(TAG + "._tellServiceToPlay: Call service playFile() failed. " + re.getMessage());
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Tell the service to start playing.
	 * @return true if the call to service succeeded. false otherwise.
	 */
	private boolean _tellServiceToPlay() {
		// This returns false while no service is connected, so the button leaves the state
		// unchanged.
		if (_playerService == null) {
			return false;
		}
		try {
			Map metaData = _playerService.getMetaData();
			_metaDataUpdated(metaData);
		} catch (RemoteException re) {
			Log.e(TAG, "Get metadata map from service failed:" + re.getMessage());
			LogUtil.e(TAG + "._tellServiceToPlay: Call service getMetaData() failed. " + re.getMessage());
		}
		
		boolean rv = false;
		try {
			_playerService.play();
			rv = true;
		} catch (RemoteException re) {
			Log.e(TAG, "start() call failed with: " + re.getMessage());
			LogUtil.e(TAG + "._tellServiceToPlay: Call service play() failed. " + re.getMessage());
		}
		return rv;
	}

	private boolean _tellServiceToPause() {
		// With no service connected this still reports success, so the UI moves to the stopped
		// state.
		boolean rv = false;
		try {
			if (_playerService != null) {
			    _playerService.stop();
			}
			rv = true;
		} catch (RemoteException re) {
			Log.e(TAG, "_tellServiceToPause: RemoteException: " + re);
			LogUtil.e(TAG + "._tellServiceToPause: Call service stop() failed. " + re.getMessage());
		}

		return rv;
	}
	
	private void _startToGetSkinTask(final String wuiId) {
		// Get the screen skin from the server.
		if (wuiId != null && wuiId.length() != 0 && !wuiId.startsWith(TEMP_WUI_ID_PREFIX)) {
			final String skinURLString = WunderRadioServerURLs.getSkinURL(this, wuiId);
			
			_screenSkinLoader.loadFromServer(skinURLString);
		} else {
			_renderScreenSkin();
		}
	}
	
	/**
	 * Reset must run while _screenSkin still holds the old skin. It uses that skin's link list to
	 * remove the old link views from the layout.
	 */
	private void _setSkin(final ScreenSkin newSkin) {
		_resetScreenSkin();
		_screenSkin = newSkin;
		_renderScreenSkin();
	}
	
	/**
	 * Resets the screen to default.
	 */
	private void _resetScreenSkin() {
		final TextView titleAndLocationTextView = (TextView) findViewById(R.id.player_title_location);
		titleAndLocationTextView.setText("");

		final TextView genreTextView = (TextView) findViewById(R.id.player_genre);
		genreTextView.setText("");
        
		// Similar stations
        final LinearLayout similarLayout = (LinearLayout) findViewById(R.id.similar_station_list_layout);
        similarLayout.removeAllViewsInLayout();
		
		if (_screenSkin != null) {
    		AbsoluteLayout imageLinkLayout = (AbsoluteLayout) findViewById(R.id.links_layout);
    		List<ImageLink> imageLinks = _screenSkin.getImageLinks();
    		
    		for (ImageLink imageLink : imageLinks) {
    			View linkView = _screenSkinLoader.getViewForImageLink(imageLink);
    			if (linkView != null) {
        			imageLinkLayout.removeView(linkView);
    			}
    		}
		}
		
		// Disable play/pause button action.
		final View playPauseButtonView = RadioPlayerActivity.this.findViewById(R.id.play_pause_button);
		playPauseButtonView.setOnClickListener(null);
		
		// Similar stations
		similarLayout.setOnClickListener(null);
	}
	
	/**
	 * Apply skin based on all the variables. 
	 * Call this method every time any significant variable is updated.
	 */
	private void _renderScreenSkin() {
		if (_screenSkin != null) {
			final TextView titleAndLocationTextView = (TextView) findViewById(R.id.player_title_location);
			titleAndLocationTextView.setText(_screenSkin.getTitle() + " " 
					+ _screenSkin.getSubtitle() + " - "
					+ _screenSkin.getLocationTitle());

			final TextView genreTextView = (TextView) findViewById(R.id.player_genre);
			genreTextView.setText(_screenSkin.getGenresAsString());
	        
			// Similar stations
	        final LinearLayout similarLayout = (LinearLayout) findViewById(R.id.similar_station_list_layout);
    		Map<String, ?> similarStationMap = _screenSkin.getSimilarStations();
    		for (String id : similarStationMap.keySet()) {
    			TextView textView = new TextView(this);
    			textView.setText(_screenSkin.getSimilarStationNameById(id));
    			textView.setSingleLine();
    			textView.setTextColor(Color.BLACK);
    			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
    			        LinearLayout.LayoutParams.WRAP_CONTENT,
    			        LinearLayout.LayoutParams.WRAP_CONTENT);
    			similarLayout.addView(textView, lp);
    		}
	        
    		// Click a similar stations
    		similarLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // _wuiId and _title are read at click time, not when the listener is created.
                    Intent intent = new Intent(RadioPlayerActivity.this, RadioBrowserActivity.class);
                    Uri uri = Uri.parse(
                            WunderRadioServerURLs.getRecommendURL(RadioPlayerActivity.this, _wuiId));
                    intent.setData(uri);
                    intent.putExtra("title", "Related to " + _title);
                    RadioPlayerActivity.this.startActivity(intent);
                }
            });
	        
	        // Image link
    		AbsoluteLayout imageLinkLayout = (AbsoluteLayout) findViewById(R.id.links_layout);
    		
    		Log.d(TAG, String.format("RadioPlayerActivity._renderSkin: Links layout: (%1$d, %2$d, %3$d, %4$d)",
    				imageLinkLayout.getLeft(),
    				imageLinkLayout.getTop(),
    				imageLinkLayout.getWidth(),
    				imageLinkLayout.getHeight()));
    		
    		List<ImageLink> imageLinks = _screenSkin.getImageLinks();
    		
    		// The index given to the listener becomes the dialog id used by onCreateDialog and
    		// onPrepareDialog.
    		for (ImageLink imageLink : imageLinks) {
    			View linkView = _screenSkinLoader.getViewForImageLink(imageLink);
    			linkView.setClickable(true);
    			linkView.setOnClickListener(
    					new ImageLinkOnClickListener(imageLink, imageLinks.indexOf(imageLink)));
    			_adjustViewPositionHack(imageLinkLayout, linkView);
    			imageLinkLayout.addView(linkView);
    		}
		}
		
		// Play / Pause button
		final View playPauseButtonView = findViewById(R.id.play_pause_button);
		playPauseButtonView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!_inPlaying) {
					_startPlaying();
				} else {
					_stopPlaying();
				}
			}
		});
		
		// Volume slider
		final AudioManager am = (AudioManager) this.getSystemService(AUDIO_SERVICE);
		int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		SeekBar seekBar = (SeekBar) findViewById(R.id.volume_slider);
		// The slider spans 0 to the music stream's maximum. Only user moves are written back, so
		// setProgress here does not set the volume again. Flag 0 shows no system volume UI.
		seekBar.setMax(maxVolume);
		seekBar.setProgress(currentVolume);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					((AudioManager) RadioPlayerActivity.this.getSystemService(AUDIO_SERVICE)).
						setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
				}
			}});

	}
	
	private void _metaDataUpdated(final Map<String,String> metaDataMap) {
		
		StringBuilder sb = new StringBuilder();
		for (String key : metaDataMap.keySet()) {
			sb.append(key).append("=").append(metaDataMap.get(key)).append(", ");
		}
		
		Log.i(TAG, "Metadata updated: " + sb.toString());
		LogUtil.i(TAG + "._metaDataUpdated: Metadata updated " + sb.toString());
		// New values are merged in, not replacing the map. Keys from earlier updates stay until
		// playback stops. Only "StreamTitle" and "Status" are shown directly.
		_playerMetaDataMap.putAll(metaDataMap);
		
		String streamTitle = metaDataMap.get("StreamTitle");
		if (streamTitle != null) {
			final TextView titleTextView = (TextView) findViewById(R.id.stream_title);
			titleTextView.setText(streamTitle);
		}
		
		String statusTitle = metaDataMap.get("Status");
		if (statusTitle != null) {
			final TextView statusTextView = (TextView) findViewById(R.id.player_status);
			statusTextView.setText(statusTitle);
		}
	}

	/**
	 * Adjustment on the view's hotspot, position, width, and height.
	 * This is currently a hack. Need to fix it later.
	 * @param container The parent ViewGroup.
	 * @param view The child View.
	 */
	private void _adjustViewPositionHack(AbsoluteLayout container, View view) {
		final int canvasWidth = 320;
		final int canvasHeight = 480;
		
		int containerWidth = container.getWidth() - container.getPaddingLeft() - container.getPaddingRight();
		int containerHeight = container.getHeight() - container.getPaddingTop() - container.getPaddingBottom();
		
		float scaleX = (float) containerWidth / (float) canvasWidth;
		float scaleY = (float) containerHeight / (float) canvasHeight;
		
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) view.getLayoutParams();

		lp.x *= scaleX;
		lp.y *= scaleY;
		lp.width *= scaleX;
		lp.height *= scaleY;

		view.setLayoutParams(lp);
	}

	/********************************* Abstract method implementation *************************/
	@Override
	public void onScreenSkinLoaded(ScreenSkinLoader loader, ScreenSkin skin) {
		// The Handler binds to the looper of the calling thread. So the skin is applied after this
		// callback returns, on that thread.
		new Handler().post(new SetSkinRunnable(skin));
	}

	@Override
	public void onImageLinkImageLoaded(ScreenSkinLoader loader, ImageLink imageLink) {
		// The loader's view for an image link must be an ImageView.
		ImageView linkView = (ImageView) loader.getViewForImageLink(imageLink);
		linkView.setImageDrawable(imageLink.getDrawable());
	}

	/********************************* Private classes *********************************/
	
	class PlayerServiceConnection implements ServiceConnection {
		private static final String TAG = "PlayerServiceConnection";
		
		private String _urlString = null;
		private String _wuiId = null;
		private String _action = null;
		
		public PlayerServiceConnection(String urlString, String wuiId, String action) {
			_urlString = urlString;
			_wuiId = wuiId;
			_action = action;
		}
		
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been established, giving us
			// the service Object we can use to interact with the service.  We are communicating with
			// our service through an IDL interface, so get a client-side representation of that from
			// the raw service object.
			Log.d(TAG, "onServiceConnected: " + className);
			LogUtil.i(TAG + ": onServiceConnected.");
			// Callbacks are registered before the playing state is read. This way a state change
			// between the two calls still reaches the activity.
			_playerService = Player.Stub.asInterface(service);
			boolean isPlaying = false;
			
			try {
				_remoteCallback = new RemoteDataCallbackImpl();
				_playerService.registerCallback(_remoteCallback);
			} catch (RemoteException re) {
				Log.e(TAG, "Could not register callback: " + re.getMessage());
				LogUtil.e(TAG + ": Could not register callback. Remote Exception raised. " + re.getMessage());
			}
			
			try {
				isPlaying = _playerService.isPlaying();
			} catch (RemoteException re) {
				Log.e(TAG, "Call service.isPlaying() failed." + re.getMessage());
				LogUtil.e(TAG + ": Call service isPlaying() failed. " + re.getMessage());
			}
			_inPlaying = isPlaying;
			
			// In this branch, _title is the activity's field, while _urlString and _wuiId are this
			// connection's copies. setCurrentStation then copies the service's station into the
			// activity. Actions other than the two handled here do nothing after connecting.
			if (_action.equals(ACTION_SHOW_PLAYING)) {
				try {
					_title = _playerService.getPlayingTitle();
					_urlString = _playerService.getPlayingURLString();
					_wuiId = _playerService.getStation();
					setCurrentStation(_urlString, _wuiId);
				} catch (RemoteException re) {
					Log.e(TAG, "Get urlstring or wuiid from service failed." + re.getMessage());
					LogUtil.e(TAG + ": Call service getPlayingURLString() or getStation() failed. " + re.getMessage());
				}
				
				_showPlaying(_urlString, _wuiId);
			} else if (_action.equals(ACTION_PLAY)) {
				// _startPlaying is a no-op while _inPlaying is true. So a station that is already
				// playing is stopped first, then the requested one is started.
				if (isPlaying) {
					_stopPlaying();
				}
				_startPlaying(_title, _urlString, _wuiId);
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been unexpectedly disconnected -- 
			// that is, its process crashed.
			Log.d(TAG, "onServiceDisconnected: " + className);
			LogUtil.i(TAG + ": onServiceDisconnected.");
			// Clearing the reference makes later play requests return false instead of calling a
			// dead binder.
			_playerService = null;
			_setPlayState(false);
		}
	} // end of class PlayerServiceConnection

	
	/**
	 * Created in onCreate, so messages are handled on the main thread. Binder callbacks arrive on
	 * other threads and must post here before touching views. "what" 0 carries a metadata map, and
	 * 1 carries a Boolean play state.
	 */
	class MetaDataUpdatedHandler extends Handler {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Map<String, String> metaDataMap = (Map<String, String>) msg.obj;
				_metaDataUpdated(metaDataMap);
				break;
			case 1:
				Boolean playing = (Boolean) msg.obj;
				_setPlayState(playing);
			default:
				break;
			}
		}
	}

	class RemoteDataCallbackImpl extends IRemoteCallback.Stub {

		@SuppressWarnings({"unchecked", "rawtypes"})
		@Override
		public void metaDataChanged(Map metaDataMap) {
			Log.d(TAG, "metaDataChanged going to use on a thread: ");
			Message msg = new Message();
			msg.what = 0;
			msg.obj = metaDataMap;
			_metaDataUpdatedHandler.sendMessage(msg);
		}

		@Override
		public void stateChanged(boolean isPlaying) {
			Log.d(TAG, "RemoteDataCallbackImpl.stateChanged " + isPlaying);
			// This reads _inPlaying from a binder thread. It only posts when the service's state
			// differs from what the activity last recorded.
			if (isPlaying != _inPlaying) {
				Message msg = new Message();
				msg.what = 1;
				msg.obj = new Boolean(isPlaying);
				_metaDataUpdatedHandler.sendMessage(msg);
			}
		}
		
	}

	class ImageLinkOnClickListener implements View.OnClickListener {
		private ImageLink _imageLink = null;
		private int _seq = 0;
		
		public ImageLinkOnClickListener(ImageLink imageLink, final int seq) {
			_imageLink = imageLink;
			_seq = seq;
		}

		@Override
		public void onClick(View v) {
			List<SelectItem> selectItemList = _imageLink.getSelectItems();
			// Links with select items open the dialog whose id is this link's index. Other links
			// act directly.
			if (selectItemList.size() > 0) {
				showDialog(_seq);
			} else {
				_handleImageLink(_imageLink);
			}
		}
	}
	
	class ImageLinkSelectItemOnClickListener implements DialogInterface.OnClickListener {
		private List<SelectItem> _selectItems = null;
		
		public ImageLinkSelectItemOnClickListener(final List<SelectItem> selectItems) {
			_selectItems = selectItems;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// which indexes the same list the dialog items were built from.
			_handleImageLinkSelectItem(_selectItems.get(which));
		}
	}
		
	class SetSkinRunnable implements Runnable {
		private ScreenSkin _skin = null;
		
		public SetSkinRunnable(final ScreenSkin skin) {
			_skin = skin;
		}
		
		@Override
		public void run() {
			RadioPlayerActivity.this._setSkin(_skin);
		}
	}

} // end of class RadioPlayerActivity
