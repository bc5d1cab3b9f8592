package com.valdara.android.wunderradio.skin;

import android.app.Activity;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/** <p>
 * ScreenSkinLoader provides the following functionality:
 * </p>
 * 1. Download an xml config file specified by a HTTP URL
 * </p>
 * 2. Parse the the downloaded xml config file to create a ScreenSkin object
 * </p>
 * 3. Keep the downloaded ScreenSkin object to local storage for fast loading
 *     in the future and to act as a local cache
 * </p>
 * 4. On ScreenSkin object creation, taking into account of the "named" attribute
 *    of a ScreenSkin.ImageLink object, get the corresponding image file from
 *    the application's assets and put the image to an ImageLink object's Drawable
 *    field.
 * </p>
 * 5. On ScreenSkin object creation, taking into account of the "src"
 *    attribute of a ScreenSkin.ImageLink object, download the image file
 *    specified by the URL into the ImageLink object instance. The downloader
 *    runs asynchroously.
 * </p>
 * 6. Notify the host activity upon completion of download.
 */
public class ScreenSkinLoader {

    private static final String TAG = "ScreenSkinLoader";
    private static final String LOCAL_CACHE_FILE_NAME = "screen_skin_cache";

    private Activity _activity = null;
    private ScreenSkinLoadInterface _loadInterface = null;

    private Map<ImageLink, View> _imageLinkViewMap = null;

    public ScreenSkinLoader(Activity activity, ScreenSkinLoadInterface loadInterface)
    {
        _activity = activity;
        _loadInterface = loadInterface;

        _imageLinkViewMap = new HashMap<ImageLink, View>();
    }

    /** Try to load cached screen skin config from the local storage
     *  i.e., previous downloaded file.
     */
    public ScreenSkin loadFromLocalCache()
    {
        ScreenSkin result = null;
        // Views from an earlier skin must not be handed out for this one, so the view cache is
        // reset first.
        _imageLinkViewMap.clear();

        InputStream cache = null;
        try {
            cache = _activity.openFileInput(LOCAL_CACHE_FILE_NAME);
            ObjectInputStream ois = new ObjectInputStream(cache);
            // Any failure here, including a missing cache file or a stored object that no longer
            // deserializes, is caught below, logs, and returns null instead of throwing.
            result = (ScreenSkin)(ois.readObject());
            ois.close();
            // successfully load the cached skin
            for (ImageLink imageLink : result.getImageLinks()) {
                // Passing true lets images saved earlier as "<id>.png" be reused before any
                // network download is started.
                _prepareImageLink(imageLink, true);
            }
            // The callback fires only after a full read; on failure the interface hears nothing
            // and the caller only sees null.
            _loadInterface.onScreenSkinLoaded(this, result);
        } catch (Exception e) {
            Log.w(TAG, "ScreenSkinLoader.loadFromLocalCache failed." +
                    e.getMessage());
            e.printStackTrace();
            result = null;
        } finally {
            try {
                if (cache != null) cache.close();
            } catch (IOException ignored) {}
        }
        return result;
    }

    /** Load the required screen skin configuration file from server, specified
     *  by the URL. The loading runs asynchronously.
     *
     *  @param  skinURLString String containing the URL for the screen skin config file
     */
    public void loadFromServer(String skinURLString)
    {
        // The view cache is reset right away, before the download finishes.
        _imageLinkViewMap.clear();

        try {
            (new SkinDownloadTask(_activity, _loadInterface)).execute(new URL(skinURLString));
        } catch (MalformedURLException mue) {
            Log.w(TAG, "ScreenSkinLoader.loadFromServer: invalid url " + skinURLString);
            mue.printStackTrace();
        }
    }

