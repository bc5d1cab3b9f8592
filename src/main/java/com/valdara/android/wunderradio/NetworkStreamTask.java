/*
 * Opens an HTTP GET to urlString on the thread that runs it and hands the response body stream to
 * the delegate. Any failure is reported through respondToError with the exception's text.
 * urlString must be set before run; a null or malformed value ends in respondToError. Interrupts
 * are checked before and after connecting.
 */
package com.valdara.android.wunderradio;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkStreamTask implements Runnable
{
    /**
     * Constructor
     * @param newDelegate used to send the result stream
     */
    public NetworkStreamTask(NetworkStreamRespondable newDelegate)
    {
        delegate = newDelegate;
    }
    
    NetworkStreamRespondable delegate;
    String urlString;
    
    private static final String TAG = "NetworkStreamTask";
    
    public void run()
    {
        Log.e( TAG, "Starting in new thread");
        try
        {   
            if( Thread.interrupted() ) 
            {
                throw new InterruptedException();
            }
            
            URL url = new URL(urlString);
            
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            // Reads time out after ten seconds and connecting after fifteen; an expired timeout
            // throws into the catch below.
            con.setReadTimeout(10000);
            con.setConnectTimeout(15000);
            con.setRequestMethod("GET");
            con.connect();
            
            if( Thread.interrupted() ) 
            {
                // the connection is not handed on, so it is closed here
                con.disconnect();
                throw new InterruptedException();    
            }
            
            Log.d(TAG, "connecting to stream");
            
            Log.d(TAG, "writing to stream");
            // The delegate receives the open stream and is left to close it. An exception thrown
            // from respondToDownLoad also lands in the catch and triggers respondToError.
            delegate.respondToDownLoad(con.getInputStream());
        }
        catch(Exception e)
        {
            Log.e(TAG, "error with backgroundTask:" + e);
            delegate.respondToError(e.toString());
        }
    }   
}
