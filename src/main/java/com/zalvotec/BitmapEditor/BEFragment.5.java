package com.zalvotec.BitmapEditor;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import com.solvelin.appsupport.activity.ContentBaseActivity;
import com.solvelin.appsupport.activity.TabbedBaseContentFragment;
import com.solvelin.appsupport.components.ListItem;
import com.solvelin.appsupport.components.TabsView;
import com.zalvotec.BitmapEditor.commands.AbstractCommand;
import com.zalvotec.BitmapEditor.commands.AutocropCommand;
import com.zalvotec.BitmapEditor.commands.ColorsCommand;
import com.zalvotec.BitmapEditor.commands.CropCommand;
import com.zalvotec.BitmapEditor.commands.DrawPathCommand;
import com.zalvotec.BitmapEditor.commands.DrawTextCommand;
import com.zalvotec.BitmapEditor.commands.FillCommand;
import com.zalvotec.BitmapEditor.commands.FiltersCommand;
import com.zalvotec.BitmapEditor.commands.FlipCommand;
import com.zalvotec.BitmapEditor.commands.FramesCommand;
import com.zalvotec.BitmapEditor.commands.LayerPropertiesCommand;
import com.zalvotec.BitmapEditor.commands.MergeCommand;
import com.zalvotec.BitmapEditor.commands.ResizeCommand;
import com.zalvotec.BitmapEditor.commands.RotateCommand;
import com.zalvotec.BitmapEditor.commands.SelectionSeparateCommand;
import com.zalvotec.BitmapEditor.commands.ShapeCommand;
import com.zalvotec.BitmapEditor.commands.StickersCommand;
import com.zalvotec.BitmapEditor.commands.TransformCommand;
import com.zalvotec.BitmapEditor.tool.MoveTool;
import com.zalvotec.BitmapEditor.tool.PencilTool;
import com.zalvotec.BitmapEditor.utils.BEA;
import com.zalvotec.BitmapEditor.utils.ErrorDescriptor;
import com.zalvotec.BitmapEditor.widgets.ColorPickerView;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class BEFragment extends TabbedBaseContentFragment<BEDocument, BEApplication, BEActivity<BEFragment, BEDrawerFragment<ContentBaseActivity<?, ?, ?, ?>>, BEState>> implements SeekBar.OnSeekBarChangeListener
{

////////////////////////////////////////
// TOOLBAR 

public enum ToolType	{ 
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
						};
/** Tool actions - open options, close options with ok/cancel, reset options */  
public enum ToolAction {
							OpenOptions,
							CloseOptionsOk,
							CloseOptionsCancel,
							ResetOptions
						}

public ToolType curAType = null;
ToolType prevAType = null;


protected View zoom_options, fill_options, crop_options, move_options, browser_options, align_options, effects_options, select_options, pencil_options, transform_options, frames_options, stickers_options;
public View actions_options, no_tool_options, shape_options, text_options;

protected TabsView<?> actions;
protected TabsView<?> saved_actions;
public TabsView<ListItem> layersView;
protected ViewGroup editor_body;
/**
 * Volatile so that a change made on another thread is seen by the checks here.
 */
protected volatile boolean isInLongProgress;
protected PencilTool toolPencil;

protected void cancelCurrentAction()
{
	// Snapshot the tool, tab and recycle trace before closing, because closing may change them;
	// they are used only in the error report.
	ToolType pre_curAType = curAType;
	BEDocument pre_getCurTab = getCurTab();
	String pre_getCurTab__recycleTrace = pre_getCurTab != null ? pre_getCurTab.__recycleTrace : "?";
	// retry up to 3 times while the tool is still open
	try 
	{ 
		// At most three attempts, so a close that never clears curAType cannot loop forever; the
		// loop stops as soon as curAType becomes null.
		for(int i=0;i<3 && curAType!=null;i++)
			doAction(ToolAction.CloseOptionsCancel, curAType, null);
	} 
	catch(Throwable e) 
	{
		// Errors are swallowed here; only those not judged ignorable for the tab that was current
		// are sent as debug events.
		if(!F.hasIgnorableRootError(e, pre_getCurTab))
			BEA.sendDebugEvent("BEFragment.cancelCurrentAction() error", 
				"e="+ErrorDescriptor.getExceptionInfo(e)+
				", pre_curAType="+pre_curAType+", pre_getCurTab="+pre_getCurTab+
					", pre_getCurTab__recycleTrace="+pre_getCurTab__recycleTrace);
	}
}

protected String __startActionModeTrace;

///////////////////////////////
// error checks before starting actions 
public boolean fragNotInitialisedOrNoNewActionAllowed()
{
	// If the fragment is not initialised, this returns true at once, with no message.
	return !initialised || noNewActionAllowed();
}

/* checks current tab, worker and lock */
public boolean noNewActionAllowed()
{
	// The checks run in order and the first failure decides, so only one message is shown. True
	// means the new action is blocked.
	boolean action_canceled = false;
	BEDocument tab = getCurTab();
	if( tab==null ) 
	{
		msg(t(R.string.no_image_opened));
		BEA.sendDebugEvent("BEFragment.noNewActionAllowed() no current tab",
				"trace="+ErrorDescriptor.getTrace());
		action_canceled = true;
	}
	else 
	if(tab.worker==null) 
	{
		msg(t(R.string.no_image_thread));
		BEA.sendDebugEvent("BEFragment.noNewActionAllowed() no worker",
				"trace="+ErrorDescriptor.getTrace()+", __recycleTrace="+
				((BEDocument)getCurTab()).__recycleTrace);
		action_canceled = true;
	}
	else if(tab.initialized==false) 
	{ 
		msg(t(R.string.doc_not_initialized));
		BEA.sendDebugEvent("BEFragment.noNewActionAllowed() tab not initialized",
				"trace="+ErrorDescriptor.getTrace()+", __recycleTrace="+
				((BEDocument)getCurTab()).__recycleTrace);
		action_canceled = true;
	}
	else if(isInLongProgress)
	{ 
		msg(t(R.string.long_process_running));
		action_canceled = true;
	} 
	
	if(action_canceled)
		D.printCallers();
	
	
	return action_canceled;
}



public ColorPickerView activeColorPicker = null;
protected int currColor = Color.RED;

protected void close_select_options()
{
	if(hasCurTab())
		getCurTab().setTool(new MoveTool(getCurTab()));
	show_main_toolbars(); 
	select_options.setVisibility(View.GONE);
	actionModeCompat.closeActionMode();
}
// END TOOLBAR 
////////////////////////////////////////

// DATABASE 

protected SQLoh db = null;
protected Cursor row = null;

int curr_action = 0;
View undo_history = null;
View curr_action_btn = null;
protected void refresh_saved_actions()
{
	saved_actions.removeAllTabs();

	ListItem btn = new ListItem(ct, t(R.string.Undo_history));
	// Tag 0 marks the undo history entry; refresh_commands treats curr_action 0 as history.
	btn.setTag(0);
	btn.setSelected(true);
	btn.setBackgroundResource(getThemeAttr(R.attr.selectableItemBackground));
	btn.setOnClickListener(new View.OnClickListener() {
		@Override public void onClick(View v) { select_action(v); }});
	saved_actions.addTab(btn);
	undo_history = btn;		
	curr_action_btn = undo_history;
	
	row = db.query("SELECT id, name FROM actions ORDER BY name");		
	row.moveToFirst();
	// The do-while runs only when there is at least one row, so the first row is not skipped.
	if(row.getCount()>0)
	{
		do {
			int id = Integer.parseInt(row.getString(0));
			String name = row.getString(1); 
		
			btn = new ListItem(ct, name);
			btn.setTag(id);
			btn.setFocusable(true);
			btn.setBackgroundResource(getThemeAttr(R.attr.selectableItemBackground));
			btn.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) { select_action(v); }});
			saved_actions.addTab(btn);
			registerForContextMenu(btn);

		} while (row.moveToNext());
	}
	refresh_commands();
}