    /**
     * Resolves the image for one link: a "named" asset is used first, then "src" as a URL. If both
     * are null or "src" is blank, nothing is loaded and no callback fires.
     */
    private void _prepareImageLink(ImageLink imageLink, boolean loadFromCache)
    {
        String named = imageLink.getAttribute("named");
        String src = imageLink.getAttribute("src");

        if (named != null) {
            BitmapDrawable d = null;
            AssetManager assetManager = _activity.getAssets();

            try {
                InputStream in = assetManager.open(named);
                d = new BitmapDrawable(in);
                in.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
                Log.w(TAG, "ScreenSkinLoader._prepareImageLink: Load named " +
                        named + " from assets failed. " + ioe.getMessage());
            }
            // On an asset read failure d stays null, and the null drawable is still set and
            // reported.
            imageLink.setDrawable(d);

            // Asset loads happen in the calling thread, so this callback runs before the method
            // returns.
            _loadInterface.onImageLinkImageLoaded(this, imageLink);
        } else if (src != null && src.trim().length() > 0) {
            // load from the remote url
            if (loadFromCache) {
                // Only the cache path checks local files first; a fresh server skin always
                // downloads every image again.
                BitmapDrawable drawable = _loadBitmapDrawableForImageLink(imageLink);
                if (drawable == null) {
                    (new ImageDownloadTask(_activity, _loadInterface, imageLink)).execute(src.trim());
                } else {
                    imageLink.setDrawable(drawable);
                    _loadInterface.onImageLinkImageLoaded(this, imageLink);
                }
            } else {
                (new ImageDownloadTask(_activity, _loadInterface, imageLink)).execute(src.trim());
            }
        }
    }

