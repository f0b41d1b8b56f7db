package com.zalvotec.BitmapEditor;

//class for handling various view layer events
public abstract class BEViewEvents {

	/**
	 * This stays null after the no-argument constructor.
	 */
	public BELayer caller;
	
	public BEViewEvents() {
		caller = null;
	}
	
	public BEViewEvents(Object _caller) {
	}


	//called when user changes color in this view
	abstract void onColorChange(int color);
	
	//called when a layer is deleted
	abstract void onDeleteLayer(BELayer layer);

	abstract void onZoom(float newZoom);
}
