/*
 * An abstract GridView that leaves four steps to its subclass: the item layout id, building a
 * holder from a view, setting up listeners and binding an item. GeneralAdapter inflates the views
 * and keeps each holder in the view's tag. It also owns the item list and points back to the grid
 * through its grid field, which setAdapter sets. onDraw adds a centered grey label while the grid
 * has no items.
 */
package com.zalvotec.classes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertically scrolling grid of items of type T, each shown by a view from
 * onCreateItemResourceId() whose parts are held in an R. The items live in the GeneralAdapter, so
 * an adapter kept across a configuration change brings them to the new grid.
 */
public abstract class GeneralVGridScrollable<T, R> extends GridView
	{
	public static class GeneralAdapter<T, R> extends BaseAdapter
		{
		/**
		 * getItems returns this same list, so changes made outside add() need notifyDataSetChanged
		 * to appear.
		 */
		final List<T> items = new ArrayList<T>();
		/**
		 * Set by setAdapter, and getView needs it, so the adapter has to be attached through
		 * setAdapter before the grid asks it for views.
		 */
		GeneralVGridScrollable<T, R> grid;

		@Override
		public int getCount()
			{
			return items.size();
			}

		@Override
		public T getItem(int position)
			{
			return items.get(position);
			}

		@Override
		public long getItemId(int position)
			{
			// Ids are plain positions, so an item's id changes when items are inserted before it.
			return position;
			}

		@SuppressWarnings("unchecked")
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
			{
			R holder;
			if (convertView == null)
				{
				convertView = LayoutInflater.from(grid.getContext()).inflate(grid.onCreateItemResourceId(), parent, false);
				holder = grid.onCreateItemView(convertView);
				convertView.setTag(holder);
				// Listeners are set only when a view is inflated, using that first position. A
				// recycled view keeps them while later showing other positions.
				grid.onCreateSelectionListenerTriggers(holder, position);
				}
			else
				holder = (R) convertView.getTag();
			// Binding runs for both new and recycled views, so onUpdateView has to set every part
			// of the holder.
			grid.onUpdateView(holder, items.get(position), position);
			return convertView;
			}
		}

	protected GeneralListener<T> itemEventListener;
	private GeneralAdapter<T, R> adapter;
	private final Paint emptyLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public GeneralVGridScrollable(Context context)
		{
		this(context, null);
		}

	public GeneralVGridScrollable(Context context, AttributeSet attrs)
		{
		super(context, attrs);
		emptyLabelPaint.setTextAlign(Paint.Align.CENTER);
		emptyLabelPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
		emptyLabelPaint.setColor(0xff888888);
		// A ViewGroup skips onDraw by default, and turning off will-not-draw lets the empty label
		// be drawn.
		setWillNotDraw(false);
		}

	public abstract R onCreateItemView(View convertView);

	public abstract void onUpdateView(R holder, T item, int position);

	public abstract void onCreateSelectionListenerTriggers(R holder, int position);

	public abstract int onCreateItemResourceId();

	protected String getEmptyLabelText()
		{
		return "";
		}

	/**
	 * Makes a new adapter and attaches it.
	 */
	public GeneralAdapter<T, R> createAdapter()
		{
		// setAdapter stores the new adapter in the field, so the new adapter is what gets
		// returned.
		setAdapter(new GeneralAdapter<T, R>());
		return adapter;
		}

	@SuppressWarnings("unchecked")
	@Override
	public void setAdapter(ListAdapter listAdapter)
		{
		// Any other adapter type throws a ClassCastException here, while null clears the field.
		adapter = (GeneralAdapter<T, R>) listAdapter;
		if (adapter != null)
			adapter.grid = this;
		super.setAdapter(listAdapter);
		}

	public void setOnItemClickListener(GeneralListener<T> listener)
		{
		// Only stored here for subclasses to call; it overloads rather than replaces GridView's
		// own setOnItemClickListener.
		itemEventListener = listener;
		}

	public void add(T item)
		{
		if (adapter == null)
			createAdapter();
		adapter.items.add(item);
		adapter.notifyDataSetChanged();
		}

	public List<T> getItems()
		{
		// Without an adapter each call returns a new empty list, so adding to it changes nothing.
		return adapter != null ? adapter.items : new ArrayList<T>();
		}

	public int size()
		{
		return getItems().size();
		}

	@Override
	protected void onDraw(Canvas canvas)
		{
		super.onDraw(canvas);
		if (size() == 0)
			canvas.drawText(getEmptyLabelText(), getWidth() / 2f, getHeight() / 2f, emptyLabelPaint);
		}
	}
