/*
 * Runs radio playback as a bound service. Clients bind to get a PlayerServiceImpl binder whose
 * play and playFile calls hand the current URL to the playlist parser and start the audio proxy.
 * Playback only counts as started when onProxyReady or onProxyUsingFFmpeg is called back; that
 * marks the service as playing, takes the wake lock and posts a notification. Status and stream
 * metadata are merged into one shared map, and just the changed entries are pushed to the
 * registered callbacks. stopPlaying tears playback down and is reached from a client, the
 * delayed-stop timer, the call-state listener or onDestroy.
 */
package com.valdara.android.wunderradio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.valdara.android.util.Pair;
import com.valdara.android.wunderradio.playlist.AudioType;
import com.valdara.android.wunderradio.playlist.PlayListParser;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class PlayerService extends Service {

    private static final String TAG = "PlayerService";
    /**
     * The static field of service lifetime;
     */
    public static boolean anyServiceRunning = false;
    private static final int NOTIFY_ID = R.string.RadioPlayer_Instructions;

    public static final String META_DATA_KEY_STREAM_TITLE = "StreamTitle";
    public static final String META_DATA_KEY_STREAM_URL = "StreamURL";
    public static final String META_DATA_KEY_STATUS = "Status";
    public static final String META_DATA_KEY_ARTIST = "Artist";
    public static final String META_DATA_KEY_SONG_NAME = "SongName";

    /**
     * Synchronized because worker callbacks write it while binder calls read it. The keys in use
     * are Status, StreamTitle, Artist, SongName and the URL key as the stream spells it.
     */
    private Map<String, String> _metaDataMap = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * Set true only in onProxyReady or onProxyUsingFFmpeg, not when play is requested, and set
     * false only in stopPlaying.
     */
    private boolean _isPlaying = false;
    private final RemoteCallbackList<IRemoteCallback> _callbacks = new RemoteCallbackList<IRemoteCallback>();
    private NotificationManager _notificationManager;
    private String _currentTitle = null;
    private String _currentURLString = null;
    private String _currentWuiId = null;
    private PlayListParser _playListParser = null;
    private HTTPAudioProxy _audioProxy;
    private MediaPlayerController _mediaPlayerController = null;
    /**
     * At most one delayed stop is pending, because setStopAfterMinutes cancels the old timer
     * before it creates a new one.
     */
    private Timer _delayedStopTimer = null;
    private PhoneStateListener _phoneStateListener = null;

    /*
     * Keeps the CPU running while playing.
     */
    private static PowerManager.WakeLock _wakeLock = null;

    public PlayerService() {
        Log.d(TAG, "PlayerService: Constructor called.");
        LogUtil.i("PlayingService.Constructor.");
        // Set on construction and never cleared, so it stays true after
        // onDestroy.
        anyServiceRunning = true;
        // The three workers each get this service so they can call back into it. They start at
        // construction, before onCreate runs, and are told to finish only in onDestroy.
        _playListParser = new PlayListParser(this);
        new Thread(_playListParser, "PlayListParser").start();
        _audioProxy = new HTTPAudioProxy(this);
        new Thread(_audioProxy, "HTTPAudioProxy").start();
        _mediaPlayerController = new MediaPlayerController(this);
        new Thread(_mediaPlayerController, "MediaPlayerController").start();
    }

    class PlayerServiceImpl extends Player.Stub {
        private static final String TAG = "PlayerServiceImpl";

        public PlayerServiceImpl() {
        }

        /**
         * Replays the URL kept from the last playFile. After a fresh bind it does nothing, because
         * onBind clears that URL and _doPlay skips a null one.
         */
        public void play() throws RemoteException {
            Log.d(TAG, "Enter play()");
            LogUtil.i("PlayerServiceImpl.play(): Enter play()");
            _doPlay();
        }

        public void playFile(String title, String url, String wid)
                throws RemoteException {
            Log.d(TAG, "Enter playFile()");
            LogUtil.i("PlayerServiceImpl.playFile(): Enter playFile(" + title
                    + ", " + url + ", " + wid + ")");
            // The fields are set before _doPlay because _doPlay reads _currentURLString.
            _currentTitle = title;
            _currentURLString = url;
            _currentWuiId = wid;
            _doPlay();
        }

        public boolean isPlaying() throws RemoteException {
            return _isPlaying;
        }

        public void stop() throws RemoteException {
            Log.d(TAG, "Enter stop()");
            LogUtil.i("PlayerServiceImpl.stop(). Enter stop()");
            stopPlaying();
        }

        public void setStopAfterMinutes(int minutes) {
            Log.d(TAG, "PlayerServiceImpl.setStopAfterMinutes: " + minutes);
            // Cancelling the previous timer makes a new call replace the pending stop instead of
            // adding a second one.
            if (_delayedStopTimer != null) {
                _delayedStopTimer.cancel();
            }
            _delayedStopTimer = new Timer("Player Service delayed stop timer");
            // The long cast keeps large values from overflowing int; 30 minutes gives 30 * 60 *
            // 1000 = 1,800,000 ms. Zero runs the task at once, and a negative value makes
            // Timer.schedule throw IllegalArgumentException.
            long delayedMilliseconds = ((long) minutes) * 60L * 1000L;
            _delayedStopTimer.schedule(new TimerTask() {
                public void run() {
                    Log.d(TAG, "PlayerServiceImpl run delayed timer task.");
                    // If playback already stopped, the task does nothing. Only this path
                    // broadcasts the state change, since stop() from a client does not.
                    if (_isPlaying) {
                        stopPlaying();
                        _broadcastStateChangedToCallbacks(_isPlaying);
                    }
                }
            }, delayedMilliseconds);
            Log.d(TAG, "PlayerServiceImpl delayed timer task scheduled after "
                    + delayedMilliseconds + "ms.");

        }

        public String getPlayingTitle() throws RemoteException {
            return _currentTitle;
        }

        public String getPlayingURLString() throws RemoteException {
            return _currentURLString;
        }

        public String getStation() throws RemoteException {
            Log.d(TAG, "Enter getStation()");
            LogUtil.i("PlayerServiceImpl.getStation(). Enter getStation()");
            // An empty string is returned in place of null, so the caller always gets a value.
            return _currentWuiId == null ? "" : _currentWuiId;
        }

        public void setStation(String newStation) throws RemoteException {
        }

        public void registerCallback(IRemoteCallback cb) throws RemoteException {
            // A null callback is ignored rather than registered.
            if (cb != null)
                _callbacks.register(cb);
        }

        public void unregisterCallback(IRemoteCallback cb)
                throws RemoteException {
            if (cb != null)
                _callbacks.unregister(cb);
        }

        public Map<String, String> getMetaData() throws RemoteException {
            Log.d(TAG, "getMetaData called - inside PlayerService.java");
            LogUtil.i("PlayerServiceImpl.getMetaData(). Enter getMetaData()");
            // A snapshot, taken under the map's lock, since the proxy thread keeps updating the map.
            synchronized (_metaDataMap) {
                return new HashMap<String, String>(_metaDataMap);
            }

        }
    };

    /**
     * This is a no-op unless playing. The status is posted before the workers stop, and again
     * after the lock is released and the notification is updated, so listeners see both the
     * stopping and the stopped messages.
     */
    public void stopPlaying() {
        if (_isPlaying) {
            Log.d(TAG, "_stopPlaying: " + _currentURLString);
            onStatusChanged(String.format(getString(R.string.player_status_stop),
                    _currentURLString));
            _audioProxy.stopWorking();
            _mediaPlayerController.stopPlaying();
            _playListParser.stopParse();
            _isPlaying = false;
            // The clear also drops the Status entry set in onCreate. The onStatusChanged call
            // below puts Status back, so afterwards the map holds just the stopped status.
            _metaDataMap.clear();
            // Release the lock
            _setWakeLock(_isPlaying);
            _showNotification(String.format(
                    getString(R.string.Notification_stopPlaying), _currentURLString));
            onStatusChanged(String.format(getString(R.string.player_status_stopped),
                    _currentURLString));
        }
    }

    public void _doPlay() {
        // Only starts parsing and the proxy. _isPlaying stays false until the proxy reports back,
        // so a call that finds no URL leaves the state untouched.
        if (_currentURLString != null) {
            Log.d(TAG, "_doPlay: " + _currentURLString);
            onStatusChanged(String.format(getString(R.string.player_status_start),
                    _currentURLString));
            _playListParser.startParse(_currentURLString);
            _audioProxy.startWorking();
        }
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate called ");
        LogUtil.i("PlayerService.onCreate()");
        super.onCreate();

        // Wake lock used to keep the CPU running while playing
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        _wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "Wunderradio playing");
        // With reference counting off, one release in _setWakeLock undoes every earlier acquire.
        _wakeLock.setReferenceCounted(false);

        // The code below is to solve issues related to phone calls
        _phoneStateListener = new PlayerServicePhoneStateListener();
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        tm.listen(_phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        // Gives the map a Status key from the start, so getMetaData returns one even before any
        // status arrives.
        _metaDataMap.put(META_DATA_KEY_STATUS, "");
        // It must be set before any _showNotification call, which happens only after playback
        // starts.
        _notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    class PlayerServicePhoneStateListener extends PhoneStateListener {
        private boolean _pausedDueToIncomingCall = false;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Any call-state change while playing stops playback and marks it as paused. The next
            // idle state, if still stopped and marked, restarts the kept URL through _doPlay and
            // clears the mark. A non-idle state while stopped and marked does nothing.
            if (state == TelephonyManager.CALL_STATE_IDLE && !_isPlaying
                    && _pausedDueToIncomingCall) {
                _doPlay();
                _pausedDueToIncomingCall = false;
            } else if (_isPlaying && _pausedDueToIncomingCall == false) {
                _pausedDueToIncomingCall = true;
                stopPlaying();
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "PlayerService: onDestroy called ");

        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // The listener is removed first so that a call-state change during teardown cannot restart
        // playback.
        tm.listen(_phoneStateListener, PhoneStateListener.LISTEN_NONE);
        // Stops playback, which also releases the wake lock.
        stopPlaying();
        // The cancel comes after stopPlaying, so the stop notification it posts is removed too.
        _notificationManager.cancel(NOTIFY_ID);

        // kill unregisters every callback, so later broadcasts reach no client.
        _callbacks.kill();
        if (_delayedStopTimer != null) {
            _delayedStopTimer.cancel();
            _delayedStopTimer = null;
        }
        _mediaPlayerController.setFinish();
        _playListParser.setFinish();
        _audioProxy.setFinish();
    }

    @Override
    public IBinder onBind(Intent _intent) {
        Log.d(TAG, "onBind called ");
        LogUtil.i("PlayerService.onBind()");
        // Each bind starts from no station and gets its own new binder object.
        _currentTitle = null;
        _currentURLString = null;
        _currentWuiId = null;
        return new PlayerServiceImpl();
    }

    public void onStatusChanged(String statusString) {
        Log.d(TAG, "New status string " + statusString);
        // A string shorter than two characters is ignored; a null one throws NullPointerException
        // on length().
        if (statusString.length() < 2) {
            Log.d(TAG, "no status data ");
            return;
        }

        // Only the changed entry is broadcast, while the shared map keeps the merged whole.
        Map<String, String> updatedMetaDataMap = new HashMap<String, String>();
        updatedMetaDataMap.put(META_DATA_KEY_STATUS, statusString);
        _metaDataMap.putAll(updatedMetaDataMap);
        _broadcastMetaDataChangedToCallbacks(updatedMetaDataMap);
    }

    public void onMetaDataString(String metaString) {
        Log.d(TAG, "New Meta string " + metaString);
        if (metaString.length() < 2) {
            Log.d(TAG, "no meta data ");
            return;
        }
        Map<String, String> updatedMetaDataMap = new HashMap<String, String>();
        // Example: "StreamTitle='Artist - Song';" gives StreamTitle "Artist - Song", Artist
        // "Artist" and SongName "Song".
        _updateMetaDataByStreamMetaDataString(updatedMetaDataMap, metaString);
        _metaDataMap.putAll(updatedMetaDataMap);
        _broadcastMetaDataChangedToCallbacks(updatedMetaDataMap);
    }

    public Iterator<Pair<AudioType, String>> getPlayListIterator() {
        return _playListParser.getParsedAudioLinkIterator();
    }

    public void onProxyReady(String trueUrl, int localPort) {

        _mediaPlayerController.startPlaying("http://127.0.0.1:" + localPort
                + "/");
        _isPlaying = true;
        // Acquire the lock.
        _setWakeLock(_isPlaying);
        _showNotification(String.format(
                this.getString(R.string.Notification_startPlaying), trueUrl));
    }

    /**
     * Marks playback as started like onProxyReady, but does not start the media player controller.
     */
    public void onProxyUsingFFmpeg(String trueUrl) {
        _isPlaying = true;
        // Acquire the lock.
        _setWakeLock(_isPlaying);
        _showNotification(String.format(
                this.getString(R.string.Notification_startPlaying), trueUrl));
    }

    /**
     * Broadcast metadata changed to all listening callbacks.
     */
    private synchronized void _broadcastMetaDataChangedToCallbacks(
            Map<String, String> metaDataMap) {
        // Broadcast to all clients the new value.
        final int N = _callbacks.beginBroadcast();
        // beginBroadcast and finishBroadcast must pair without overlap. Both broadcast methods
        // lock this object, so timer, worker and binder threads cannot interleave them.
        for (int i = 0; i < N; i++) {
            try {
                _callbacks.getBroadcastItem(i).metaDataChanged(metaDataMap);
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing
                // the dead object for us.
                Log
                        .e(
                                TAG,
                                "Failed to call metaDataChanged on RemoteMetaDataCallback: "
                                        + e.getMessage());
            }
        }
        _callbacks.finishBroadcast();

    }

    /**
     * Broadcast playing state changed to all listening callbacks.
     */
    private synchronized void _broadcastStateChangedToCallbacks(boolean isPlayingNow) {
        // Broadcast to all clients the new value.
        final int N = _callbacks.beginBroadcast();
        for (int i = 0; i < N; i++) {
            try {
                _callbacks.getBroadcastItem(i).stateChanged(isPlayingNow);
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing
                // the dead object for us.
                Log.e(TAG,
                        "Failed to call stateChanged on RemoteMetaDataCallback: "
                                + e.getMessage());
            }
        }
        _callbacks.finishBroadcast();

    }

    /**
     * Show a notification while this service is running.
     */
    private void _showNotification(int rid) {
        // The same text is used for the ticker and the expanded notification
        CharSequence text = getText(rid);
        // Resolves the resource text and reuses the CharSequence overload.
        _showNotification(text);
    }

    /**
     * Show a notification while this service is running.
     */
    private void _showNotification(CharSequence text) {
        // Set the icon, scrolling text and timestamp
        Notification notification = new Notification(R.drawable.playbackstart,
                text, System.currentTimeMillis());

        // The PendingIntent to launch our activity if the user selects
        // this notification
        Intent intentToNowPlaying = new Intent(PlayerService.this,
                RadioPlayerActivity.class);
        intentToNowPlaying.setData(null);
        intentToNowPlaying.putExtra("action", "showPlaying");

        // Reorders an existing RadioPlayerActivity to the front instead of stacking a new one. The
        // "showPlaying" extra tells it which view to show.
        intentToNowPlaying.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Request code 0 and flags 0 mean every notification shares one PendingIntent for this
        // intent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                intentToNowPlaying, 0);

        // Set the info for the views that show in the notification panel.
        notification.setLatestEventInfo(this, getText(R.string.WunderRadio_name),
                text, contentIntent);

        // Send the notification.
        // A resource id is used as a unique number; it is used later to
        // cancel.
        _notificationManager.notify(NOTIFY_ID,
                notification);
    }

    private void _updateMetaDataByStreamMetaDataString(
            Map<String, String> metaDataMap, String newMetaDataString) {
        // Fields are separated by ';' and each is split only at its first '=', so '=' inside a
        // value is kept until _cleanMetaDataValue strips it.
        String pairs[] = newMetaDataString.split(";");
        for (String pair : pairs) {
            String[] keyValues = pair.split("=", 2);
            if (keyValues.length > 1) {
                String key = keyValues[0];
                String value = keyValues[1];
                if (key.compareToIgnoreCase("StreamTitle") == 0) {
                    if (value != null) {
                        metaDataMap.put(META_DATA_KEY_STREAM_TITLE,
                                _cleanMetaDataValue(value));
                        // "Artist - Song" splits into "'Artist " and " Song'", which clean to
                        // "Artist" and "Song". With more than one '-', only the first two pieces
                        // are used, and with none, only StreamTitle is set.
                        String songFields[] = value.split("-");
                        if (songFields.length > 1) {
                            metaDataMap.put(META_DATA_KEY_ARTIST,
                                    _cleanMetaDataValue(songFields[0]));
                            metaDataMap.put(META_DATA_KEY_SONG_NAME,
                                    _cleanMetaDataValue(songFields[1]));
                        }
                    }
                } else if (key.compareToIgnoreCase("StreamURL") == 0) {
                    if (value != null) {
                        // The entry is stored under the key as spelled in the stream, not under
                        // the constant.
                        metaDataMap.put(key, _cleanMetaDataValue(value));
                    }
                }
            }
        }
    }

    private String _cleanMetaDataValue(String oldValue) {
        // Strips every single quote, '=' and newline, then trims; "'Song'\n" becomes "Song". These
        // characters are literal in the regex that replaceAll takes.
        return oldValue.replaceAll("'", "").replaceAll("=", "").replaceAll(
                "\n", "").trim();
    }


    /*
     * Acquires the wake lock while playing and releases it otherwise.
     */
    private void _setWakeLock(boolean isPlaying) {
        // The lock is not reference counted, so one release undoes any number of acquires, as when
        // a new station becomes ready while one plays, and a second release does nothing.
        if (isPlaying)
            _wakeLock.acquire();
        else
            _wakeLock.release();

    }


}
