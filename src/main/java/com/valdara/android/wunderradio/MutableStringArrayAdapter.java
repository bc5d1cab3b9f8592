/*
 * Shows a fixed-size String array as rows built from the image_link_selection_list_item layout and
 * lets single entries be replaced. setItem writes into the array that getItem reads, then makes
 * attached views refresh.
 */
package com.valdara.android.wunderradio;

import android.content.Context;
import android.widget.ArrayAdapter;

class MutableStringArrayAdapter extends ArrayAdapter<String> 
{
    public MutableStringArrayAdapter(Context context, String[] items) 
    {
        super(context, R.layout.image_link_selection_list_item, items);
        
        // The caller's array reference is kept, so setItem changes also show through the caller's
        // array.
        _items = items;
    }

    @Override
    public String getItem(int i) 
    {
        return _items[i];
    }
    
    public void setItem(int i, String item)
    {
        _items[i] = item;
        notifyDataSetChanged();
    }
    
    private String[] _items = null;
}
