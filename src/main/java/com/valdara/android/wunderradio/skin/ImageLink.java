/*
 * Wraps one positioned skin element described by a map of string attributes, reading x, y, width
 * and height from it once at construction and reading the other attributes on demand to classify
 * the element as image, text or unknown and to flag its logo role. It can hold select entries and
 * a bitmap, and a bitmap set later fills in any width or height still at zero. Each instance gets
 * a random UUID as its id.
 */
package com.valdara.android.wunderradio.skin;

import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ImageLink implements Serializable {
    private static final String TAG = "ImageLink";
    /**
     * The caller's map is kept as given, not copied, and getAttribute, getType and the logo checks
     * read it each time they are called.
     */
    private Map<String,String> _attrMap = null;
    private List<SelectItem> _selectItems = null;
    /**
     * Transient, so a deserialized link has a null drawable until setDrawable is called again.
     */
    private transient BitmapDrawable _drawable = null;
    private int _x;
    private int _y;
    private int _w;
    private int _h;
    private UUID _id;
    public enum ImageLinkType { IMAGE, TEXT, UNKNOWN };

    public ImageLink(Map<String,String> attrMap) {
        _attrMap = attrMap;
        _selectItems = new LinkedList<SelectItem>();
        // A missing or non-numeric attribute yields 0 from _getPosition, and floor rounds down, so
        // "12.7" becomes 12 and "-0.5" becomes -1.
        _x = (int)Math.floor(_getPosition("x"));
        _y = (int)Math.floor(_getPosition("y"));
        _w = (int)Math.floor(_getPosition("width"));
        _h = (int)Math.floor(_getPosition("height"));
        _id = UUID.randomUUID();
    }

    public void addSelectItem(String url, String text) {
        _selectItems.add(new SelectItem(url, text));
    }

    public void addSelectItem(SelectItem selectItem) {
        _selectItems.add(selectItem);
    }

    public List<SelectItem> getSelectItems() {
        return _selectItems;
    }

    public void setDrawable(BitmapDrawable drawable) {
        // A null drawable clears the image and leaves the size alone; otherwise only a dimension
        // still at 0 is filled, so a width attribute of "80" stays 80 while a missing one takes
        // the bitmap bounds, say 120.
        if (drawable != null) {
            // If the dimensions were previously unset, use these.
            if (_w == 0) {
                _w = drawable.getBounds().width();
            }
            if (_h == 0) {
                _h = drawable.getBounds().height();
            }
        }
        _drawable = drawable;
    }

    public BitmapDrawable getDrawable() {
        return _drawable;
    }

    public int getX() {
        return _x;
    }

    public int getY() {
        return _y;
    }

    public int getWidth() {
        return _w;
    }

    public int getHeight() {
        return _h;
    }

    public String getId() {
        return _id.toString();
    }

    /**
     * A non-blank named or src gives IMAGE; a title that is present, even if empty, gives TEXT
     * only when neither image attribute is set.
     */
    public ImageLinkType getType() {
        String named = getAttribute("named");
        String src = getAttribute("src");
        String title = getAttribute("title");
        // Image
        if (named != null && named.trim().length() > 0) {
            return ImageLinkType.IMAGE;
        }
        if (src != null && src.trim().length() > 0) {
            return ImageLinkType.IMAGE;
        }
        // Text
        if (title != null) return ImageLinkType.TEXT;
        return ImageLinkType.UNKNOWN;
    }

    public String getAttribute(String attrName) {
        return _attrMap.get(attrName);
    }

    /**
     * Exact string match on logoimage: "1" marks a station logo, "2" a provider logo, and " 1" or
     * "01" marks neither.
     */
    public boolean isStationLogo() {
        if (_attrMap.get("logoimage") != null &&
            _attrMap.get("logoimage").equals("1")) {
            return true;
        }
        return false;
    }

    public boolean isProviderLogo() {
        if (_attrMap.get("logoimage") != null &&
            _attrMap.get("logoimage").equals("2")) {
            return true;
        }
        return false;
    }

    private float _getPosition(String attrName) {
        float num = 0;
        try {
            // parseFloat throws on null as well as on bad text; both are caught and logged here so
            // the constructor falls back to 0.
            num = Float.parseFloat(_attrMap.get(attrName));
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "ImageLink: invalid " + attrName + ": " +
                _attrMap.get(attrName));
        }
        return num;
    }

    /**
     * Represents a single entry in a select list.
     */
    public class SelectItem implements Serializable {
        private String _url = null;
        private String _text = null;

        public SelectItem(String url, String text) {
            _url = url;
            _text = text;
        }

        public String getURL() {
            return _url;
        }

        public String getText() {
            return _text;
        }
    }
}
