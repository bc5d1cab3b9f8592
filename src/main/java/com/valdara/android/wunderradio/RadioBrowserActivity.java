/*
 * Shows a radio directory as a sectioned list, downloaded as XML from the launching intent's URL
 * or from the root directory URL when the intent has none. onCreate builds the tag substitutor and
 * the location-aware tag handler, inflates the search layout, then starts
 * RadioDirectoryDownloadTask. That task fetches and SAX-parses the XML off the UI thread into
 * single-entry maps from section title to item list, then filters each section and adds it to the
 * shared SeparatedListAdapter. A click expands #-delimited tags in the item's url and opens a
 * directory, player or web page by its type. Location updates run between onResume and onPause.
 */
package com.valdara.android.wunderradio;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.SAXException;

/**
 * A List activity that loads and displays a list of radio directory entries
 * from a Wunderradio XML directory, with a search field to request a new
 * search of the server.
 */
public class RadioBrowserActivity extends ListActivity
{
	/**
	 * Intent extra key for the item title handed to the player and web browser activities; it has
	 * the same value as the literal "title" read back by getDirectoryTitle.
	 */
	public final static String EXTRA_TITLE = "title";
	private static final String TAG = "RadioBrowserActivity";
	
	/**
	 * Expands '#'-delimited tags in item urls at click time; created in onCreate.
	 */
	private TagSubstitution _tagSubstitution = null;
	/**
	 * Supplies tag values and tells _filterListItems whether a location provider exists, so it
	 * must be built before the download task finishes.
	 */
	private URLTagHandler 	_urlTagHandler = null;
	/**
	 * Collects one SimpleAdapter per parsed section; the download task's onPostExecute fills it.
	 */
	private SeparatedListAdapter _listAdapter; 
	
    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        
        // With '#' as delimiter, "a#LAT#b" becomes "a", then the latitude from URLTagHandler, then
        // "b".
        _tagSubstitution = new TagSubstitution('#');
        _urlTagHandler = new URLTagHandler();
    		
        String url = getDirectoryUrlString();
        // The layout is set before setListAdapter so the adapter is attached to the list inside
        // the inflated layout.
        _setContentView();
        