protected void refresh_commands()
{
	if(curr_action>0) 
		refresh_action_commands(curr_action);
	else 
		refreshHistoryCommands();
}

protected void select_action(View v)
{
	// Only buttons with Integer tags come here; command buttons carry an AbstractCommand tag
	// instead.
	int id = (Integer)v.getTag();
	curr_action = id;	
	curr_action_btn = v;
	saved_actions.selectTab(v);
	refresh_commands();
}

public void refreshHistoryCommands()
{
	actions.removeAllTabs();
	AbstractCommand[] commands = ((BEDocument)getCurTab()).layersHistory.getAllRunCommands();
	for(int i=0; i<commands.length; i++)
		addAction(commands[i], false);
}
protected void refresh_action_commands(int action_id)
{
	actions.removeAllTabs();
	
	row = db.query("SELECT * FROM "+SQLoh.Tbl.commands+" WHERE action_id="+action_id+" ORDER BY id asc");
	row.moveToFirst();
	if(row.getCount()>0)
	{
		do {
			int id = Integer.parseInt(row.getString(0));			
			String name = row.getString(2);
			String layerIds = row.getString(4);
			// Fixed 17 slots: slot i is read from column i+5, so params[0] comes from column 5,
			// after id (0), name (2) and layer ids (4).
			byte[][] params = new byte[17][];
			for(int i=0; i<Math.min(17, row.getColumnCount()); i++)
			{
				// A column that fails to read leaves its slot null, and reading goes on with the
				// next slot.
				try {
					params[i] = row.getBlob(i+5);
				}
				catch(Throwable e)
				{ 
					msg("Error reading property no. "+i+". "+e.getMessage());
					params[i] = null;
					handleProcessError(e);
				}
			}
			
			// Rows whose command cannot be rebuilt give null and are left out of the list.
			AbstractCommand command = getCommandByName(name, layerIds, params);
			if(command!=null) {
				command.id = id;
				addAction(command, true);
			}
		} while (row.moveToNext());
	}
}

