/*
 * Binds the generic drawer fragment to PEActivity and adds nothing else.
 */
package com.zalvotec.PhotoEditor;

import com.zalvotec.BitmapEditor.BEDrawerFragment;

public class PEDrawerFragment extends BEDrawerFragment<PEActivity> {
}
