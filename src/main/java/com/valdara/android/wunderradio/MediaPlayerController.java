/*
 * Plays one stream source at a time on a single MediaPlayer, driven by the worker loop in run,
 * which has to run on its own thread. The loop sleeps until startPlaying supplies a source, then
 * prepares the player asynchronously; the prepared callback starts playback and reports it to
 * PlayerService. The loop sleeps again until stopPlaying, or the completion callback, clears
 * _isPlaying, then stops and resets the player before waiting for the next start. Callers and the
 * worker share _isPlaying, _needsToFinish and _mediaDataSource, and both waits use one lock with a
 * condition each. setFinish ends the loop, after which the player is released.
 */
package com.valdara.android.wunderradio;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Wrapper class for android MediaPlayer instance
 */
class MediaPlayerController implements Runnable
{
    private static final String TAG = "MediaPlayerController";
    
    public MediaPlayerController(PlayerService playerService)
    {
        _playerService = playerService;
        _startPlayingLock = new ReentrantLock();
        _startPlayingCondition = _startPlayingLock.newCondition();
        _playingStoppedCondition = _startPlayingLock.newCondition();
        // The player and its listeners are created once here and reused for every session through
        // reset.
        _mediaPlayer = _createMediaPlayer();
        
        _needsToFinish = false;
        _isPlaying = false;
    }
    
    public void setFinish()
    {
        _needsToFinish = true;
        // Wakes a thread that waits for a start, and one that waits for playback to stop, so run()
        // sees _needsToFinish.
        _startPlayingLock.lock();
        try
        {
            _startPlayingCondition.signal();
        }
        finally
        {
            _startPlayingLock.unlock();
        }
        // The stop condition is signalled only when a session is active; an idle worker is woken
        // through the start condition above.
        if (_isPlaying)
        {
            stopPlaying();
        }
    }
    
    public void startPlaying(String source)
    {
        // The waiter tests the flag before it awaits, so a start made before the worker begins
        // waiting is still seen. A call while a session runs does not restart playback, because
        // the worker keeps waiting for that session to stop.
        _mediaDataSource = source;
        _isPlaying = true;
        _startPlayingLock.lock();
        
        try
        {
            _startPlayingCondition.signal();
        }
        finally
        {
            _startPlayingLock.unlock();
        }
    }
    
    public void stopPlaying()
    {
        // Clearing the flag lets _waitForPlayingStopped leave its loop; with no session running,
        // this only clears a flag that is already false.
        _isPlaying = false;
        _startPlayingLock.lock();
        
        try
        {
            _playingStoppedCondition.signal();
        }
        finally
        {
            _startPlayingLock.unlock();
        }
    }

    public void run() 
    {
        while (!_needsToFinish)
        {
            Log.d(TAG, "MediaPlayerController waits for working...");
            LogUtil.i("MediaPlayerController waits for working...");

            _waitForStartPlaying();
            // setFinish also wakes the start wait, so the flag is checked again before a session
            // begins.
            if (_needsToFinish)
            {
                break;
            }
            
            Log.d(TAG, "MediaPlayerController starts working on " + _mediaDataSource);
            LogUtil.i("MediaPlayerController starts working on " + _mediaDataSource);
            try 
            {
                _setupMediaPlayer(_mediaDataSource);
                // Blocks here for the whole session while playback runs inside MediaPlayer and its
                // callbacks.
                _waitForPlayingStopped();
            } 
            catch (IOException e) 
            {
                Log.e(TAG, "MediaPlayerController: IOException encountered.");
                e.printStackTrace();
                // Nothing plays, so the next pass waits for a new start instead of retrying.
                _isPlaying = false;
            }
            finally
            {
                // Runs on both success and failure so the next pass starts with a reset player.
                // stop is refused while the player is idle or still preparing; reset is not.
                try
                {
                    _mediaPlayer.stop();
                }
                catch (IllegalStateException e)
                {
                }
                _mediaPlayer.reset();
                
                Log.d(TAG, "MediaPlayerController stopped working on " + _mediaDataSource);
            }
        }
        // The player is released once the loop ends, so a finished controller cannot play again.
        _mediaPlayer.release();
    }
    
    private Lock _startPlayingLock = null;
    private Condition _startPlayingCondition = null;
    private Condition _playingStoppedCondition = null;
    private boolean _isPlaying = false;
    private boolean _needsToFinish = false;
    private MediaPlayer _mediaPlayer = null;
    private String _mediaDataSource = null;
    private PlayerService _playerService = null;
    
    private void _waitForStartPlaying()
    {
        _startPlayingLock.lock();
        try
        {
            // Only a start or a finish ends the wait; a spurious wakeup loops back to this check.
            while (!_isPlaying && !_needsToFinish)
            {
                try 
                {
                    // Interrupts are ignored; only a start or finish ends the wait.
                    _startPlayingCondition.await();
                }
                catch (InterruptedException ex) 
                {
                }
            }
        }
        finally
        {
            _startPlayingLock.unlock();
        }
    }
    
    private void _waitForPlayingStopped()
    {
        _startPlayingLock.lock();
        try
        {
            // Only a cleared _isPlaying ends this wait; setFinish reaches it by calling
            // stopPlaying.
            while (_isPlaying)
            {
                try 
                {
                    _playingStoppedCondition.await();
                }
                catch (InterruptedException ex) 
                {
                }
            }
        }
        finally
        {
            _startPlayingLock.unlock();
        }
    }
    
    
    private MediaPlayer _createMediaPlayer()
    {
        MediaPlayer mp = new MediaPlayer();
        
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e(TAG, "MediaPlayer error. what:" + what + " extra: " + extra);
                LogUtil.e("MediaPlayer error. what:" + what + " extra: " + extra);
                // Returning false tells MediaPlayer the error was not handled, so it then calls
                // the completion listener, which ends the session through stopPlaying.
                return false;
            }
        });
        
        mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                Log.i(TAG, "MediaPlayer info what:" + what + " extra: " + extra);
                LogUtil.i("MediaPlayer info what:" + what + " extra: " + extra);
                return false;
            }
        });
        
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            
            public void onPrepared(MediaPlayer mp) {
                Log.d(TAG, "MediaPlayerController: media player prepared. Start it...");
                LogUtil.i("MediaPlayerController: media player prepared. Start it...");
                
                // prepareAsync returns at once, so playback begins only here, once preparation is
                // done, and the service is told afterwards.
                mp.start();
                _playerService.onStatusChanged("Playing started");
            }
        });
        
        mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                Log.d(TAG, "MediaPlayer Buffering: " + percent);
            }
        });
        
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { 
            public void onCompletion(MediaPlayer mp) {
                Log.i(TAG, "MediaPlayer.onCompletion. ");
                LogUtil.i("MediaPlayer.onCompletion. ");
                // Ends the session as a user stop would: the worker wakes, then stops and resets
                // the player.
                stopPlaying();
            }});
        
        return mp;
    }
    
    private void _setupMediaPlayer(String dataSource) throws IOException 
    {
        // Returning to the idle state makes setDataSource acceptable whatever state the previous
        // session left behind.
        _mediaPlayer.reset();
        // An IOException for this source goes to the catch in run, which clears _isPlaying.
        _mediaPlayer.setDataSource(dataSource);
        _mediaPlayer.prepareAsync();
    }
}
