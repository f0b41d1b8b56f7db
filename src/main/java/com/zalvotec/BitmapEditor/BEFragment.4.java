package com.zalvotec.BitmapEditor;

import static com.zalvotec.BitmapEditor.BEFragment.MenuType.*;
import static com.zalvotec.BitmapEditor.BEFragment.ToolAction.*;
import static com.zalvotec.BitmapEditor.BEFragment.ToolType.*;

import android.graphics.Color;
import android.graphics.Rect;
import android.view.ActionMode;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import com.solvelin.appsupport.activity.ContentBaseActivity;
import com.solvelin.appsupport.activity.TabbedBaseContentFragment;
import com.solvelin.appsupport.components.TabsView;
import com.zalvotec.BitmapEditor.commands.AbstractCommand;
import com.zalvotec.BitmapEditor.commands.FlipCommand;
import com.zalvotec.BitmapEditor.commands.FramesCommand;
import com.zalvotec.BitmapEditor.commands.LayerPropertiesCommand;
import com.zalvotec.BitmapEditor.tool.AlignTool;
import com.zalvotec.BitmapEditor.tool.EraseAreaTool;
import com.zalvotec.BitmapEditor.tool.FillTool;
import com.zalvotec.BitmapEditor.tool.FiltersTool;
import com.zalvotec.BitmapEditor.tool.FramesTool;
import com.zalvotec.BitmapEditor.tool.LayerPropertiesTool;
import com.zalvotec.BitmapEditor.tool.MoveTool;
import com.zalvotec.BitmapEditor.tool.PencilTool;
import com.zalvotec.BitmapEditor.tool.StickersTool;
import com.zalvotec.BitmapEditor.tool.TransformTool;
import com.zalvotec.BitmapEditor.tool.ZoomTool;
import com.zalvotec.BitmapEditor.tool.select.CropTool;
import com.zalvotec.BitmapEditor.tool.select.ShapeTool;
import com.zalvotec.BitmapEditor.tool.select.TextTool;
import com.zalvotec.BitmapEditor.utils.BEA;
import com.zalvotec.BitmapEditor.utils.ErrorDescriptor;
import com.zalvotec.analytics.A;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.components.bebrowser.BeBrowser;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Num;
import java.util.ArrayList;

/**
 * This base fragment opens, confirms, cancels and resets each editing tool through doAction,
 * swapping the tab's tool and the footer panels. It listens to seek bars itself.
 */