        _listAdapter = new SeparatedListAdapter(this); 
        setListAdapter(_listAdapter);
        // Returns at once; the list stays empty until the background download completes.
        populateListView(url);
    }
    
    @Override
    protected void onPause()
    {
    	super.onPause();
    	// Stops location updates while the activity is not in the foreground; onResume registers
    	// them again.
    	_urlTagHandler.onPause();
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	_urlTagHandler.onResume();
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
		// Each list item is a map built by RadioDirectoryXmlHandler.addItem, so it has the keys
		// title, url, type, current_track, wui_id and hidden.
		Map<String, ?> map = (Map)l.getItemAtPosition(position);
		String url = _tagSubstitution.substitute((String)map.get("url"), _urlTagHandler);
		String type = (String)map.get("type");
		String title = (String)map.get("title");
	
		Log.d(TAG, "clicked on [" + type + "] url [" + url + "]");
		// Types are matched ignoring case: "link" opens another directory, "audio" the player and
		// "html" the web view; a missing or other type does nothing.
		if (type != null && type.compareToIgnoreCase("link") == 0 ){
			new CommonActionsHandler(this).showRadioDirectory(url, title, false);
		} else if ( type != null && type.compareToIgnoreCase("audio") == 0 ){
			final Intent intent = new Intent(this, RadioPlayerActivity.class);
        	intent.setData(Uri.parse(url));
        	// wui_id is present only when the XML gave one directly or it was derived from
        	// preset_id.
        	String wui_id = (String)map.get("wui_id");
        	if (wui_id != null){
        		intent.putExtra("wui_id", wui_id);
        	}
        	intent.putExtra("action", "play");
        	intent.putExtra(EXTRA_TITLE, (String)map.get("title"));
        	startActivity(intent);
		} else if ( type != null && type.compareToIgnoreCase("html") == 0 ){
			Log.d(TAG, "launch new html type");
			final Intent intent = new Intent(this, WebBrowserActivity.class);
        	intent.setData(Uri.parse(url));
        	intent.putExtra(EXTRA_TITLE, (String)map.get("title"));
        	startActivity(intent);
		}	
    }
    
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.radio_browser_menu, menu);
		return true;
	};	
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
		boolean result = super.onPrepareOptionsMenu(menu);
		// The favorites item is only adjusted when the superclass lets the menu be shown.
		if (result){
			FavoritesStore store = FavoritesStore.getStore(this);
			// Directory favorites are stored under the current directory URL. The menu item toggles
			// between adding and removing.
			Favorite fav = store.getFavorite(Favorite.TYPE_DIRECTORY, getDirectoryUrlString());
			// The same menu item toggles between adding and removing, depending on whether this
			// directory URL is already stored as a favorite.
			MenuItem mi = menu.findItem(R.id.menu_item_add_to_favorites);
			if (mi != null){
				if (fav != null){
					mi.setTitle(R.string.menu_item_remove_from_favorites);
					mi.setIcon(android.R.drawable.ic_menu_delete);
				} else {
					mi.setTitle(R.string.menu_item_add_to_favorites);
					mi.setIcon(android.R.drawable.ic_menu_add);
				}				
			}
			result = true;
		}
		return result;
	};

	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
		// Unhandled item ids make the method return false so other handlers can process them.
		boolean ret_val = true;
        switch (item.getItemId() )
        {
        case R.id.menu_item_add_to_favorites:{
			String urlString = getDirectoryUrlString();
			String title = getDirectoryTitle();
			FavoritesStore store = FavoritesStore.getStore(this);
			// Uses the same lookup as onPrepareOptionsMenu, so the action matches the title the
			// menu showed.
			Favorite fav = store.getFavorite(Favorite.TYPE_DIRECTORY, getDirectoryUrlString());
			if (fav == null){	
				new CommonActionsHandler(this).addToFavorites(new Favorite(title, urlString, Favorite.TYPE_DIRECTORY));	
			} else {
				new CommonActionsHandler(this).removeFromFavorites(fav, fav.getTitle());
			}
		}	break;
		case R.id.menu_item_show_favorites:
        	new CommonActionsHandler(this).showFavorites();
        	break;      
        case R.id.menu_item_stations:{
        		String urlString = getDirectoryUrlString();
        		// Nothing happens when the current directory already is the root directory.
        		if (urlString != null && !urlString.equals( WunderRadioServerURLs.getRootDirectoryURL(this) ))
        			new CommonActionsHandler(this).showRadioDirectory(null, "", true);
        	}break;
        case R.id.menu_item_now_playing:
        	new CommonActionsHandler(this).showNowPlaying();
        	break;
        case R.id.menu_item_play_url:
        	new CommonActionsHandler(this).playFromUrl();
         	break;
        case R.id.menu_item_quit:
        	new CommonActionsHandler(this).quitApplication();
         	break;
        default:
        	ret_val = false;
        	break;    	
        }

        return ret_val;		
	}	
	
	/**
	 * Launch an asynchronous task to download the list and populate the ListView
	 * @param urlString - url to fetch the contents from
	 */
	protected void populateListView(String urlString){
		// A new task is created per call because an AsyncTask instance can be executed only once.
		RadioDirectoryDownloadTask task = new RadioDirectoryDownloadTask();
		task.execute(urlString);
	}

   /**
     * Set the content view and set the listeners on the search field and its OK button
     */
	private void _setContentView(){
    	final View view = getLayoutInflater().inflate(R.layout.radio_browser, null);
		setContentView( view );

		// The search button and entry field come from the activity layout, not from a list row.
		Button button = (Button)view.findViewById(R.id.list_edit_ok);
		final EditText editText = (EditText)view.findViewById(R.id.list_edit_entry);
		button.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				final String searchString = editText.getText().toString();
				// An empty search field makes the button do nothing.
				if (searchString != null && searchString.length() > 0)
					_startSearch(searchString);
			}
		});
		editText.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.setFocusable(true);
				v.setFocusableInTouchMode(true);
				// Returning false lets the field still handle the touch normally after being made
				// focusable.
				return false;
			}
		});
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Hides the soft keyboard whenever the search field loses focus.
				if (!hasFocus){
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		});
		editText.setOnKeyListener(new View.OnKeyListener(){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean ret_val = false;
				// The Search key is consumed either way: with empty text it moves focus down to
				// the list, which also hides the keyboard through the focus listener; otherwise it
				// starts a search. Other keys pass through.
				if (keyCode == KeyEvent.KEYCODE_SEARCH){
					final String searchText = editText.getText().toString();
					if (searchText == null || searchText.length() == 0)
						getListView().requestFocus(View.FOCUS_DOWN);
					else
						_startSearch( searchText );
					ret_val = true;					
				}
				return ret_val;
			}
		});
    }
    
	/**
	 * Parse the directory name/title list for special cases, then filter out hidden items
	 */
	private List<Map<String, ?>> _filterListItems(String title, Map<String, ?> sectionMap){
		// Each section map holds a single entry, keyed by the section title.
		List<Map<String, ?>> items = (List<Map<String, ?>>)sectionMap.get(title);
		// In the RadioTime section exactly one local-radio entry is kept. Example: with a location
		// provider, the GPS item gets hidden=false and the IP item hidden=true; without one, the
		// reverse.
		if (title.compareToIgnoreCase("RadioTime") == 0){
			Map<String, Object> localRadioByGPSItem = null;
			Map<String, Object> localRadioByIPItem = null;		
			for (Map<String, ?> map: items){
				String item_title = (String)map.get("title");
				// Titles are matched exactly and case-sensitively.
				if (item_title.compareTo("Local Radio By GPS") == 0){
					localRadioByGPSItem = (Map<String, Object>)map;
				} else if (item_title.compareTo("Local Radio By IP") == 0){
					localRadioByIPItem = (Map<String, Object>)map;
				}
			}
			if (localRadioByGPSItem != null)
				localRadioByGPSItem.put("hidden", new Boolean(!_urlTagHandler.isGPSAvailable()));
			if (localRadioByIPItem != null)
				localRadioByIPItem.put("hidden", new Boolean(_urlTagHandler.isGPSAvailable()));
		}
		// Builds a new list; items hidden here include hiddenoutline entries and the local-radio
		// entry flagged above.
		List<Map<String, ?>> itemsAfterFiltering = new LinkedList<Map<String, ?>>();
		for (Map<String, ?> map: items){
			Boolean hidden = (Boolean)map.get("hidden");
			if ( hidden != null && hidden) 
				continue;
			itemsAfterFiltering.add(map);
		}
		return itemsAfterFiltering;
	}
    
	/**
	 * Get the radio station listing directory url from the component's intent
	 * @return - directory url or the main directory url if not specified
	 */
	public String getDirectoryUrlString()
	{		
		Intent currentIntent = getIntent();
		// The directory URL travels as the intent data.
		String urlString = currentIntent.getDataString();
		if (urlString == null)
			urlString = WunderRadioServerURLs.getRootDirectoryURL(this);
		return urlString;	
	}
    
    public String getDirectoryTitle(){
		Intent currentIntent = getIntent();
		String urlString = currentIntent.getDataString();
		String title;
		// Non-root directories take their title from the "title" extra set by whoever started this
		// activity; the root uses the main_directory_name string.
		if (urlString != null && !urlString.equals(WunderRadioServerURLs.getRootDirectoryURL(this)))
			title = currentIntent.getExtras().getString( "title" );
		else title = getResources().getString(R.string.main_directory_name);
		return title;
    }
	
	private void _startSearch(String searchString){
		// Encodes the text so it can be placed in the search URL's query.
		String search = URLEncoder.encode( searchString );
		// Search results open as a new instance of this activity, titled with the
		// search_result_title format filled with the raw search text.
		final Intent intent = new Intent(this, RadioBrowserActivity.class);
		intent.setData(Uri.parse( WunderRadioServerURLs.getSearchURL(this, search) ));
		intent.putExtra("title", String.format(getResources().getString(R.string.search_result_title), searchString ));
		startActivity(intent);
	}

	/** 
	 * A handler that parses the xml stream through SAX and populates from the set
	 * of "outline"s in a list of string items. This list is then used by an
	 * adapter to display items.
	 *   
	 */
	private class RadioDirectoryXmlHandler extends HandlerBase
	{
		private static final String TAG = "RadioDirectoryXmlHandler";
		/**
		 * Finished sections, in document order, each a single-entry map from title to item list.
		 */
		private List<Map<String, ?>> _sectionMapList = null;
		/**
		 * Items collected since the last section break; addSection stores it and starts a new one.
		 */
		private List<Map<String, ?>> currentSectionList = new LinkedList<Map<String, ?>>();
		/**
		 * Title of the section being collected; set by a category element or by a head element's
		 * title attribute.
		 */
		private String currentSectionTitle = "";
		
		public RadioDirectoryXmlHandler()
		{
			_sectionMapList = new LinkedList<Map<String, ?>>();
		}
        
        /**
         * Attributes text, url, type and current_track are matched ignoring case; title, preset_id
         * and wui_id are matched exactly.
         */
        @Override
        public void startElement(String name, AttributeList attrs) throws SAXException
        {
        	String title = null;
        	String url = null;
        	String type = null;
        	String current_track = null;
        	String header_title = null;
        	String preset_id = null;
        	String wui_id = null;
        	boolean hiddenItem = false;
        	
        	StringBuffer sb = new StringBuffer();
            for ( int i = 0; i < attrs.getLength(); i++) {
                sb.append(  attrs.getName(i) + " = " + attrs.getValue(i) + ", " );
            }
            Log.d( TAG , "startElement: name [" + name + "] attrs [" + sb.toString() + "]" );

        	if (attrs != null){
        		// An element named hiddenoutline, in any case, produces an item flagged hidden.
        		if (name.compareToIgnoreCase("hiddenoutline") == 0)
        			hiddenItem = true;
        		else hiddenItem = false;
                for (int i = 0; i < attrs.getLength(); i++) {
                   if (attrs.getName(i).compareToIgnoreCase( "text" ) == 0){
                	   title = attrs.getValue(i);
                   } else if (attrs.getName(i).compareToIgnoreCase( "url" ) == 0){
                	   url = attrs.getValue(i);
                   } else if (attrs.getName(i).compareToIgnoreCase( "type" ) == 0){
                	   type = attrs.getValue(i);
                   } else if (attrs.getName(i).compareToIgnoreCase( "current_track" ) == 0){
                	   current_track = attrs.getValue(i);
              	   } else if (attrs.getName(i).compareTo( "title" ) == 0){
                	   header_title = attrs.getValue(i);
              	   } else if (attrs.getName(i).compareTo("preset_id") == 0){
              		   preset_id = attrs.getValue(i);
              	   } else if (attrs.getName(i).compareTo("wui_id") == 0){
              		   wui_id = attrs.getValue(i);
              	   }
                }
        	}

        	// Derives wui_id from the text after the first colon of preset_id. Example: "s:1234"
        	// gives "rt:1234"; with no colon, indexOf returns -1 so the whole value is kept, and
        	// "1234" also gives "rt:1234".
        	if ( wui_id == null && preset_id != null){
        		int spot = preset_id.indexOf (':');
         		String id = preset_id.substring(spot+1);
         		wui_id = "rt:" + id;
        	}
        	if (wui_id != null){
        		Log.d( TAG , "wui_id: [" + wui_id + "]" );
        	}
        	
        	// A type attribute makes the element a playable or linkable item even if it also has
        	// text; text alone marks a category.
        	if (type != null){
        		addItem(title, url, type, current_track, wui_id, hiddenItem );
        	} else if (title != null) {  // directories have only a title
        		addCategory(title);
        	}
        	if (name.compareTo("head") == 0 && header_title != null)
        		currentSectionTitle = header_title;
        }
        
        @Override
        public void endElement(String name) throws SAXException {
        	// Closing body stores the last section, which no later category would otherwise flush.
        	if (name.compareTo("body") == 0){
        		addSection();
        	}
        }
        
        /**
         * SimpleAdapter later reads title and current_track, the click handler reads url, type,
         * title and wui_id, and _filterListItems reads hidden.
         */
        protected void addItem(String name, String url, String type, String current_track, String wui_id, boolean hiddenItem) {
        	Map<String, Object> temp = new HashMap<String, Object>();
        	temp.put("title", name );
        	temp.put("url", url);
        	temp.put("type", type);
        	temp.put("current_track", current_track);
        	temp.put("wui_id", wui_id);
        	temp.put("hidden", new Boolean(hiddenItem) );
        	currentSectionList.add(temp);
        	Log.d( TAG , "addItem: + " + temp.toString());
        }
        
        protected void addCategory(String cat_name) {
        	// A section is closed only if it has a title and at least one item. Example: a
        	// category with no items is dropped and replaced by the next title, while items
        	// collected under an empty title move into the new category.
        	if (currentSectionTitle.length() > 0 && currentSectionList.size() > 0)
        		addSection();	
            currentSectionTitle = cat_name;
        }
        
        protected void addSection(){
        	Log.d( TAG , "addSection: title [" + currentSectionTitle + "] " + currentSectionList.size());
        	Map<String, Object> sectionMap = new HashMap<String, Object>();
        	// Each section gets its own map, so repeated titles stay as separate sections.
        	sectionMap.put(currentSectionTitle, currentSectionList);
        	_sectionMapList.add(sectionMap);
        	// A fresh list keeps later items out of the section just stored.
        	currentSectionList = new LinkedList<Map<String, ?>>();
        }
        
        public List<Map<String, ?>> getSections() { return _sectionMapList; }
    }

    /**
     * An adapter holding a single search entry row that starts a search
     * of the server when its OK button is clicked.
     */
    private class SearchItemAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
 
        public SearchItemAdapter(Context context)
		{
            mInflater = LayoutInflater.from(context);
        }
 
        public int getCount()
		{  
        	// This adapter always shows exactly one row.
        	return 1;
        }
 
        public Object getItem(int position)
		{
            return new Integer(position);
        }
 
        public long getItemId(int position)
		{
            return position;
        }
 
        public View getView(int position, View convertView, ViewGroup parent)
		{
            if (convertView == null)
			{
                convertView = mInflater.inflate(R.layout.list_search, null);
            }
            Button button = (Button)convertView.findViewById(R.id.list_edit_ok);
            EditText editText = (EditText)convertView.findViewById(R.id.list_edit_entry);
            // Starts a new RadioBrowserActivity on the encoded search URL without checking whether
            // the text is empty.
            button.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent();
					intent.setClassName(RadioBrowserActivity.this, "com.valdara.android.wunderradio.RadioBrowserActivity");
					String searchString = editText.getText().toString();
					String search = URLEncoder.encode(searchString);
					intent.setData(Uri.parse( WunderRadioServerURLs.getSearchURL(RadioBrowserActivity.this, search) ));
					intent.putExtra("title", String.format(getResources().getString(R.string.search_result_title), searchString ));
					startActivity(intent);
				}
            	
            });
            return convertView;
        }
    }
	
    /** 
	 * Downloads the radio directory XML in the background, parses it into sections
	 * and adds them to the list adapter.
	 */
	class RadioDirectoryDownloadTask extends AsyncTask<String, Void, List<Map<String, ?>> >
	{
		private final static String TAG = "RadioDirectoryDownloadTask";
		/**
		 * Created in onPreExecute and dismissed in onPostExecute, both on the UI thread.
		 */
		private ProgressDialog _progressDialog;

		public RadioDirectoryDownloadTask() {}

		@Override
		protected void onPreExecute()
		{
			_progressDialog = new ProgressDialog(RadioBrowserActivity.this);
			_progressDialog.setIndeterminate(true);
			String loading = RadioBrowserActivity.this.getResources().getString(R.string.prompt_getting_contents);
			_progressDialog.setMessage(loading);
			_progressDialog.show();
		}


		@SuppressWarnings("unchecked")
		@Override
		protected List<Map<String, ?>> doInBackground(String... urls)
		{
			// Any failure while connecting, reading or parsing is caught, and null is returned so
			// onPostExecute shows an I/O error toast.
			List<Map<String, ?>> sections = null;
			HttpURLConnection con = null;
			try
			{
				Log.d(TAG, "Starting RadioDirectoryDownloadTask for " + urls[0]);
				URL urlActual = new URL(urls[0]);
				con = (HttpURLConnection)urlActual.openConnection();
				// Read and connect timeouts are in milliseconds.
				con.setReadTimeout(10000 );
	            con.setConnectTimeout(10000 );
	            con.setRequestMethod("GET");
	            con.connect();
	
				SAXParserFactory factory = SAXParserFactory.newInstance();
				SAXParser saxParser = factory.newSAXParser();
				RadioDirectoryXmlHandler directoryXmlHandler = new RadioDirectoryXmlHandler();
				// The handler collects sections while the stream is parsed; getSections then
				// returns the complete list.
				saxParser.parse( con.getInputStream(), directoryXmlHandler);
				sections = directoryXmlHandler.getSections();
			} catch(Throwable t){
				t.printStackTrace();
				sections = null;
			} finally {
				// Disconnects on both success and failure.
				if (con != null) con.disconnect();
			}
			return sections;
		}
	
		@Override
		protected void onPostExecute(List<Map<String, ?>> sections)
		{
			_progressDialog.dismiss();
			if (sections != null){
				for(Map<String, ?> sectionMap: sections){
					// Each section map has one key, so this adds one SimpleAdapter per section,
					// binding title and current_track to the row's two text views.
					Set<String> sectionKeys = sectionMap.keySet();
					for (String title: sectionKeys)
						_listAdapter.addSection(title, new SimpleAdapter(RadioBrowserActivity.this,
																 _filterListItems(title, sectionMap), R.layout.list_complex, 
																 new String[] { "title", "current_track" },
																 new int[] {R.id.list_complex_title, R.id.list_complex_caption}));
				}
				// Setting the adapter again refreshes the list after the sections were added.
				setListAdapter( _listAdapter );
			}
			else
				Toast.makeText(RadioBrowserActivity.this, R.string.player_status_io_error, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Provides values for url tags: LAT and LON from the last known location of the chosen
	 * provider, or "" with no provider or no fix; DEVICEID from the telephony service;
	 * CACHEBREAKER as the current time in milliseconds. Any other tag is returned as its bare
	 * name, so "#FOO#" becomes "FOO".
	 */
	private class URLTagHandler implements TagSubstitution.TagHandler, LocationListener{
    	private final static String TAG = "URLTagHandler";
    	private LocationManager _locationManager = null;
    	private String			_bestLocationProvider = null;
    	private TelephonyManager _teleManager = null;
    	
		public URLTagHandler(){
			_locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			// Picks the best enabled provider for default criteria, or null when none is enabled.
			_bestLocationProvider = _locationManager.getBestProvider(new Criteria(), true);
			_teleManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		}
		
		public void onPause(){
			_locationManager.removeUpdates(this);
		}
		
		public void onResume(){
			if (_bestLocationProvider != null)
				_locationManager.requestLocationUpdates(_bestLocationProvider, 0, 0, this);
		}
    	
		@Override
		public String onTag(String tag) 
		{
			if (tag.equalsIgnoreCase("LAT") || tag.equalsIgnoreCase("LON")){
				if (_bestLocationProvider == null) 
					return "";
				Location location = _locationManager.getLastKnownLocation(_bestLocationProvider);
				if (location == null) return "";
				if (tag.equalsIgnoreCase("LAT") )
					return String.valueOf( location.getLatitude() );
				else if (tag.equalsIgnoreCase("LON") )
					return String.valueOf( location.getLongitude() );
			} else if (tag.equalsIgnoreCase("DEVICEID")){
				return _teleManager.getDeviceId();
			} else if (tag.equalsIgnoreCase("CACHEBREAKER")){
				return String.valueOf(System.currentTimeMillis());
			}
			return tag;
		}

		@Override
		public void onLocationChanged(Location location){
			Log.d(TAG, "Location Changed: " + location.toString() );
		}

		@Override
		public void onProviderDisabled(String provider){
        	// The provider is chosen again only when the current one is disabled.
        	if ( provider.equals( _bestLocationProvider ) )
        		_bestLocationProvider = _locationManager.getBestProvider(new Criteria(), true);
		}

		@Override
		public void onProviderEnabled(String provider){
			// Any newly enabled provider triggers a fresh choice of the best one.
			_bestLocationProvider = _locationManager.getBestProvider(new Criteria(), true);
		}
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras){
			if ( provider.equals( _bestLocationProvider ) )
				_bestLocationProvider = _locationManager.getBestProvider(new Criteria(), true);
		}
		
		public boolean isGPSAvailable(){
			// True when any enabled provider was chosen, not only GPS.
			return _bestLocationProvider != null;
		}
    }
}
