/*
 * Holds the life cycle shared by all tools. onCreate builds a top toolbar with an apply item and a
 * close button, plus an optional bottom bar filled by onCreateBottomMenu and the more submenu;
 * onDestroy removes these views and the handles. Apply and close both lead to conclude, which lets
 * the subclass commit or discard in onConclusion before the tool leaves the toolchain, while reset
 * discards and swaps in a fresh tool. Handles are drawn by the document and get raw touches before
 * the tool's own gestures. Tab, document and strings are looked up on each call, not stored.
 */
package com.solvelin.TextureEditor.tools.abstracts;

import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.DrawableRes;
import androidx.annotation.MenuRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.Toolbar;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.app.TEApplicationTab;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.commands.abstracts.Command;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.tools.Toolchain;
import com.solvelin.TextureEditor.tools.drawables.Handle;
import com.solvelin.TextureEditor.tools.opts.ButtonOpt;
import com.solvelin.TextureEditor.utils.TEA;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.solvelin.appsupport.components.menu.MenuToolbar;
import com.solvelin.appsupport.components.menu.MoreSubMenu;
import com.solvelin.appsupport.helper.AH;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A tool of the editor, run by the Toolchain. It works on the document of the selected tab (read
 * at call time), shows a top toolbar (title, close, apply) and optionally a bottom options bar
 * built from onCreateBottomMenu. Views are transient and rebuilt by onCreate(INTERFACE_RECREATION).
 */
public abstract class Tool<L extends Layer, I extends Tool.Info<L>> implements Serializable {

	private static final long serialVersionUID = -3141705368925190455L;

	/**
	 * ADD fades the top toolbar in; INTERFACE_RECREATION rebuilds the views without animation.
	 */
	public enum CreateReason {ADD, INTERFACE_RECREATION}

	public enum DestroyReason {REMOVE, REPLACE}

	/**
	 * Describes a tool for menus and shortcuts, and creates it.
	 */
	public static abstract class Info<L extends Layer> implements Serializable {
		private static final long serialVersionUID = 6790301871236514301L;

		@StringRes private final int titleRes;
		@DrawableRes private final int iconRes;
		private final String analyticsLabel, analyticsCategory;

		/**
		 * The analytics label may carry a placeholder, which open and the apply event strip before
		 * sending.
		 */
		public Info(@StringRes int titleRes, @DrawableRes int iconRes, String analyticsLabel, String analyticsCategory) {
			this.titleRes = titleRes;
			this.iconRes = iconRes;
			this.analyticsLabel = analyticsLabel;
			this.analyticsCategory = analyticsCategory;
		}

		@NonNull
		public abstract Tool createTool(@Nullable L layer);

		/** Whether the tool can open on this document; it may adjust the document (e.g. the selection) */
		public boolean validate(@NonNull Document document) {
			return true;
		}

		/** Starts the tool on the document's selected layer (none: the whole canvas) */
		public void open(@NonNull Document document) {
			// validate runs before the selected layer is read, so a selection it changes is the
			// one the new tool gets.
			if (!validate(document))
				return;
			TEA.sendToolOpenEvent(analyticsCategory, analyticsLabel.replace(TEA.OPTIONS_PLACEHOLDER, ""));
			TEApplication.getEditor().getToolchain().startExtra(createTool((L) document.getSelectedLayer()));
		}

		@StringRes
		public int getTitleRes() {
			return titleRes;
		}

		@DrawableRes
		public int getIconRes() {
			return iconRes;
		}

		public String getAnalyticsLabel() {
			return analyticsLabel;
		}
	}

	/**
	 * A handle of this tool. Dragging it reports the position (onUpdateConstraints) and refreshes
	 * the tool, after which every handle is put where the constraints say (onApplyConstraints).
	 */
	public abstract class ToolHandle extends Handle {
		private static final long serialVersionUID = -2520637245263800436L;

		/**
		 * Starts at 0,0 with OUTER_RADIUS_DP converted to pixels as its radius; addHandle then
		 * moves it to its real place.
		 */
		public ToolHandle() {
			super(0, 0, TEApplication.getEditor().px(OUTER_RADIUS_DP));
		}