public abstract class BEFragment extends TabbedBaseContentFragment<BEDocument, BEApplication, BEActivity<BEFragment, BEDrawerFragment<ContentBaseActivity<?, ?, ?, ?>>, BEState>> implements
        SeekBar.OnSeekBarChangeListener {

// start: static data

	public enum MenuType {
		MainMenu, LayerMenu, OptionsMenu
	};

	public static enum ToolType {
		LayerProperties, Align, Zoom, Flip, Effects, Frames, Stickers, Crop, Pencil, Eraser, FillArea, EraseArea, Shapes, Text, Select, Actions, Browser,
		Transform, Rotate, Resize
	}

	public static enum ToolAction {
		OpenOptions, CloseOptionsOk, CloseOptionsCancel, ResetOptions
	}

// end: static data
	protected TabsView<?> actions;
	public RelativeLayout body;
	/**
	 * In these ids, -1 means none selected.
	 */
	public int selected_filter_id = -1, selected_filter_preset_id = -1, chosen_details_filter_id = -1;
	public ArrayList<Filter> allFilters;

	public boolean staticView = false;
	public ActionMode mnuTitle;
	public boolean previewMode = false;

	public ToolType curAType = null;

	public BELayer.State prevLayerState;

	protected BeBrowser beBrowser;
	protected LinearLayout browser;

	protected AlignTool toolAlign;
	protected CropTool toolCrop;
	protected FillTool toolFill;
	public FiltersTool toolFilters;
	protected FramesTool toolFrames;
	protected LayerPropertiesTool toolLayerProperties;
	protected PencilTool toolPencil;
	protected ShapeTool toolShape;
	protected StickersTool toolStickers;
	public TextTool toolText;
	protected TransformTool toolTransform;
	protected ZoomTool toolZoom;

	protected View transform_options, frames_list, move_options, zoom_options, select_options, crop_options, pencil_options, fill_options,
			effects_options, align_options, stickers_options, frames_options;
	public View shape_options, text_options, actions_options;

	protected int currColor = Color.RED;

	protected boolean frames_initilised = false;
	protected String[] frames;
	protected int selected_frame = -1;

	protected LinearLayout frames_holder;

	protected boolean stickers_initilised = false;
	protected LinearLayout stickers_holder;
	protected View stickers_list;
	protected int selected_sticker = -1;
	protected boolean keepRunCloseOptionsCleanup = false;
	boolean runCloseOptionsCleanup = false;

	// functions:
	protected void doAction(ToolAction action, ToolType type, MenuType menuType, Object[] params) {

		// Only opening and confirming are logged, with the menu the request came from. Cancel and
		// reset are not.
		if (action == OpenOptions || action == CloseOptionsOk) {
			if (menuType == MainMenu)
				logMainMenuSelected(action + " " + type);
			if (menuType == LayerMenu)
				logLayerMenuSelected(action + " " + type);
			if (menuType == OptionsMenu)
				logOptionsMenuSelected(action + " " + type);
		}
		if (action == OpenOptions) {

			A.sendScreen("/Options/" + type);

			if (type == LayerProperties) {
				if (noNewActionAllowed())
					return;

				if (getCurTab().getSelectedLayer() == null) {

					toggleLayers(true);
					msg(t(R.string.alert_select_layer_to_position));
					return;
				}
				// A snapshot of the layer's state is taken before the tool starts changing it.
				prevLayerState = getCurTab().getSelectedLayer().getState().clone();

				toolLayerProperties = new LayerPropertiesTool(getCurTab());
				getCurTab().setTool(toolLayerProperties);

				toggleFooterOptions(LayerProperties);
				assignBackKey(true);
			}
			if (type == Align) {
				if (noNewActionAllowed())
					return;

				if (getCurTab().getSelectedLayer() == null) {

					toggleLayers(true);
					msg(t(R.string.alert_select_layer_to_align));
					return;
				}
				toolAlign = new AlignTool(getCurTab());
				getCurTab().setTool(toolAlign);
				toggleFooterOptions(Align);
				prevLayerState = getCurTab().getSelectedLayer().getState().clone();

				reset("align");
				previewMode = false;
				assignBackKey(true);
			}

			if (type == Zoom) {
				if (noNewActionAllowed())
					return;

				toolZoom = new ZoomTool(getCurTab());
				getCurTab().setTool(toolZoom);
				toggleFooterOptions(Zoom);
				// The zoom is saved when the tool opens so that cancel can restore it.
				toolZoom.prevZoom = getCurTab().getViewZoom();

				reset("zoom");
				assignBackKey(true);
			}
			if (isTransformToolType(type)) {
				D.w();
				if (noNewActionAllowed())
					return;

				previewMode = true;

				toolTransform = new TransformTool(getCurTab(), type);
				getCurTab().setTool(toolTransform);
				// The specific transform type is passed, so Transform, Rotate and Resize each get
				// their own options.
				toggleFooterOptions(type);

				assignBackKey(true);

				// For transform tools, the view zooms to the selection before the state is reset.
				getCurTab().zoomToFitSelection(true, true, false);
				reset("transform");

				D.w("end");
			}
			if (type == Effects) {
				if (noNewActionAllowed())
					return;

				// When the effects bar is always visible, an existing FiltersTool is reused
				// instead of being rebuilt.
				if (!isEffectsBarAlwaysVisible() || toolFilters == null)
					toolFilters = new FiltersTool(getCurTab());
				getCurTab().setTool(toolFilters);
				toggleFooterOptions(Effects);

				setChosenFilter(-1);

				// The filter list is rebuilt only when the bar is hidden between uses and no
				// filter is selected.
				if (!isEffectsBarAlwaysVisible() && selected_filter_id == -1) {
					initFilters();
				}
				// Back is routed here only while a filter's details are open.
				if (chosen_details_filter_id != -1) {
					prevAType = Effects;
					D.w("prevAType=" + prevAType);
					assignBackKey(true);
				} else
					assignBackKey(false);
			}
			if (type == Frames) {
				if (noNewActionAllowed())
					return;

				toolFrames = new FramesTool(getCurTab());
				getCurTab().setTool(toolFrames);
				toggleFooterOptions(Frames);
				frames_list.setVisibility(View.VISIBLE);

				// Opening Frames always preselects the first frame.
				selected_frame = 0;

				if (frames_initilised == false)
					initFrames();

				selectFrame(selected_frame);
				assignBackKey(true);
			}
			if (type == Stickers) {
				if (noNewActionAllowed())
					return;

				toolStickers = new StickersTool(getCurTab());
				getCurTab().setTool(toolStickers);
				toggleFooterOptions(Stickers);
				stickers_list.setVisibility(View.VISIBLE);

				if (stickers_initilised == false)
					initStickers();

				// Opening Stickers starts with no sticker selected.
				selected_sticker = -1;
				assignBackKey(true);
			}
			if (type == Crop) {
				if (noNewActionAllowed())
					return;

				previewMode = true;
				toolCrop = new CropTool(getCurTab());
				getCurTab().setTool(toolCrop);
				reset("crop");
				assignBackKey(true);
				toggleFooterOptions(Crop);

				getCurTab().zoomToFitSelection();
			}
			if (type == Pencil || type == Eraser) {
				if (noNewActionAllowed())
					return;

				toolPencil = new PencilTool(getCurTab());
				previewMode = true;
				toolPencil.setColor(currColor);
				// Eraser is the same pencil tool with erasing on by default. Both types share the
				// pencil options panel.
				toolPencil.pencilEraseDefault = (type == Eraser);

				getCurTab().setTool(toolPencil);
				toggleFooterOptions(Pencil);
				reset("pencil");
				assignBackKey(true);
			}
			if (type == FillArea || type == EraseArea) {
				if (noNewActionAllowed())
					return;

				if (getCurTab().getSelectedLayer() == null) {
					toggleLayers(true);
					msg(t(R.string.no_layer_selected));
					return;
				}
				// Fill freezes the view until the fill is applied or cancelled.
				staticView = true;
				if (type == EraseArea)
					toolFill = new EraseAreaTool(getCurTab());
				else
					toolFill = new FillTool(getCurTab());
				toolFill.setColor(currColor);
				getCurTab().setTool(toolFill);
				toggleFooterOptions(type);
				reset("fill");

				if (getCurTab().getSelectedLayer() == null)
					try {
						if (getCurTab().getWidth() <= 0 || getCurTab().getHeight() <= 0) {
							BEA.sendDebugEvent("document width and height = 0", "info=" + ErrorDescriptor.getStandardInfo() + ", docs=" + _getDocsMemoryInfo());
							msg("Error: canvas width or height are 0. Project will be closed");
							deleteDoc(getCurTab());
							return;
						}
						getCurTab().addLayer(new BufferedImage(getCurTab().getWidth(), getCurTab().getHeight(), getCurTab().worker), false, 0, 0);
					}
					catch (Throwable e) {
						handleProcessError(e);
					}
				assignBackKey(true);
			}
			if (type == Shapes) {
				if (noNewActionAllowed())
					return;

				toolShape = new ShapeTool(getCurTab());
				toolShape.color = currColor;

				getCurTab().setTool(toolShape);
				toggleFooterOptions(Shapes);
				reset("shape");
				assignBackKey(true);
			}
			if (type == Text) {
				if (noNewActionAllowed())
					return;

				// A non-text layer selection is dropped before text editing starts. A selected
				// text layer is kept.
				if (getCurTab().getSelectedLayer() != null && !getCurTab().getSelectedLayer().isTextLayer())
					getCurTab().selectCanvas(false);

				previewMode = true;
				toolText = new TextTool(getCurTab(), body, new SelectionListener() {

					@Override
					public void onSelectionChanged(Rect selection) {
						D.w();
						getCurTab().refreshFast();
					}
				});
				getCurTab().setTool(toolText);
				toggleFooterOptions(Text);
				reset("text");
				assignBackKey(true);
			}
			if (type == Select) {
				if (noNewActionAllowed())
					return;

				// Select reuses the crop tool with the Delete selection type. The OK path reads
				// toolCrop.type to choose how to commit.
				toolCrop = new CropTool(getCurTab(), CropTool.SelectionType.Delete);
				toggleFooterOptions(Select);
				reset("select");
				getCurTab().setTool(toolCrop);
				assignBackKey(true);
				getCurTab().zoomToFitSelection();
			}
			if (type == Actions) {
				if (noNewActionAllowed())
					return;

				refresh_saved_actions();
				toggleFooterOptions(Actions);
				reset("actions");
				getCurTab().setTool(new MoveTool(getCurTab()));
				assignBackKey(true);
			}
			if (type == Browser) {
				// Browser expects params to hold a Boolean at index 0 and a String at index 1.
				// Null params, or a null Boolean, fails here.
				boolean newProject = (Boolean) params[0];
				String url = (String) params[1];
				showBrowser(newProject, url);
				toggleFooterOptions(Browser);
			}
			// This runs for every opened type once its branch has finished. Early returns above
			// skip it, so no action mode opens after a refused action.
			startOptionsActionMode(type);
		}

		if (action == CloseOptionsCancel) {
			// This flag is held for the whole close and cleared after the action mode has closed.
			ignoreFocusChanges = true;
			if (type == LayerProperties) {
				getCurTab().setTool(new MoveTool(getCurTab()));
				getCurTab().invalidateSurfaceView();

				show_main_toolbars();
				move_options.setVisibility(View.GONE);
				runCloseOptionsCleanup = false;
				reset("layer_properties");
			}
			if (type == Align) {
				getCurTab().setTool(new MoveTool(getCurTab()));
				getCurTab().invalidateSurfaceView();

				show_main_toolbars();
				align_options.setVisibility(View.GONE);
				runCloseOptionsCleanup = false;
				reset("align");
			}
			if (type == Zoom) {
				// Cancel puts back the zoom saved when the Zoom options opened.
				getCurTab().setZoom(toolZoom.prevZoom, false);

				getCurTab().setTool(new MoveTool(getCurTab()));
				show_main_toolbars();
				zoom_options.setVisibility(View.GONE);
				runCloseOptionsCleanup = false;
			}
			if (isTransformToolType(type)) {
				getCurTab().setTool(new MoveTool(getCurTab()));
				show_main_toolbars();
				transform_options.setVisibility(View.GONE);
				runCloseOptionsCleanup = false;
			}
			if (type == Effects) {
				staticView = false;

				// when we cancel effects, first check if we are in the advanced mode
				D.w("chosen_details_filter_id=" + chosen_details_filter_id);
				// While a filter's detail settings are open, cancel only leaves the details and
				// reapplies effects. The options panel stays open.
				if (chosen_details_filter_id != -1) {

					setChosenFilter(-1);
					applyEffects();
					mnuTitle.setTitle(getOptionsTitle(type));

					if (isEffectsBarAlwaysVisible()) {
						show_main_toolbars();
						actionModeCompat.closeActionMode();
					}

					assignBackKey(true);

					keepRunCloseOptionsCleanup = true;
					// Returning here skips the shared tail below, so curAType stays set and the
					// surface is not refreshed. keepRunCloseOptionsCleanup marks the close as
					// still pending.
					return;
				} else {	// also cancel selected filter if any
					D.w("selected_filter_id=" + selected_filter_id);
					if (selected_filter_id != -1) {

						selectFilter(-1, -1);

						if (!isEffectsBarAlwaysVisible()) {
							assignBackKey(true);

							prevAType = Effects;
							D.w("prevAType=" + prevAType);
							// A selected filter is only deselected here. The effects panel stays
							// open, and back is kept so a second cancel closes it.
							return;
						}
					}
					// else if none selected normally close
					prevAType = null;
					D.w("prevAType=" + prevAType);

					getCurTab().setTool(new MoveTool(getCurTab()));
					show_main_toolbars();
					if (!isEffectsBarAlwaysVisible()) {
						// The effect tabs are removed only when the bar is not permanently shown.
						getCurrentPagerEffectsList().removeAllTabs();
						effects_options.setVisibility(View.GONE);
					}
					runCloseOptionsCleanup = false;
					cleanupEffectTool();
				}
			}
			if (type == Frames) {
				// The frame views are discarded and the flag is cleared, so the next open rebuilds
				// the list. Stickers do the same below.
				frames_holder.removeAllViews();
				frames_initilised = false;
				staticView = false;

				getCurTab().setTool(new MoveTool(getCurTab()));
				show_main_toolbars();
				frames_options.setVisibility(View.GONE);
				runCloseOptionsCleanup = false;
			}
			if (type == Stickers) {
				stickers_holder.removeAllViews();
				stickers_initilised = false;
				staticView = false;

				getCurTab().setTool(new MoveTool(getCurTab()));
				show_main_toolbars();
				stickers_options.setVisibility(View.GONE);
				runCloseOptionsCleanup = false;
			}
			if (type == Crop) {

				getCurTab().setTool(new MoveTool(getCurTab()));
				getCurTab().invalidateSurfaceView();
				show_main_toolbars();
				crop_options.setVisibility(View.GONE);
				runCloseOptionsCleanup = false;
			}
			if (type == Pencil || type == Eraser) {

				getCurTab().setTool(new MoveTool(getCurTab()));
				getCurTab().invalidateSurfaceView();
				show_main_toolbars();
				pencil_options.setVisibility(View.GONE);
				runCloseOptionsCleanup = false;
			}
			if (type == FillArea || type == EraseArea) {
				staticView = false;

				getCurTab().setTool(new MoveTool(getCurTab()));
				getCurTab().invalidateSurfaceView();
				show_main_toolbars();
				fill_options.setVisibility(View.GONE);
				runCloseOptionsCleanup = false;
			}
			if (type == Shapes) {

				getCurTab().setTool(new MoveTool(getCurTab()));
				getCurTab().invalidateSurfaceView();
				show_main_toolbars();
				shape_options.setVisibility(View.GONE);
				runCloseOptionsCleanup = false;
			}
			if (type == Text) {

				getCurTab().setTool(new MoveTool(getCurTab()));
				getCurTab().invalidateSurfaceView();
				show_main_toolbars();
				text_options.setVisibility(View.GONE);
				runCloseOptionsCleanup = false;
			}
			if (type == Select) {

				close_select_options();
				getCurTab().invalidateSurfaceView();
				runCloseOptionsCleanup = false;
			}
			if (type == Actions) {

				getCurTab().setTool(new MoveTool(getCurTab()));
				getCurTab().invalidateSurfaceView();
				show_main_toolbars();
				actions_options.setVisibility(View.GONE);
				runCloseOptionsCleanup = false;
			}
			if (type == Browser) {
				browser.setVisibility(View.GONE);
				clearBrowser();
				runCloseOptionsCleanup = false;
				show_main_toolbars();
			}

			curAType = null;

			// Cancel closes the action mode only if it is open. OK closes it unconditionally.
			if (actionModeCompat.isActionModeOpened())
				actionModeCompat.closeActionMode();

			ignoreFocusChanges = false;
			// No current tab may remain at this point, so buffers are cleared only when one
			// exists.
			if (hasCurTab()) {
				getCurTab().clearBuffers();
				getCurTab().refreshFull();
			}
		}

		if (action == CloseOptionsOk) {
			ignoreFocusChanges = true;
			if (type == LayerProperties) {
				if (noNewActionAllowed())
					return;

				// The parameter order here is x, y, alpha, overlay.
				getCurTab().doAction(getCurTab().currentTool, false, new Object[] { toolLayerProperties.x, toolLayerProperties.y, toolLayerProperties.alpha,
						toolLayerProperties.overlay });

				getCurTab().setTool(new MoveTool(getCurTab()));
				show_main_toolbars();
				move_options.setVisibility(View.GONE);
			}
			if (type == Align) {
				if (noNewActionAllowed())
					return;

				getCurTab().applyPreviewCommand();

				getCurTab().setTool(new MoveTool(getCurTab()));
				show_main_toolbars();
				align_options.setVisibility(View.GONE);
			}
			if (type == Zoom) {
				if (noNewActionAllowed())
					return;

				try {
					getCurTab().setTool(new MoveTool(getCurTab()));
					updateTitle();
					show_main_toolbars();
					zoom_options.setVisibility(View.GONE);
					updateTitle();
				}
				catch (NumberFormatException e) {
					msg(t(R.string.invalid_value_for) + " " + t(R.string.Zoom));
					return;
				}
			}
			if (isTransformToolType(type)) {
				if (noNewActionAllowed())
					return;

				TransformTool.Transform transform = toolTransform.getSafeTransform();
				boolean appliedFastCommand = false;
				// An identity transform runs no command at all. The tool is still switched back
				// and the options are still hidden below.
				if (!transform.isIdentity()) {
					// This is the tolerance for every fast-path test below. For example, a
					// rotation of 89.995 or a scale of -0.995 still matches 90 or -1.
					float eps = 0.01f;
					float sX = transform.scaleX, sY = transform.scaleY, r = transform.rotation, tX = transform.translateX, tY = transform.translateY;
					// Java's % keeps the sign of the left operand, so the angle is normalised into
					// [0, 360). For example, -90 gives -90 % 360 = -90, then -90 + 360 = 270, then
					// 270 % 360 = 270.
					r = (r % 360 + 360) % 360;

					// After normalising, a rotation just under a full turn such as 359.995 must
					// still count as none, so both ends of the range are tested.
					boolean noRotation = Num.isWithin(r, 0, eps) || Num.isWithin(r, 360, eps);
					if (noRotation) {	// no rotation
						if (Num.isWithin(sX, 1, eps)) {	// scaleX not flipped
							if (Num.isWithin(sY, 1, eps))	{// scaleY not flipped either => no rotation, no flip
								// Pure translation becomes a layer-properties command. The (int)
								// casts truncate toward zero, so 3.7 becomes 3 and -3.7 becomes
								// -3.
								getCurTab().executeCommand(new LayerPropertiesCommand(getCurTab(), (int) tX, (int) tY, null, null, true));
								appliedFastCommand = true;
							} else if (Num.isWithin(sY, -1, eps)) {	// no rotation + flip vertical
								getCurTab().executeCommand(new FlipCommand(getCurTab(), 2, tX, tY));
								appliedFastCommand = true;
							}
						} else if (Num.isWithin(sX, -1, eps)) {	// scaleX flipped
							if (Num.isWithin(sY, 1, eps))	{// scaleY not flipped => no rotation + flip horizontal
								getCurTab().executeCommand(new FlipCommand(getCurTab(), 1, tX, tY));
								appliedFastCommand = true;
							} else if (Num.isWithin(sY, -1, eps)) {// scaleY flipped => no rotation + flip both h & v
								getCurTab().executeCommand(new FlipCommand(getCurTab(), 3, tX, tY));
								appliedFastCommand = true;
							}
						}
					} else if (Num.isWithin(sX, 1, eps) && Num.isWithin(sY, 1, eps)) {	// rotation and no flip
						if (Num.isWithin(r, 90, eps)) {
							getCurTab().executeCommand(new FlipCommand(getCurTab(), 4, tX, tY));
							appliedFastCommand = true;
						} else if (Num.isWithin(r, 180, eps)) {
							getCurTab().executeCommand(new FlipCommand(getCurTab(), 6, tX, tY));
							appliedFastCommand = true;
						} else if (Num.isWithin(r, 270, eps)) {
							getCurTab().executeCommand(new FlipCommand(getCurTab(), 5, tX, tY));
							appliedFastCommand = true;
						}
					}

					// Any transform no fast branch matched, such as a 45° rotation or a 0.5 scale,
					// is committed through the current tool as a full matrix.
					if (!appliedFastCommand)
						getCurTab().doAction(getCurTab().currentTool, false, new Object[] { toolTransform.getTransformMatrixValues() });
				}
				getCurTab().setTool(new MoveTool(getCurTab()));
				show_main_toolbars();
				transform_options.setVisibility(View.GONE);
				updateTitle();

			}
			if (type == Effects) {
				if (noNewActionAllowed())
					return;

				// A detail filter id takes precedence over the filter selected in the list.
				int filterId = chosen_details_filter_id > 0 ? chosen_details_filter_id : selected_filter_id;
				if (filterId == -1) {	// just cancel
					getCurTab().setTool(new MoveTool(getCurTab()));
					show_main_toolbars();
					if (!isEffectsBarAlwaysVisible()) {
						getCurrentPagerEffectsList().removeAllTabs();
						effects_options.setVisibility(View.GONE);
					}
					runCloseOptionsCleanup = false;
					cleanupEffectTool();
				} else {

					// filterId is used directly as an index into allFilters, so it must lie inside
					// that list.
					Filter filter = allFilters.get(filterId);
					BEA.sendBehaviorEvent("filter applications", filter.name, 0.025f);
					BEA.sendBehaviorEvent("filter applications [cat " + filter.category + "]", filter.name, 0.025f);

					if (chosen_details_filter_id == -1)
						BEA.sendBehaviorEvent("filter preset applications", filter.getPresetLogName(selected_filter_preset_id), 0.25f);
					else {
						// The loop below reads v[i] for each property. A filter with more than 17
						// properties would index past this array.
						Object[] v = new Object[17];
						_readChosenFilterProps(v);
						StringBuilder sb = new StringBuilder();
						for (int i = 0; i < filter.properties.length; ++i)
							sb.append((i > 0 ? ", " : "") + filter.properties[i].stringify(v[i]));
						BEA.sendBehaviorEvent("filter application settings", filter.name + " [" + sb + "], size=" + getCurTab().getWidth() + "x" + getCurTab().getHeight());
					}

					staticView = false;
					getCurTab().applyPreviewCommand();

					getCurTab().setTool(new MoveTool(getCurTab()));
					show_main_toolbars();
					cleanupEffectTool();

					getCurrentPagerEffectsList().removeAllTabs();

					prevAType = null;
					D.w("prevAType=" + prevAType);

					if (isEffectsBarAlwaysVisible()) {

						toggleFooterOptions(Effects);
						if (chosen_details_filter_id != -1)
							setChosenFilter(-1);

						_toggleEffectsPreview(false);
					} else
						effects_options.setVisibility(View.GONE);
				}
			}
			if (type == Frames) {
				if (noNewActionAllowed())
					return;

				if (selected_frame == -1) {
					msg(t(R.string.alert_select_desired_effect));
					return;
				}
				frames_holder.removeAllViews();
				frames_initilised = false;
				staticView = false;

				getCurTab().executeCommand(new FramesCommand(getCurTab(), frames[selected_frame]));

				getCurTab().setTool(new MoveTool(getCurTab()));
				show_main_toolbars();
				frames_options.setVisibility(View.GONE);
			}
			// A sticker that commits falls through to the shared tail without resetting the tool
			// here. If none is chosen, the options stay open.
			if (type == Stickers) {
				if (noNewActionAllowed() || !selectSticker())
					return;
			}
			if (isSelectionToolType(type)) {
				if (noNewActionAllowed())
					return;

				// Crop commits through the current tool. The other selection types close their
				// options first and then pass a flag pair to toolCrop.
				if (toolCrop.type == CropTool.SelectionType.Crop)
					getCurTab().doAction(getCurTab().currentTool, false, null);
				else {

					close_select_options();

					if (toolCrop.type == CropTool.SelectionType.Delete)
						getCurTab().doAction(toolCrop, false, new Object[] { true, false });
					if (toolCrop.type == CropTool.SelectionType.Separate)
						getCurTab().doAction(toolCrop, false, new Object[] { true, true });
					if (toolCrop.type == CropTool.SelectionType.Duplicate)
						getCurTab().doAction(toolCrop, false, new Object[] { false, true });
				}

				getCurTab().setTool(new MoveTool(getCurTab()));
				show_main_toolbars();
				crop_options.setVisibility(View.GONE);
				updateTitle();
			}
			if (type == Pencil || type == Eraser) {
				if (noNewActionAllowed())
					return;

				show_main_toolbars();
				pencil_options.setVisibility(View.GONE);

				// Only a session that actually drew something is committed, so an untouched pencil
				// adds no command.
				if (toolPencil.hasDrawn())
					getCurTab().doAction(getCurTab().currentTool, false, null);

				getCurTab().setTool(new MoveTool(getCurTab()));
			}
			if (type == FillArea || type == EraseArea) {
				if (noNewActionAllowed())
					return;

				staticView = false;
				getCurTab().applyPreviewCommand();

				getCurTab().setTool(new MoveTool(getCurTab()));
				show_main_toolbars();
				fill_options.setVisibility(View.GONE);
			}
			if (type == Shapes) {
				if (noNewActionAllowed())
					return;

				getCurTab().doAction(getCurTab().currentTool, false,
						new Object[] { toolShape.type, toolShape.strokeWidth, toolShape.startAngle, toolShape.sweepAngle, false, toolShape.color,
						(float) (toolShape.cornerRoundness / 100.0), toolShape.strokeColor });

				getCurTab().setTool(new MoveTool(getCurTab()));
				show_main_toolbars();
				shape_options.setVisibility(View.GONE);
			}
			if (type == Text) {
				if (noNewActionAllowed())
					return;

				String fontName = toolText.fontName;
				BEA.sendBehaviorEvent("text application fonts", fontName, 0.1f);

				String text = String.valueOf(toolText.text);
				getCurTab().doAction(getCurTab().currentTool, false,
						new Object[] { text, fontName, toolText.getColor(), toolText.size, toolText.bold, toolText.italic, toolText.strikethru, toolText.underline,
						toolText.alignment, toolText.autofit, toolText.lineSpacing, toolText.shadowCast, toolText.shadowRadius, toolText.shadowOffsetX,
						toolText.shadowOffsetY, toolText.getShadowColor() });

				getCurTab().setTool(new MoveTool(getCurTab()));
				show_main_toolbars();
				text_options.setVisibility(View.GONE);
			}
			if (type == Actions) {
				if (noNewActionAllowed())
					return;

				ArrayList<AbstractCommand> commands = new ArrayList<>();
				// Selected buttons are gathered in tab order, and each button's tag must be an
				// AbstractCommand.
				for (int i = 0; i < actions.getTabCount(); ++i) {
					View btn = actions.getTabAt(i);
					if (!btn.isSelected())
						continue;
					AbstractCommand command = (AbstractCommand) btn.getTag();
					commands.add(command);
				}
				// With nothing selected, the action mode stays open so the user can pick actions.
				if (commands.size() <= 0) {
					msg(t(R.string.alert_select_actions_to_run));
					return;
				}
				((BEDocument) getCurTab()).runActions(commands);
				getCurTab().setTool(new MoveTool(getCurTab()));
				show_main_toolbars();
				select_options.setVisibility(View.GONE);
			}
			if (type == Browser) {
				// Browser returns before the shared tail. Closing the options is left to the URL
				// load.
				loadLayerFromUrl(beBrowser.getText(), browser_newProject);
				return;
			}
			curAType = null;

			actionModeCompat.closeActionMode();
			ignoreFocusChanges = false;
			getCurTab().refreshFull();
		}

		if (action == ResetOptions) {
			if (type == LayerProperties) {
				if (noNewActionAllowed())
					return;

				reset("layer_properties");
			}
			if (type == Align) {
				if (noNewActionAllowed())
					return;

				reset("align");
			}
			if (type == Zoom) {
				if (noNewActionAllowed())
					return;

				reset("zoom");
				getCurTab().refreshFull();
			}
			if (isTransformToolType(type)) {
				if (noNewActionAllowed())
					return;

				reset("transform");
			}
			if (type == Effects) {
				if (noNewActionAllowed())
					return;

				// A reset is done only for a chosen detail filter that has properties. Otherwise
				// the user is told why not.
				if (chosen_details_filter_id == -1)
					msg(t(R.string.alert_select_desired_effect));
				else if (allFilters.get(chosen_details_filter_id).properties.length <= 0)
					msg(t(R.string.alert_effect_has_no_properties));
				else
					reset("effects");
			}
			// Frames, Stickers and Browser have nothing to reset and return at once.
			if (type == Frames) {
				// nothing to reset
				return;
			}
			if (type == Stickers) {
				// nothing to reset
				return;
			}
			if (type == Crop) {
				if (noNewActionAllowed())
					return;

				reset("crop");
			}
			if (type == Pencil || type == Eraser) {
				if (noNewActionAllowed())
					return;

				reset("pencil");
			}
			if (type == FillArea || type == EraseArea) {
				if (noNewActionAllowed())
					return;

				reset("fill");
			}
			if (type == Shapes) {
				if (noNewActionAllowed())
					return;

				reset("shape");
			}
			if (type == Text) {
				if (noNewActionAllowed())
					return;

				reset("text");
			}
			if (type == Select) {
				if (noNewActionAllowed())
					return;

				reset("select");
			}
			if (type == Actions) {
				if (noNewActionAllowed())
					return;

				reset("actions");
			}
			if (type == Browser) {
				// nothing to reset
				return;
			}
		}
	}

	boolean browser_newProject = true;

	ToolType prevAType = null;

	boolean ignoreFocusChanges = false;
}
