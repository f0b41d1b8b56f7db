/*
 * Adds a multi-selection, kept by position, to an ArrayAdapter. The positions are stored in a
 * SparseBooleanArray. Changing or clearing the selection calls notifyDataSetChanged so bound views
 * redraw, and getSelectedItems maps the stored positions back to adapter items.
 */
package com.zalvotec.widgets;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * ArrayAdapter that keeps a multi-selection by position.
 */
public class SelectableArrayListAdapter<T> extends ArrayAdapter<T>
	{
	/**
	 * Holds only true entries, because deselecting deletes the key, so size() is the number of
	 * selected positions.
	 */
	private final SparseBooleanArray selected = new SparseBooleanArray();

	public SelectableArrayListAdapter(Context context, int resource)
		{
		super(context, resource);
		}

	public SelectableArrayListAdapter(Context context, int resource, int textViewResourceId, List<T> objects)
		{
		super(context, resource, textViewResourceId, objects);
		}

	public boolean isSelected(int position)
		{
		return selected.get(position);
		}

	public void setSelected(int position, boolean isSelected)
		{
		if (isSelected)
			selected.put(position, true);
		else
			selected.delete(position);
		notifyDataSetChanged();
		}

	public int getSelectedItemsCount()
		{
		return selected.size();
		}

	/**
	 * In list order.
	 */
	public List<T> getSelectedItems()
		{
		List<T> items = new ArrayList<T>();
		// SparseBooleanArray keeps its keys in ascending order, so items come out in list order. A
		// key at or past getCount(), left over after the list shrank, is skipped instead of
		// reaching getItem.
		for (int i = 0; i < selected.size(); i++)
			if (selected.keyAt(i) < getCount())
				items.add(getItem(selected.keyAt(i)));
		return items;
		}

	public void removeSelection()
		{
		selected.clear();
		notifyDataSetChanged();
		}
	}
