package com.valdara.android.wunderradio;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.Map;

/**
 * Interface of the player service.
 * By this interface, activities control playback in the player service.
 */
public interface Player extends IInterface
{
/** Local-side implementation stub class. */
    public static abstract class Stub extends Binder implements Player
    {
        /**
         * Must stay equal to the string the constructor attaches, or asInterface finds no local
         * object.
         */
        private static final String DESCRIPTOR = "com.valdara.android.wunderradio.Player";
        /** Construct the stub at attach it to the interface. */
        public Stub()
        {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // returns it.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into a Player interface. The service runs in the app's own
         * process, so the binder is always the local object.
         */
        public static Player asInterface(IBinder obj)
        {
            if ((obj==null)) {
                return null;
            }
            // No proxy is built here: a binder without a local Player attached under DESCRIPTOR
            // yields null, not a remote wrapper.
            return (Player) obj.queryLocalInterface(DESCRIPTOR);
        }
        public IBinder asBinder()
        {
            return this;
        }
    }

    public void play() throws RemoteException;
    public void playFile(String title, String url, String wid) throws RemoteException;
    public boolean isPlaying() throws RemoteException;
    public void stop() throws RemoteException;
    public void setStopAfterMinutes(int minutes) throws RemoteException;
    public String getPlayingTitle() throws RemoteException;
    public String getPlayingURLString() throws RemoteException;
    public String getStation() throws RemoteException;
    public void registerCallback(IRemoteCallback cb) throws RemoteException;
    public void unregisterCallback(IRemoteCallback cb) throws RemoteException;
    public Map<String, String> getMetaData() throws RemoteException;
}
