package com.valdara.android.wunderradio.playlist;

import android.util.Log;

import com.valdara.android.util.Pair;
import com.valdara.android.util.Utils;
import com.valdara.android.wunderradio.LogUtil;
import com.valdara.android.wunderradio.PlayerService;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Resolves a start URL into playable audio links on its own thread. Playlists found along the way
 * are expanded depth-first through _operationStack, and results are appended to
 * _parsedAudioLinkList, where the iterator can consume them while parsing is still going on.
 */
public class PlayListParser implements Runnable {
	private static final String TAG = "PlaylistParser";

	/**
	 * Upper bound passed to Utils.readInputStreamAsString when sniffing content that has no usable
	 * content-type, 5 * 1024 = 5120.
	 */
	private static final int MAX_READ_SIZE_FOR_DATA_PARSING = 5 * 1024; 

	
	private Map<String, PlayListParserInterface> 	_playlistParserClasses;
	private Stack<String> 							_operationStack = null;

	
	/**
	 * A Vector, because run() appends to it on the parser thread while the iterator reads it from
	 * another thread.
	 */
	private Vector<Pair<AudioType, String>> 		_parsedAudioLinkList = null;
	private ParsedAudioLinksIterator 				_parsedAudioLinksIterator;
	
	
	/**
	 * These flags are written from other threads and read in loops, so they are volatile.
	 */
	private volatile boolean						_needsToFinish = false;
	private volatile boolean						_inParsing = false;
	private String									_startUrlString = null;
	/**
	 * Counts startParse and stopParse calls, so a round can tell that it was stopped or restarted
	 * while it ran. _round is the count that the parser thread's current round began with.
	 */
	private int										_startCount = 0;
	private int										_round = 0;
	private Lock									_startParsingLock = null;
	private Condition								_startParsingCondition = null;
	private Lock									_moreParsedUrlsLock = null;
	private Condition								_moreParsedUrlsCondition = null;
	
	private PlayerService							_playerService = null;
	
	
	public PlayListParser(PlayerService playerService) {
		_playerService = playerService;
		
		_playlistParserClasses = new HashMap<String, PlayListParserInterface>();
		PlayListParserM3U.register(_playlistParserClasses);
		PlayListParserASX.register(_playlistParserClasses);
		PlayListParserPLS.register(_playlistParserClasses);
		PlayListParserSMIL.register(_playlistParserClasses);
		_parsedAudioLinkList = new Vector<Pair<AudioType, String>>();
		
		_parsedAudioLinksIterator = new ParsedAudioLinksIterator();
		
		_operationStack = new Stack<String>();
		
		_inParsing = false;
		_needsToFinish = false;
		
		_startParsingLock = new ReentrantLock();
		_startParsingCondition = _startParsingLock.newCondition();
		
		_moreParsedUrlsLock = new ReentrantLock();
		_moreParsedUrlsCondition = _moreParsedUrlsLock.newCondition();
	}
	
	
	
