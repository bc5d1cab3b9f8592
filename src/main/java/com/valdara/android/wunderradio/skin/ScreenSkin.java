/*
 * Holds the parsed content of one screen skin: id-to-name maps for genres, networks and similar
 * stations, an ordered list of frequency and name locations, background, playbox and rainbow
 * images, stream and station strings, titles, and the positioned image links. It is filled through
 * add and set calls and read through getters that return the live collections, so changing a
 * returned list or map changes the skin. Logos are found by scanning the image links in insertion
 * order, and the title getters turn null into an empty string.
 */
package com.valdara.android.wunderradio.skin;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class ScreenSkin implements Serializable {
    /**
     * Keyed by id; adding an existing id replaces its earlier name, so each id maps to at most one
     * name.
     */
    private Map<String,String> _genres = null;
    private List<Location> _locations = null;
    private Map<String,String> _networks = null;
    private String _stationURL = null;
    private String _similarStationTitle = null;
    private Map<String,String> _similarStations = null;
    private SkinImage _background = null;
    private SkinImage _playbox = null;
    private SkinImage _rainbow = null;
    private String _streamTitle = null;
    private String _streamURL = null;
    /**
     * Kept in insertion order; getStationLogo and getProviderLogo return the first match in this
     * order.
     */
    private List<ImageLink> _imageLinks = null;
    private String _title = null;
    private String _subtitle = null;

    /**
     * All collections are created here so the add and get methods never meet a null collection;
     * the strings and images stay null until set.
     */
    public ScreenSkin() {
        _genres = new HashMap<String,String>();
        _locations = new LinkedList<Location>();
        _networks = new HashMap<String,String>();
        _similarStations = new HashMap<String,String>();
        _imageLinks = new LinkedList<ImageLink>();
    }

    public void addGenre(String id, String name) {
        _genres.put(id, name);
    }

    public Map<String,String> getGenres() {
        return _genres;
    }

    public String getGenreNameById(String id) {
        return _genres.get(id);
    }

    /**
     * Joins names with ", " in HashMap iteration order, not insertion order, so genres "Jazz" and
     * "Blues" may give "Jazz, Blues" or "Blues, Jazz"; an empty map gives "".
     */
    public String getGenresAsString() {
        StringBuilder buffer = new StringBuilder();
        boolean appendComma = false;
        for (Iterator i = _genres.values().iterator(); i.hasNext(); ) {
            // The flag is false only for the first name, which keeps a separator from appearing
            // before it.
            if (appendComma) {
                buffer.append(", ");
            } else {
                appendComma = true;
            }
            buffer.append(i.next());
        }
        return buffer.toString();
    }

    public void addLocation(Location l) {
        _locations.add(l);
    }

    public void addLocation(String freq, String name) {
        addLocation(new Location(freq, name));
    }

    public List<Location> getLocations() {
        return _locations;
    }

    public ListIterator<Location> getLocationListIterator() {
        return getLocations().listIterator();
    }

    /**
     * Only the first location added supplies the title; an empty list or a null name gives ""
     * instead of null.
     */
    public String getLocationTitle() {
        if (_locations.size() == 0) {
            return "";
        }
        if (_locations.get(0).getLocationName() == null) {
            return "";
        }
        return _locations.get(0).getLocationName();
    }

    public void addNetwork(String id, String name) {
        _networks.put(id, name);
    }

    public Map<String,String> getNetworks() {
        return _networks;
    }

    public String getNetworkNameById(String id) {
        return _networks.get(id);
    }

    public void setStationURL(String url) {
        _stationURL = url;
    }

    public String getStationURL() {
        return _stationURL;
    }

    public void setSimilarStationTitle(String title) {
        _similarStationTitle = title;
    }

    public String getSimilarStationTitle() {
        return _similarStationTitle;
    }

    public void addSimilarStation(String id, String name) {
        _similarStations.put(id, name);
    }

    public Map<String,String> getSimilarStations() {
        return _similarStations;
    }

    public String getSimilarStationNameById(String id) {
        return _similarStations.get(id);
    }

    public void setBackground(String url, boolean hide) {
        setBackground(new SkinImage(url, hide));
    }

    public void setBackground(SkinImage image) {
        _background = image;
    }

    public SkinImage getBackground() {
        return _background;
    }

    public void setPlaybox(String url, boolean hide) {
        setPlaybox(new SkinImage(url, hide));
    }

    public void setPlaybox(SkinImage image) {
        _playbox = image;
    }

    public SkinImage getPlaybox() {
        return _playbox;
    }

    public void setRainbow(SkinImage image) {
        _rainbow = image;
    }

    public SkinImage getRainbow() {
        return _rainbow;
    }

    public void setStreamTitle(String streamTitle) {
        _streamTitle = streamTitle;
    }

    public String getStreamTitle() {
        return _streamTitle;
    }

    public void setStreamURL(String streamURL) {
        _streamURL = streamURL;
    }

    public String getStreamURL() {
        return _streamURL;
    }

    public void addImageLink(ImageLink imageLink) {
        _imageLinks.add(imageLink);
    }

    public List<ImageLink> getImageLinks() {
        return _imageLinks;
    }

    public ListIterator<ImageLink> getImageLinkListIterator() {
        return _imageLinks.listIterator();
    }

    /**
     * Linear scan; returns the first link whose logoimage is "1", or null when none matches.
     */
    public ImageLink getStationLogo() {
        for (Iterator i = _imageLinks.iterator(); i.hasNext(); ) {
            ImageLink imageLink = (ImageLink)i.next();
            if (imageLink.isStationLogo()) return imageLink;
        }
        return null;
    }

    /**
     * Same scan as getStationLogo but matches logoimage "2".
     */
    public ImageLink getProviderLogo() {
        for (Iterator i = _imageLinks.iterator(); i.hasNext(); ) {
            ImageLink imageLink = (ImageLink)i.next();
            if (imageLink.isProviderLogo()) return imageLink;
        }
        return null;
    }

    public void setTitle(String title) {
        _title = title;
    }

    public String getTitle() {
        // Null becomes "" so callers can append or measure the title without a null check;
        // getStreamTitle and getStationURL do not do this and can return null.
        if (_title == null) return "";
        return _title;
    }

    public void setSubtitle(String subtitle) {
        _subtitle = subtitle;
    }

    public String getSubtitle() {
        if (_subtitle == null) return "";
        return _subtitle;
    }

    /**
     * A non-static inner class holds a reference to its ScreenSkin, so serializing a Location also
     * serializes the whole enclosing skin.
     */
    public class Location implements Serializable {
        private String _freq, _locationName;

        public Location(String freq, String locationName) {
            _freq = freq;
            _locationName = locationName;
        }

        public String getFreq() {
            return _freq;
        }

        public String getLocationName() {
            return _locationName;
        }
    }

    /**
     * Pairs an image URL with a hide flag; setBackground and setPlaybox each have an overload that
     * builds one from those two values.
     */
    public class SkinImage implements Serializable {
        private String _src;
        private boolean _hide;

        public SkinImage(String src, boolean hide) {
            _src = src;
            _hide = hide;
        }

        public String getSrc() {
            return _src;
        }

        public boolean getHide() {
            return _hide;
        }
    }
}
