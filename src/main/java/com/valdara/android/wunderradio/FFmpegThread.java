/*
 * Writes 16-bit stereo PCM into an AudioTrack and turns stream metadata into title strings for the
 * player service, next to native methods from a library loaded when the class is initialized.
 * setupAudioOutput must run before the callbacks, since it stores the service and creates and
 * starts the track they use; closeAudioOutput stops and releases that track. Every string sent to
 * the service has the form StreamTitle='...';, and run() only logs.
 */
package com.valdara.android.wunderradio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

public class FFmpegThread implements Runnable {

	AudioTrack  oTrack;
	private PlayerService _playerService;
	
	private static final String TAG = "FFmpegThread";
	public native int FFmpegLauncher(String url);
	public native void hackcallbackWithData(byte[] buf, int size);
	public native void hackcallbackWithTitleInfo(String songtitle, String author);
	public native void hackcallbackWithSubtitleData(byte[] buf, int size);
	
	
	public native void stopNativeFFmpeg(); 
	
	static {
		 System.loadLibrary("WR_Android");
		}
	@Override
	public void run() {
		Log.e(TAG,"inside run");
	}

	public void setupAudioOutput(PlayerService ps)
	{
	_playerService = ps;
	// Stream mode takes PCM in chunks as it arrives; 131072 bytes is about 0.74 s of audio, since
	// 44100 Hz × 2 channels × 2 bytes is 176400 bytes per second.
	oTrack = new AudioTrack(AudioManager.STREAM_MUSIC, //Select the stream type 
            44100, //Set the sampling rate is 44100, that is, CD quality 
            AudioFormat.CHANNEL_CONFIGURATION_STEREO, //Stereo 
            AudioFormat.ENCODING_PCM_16BIT, //16-bit PCM samples 
            131072, //buffer size in bytes 
            AudioTrack.MODE_STREAM);
	oTrack.play();	
	}
	public void closeAudioOutput()
	{
		oTrack.stop();
		oTrack.release();
	}

	public void callbackWithData(byte[] buf, int size)
	{
		// Chunks reported under 1000 bytes are not written; otherwise the write covers the whole
		// array length.
		if(size >= 1000)
		{
			oTrack.write(buf, 0, buf.length);
		}
		
	}
	
	public void callbackWithTitleInfo(String songtitle, String author)
	{
		Log.d(TAG, "callbackWithTitleInfo:" + songtitle+" "+author);

		_playerService.onMetaDataString("StreamTitle='"+songtitle+" - "+author+"';");
	}
	
	public void callbackWithSubtitleData(String string)
	{
		Log.d(TAG, "callbackWithSubtitleData: ["+string+"]");
		String[] strings,strings2;
		String title=null, artist=null;
		// Text holding "<songtitle>" sets neither value, so nothing is sent.
		if(string.indexOf("<songtitle>")==-1)
		{
			if(string.indexOf("TYPE=")!=-1)
			{
				// split takes a regex, so the bar is escaped to split on it.
				strings = string.split("\\|");
				for(int i=0;i<strings.length;i++)
				{
					if(strings[i].indexOf("TITLE")!=-1)
					{
						// The value follows the 6-character prefix "TITLE=", and "ARTIST=" has 7.
						title=strings[i].substring(6);
					}
					else
					if(strings[i].indexOf("ARTIST")!=-1)
					{
						artist=strings[i].substring(7);
					}
				}
			}
			else
			if(string.indexOf("ID=")!=-1)
			{			//because cumulus has different dd behaviour try to handle conditions here
				Log.d(TAG, "inside cumulus callbackWithSubtitleData: ["+string+"]");
				strings = string.split("&");
				for(int i=0;i<strings.length;i++)
				{
					Log.d(TAG, "inside cumulus callbackWithSubtitleData: ["+strings[i]+"]");
					// Keys must equal ARTIST or TITLE exactly, e.g. "ID=7&ARTIST=Bar&TITLE=Foo"
					// gives title Foo and artist Bar.
					strings2 = strings[i].split("\\=");
					if(strings2.length>=2)
					{
						Log.d(TAG, "inside cumulus callbackWithSubtitleData: ["+strings2[0]+"]");
						Log.d(TAG, "inside cumulus callbackWithSubtitleData: ["+strings2[1]+"]");
						if(strings2[0].compareTo("ARTIST")==0)
						{
							artist=strings2[1];
						}
						else
						if(strings2[0].compareTo("TITLE")==0)
						{
							title=strings2[1];
						}
					}
				}
				
			}
			else
			{
				_playerService.onMetaDataString("StreamTitle='"+string+"';");
			}
		}
		// Both values are needed, e.g. title Foo and artist Bar send "StreamTitle='Foo - Bar';";
		// one alone is dropped.
		if(title!=null && artist!=null)
		{
			Log.d(TAG, "inside : ["+title+"] artist ["+artist+"]");
			_playerService.onMetaDataString("StreamTitle='"+title+" - "+artist+"';");
		}
	}
}
