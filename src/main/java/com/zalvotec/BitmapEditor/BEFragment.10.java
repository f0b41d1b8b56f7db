package com.zalvotec.BitmapEditor;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.ContentBaseActivity;
import com.solvelin.appsupport.activity.TabbedBaseContentFragment;
import com.solvelin.appsupport.components.ListItem;
import com.solvelin.appsupport.components.TabsView;
import com.solvelin.appsupport.components.actionbar.ActionModeListener;
import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.BitmapEditor.dialogs.DialogCollageFragment;
import com.zalvotec.BitmapEditor.tool.MoveTool;
import com.zalvotec.BitmapEditor.tool.select.TextTool;
import com.zalvotec.BitmapEditor.utils.BEA;
import com.zalvotec.BitmapEditor.utils.BEAction;
import com.zalvotec.BitmapEditor.widgets.LayersDrawerLayout;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;
import java.io.File;
import java.util.List;

public abstract class BEFragment extends
	TabbedBaseContentFragment<BEDocument, BEApplication, BEActivity<BEFragment, BEDrawerFragment<ContentBaseActivity<?, ?, ?, ?>>, BEState>> implements
	SeekBar.OnSeekBarChangeListener
{
	public static int DEFAULT_NEW_BACKGROUND_COLOR = 0xfff3e4ce;

	public static enum ToolAction
	{
		OpenOptions, CloseOptionsOk, CloseOptionsCancel, ResetOptions
	};
	public static enum ToolType
	{
		LayerProperties, Align, Zoom, Flip, Effects, Frames, Stickers, Crop, Pencil, Eraser, FillArea, EraseArea, Shapes, Text, Select, Actions, Browser, Transform, Rotate, Resize
	}
	public static enum MenuType {MainMenu, LayerMenu, OptionsMenu}


	public View no_tool_options, shape_options, text_options, actions_options;
	protected View new_options, zoom_options, crop_options, pencil_options, select_options,
		fill_options, move_options, align_options, transform_options, frames_options, stickers_options, browser_options, effects_options;

	BEWorker.SaveFormat browseSaveFormat;
	int browseSaveFormatQuality;
	Runnable1<Boolean> onSaveAsPictureRequestListener;
	public boolean autorun_set_wallpaper = false;


	/*
	 * Layers & Layer Thumbs
	 */

	protected LayersDrawerLayout editor_layout;
	protected ViewGroup editor_body;
	protected LinearLayout editor_body_drawer;
	public TabsView<ListItem> layersView;

	protected LinearLayout layersContainer;

	protected ActionModeListener layersAM;

	protected DialogCollageFragment collageDialog;


	protected void hideAllOptions()
	{
		View bottomView = getBottomBar();
		// hiding the options must not change the bottom bar
		int bottomViewVisibility = bottomView.getVisibility();
		new_options.setVisibility(View.GONE);
		zoom_options.setVisibility(View.GONE);
		crop_options.setVisibility(View.GONE);
		pencil_options.setVisibility(View.GONE);
		shape_options.setVisibility(View.GONE);
		move_options.setVisibility(View.GONE);
		align_options.setVisibility(View.GONE);
		select_options.setVisibility(View.GONE);
		actions_options.setVisibility(View.GONE);
		fill_options.setVisibility(View.GONE);
		transform_options.setVisibility(View.GONE);
		text_options.setVisibility(View.GONE);
		frames_options.setVisibility(View.GONE);
		stickers_options.setVisibility(View.GONE);
		browser_options.setVisibility(View.GONE);
		effects_options.setVisibility(View.GONE);
		no_tool_options.setVisibility(View.GONE);
		bottomView.setVisibility(bottomViewVisibility);
		if(initialised)
			((BEDrawerFragment) ((BEActivity) activity).fragDrawer).closeDrawer();
	}

	public void hideAll()
	{
		hideAllOptions();
		for(BEDocument document : tabs)
			document.setVisibility(View.GONE);
		toggleLayers(false);
	}


	@Override
	protected void updateActionBar()
	{
		toggleActionbarTabs(tabs.size() > 0 && (actionModeCompat.getActionModeListener() == null || actionModeCompat.getActionModeListener() == layersAM));
	}
	protected void toggleActionbarTabs(boolean on)
	{
		if(on && tabs.size() > 1)
		{
			_ignoreActionbarTabEvents = true;
			_ignoreActionbarTabEvents = false;

			updateActionbarSelectedTab();
		}
		
		tabsAdapter.notifyDataSetChanged();
	}


	protected void addActionbarTab(BEDocument doc)
	{
		tabsAdapter.notifyDataSetChanged();
	}
	protected void removeActionbarTab(BEDocument doc)
	{
		tabsAdapter.notifyDataSetChanged();
	}

	protected boolean _ignoreActionbarTabEvents = false;
	protected void updateActionbarSelectedTab()
	{
		if(tabsAdapter != null)
			tabsAdapter.notifyDataSetChanged();
	}

	protected MenuItem mnuShowLayers = null;

	LinearLayout mLayersShadow;

	protected boolean layersVisible = false;
	
	protected Boolean userManualLayersShow = null;
	protected void initLayersView()
	{
		// Layers 
		layersContainer.setVisibility(View.GONE);

		
		TypedValue outValue = new TypedValue();  
	    int layersBackgroundColor = 0xffffffff;
	    if(((BEActivity)activity).getTheme().resolveAttribute(R.attr.layersBackgroundColor, outValue, true))
	    	layersBackgroundColor = outValue.data;
	    
		layersView = new TabsView<ListItem>(activity, null, false, false, true);
		layersView.setBackgroundColor(layersBackgroundColor);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(getLayerThumbSize().width, RelativeLayout.LayoutParams.MATCH_PARENT);
		editor_body_drawer.addView(layersView, lp);
		
		final LayersDrawerLayout ld = editor_layout;
		ld.setDrawerShadow(R.drawable.layers_shadow, 5);
		ld.setDrawerListener(new LayersDrawerLayout.DrawerListener() {
			
			public void onDrawerStateChanged(int newState)
			{
			}
			
			public void onDrawerSlide(View drawerView, float slideOffset)
			{
			}
			
			public void onDrawerOpened(View drawerView)
			{
				toggleLayers(true);
				userManualLayersShow = true;
			}
			
			public void onDrawerClosed(View drawerView)
			{
				toggleLayers(false);
			}
		});

		toggleLayers(layersVisible);
	}


    public Size getLayerThumbSize()
    {
        return new Size(AH.pxFromDp(activity, 68f), AH.pxFromDp(activity, 68f));
    }


	protected void showLayersBarsIfNecesary()
	{
		if(!layersVisible)
		if(userManualLayersShow != null) 
			toggleLayers(userManualLayersShow);
		else if(hasCurTab() && getCurTab().getLayers().size() > 1)
			toggleLayers(true);
	}
	@Override
	public void addNewDocument()
	{
		super.addNewDocument();
	}
	@Override
	public String getNewTabName()
	{
		return super.getNewTabName();
	}

	protected void toggleLayers(boolean visible)
	{
		if(mLayersShadow != null)
			mLayersShadow.setVisibility(visible ? View.VISIBLE : View.GONE);
		layersVisible = visible;
		layersView.setVisibility(layersVisible ? View.VISIBLE : View.GONE);
		if(mnuShowLayers != null)
			mnuShowLayers.setChecked(layersVisible);
		_updateAdLayout();
		layersView.setVisibility(View.VISIBLE);
		final LayersDrawerLayout ld = editor_layout;
		if(visible)
			ld.openDrawer(5);
		else
			ld.closeDrawer(5);
		// keep the editor body clear of the open layers drawer
		int width = editor_body_drawer.getWidth();
		editor_body.setPadding(0, 0, visible ? width : 0, 0);
		_updateLayersLock();
	}

	protected void toggleLayerSelect(BELayer layer)
	{
		if(noNewActionAllowed())
			return;
		boolean selected = !layer.isSelected();
		getCurTab().selectLayer(selected ? layer : null);
		if(selected)
			layersView.selectTab(layer.listItem);
	}

	public void recreateLayerThumbsList()
	{
		if(hasCurTab() && !getCurTab().recycled)
		{
			layersView.removeAllTabs();
			for(BELayer layer : getCurTab().getLayers())
				appendLayerThumb(layer);
		}
	}

	public void appendLayerThumb(BELayer layer)
	{
		if(!layer.isDeleted())
		{
			ListItem item = layer.getThumbItem();
			item.setStyle(ListItem.Style.Hover);
			// newest layer goes on top of the list
			layersView.addTab(item, 0);
		}
	}


	
	protected void onBuildSurfaceView(BESurfaceView surfaceView)
	{
		
	}

	public void trimMemory(BEDocument.MemoryTrimLevel level)
	{
		for(BEDocument doc : tabs)
		{
			if(doc != getCurTab() || level.compareTo(BEDocument.MemoryTrimLevel.High) >= 0)
				doc.trimMemory(level);
		}
	}

	public void onNewIntent(Intent intent)
	{
		_processIntent(intent);
	}

	Intent getIntent()
	{
		return activity != null ? ((BEActivity) activity).getIntent() : null;
	}
	

	protected boolean _processActivityResult(int requestCode, int resultCode, final android.content.Intent data)
	{
		if(requestCode == 257 || requestCode == 258)
		{
			if(resultCode == Activity.RESULT_OK)
				_processIntent(data, requestCode);
			return true;
		}
		if(requestCode == 1000)
		{
			String oldTheme = ((BEApplication) app).settTheme; 
			_loadSettings();
			if(!oldTheme.equals(((BEApplication) app).settTheme))
			{
				safelyThemeRestartApp(new Runnable() {
					@Override
					public void run() {
						restartActivity();
					}
				});
				return true;
			}
			applySettings();
		}
		if(requestCode == 1 && resultCode == Activity.RESULT_OK)
		{
			final Uri uri = data.getData();

			if(uri != null)
			{
				((BEActivity) activity).runWithPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE}, new BaseActivity.OnPermissionsGrantedListener() {
					@Override
					public void onPermissionsGranted(boolean granted, int[] grantResults) {
						if(granted)
						{
							String result = AH.getPath(activity, uri);
							if(result != null)
								importImage(result, true);
						}
						else
							AH.msg(activity, "Permission denied to open image");
					}
				});
			}
		}
		if(requestCode == 2)
		{
			if(resultCode == Activity.RESULT_OK)
			{
				String filepath = AH.getPath(activity, data.getData());
				if(filepath != null && hasCurTab() && getCurTab().worker != null)
				{
					getCurTab().filepath = filepath;
					getCurTab().canOverwrite = true; 
					save(browseSaveFormat, browseSaveFormatQuality, false, onSaveAsPictureRequestListener);
					browseSaveFormat = null;
					browseSaveFormatQuality = 0;
				}
				return true;
			}
			if(onSaveAsPictureRequestListener != null)
				onSaveAsPictureRequestListener.run(false);
		}
		if(requestCode == 3 && resultCode == Activity.RESULT_OK)
		{
			((BEActivity) activity).runWithPermissions(new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE }, new BaseActivity.OnPermissionsGrantedListener() {
				@Override
				public void onPermissionsGranted(boolean granted, int[] grantResults) {
					if(granted)
					{
						String filepath = AH.getPath(activity, data.getData());
						if(filepath != null)
							importImage(filepath, false);
					}
					else
						AH.msg(activity, "Permission denied to open image");
				}
			});
		}
		// create new from camera
		if(requestCode == 4)
		{
			if(resultCode != Activity.RESULT_OK)
			{
				show_main_toolbars();
				return true;
			}
			
			try
			{
				BEDocument newTab = addDoc(t(R.string.Untitled), null, true);
				selectDocument(newTab);
	            updateTitle();
	            getCurTab().setTool(new MoveTool(getCurTab()));

                getCurTab().addLayerFromFile(BESettings.STORAGE_VM_PATH + "/" + BEActivity.STORAGE_VM_CAMERA_FILENAME, true, false, null, null);
                return true;
			}
			catch(Throwable e)
			{
				handleProcessError(e);
			}
		}
		// import image from camera
		if(requestCode == 83 && resultCode == Activity.RESULT_OK)
		{
			if(hasCurTab())
                try
                {
                    getCurTab().addLayerFromFile(BESettings.STORAGE_VM_PATH + "/" + BEActivity.STORAGE_VM_CAMERA_FILENAME, false, false, null, null);
                }
                catch(Throwable e) {
                    handleProcessError(e);
                }
			else
			{
				dialog("There is no opened image to import the taken picture over.\n\nThis can happen if you have run out of memory.", "Import Error");
				BEA.sendDebugEvent("BEFragment._processActivityResult() take-picture import with null current-tab", "");
			}
			return true;
		}
		// Add font
		else if(requestCode == 96 && resultCode == Activity.RESULT_OK)
		{
			D.e("getCurTab().currentTool=" + (getCurTab() != null ? getCurTab().currentTool : "?"));
			 if(hasCurTab() && getCurTab().currentTool instanceof TextTool)
				 addFontFromFile(AH.getPath(activity, data.getData()));
			 else
			{
				 dialog("There is no opened image with text tool to import the font into.\n\nThis can happen if you have run out of memory.", "Import Error");
				 BEA.sendDebugEvent("BEFragment._processActivityResult() text-tool font import with null current-tab", "getCurTab().currentTool=" + (getCurTab() != null ? getCurTab().currentTool : "?"));
			}
			return true;
		}
        else if((requestCode == 5 || requestCode == 6) && resultCode == Activity.RESULT_OK)
        {
            _processIntent(data, requestCode);
            return true;
        }
        // collage creator
        else if(requestCode == 7 && resultCode == Activity.RESULT_OK)
        {
            if(collageDialog != null)
                collageDialog.onFolderSelected(AH.getPath(activity, data.getData()));
            return true;
        }
        else if(requestCode == 8 && resultCode == Activity.RESULT_OK)
        {
            if(collageDialog != null)
                collageDialog.onDstSelected(AH.getPath(activity, data.getData()));
            return true;
        }
		else
		{
			if(autorun_set_wallpaper && resultCode != Activity.RESULT_OK && requestCode != 4)
    			autorun_set_wallpaper = false;
			return false;
		}
	}

	Runnable startAction;
	protected void _processIntent(Intent intent)
	{
        if(intent == null)
            return;
        if("com.zalvotec.PhotoEditor.action.NEW".equals(intent.getAction()))
        {
            Runnable startAction = null;
            if(intent.hasExtra("TOOL"))
            {
                final ToolType toolType = ToolType.valueOf(intent.getStringExtra("TOOL"));
                startAction = new Runnable() {
                    @Override
                    public void run() {
                        doAction(ToolAction.OpenOptions, toolType, null);
                    }
                };
            }
            else if("stickers_collections".equals(intent.getStringExtra("START_ACTION_CUSTOM")))
            {
                startAction = new Runnable() {
                    @Override
                    public void run() {
                        openStickerCollections();
                    }
                };
            }
            DisplayMetrics dm = AH.getDefaultDisplayMetrics(activity);
            int w = intent.getIntExtra("WIDTH", dm.widthPixels);
            int h = intent.getIntExtra("HEIGHT", dm.heightPixels);
            int backgroundColor = intent.getIntExtra("BACKGROUND_COLOR", DEFAULT_NEW_BACKGROUND_COLOR);

            if("just_draw".equals(intent.getStringExtra("START_ACTION_CUSTOM")))
            {
                createNewJustDraw(w, h, backgroundColor);
            }
            else
            createNew(w, h, backgroundColor, startAction);

            return;
        }
        else if("com.zalvotec.PhotoEditor.action.PASS_ACTIVITY_RESULT".equals(intent.getAction()))
        {
            _processActivityResult(intent.getIntExtra("requestCode", 0), intent.getIntExtra("resultCode", 0), (android.content.Intent)intent.getParcelableExtra("intent"));
            return;
        }
        else if("com.zalvotec.PhotoEditor.action.COLLAGE_DIALOG".equals(intent.getAction()))
        {
            collageDialog = new DialogCollageFragment();
            collageDialog.show(((BEActivity)activity).getSupportFragmentManager(), null);
            return;
        }
        _processIntent(intent, null);
    }
    protected void _processIntent(Intent intent, Integer requestCode)
	{
		if(intent != null)
		{
			try
			{
				boolean foundAnyExistingFilepath = false;
				if(android.content.Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction()))
				{
                    List<Uri> arr = intent.getParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM);
	        		if(arr != null)
	        		{
	        	    for(Uri uri : arr)
	        	    {
	        	    	String filepath = AH.getPath(activity, uri);
	    				if(Str.isEmpty(filepath))
	    					continue;
	    				if(foundAnyExistingFilepath || new File(filepath).exists())
	    					foundAnyExistingFilepath = true;
	        	    	_openImage(intent, filepath, requestCode);
	        		}
	        		
	    			if(!foundAnyExistingFilepath)
	    			{
	    				msg("No image to open.");
	    				D.e("ERROR no filepath");
	    			}
	        		}
				}
				else if(!android.content.Intent.ACTION_MAIN.equals(intent.getAction()))
				{
					String filepath = null;
	        		if(android.content.Intent.ACTION_SEND.equals(intent.getAction()))
	        		{
	        			Uri uri = (Uri)intent.getExtras().get(Intent.EXTRA_STREAM);
	        			if(uri != null)
	        				filepath = AH.getPath(activity, uri);
	        		}
	        		else if(intent.getData() != null)
	        			filepath = AH.getPath(activity, intent.getData());
					if(!Str.isEmpty(filepath))
					{
						new File(filepath).exists();
						_openImage(intent, filepath, requestCode);
					}
					else
					{
						msg("No image to open.");
						D.e("ERROR no filepath=" + filepath);
					}
				}
			}
			catch (Throwable e) 
			{
				e.printStackTrace();
				msg("Error reading image: " + e.getMessage());
			}
		}
	}
	protected void _openImage(Intent data, String filepath, Integer requestCode)
	{
		String action = data.getAction();
		boolean importableIntent = _isImportableIntent(data, requestCode);
		BEDocument openDoc = isFileOpened(filepath);
		if(importableIntent || openDoc == null)
		{
			
			show_main_toolbars();
			
			boolean newImage = !(importableIntent && hasCurTab());
	    	boolean stretchToCanvas = "imageeditor.intent.action.GET_FRAME".equals(action) || "imageeditor.intent.action.EDIT_WITH_FRAME".equals(action);
	    	String title = importableIntent ? t(R.string.Untitled) : null;

			importImage(filepath, newImage, stretchToCanvas, title, new BEAction()
			{
				@Override
				public void run()
				{
					D.w("newImage=" + newImage + ", action=" + action);
					D.printCallers();

					if(!newImage && "imageeditor.intent.action.GET_BITMAP".equals(action))
					{
		                D.w("opening transform tool now");
		                getCurTab().runOnMainThread(new Runnable() {
							@Override
							public void run() {
								getCurTab().onEndLongProgress();
			                    doAction(ToolAction.OpenOptions, ToolType.Transform, MenuType.LayerMenu);
							}
						});
					}
				}
			});

			
		}
		else if(openDoc != null)
		{
			if(openDoc != null)
				selectDocument(openDoc);
		}
	}
	protected boolean _isImportableIntent(Intent data, Integer requestCode)
	{
		boolean importOverDoc = requestCode != null && requestCode == 257;
		return importOverDoc ||
		"imageeditor.intent.action.GET_BITMAP".equals(data.getAction()) ||
		"imageeditor.intent.action.GET_FRAME".equals(data.getAction()) ||
		"imageeditor.intent.action.EDIT_WITH_STICKER".equals(data.getAction()) ||
		"imageeditor.intent.action.EDIT_WITH_FRAME".equals(data.getAction());

	}
	protected void takePic(boolean newProject)
	{
		try
		{
			showImageCaptureActivity(activity, newProject);
		}
		catch(ActivityNotFoundException e)
		{
			msg(t(R.string.no_camera_app));
    	}
    	catch (Throwable e)
    	{
    		handleProcessError(e);
    	};
	}
	public void restartActivity()
	{exiting = true;
		AH.restartActivity(activity);
	}

	protected MenuItem listenUndo(MenuItem item)
	{
		return listenMainMenuItem(item, "Undo", new Runnable() {
			@Override
			public void run() {
				getCurTab().undo(1);
			}
		});
	}
	protected MenuItem listenRedo(MenuItem item)
	{
		return listenMainMenuItem(item, "Redo", new Runnable() {
			@Override
			public void run() {
				getCurTab().redo();
			}
		});
	}
}
