package com.valdara.android.wunderradio;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

/**
 * Shared navigation, favorites and dialog actions. Each call works against the activity passed in,
 * which is kept for the whole life of this object.
 */
public class CommonActionsHandler
{
	private static final String TAG = "CommonOptionsMenuItemHandler";
	
	private Activity _activity = null;
	
	public CommonActionsHandler(Activity activity)
	{
		_activity = activity;
	}
	
	
	/**
	 * A null URL means the root directory, and the title passed in is then replaced by the main
	 * directory name.
	 */
	public void showRadioDirectory(String urlString, String title, boolean clearTopActivities)
	{
		Log.d(TAG, "CommonActionsHandler.showRadioDirectory: url = " + urlString);
		Intent intentToRoot = new Intent(_activity, RadioBrowserActivity.class); // create a new intent to go back to the root
		if (urlString == null)
		{
			urlString = WunderRadioServerURLs.getRootDirectoryURL(_activity);
			title = _activity.getResources().getString(R.string.main_directory_name);
		}
		intentToRoot.setData(Uri.parse(urlString)); // set the URL to where we want to go
		intentToRoot.putExtra("title", title); // add the title for rendering
		if (clearTopActivities)
			intentToRoot.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // instruct the activity manager to remove any already-running directory activities over our start of a new one
		_activity.startActivity(intentToRoot);
	}
	
	
	public void addToFavorites(Favorite fav)
	{
		AddToFavoritesConfirmDialogHandler confirmHandler = new AddToFavoritesConfirmDialogHandler(fav);
		AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
        // Nothing is stored until the user taps Yes; see AddToFavoritesConfirmDialogHandler.
        builder.setMessage(String.format(_activity.getResources().getString(R.string.add_favorite_confirmation_message), fav.getTitle()))
               .setPositiveButton(android.R.string.yes, confirmHandler)
               .setNegativeButton(android.R.string.no, confirmHandler);
        AlertDialog confirmDialog = builder.create();
        confirmDialog.show();
	}
	
	public AlertDialog removeFromFavorites(Favorite fav, String favTitle)
	{
		RemoveFromFavoritesConfirmDialogHandler confirmHandler = new RemoveFromFavoritesConfirmDialogHandler(fav, favTitle);
		AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
        // The title is passed in on its own because favorites built from a bare id carry no title.
        builder.setMessage(String.format(_activity.getResources().getString(R.string.remove_from_favorites_confirmation_message), favTitle))
               .setPositiveButton(android.R.string.yes, confirmHandler)
               .setNegativeButton(android.R.string.no, confirmHandler);
        AlertDialog confirmDialog = builder.create();
        confirmDialog.show();
        return confirmDialog;
	}
	
	
	public void showFavorites()
	{
		// show the favorites activity
		Intent intent = new Intent(_activity, FavoritesActivity.class);
		_activity.startActivity(intent);
	}
	
	
	public void showNowPlaying()
	{
		// show the "Now Playing..." view, by running the radio player activity with the showPlaying parameter
		Intent intent = new Intent(_activity, RadioPlayerActivity.class); // create a new intent to go to the player
		// With no data and action "showPlaying", the player shows the current stream instead of
		// starting a new one.
		intent.setData(null); // no data
		intent.putExtra("action", "showPlaying"); // set the action to show what's playing
		_activity.startActivity(intent);	
	}
	
	
	public void showRadioPlayer(String urlString, String title, String wuiId)
	{
		Log.d(TAG, "CommonActionsHandler.showRadioPlayer: title = " + title + ", url = "+ urlString + ", wuiId = " + wuiId);
		Intent intent = new Intent(_activity, RadioPlayerActivity.class); // create a new intent to go to the player
		intent.setData(Uri.parse(urlString)); // set the url to where we want to go
		intent.putExtra("action", "play"); // set Jump to the "playing..." view
		intent.putExtra("title", title);
		intent.putExtra("wui_id", wuiId);
		_activity.startActivity(intent); // start the activity with the above intent
	}
	
	
	public void quitApplication()
	{
		ActivityManager am = (ActivityManager)_activity.getSystemService(Context.ACTIVITY_SERVICE);
		// Where restartPackage only kills background processes, finishing the task's activities
		// lets them unbind, so the player service stops.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			_activity.finishAffinity();
		// On older platforms this stops every process of this package, so no activity cleanup or
		// callbacks run after it.
		am.restartPackage(_activity.getPackageName());
	}
	
	
	public void playFromUrl()
	{
		showSingleEditDialog(R.string.enter_url_text, new PlayURLDialogOnClickListener(_activity));
	}
	
	
	/*
	 *  show a dialog with a single text field and an OK button
	 */
	public void showSingleEditDialog(String title, DialogInterface.OnClickListener onClickListener)
	{
		// use a builder to construct the dialog with a title, a layout and an OK button
		AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
		// inflate the dialog's layout - it will have only one EditText element
		View dialogView = _activity.getLayoutInflater().inflate(R.layout.single_edit_ok_dialog, (ViewGroup)_activity.findViewById(R.id.single_edit_ok_dialog));
		// set the title and the view
    	builder.setTitle(title).setView(dialogView);
		// set the click listener for the OK button
    	builder.setPositiveButton(android.R.string.ok, onClickListener);
		// create the dialog and show it
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Resolves the string resource and shows the same dialog as the String overload.
	 */
	public void showSingleEditDialog(int titleId, DialogInterface.OnClickListener onClickListener)
	{
		showSingleEditDialog(_activity.getString(titleId), onClickListener);
	}
	
	
	private void _addToFavoritesConfirmed(Favorite fav)
	{
		FavoritesStore.getStore(_activity).addFavorite(fav);
		// The duration argument is the raw value 3 rather than a Toast constant.
		Toast.makeText(_activity, String.format(_activity.getString(R.string.favorite_added), fav.getTitle()), 3).show();
	}
	
	
	

	
	/**
	 * Adds the favorite only when the positive button is tapped; any other button just closes the
	 * dialog.
	 */
	class AddToFavoritesConfirmDialogHandler implements DialogInterface.OnClickListener
	{
		private Favorite _favorite = null;
		
		public AddToFavoritesConfirmDialogHandler(Favorite favorite)
		{
			_favorite = favorite;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			if (which == DialogInterface.BUTTON_POSITIVE)
				_addToFavoritesConfirmed(_favorite);
		}
	}
	
	
	
	

	
	private void _removeFromFavoritesConfirmed(Favorite fav, String favTitle)
	{
		// The delete matches only on _id, so the favorite must carry a stored id and not the -1 of
		// a new one.
		FavoritesStore.getStore(_activity).removeFavorite(fav);			
		Toast.makeText(_activity, String.format(_activity.getString(R.string.favorite_deleted), favTitle), 3).show();
	}
	
	
	class RemoveFromFavoritesConfirmDialogHandler implements DialogInterface.OnClickListener
	{
		private Favorite _fav = null;
		private String _favTitle = null;
		
		public RemoveFromFavoritesConfirmDialogHandler(Favorite fav, String favTitle)
		{
			_fav = fav;
			_favTitle = favTitle;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			if (which == DialogInterface.BUTTON_POSITIVE)
				_removeFromFavoritesConfirmed(_fav, _favTitle);
		}
	}
	
	
	
}
