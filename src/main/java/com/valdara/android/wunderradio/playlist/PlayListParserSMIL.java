package com.valdara.android.wunderradio.playlist;

import android.util.Log;

import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class is responsible for handling SMIL.
 * It first checks to see if the "SMIL" doc is really a reference file,
 * an MMS link, or an MP3 link.
 * If it is a link, it passes it off to the M3U playlist decoder.
 */
public class PlayListParserSMIL implements PlayListParserInterface {
    private static final String TAG = "PlayListParserSMIL";

    /**
     * Accepts any data.
     */
    public boolean doIHandleThis(String data, String url) {
        return true;
    }

    /**
     * Take the data from an SMIL, extract the filename and return them.
     * If the data passed isn't really SMIL, then PlayListParserM3U.parse will
     * be called.
     * @param   data  Data to be parsed.
     * @param   url   URL the data was loaded from.
     * @return  List of download URLs (String).
     * @see     com.valdara.android.wunderradio.playlist.PlayListParserM3U
     */
    public List<String> parseData(String data, String url) {
        List<String> urlList = new LinkedList<String>();

        if (data == null) return urlList;
        // Reference files ("[Reference]") return the source URL with its first "http:" swapped for
        // "mms:"; url must not be null here.
        if (data.length() >= 4 &&
            data.substring(0,4).compareToIgnoreCase("[ref") == 0) {
            // Reference file: use the MMS form of the source URL.
            String urlString = url.replaceFirst("http:", "mms:");
            urlList.add(urlString);
            return urlList;
        }
        // Bodies starting with "mms:" or "http" are bare link lists and go to the M3U parser,
        // which keeps each non-blank, non-comment line.
        if (data.length() >= 4 &&
            ((data.substring(0,4).compareToIgnoreCase("mms:") == 0) ||
             (data.substring(0,4).compareToIgnoreCase("http") == 0))) {
            // MMS or MP3.
            PlayListParserM3U m3uHandler = new PlayListParserM3U();
            return m3uHandler.parseData(data, url);
        }

        // If we made it this far, we can assume this is a valid SMIL doc.
        try {
            // Every '&' is swapped for a placeholder so bare ampersands in query strings don't
            // break the XML parse; SMILHandler swaps it back. This also hides real entities such
            // as "&amp;", which then come back unchanged.
            data = data.replaceAll("&", "__AMP_PMA__");
            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            saxParserFactory.setNamespaceAware(true);
            try {
                // External entity resolution is turned off where the parser supports it, so the
                // document cannot pull in outside files or URLs.
                saxParserFactory.setFeature(
                    "http://xml.org/sax/features/external-general-entities", false);
                saxParserFactory.setFeature(
                    "http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) {
                // Parser does not support these features; continue without them.
            }
            SAXParser saxParser = saxParserFactory.newSAXParser();
            SMILHandler smilHandler = new SMILHandler();
            InputSource smilInputSource =
                new InputSource(new StringReader(data));
            saxParser.parse(smilInputSource, smilHandler);
            // Only reached when parsing finishes; on any exception urlList stays the empty list
            // from above.
            urlList = smilHandler.getAudioLinks();

        } catch (Exception e) {
            Log.w(TAG, "PlayListParserSMIL.parseData: Exception "
                + e.getMessage());
            e.printStackTrace();
        }

        return urlList;
    }

    public static void register(Map<String, PlayListParserInterface> m) {
        PlayListParserInterface i = new PlayListParserSMIL();
        m.put("application/smil", i);
    }

    /**
     * Class for parsing the SMIL.
     */
    class SMILHandler extends DefaultHandler {
        private List<String> _audioLinks = null;

        public SMILHandler() {
            _audioLinks = new LinkedList<String>();
        }

        public void startElement(String namespaceURI, String localName,
            String qName, Attributes attr) {
            // Matches on localName, which the parser fills because the factory is namespace-aware.
            if (localName.compareToIgnoreCase("audio") != 0) {
                return;
            }

            String srcLink = null;
            // If an element has several src attributes, the last one wins.
            for (int i = 0; i < attr.getLength(); i++) {
                if (attr.getLocalName(i).compareToIgnoreCase("src") == 0) {
                    srcLink = _cleanupLink(attr.getValue(i));
                }
            }
            if (srcLink != null) {
                // Spaces become "%20" and the ampersand placeholder is undone, so "a
                // b?x=1__AMP_PMA__y=2" becomes "a%20b?x=1&y=2".
                _audioLinks.add(srcLink.replaceAll("__AMP_PMA__","&"));
            }
        }

        public List<String> getAudioLinks() {
            return _audioLinks;
        }

        private String _cleanupLink(String linkString) {
            if (linkString == null) return linkString;
            return linkString.replaceAll(" ", "%20");
        }
    }
}