	/**
	 * _inParsing must be set before signalling. The waiter re-checks it in a loop, so a signal
	 * with the flag still false would only put it back to sleep. The URL is set first, so a thread
	 * that sees the flag on its fast path also sees the URL.
	 */
	public void startParse(String url) {
		// Start to parse things
		_startParsingLock.lock();
		try {
			_startUrlString = url;
			_startCount++;
			_inParsing = true;
			_startParsingCondition.signal();
		} finally {
			_startParsingLock.unlock();
		}
	}
	
	
	/**
	 * This does not wake an iterator blocked in hasNext(). That loop only re-checks _inParsing
	 * after the next signal on _moreParsedUrlsCondition.
	 */
	public void stopParse() {
		_startParsingLock.lock();
		try {
			_startCount++;
			_inParsing = false;
			_parsedAudioLinkList.clear();
			_parsedAudioLinksIterator.reset();
			_operationStack.clear();
		} finally {
			_startParsingLock.unlock();
		}
	}
	
	
	
	
	/**
	 * Thread body. Each round waits for startParse, then pops URLs until the stack is empty,
	 * finish is requested, stopParse clears _inParsing or startParse is called again. At the end it
	 * drops what is left on the stack, sets _inParsing to false unless a new start came in, and
	 * wakes a waiting iterator, whose hasNext() then returns false when no link was added.
	 */
	public void run() {
		while(_needsToFinish == false) {
			
			Log.d(TAG, "PlayListParser: waiting for start parsing...");
			LogUtil.i("PlayListParser: waiting for start parsing...");
			_waitForStartParsing();
			_round = _startCount;
			Log.d(TAG, "PlayListParser: start parsing..." + _startUrlString);
			LogUtil.i("PlayListParser: start parsing..." + _startUrlString);
			
			// What a round cut short leaves on the stack is dropped at its end.
			_operationStack.push(_startUrlString);
			while (_operationStack.empty() == false && _needsToFinish == false && _inParsing && _round == _startCount) {
				String current;
				// stopParse may empty the stack from another thread between the check and the pop
				synchronized (_operationStack) {
					if (_operationStack.empty()) break;
					current = _operationStack.pop();
				}
				_verifyUrlString(current);
			}
			_startParsingLock.lock();
			try {
				if (_round == _startCount) _inParsing = false;
				_operationStack.clear();
			} finally {
				_startParsingLock.unlock();
			}
			_moreParsedUrlsLock.lock();
			try {
				_moreParsedUrlsCondition.signalAll();
			} finally {
				_moreParsedUrlsLock.unlock();
			}
			Log.d(TAG, "PlayListParser: parsed " + _startUrlString);
			LogUtil.i("PlayListParser: parsed " + _startUrlString);
		}
	}
	

	/**
	 * Get already parsed audio links
	 */
	public Vector<Pair<AudioType, String>> getParsedAudioLinks() {
		return _parsedAudioLinkList;
	}
	
	
	/**
	 * Returns parsed audio links iterator
	 */
	public Iterator<Pair<AudioType, String>> getParsedAudioLinkIterator() {
		return _parsedAudioLinksIterator;
	}
	

	
	/**
	 * Post a command for finishing this thread
	 */
	public void setFinish() {
		_needsToFinish = true;
		// wake the thread if it waits for a start
		_startParsingLock.lock();
		try {
			_startParsingCondition.signal();
		} finally {
			_startParsingLock.unlock();
		}
	}
	
	
	/**
	 * Waiting for _inParsing is set to true, or for finish
	 */
	private void _waitForStartParsing() {
		// Fast path, so a startParse that ran before this thread began waiting is not lost.
		if (_inParsing) return;
		_startParsingLock.lock();
		try {
			while (_inParsing == false && _needsToFinish == false) {
				try {
					_startParsingCondition.await();
				} catch (InterruptedException e) {
					// Just try again
				}
			}
		} finally {
			_startParsingLock.unlock();
		}
	}
	
	
	
	/**
	 * If found non-http URL, then add it into the parsed links list. If found http URL, then try to
	 * interpret its content (mime type + some specific things). Play lists found there are pushed
	 * onto the operation stack. If we can't handle it, just throw it away.
	 */
	private void _verifyUrlString(String url) {
		
		// Only exact lowercase prefixes are matched. Any other scheme, including https:, is logged
		// and dropped.
		if (url.startsWith("mms:")) {
			_addUrlAndNotifyWaitingIterator(AudioType.AUDIO_TYPE_MMS, url);
		} else if (url.startsWith("rtmp:")) {
			_addUrlAndNotifyWaitingIterator(AudioType.AUDIO_TYPE_RTMP, url);
		} else if (url.startsWith("rtsp:")) {
			_addUrlAndNotifyWaitingIterator(AudioType.AUDIO_TYPE_RTSP, url);
		} else if (url.startsWith("http:")) {
			// This blocks on the network. Playlists it finds are pushed onto _operationStack
			// instead of being returned, so they are resolved later by the loop in run().
			HttpMimeTypeChecker checker = new HttpMimeTypeChecker();
			List<Pair<AudioType, String>> parsedUrls = checker.checkType(url);
			for (Pair<AudioType, String> parsedUrl: parsedUrls) {
				_addUrlAndNotifyWaitingIterator(parsedUrl);
			}
		} else {
			Log.w(TAG, "Unknown URL: " + url);
			LogUtil.w("Unknown URL: " + url);
		}
	}
	
