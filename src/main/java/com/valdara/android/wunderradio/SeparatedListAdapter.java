/*
 * Flattens titled sections into one list: each section takes one header row followed by its
 * adapter's rows, and every position-based method walks the sections in order, subtracting each
 * section's size until the position falls inside one. View types are numbered with 0 for headers,
 * then a consecutive block for each section, so two sections' own types never collide. Sections
 * come in only through addSection, which keeps titles and adapters at matching indexes and
 * notifies observers.
 */
package com.valdara.android.wunderradio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter made of sections: each section shows a header row with its title, followed by
 * the rows of its own adapter. Header rows are not enabled.
 */
public class SeparatedListAdapter extends BaseAdapter
{
	/**
	 * Only headers use type 0; section types are offset to start at 1.
	 */
	private static final int TYPE_SECTION_HEADER = 0;

	private final List<String> _titles = new ArrayList<String>();
	private final List<Adapter> _sections = new ArrayList<Adapter>();
	private final LayoutInflater _inflater;

	public SeparatedListAdapter(Context context)
	{
		_inflater = LayoutInflater.from(context);
	}

	public void addSection(String title, Adapter adapter)
	{
		_titles.add(title);
		_sections.add(adapter);
		notifyDataSetChanged();
	}

	/**
	 * Each section counts its rows plus one header, so sections of 2 and 3 rows give 7.
	 */
	public int getCount()
	{
		int count = 0;
		for (Adapter adapter : _sections)
			count += adapter.getCount() + 1;
		return count;
	}

	/**
	 * The header row of a section gives its title; any other row gives its section adapter's item.
	 */
	public Object getItem(int position)
	{
		// Example with sections of 2 and 3 rows, position 4: the first section has no match (4 >
		// 2), so position drops to 1; in the second section, 1 <= 3 gives its item 0. A position
		// past the end gives null.
		for (int section = 0; section < _sections.size(); section++)
		{
			Adapter adapter = _sections.get(section);
			if (position == 0)
				return _titles.get(section);
			if (position <= adapter.getCount())
				return adapter.getItem(position - 1);
			position -= adapter.getCount() + 1;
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
		// One type for all headers, plus each section's own count.
		int count = 1;
		for (Adapter adapter : _sections)
			count += adapter.getViewTypeCount();
		return count;
	}

	@Override
	public int getItemViewType(int position)
	{
		// Example: a first section with 2 types uses 1 and 2, so the next section starts at 3. A
		// position past the end gives IGNORE_ITEM_VIEW_TYPE.
		int type = TYPE_SECTION_HEADER + 1;
		for (Adapter adapter : _sections)
		{
			if (position == 0)
				return TYPE_SECTION_HEADER;
			if (position <= adapter.getCount())
				return type + adapter.getItemViewType(position - 1);
			position -= adapter.getCount() + 1;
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
		// Header rows are exactly the rows of type 0, so they can't be clicked.
		return getItemViewType(position) != TYPE_SECTION_HEADER;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		for (int section = 0; section < _sections.size(); section++)
		{
			Adapter adapter = _sections.get(section);
			if (position == 0)
			{
				// The list recycles views by type, so a convertView offered for a header row is a
				// header view and can be reused.
				View header = (convertView == null) ? _inflater.inflate(R.layout.list_header, parent, false) : convertView;
				((TextView) header.findViewById(R.id.list_header_title)).setText(_titles.get(section));
				return header;
			}
			// The section's adapter gets its own relative position and the same convertView, which
			// recycling by type keeps to that section's layouts.
			if (position <= adapter.getCount())
				return adapter.getView(position - 1, convertView, parent);
			position -= adapter.getCount() + 1;
		}
		return null;
	}
}
