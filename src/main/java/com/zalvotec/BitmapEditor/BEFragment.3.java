package com.zalvotec.BitmapEditor;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipDescription;
import android.net.Uri;
import android.os.Build;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import androidx.viewpager.widget.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.solvelin.appsupport.activity.ContentBaseActivity;
import com.solvelin.appsupport.activity.TabbedBaseContentFragment;
import com.solvelin.appsupport.components.TabsView;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.solvelin.appsupport.components.menu.MenuToolbar;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.BitmapEditor.commands.AlignCommand;
import com.zalvotec.BitmapEditor.tool.AlignTool;
import com.zalvotec.BitmapEditor.tool.FillTool;
import com.zalvotec.BitmapEditor.tool.FiltersTool;
import com.zalvotec.BitmapEditor.tool.LayerPropertiesTool;
import com.zalvotec.BitmapEditor.tool.PencilTool;
import com.zalvotec.BitmapEditor.tool.TransformTool;
import com.zalvotec.BitmapEditor.tool.ZoomTool;
import com.zalvotec.BitmapEditor.tool.select.CropTool;
import com.zalvotec.BitmapEditor.tool.select.ShapeTool;
import com.zalvotec.BitmapEditor.tool.select.TextTool;
import com.zalvotec.BitmapEditor.utils.BEA;
import com.zalvotec.BitmapEditor.utils.PersistentAlphaAnimation;
import com.zalvotec.BitmapEditor.widgets.CategoryFSPagerAdapter;
import com.zalvotec.BitmapEditor.widgets.LayersDrawerLayout;
import com.zalvotec.debug.D;
import java.util.ArrayList;

// Fragment for the bitmap editor screen.
public abstract class BEFragment extends TabbedBaseContentFragment<BEDocument, BEApplication, BEActivity<BEFragment, BEDrawerFragment<ContentBaseActivity<?, ?, ?, ?>>, BEState>> implements SeekBar.OnSeekBarChangeListener {

	// ================================= vars =====================================

	protected RelativeLayout mainLayout;
	public RelativeLayout body;
	protected LayersDrawerLayout editor_layout;
	protected ViewGroup editor_body;
	protected LinearLayout editor_body_drawer, frames_holder, stickers_holder, layersContainer;
	protected TabsView<?> actions, saved_actions, effects_list_cat;
	protected EditText new_width, new_height;
	protected ProgressBar statusProgress;
	protected View statusView;
	protected TextView statusText;
	protected String[] frames, frames_names, stickers, stickers_names;
	protected PersistentAlphaAnimation statusFader, statusProgressFader, statusTextFader;
	protected LinearLayout footer, footerBottom;
	protected FloatingActionButton fabDone;

	public View actions_options;

	protected View new_options, move_options, align_options, select_options, zoom_options, transform_options, effects_options, frames_options,
			stickers_options, fill_options, pencil_options;

	public View shape_options;

	public View text_options;

	protected View crop_options;
	public View no_tool_options;
	protected View browser_options;
	protected View frames_list;
	protected View stickers_list;

	protected RelativeLayout toolbar_holder;
	public ArrayList<Filter> allFilters;

	protected PencilTool toolPencil;
	public TextTool toolText;
	protected ShapeTool toolShape;
	public FiltersTool toolFilters;
	protected AlignTool toolAlign;
	protected LayerPropertiesTool toolLayerProperties;
	protected CropTool toolCrop;
	protected TransformTool toolTransform;
	protected FillTool toolFill;
	protected ZoomTool toolZoom;

	public enum ToolAction {
		OpenOptions, CloseOptionsOk, CloseOptionsCancel, ResetOptions
	}

	public enum ToolType {
		LayerProperties, Align, Zoom, Flip, Effects, Frames, Stickers, Crop, Pencil, Eraser, FillArea, EraseArea, Shapes, Text, Select, Actions, Browser, Transform, Rotate, Resize
	}

	public enum MenuType {
		MainMenu, LayerMenu, OptionsMenu
	}

	CategoryFSPagerAdapter categoryFSPagerAdapter;
	public ViewPager effectsListPager;
	MenuToolbar effectsMenuToolbar;

	protected int filterCategoriesStartId;

	public ToolType curAType = null;