	private void _addUrlAndNotifyWaitingIterator(AudioType audioType, String url) {
		_addUrlAndNotifyWaitingIterator(new Pair<AudioType, String>(audioType, url));
	}
	

	/**
	 * This method will be called only from PlayListParser.run() to add a new URL.
	 * We need to notify the waiting iterator after a new URL added.
	 */
	private void _addUrlAndNotifyWaitingIterator(Pair<AudioType, String> audioUrl) {
		// The add happens before taking the lock, so a waiter that re-checks the size under the
		// lock sees the new element. A link resolved for a round that was stopped or restarted
		// meanwhile is dropped.
		_startParsingLock.lock();
		try {
			if (_round != _startCount) return;
			_parsedAudioLinkList.add(audioUrl);
		} finally {
			_startParsingLock.unlock();
		}

    	_moreParsedUrlsLock.lock();
    	try {
    		_moreParsedUrlsCondition.signal();
    	} finally {
    		_moreParsedUrlsLock.unlock();
    	}
		
		Log.d(TAG, "PlayListParser: Added new URL: " + audioUrl.second + ", AudioType: " + audioUrl.first);
	}
	
	
	private void _notifyClientStatusChanged(String message) {
		_playerService.onStatusChanged(message);
	}

	
	/**
	 * Checks mime-type extracted from http response and then verifies if it maybe is
	 * not exactly what it is supposed to be.
	 */
	class HttpMimeTypeChecker {
		private static final String TAG = "HttpMimeTypeChecker";
		
		
		public HttpMimeTypeChecker() {
		}

		
		/**
		 * Always returns a list, never null. The list is empty on network errors and for playlist
		 * content, whose entries go onto _operationStack instead.
		 */
		public List<Pair<AudioType, String>> checkType(String url) {
			Log.d(TAG, "CheckType: " + url);
			List<Pair<AudioType, String>> parsedAudioLinks = new LinkedList<Pair<AudioType, String>>();
	
			InputStream is 				= null;
			// See if the response is a streaming file (AAC, MP3 etc) or play list
			try {
				URLConnection urlConnection = new URL(url).openConnection();
				// A fixed user agent is sent with every request, so the server answers with
				// whatever it serves to that client.
				urlConnection.setRequestProperty("User-Agent", "iTunes/4.7 (Macintosh; N; PPC)");
		    	// 3 seconds per read. A stalled server surfaces as an IOException, which is caught
		    	// below and yields an empty list.
		    	urlConnection.setReadTimeout(3000);
				is = urlConnection.getInputStream();
				
				
				/**
				 * First check content-type (and if exists then charset).
				 */
				Pair<String, String> contentTypeAndCharset = Utils.getContentTypeAndCharsetFromURLConnection(urlConnection);
				
				/**
				 * If there is no such information, then read some data from stream and
				 * try to identify by data string.
				 */
				if (contentTypeAndCharset == null) {
					parsedAudioLinks = _parseUnknownLink(urlConnection, is, url);
				} else {
					Log.d(TAG, "PlayListParser: Got content-type = " + contentTypeAndCharset.first + " charset = " + contentTypeAndCharset.second);
					
					
					Pair<AudioType, String> audioLink = _checkDirectAudioLink(urlConnection, contentTypeAndCharset.first, url);
					if (audioLink != null) {
						parsedAudioLinks.add(audioLink);
					} else {
						// Is it play list format?
						PlayListParserInterface parser = _playlistParserClasses.get(contentTypeAndCharset.first.toLowerCase());
							
						if (parser != null) {
		    				String data = Utils.readInputStreamAsString(is, contentTypeAndCharset.second, 0);
		    				
		    				List<String> urls = parser.parseData(data, url);
		    				
		    				// push in reverse order so the first link is handled first
		    				Log.d(TAG, "_operationStack push " + urls.size());
		    				
		    				// Pushed last-to-first so that the first playlist entry ends up on top
		    				// of the stack and is popped first.
		    				for (int i = urls.size() - 1; i >= 0; i--) {
		    					_operationStack.push(urls.get(i));
		    				}
		    				Log.d(TAG, "_operationStack size: " + _operationStack.size());
		    			} else {
		    				
		    				/**
		    				 * Unknown content-type, so read some data from stream and
		    				 * try to identify by data string.
		    				 */
		    				parsedAudioLinks = _parseUnknownLink(urlConnection, is, url);
		    			}
					}
				}	
			} catch (MalformedURLException mue) {
				mue.printStackTrace();
				Log.w(TAG, "PlayListParser: MalformedURLException on " + url);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				Log.w(TAG, "PlayListParser: IOException on openConnection or get data " + url);
			} finally {
				// close the stream
		        if (is != null) {
		        	try {
		        		is.close();
		        	} catch (IOException ignored) {}
		        }
			}
			
			return parsedAudioLinks;
		}


