package com.valdara.android.wunderradio.skin;

/**
 * Used by Skin loading clients to be notified of completed fetch operations.
 * Any class implementing this interface will be notified when the ScreenSkin
 * has been loaded.
 * @see com.valdara.android.wunderradio.skin.ScreenSkinLoader
 */
public interface ScreenSkinLoadInterface {
    /**
     * Called when the ScreenSkin has been loaded.
     */
    public void onScreenSkinLoaded(ScreenSkinLoader s, ScreenSkin t);

    /**
     * Called when the image of an ImageLink has been loaded.
     */
    public void onImageLinkImageLoaded(ScreenSkinLoader s, ImageLink i);
}