		public abstract void onUpdateConstraints(float x, float y);

		public abstract void onApplyConstraints();

		@Override
		public void onDragged(float x, float y) {
			// The order matters: the base records the drag, the tool updates its state from the
			// position, then onRefresh(this) re-places every handle, the dragged one included, so
			// it can snap while being dragged.
			super.onDragged(x, y);
			onUpdateConstraints(x, y);
			onRefresh(this);
			requestRender();
		}

		@Override
		public void onDragEnd() {
			// Snaps once more at the end, to the place the constraints give rather than to the
			// last touch.
			onApplyConstraints();
			requestRender();
		}
	}

	/********* Properties *********/

	protected final I info;

	/**
	 * Not transient, so handles are serialized with the tool; the last one added gets touches
	 * first.
	 */
	private final ArrayList<ToolHandle> handles = new ArrayList<>();

	/**
	 * Transient: views are dropped on serialization and rebuilt by onCreate.
	 */
	public transient Toolbar topToolbar;
	public transient MenuToolbar bottomToolbar;
	public transient MenuBuilder menuBuilder;
	/** Holds the bottom options bar; non-null while the options show */
	public transient View bottomToolbarContainer;

	/********* Code *********/

	public Tool(@NonNull I info) {
		this.info = info;
	}

	// Context -----------------------------------------------------------------

	@NonNull
	public TEApplicationTab getTab() {
		// Throws when no tab is selected; getDocument and executeUsync go through here, so they
		// must run only while a tab is open.
		TEApplicationTab tab = TEApplication.getEditor().getSelectedTab();
		if (tab == null)
			throw new TEApplication.NoSelectedTabFoundException();
		return tab;
	}

	@NonNull
	public Document getDocument() {
		return getTab().getDocument();
	}

	@NonNull
	public Toolchain getToolchain() {
		return TEApplication.getEditor().getToolchain();
	}

	public void executeUsync(@NonNull Command cmd) {
		getTab().executeUsync(cmd);
	}

	public static String getString(@StringRes int res) {
		// Uses whichever activity is active at call time.
		return TEApplication.getActiveActivity().getString(res);
	}

	public static String getString(@StringRes int res, Object... args) {
		return TEApplication.getActiveActivity().getString(res, args);
	}

	public static void requestRender() {
		// Renders the editor's selected document and does nothing when there is no editor or
		// document; being static, it needs no tool instance.
		TEEditorActivity editor = TEApplication.getEditorIfAny();
		Document doc = editor != null ? editor.getSelectedDocument() : null;
		if (doc != null)
			doc.requestRender();
	}

	// Life cycle --------------------------------------------------------------

	/** false: the tool did all its work here and is not added to the toolchain */
	public boolean onPrepare() {
		return true;
	}

	/** Builds the views: the top toolbar and the bottom options bar */
	public void onCreate(@NonNull CreateReason reason) {
		// Menu 0 means no inflated menu.
		_createTopToolbar(getTitle(), 0, reason == CreateReason.ADD);
		_recreateBottomView();
	}

	/** Removes the views and the handles */
	public void onDestroy(@NonNull DestroyReason reason) {
		_removeAllHandles();
		_removeBottomViews();
		if (topToolbar != null) {
			_detach(topToolbar);
			topToolbar = null;
		}
	}

	public void refresh() {
		onRefresh(null);
		requestRender();
	}

	/** Called on refresh and while a handle is dragged; puts the handles where their constraints say */
	public void onRefresh(@Nullable ToolHandle responsible) {
		for (ToolHandle h : handles)
			h.onApplyConstraints();
	}

	/** Ends the tool: accept applies its work, otherwise it is undone */
	public void conclude(boolean accept) {
		// The analytics event is sent only on accept; onConclusion runs before close, while the
		// tool's views and state are still in place.
		if (accept)
			_sendAnalyticsEventOnToolApply();
		onConclusion(accept);
		close();
	}

	public void onConclusion(boolean accept) {
	}

	public void close() {
		getToolchain().remove(this);
	}