		/**
		 * Returns the audio link if the content-type denotes a direct link to a media
		 * file or stream, otherwise null.
		 */
		private Pair<AudioType, String> _checkDirectAudioLink(URLConnection urlConnection, String contentType, String url) {
			Pair<AudioType, String> audioLink = null;
			
			/**
			 * Here we test for content-type only.
			 */
			if (contentType.compareToIgnoreCase("audio/aacp") 			== 0) {
				// stream aac plus
				audioLink = new Pair<AudioType, String>(AudioType.AUDIO_TYPE_AACP, url);
			} else if (contentType.compareToIgnoreCase("audio/aac") 	== 0) {
				// stream aac
				audioLink = new Pair<AudioType, String>(AudioType.AUDIO_TYPE_AAC, url);
			} else if (contentType.compareToIgnoreCase("video/x-flv") 	== 0 ||
					contentType.compareToIgnoreCase("application/flv") 	== 0) {
				audioLink = new Pair<AudioType, String>(AudioType.AUDIO_TYPE_FLV, url);
			} else if (contentType.compareToIgnoreCase("video/x-ms-wmv") == 0) {
	        	// WMV content is classed as OGG.
	        	audioLink = new Pair<AudioType, String>(AudioType.AUDIO_TYPE_OGG, url);
	        } else if (contentType.compareToIgnoreCase("application/ogg") == 0) {
	        	audioLink = new Pair<AudioType, String>(AudioType.AUDIO_TYPE_OGG, url);
	        } else if (contentType.compareToIgnoreCase("audio/mpeg") == 0 		||
	            	contentType.compareToIgnoreCase("application/iTunes") 	== 0 || 
	            	contentType.compareToIgnoreCase("audio/x-mpeg") 		== 0 || 
	            	contentType.compareToIgnoreCase("application/x-mp3") 	== 0 ||
	            	contentType.compareToIgnoreCase("application/x-m4a") 	== 0) {
	        	
				boolean itIsIcy = false;
				
				if (urlConnection.getHeaderField("Icy-Br") != null ||
						urlConnection.getHeaderField("Icy-Url") != null) {
					itIsIcy = true;
				}
				// An MPEG-like type with no Icy header and more than 12 * 1024 = 12288 bytes is
				// treated as a finite file. Unknown length (-1), small bodies and Icy responses
				// count as a stream.
				if (itIsIcy == false && urlConnection.getContentLength() > 12 * 1024) {
					// file AAC, MP3 ...
					audioLink = new Pair<AudioType, String>(AudioType.AUDIO_TYPE_FILE_WITH_LENGTH, url);
				} else {
					// stream mp3
					audioLink = new Pair<AudioType, String>(AudioType.AUDIO_TYPE_MPEG, url);
				}			            
			}
			
			return audioLink;
		}
		
		
		private List<Pair<AudioType, String>> _parseUnknownLink(URLConnection urlConnection, InputStream is, String url) 
			throws IOException, UnsupportedEncodingException {
			
			// At most 5120 bytes are read and decoded as UTF-8. A playlist longer than that is
			// parsed truncated.
			String data = Utils.readInputStreamAsString(is, "UTF-8", MAX_READ_SIZE_FOR_DATA_PARSING);
			List<Pair<AudioType, String>> parsedAudioLinks = new LinkedList<Pair<AudioType, String>>();
			// The order of the prefix tests matters. "mms" is tested before "http", and "<ASX" is
			// matched anywhere, so it is only reached when no prefix matched.
			if (data.startsWith("FLV")) {
				// stream FLV
				parsedAudioLinks.add(new Pair<AudioType, String>(AudioType.AUDIO_TYPE_FLV, url));
			} else if (data.startsWith("[pl")) {
				/**
				 * [playlist]
				 */
				PlayListParserPLS pls = new PlayListParserPLS();
		        List<String> urls = pls.parseData(data, url);
		        
		        // Pushed last-to-first, as on the content-type path, so the first entry is popped first.
		        for (int i = urls.size() - 1; i >= 0; i--) {
        			_operationStack.push(urls.get(i));
        		}
				
			} else if (data.startsWith("ICY")) {
				// An ICY status response: only the header block before the first blank line is
				// kept, and it is scanned for Content-type.
				int eof = data.indexOf("\r\n\r\n");
				if (eof != -1) {
					data = data.substring(0, eof);
				}
				Log.i(TAG, "HttpMimeTypeChecker._parseUnknownLink: ICY. " + data);
				String[] dataDividedByCrLf = data.split("(\r|\n)+");
				boolean hasContentType = false;
				for (String dataString: dataDividedByCrLf) {
					dataString = dataString.trim();
					int colon = dataString.indexOf(':');
					// Skips lines with no colon or with a colon as the last character, which have
					// no value.
					if (colon > -1 && colon < dataString.length() - 1) {
						String key = dataString.substring(0, colon).trim();
						String value = dataString.substring(colon + 1).trim();
						
						if (key.compareToIgnoreCase("Content-type") == 0) {
							hasContentType = true;
							/**
							 * Detect codec...
							 */
							if (value.compareToIgnoreCase("application/ogg") == 0) {
								parsedAudioLinks.add(new Pair<AudioType, String>(AudioType.AUDIO_TYPE_OGG, url));
							} else if (value.compareToIgnoreCase("audio/aac") == 0) {
								parsedAudioLinks.add(new Pair<AudioType, String>(AudioType.AUDIO_TYPE_AAC, url));
							} else if (value.compareToIgnoreCase("audio/aacp") == 0) {
								parsedAudioLinks.add(new Pair<AudioType, String>(AudioType.AUDIO_TYPE_AACP, url));
							} else if (value.compareToIgnoreCase("application/x-mp3") == 0 || 
										value.compareToIgnoreCase("application/x-m4a") == 0 || 
										value.compareToIgnoreCase("audio/mpeg") == 0 ||
										value.compareToIgnoreCase("audio/x-mpeg") == 0) {
								parsedAudioLinks.add(new Pair<AudioType, String>(AudioType.AUDIO_TYPE_MPEG, url));
							}
						}
					}
				}
				
				// With no Content-type at all, the stream defaults to MPEG. If the type is present
				// but unrecognised, no link is added.
				if (hasContentType == false) {
					parsedAudioLinks.add(new Pair<AudioType, String>(AudioType.AUDIO_TYPE_MPEG, url));
				}
				
			} else if (data.startsWith("[Re")) {
				/**
				 * [Reference]
				 * 
				 * Ref1=mms://...
				 */
				parsedAudioLinks.add(new Pair<AudioType, String>(AudioType.AUDIO_TYPE_MMS, url.replaceFirst("http:", "mms:")));
				
            } else if (data.startsWith("mms")) {
            	/**
            	 * Either a plain list of links or a semicolon separated list
            	 * of mms links mixed with stream names.
            	 */
            	
            	if (data.contains(";mms://")) {
            		/**
            		 * So it's castup crap it is
            		 */
            		Log.i(TAG, "CastUpCrap: "  + data);
            		// Semicolon-separated items. Anything of 5 characters or fewer, and anything
            		// starting with '#', is skipped.
            		String[] dataDividedBySemicolon = data.split(";");
            		for (int i = dataDividedBySemicolon.length - 1; i >= 0; i--) {
            			String dataString = dataDividedBySemicolon[i].trim();
            			if (dataString.length() > 5 && dataString.charAt(0) != '#') {
	                		_operationStack.push(dataString);
            			}
                	}
            		
            	} else {
            		
            		/**
            		 * Try to parse them as play links (mms, http, rtsp and others).
            		 * After that put them to the _operationStack stack
            		 */
            		PlayListParserM3U plm3u = new PlayListParserM3U();
    		        List<String> urls = plm3u.parseData(data, url);
    		        
    		        for (int i = urls.size() - 1; i >= 0; i--) {
            			_operationStack.push(urls.get(i));
            		}
    		        
            	}
            } else if (data.startsWith("http") || data.startsWith("#EXTM3U")) {
            	
            	/**
            	 * These lines are actually play links. So we put them to the _operationStack
            	 */
            	PlayListParserM3U plm3u = new PlayListParserM3U();
		        List<String> urls = plm3u.parseData(data, url);
		        
		        for (int i = urls.size() - 1; i >= 0; i--) {
        			_operationStack.push(urls.get(i));
        		}
		        
            } else if (data.contains("<ASX")) {
            	/**
            	 * <ASX>
            	 *     <ENTRY>
            	 *         <REF HREF = "mms://..."/>
            	 *     </ENTRY>
            	 * </ASX>
            	 */
				PlayListParserASX plasx = new PlayListParserASX();
				List<String> urls = plasx.parseData(data, url);
		        
		        for (int i = urls.size() - 1; i >= 0; i--) {
        			_operationStack.push(urls.get(i));
        		}
            }
		
			return parsedAudioLinks;
		}
		
	}
	
	
	
    
	/**
	 * A blocking iterator shared by all callers through a single index. hasNext() can wait for the
	 * parser thread. next() returns null instead of throwing when nothing is left.
	 */
	class ParsedAudioLinksIterator implements Iterator<Pair<AudioType, String>> {
		private static final String TAG = "ParsedAudioLinksIterator";
		
		
		private int 	_index = 0;

		
		public ParsedAudioLinksIterator() {
		}
		
		
		public boolean hasNext() {
			boolean hasNext;
			
			if (_index < _parsedAudioLinkList.size()) {
				Log.d(TAG, "ParsedAudioLinksIterator: Sure, we are in link list");
				hasNext = true;
			} else {
				
				// if we are in parsing, loop waiting till more urls added
				if (_inParsing == false) {
					Log.d(TAG, "ParsedAudioLinksIterator: Not in parsing");
					hasNext = false;
				} else {
					Log.d(TAG, "ParsedAudioLinksIterator: Needs to wait for more links");
					// Now lock (and suspend) this thread basing on condition
					_moreParsedUrlsLock.lock();
			    	try {
			    		// Loops because of spurious wake-ups and because a signal may arrive for
			    		// an index already consumed. It exits once a link exists or parsing has
			    		// ended.
			    		while (_index >= _parsedAudioLinkList.size() && _inParsing) {
			    			Log.d(TAG, "in hasNext() waiting loop: _index = " + _index + ", list size = " + _parsedAudioLinkList.size());
				    		try {
				    			_moreParsedUrlsCondition.await();
				    		} catch (InterruptedException e) {
				    			// Just test if anything added to _parsedAudioLinkList
				    		}
			    		}
			    	} finally {
			    		_moreParsedUrlsLock.unlock();
			    	}
			    	
			    	Log.d(TAG, "ParsedAudioLinksIterator: After more links added. _index = " + _index + ", _parsedAudioLinkList.size() = " + _parsedAudioLinkList.size());
			    	hasNext = (_index < _parsedAudioLinkList.size()) ? true : false;
				}
			}
			
			return hasNext;
		}

		
		public Pair<AudioType, String> next() {
			Pair<AudioType, String> audioLink = null; 
			
			if (_index < _parsedAudioLinkList.size()) {
				audioLink = _parsedAudioLinkList.get(_index);
				_index++;
			} else {
				Log.d(TAG, "ParsedAudioLinksIterator: return null. _index = " + _index + ", _parsedAudioLinkList.size() = " + _parsedAudioLinkList.size());
			}
			
			return audioLink;
		}

		
		/**
		 * Removal is not supported, and the call is silently ignored.
		 */
		public void remove() {
			// Do nothing
		}

		
		public void reset() {
			_index = 0;
		}
	}
}