	/**
	 * Looks up every view this fragment uses, so it must run after the layout is inflated. Any
	 * view missing from the layout leaves its field null, and the calls on toolbar_holder and
	 * effectsListPager below would then throw.
	 */
	protected void _initViewVars() {
		_initFabDone();
		
		actions_options = findViewById(R.id.actions_options);
		new_options = findViewById(R.id.new_options);
		move_options = findViewById(R.id.move_options);
		align_options = findViewById(R.id.align_options);
		select_options = findViewById(R.id.select_options);
		zoom_options = findViewById(R.id.zoom_options);
		transform_options = findViewById(R.id.transform_options);
		effects_options = findViewById(R.id.effects_options);
		frames_options = findViewById(R.id.frames_options);
		stickers_options = findViewById(R.id.stickers_options);
		pencil_options = findViewById(R.id.pencil_options);
		fill_options = findViewById(R.id.fill_options);
		shape_options = findViewById(R.id.shape_options);

		text_options = findViewById(R.id.text_options);
		crop_options = findViewById(R.id.crop_options);
		browser_options = findViewById(R.id.browser_options);

		new_width = (EditText) findViewById(R.id.new_width);
		footer = (LinearLayout) findViewById(R.id.footer);
		footerBottom = (LinearLayout) findViewById(R.id.footer_bottom);
		layersContainer = (LinearLayout) findViewById(R.id.layers_container);

		adHolder = (LinearLayout) findViewById(R.id.adHolder);
		toolbar_holder = (RelativeLayout) findViewById(R.id.toolbar_holder);

		no_tool_options = findViewById(R.id.no_tool_options);

		// The toolbar holder starts hidden; tool panels are built into it later.
		toolbar_holder.setVisibility(View.GONE);

		allFilters = Filter.getFilters(activity);

		frames = ((BEActivity) activity).getResources().getStringArray(R.array.frames_values);
		frames_names = ((BEActivity) activity).getResources().getStringArray(R.array.frames_names);
		stickers = ((BEActivity) activity).getResources().getStringArray(R.array.stickers_values);
		stickers_names = ((BEActivity) activity).getResources().getStringArray(R.array.stickers_names);

		mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
		actions = (TabsView) findViewById(R.id.actions);
		saved_actions = (TabsView) findViewById(R.id.saved_actions);
		body = (RelativeLayout) findViewById(R.id.body);
		editor_layout = (LayersDrawerLayout) findViewById(R.id.editor_layout);
		editor_body = (ViewGroup) findViewById(R.id.editor_body);
		
		editor_body_drawer = (LinearLayout) findViewById(R.id.editor_body_drawer);
		new_height = (EditText) findViewById(R.id.new_height);
		effects_list_cat = (TabsView) findViewById(R.id.effects_list_cat);
		_createEffectsPresetsList();
		frames_holder = (LinearLayout) findViewById(R.id.frames_holder);
		frames_list = findViewById(R.id.frames_list);
		stickers_holder = (LinearLayout) findViewById(R.id.stickers_holder);
		stickers_list = findViewById(R.id.stickers_list);
		statusView = findViewById(R.id.status_bar);
		statusText = (TextView) findViewById(R.id.status_text);
		statusProgress = (ProgressBar) findViewById(R.id.status_progress);
		// Each fader wraps the view found just above, so these lines must stay after the lookups.
		statusFader = new PersistentAlphaAnimation(statusView);
		statusProgressFader = new PersistentAlphaAnimation(statusProgress);
		statusTextFader = new PersistentAlphaAnimation(statusText);

		effectsListPager = (ViewPager) findViewById(R.id.effects_list_pager);
		// This reads categoryFSPagerAdapter as it is now. If the field is assigned later, the
		// pager keeps the earlier value.
		effectsListPager.setAdapter(categoryFSPagerAdapter);

		effectsListPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				D.w("position=" + position);
				D.w("initialised=" + initialised);
				D.w("initialisedFirstTime=" + initialisedFirstTime);

				// pager pages are offset by the first filter category id
				if (initialised) selectFiltersCategory(position - filterCategoriesStartId, false);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// This cast assumes the pager's parent is a RelativeLayout; otherwise the cast throws and
		// the bottom rule below does not apply.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) effectsListPager.getLayoutParams();

		lp.height = AH.px(activity, 48f);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		effectsListPager.setLayoutParams(lp);
	}

	/**
	 * Uses the toolbar view registered for this tool type, which must be a RelativeLayout.
	 */
	private void _buildToolPanel(final ToolType toolType, final boolean reset) {
		_buildToolPanel(toolType, reset, (RelativeLayout) getToolbarView(toolType));
	}

