/*
 * Relays audio from the play list to a player. run is meant for its own thread: it waits until
 * startWorking, then opens a loopback server socket on a free port and keeps taking the first
 * play-list item from the PlayerService. RTSP, RTMP, MMS and FLV items go to an FFmpegThread. AAC,
 * AACP, MPEG, OGG and file items are fetched over mms: or http: and sent back as an HTTP response
 * to a local client, which learns the port through onProxyReady. Connection state sits in fields
 * that _connectToRemoteAudioServer sets and the serving methods read; status, metadata and errors
 * go back through the service's callbacks.
 */
package com.valdara.android.wunderradio;

import android.os.Environment;
import android.util.Log;

import com.valdara.android.util.Pair;
import com.valdara.android.wunderradio.playlist.AudioType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class HTTPAudioProxy implements Runnable {
	private static final String TAG = "HTTPAudioProxy";
	private PlayerService _playerService = null;
	/**
	 * Source for mms: URLs; _connectToRemoteAudioServer opens it, _handleRemoteMmsStream reads it
	 * and _handleURLString closes it, all on the run thread.
	 */
	private MMST _mms = null;
	/**
	 * Buffered body of the http: connection, opened during connect and closed by _handleURLString
	 * after serving.
	 */
	private InputStream _httpInputStream = null;
	/**
	 * Number of audio bytes between ICY metadata blocks, taken from the icy-metaint response
	 * header; -1 when the header is absent or not a number, which makes _handleRemoteHttpStream
	 * copy the body unchanged.
	 */
	private int _icymetaint = -1;
	/**
	 * Guards _startCount and the hand-off of _inWorking between startWorking and the end of a pass
	 * in run; the condition wakes a run thread that is waiting for work.
	 */
	private	Lock _startWorkingLock = null;
	private	Condition _startWorkingCondition = null;
	/**
	 * Read by stopWorking on another thread to decide whether to stop the native decoder; it is
	 * set only after ffmpeg has been assigned.
	 */
	private volatile boolean usingFFmpeg = false;
	volatile FFmpegThread ffmpeg;
	
	enum ProtocolType {
		ptMms,
		ptHttp
	}
	/**
	 * Chosen from the URL scheme during connect; it decides the response header values and which
	 * source _handleClientConnection streams from.
	 */
	private ProtocolType _protocolType;
	/**
	 * stopWorking clears this without the lock; the loops in run and in the stream copiers poll
	 * it, so a stop takes effect at their next check.
	 */
	private volatile boolean _inWorking = false;
	private volatile boolean _needsToFinish = false;
	/** Counts startWorking calls, so a pass can tell that a new start came in while it ran. */
	private int _startCount = 0;

	public HTTPAudioProxy(final PlayerService playerService) {
		_playerService = playerService;
		_startWorkingLock = new ReentrantLock();
		_startWorkingCondition = _startWorkingLock.newCondition();
	}

	@Override
	public void run() {
		
		while (true) {
			if (_needsToFinish) {
				break;
			}
			if (!_inWorking) {
				Log.d(TAG, "HTTPAudioProxy waits for working...");
				_startWorkingLock.lock();
				try {
					// The loop guards against spurious wakeups and ignores interrupts, so only
					// startWorking or setFinish can release this wait.
					while (!_inWorking && !_needsToFinish) {
						try {
							_startWorkingCondition.await();
						} catch (InterruptedException e) {
						}
					}
				} finally {
					_startWorkingLock.unlock();
				}
				Log.d(TAG, "HTTPAudioProxy starts working...");
			}
			// Snapshot of the start count. If startWorking runs again before this pass ends, the
			// counts differ and _inWorking is left true below.
			int pass = _startCount;
			
			ServerSocket serverSocket = null;
			try {
				// Port 0 asks for a free port and getByName(null) gives the loopback address, so
				// only local clients can connect; the backlog is 50. Each pass makes a new socket.
				serverSocket = new ServerSocket(0, 50, InetAddress.getByName(null));
				// Each round reads the play list again and plays only its first item; when that
				// play returns, the next round takes the first item again.
				while (_inWorking) {
					// Fetch the play list again and play its first item
					Iterator <Pair<AudioType, String>> urlIterator = _playerService.getPlayListIterator();
					
					// Notify the player to quit if we have no item to play
					if (!urlIterator.hasNext()) {
						break;
					}

					// Get a URL
					Pair <AudioType, String> link = urlIterator.next();
					
					// We must stop if just previously removed an item from play list.
					if (link == null) {
						break;
					}
					
					AudioType audioType = link.first;
					String urlString = link.second;
					
					Log.d(TAG, "HTTPAudioProxy: Got URL string " + urlString + "AudioType: " + audioType);
					
					// If we already got a URL string, let's play the link.
					if (urlString != null) {
						
						// A type not named in this chain plays nothing, and the loop asks for the
						// first item again.
						if (audioType == AudioType.AUDIO_TYPE_RTSP || 
								audioType == AudioType.AUDIO_TYPE_RTMP ||
								audioType == AudioType.AUDIO_TYPE_MMS) {
							_startFFmpegPlayer(audioType, urlString);
						} else if (audioType == AudioType.AUDIO_TYPE_FLV) {
							_startFFmpegPlayer(audioType, urlString);
						} else if (audioType == AudioType.AUDIO_TYPE_AAC ||
								audioType == AudioType.AUDIO_TYPE_AACP) {
							_startLocalPlayer(urlString, serverSocket);
						} else if (audioType == AudioType.AUDIO_TYPE_MPEG) {
							_startLocalPlayer(urlString, serverSocket);
						} else if (audioType == AudioType.AUDIO_TYPE_OGG) {
							_startLocalPlayer(urlString, serverSocket);
						} else if (audioType == AudioType.AUDIO_TYPE_FILE_WITH_LENGTH) {
							_startLocalPlayer(urlString, serverSocket);
						}
					} else {
						Log.w(TAG, "HttpAudioProxy: Got a null urlstring.");
					}
					
					Log.d(TAG,
							"Quit from _startXxxPlayer. _inWorking = " + _inWorking);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				Log.d(TAG, "finally serverSocket = " + serverSocket);
				if (serverSocket != null) {
					try {
						Log.d(TAG, "Before serverSocket.close");
						serverSocket.close();
						Log.d(TAG, "After serverSocket.close");
					} catch (IOException ioEx) {
						Log.d(TAG, "serverSocket.close exception");
					}
				}
				Log.d(TAG, "end of finally");
			}
			// Reached when the play list is empty, yields a null item, or stopWorking cleared the
			// flag; the thread then waits again unless setFinish was called, or a startWorking came
			// in meanwhile, which the next pass serves.
			_startWorkingLock.lock();
			try {
				// Example: the count is 3 when the pass starts; a startWorking during the pass
				// makes it 4, so the flag is kept and the outer loop starts a new pass without
				// waiting.
				if (pass == _startCount) _inWorking = false;
			} finally {
				_startWorkingLock.unlock();
			}
			Log.d(TAG, "HTTPAudioProxy stopped working...");
			// Also sent after a wake-up by setFinish, because that path goes through an empty pass
			// before the finish check at the top.
			_notifyClientStatusChanged(_playerService
					.getString(R.string.player_status_nothing_to_play));
		}
	}

	public void startWorking() {
		_startWorkingLock.lock();
		try {
			// Raising the count and setting the flag under the same lock means run's end-of-pass
			// check sees either both old values or both new ones.
			_startCount++;
			_inWorking = true;
			_startWorkingCondition.signal();
		} finally {
			_startWorkingLock.unlock();
		}
		
		Log.d(TAG, "start working called. _inWorking = " + _inWorking);
	}

	public void stopWorking() {
		// No socket or stream is closed here, so a pass blocked in accept or in a network read
		// sees the cleared flag only after that call returns.
		_inWorking = false;
		
		Log.d(TAG, "stopWorking called. _inWorking = " + _inWorking);
		
		if (usingFFmpeg) {
			// ffmpeg is assigned before usingFFmpeg is set to true, so it is non-null here.
			ffmpeg.stopNativeFFmpeg();
		}
	}
	
	public void setFinish() {
		stopWorking();
		// The finish flag is checked at the top of run; a thread waiting for startWorking is woken
		// to see it.
		_needsToFinish = true;
		_startWorkingLock.lock();
		try {
			_startWorkingCondition.signal();
		} finally {
			_startWorkingLock.unlock();
		}
	}

	/**
	 * Runs on the run thread: it reports FFmpeg use and a started status, then sets up audio
	 * output, launches on the URL and closes the output, in that order.
	 */
	private void _startFFmpegPlayer(AudioType audioType, String urlString) {
		Log.d(TAG, "startFFmpegPlayer for " + urlString);

		// Configure for a standard listening mode to play with FFmpeg
		_notifyClientProxyUsingFFmpeg(urlString);
		_notifyClientStatusChanged(_playerService
				.getString(R.string.player_status_started));

		// Play an mms stream through rtsp
		if (audioType == AudioType.AUDIO_TYPE_MMS && urlString.startsWith("mms:")) {
			String rtspString = "rtsp:" + urlString.substring(4);
			Log.d(TAG, "HTTPAudioProxy: starting ffmpeg with  " + rtspString);
			ffmpeg = new FFmpegThread();
			// set once ffmpeg is there, since stopWorking calls it as soon as this is true
			usingFFmpeg = true;
			ffmpeg.setupAudioOutput(_playerService);
			ffmpeg.FFmpegLauncher(rtspString);
			ffmpeg.closeAudioOutput();
		} else if ((audioType == AudioType.AUDIO_TYPE_RTMP && urlString.startsWith("rtmp:")) || 
				(audioType == AudioType.AUDIO_TYPE_RTSP && urlString.startsWith("rtsp:"))) {
			// Type and scheme must agree: an RTSP item whose URL starts with "http:" ends in the
			// warning branch and plays nothing.
			Log.d(TAG, "HTTPAudioProxy: starting ffmpeg with  " + urlString);
			ffmpeg = new FFmpegThread();
			usingFFmpeg = true;
			ffmpeg.setupAudioOutput(_playerService);
			ffmpeg.FFmpegLauncher(urlString);
			ffmpeg.closeAudioOutput();
		} else if (audioType == AudioType.AUDIO_TYPE_FLV) {
			Log.d(TAG, "HTTPAudioProxy: starting ffmpeg with  " + urlString);
			ffmpeg = new FFmpegThread();
			usingFFmpeg = true;
			ffmpeg.setupAudioOutput(_playerService);
			ffmpeg.FFmpegLauncher(urlString);
			ffmpeg.closeAudioOutput();
		} else {
			// Should never keep us here
			Log.w(TAG, "HttpAudioProxy._startFFmpegPlayer. Unhandled audio type " + audioType);
		}
	}

	/**
	 * The service learns the local port before _handleURLString connects to the remote source and
	 * serves; a client that connects early waits in the socket backlog until accept.
	 */
	private void _startLocalPlayer(String urlString, ServerSocket serverSocket) {
		Log.d(TAG, "startLocalPlayer for " + urlString);

		_notifyClientProxyReady(urlString, serverSocket.getLocalPort());
		_handleURLString(urlString, serverSocket);
	}

	/**
	 * Serves one accepted connection and returns whether another should be accepted: true only
	 * after a HEAD. A GET after streaming, a closed or unknown request, or an I/O error all give
	 * false. The finally block closes the streams and the socket.
	 */
	private boolean _handleClientConnection(final ServerSocket serverSocket) {
		Log.d(TAG, "HTTPAudioProxy: Enter _handleClientConnection.");

		Socket clientSocket = null;
		OutputStream out = null;
		InputStream in = null;
		try {
			clientSocket = serverSocket.accept();
			out = clientSocket.getOutputStream();
			in = clientSocket.getInputStream();

			Log.d(TAG, "HTTPAudioProxy: Client from "
					+ clientSocket.getInetAddress() + ":"
					+ clientSocket.getPort() + " connected.");

			BufferedReader reader = new BufferedReader(
					new InputStreamReader(in));
			// Only the request line is read; request headers are never parsed.
			String commandLine = reader.readLine();

			if (commandLine == null) {
				_notifyClientStatusChanged(_playerService
						.getString(R.string.player_status_io_error));
				Log.e(TAG,
						"HTTPAudioProxy: Read command line from proxy client returned null. We have to stop");
				LogUtil.e("HTTPAudioProxy: Read command line from proxy client returned null. We have to stop");
				return false;
			}

			Log.d(TAG, "HTTPAudioProxy: Client request line: " + commandLine);

			if (commandLine.startsWith("HEAD")
					|| commandLine.startsWith("GET")) {
				Map<String, String> headerFields = new HashMap<>();
				// Current local time with weekday, day, month, year, time and zone.
				headerFields
						.put("Date", String.format("%1$ta, %1$td %1$tb %1$tY %1$tH:%1$tM:%1$tS %1tZ", Calendar.getInstance()));
				// MMS gets Keep-Alive and audio/x-ms-wma, HTTP gets close and audio/mpeg, whatever
				// codec the stream actually carries.
				headerFields.put("Connection", _protocolType == ProtocolType.ptMms ? "Keep-Alive" : "close");
				
				headerFields.put("Cache-Control", "no-cache");
				headerFields.put("Content-Type", _protocolType == ProtocolType.ptMms ? "audio/x-ms-wma" : "audio/mpeg");
				
				headerFields.put("Accept-Ranges", "bytes");
				headerFields.put("Server", "HTTP Audio Proxy");

				if (commandLine.startsWith("HEAD")) {
					// HEAD reports 2147483647, the largest int, as the length; GET responses carry
					// no length and end when the socket closes.
					headerFields.put("Content-Length",
							new Integer(Integer.MAX_VALUE).toString());
				}

				StringBuilder headerBuilder = new StringBuilder();
				headerBuilder.append("HTTP/1.1 200 OK\r\n");
				// Header order follows HashMap iteration and is unspecified; only the status line
				// first and the blank line last are fixed.
				for (String key : headerFields.keySet()) {
					headerBuilder.append(key).append(": ")
							.append(headerFields.get(key)).append("\r\n");
				}
				headerBuilder.append("\r\n");
				final String headers = headerBuilder.toString();

				// getBytes uses the platform default charset; every value written here is ASCII.
				out.write(headers.getBytes());
				out.flush();
				
				Log.d(TAG, "HTTPAudioProxy: _inWorking = " + _inWorking
						+ ", Replied with Headers: " + headers);
				LogUtil.i("HTTPAudioProxy: _inWorking = " + _inWorking
						+ ", Replied with Headers: " + headers);

				if (commandLine.startsWith("HEAD")) {
					Log.d(TAG, "HTTPAudioProxy: Got head request");
					return true;
				} else {
					// A stop between connecting and this GET ends serving with headers but no
					// body.
					if (!_inWorking) {
						return false;
					} else {
						_notifyClientStatusChanged(_playerService
								.getString(R.string.player_status_started));
						
						// The source comes from fields that _connectToRemoteAudioServer filled
						// before this connection was accepted.
						if (_protocolType == ProtocolType.ptMms) {
							_handleRemoteMmsStream(_mms, out);
						} else {
							_handleRemoteHttpStream(_httpInputStream, out);
						}
						
						out.flush();
						
						// The streaming has finished, the client is not served again
						return false;
					}
				}
			} else {
				Log.e(TAG,
						"HTTPAudioProxy: Unknown command line from client: "
								+ commandLine);
				LogUtil.e("HTTPAudioProxy: Unknown command line from client: "
						+ commandLine);
				_notifyClientStatusChanged(_playerService
						.getString(R.string.player_status_io_error));
			}
		} catch (IOException ioe) {
			Log.e(TAG,
					"HTTPAudioProxy: _handleClientConnection: IOException encountered: "
							+ ioe.getMessage());
			ioe.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
				if (clientSocket != null) {
					clientSocket.close();
				}
			} catch (IOException ioe) {
			}
		}

		return false;
	}

	private void _handleRemoteMmsStream(final MMST mms,
			final OutputStream clientOut) throws IOException {
		Log.d(TAG, "HTTPAudioProxy: Enter _handleRemoteMmsStream.");
		LogUtil.i("HTTPAudioProxy: Enter _handleRemoteMmsStream.");

		// Each chunk is also written to a file named "x,wma" in the external storage directory and
		// flushed, so the file grows along with the client stream.
		BufferedOutputStream fout = new BufferedOutputStream(
				new FileOutputStream(Environment.getExternalStorageDirectory()
						+ "/x,wma"));

		int read = 0;
		byte[] buf = new byte[4096];

		// Ends on end of stream or a zero-byte read, on a write error, or when _inWorking has been
		// cleared; the flag is checked after each chunk.
		do {
			try {
				read = mms.read(buf);
				if (read > 0) {
					fout.write(buf, 0, read);
					fout.flush();
					clientOut.write(buf, 0, read);
				}
			} catch (IOException e) {
				// a write failed, as when the client went away: end the stream
				read = -1;
			}
		} while (read > 0 && _inWorking);
		fout.close();

		Log.d(TAG, "HTTPAudioProxy: Exit _handleRemoteMmsStream.");
		LogUtil.i("HTTPAudioProxy: Exit _handleRemoteMmsStream.");
	}

	private void _handleRemoteHttpStream(final InputStream httpInputStream,
			final OutputStream clientOut) throws IOException {
		Log.d(TAG, "HTTPAudioProxy: Enter _handleRemoteHttpStream.");
		LogUtil.i("HTTPAudioProxy: Enter _handleRemoteHttpStream.");

		// Without a positive icy-metaint the body is pure audio, copied in 4096-byte chunks until
		// end of stream or a stop.
		if (_icymetaint <= 0) {
			// There is no embedded meta data
			int read = 0;
			byte[] buf = new byte[4096];

			do {
				read = httpInputStream.read(buf);
				if (read > 0) {
					clientOut.write(buf, 0, read);
				}
			} while (read > 0 && _inWorking);

			Log.d(TAG, "HTTPAudioProxy: Exit _handleRemoteHttpStream.");
			return;
		}

		int metaDataLength = 0;
		// ICY layout repeats: metaint audio bytes, one length byte, then length times 16 metadata
		// bytes. The buffer is metaint capped at 65536, so with metaint 16000 one read can take a
		// whole block, while 100000 needs at least two reads.
		int bufferSize = 65536 < _icymetaint ? 65536 : _icymetaint;
		int audioDataLength = _icymetaint;
		byte[] audioBuf = new byte[bufferSize];

		// Handle embedded ICY meta data
		while (true) {
			audioDataLength = _icymetaint;
			// readSize is positive or -1 here, since InputStream.read with a non-zero length
			// blocks until data arrives or the stream ends.
			while (audioDataLength > 0) {
				// Read audio data
				int readSize = httpInputStream.read(audioBuf, 0,
						Math.min(audioDataLength, bufferSize));
				if (readSize > 0) {
					// Dump to client
					clientOut.write(audioBuf, 0, readSize);
				}
				if (readSize == -1) {
					Log.d(TAG,
							"HTTPAudioProxy: _handleRemoteHttpStream: End of stream encountered. ");
					LogUtil.i("HTTPAudioProxy: _handleRemoteHttpStream: End of stream encountered. ");
					break;
				}
				audioDataLength -= readSize;
			}
			// Did we reach an end of stream?
			if (audioDataLength > 0) {
				// Yes
				break;
			}

			// Read meta data
			metaDataLength = httpInputStream.read();
			// read() returns the length byte unsigned, 0 to 255, or -1 at end of stream.
			if (metaDataLength == -1) {
				Log.w(TAG,
						"HTTPAudioProxy: _handleRemoteHttpStream: end of stream encountered when reading meta data length byte");
				LogUtil.w("HTTPAudioProxy: _handleRemoteHttpStream: end of stream encountered when reading meta data length byte");
				break;
			}
			// Example: a length byte of 2 means 32 metadata bytes; the most is 255 * 16 = 4080,
			// and a zero byte gives an empty block.
			metaDataLength *= 16;
			String metaDataString = "";

			Log.d(TAG, "HTTPAudioProxy: Got metaDataLength = "
					+ metaDataLength);
			LogUtil.i("HTTPAudioProxy: Got metaDataLength = "
					+ metaDataLength);

			// The meta data may need several read calls to arrive completely
			byte[] metaDataBuf = new byte[metaDataLength];
			// Read meta data bytes
			int sizeHasBeenRead = 0;
			// Each read asks only for the remaining count at the current offset. On early end of
			// stream the unread tail stays zero bytes, and the partial buffer is still decoded and
			// reported.
			while (metaDataLength > 0) {
				int readSize = httpInputStream.read(metaDataBuf,
						sizeHasBeenRead, metaDataLength);
				if (readSize == -1) {
					// Did we read meta data incomplete?
					Log.d(TAG,
							"HTTPAudioProxy: _handleRemoteHttpStream: end of stream when reading metadata with length = "
									+ metaDataLength);
					LogUtil.i("HTTPAudioProxy: _handleRemoteHttpStream: end of stream when reading metadata with length = "
									+ metaDataLength);
					break;
				}
				sizeHasBeenRead += readSize;
				metaDataLength -= readSize;
			}
			try {
				// Every Java platform must support UTF-8, so this conversion does not hit the
				// catch.
				metaDataString = new String(metaDataBuf, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}

			Log.d(TAG, "HTTPAudioProxy: Got metaDataString "
					+ metaDataString);
			LogUtil.i("HTTPAudioProxy: Got metaDataString "
					+ metaDataString);

			_notifyClientMetaDataString(metaDataString);

			// _inWorking is checked only once per metadata block, so a stop takes effect after at
			// most one more audio block.
			if (!_inWorking) {
				break;
			}
		}

		Log.d(TAG, "HTTPAudioProxy: Exit _handleRemoteHttpStream.");
		LogUtil.i("HTTPAudioProxy: Exit _handleRemoteHttpStream.");
	}

	/**
	 * Connects to the remote source, serves clients until a request other than HEAD, then closes
	 * the source. Nothing is served if working has stopped or the connection fails.
	 */
	private void _handleURLString(final String urlString,
			final ServerSocket serverSocket) {
		Log.d(TAG, "HTTPAudioProxy: _handleURLString: " + urlString);
		LogUtil.i("HTTPAudioProxy: _handleURLString: " + urlString);
		if (_inWorking) {
			if (_connectToRemoteAudioServer(urlString) == false) {
				Log.e(TAG,
						"HTTPAudioProxy: Connect to remote audio server failed: "
								+ urlString);
				LogUtil.e("HTTPAudioProxy: Connect to remote audio server failed: "
						+ urlString);
			} else {
				// Checked again because connecting can take a while, and stopWorking may clear the
				// flag meanwhile.
				if (_inWorking) {
					while (_handleClientConnection(serverSocket)) {
						// Serve the client again after a HEAD request
					}
				}

				// Closed also when stopWorking ran before serving began.
				try {
					// _protocolType was set by this same connect call, so the source closed is the
					// one just opened.
					if (_protocolType == ProtocolType.ptHttp) {
						_httpInputStream.close();
					} else {
						_mms.close();
					}
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Opens the remote source chosen by URL scheme, stores it and _protocolType in fields, reports
	 * status, and returns true only on success. Any scheme other than mms: and http:, https:
	 * included, is reported as an unknown URL.
	 */
	private boolean _connectToRemoteAudioServer(final String urlString) {
		boolean bRet = false;
		Log.d(TAG, "HTTPAudioProxy: Connecting to remote audio server: "
				+ urlString);
		LogUtil.i("HTTPAudioProxy: Connecting to remote audio server: "
				+ urlString);
		
		_notifyClientStatusChanged(String.format(
				_playerService.getString(R.string.player_status_connect_to_server),
				urlString));
		
		try {
			if (urlString.startsWith("mms:")) {
				_protocolType = ProtocolType.ptMms;
				_mms = new MMST();
				_mms.open(urlString);

				_notifyClientStatusChanged(String.format(
						_playerService
						.getString(R.string.player_status_connected),
						urlString));

				bRet = true;
			} else if (urlString.startsWith("http:")) {
				_protocolType = ProtocolType.ptHttp;
				URLConnection connection = new URL(urlString)
						.openConnection();
				// Icy-MetaData: 1 asks a streaming server to interleave metadata; getHeaderField
				// then connects implicitly and returns the response header.
				connection.setRequestProperty("Icy-MetaData", "1");
				
				String metaintstr = connection.getHeaderField("icy-metaint");
				try {
					// A missing header gives null, which parseInt rejects with
					// NumberFormatException, so the value becomes -1.
					_icymetaint = Integer.parseInt(metaintstr);
				} catch (NumberFormatException e) {
					_icymetaint = -1;
				}
				Log.d(TAG, "HTTPAudioProxy: HTTP headers: " + _icymetaint
						+ " -- " + connection.getHeaderFields().toString());
				LogUtil.i("HTTPAudioProxy: HTTP headers: "
						+ _icymetaint + " -- "
						+ connection.getHeaderFields().toString());
				
				_httpInputStream = new BufferedInputStream(connection
						.getInputStream());

				_notifyClientStatusChanged(String.format(
						_playerService
						.getString(R.string.player_status_connected),
						urlString));

				bRet = true;
			} else {
				_notifyClientStatusChanged(String.format(
						_playerService
						.getString(R.string.player_status_unknown_url),
						urlString));
			}
		} catch (MalformedURLException mue) {
			// MalformedURLException is an IOException, so it has to be caught before the general
			// handler.
			Log.w(TAG, "HTTPAudioProxy: Malformed URL " + urlString + ": "
					+ mue.getMessage());
			_notifyClientStatusChanged(String.format(
					_playerService.getString(R.string.player_status_invalid_url),
					urlString));
		} catch (IOException ioe) {
			Log.w(TAG, "HTTPAudioProxy: Get input stream from connection of "
					+ urlString + ": " + ioe.getMessage());
			ioe.printStackTrace();

			_notifyClientStatusChanged(_playerService
					.getString(R.string.player_status_io_error));
		}

		return bRet;
	}

	/**
	 * Status strings go straight to the service, and these calls run on the proxy thread.
	 */
	private void _notifyClientStatusChanged(final String statusString) {
		_playerService.onStatusChanged(statusString);
	}

	private void _notifyClientMetaDataString(final String metaDataString) {
		_playerService.onMetaDataString(metaDataString);
	}

	private void _notifyClientProxyReady(final String remoteUrl,
			final int localPort) {
		// localPort is the port of the loopback server socket on which _handleClientConnection
		// accepts.
		_playerService.onProxyReady(remoteUrl, localPort);
	}

	private void _notifyClientProxyUsingFFmpeg(final String remoteUrl) {
		_playerService.onProxyUsingFFmpeg(remoteUrl);
	}
}
