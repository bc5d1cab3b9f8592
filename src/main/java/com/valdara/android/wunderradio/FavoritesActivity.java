package com.valdara.android.wunderradio;

import android.app.ListActivity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

public class FavoritesActivity extends ListActivity
{
	private static final String TAG = "FavoritesActivity";
	
	// a cursor to obtain the DB favorites list
	private Cursor _listCursor = null;
	
	// a list adapter to use for the list
	private SimpleCursorAdapter _listAdapter = null;
	
	protected void onCreate(Bundle savedInstance)
	{
		// do the superclass's job
		super.onCreate(savedInstance);
		// inflate the header view and add it to the list
		View headerView = getLayoutInflater().inflate(R.layout.favorite_list_header, null);
		// The header takes list position 0, so every adapter lookup in this class uses position -
		// 1.
		getListView().addHeaderView(headerView);
		// get a cursor to the data
		_listCursor = FavoritesStore.getStore(this).getCursorForAllFavorites();
		// create the list adapter
		_listAdapter = new SimpleCursorAdapter(this, R.layout.favorite_list_item, _listCursor, new String[] { "title" }, new int[] { R.id.checkable_item });
		// set the list adapter
		setListAdapter(_listAdapter);
		// register the list for the favorites context menu
        registerForContextMenu(getListView());
	}
	
	protected void onDestroy()
	{
		// close the cursor and the database when we're done
		_listCursor.close();
		// This closes the shared helper that other screens also use; the next call to
		// getWritableDatabase reopens it.
		FavoritesStore.getStore(this).close();
		// do the superclass's work
		super.onDestroy();
	}
	
	 /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	// the header row is no favorite
    	if (((AdapterView.AdapterContextMenuInfo)menuInfo).position == 0)
    		return;
        // get the cursor pointing to the selected favorite (the list header takes the first position)
    	Cursor c = (Cursor)getListAdapter().getItem(((AdapterView.AdapterContextMenuInfo)menuInfo).position - 1);
    	// get the favorite's title
    	String favItemTitle = c.getString(c.getColumnIndex("title"));
    	// set the title of the menu
    	menu.setHeaderTitle(R.string.favorite_context_menu_title);
    	// add the delete item
    	menu.add(0, 0, 0, String.format(getResources().getString(R.string.favorite_context_menu_item_delete), "\"" + favItemTitle + "\""));
    }
    
    
    
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Item id 0 is the only context item added, in onCreateContextMenu.
        if (item.getItemId() == 0)
        {
        	// obtain the context menu info
        	ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
            // get the cursor pointing to the selected favorite
        	Cursor c = (Cursor)getListAdapter().getItem(((AdapterView.AdapterContextMenuInfo)menuInfo).position - 1);
        	// get the favorite's title
        	String favItemTitle = c.getString(c.getColumnIndex("title"));
        	// create a favorite
        	Favorite fav = new Favorite(c.getInt(c.getColumnIndex("_id")));
        	// tell the handler to remove the favortie passed in; once its dialog is answered,
        	// requery the list cursor and notify the list adapter, too
        	new CommonActionsHandler(this).removeFromFavorites(fav, favItemTitle).setOnDismissListener(new DialogInterface.OnDismissListener()
        	{
        		public void onDismiss(DialogInterface dialog)
        		{
        			_listCursor.requery();
        			_listAdapter.notifyDataSetChanged();
        		}
        	});
            return true;
        }
        // this is only for our menu item(s)
        return false;
    }
	
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.favorites_menu, menu);
		return true; // make the menu visible
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// handle the option items we know about
		if (item.getItemId() == R.id.menu_item_stations)
		{
			// Passing a null URL opens the root directory, and the title is replaced there.
			new CommonActionsHandler(this).showRadioDirectory(null, "", true);
			return true; // we handled the event
		}
		else if (item.getItemId() == R.id.menu_item_now_playing)
		{
			new CommonActionsHandler(this).showNowPlaying();
			return true; // we handled the event
		}
		else if (item.getItemId() == R.id.menu_item_play_url)
		{
			new CommonActionsHandler(this).playFromUrl();
			return true; // we handled the event
		}
		else if (item.getItemId() == R.id.menu_item_quit)
		{
			new CommonActionsHandler(this).quitApplication();
			return true; // we handled the event
		}
		return false; // we did not handle the event
	}
	
	
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// the header row is no favorite
		if (position == 0)
			return;
		// get the cursor pointing to the selected favorite
		Cursor c = (Cursor)getListAdapter().getItem(position - 1);
		// get the favorite's data
		String urlString = c.getString(c.getColumnIndex("url"));
		String title = c.getString(c.getColumnIndex("title"));
		int type = c.getInt(c.getColumnIndex("type"));
		// Audio favorites are matched by wui_id and directory favorites by url; see
		// FavoritesStore.getFavorite.
		String wuiId = c.getString(c.getColumnIndex("wui_id"));
		// the action depends on whether we have a directory or audio favorite
		if (type == Favorite.TYPE_DIRECTORY)
			new CommonActionsHandler(this).showRadioDirectory(urlString, title, false);
		else
			new CommonActionsHandler(this).showRadioPlayer(urlString, title, wuiId);
	}
		
}