	/** Cancels the work and starts over with a new tool from _getResetTool */
	public void reset() {
		// Calls onConclusion(false) rather than conclude, so no analytics event is sent and close
		// is not called; the toolchain swaps this tool for the fresh one.
		onConclusion(false);
		getToolchain().replace(this, _getResetTool());
	}

	// State -------------------------------------------------------------------

	@NonNull
	public CharSequence getTitle() {
		// A title resource of 0 gives an empty title.
		return info.getTitleRes() != 0 ? getString(info.getTitleRes()) : "";
	}

	/** A modal tool hides the layers bar and does not select layers on tap */
	public boolean isModal() {
		return true;
	}

	/** true when handled: an extra tool is cancelled */
	public boolean onBackPressed() {
		// Only an extra tool consumes back; otherwise false lets the caller handle it.
		if (!getToolchain().isExtra(this))
			return false;
		conclude(false);
		return true;
	}

	// Menus -------------------------------------------------------------------

	/** Fills the bottom options bar; null: no bar */
	@Nullable
	public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder mb) {
		return null;
	}

	@Nullable
	protected MoreSubMenu _createMoreSubMenu() {
		MoreSubMenu more = new MoreSubMenu();
		more.add(new ButtonOpt(R.string.Reset, R.drawable.ic_undo_black_24dp, new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				reset();
				return true;
			}
		}));
		return more;
	}

	protected void _recreateBottomView() {
		// Old views go first, so repeated calls never stack two bars.
		_removeBottomViews();
		final MenuBuilder mb = onCreateBottomMenu(new MenuBuilder());
		// A null builder leaves bottomToolbarContainer null, which marks that no options show.
		if (mb == null)
			return;
		// The more submenu comes last, after the tool's own options.
		MoreSubMenu more = _createMoreSubMenu();
		if (more != null)
			mb.add(more);
		menuBuilder = mb;

		TEEditorActivity a = TEApplication.getEditor();
		LinearLayout container = new LinearLayout(a);
		container.setOrientation(LinearLayout.VERTICAL);
		// Opaque and clickable, so it covers the bars of the tools below it
		container.setBackgroundColor(AH.getCurrentThemeAttrColor(a, android.R.attr.colorBackground));
		container.setClickable(true);
		// Fills the editor's bottom container.
		a.getBottomContainer().addView(container, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		bottomToolbarContainer = container;

		bottomToolbar = new MenuToolbar(a, false);
		bottomToolbar.showMenuAsync(new MenuToolbar.MenuBuilderGetter() {
			@Override
			public MenuBuilder getMenuBuilder() {
				// Returns the builder captured above, even if menuBuilder is later replaced.
				return mb;
			}
		}, container, true, false, null);
	}

	protected void _removeBottomViews() {
		// Both references are cleared even when nothing was attached.
		if (bottomToolbarContainer != null)
			_detach(bottomToolbarContainer);
		bottomToolbarContainer = null;
		bottomToolbar = null;
	}

	/** The top toolbar: title, menu (0: none), close button and apply item */
	protected void _createTopToolbar(CharSequence title, @MenuRes int menu, boolean animate) {
		final TEEditorActivity a = TEApplication.getEditor();
		// Detached first, so recreation never shows two top toolbars.
		if (topToolbar != null)
			_detach(topToolbar);
		topToolbar = new Toolbar(a);
		topToolbar.setTitle(title);
		topToolbar.setBackgroundColor(AH.getCurrentThemeAttrColor(a, android.R.attr.colorBackground));
		if (menu != 0)
			topToolbar.inflateMenu(menu);
		// Added after the inflated menu, so apply follows its items.
		_addApplyMenuItem(topToolbar);
		int closeIcon = _getCloseIconRes();
		// A close icon of 0 gives no navigation button at all.
		if (closeIcon != 0) {
			topToolbar.setNavigationIcon(a.getDrawable(closeIcon, R.attr.drawableTint));
			topToolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					a.runHandled(new Runnable() {
						@Override
						public void run() {
							conclude(false);
						}
					});
				}
			});
		}
		// Index 0 puts the toolbar above the container's other children.
		a.getContainer().addView(topToolbar, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		if (animate) {
			topToolbar.setAlpha(0);
			topToolbar.animate().alpha(1);
		}
	}

	protected void _addApplyMenuItem(@NonNull Toolbar toolbar) {
		final TEEditorActivity a = TEApplication.getEditor();
		MenuItem mi = toolbar.getMenu().add(Menu.NONE, Menu.NONE, Menu.NONE, R.string.Apply);
		mi.setIcon(a.getDrawable(R.drawable.ic_check_circle_black_24dp, R.attr.drawableTint));
		mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				a.runHandled(new Runnable() {
					@Override
					public void run() {
						conclude(true);
					}
				});
				return true;
			}
		});
	}

	@DrawableRes
	protected int _getCloseIconRes() {
		return R.drawable.ic_close_black_24dp;
	}

	@NonNull
	protected Tool _getResetTool() {
		return info.createTool(null);
	}

	protected void _sendAnalyticsEventOnToolApply() {
		TEA.sendOptionsMenuEvent(TEA.OPTIONS_CLOSE_OK + " " + info.getAnalyticsLabel().replace(TEA.OPTIONS_PLACEHOLDER, ""));
	}

	// Input -------------------------------------------------------------------

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	}

	public void onContextItemSelected(MenuItem item) {
	}

	/** Raw touches go to the handles first; true when one took it */
	public boolean onTouchEvent(@NonNull MotionEvent event) {
		// With no handles, returns false at once without looking up the document.
		if (handles.isEmpty())
			return false;
		Document doc = getDocument();
		// Walks from the last handle added and stops at the first one that takes the event.
		for (int i = handles.size() - 1; i >= 0; i--)
			if (handles.get(i).onTouchEvent(doc, event))
				return true;
		return false;
	}

	/** A non-modal tool selects the top visible layer under the tap; tapping the selected one deselects it */
	public void onTap(float x, float y) {
		if (isModal())
			return;
		Document doc = getDocument();
		// Screen to canvas, floored so negative positions round down: -0.5 becomes -1, where an
		// int cast would give 0.
		int cx = (int) Math.floor(doc.getCanvasX(x)), cy = (int) Math.floor(doc.getCanvasY(y));
		List<Layer> layers = doc.getLayers();
		Layer hit = null;
		// Walks from the top layer and stops at the first visible layer whose bounds hold the
		// point.
		for (int i = layers.size() - 1; i >= 0 && hit == null; i--)
			if (layers.get(i).getVisible() && layers.get(i).getBounds().contains(cx, cy))
				hit = layers.get(i);
		// Tapping empty canvas gives null and clears the selection; tapping the selected layer
		// toggles it off.
		doc.setSelectedLayer(hit == doc.getSelectedLayer() ? null : hit);
	}

	public void onDrag(float dx, float dy) {
		// By default a drag pans the view; tools that move content override this.
		getDocument().pan(dx, dy);
	}

	public void onDragEnd() {
	}

	public void onPinch(float scale, float x, float y) {
		getDocument().pinch(scale, x, y);
	}

	// Notifications -----------------------------------------------------------

	public void onSelectedLayerChanged(@Nullable Layer layer) {
	}

	public void onBeforeCommandExecution(@NonNull Command cmd) {
	}

	public void onToolchainChanged(@NonNull Toolchain toolchain) {
	}

	// Handles -----------------------------------------------------------------

	public void addHandle(@NonNull ToolHandle handle) {
		handles.add(handle);
		// Placed before the document gets it, so it is never drawn at 0,0.
		handle.onApplyConstraints();
		getDocument().addDrawables(handle);
	}

	protected void _removeAllHandles() {
		if (handles.isEmpty())
			return;
		getDocument().removeDrawables(handles);
		handles.clear();
	}

	// -------

	private static void _detach(@NonNull View v) {
		// A view whose parent is not a ViewGroup is left as it is.
		if (v.getParent() instanceof ViewGroup)
			((ViewGroup) v.getParent()).removeView(v);
	}
}
