/*
 * Same rectangle tool as its parent, except that each reset switches the type to Duplicate.
 */
package com.zalvotec.BitmapEditor.tool.select;

import com.zalvotec.BitmapEditor.BEDocument;

public class SelectionTool extends CropTool {
	
	public SelectionTool(BEDocument doc) {
		super(doc);
	}

	
	@Override
	public void reset(BEDocument tab) {
		super.reset(tab);
		type = SelectionType.Duplicate;
	}
}