protected List<Integer> readLayers(String str) {
	List<Integer> targetLayers;
	// An empty string or the literal "null" means no target layers and yields null, not an empty
	// list.
	if(Str.isEmpty(str) || str.equals("null"))
		targetLayers = null;
	else {
		targetLayers = new ArrayList<>();
		for(String id: str.split(",")) {
			try {
				targetLayers.add(Integer.parseInt(id));
			}catch(Throwable e1) {
				handleProcessError(e1);
			}
		}
	}
	return targetLayers;
}


/**
 * The name picks the command and each params slot is read by position, so the slot order must
 * match what was stored for that name. Any cast or null error yields null after a message.
 */
protected AbstractCommand getCommandByName(String name, String layerIds, byte[][] params)
{
	D.w("name="+name);
	List<Integer> targetLayers = readLayers(layerIds);
	AbstractCommand command = null;
	try {
		if(name.equals("autocrop"))
			command = new AutocropCommand(getCurTab());
		else if(name.equals("merge"))
			command = new MergeCommand(getCurTab(), 
					targetLayers
					);
		else if(name.equals("colors"))
			command = new ColorsCommand(getCurTab(), 
					(Float)unser(params[0]),
					(Float)unser(params[1]),
					(Float)unser(params[2])
					);
		else if(name.equals("crop"))
			command = new CropCommand(getCurTab(), 
					bytesToRect(params[0]),
					(Boolean)unser(params[1])
					);
		else if(name.equals("pencil")) {
			command = new DrawPathCommand(getCurTab(), 
					(ArrayList)unser(params[0])
					);
		}
		else if(name.equals("text"))
			command = new DrawTextCommand(getCurTab(),
					bytesToRect(params[0]),
					(String)unser(params[1]),
					(String)unser(params[2]),
					(Integer)unser(params[3]),
					(Float)unser(params[4]),
					(Boolean)unser(params[5]),
					(Boolean)unser(params[6]),
					(Boolean)unser(params[7]),
					(Boolean)unser(params[8]),
					(Integer)unser(params[9]),
					(Boolean)unser(params[10]),
					(Float)unser(params[11]),
					(Boolean)unser(params[12]),
					(Float)unser(params[13]),
					(Float)unser(params[14]),
					(Float)unser(params[15]),
					(Integer)unser(params[16])
					);
		else if(name.equals("fill"))
			command = new FillCommand(getCurTab(), 
					targetLayers,
					(Integer)unser(params[0]),
					(Integer)unser(params[1]),
					(Integer)unser(params[2]),
					(Float)unser(params[3]),
					(Boolean)unser(params[4])
					);
		else if(name.equals("flip"))
			command = new FlipCommand(getCurTab(),
					(Integer)unser(params[0])
					);
		else if(name.equals("layer_properties"))
			command = new LayerPropertiesCommand(getCurTab(), 
					(Integer)unser(params[0]),
					(Integer)unser(params[1]),
					(Float)unser(params[2]),
					(Integer)unser(params[3])
					);
		else if(name.equals("resize")) {
			command = new ResizeCommand(getCurTab(), 
					bytesToRect(params[0]),
					(Boolean)unser(params[1])
					);
		}
		else if(name.equals("rotate")) {
			command = new RotateCommand(getCurTab(),
					bytesToRect(params[0]),
					(Float)unser(params[1])
					);
		}
		else if(name.equals("transform")) {
			command = new TransformCommand(getCurTab(),
					(float[])unser(params[0])
					);
		}
		else if(name.equals("separate"))
			command = new SelectionSeparateCommand(getCurTab(), 
					bytesToRect(params[0]), 
					(Boolean)unser(params[1]),
					(Boolean)unser(params[2])
					);
		else if(name.equals("shape"))
			command = new ShapeCommand(getCurTab(), 
					bytesToRect(params[0]),
					(String)unser(params[1]),
					(Integer)unser(params[2]),
					(Integer)unser(params[3]),
					(Integer)unser(params[4]),
					(Boolean)unser(params[5]),
					(Integer)unser(params[6])
					);
		else if(name.equals("frame"))
			command = new FramesCommand(getCurTab(),
					(String)unser(params[0])
					);
		else if(name.equals("sticker"))
			command = new StickersCommand(getCurTab(),
					(String)unser(params[0]),
					bytesToRectF(params[1])
					);
		else { // effect 
			Object[] paramsUnserialized = new Object[params.length];
			for (int i = 0; i < params.length; i++) 
				paramsUnserialized[i] = unser(params[i]);
			command = new FiltersCommand(getCurTab(),
					paramsUnserialized
				);
		}
	}
	catch(Throwable ex1) 
	{ 
		msg("ERROR reading command "+name+": "+ex1.getMessage());
		command = null; 
		handleProcessError(ex1);
	}
	return command;
}

