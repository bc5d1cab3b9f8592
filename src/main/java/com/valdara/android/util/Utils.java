package com.valdara.android.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;

public class Utils
{
	/**
	 * Reads until end of stream, or until exactly dataSize bytes when dataSize is non-zero; a
	 * dataSize of 0 means the length is unknown. The bytes are decoded once all are read, so a
	 * multi-byte character split across two reads stays whole.
	 */
	public static String readInputStreamAsString(InputStream stream, String charset, int dataSize) throws IOException, UnsupportedEncodingException
	{
		ByteArrayOutputStream builder = new ByteArrayOutputStream(); // we're going to build a string out of data read from the input stream 
		final byte[] buffer = new byte[1024]; // make an working byte buffer for incoming data
		int totalSizeRead = 0; // total amount of bytes read from the stream
		
		// read the data and build a string from it
		while (true)
		{
			// decide on the size to read from the stream in the current iteration (1024 bytes/iteration)
			// if we don;t know how much data we need (data size is 0), default to 1024 bytes (or less, depending on the return value of the read method)
			// otherwise, if there's more data available, read 1024 bytes per iteration
			// otherwise just read the remaining number of bytes
			int sizeToRead = (dataSize == 0) ?
				1024 :
				((totalSizeRead + 1024) < dataSize) ? 1024 : (dataSize - totalSizeRead); 
			// With dataSize 2500 the reads ask for 1024, 1024, then 452 bytes, so no bytes past
			// the declared length are taken from the stream.
			int sizeRead = stream.read(buffer, 0, sizeToRead); // read the data from the input stream
			// if we read data, add the number of bytes read to the total size read, and add the newly read data to the builder
			if (sizeRead != -1)
			{
				// A zero-byte read appends nothing but keeps looping; only -1 or reaching dataSize
				// ends the loop.
				if (sizeRead > 0)
					builder.write(buffer, 0, sizeRead);
				totalSizeRead += sizeRead;
				// if we don;t have a data size (unknown size URL), or we haven't read all yet, continue reading newer data
				if ((dataSize == 0) || (totalSizeRead < dataSize))
					continue;
			}
			// we're finished!
			break;
		}
		
		// return the string built from the incoming stream
		return builder.toString(charset);
	}
	
	
	/**
	 * Returns null when the connection reports no content type. For "text/html;
	 * charset=ISO-8859-1" this yields ("text/html", "ISO-8859-1"); with no parameter the charset
	 * falls back to UTF-8.
	 */
	public static Pair<String, String> getContentTypeAndCharsetFromURLConnection(URLConnection serverConnection)
	{
		String contentTypeString = serverConnection.getContentType(); // read the content type of the incoming data... It may contain the charset, or that might be null for unknowns
		Pair<String, String> contentTypeAndCharset = null; 
		if (contentTypeString == null)
			contentTypeAndCharset = null;
		else
		{
			String[] splitted = contentTypeString.split(";"); // split it by ";"-s...
			String contentType = splitted[0]; // the first part is the content type
			String charset = "UTF-8"; // default charset is UTF-8
			
			if (splitted.length > 1) // if we have charset information
			{
				// Only the first parameter after the type is read, and neither part is trimmed, so
				// "a; x=1; charset=y" yields "1" as the charset.
				splitted = splitted[1].split("="); // split the second part of the contentTypeString by "="-s
				if (splitted.length > 1) // if we have the charset information here too, then it's what we need
					charset = splitted[1]; // the second part of the second split is the charset
			}
			
			contentTypeAndCharset = new Pair<String, String>(contentType, charset);
		}
		
		return contentTypeAndCharset;
	}
}
