/*
 * SAX handler that builds a ScreenSkin while the parser walks the skin XML. Each start tag is
 * matched by local name, ignoring case, and its attributes, first gathered into a map, go to the
 * matching ScreenSkin setter or adder. A multiselect imagelink is remembered until an imagelink
 * end tag, so selectitem tags in between attach to it. The skin exists from construction, so
 * getSkin returns whatever was built so far, even when parsing stops partway.
 */
package com.valdara.android.wunderradio.skin;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SkinXmlHandler extends DefaultHandler {

    private static final String TAG = "SkinXmlHandler";

    private ScreenSkin _screenSkin = null;
    private Activity _activity = null;

    /**
     * Non-null only after a multiselect imagelink start tag and until the next imagelink end tag.
     * A selectitem seen while it is null falls through to the unknown-tag warning.
     */
    private ImageLink _multiSelectImageLink = null;

    public SkinXmlHandler(Activity context)
    {
        _screenSkin = new ScreenSkin();
        _activity = context;
    }

    /**
     * Override from superclass to handle for each tag encountered in the xml.
     * Very crude error handling: currently only logging where bad things happen.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        Map<String, String> attrMap = _attributesToMap(attributes);

        Log.d(TAG, "startElement: " + localName + " - " + attrMap);

        if (localName.equalsIgnoreCase("genre")) {
            // An attribute missing from the tag reaches ScreenSkin as null, since the map has no
            // entry for it.
            _screenSkin.addGenre(attrMap.get("genreId"), attrMap.get("genreName"));
        } else if (localName.equalsIgnoreCase("location")) {
            _screenSkin.addLocation(attrMap.get("freq"), attrMap.get("locationName"));
        } else if (localName.equalsIgnoreCase("network")) {
            _screenSkin.addNetwork(attrMap.get("networkId"), attrMap.get("networkName"));
        } else if (localName.equalsIgnoreCase("stationinfo")) {
            _screenSkin.setStationURL(attrMap.get("station_url"));
        } else if (localName.equalsIgnoreCase("similarstation_title")) {
            _screenSkin.setSimilarStationTitle(attrMap.get("name"));
        } else if (localName.equalsIgnoreCase("similarstation")) {
            _screenSkin.addSimilarStation(attrMap.get("stationId"), attrMap.get("stationName"));
        } else if (localName.equalsIgnoreCase("background")) {
            String hide = attrMap.get("hide");
            // Hide is true only for the value "yes" in any case. A missing attribute, or a value
            // such as "no" or "1", leaves the image shown.
            _screenSkin.setBackground(_screenSkin.new SkinImage(attrMap.get("src"),
                    hide != null && hide.equalsIgnoreCase("yes")));
        } else if (localName.equalsIgnoreCase("playbox")) {
            String hide = attrMap.get("hide");
            _screenSkin.setPlaybox(_screenSkin.new SkinImage(attrMap.get("src"),
                    hide != null && hide.equalsIgnoreCase("yes")));
        } else if (localName.equalsIgnoreCase("rainbow")) {
            String hide = attrMap.get("hide");
            _screenSkin.setRainbow(_screenSkin.new SkinImage(attrMap.get("src"),
                    hide != null && hide.equalsIgnoreCase("yes")));
        } else if (localName.equalsIgnoreCase("stream_title")) {
            _screenSkin.setStreamTitle(attrMap.get("text"));
        } else if (localName.equalsIgnoreCase("stream_url")) {
            _screenSkin.setStreamURL(attrMap.get("url"));
        } else if (localName.equalsIgnoreCase("imagelink")) {
            String multiSelect = attrMap.get("multiselect");
            // Only the exact string "1" marks a multiselect link. A value such as "true" adds a
            // plain link that never collects select items.
            if (multiSelect != null && multiSelect.equalsIgnoreCase("1")) {
                _multiSelectImageLink = new ImageLink(attrMap);
                _screenSkin.addImageLink(_multiSelectImageLink);
            } else {
                _screenSkin.addImageLink(new ImageLink(attrMap));
            }
        } else if (localName.equalsIgnoreCase("selectitem") && _multiSelectImageLink != null) {
            // The url and text of each selectitem are added, in document order, to the multiselect
            // link most recently opened.
            _multiSelectImageLink.addSelectItem(attrMap.get("url"), attrMap.get("text"));
        } else if (localName.equalsIgnoreCase("title")) {
            _screenSkin.setTitle(attrMap.get("text"));
        } else if (localName.equalsIgnoreCase("subtitle")) {
            _screenSkin.setSubtitle(attrMap.get("subtitle"));
        } else {
            Log.w(TAG, "SkinXmlHandler: unknown tag <" + localName + "> encountered.");
        }
    }

    /**
     * Override from superclass to handle end of each tag encountered in the xml.
     * Very crude error handling: currently only logging where bad things happen.
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        // Any imagelink end tag clears the pointer, including that of a plain link. For example, a
        // plain imagelink closing inside a multiselect one stops later selectitem tags from
        // attaching.
        if (localName.equalsIgnoreCase("imagelink")) {
            if (_multiSelectImageLink != null) {
                _multiSelectImageLink = null;
            }
        }
    }

    public ScreenSkin getSkin()
    {
        return _screenSkin;
    }

    /**
     * Keys are local attribute names. Values are taken by index, since unprefixed attributes have no
     * namespace even when their element sits in a default namespace.
     */
    private Map<String, String> _attributesToMap(Attributes attrs)
    {
        Map<String, String> result = new HashMap<String, String>();

        // Two attributes sharing a local name under different prefixes collapse to one entry. The
        // later attribute's value is kept.
        for (int i=0; i < attrs.getLength(); i++) {
            String localName = attrs.getLocalName(i);
            result.put(localName, attrs.getValue(i));
        }

        return result;
    }
}