protected void addAction(AbstractCommand action, boolean history)
{
	try {
		ListItem btn = new ListItem(ct);
		btn.setText(action!=null ? action.name : "(invalid action)");
		btn.setTag(action);
		if(history)
			btn.setSelected(true);
		// The generic icon is used when the action is null or no drawable exists under its name.
		btn.setIcon(_themeDrwBkg(action==null || app.getDrawableId(action.name)==0 ? "ic_brush_magic_black_32dp" : action.name));
		btn.setBackgroundResource(getThemeAttr(R.attr.selectableItemBackground));
		btn.setOnClickListener(new View.OnClickListener() {
			// A click only toggles the selection state of the item.
			@Override public void onClick(View v) { v.setSelected(!v.isSelected()); }	});
		registerForContextMenu(btn); 
		// Each item is inserted at index 0, so the last added is shown first.
		actions.addTab(btn, 0);
	} 
	catch(IndexOutOfBoundsException e)
	{
		throw e;
	}
	
}
public Drawable _themeDrwBkg(String name) {
	// When the light theme setting is off, the "_light" variant of the drawable is used; otherwise
	// the base drawable is tinted with the theme's drawableTint.
	return !((BEApplication)((BEActivity)activity).app).settLightTheme ? ((BEActivity)activity).getResourceDrawable(name+"_light") :
		((BEActivity)activity).getDrawable(name, R.attr.drawableTint);
}


