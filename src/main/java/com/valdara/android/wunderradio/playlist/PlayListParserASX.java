/*
 * Turns ASX playlist text into a list of entry URLs and registers one parser for the ASX-family
 * content types in a shared lookup map. parseData first checks the first four characters. A "[ref"
 * reference file yields the same URL rewritten from http: to mms:, and text starting with mms: is
 * handed to the M3U parser. Anything else goes through a SAX parser whose handler collects the
 * href of each ref or entryref element. Any exception is printed, and the URLs gathered so far are
 * returned.
 */
package com.valdara.android.wunderradio.playlist;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.SAXException;

public class PlayListParserASX implements PlayListParserInterface { 
	private static final String TAG = "PlayListParserASX";

	
	public boolean doIHandleThis(String data, String url) {
		return (data.indexOf("<ASX") > 0 || data.indexOf("<asx") > 0) ? true : false;
	}
	

	
    public List<String> parseData(String data, String url) {
		Log.d(TAG, "PlayListParserASX.parseData: " + data);
		// A bare '&' is masked so the XML parser accepts it, and unmasked again in the handler;
		// entities such as "&amp;" are left for the parser to decode
		String dataCrap = data.replaceAll("&(?!#?\\w+;)", "__AMP_PMA__");
		
		// Data just after parse
		List<String> urls = new LinkedList<String>(); 
    	
    	/**
    	 * A "[ref]" reference file means the same URL is served over mms.
    	 */
    	try {
	        // substring(0, 4) throws on text shorter than four characters, and the catch below
	        // then returns the still-empty list.
	        if (dataCrap.substring(0, 4).compareToIgnoreCase("[ref") == 0)  {
	        	String mmsUrl = url.replaceFirst("http:", "mms:");
	        	urls.add(mmsUrl);
			} else if (dataCrap.substring(0, 4).compareToIgnoreCase("mms:") == 0) {
				Log.e(TAG, "PlayListParserASX: It starts from mms, so we redirect it to M3U parser.");
				return new PlayListParserM3U().parseData(data, url);
			} else {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				// Turning off external general and parameter entities stops the parser from
				// loading entity content from outside the document.
				spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				
				SAXParser sp = spf.newSAXParser();
				ASXXMLHandler myHandler = new ASXXMLHandler(urls);
		        InputStream dataStream = new ByteArrayInputStream(dataCrap.getBytes("UTF-8"));
		    	sp.parse(dataStream, myHandler);
		            
		    }
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
        
        
        return urls;
    }
    
    
    /**
     * Maps each lower-case content-type key to one shared instance; the caller lower-cases the
     * content type before looking it up, so new keys must stay lower case.
     */
    public static void register(Map<String, PlayListParserInterface> playLists) {
		PlayListParserInterface plp = new PlayListParserASX();
		
		playLists.put("asf", 					plp);
		playLists.put("video/x-ms-wma", 		plp);
		playLists.put("audio/x-ms-wma", 		plp);
		playLists.put("video/x-ms-asf", 		plp);
		playLists.put("audio/x-ms-wax", 		plp);
		playLists.put("video/x-ms-wvx", 		plp);
		playLists.put("audio/x-ms-asx", 		plp);
		playLists.put("video/x-ms-asx", 		plp);
		playLists.put("audio/x-pn-windowsmedia",plp);
	}
    
    
    private class ASXXMLHandler extends HandlerBase {
    	private static final String TAG = "ASXXMLHandler";
    	
        String currentEntry;
        private List<String> theURLs;
        
        
        
        public ASXXMLHandler(List<String> purls) {
            super();
            theURLs = purls;
        }
        
        
        @Override
        public void startDocument() throws SAXException {
        }
        
        @Override
		public void endDocument() throws SAXException {
		}

        @Override
		public void startElement(String name, AttributeList attrs) throws SAXException {
			Log.d(TAG, "startElement: name [" + name + "] attrs[" + attrs.toString());

			// Entry elements are matched but add nothing, so only ref and entryref elements
			// contribute URLs.
			if (name.compareToIgnoreCase("entry") == 0) {
			} else if ((name.compareToIgnoreCase("ref") == 0 || name.compareToIgnoreCase("entryref") == 0) && attrs != null) {
				// Each href attribute, matched case-insensitively, is unmasked back to '&' and
				// appended in document order, so href="a__AMP_PMA__b" becomes "a&b".
				for (int i = 0; i < attrs.getLength(); i++) {
					if (attrs.getName(i).compareToIgnoreCase("href") == 0) {
						String entryRef = attrs.getValue(i).replaceAll("__AMP_PMA__", "&");
						theURLs.add(entryRef);
					}
				}
			}
		}
        
        @Override
		public void endElement(String name) throws SAXException {
			Log.d(TAG, "endElement: name [" + name + "] ");
		}
        
        @Override
		public void characters(char[] buf, int offset, int len)
				throws SAXException {
		}
    }
}
