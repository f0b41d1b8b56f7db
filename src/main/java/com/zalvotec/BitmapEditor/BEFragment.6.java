package com.zalvotec.BitmapEditor;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import com.solvelin.appsupport.activity.ContentBaseActivity;
import com.solvelin.appsupport.activity.TabbedBaseContentFragment;
import com.solvelin.appsupport.components.ListItem;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.BitmapEditor.commands.StickersCommand;
import com.zalvotec.BitmapEditor.tool.AlignTool;
import com.zalvotec.BitmapEditor.tool.FillTool;
import com.zalvotec.BitmapEditor.tool.FramesTool;
import com.zalvotec.BitmapEditor.tool.LayerPropertiesTool;
import com.zalvotec.BitmapEditor.tool.MoveTool;
import com.zalvotec.BitmapEditor.tool.PencilTool;
import com.zalvotec.BitmapEditor.tool.StickersTool;
import com.zalvotec.BitmapEditor.tool.Tool;
import com.zalvotec.BitmapEditor.tool.TransformTool;
import com.zalvotec.BitmapEditor.tool.ZoomTool;
import com.zalvotec.BitmapEditor.tool.select.CropTool;
import com.zalvotec.BitmapEditor.tool.select.ShapeTool;
import com.zalvotec.BitmapEditor.tool.select.TextTool;
import com.zalvotec.BitmapEditor.utils.BEA;
import com.zalvotec.BitmapEditor.utils.LogBitmap;
import com.zalvotec.appchooser.AppChooser;
import com.zalvotec.appchooser.AppsService;
import com.zalvotec.debug.D;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class BEFragment extends TabbedBaseContentFragment<BEDocument, BEApplication, BEActivity<BEFragment, BEDrawerFragment<ContentBaseActivity<?, ?, ?, ?>>, BEState>> implements SeekBar.OnSeekBarChangeListener {

	protected AppsService appsService;
	protected EditText new_height;
	protected EditText new_width;
	Runnable startAction;
	protected View stickers_options;
	protected AlignTool toolAlign;
	protected CropTool toolCrop;
	protected FillTool toolFill;
	protected FramesTool toolFrames;
	protected LayerPropertiesTool toolLayerProperties;
	protected PencilTool toolPencil;
	protected ShapeTool toolShape;
	protected StickersTool toolStickers;
	public TextTool toolText;
	protected TransformTool toolTransform;
	protected ZoomTool toolZoom;
	public boolean autorun_set_wallpaper = false;
	public boolean staticView = false;
	public ToolType curAType = null;
	protected boolean new_transparent = false;
	protected String browser_mode = "";


	public enum MenuType {
		MainMenu,
		LayerMenu,
		OptionsMenu
	}

	public enum ToolType {
		LayerProperties,
		Align,
		Zoom,
		Flip,
		Effects,
		Frames,
		Stickers,
		Crop,
		Pencil,
		Eraser,
		FillArea,
		EraseArea,
		Shapes,
		Text,
		Select,
		Actions,
		Browser,
		Transform,
		Rotate,
		Resize
	}

	public enum ToolAction {
		OpenOptions,
		CloseOptionsOk,
		CloseOptionsCancel,
		ResetOptions
	}

	public void onAddLayer(BELayer layer) {
		if (layer != null && hasCurTab()) {
			if (getCurTab().worker != null) {
				showLayersBarsIfNecesary();
				if (autorun_set_wallpaper) {
					// Cleared before the call so the wallpaper is set once even if more layers
					// arrive.
					autorun_set_wallpaper = false;
					getCurTab().setAsWallpaper();
				}
				// Read into a local and cleared after running, so the start action fires for one
				// added layer only. A start action set while running is also cleared.
				Runnable startAction = this.startAction;
				if (startAction != null) {
					startAction.run();
					this.startAction = null;
				} else
					restartLayersActionModeIfLayerSelected();
				updateTitle();
			}
		}
	}

	protected void updateLayersActionMode() {
		if (!hasCurTab()) return;
		// Only with no tool or the move tool; other tools keep their own action mode.
		boolean nonInterfaceTool = getCurTab().currentTool == null || getCurTab().currentTool instanceof MoveTool;
		if (nonInterfaceTool) {
			if (getCurTab().hasSelectedLayer())
				startLayersActionMode();
			else {
				D.w("closing action mode");
				actionModeCompat.closeActionMode();
			}
		}
	}

	boolean runCloseOptionsCleanup = false;
	public void assignBackKey(boolean on) {
		this.runCloseOptionsCleanup = on;
	}

	@Override
	public void selectDocument(BEDocument newTab) {
		if (newTab == getCurTab()) return;
		if (hasCurTab()) {
			if (getCurTab().getSelectedLayer() != null)
				getCurTab().selectCanvas(false);
			// Marks the outgoing document's surface as not drawn so it repaints when selected
			// again.
			getCurTab().getPainter().shared.surfaceDrawn = false;
			// Pending tool options close as cancelled before switching, so they never apply to the
			// new document.
			doAction(ToolAction.CloseOptionsCancel, curAType, null);
		}

		super.selectDocument(newTab);

		// Checked after super.selectDocument, so a null or recycled document fails only after the
		// base class has switched.
		if (newTab == null) throw new Error("invalid doc=" + newTab);
		if (newTab.recycled) throw new Error("invalid state: can not select a recycled tab: doc.recycled=" + newTab.recycled);

		recreateLayerThumbsList();
		onTabOrDocumentLayerStateOrSelectionChanged(false);


		if (newTab.getSelectedLayer() != null)
			newTab.selectCanvas(false);
		updateActionbarSelectedTab();

		newTab.refreshFast();
		updateTitle();
	}

	//  ---------- Frames Tool ----------

	protected String[] frames;
	protected String[] frames_names;
	protected LinearLayout frames_holder;
	protected boolean frames_initilised = false;
	protected int selected_frame = -1;
	protected void initFrames() {
		frames_initilised = true;
		int i = -1;
		// frames and frames_names are parallel arrays. The index is stored as a string tag and
		// parsed back on click.
		for (String frame : frames) {
			i++;
			ListItem btn = new ListItem(activity);
			frames_holder.addView(btn);
			btn.setText(frames_names[i]);
			btn.setTag(String.valueOf(i));
			if (selected_frame == i) btn.setSelected(true);
			Drawable d = resizedDrawable(app.getResourceDrawable(bigFrameR(frame)), pxFromDp(getThumbWidthDp()), pxFromDp(getThumbHeightDp()), null);
			btn.setIcon(d);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int id = Integer.parseInt((String) v.getTag());
					selectFrame(id);
					// Clearing all, then marking the clicked view, leaves exactly one frame
					// highlighted.
					deselectAllFrames();
					v.setSelected(true);
				} });
		}
		// Two extra buttons follow the frames, so the holder has frames.length + 2 children.
		ListItem btn = new ListItem(activity);
		frames_holder.addView(btn);
		btn.setText(t(R.string.Collections));
		btn.setTag("0");
		Drawable d = app.getResourceDrawable(R.drawable.frames_collections_128);
		btn.setIcon(d);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Emptying the holder and the flag makes the next open rebuild the list.
				frames_holder.removeAllViews();
				frames_initilised = false;
				show_main_toolbars();
				getCurTab().setTool(new MoveTool(getCurTab()));
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction("imageeditor.intent.action.GET_FRAME");
				actionModeCompat.closeActionMode();
				AppChooser.startActivity(activity, appsService.apps, intent, 6, false, false);
			} });
		btn = new ListItem(activity);
		frames_holder.addView(btn);
		btn.setText(t(R.string.Open_url));
		d=app.getResourceDrawable(R.drawable.ic_search_black_24dp);
		btn.setIcon(d);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				frames_holder.removeAllViews();
				frames_initilised = false;
				browser_mode = "frame";
				String terms = "frame";
				// The image search asks for PNG results, which can carry transparency.
				doAction(ToolAction.OpenOptions, ToolType.Browser, null, new Object[]{false, "https://www.google.com/search?tbm=isch&q=" + terms + "&tbs=ift:png,isz:l,imgo:1"});
			} });
	}

	protected void deselectAllFrames() {
		for (int i = 0; i < frames_holder.getChildCount(); i++)
			frames_holder.getChildAt(i).setSelected(false);
	}

	protected void selectFrame(int id) {
		// Ignored while the list is torn down, which applyFrame also relies on.
		if (noNewActionAllowed()) return;
		if (!frames_initilised) return;
		staticView = true;
		selected_frame = id;
		try {
			getCurTab().zoomToFitSelectionForced();
		} catch (Throwable e) { handleProcessError(e); }
		applyFrame();
	}

	protected void applyFrame() {
		// selected_frame must be a valid index here; -1 would throw.
		if (frames_initilised)
			toolFrames.setValues(getCurTab(), frames[selected_frame]);
	}

	/**
	 * Scales image to fit inside dstW x dstH, centred, and optionally overlays sticker in the
	 * bottom-right corner. Both drawables must be BitmapDrawable or the casts throw. A null image
	 * shows a message and returns null.
	 */
	public Drawable resizedDrawable(Drawable image, int dstW, int dstH, Drawable sticker) {
		BitmapDrawable b;
		if (image == null) {
			msg("Error: thumbnail source is null");
			b=null;
		} else {
			LogBitmap bmpScaled = LogBitmap.createBitmap(dstW, dstH, Bitmap.Config.ARGB_8888);
			Canvas c = LogBitmap.createCanvas(bmpScaled);
			LogBitmap bmpImage = LogBitmap.wrap(((BitmapDrawable)image).getBitmap(), "Fdi");
			int srcW = bmpImage.getWidth();
			int srcH = bmpImage.getHeight();

			// paint source image
			float p = fitZoom(srcW, srcH, dstW, dstH);
			Matrix matrix = new Matrix();
			matrix.setScale(p, p);
			matrix.postTranslate((dstW - srcW*p)/2.0f, (dstH - srcH*p)/2.0f);
			c.drawBitmap(LogBitmap.getBitmap(bmpImage), matrix, Tool.EMPTY_PAINT);

			// paint sticker
			if (sticker != null) {
				LogBitmap bmpSticker = LogBitmap.wrap(((BitmapDrawable)sticker).getBitmap(), "Fds");
				srcW = bmpSticker.getWidth();
				srcH = bmpSticker.getHeight();
				// The sticker is scaled by display density rather than fitted, then anchored so
				// its bottom-right corner meets the thumbnail's.
				p = activity.getResources().getDisplayMetrics().density;
				Matrix stickerMatrix = new Matrix();
				stickerMatrix.setScale(p, p);
				stickerMatrix.postTranslate(dstW - srcW * p, dstH - srcH * p);
				c.drawBitmap(LogBitmap.getBitmap(bmpSticker), stickerMatrix, Tool.EMPTY_PAINT);
			}
			b = new BitmapDrawable(activity.getResources(), LogBitmap.getBitmap(bmpScaled, "Fd"));
		}
		return b;
	}


	/**
	 * Returns the largest uniform scale that fits src inside dst. A zero source side yields
	 * Infinity for that axis, so the other axis decides.
	 */
	public float fitZoom(int srcW, int srcH, int dstW, int dstH) {
		float p = (float) dstW / (float) srcW;
		float p1 = (float) dstH / (float) srcH;
		p = Math.min(p, p1);
		return p;
	}

	//  ---------- Stickers Tool ----------

	protected String[] stickers_names;
	protected String[] stickers;
	protected LinearLayout stickers_holder;
	protected boolean stickers_initilised = false;
	protected int selected_sticker = -1;
	protected void initStickers() {
		stickers_initilised = true;
		int i = -1;
		for (String sticker : stickers) {
			i++;
			ListItem btn = new ListItem(activity);
			stickers_holder.addView(btn);
			btn.setText(stickers_names[i]);
			btn.setTag(String.valueOf(i));
			Drawable d = resizedDrawable(app.getResourceDrawable(stickerR(sticker)), pxFromDp(getThumbWidthDp()), pxFromDp(getThumbHeightDp()), null);
			btn.setIcon(d);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int id = Integer.parseInt((String) v.getTag());
					selectSticker(id);
				} });
		}
		ListItem btn = new ListItem(activity);
		stickers_holder.addView(btn);
		btn.setText(t(R.string.Collections));
		Drawable d = app.getResourceDrawable(R.drawable.stickers_collections_128);
		btn.setIcon(d);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stickers_holder.removeAllViews();
				stickers_initilised = false;
				show_main_toolbars();
				getCurTab().setTool(new MoveTool(getCurTab()));
				actionModeCompat.closeActionMode();
				openStickerCollections();
			}});
		btn = new ListItem(activity);
		stickers_holder.addView(btn);
		btn.setText(t(R.string.Open_url));
		d=app.getResourceDrawable(R.drawable.ic_search_black_24dp);
		btn.setIcon(d);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stickers_holder.removeAllViews();
				stickers_initilised = false;
				browser_mode = "sticker";
				String terms = "hat|cap";
				doAction(ToolAction.OpenOptions, ToolType.Browser, null, new Object[]{false, "https://www.google.com/search?tbm=isch&q=" + terms + "&tbs=ift:png,isz:ex,iszw:512,iszh:512,imgo:1"});
			}});
	}

	protected void openStickerCollections() {
		appsService.loadApps(new Runnable1<Boolean>() {
			@Override
			public void run(Boolean success) {
				((BEActivity)activity).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent();
						intent.setType("image/*");
						intent.setAction("imageeditor.intent.action.GET_BITMAP");
						AppChooser.startActivity(activity, appsService.apps, intent, 5, false, false);
					}
				});
			}
		});
	}

	/**
	 * Picking a sticker previews it and then commits it at once through selectSticker().
	 */
	protected void selectSticker(int id) {
		if (!stickers_initilised) return;
		staticView = true;
		selected_sticker = id;
		try {
			getCurTab().zoomToFitSelectionForced();
		} catch (Throwable e) { handleProcessError(e); }
		applySticker();
		selectSticker();
	}

	/**
	 * Returns true once the sticker command is queued; -1 means nothing chosen and only alerts.
	 */
	protected boolean selectSticker() {
		D.w();
		try {
			if (selected_sticker == -1) {
				msg(t(R.string.alert_select_desired_effect));
				return false;
			} else {
				// The list and flag are cleared before executing, so later clicks cannot add a
				// second sticker.
				stickers_holder.removeAllViews();
				stickers_initilised = false;
				staticView = false;
				final StickersCommand stickerCmd = new StickersCommand(getCurTab(), stickers[selected_sticker], getCurTab().getPainter().getCanvasVisRectF());
				getCurTab().executeCommand(stickerCmd, new Runnable() {
					@Override public void run() {
						D.w();
						// Runs after execution: selects the new sticker layer and opens Transform
						// on it.
						BELayer stickerLayer = stickerCmd.lastExecutionInfo.stickerLayer;
						getCurTab().layersHistory.setSelectedLayer(stickerLayer);
						doAction(ToolAction.OpenOptions, ToolType.Transform, MenuType.LayerMenu);
					}
				});
				getCurTab().setTool(new MoveTool(getCurTab()));
				show_main_toolbars();
				stickers_options.setVisibility(View.GONE);
				return true;
			}
		} catch (Throwable e) { handleProcessError(e); }
		return false;
	}

	protected void applySticker() {
		if (stickers_initilised)
			toolStickers.setValues(getCurTab(), stickers[selected_sticker]);
	}

	//  ---------- Resources ----------

	public int filterR(String name) {
		// Locale.US keeps lowercasing stable under locales such as Turkish: "Heart" gives
		// "effect_heart_128".
		return app.getDrawableId("effect_" + name.toLowerCase(Locale.US)+"_128");
	}

	public int bigFrameR(String name) {
		return app.getDrawableId("frame_"+name.toLowerCase(Locale.US));
	}

	public int stickerR(String name) {
		return app.getDrawableId("sticker_"+name.toLowerCase(Locale.US));
	}

	//  ---------- Reset ----------

	protected void reset(String action) {
		D.w("action="+action);
		try {
			// Unknown actions do nothing. "new" defaults to the screen size and an opaque
			// background.
			if      (action.equals("new"))                   {
				DisplayMetrics displayMetrics = AH.getDefaultDisplayMetrics(activity);
				new_width.setText(String.valueOf(displayMetrics.widthPixels));
				new_height.setText(String.valueOf(displayMetrics.heightPixels));
				new_transparent = false;
			} else if (action.equals("zoom"))                  {toolZoom.reset(getCurTab());
			} else if (action.equals("layer_properties"))      {toolLayerProperties.reset(getCurTab());
			} else if (action.equals("align"))                 {toolAlign.reset(getCurTab());
			} else if (action.equals("transform"))             {toolTransform.reset(getCurTab());
			} else if (action.equals("crop"))                  {toolCrop.reset(getCurTab());
			} else if (action.equals("select"))                {toolCrop.reset(getCurTab());
			} else if (action.equals("pencil"))                {toolPencil.reset(getCurTab());
			} else if (action.equals("fill"))                  {toolFill.fill_preserve = false; toolFill.reset(getCurTab());
			} else if (action.equals("text"))                  {
				if (toolText != null) toolText.reset(this, getCurTab());
			} else if (action.equals("shape"))                 {
				if (toolShape != null) toolShape.reset(getCurTab());
			} else if (action.equals("effects"))               {updateFilterInputs(true); applyEffects();
			}
		} catch (Throwable e) { handleProcessError(e); }
	}

	public ArrayList<FontInfo> fontInfos = new ArrayList<>();
	public List<String> fontNamesList;
	public ArrayAdapter<String> fontNamesListAdapter;

	public int getFontIndex(String fontName) {
		int i;
		for (i=0;i<fontInfos.size();i++) {
			FontInfo fontInfo = fontInfos.get(i);
			if (fontInfo.name.equals(fontName))
				break;
		}
		// With no match the loop leaves i equal to size, which becomes -1. Duplicate names resolve
		// to the first entry.
		if (i<0||i>=fontInfos.size()) i = -1;
		return i;
	}

	AssetManager am;
	boolean fontsListInitialised = false;
	protected void initFontsList() {
		if (!fontsListInitialised) {
			// Set before loading, so a failure part-way is not retried by later calls.
			fontsListInitialised = true;
			fontInfos.add(new FontInfo(am, "sans", Typeface.SANS_SERIF, true));
			fontInfos.add(new FontInfo(am, "serif", Typeface.SERIF, true));
			fontInfos.add(new FontInfo(am, "monospace", Typeface.MONOSPACE, true));
			try {
				am = getAssets();
				String[] list = am.list("fonts");
				for (int i = 0; i < list.length; i++) {
					String file = list[i];
					// A file name without a dot makes substring throw; the catch then stops the
					// loop and later files are not added.
					String filename = file.substring(0, file.indexOf("."));
					fontInfos.add(new FontInfo(am, filename, file));
				}
			} catch (Throwable e) { handleProcessError(e); }
		}
	}

	public boolean fontsInitialised = false;
	public void initFonts() {
		if (!fontsInitialised)
			try {
				fontsInitialised = true;
				initFontsList();
				fontNamesList = new ArrayList<>(fontInfos.size());
				for (FontInfo fi : fontInfos)
					fontNamesList.add(fi.name);
			} catch (Throwable e) {
				// Cleared so the next call retries, though initFontsList keeps its own flag and
				// will not reload.
				fontsInitialised = false;
				handleProcessError(e);
			}
		// Checked on every call, even when already initialised, so an empty font list always fails
		// loudly.
		if (fontInfos.size() == 0) throw new Error("invalid fInfos.size()=" + fontInfos.size());
	}

	protected void addFontFromFile(String filepath) {
		// Strips only the last extension: "/fonts/My.Font.ttf" gives "My.Font".
		String name = new File(filepath).getName().replaceFirst("[.][^.]+$", "");
		FontInfo fi = new FontInfo(am, name, filepath);
		Typeface tf = fi.tryGetTypeface();
		if (tf == null) {
			dialog("The following file did not contain a valid font:\n\n" + filepath, "Invalid font");
			BEA.sendDebugEvent("Invalid custom font", "filepath=" + filepath);
		} else {
			// fontInfos and fontNamesList stay parallel, so getFontIndex positions match the
			// adapter's. Requires initFonts and the adapter to exist first.
			fontInfos.add(fi);
			fontNamesList.add(name);
			fontNamesListAdapter.notifyDataSetChanged();
		}
	}

	public void prepareEditText(EditText et) {
		prepareEditText(et, null, null);
	}
}