////////////////////////////////////////
// TOOLS

protected void showDoc(boolean tool_mode)
{
	if(hasCurTab()) 
	{
		getCurTab().setVisibility(View.VISIBLE);
		getCurTab().invalidateSurfaceView();
		if(tool_mode)
			getCurTab().refreshFast();
	}
}

protected View getToolbarView(ToolType type) { 
	// Pencil and Eraser share one panel, and so do FillArea and EraseArea. Any type not listed
	// gives null.
	return type == ToolType.Browser ? browser_options : 
		type == ToolType.Zoom ? zoom_options : 
			type == ToolType.Effects ? effects_options : 
				type == ToolType.Crop ? crop_options : 
					type == ToolType.Pencil || type == ToolType.Eraser ? pencil_options : 
							type == ToolType.Shapes ? shape_options : 
								type == ToolType.LayerProperties ? move_options : 
									type == ToolType.Align ? align_options : 
										type == ToolType.Select ? select_options : 
											type == ToolType.Actions ? actions_options : 
												type == ToolType.FillArea || type == ToolType.EraseArea ? fill_options : 
														isTransformToolType(type) ? transform_options :
														type == ToolType.Text ? text_options : 
																type == ToolType.Frames ? frames_options : 
																	type == ToolType.Stickers ? stickers_options :
																		null;
}
public int selected_filter_id = -1;
public int selected_filter_preset_id = -1;
public int chosen_details_filter_id = -1;
/******* TOOLBAR options: more / less **********/
boolean show_more_crop = false;
boolean show_more_resize = false;
boolean show_more_pencil = false;
boolean show_more_text = true;

/**
 * Always true, so more options are shown for every tool.
 */
protected boolean getMoreOptionsVisibility(ToolType type) { return true;
	}

protected void setMoreOptionsVisibility(ToolType type, boolean on) {
		if(type==ToolType.Crop) 
			show_more_crop = on;	
		if(type==ToolType.Resize) 
			show_more_resize = on;
		if(type==ToolType.Pencil || type==ToolType.Eraser)
			show_more_pencil = on;
		if(type==ToolType.Text)
			show_more_text = on;
		updateMoreOptionsVisibility(type);
		
	}


protected MenuItem mnu_show_more;

protected void updateMoreOptionsVisibility(ToolType type) {
		
		final boolean on = true;
			
		if(mnu_show_more!=null) {
			mnu_show_more.setChecked(on);
			mnu_show_more.setIcon(themeToggle(R.drawable.ic_tune_black_24dp, R.drawable.ic_tune_off_black_24dp, on));
		}
			
		if(noNewActionAllowed())
			return;
	}