	/**
	 * The close button is shown for every tool except Effects. The menu is built later through the
	 * getter, so the tool fields must be set by the time it runs.
	 */
	private void _buildToolPanel(final ToolType toolType, final boolean reset, final RelativeLayout viewGroup) {
		final MenuToolbar tb = new MenuToolbar(activity, false);
		showToolbar(tb, viewGroup, (toolType != ToolType.Effects), new MenuToolbar.MenuBuilderGetter() {

			@Override
			public MenuBuilder getMenuBuilder() {
				final MenuBuilder mb = new MenuBuilder();
				// These checks are separate ifs, not else-ifs, so every matching tool adds its
				// items to the same builder.
				if (toolType == ToolType.Text) toolText.buildMenu(BEFragment.this, tb, mb, reset);
				if (toolType == ToolType.Shapes) toolShape.buildMenu(BEFragment.this, tb, mb, reset);
				if (isTransformToolType(toolType)) toolTransform.buildMenu(BEFragment.this, tb, mb, reset);
				if (isSelectionToolType(toolType)) toolCrop.buildMenu(BEFragment.this, tb, mb, reset);
				if (isFillAreaTool(toolType)) toolFill.buildMenu(BEFragment.this, tb, mb, reset);
				if (isPencilTool(toolType)) toolPencil.buildMenu(BEFragment.this, tb, mb, reset);
				if (toolType == ToolType.Effects) {
					// replace the previously shown effects toolbar
					if (effectsMenuToolbar != null) viewGroup.removeView(effectsMenuToolbar);
					effectsMenuToolbar = tb;
					toolFilters.buildMenu(BEFragment.this, tb, mb, reset);
				}
				if (toolType == ToolType.Align) toolAlign.buildMenu(BEFragment.this, tb, mb, reset);
				if (toolType == ToolType.Zoom) toolZoom.buildMenu(BEFragment.this, tb, mb, reset);
				if (toolType == ToolType.LayerProperties) toolLayerProperties.buildMenu(BEFragment.this, tb, mb, reset);
				return mb;
			}
		}, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This uses curAType at click time, not the toolType the panel was built for.
				doAction(ToolAction.CloseOptionsCancel, curAType, null);
			}
		});
	}

	protected void showToolbar(final MenuToolbar tb, final RelativeLayout viewGroup, boolean close, MenuToolbar.MenuBuilderGetter mbGetter, View.OnClickListener closeListener) {
		tb.showMenuAsync(mbGetter, viewGroup, true, close, closeListener);
		// Padding is applied right after the async show call, without waiting for the menu to
		// finish building.
		positionToolbar(tb);

	}

	protected void positionToolbar(final MenuToolbar tb) {
		tb.setPadding(0, AH.px(ct, 20f), 0, 0);
	}

	protected void _initListeners() {

		// The done button is optional, so the listener is attached only when it exists.
		if (fabDone != null) {
			fabDone.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					D.w();
					try {
						BEA.sendBehaviorEvent("General", "Done", 0.001f);
						BEDocument tab = getCurTab();
						// The Error is caught below by the Throwable handler, so a missing tab is
						// reported through handleProcessError instead of crashing. The message
						// shows "?" when tabs is null.
						if (tab == null) throw new Error("invalid state: getCurTab()=" + tab + ", tabs.size()=" + (tabs != null ? tabs.size() : "?"));
						saveToGalleryIfChangedAndCloseCurrentDocument();
					} catch (Throwable e) {
						handleProcessError(e);
					}
				}
			});
		}
		// hasCurTab is checked first so getCurTab is not dereferenced when no tab is open. The
		// active tool, if any, then rebuilds its interface.
		if (hasCurTab() && getCurTab().currentTool != null) getCurTab().currentTool.initInterface(false);

		prepareEditText(new_width);
		prepareEditText(new_height);
	}

	protected void _unsetListeners() {
	}

	public void previewAlign() {
		// No align command is created while a new action is not allowed.
		if (noNewActionAllowed()) return;
		final AlignCommand
				alignCmd
				= new AlignCommand(getCurTab(), toolAlign.horizontalAlign, toolAlign.verticalAlign);

		// This runs after the preview. The "already aligned" message appears only when nothing
		// moved, but the full refresh always runs.
		getCurTab().previewCommand(alignCmd, new Runnable() {
			@Override
			public void run() {
				if (!alignCmd.lastExecutionResults.moved) msg(t(R.string.already_aligned));
				getCurTab().refreshFull();
			}
		});
	}

	public int getThemeAttr(int resAttr) {
		return AH.getCurrentThemeAttrRid(ct, resAttr);
	}

	@Override
	protected void registerForDrag(View v) {
		// ClipData and View.startDrag exist only from API 11, so older devices get no long-click
		// drag. The SuppressLint below relies on this check.
		if (Build.VERSION.SDK_INT >= 11) {
			v.setOnLongClickListener(new View.OnLongClickListener() {
				@SuppressLint(
						"NewApi"
				)
				@Override
				public boolean onLongClick(View v) {
					String[] mimeTypes = {ClipDescription.MIMETYPE_TEXT_PLAIN, ClipDescription.MIMETYPE_TEXT_URILIST};
					// The clip carries a plain-text item first and a URI item second, matching the
					// two declared MIME types.
					ClipData dragData = new ClipData(((BEActivity) activity).getLocalClassName(), mimeTypes, new ClipData.Item("Drag & Drop"));

					Uri myUri = Uri.parse("http://www.samsung.net/");
					ClipData.Item item2 = new ClipData.Item(myUri);
					dragData.addItem(item2);

					View.DragShadowBuilder dragShadowBuilder = new View.DragShadowBuilder();

					// The long click is consumed only when the drag actually starts.
					return v.startDrag(dragData, dragShadowBuilder, null, 0);
				}
			});
		}
	}

	/**
	 * This is a shorthand for the four-argument form, passing null as the last argument.
	 */
	public void doAction(ToolAction action, ToolType type, MenuType menuType) {
		doAction(action, type, menuType, null);
	}

}
