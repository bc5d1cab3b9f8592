/*
 * Handles a click on the dialog holding the edit_text field. Blank input is ignored and leaves the
 * dialog open. Otherwise the dialog is dismissed and RadioPlayerActivity is started to play the
 * typed address.
 */
package com.valdara.android.wunderradio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

class PlayURLDialogOnClickListener implements DialogInterface.OnClickListener
{

    public PlayURLDialogOnClickListener(Activity activity)
    {
        _activity = activity;
    }
    
    public void onClick(DialogInterface dialog, int which)
    {
        EditText editText = (EditText)((AlertDialog)dialog).findViewById(R.id.edit_text);
        String urlToPlay = editText.getText().toString();
        
        if (urlToPlay == null || urlToPlay.length() == 0)
        {
            return;
        }
        
        dialog.dismiss();
        
        // Null when the address has no wui_id query parameter, in which case the extra is also
        // null.
        String wui_id = Uri.parse(urlToPlay).getQueryParameter("wui_id");
        
        //start explicitly RadioPlayerActivity to play url
        Intent radioPlayerIntent = new Intent(_activity, RadioPlayerActivity.class);
        radioPlayerIntent.setData(Uri.parse(urlToPlay));
        radioPlayerIntent.putExtra("action", "play");
        radioPlayerIntent.putExtra("title", "");
        radioPlayerIntent.putExtra("wui_id", wui_id);
        // If RadioPlayerActivity is already in the task, the activities above it are finished.
        radioPlayerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        _activity.startActivity(radioPlayerIntent);
    }
    
    private Activity _activity;
    
}
