package com.valdara.android.wunderradio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Handles OK in a title-entry dialog by saving the URL and id as an audio favorite under the title
 * typed.
 */
class EnterTitleOnClickListener implements DialogInterface.OnClickListener
{
	private CommonActionsHandler _commonActionsHandler;
	private String _urlString;
	private String _wuiId;
	
	public EnterTitleOnClickListener(CommonActionsHandler commonActionsHandler, String urlString, String wuiId)
	{
		// save the handler
		_commonActionsHandler = commonActionsHandler;
		// save the URL string
		_urlString = urlString;
		// save the WUI id
		_wuiId = wuiId;
	}
	
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// read the new title from user
		EditText editText = (EditText)((AlertDialog)dialog).findViewById(R.id.edit_text);
		// An empty title returns before dismiss, so the dialog stays in the same state and no
		// favorite is made.
		String title = editText.getText().toString();
		// if no input, return - empty title not allowed
		if ((title == null) || (title.length() == 0))
			return;
		// clean up and dismiss dialog
		dialog.dismiss();
		// add the typed title as a new favorite
		_commonActionsHandler.addToFavorites(new Favorite(title,  _urlString, Favorite.TYPE_AUDIO, _wuiId));
	}
}
