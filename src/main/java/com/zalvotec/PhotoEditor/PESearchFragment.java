/*
 * Supplies PEActivity as the editor class for the base search fragment.
 */
package com.zalvotec.PhotoEditor;

import com.zalvotec.BitmapEditor.BESearchFragment;
import com.zalvotec.debug.D;

public class PESearchFragment extends BESearchFragment
{
	public PESearchFragment()
	{
		D.w();
	}

	@Override
	protected Class<?> getEditorClass()
	{
		D.w();
		return PEActivity.class;
	}
}
