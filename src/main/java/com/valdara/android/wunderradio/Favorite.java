/*
 * Holds one favorite's id, title, URL, type (0 for directory, 1 for audio) and wuiId string, read
 * only through getters. Constructors without an id set it to -1; the shorter id forms leave the
 * other fields null or 0.
 */
package com.valdara.android.wunderradio;

class Favorite
{
	public static final int TYPE_DIRECTORY = 0, TYPE_AUDIO = 1;
	
	private String _title = null;
	private String _url = null;
	private int _type;
	private String _wuiId = null;
	private int _id = 0;
	
	public Favorite(int id, String title, String url, int type, String wuiId)
	{
		_id = id;
		_title = title;
		_url = url;
		_type = type;
		_wuiId = wuiId;
	}
	
	public Favorite(int id, String title)
	{
		_id = id;
		_title = title;
	}
	
	public Favorite(int id)
	{
		_id = id;
	}
	
	public Favorite(String title, String url, int type, String wuiId)
	{
		_id = -1;
		_title = title;
		_url = url;
		_type = type;
		_wuiId = wuiId;
	}
	
	public Favorite(String title, String url, int type)
	{
		_id = -1;
		_title = title;
		_url = url;
		_type = type;
		// Here wuiId becomes an empty string rather than null.
		_wuiId = "";
	}
	
	public int getId()
	{
		return _id;
	}
	
	public String getTitle()
	{
		return _title;
	}
	
	public String getURL()
	{
		return _url;
	}
	
	public int getType()
	{
		return _type;
	}
	
	public String getWuiId()
	{
		return _wuiId;
	}
}
