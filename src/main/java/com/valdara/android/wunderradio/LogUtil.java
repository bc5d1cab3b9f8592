/*
 * Writes timestamped log lines, tagged as info, warning or error, to a file on external storage.
 * Each of i, w and e hands its tag to _log. Writing happens only while _doLog is true; otherwise
 * every call returns at once.
 */
package com.valdara.android.wunderradio;

import android.os.Environment;

import java.io.PrintWriter;
import java.util.Date;

/**
 * Helper data and necessary functions for logging
 */
public class LogUtil 
{
    private static final String LOG_FILE_NAME = "//w.log";
    private static final String TAG_INFO = "[INFO]";
    private static final String TAG_WARNING = "[WARNING]";
    private static final String TAG_ERROR = "[ERROR]";
    
    private static boolean _doLog = false;
    
    /**
     * Logs information
     * @param message information for the log
     */
    public static void i(String message)
    {
        _log(TAG_INFO, message);
    }
    
    public static void w(String message)
    {
        _log(TAG_WARNING, message);
    }
    
    public static void e(String message)
    {
        _log(TAG_ERROR, message);
    }
    
    private static void _log(String messageType, String message)
    {
        if (!_doLog) 
        {
            return;
        }
        PrintWriter out = null;
        
        try
        {
            // The file name is appended to the external storage directory's path string.
            String pathToFile = Environment.getExternalStorageDirectory() + LOG_FILE_NAME;
            out = new PrintWriter(pathToFile);
            out.print(new Date().toString() + " - " + messageType + " " + message);
            out.println();
        }
        catch (Exception ex)
        {
            // A checked or runtime exception from opening or writing the file is printed here and
            // not passed on to callers of i, w or e.
            ex.printStackTrace();
        }
        finally
        {
            // out is still null when the PrintWriter constructor failed, so only a writer that was
            // opened gets closed.
            if (out != null)
            {
                out.close();
            }
        }
    }

}