    /**
     * Returns null when "<id>.png" is missing or unreadable, which makes the caller fall back to
     * downloading.
     */
    private BitmapDrawable _loadBitmapDrawableForImageLink(ImageLink link)
    {
        BitmapDrawable bd = null;

        try {
            InputStream in = _activity.openFileInput(link.getId() + ".png");
            bd = new BitmapDrawable(in);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bd;
    }

    private void _saveBitmapDrawableFromImageLink(ImageLink link)
    {
        try {
            Bitmap bm = link.getDrawable().getBitmap();

            if (bm != null) {
                FileOutputStream fos = _activity.openFileOutput(link.getId() + ".png", Activity.MODE_PRIVATE);
                // PNG is lossless, so the quality value 0 is ignored by the encoder.
                bm.compress(Bitmap.CompressFormat.PNG, 0, fos);
                fos.close();
            }
        } catch (IOException fnfe) {
            Log.w(TAG, "ScreenSkinLoader: _saveBitmapDrawableFromImageLink failed. id = " + link.getId());
            fnfe.printStackTrace();
        }
    }

    /**
     * Views are created lazily, once per link. The same link always gets the same View until the
     * next load clears the map.
     */
    public View getViewForImageLink(ImageLink link)
    {
        View result = _imageLinkViewMap.get(link);
        if (result == null) {
            result = _createViewForImageLink(link);
            _imageLinkViewMap.put(link, result);
        }

        return result;
    }

    /**
     * The view type follows the link type: IMAGE gives an ImageView, TEXT a centred TextView,
     * anything else a plain View. All are placed by absolute x, y, width and height.
     */
    protected View _createViewForImageLink(ImageLink link)
    {
        View result = null;

        if (link.getType() == ImageLink.ImageLinkType.IMAGE) {
            result = new ImageView(_activity);
        } else if (link.getType() == ImageLink.ImageLinkType.TEXT) {
            TextView textView = new TextView(_activity);
            textView.setText(link.getAttribute("title"));

            String titleColorHexString = link.getAttribute("title_color");
            if (titleColorHexString != null) {
                try {
                    // The attribute is stored without the leading '#', for example "FF0000"
                    // becomes "#FF0000" before parsing.
                    textView.setTextColor(ColorStateList.valueOf(Color.parseColor("#" + titleColorHexString)));
                } catch (IllegalArgumentException iae) {
                    iae.printStackTrace();
                    Log.w(TAG, "ImageLink.prepare: invalid title color " + titleColorHexString);
                }
            }
            int fontSize = 0;
            try {
                // A missing or non-numeric size leaves fontSize at 0, and the platform default
                // text size is kept.
                fontSize = Integer.parseInt(link.getAttribute("title_font_size"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (fontSize > 0)
                textView.setTextSize(fontSize);
            textView.setGravity(Gravity.CENTER);

            result = textView;
        } else {
            result = new View(_activity);
        }

        result.setLayoutParams(new AbsoluteLayout.LayoutParams(link.getWidth(), link.getHeight(), link.getX(), link.getY()));

        return result;
    }

    /**
     * Runs in onPostExecute on the UI thread. A failed cache write is logged, and the downloaded
     * skin is still delivered.
     */
    private void _screenSkinDownloaded(ScreenSkin downloaded)
    {
        ObjectOutputStream oos = null;
        try {
            // save this to local cache
            oos = new ObjectOutputStream(_activity.openFileOutput(LOCAL_CACHE_FILE_NAME, Activity.MODE_PRIVATE));
            oos.writeObject(downloaded);
        } catch (Exception e) {
            Log.w(TAG, "ScreenSkinLoader._screenSkinDownloaded: Save to local cache failed. " + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                if (oos != null) oos.close();
            } catch (IOException ignored) {}
        }
        _loadInterface.onScreenSkinLoaded(this, downloaded);
    }

    /**
     * Downloads one link image off the UI thread. It stores the result on the link and in local
     * storage, then notifies the interface.
     */
    class ImageDownloadTask extends AsyncTask<String, Void, BitmapDrawable> {
        private static final String TAG = "ImageDownloadTask";

        private Activity _activity = null;
        private ScreenSkinLoadInterface _loadInterface = null;
        private ImageLink _imageLink = null;

        public ImageDownloadTask(Activity activity, ScreenSkinLoadInterface loadInterface, ImageLink imageLink)
        {
            _activity = activity;
            _loadInterface = loadInterface;
            _imageLink = imageLink;
        }

        @Override
        protected BitmapDrawable doInBackground(String... args)
        {
            BitmapDrawable result = null;
            try {
                URL url = new URL(args[0]);
                InputStream in = url.openStream();
                result = new BitmapDrawable(in);
                in.close();
            } catch (MalformedURLException mue) {
                mue.printStackTrace();
                Log.w(TAG, "ImageDownloadTask: MalformedURL " + args[0]);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                Log.w(TAG, "ImageDownloadTask: IOException when downloading " + args[0]);
            }
            return result;
        }

        @Override
        protected void onPostExecute(BitmapDrawable drawable)
        {
            // On a failed download nothing is set, saved or reported, so the link keeps whatever
            // drawable it had.
            if (drawable != null) {
                _imageLink.setDrawable(drawable);
                // cache it to local storage
                _saveBitmapDrawableFromImageLink(_imageLink);

                _loadInterface.onImageLinkImageLoaded(ScreenSkinLoader.this, _imageLink);
            }
        }
    }

    /**
     * Downloads and parses the skin XML, then loads its images and hands the skin to
     * _screenSkinDownloaded on the UI thread.
     */
    class SkinDownloadTask extends AsyncTask<java.net.URL, Void, ScreenSkin> {
        private static final String TAG = "SkinDonwloadTask";
        private boolean _complete = true;

        private Activity _activity = null;
        private ScreenSkinLoadInterface _loadInterface = null;

        public SkinDownloadTask(Activity activity, ScreenSkinLoadInterface loadInterface)
        {
            _activity = activity;
            _loadInterface = loadInterface;
        }

        @Override
        protected void onPreExecute()
        {
            // do nothing by default
        }

        @Override
        protected ScreenSkin doInBackground(java.net.URL... args)
        {
            Log.d(TAG, "Downloading and parsing " + args[0]);

            SkinXmlHandler skinXmlHandler = new SkinXmlHandler(_activity);

            try {
                SAXParserFactory spf = SAXParserFactory.newInstance();
                // SkinXmlHandler reads localName, which the parser fills only when namespace-aware
                spf.setNamespaceAware(true);
                // the skin xml comes from the network, so external entities are not resolved
                try {
                    spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (Exception fe) {
                    // Some parsers do not support these features. Parsing then goes ahead with the
                    // parser's own defaults.
                    Log.w(TAG, "doInBackground: could not disable external entities " + fe.getMessage());
                }
                SAXParser sp;
                URLConnection connection;

                sp = spf.newSAXParser();
                connection = args[0].openConnection();
                InputStream in = connection.getInputStream();
                try {
                    sp.parse(in, skinXmlHandler);
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                // After a parse or network failure the handler holds only part of the skin. It is
                // still shown, since the screen sets up its controls when a skin arrives, but it
                // is not cached over the last whole skin.
                Log.w(TAG, "doInBackground: " + e.getClass().getName() + e.getMessage());
                e.printStackTrace();
                _complete = false;
            }

            return skinXmlHandler.getSkin();
        }

        @Override
        protected void onPostExecute(ScreenSkin skin)
        {
            if (skin != null) {
                for (ImageLink imageLink : skin.getImageLinks()) {
                    // Image loads for the new skin are started here, on the UI thread, with the
                    // cache check turned off.
                    _prepareImageLink(imageLink, false);
                }
                if (_complete) {
                    _screenSkinDownloaded(skin);
                } else {
                    _loadInterface.onScreenSkinLoaded(ScreenSkinLoader.this, skin);
                }
            }
        }
    }
}
