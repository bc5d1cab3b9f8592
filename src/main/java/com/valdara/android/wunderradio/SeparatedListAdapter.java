package com.valdara.android.wunderradio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A list adapter made of sections: each section shows a header row with its title, followed by
 * the rows of its own adapter. Header rows are not enabled.
 */
public class SeparatedListAdapter extends BaseAdapter
{
	private static final int TYPE_SECTION_HEADER = 0;

	private final Map<String, Adapter> _sections = new LinkedHashMap<String, Adapter>();
	private final LayoutInflater _inflater;

	public SeparatedListAdapter(Context context)
	{
		_inflater = LayoutInflater.from(context);
	}

	public void addSection(String title, Adapter adapter)
	{
		_sections.put(title, adapter);
		notifyDataSetChanged();
	}

	public int getCount()
	{
		int count = 0;
		for (Adapter adapter : _sections.values())
			count += adapter.getCount() + 1;
		return count;
	}

	/**
	 * The header row of a section gives its title; any other row gives its section adapter's item.
	 */
	public Object getItem(int position)
	{
		for (Map.Entry<String, Adapter> section : _sections.entrySet())
		{
			int size = section.getValue().getCount() + 1;
			if (position == 0)
				return section.getKey();
			if (position < size)
				return section.getValue().getItem(position - 1);
			position -= size;
		}
		return null;
	}

	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public int getViewTypeCount()
	{
		int count = 1;
		for (Adapter adapter : _sections.values())
			count += adapter.getViewTypeCount();
		return count;
	}

	@Override
	public int getItemViewType(int position)
	{
		int type = TYPE_SECTION_HEADER + 1;
		for (Adapter adapter : _sections.values())
		{
			int size = adapter.getCount() + 1;
			if (position == 0)
				return TYPE_SECTION_HEADER;
			if (position < size)
				return type + adapter.getItemViewType(position - 1);
			position -= size;
			type += adapter.getViewTypeCount();
		}
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return false;
	}

	@Override
	public boolean isEnabled(int position)
	{
		return getItemViewType(position) != TYPE_SECTION_HEADER;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		for (Map.Entry<String, Adapter> section : _sections.entrySet())
		{
			int size = section.getValue().getCount() + 1;
			if (position == 0)
			{
				View header = (convertView == null) ? _inflater.inflate(R.layout.list_header, parent, false) : convertView;
				((TextView) header.findViewById(R.id.list_header_title)).setText(section.getKey());
				return header;
			}
			if (position < size)
				return section.getValue().getView(position - 1, convertView, parent);
			position -= size;
		}
		return null;
	}
}
