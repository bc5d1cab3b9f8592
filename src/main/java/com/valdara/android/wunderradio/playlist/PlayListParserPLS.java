package com.valdara.android.wunderradio.playlist;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This class is responsible for handling PLS playlists.
 * In this case, all it does is parse the data and return the
 * file locations.
 */
public class PlayListParserPLS implements PlayListParserInterface {
    /**
     * Accepts data that starts with a PLS header.
     */
    public boolean doIHandleThis(String data, String url) {
        // Case-sensitive and throws on null data, unlike the case-insensitive "[pl" check in the
        // M3U parser.
        return data.startsWith("[playlist]");
    }

    /**
     * Take the data from an PLS, extract the filenames and return them.
     * @param   data  Data to be parsed.
     * @param   url   URL the data was loaded from.
     * @return  List of download URLs (String).
     */
    public List<String> parseData(String data, String url) {
        List<String> urlList = new ArrayList<String>();

        // Throws NullPointerException on null data; the M3U and SMIL parsers return an empty list
        // instead.
        String[] lines = data.split("\\r?\\n");
        for (int i = 0; i < lines.length; i++) {
            lines[i] = lines[i].trim();
            // Keeps only "FileN=..." lines longer than five characters; "Title1=" and "Length1="
            // entries are skipped.
            if (lines[i].length() <= 5 ||
                lines[i].toLowerCase().startsWith("file") == false) {
                continue;
            }
            // If we get to this point, the line is a valid URL. Add it to list.
            // Split at the first '=' only, so a query string in the URL stays whole.
            String[] fields = lines[i].split("=", 2);
            if (fields.length != 2) {
                continue;
            }
            urlList.add(fields[1].trim());
        }

        return urlList;
    }

    /**
     * The map is raw, so the keys "pls" and "audio/x-scpls" are not type-checked.
     */
    public static void register(Map m) {
        PlayListParserInterface i = new PlayListParserPLS();
        m.put("pls", i);
        m.put("audio/x-scpls", i);
    }
}
