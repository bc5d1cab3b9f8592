package com.valdara.android.wunderradio.playlist;

import android.util.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This class is responsible for handling M3U (or any other playlist by default).
 * The only thing it will really do is strip off extraneous lines.
 */
public class PlayListParserM3U implements PlayListParserInterface {
    /**
     * Log tag.
     */
    private static final String TAG = "PlayListParserM3U";

    /**
     * Accepts any data.
     */
    public boolean doIHandleThis(String data, String url) {
        return true;
    }

    /**
     * Take the data from an M3U and produce a list of URLs.
     * If the data is really a PLS file, it is handed to the PLS handler
     * and its results are returned.
     * @param   data  Data to be parsed.
     * @param   url   URL the data was loaded from.
     * @return  List of download URLs (String).
     * @see     com.valdara.android.wunderradio.playlist.PlayListParserPLS
     */
    public List<String> parseData(String data, String url) {
// Logs the whole playlist body before the null check, so a null body logs as "null".
Log.d(TAG, "PlayListParserM3U.parse: data: " + data);
        List<String> urlList = new LinkedList<String>();

        if (data == null) return urlList;
        // A body whose first three characters match "[pl" in any case, such as "[playlist]", goes
        // to the PLS parser; shorter bodies skip the check.
        if (data.length() >= 3 &&
            data.substring(0,3).compareToIgnoreCase("[pl") == 0) {
            // PLS array. Send this work to the PLS handler.
            PlayListParserPLS plsHandler = new PlayListParserPLS();
            return plsHandler.parseData(data, url);
        }

        // Else, just save the non-comment lines and return them.
        String[] lines = data.split("\\r?\\n");
        for (int i = 0; i < lines.length; i++) {
            lines[i] = lines[i].trim();
            // Blank lines and lines starting with '#' (such as "#EXTM3U" or "#EXTINF") are dropped
            // after trimming.
            if (lines[i].length() <= 0 || lines[i].charAt(0) == '#') {
                continue;
            }
            // If we get to this point, the line is a valid URL. Add it to list.
Log.d(TAG, "URL Line " + Integer.toString(i) + ": " + lines[i]);
            // Any other line is kept as it stands, with no check that it is a URL.
            urlList.add(lines[i]);
        }

        return urlList;
    }

    /**
     * One shared parser instance is registered under every M3U and RealAudio type.
     */
    public static void register(Map<String, PlayListParserInterface> m) {
        PlayListParserInterface i = new PlayListParserM3U();
        m.put("audio/x-mpegurl", i);
        m.put("audio/mpegurl", i);
        m.put("audio/vnd.rn-realaudio", i);
        m.put("audio/x-pn-realaudio", i);
        m.put("application/vnd.rn-realmedia", i);
    }
}
