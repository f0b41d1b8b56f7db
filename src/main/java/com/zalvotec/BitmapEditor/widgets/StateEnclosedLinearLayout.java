/*
 * Keeps the children's view states in its own instance state instead of the shared id map. The
 * dispatch overrides stop the usual recursion into children, and onSaveInstanceState and
 * onRestoreInstanceState carry a private SparseArray for them inside a Bundle. Child ids only have
 * to be unique within this array, so several rows with the same child ids each get their own
 * values back. The row itself needs a unique id, or Android never stores its state.
 */
package com.zalvotec.BitmapEditor.widgets;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.LinearLayout;

/**
 * A row that keeps the saved state of its children inside its own, so rows whose children share
 * ids (one row per property) do not restore each other's values.
 */
public class StateEnclosedLinearLayout extends LinearLayout {

	public StateEnclosedLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle state = new Bundle();
		state.putParcelable("super", super.onSaveInstanceState());
		SparseArray<Parcelable> children = new SparseArray<>();
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).saveHierarchyState(children);
		state.putSparseParcelableArray("children", children);
		return state;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// The cast expects the Bundle built by onSaveInstanceState, and its "super" and "children"
		// keys must match those used there.
		Bundle bundle = (Bundle) state;
		super.onRestoreInstanceState(bundle.getParcelable("super"));
		SparseArray<Parcelable> children = bundle.getSparseParcelableArray("children");
		// Each child finds its state by id in the private array, so a child without an id gets
		// nothing back.
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).restoreHierarchyState(children);
	}

	@Override
	protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
		dispatchFreezeSelfOnly(container);
	}

	@Override
	protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
		dispatchThawSelfOnly(container);
	}
}
