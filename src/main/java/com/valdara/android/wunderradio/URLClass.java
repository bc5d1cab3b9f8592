package com.valdara.android.wunderradio;

import android.util.Log;

class URLClass {
	private static final String TAG = "URLClass";
	public String protocol;
	public String host;
	public String path;
	public String qargs;
	public String url;
	public int    port;

	URLClass(String url){
		this.url = url;

		Log.i(TAG, "URLClass: parsing: " + url);
		port = 80;
		int pastport = -1;

		int s = url.indexOf(':');
		protocol = url.substring(0,s);
		if (protocol.equalsIgnoreCase("mms"))
			port = 1755;
		else if (protocol.equalsIgnoreCase("http"))
			port = 80;
		// Skips the "://" after the scheme.
		s+=3;
		int x = url.indexOf(':',s);
		int y = url.indexOf('/',s);
		
		if (-1==y)
			y = url.indexOf('?',s);
		
		if (x==-1){
			x = y;
		} else if (y != -1 && x < y) {
			String strPort = url.substring(x+1,y);
			port = Integer.parseInt(strPort);
			pastport = y;
			y = x;
		}
		
		if (y == -1){
			if (x>0){
				String strPort = url.substring(x+1);
				port = Integer.parseInt(strPort);
				host = url.substring(s,x);
			} else {
				host = url.substring(s);
			}
			path = "/";
		} else {
			host = url.substring(s,y);
			if (pastport != -1)
				y = pastport;

			x = url.indexOf('?',y);
			if (x==-1) {
				path = url.substring(y);
			} else {
				// A '?' right after the host gives path "/".
				if (x==y)
					path = "/";
				else path = url.substring(y,x);
				qargs = url.substring(x+1);
			}
		}
	}
	
	public String toString(){
		return "protocol [" + protocol + "] host [" + host + "] port [" + port + "] path [" + path + "] qargs [" + qargs + "]";
	}
}
