/*
 * The fixed serialVersionUID pins the serialization version identifier of this state subclass.
 */
package com.zalvotec.PhotoEditor;

import com.zalvotec.BitmapEditor.BEState;

public class PEState extends BEState
{
	private static final long serialVersionUID = 6516471691727230463L;
}