protected void toggleFooterOptions(ToolType type) { toggleFooterOptions(type, true); }
boolean isFillAreaTool(ToolType type){
	return type == ToolType.FillArea || type == ToolType.EraseArea; 
}
boolean isPencilTool(ToolType type){
	return type == ToolType.Pencil || type == ToolType.Eraser;
}
protected void toggleFooterOptions(ToolType type, boolean manual_settings_update) {
	
	boolean footer_visible = getMoreOptionsVisibility(type); 
	// These tools get their panel rebuilt before its visibility is updated.
	if( type==ToolType.Text || type==ToolType.Shapes || isTransformToolType(type) || isSelectionToolType(type) || isFillAreaTool(type) || isPencilTool(type) || type==ToolType.Align || type==ToolType.Zoom || type==ToolType.LayerProperties)
	{
		footer_visible = true;
		_buildToolPanel(type, manual_settings_update);
	} 
	
	if(footer_visible)
		updateMoreOptionsVisibility(type);

	if(type==ToolType.Effects) {
		// prevAType becomes Effects only when the effects action mode is to be reopened.
		if(reopenEffectsActionMode()) {
			prevAType = ToolType.Effects;
			D.w("prevAType="+prevAType);
		}
	}

	toggleLayers(false);

	updateActionBar();
	getToolbarView(type).setVisibility(footer_visible ? View.VISIBLE : View.GONE);
	no_tool_options.setVisibility(!footer_visible ? View.VISIBLE : View.GONE);
}
protected boolean reopenEffectsActionMode() {
	D.w("selected_filter_preset_id="+selected_filter_preset_id);
	// -1 means nothing chosen. With the effects bar always shown, only a chosen details filter
	// reopens it. Otherwise a selected filter together with a selected preset is enough as well.
	return isEffectsBarAlwaysVisible() ? 
			chosen_details_filter_id != -1 :
				chosen_details_filter_id != -1 || (selected_filter_id != -1 && selected_filter_preset_id != -1);
}
// END TOOLS
////////////////////////////////////////

protected BEDocument addDoc(String name, String path, boolean select)
{
	// Adding a document closes any open tool first. A tool still open with no tabs, other than
	// Browser, is logged first.
	if(curAType!=null)
	{
		if(tabs.size() == 0 && curAType!=ToolType.Browser)
			BEA.sendDebugEvent("unclosed tool", "addDoc("+name+", "+path+", "+select+
					"), info="+ErrorDescriptor.getStandardInfo()+", tabs.size()="+
					tabs.size()+", curAType="+curAType+", __startActionModeTrace="+__startActionModeTrace);
		cancelCurrentAction();
	}
	final BEDocument newDoc = new BEDocument(ct, path, this);
	D.w();
	newDoc.rebuildViews(editor_body, true);
	// A document opened from a non-empty path starts as saved.
	if(path!=null && path.length()>0)
		newDoc.saved = true;
	
	if(!select) 
		newDoc.setVisibility(View.GONE);
	
		// The id is the tab count before adding, so with two tabs open the new document gets id 2.
		newDoc.id = tabs.size();
		newDoc.name = name;
		
		tabs.add(newDoc);
		
		addActionbarTab(newDoc);
		updateActionBar();
		
		// The events are set only after the tab is registered.
		newDoc.worker.setEvents(new BEViewEvents(null) {
			@Override public void onZoom(float zoom) {   }

			@Override
			public void onColorChange(int newColor) {
				// An active color picker takes the picked color before the pencil does, and it is
				// switched off after one pick.
				if(activeColorPicker != null) 
				{
					activeColorPicker.setColor(newColor);
					activeColorPicker.setPickerActive(false);
				} 
				else if(toolPencil != null) 
				{ 
					currColor = newColor;
					toolPencil.setColor(currColor);
					// Transparent is named in words. Other colors are shown in ARGB hex, so
					// Color.RED shows as "#FFFF0000".
					if(currColor==Color.TRANSPARENT)
						msg(t(R.string.Color_changed_to)+" "+t(R.string.transparent));
					else
						msg(t(R.string.Color_changed_to)+" #"+Integer.toHexString(currColor).toUpperCase(Locale.US));
				} 
			}

			@Override
			public void onDeleteLayer(BELayer layer) {
				if(layersView!=null && layer!=null && layer.listItem!=null)
					layersView.removeTab(layer.listItem);
			}
		});
		if(select)
			selectDocument(newDoc);
		// The options menu is rebuilt only once the activity has a menu.
		if(((BEActivity)activity).menu!=null)
		{
			optionsMenu.clear();
			inflateMenu();
		}
		return newDoc;
}
}
