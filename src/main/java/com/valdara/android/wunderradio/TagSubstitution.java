package com.valdara.android.wunderradio;

/**
 * A helper class to substitute tags enclosed by a delimiter character
 * with values supplied by a TagHandler
 */
public class TagSubstitution {
	
	
	private int _ch = -1;
	
	public TagSubstitution(int ch){
		_ch = ch;
	}
	
	public String substitute(String value, TagHandler handler){
		int i = 0;
		// Text between a pair of delimiters is passed to the handler. For example, "a#LAT#b"
		// becomes "a" + onTag("LAT") + "b".
		int j = value.indexOf(_ch, i);
		if (j == -1)
			return value;
		StringBuilder sb = new StringBuilder();
		while (j > -1){
			sb.append( value.substring(i, j) );
			int k = value.indexOf(_ch, j+1);
			// An unmatched trailing delimiter and everything after it are copied through
			// unchanged.
			if (k == -1){
				sb.append( value.substring(j) );
				return sb.toString();
			}
			// With a null handler, tags and their delimiters are removed.
			if (handler != null){
				String tag = handler.onTag( value.substring(j+1, k) );
				sb.append( tag );
			}
			i = k + 1;
			j = value.indexOf(_ch, i);
		}
		sb.append( value.substring(i) );
		return sb.toString();
	}
	
	
	public interface TagHandler{
		public String onTag(String tag);
	}
}
