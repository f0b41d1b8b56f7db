/*
 * Holds an integer id, a SeekBar and a default edit-value string as public, mutable fields.
 */
package com.zalvotec.BitmapEditor.data;

import android.widget.SeekBar;

public class FilterOptionData {

	public int id;
	public SeekBar seek;
	public String defaultEditValue;
	
	public FilterOptionData(int id, SeekBar seek, String defaultEditValue) {
		this.id = id;
		this.seek = seek;
		this.defaultEditValue = defaultEditValue;
	}

}
