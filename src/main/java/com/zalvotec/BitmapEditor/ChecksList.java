/*
 * Scrollable grid of named image rows, each with a checkbox, whose checked state lives in Item
 * objects. Row views are recycled: onCreateItemView finds the child views once, and onUpdateView
 * binds a row to an Item and starts an async icon load from the item's path. The click handlers
 * change item.checked and report the item to itemEventListener.
 */
package com.zalvotec.BitmapEditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.zalvotec.classes.GeneralItemThread;
import com.zalvotec.classes.GeneralVGridScrollable;
import com.zalvotec.debug.D;

/** GeneralVGridScrollable of items with an image and a checkbox. */
public class ChecksList extends GeneralVGridScrollable<ChecksList.Item, ChecksList.RecycledItem> {

	public static class Item {
		public String name;
		public String path; //icon from local path
		public boolean checked;
		public Item(String _name, String _path, boolean _checked) {
			name = _name; path = _path; checked = _checked;
		}
		/**
		 * Copy constructor; both strings are shared references, not copies.
		 */
		public Item(Item other) {this(other.name, other.path, other.checked);}
	}
	
	/**
	 * Holds the child views of one recycled row, the item it currently shows, and its own image
	 * loader.
	 */
	public static class RecycledItem {
		View itemView;
		ImageView imageView;
		CheckBox checkBox;
		Item item = null;
		GeneralItemThread rit = new GeneralItemThread();
		GeneralItemThread.ImageData imageViewData;
	}

	public ChecksList(Context context) {super(context);}
	
	public ChecksList(Context context, AttributeSet attrs) {super(context, attrs);}

	@Override
	public RecycledItem onCreateItemView(View convertView) {
		RecycledItem ri = new RecycledItem();
		ri.itemView = convertView.findViewById(R.id.itemView);
		ri.imageView = (ImageView) convertView.findViewById(R.id.imageView);
		ri.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
		// Links the row's ImageView to its loader, so onUpdateView only has to set the path and
		// start the load.
		ri.imageViewData = ri.rit.newImageData(ri.imageView);
		return ri;
	}

	@Override
	public void onUpdateView(RecycledItem ri, Item item, final int position) {
		// Storing the item here lets click listeners act on the row's current item after
		// recycling, not on the item at the captured position.
		ri.item = item;
		ri.checkBox.setText(item.name);
		ri.checkBox.setChecked(item.checked);
		ri.imageViewData.path = item.path;
		ri.rit.updateImagesAsync();
	}

	public int onCreateItemResourceId() {return R.layout.checks_list_item;}
	
	protected String getEmptyLabelText() {
		return "No images added.";
	}
	
	@Override
	public void onCreateSelectionListenerTriggers(final RecycledItem ri, final int position) {
		ri.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				D.i("#2# position=" + position);
                Item item = ri.item;
                // A row click flips the state itself and syncs the checkbox, while a checkbox
                // click (below) reads the state the widget has already toggled.
                item.checked = !item.checked;
                ri.checkBox.setChecked(item.checked);
				itemEventListener.onEvent(item);
			}});
		ri.checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                Item item = ri.item;
                item.checked = ((CheckBox)v).isChecked();
				itemEventListener.onEvent(item);
			}});
	}
	
	
}
