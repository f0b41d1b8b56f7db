/*
 * Keeps the editor's tools as one lazily made base tool under a list of extra tools, the last of
 * which is current and gets every gesture from the renderer view. A tool's onCreate is called with
 * ADD when it is first shown, and with INTERFACE_RECREATION when notifyInterfaceAvailable sees a
 * new editor activity. Its onDestroy is called with REMOVE or REPLACE. Every change ends in
 * _onChanged, which shows only the current tool's top toolbar, tells all tools, and refreshes the
 * layers bar.
 */
package com.solvelin.TextureEditor.tools;

import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.tengine.views.TRendererView;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The tools of the editor: a base tool (DocumentTool) plus a stack of extra tools, the last one
 * being the current tool, which gets the renderer view's gestures. It lives in the application
 * state, so the tools outlive the activity; their views are rebuilt for each new activity.
 */
public class Toolchain implements Serializable, TRendererView.OnInteractionListener {

	private static final long serialVersionUID = -2046319848921703127L;

	@Nullable
	private Tool base;
	/**
	 * Set once the base tool has had its first onCreate; every later one is an interface
	 * recreation.
	 */
	private boolean baseAdded;
	private final ArrayList<Tool> extras = new ArrayList<>();

	/** The activity the tools' views were made in */
	@Nullable
	private transient WeakReference<TEEditorActivity> viewsOwner;

	public Toolchain() {
	}

	@NonNull
	public Tool getCurrentTool() {
		return extras.isEmpty() ? _getBase() : extras.get(extras.size() - 1);
	}

	public boolean isExtra(@NonNull Tool tool) {
		return extras.contains(tool);
	}

	/** Adds the tool over the current one, unless its onPrepare did all the work */
	public void startExtra(@NonNull Tool tool) {
		// The views for the current editor are built before the new tool is prepared.
		notifyInterfaceAvailable();
		// A one-shot tool such as GalleryTool returns false here and is never added or created.
		if (!tool.onPrepare())
			return;
		extras.add(tool);
		tool.onCreate(Tool.CreateReason.ADD);
		_onChanged();
	}

	/** Removes an extra tool (the base tool stays) */
	public void remove(@NonNull Tool tool) {
		// The base tool, or one that isn't in the list, is ignored without any notification.
		if (!extras.remove(tool))
			return;
		tool.onDestroy(Tool.DestroyReason.REMOVE);
		_onChanged();
	}

	/** Puts neu in the place of the extra tool old */
	public void replace(@NonNull Tool old, @NonNull Tool neu) {
		int i = extras.indexOf(old);
		if (i < 0)
			return;
		// The old tool is destroyed before the new one is created, and the new tool takes the same
		// stack position.
		old.onDestroy(Tool.DestroyReason.REPLACE);
		extras.set(i, neu);
		neu.onCreate(Tool.CreateReason.ADD);
		_onChanged();
	}

	/** Removes the extra tools, top first; with cancel their work is undone first */
	public void removeAllExtra(boolean cancel) {
		while (!extras.isEmpty()) {
			// Popping from the end concludes and destroys tools in the reverse of the order they
			// were started.
			Tool t = extras.remove(extras.size() - 1);
			if (cancel)
				t.onConclusion(false);
			t.onDestroy(Tool.DestroyReason.REMOVE);
		}
		_onChanged();
	}

	/** Builds the tools' views in the current editor, if not yet done for it */
	public void notifyInterfaceAvailable() {
		TEEditorActivity editor = TEApplication.getEditor();
		// For the same activity the views already exist, so nothing is redone.
		if (viewsOwner != null && viewsOwner.get() == editor)
			return;
		viewsOwner = new WeakReference<>(editor);
		Tool b = _getBase();
		b.onCreate(baseAdded ? Tool.CreateReason.INTERFACE_RECREATION : Tool.CreateReason.ADD);
		baseAdded = true;
		// The loop runs over a copy, so a tool's onCreate that changes extras cannot break it.
		for (Tool t : new ArrayList<>(extras))
			t.onCreate(Tool.CreateReason.INTERFACE_RECREATION);
		_onChanged();
	}

	// Renderer view gestures -----------------------------------------------------

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return getCurrentTool().onTouchEvent(event);
	}

	@Override
	public void onTap(float x, float y) {
		getCurrentTool().onTap(x, y);
		// Each gesture is followed by a render after the tool has handled it.
		Tool.requestRender();
	}

	@Override
	public void onDrag(float dx, float dy) {
		getCurrentTool().onDrag(dx, dy);
		Tool.requestRender();
	}

	@Override
	public void onDragEnd() {
		getCurrentTool().onDragEnd();
		Tool.requestRender();
	}

	@Override
	public void onPinch(float scale, float x, float y) {
		getCurrentTool().onPinch(scale, x, y);
		Tool.requestRender();
	}

	// -------

	@NonNull
	private Tool _getBase() {
		if (base == null)
			base = new DocumentTool();
		return base;
	}

	/** Only the current tool's top toolbar shows; every tool hears of the change */
	private void _onChanged() {
		Tool current = getCurrentTool();
		ArrayList<Tool> all = new ArrayList<>(extras);
		// The base is put first, so the list runs from the bottom tool to the top.
		all.add(0, _getBase());
		for (Tool t : all)
			if (t.topToolbar != null)
				t.topToolbar.setVisibility(t == current ? View.VISIBLE : View.GONE);
		for (Tool t : all)
			t.onToolchainChanged(this);
		TEEditorActivity editor = TEApplication.getEditorIfAny();
		// Skipped when no editor is available.
		if (editor != null)
			editor.updateLayersBarVisibility();
		Tool.requestRender();
	}
}
