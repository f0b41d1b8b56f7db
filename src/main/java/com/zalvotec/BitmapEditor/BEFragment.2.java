package com.zalvotec.BitmapEditor;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Bundle;
import androidx.fragment.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;
import com.solvelin.appsupport.activity.ContentBaseActivity;
import com.solvelin.appsupport.activity.TabbedBaseContentFragment;
import com.solvelin.appsupport.components.ListItem;
import com.solvelin.appsupport.components.TabsView;
import com.solvelin.appsupport.components.actionbar.ActionModeCompat;
import com.solvelin.appsupport.components.actionbar.ActionModeListener;
import com.zalvotec.BitmapEditor.dialogs.DialogFeedbackFragment;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.DH;
import com.solvelin.appsupport.payment.InAppBillingHelper;
import com.solvelin.appsupport.runnables.Runnable3;
import com.zalvotec.BitmapEditor.utils.PersistentAlphaAnimation;
import com.zalvotec.BitmapEditor.widgets.CategoryFSPagerAdapter;
import com.zalvotec.appchooser.AppsService;
import com.zalvotec.components.bebrowser.BeBrowser;
import com.zalvotec.debug.D;

public abstract class BEFragment extends TabbedBaseContentFragment<BEDocument, BEApplication,
        BEActivity<BEFragment, BEDrawerFragment<ContentBaseActivity<?, ?, ?, ?>>, BEState>>
        implements SeekBar.OnSeekBarChangeListener {
    /**
     * Default background color for new images.
     */
    public static int DEFAULT_NEW_BACKGROUND_COLOR = 0xFFF3E4CE;

    /**
     * Editor tools.
     */
    public enum ToolType {
        LayerProperties,
        Align, Zoom, Flip, Effects, Frames,Stickers, Crop,Pencil,Eraser,FillArea,EraseArea,Shapes,Text,Select,Actions,Browser,Transform,Rotate,Resize,
    }

    public enum ToolAction {
        OpenOptions, CloseOptionsOk, CloseOptionsCancel,  ResetOptions
    }

    protected ActionModeListener layersAM;
    protected ActionModeListener optionsAM;

    /**
     * LOCAL VARS
     */
    public boolean fontsInitialised = false;
    public boolean autorun_set_wallpaper = false;

    /**
     * A value of -1 means that nothing is selected.
     */
    public int selected_filter_id = -1, selected_filter_preset_id = -1;
    public int chosen_details_filter_id = -1;

    // Settings
    public boolean settLightTheme = true;
    public boolean settDarkActionBarTheme = true;
    public ToolType curAType = null;

    protected boolean filters_initilised = false;
    protected int selected_filter_cat = 0;

    protected boolean frames_initilised = false;
    protected boolean stickers_initilised = false;

    protected SQLoh db = null;
    // android UI stuff
    protected Toast  lastMsg;
    protected RelativeLayout  mainLayout;
    public TabsView<ListItem> layersView;
    protected LinearLayout  effects_presets_container;

    // Faders for the status display
    protected PersistentAlphaAnimation statusFader, statusProgressFader, statusTextFader;
    protected ProgressManager progressManager;
    Thread.UncaughtExceptionHandler mDefaultHandler;
    protected AppsService appsService;

    /**
     * Activity result kept until initialisation has finished.
     */
    protected ActivityResultData postponedActivityResultData  = null;

    protected ViewGroup editor_body;
    protected TabsView<?> actions, saved_actions, effects_list_cat, effects_presets_list;
    protected boolean layersVisible = false;
    boolean
        browser_newProject = true;
    String browser_lastUrl = null;
    CategoryFSPagerAdapter categoryFSPagerAdapter;
    protected LinearLayout  browser;
    protected BeBrowser beBrowser;
    boolean firstActionBarAutoSelect = true;

    @Override
    public void onDrawerItemSelected(final int res_id) {
        if(res_id == R.id.action_drawer_browser) {
            // Launch the search activity
            final Intent i = new Intent(activity, getSearchActivityClass());
            // Configure behaviour
            i.setAction("com.zalvotec.PhotoEditor.action.SEARCH");
            // Start Search activity
            ((BEActivity<?, ?, ?>) activity).startActivityForResult(i, 258);
        }
        else if (res_id == R.id.action_drawer_open) {
            // showImageOpenActivityChooser throws ActivityNotFoundException when no installed app
            // can handle the request.
            try {
                showImageOpenActivityChooser(activity);
            } catch (final ActivityNotFoundException e) { // no app can handle the intent
                dialog("No apps found to open image, please install some image apps first.",
                        "No open apps found");
            }
        }
        else if (res_id == R.id.action_drawer_just_draw) {
            final DisplayMetrics displaymetrics = AH.getDefaultDisplayMetrics(activity);
            createNewJustDraw(displaymetrics.widthPixels, displaymetrics.heightPixels, DEFAULT_NEW_BACKGROUND_COLOR);
        }
        else if (res_id == R.id.action_drawer_new) {
            showNewImageDialog(activity, new Runnable3<Integer, Integer, Integer>() {
                @Override
                public void run(Integer width, Integer height, Integer backgroundColor) {
                    createNew(width, height, backgroundColor, null);
                }
            });
        }
        else if (res_id == R.id.action_drawer_camera) {
            try {
                // A missing camera app shows a toast. Any other failure goes to the general error
                // handler.
                showImageCaptureActivity(activity, true);
            } catch (final ActivityNotFoundException e) {
                ((BEActivity<?, ?, ?>) activity).toast(R.string.no_camera_app);
            } catch (final Throwable e) {
                handleProcessError(e);
            }
        }
        else if (res_id == R.id.action_drawer_stickers) {
            // Any open tool options are cancelled before the stickers options open, so only one
            // tool panel is active.
            doAction(ToolAction.CloseOptionsCancel, curAType, null);
            doAction(ToolAction.OpenOptions, ToolType.Stickers, null);
        }
        else if (res_id == R.id.action_drawer_stickers_collections) {
            // Open tool options are cancelled before the sticker collections open.
            doAction(ToolAction.CloseOptionsCancel, curAType, null);
            openStickerCollections();
        }
        else if (res_id == R.id.action_drawer_frames) {
            // Open tool options are cancelled before the frames options open.
            doAction(ToolAction.CloseOptionsCancel, curAType, null);
            doAction(ToolAction.OpenOptions, ToolType.Frames, null);
        }
        else if (res_id == R.id.action_drawer_wallpaper) {
            if (hasCurTab()) getCurTab().setAsWallpaper();
        }
        else if (res_id == R.id.action_drawer_open) {
            try {
                showImageOpenActivityChooser(activity);
            } catch (final ActivityNotFoundException e) { // no app can handle the intent
                dialog("No apps found to open image, please install some image apps first.",
                        "No open apps found");
            }
        }
        else if (res_id == R.id.action_drawer_wallpaper) {
            autorun_set_wallpaper = true;
            showImageOpenActivityChooser(activity);
        }
        else if (res_id == R.id.action_drawer_camera) {
            takePic(true);
        }
        else if (res_id == R.id.action_drawer_just_draw) {
            reset("new");
            createNewJustDraw();
        }
        else if (res_id == R.id.action_drawer_new) {
            reset("new");
            showNewImageDialog(activity, new Runnable3<Integer, Integer, Integer>() {
                @Override
                public void run(Integer width, Integer height, Integer backgroundColor) {
                    createNew(width, height, backgroundColor, null);
                }
            });
        }
        else if (res_id == R.id.action_drawer_browser) {
            doAction(ToolAction.OpenOptions, ToolType.Browser, null, new Object[] {true, null});
        }
        else if (res_id == R.id.action_drawer_donate) {
            try {
                F.launchUrl(activity, "http://appmaker.example/product_info.php?products_id=29");
            } catch (final Throwable e) {
                Toast.makeText(ct, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        else if (res_id == R.id.action_drawer_no_ads) {
            _updateAdLayout();
            ((BEDrawerFragment<?>)((BEActivity<?, ?, ?>) activity).fragDrawer)._toggleNoAdsButton(!InAppBillingHelper.knownPurchasedNoAds());
        }
        else if (res_id == R.id.actionSettings) {
            ((BEActivity<?, ?, ?>) activity).openSettings();
        }
        else if (res_id == R.id.more_apps)
            ((BEActivity<?, ?, ?>)activity).openMoreApps();
        else if(res_id == R.id.rating_stars_container)
            DialogFeedbackFragment.show(activity);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _loadSettings();
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The handler in place before this one is saved first so that every uncaught exception
        // still reaches it after being reported here. onDestroy puts the saved handler back.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(final Thread thread, final Throwable ex) {
                try {
                    // A failure while reporting is only printed, so the saved handler is still
                    // called and the process ends as it would have without this hook.
                    handleProcessError(ex, "UNCAUGHT");
                } catch (final Throwable e) {
                    e.printStackTrace();
                }
                // call original handler on the system
                if (mDefaultHandler != null)
                    mDefaultHandler.uncaughtException(thread, ex);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        final RatingBar stars = (RatingBar)findViewById(R.id.rating_stars);
        // The layout may not contain the rating bar. When the setting is absent, the rating shows
        // 0.
        if(stars != null)
            stars.setRating(AH.getSettings(activity).getInt("store_user_rating", 0));
    }

    @Override public int getFragmentLayoutId() {return R.layout.main_frag;}

    @Override public void onAttach(final Activity activity) {
        super.onAttach(activity);
        settLightTheme = ((BEApplication)app).settLightTheme;
        settDarkActionBarTheme = ((BEApplication)app).settDarkActionBarTheme;
        progressManager = new ProgressManager(activity);
        // Documents keep a reference to the activity. After recreation they are pointed at the
        // newly attached one.
        for (final BEDocument doc : tabs)
            doc.activity = (BEActivity)activity;
    }
    @Override  public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mainLayout = (RelativeLayout)findViewById(R.id.mainLayout);
        mainLayout.invalidate();
    }
    @Override public void onInitFinished() {
        super.onInitFinished();
        // A result that arrived before initialisation finished is handled here instead of the
        // launch intent. Only one of the two is processed. The field is cleared so the same result
        // is never handled twice.
        if(postponedActivityResultData != null) {
            _processActivityResult(postponedActivityResultData.requestCode, postponedActivityResultData.resultCode,
                postponedActivityResultData.data);
            postponedActivityResultData = null;
        } else
            _processIntent(getIntent());
        updateActionBar();
        // The chosen filter is reapplied only when no tool is open or the Effects tool is open.
        if(hasCurTab() && (curAType == null || curAType == ToolType.Effects))
            setChosenFilter(chosen_details_filter_id);
    }
    @Override public void onViewStateRestored(final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        mainLayout = (RelativeLayout)findViewById(R.id.mainLayout);
    }
    protected void _initFabDone() {}
    @Override public void onStart() {
        super.onStart();

        if(hasCurTab()) getCurTab().refreshFast();
    }
    @Override public void onStop() {
        super.onStop();
    }
    @Override  public void onDestroy() {
        // This flag is set before any teardown starts.
        exiting = true;
        try {
            if (beBrowser != null)
                beBrowser.recycle();
            final int countFiles = tabs.size();
            // This always deletes the last tab. The count is read once before the loop, so the
            // loop runs exactly as many times as there were tabs when it started.
            for (int i = 0; i < countFiles; i++)
                deleteDoc(tabs.get(tabs.size() - 1));
            if (db != null) db.close();
            // Unbind drawables from the view tree
            unbindDrawables(findViewById(R.id.mainLayout));
            InAppBillingHelper.dispose();
            BESettings.clearVM();
            _unsetListeners();
            statusFader = null;
            statusProgressFader = null;
            statusTextFader = null;
            lastMsg = null;
            // This puts back the handler saved in onCreate, so this fragment's handler no longer
            // runs after the fragment is destroyed.
            Thread.setDefaultUncaughtExceptionHandler(mDefaultHandler);
            mDefaultHandler = null;
            System.gc();
        } catch (final Throwable e) {
            e.printStackTrace();
        }
        // This call sits outside the try block, so the superclass teardown still runs when any
        // cleanup step above throws.
        super.onDestroy();
    }
    @Override public void onDetach() {
        // After this point the getters below that go through activity fail until the fragment is
        // attached again.
        activity = null;
        optionsAM = null;
        layersAM = null;
        actions.removeAllTabs();
        layersView.removeAllTabs();
        saved_actions.removeAllTabs();
        super.onDetach();
    }



    /**
     * The lookup covers only the fragment's root layout, not the whole activity window.
     */
    public View findViewById(final int id){
        return fragRootLayout.findViewById(id);
    }
    public void showDialogFragment(final int id, final String title, final String tag) {
        final FragmentTransaction ft = ((BEActivity<?, ?, ?>) activity).getSupportFragmentManager().beginTransaction();
        final BEDialogFragment newFragment = BEDialogFragment.newInstance(id, title);
        // Create and show the dialog.
        newFragment.show(ft, tag);
    }
    /**
     * These delegates need an attached activity, because activity is null after onDetach.
     */
    PackageManager getPackageManager() {        return ((BEActivity<?, ?, ?>) activity).getPackageManager();    }
    ApplicationInfo getApplicationInfo() {        return ((BEActivity<?, ?, ?>) activity).getApplicationInfo();    }
    AssetManager getAssets() {        return ((BEActivity<?, ?, ?>) activity).getAssets();    }
    Object getSystemService(final String name) {        return ((BEActivity<?, ?, ?>) activity).getSystemService(name);    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
        if(noNewActionAllowed()) return;
    }



    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {
    }


    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        if(fragNotInitialisedOrNoNewActionAllowed()) return;
    }


    @Override
    protected void createView(final LayoutInflater inflater, final ViewGroup container) {
        super.createView(inflater, container);
        _initLayout();
    }

    /**
     * Called from createView() once the fragment view is created
     */
    protected void _initLayout() {
        // The action modes are created first because restoring state below may start either one.
        layersAM = new LayersActionMode(actionModeCompat);
        optionsAM = new OptionsActionMode(actionModeCompat);
        firstActionBarAutoSelect = true;


        // Init variables
        filters_initilised = false;
        frames_initilised = false;
        stickers_initilised = false;
        fontsInitialised = false;

        categoryFSPagerAdapter = new CategoryFSPagerAdapter(((BEActivity<?, ?, ?>)activity).getSupportFragmentManager(), this);

    	_initViewVars();
        initBrowserView();
        initLayersView();
        try{
    		// If the database cannot be opened, db stays null. onDestroy checks for null before
    		// closing it.
    		db = new SQLoh(activity);
    	}catch(final Throwable e){
    		handleProcessError(e);
    	}
        appsService = new AppsService(activity);
    	hideAllOptions();
    	hideKeyboard();
    	// restore each document as a tab, showing only the current one's surface view
    	if(tabs != null && tabs.size() > 0)
	    	for (final BEDocument doc : tabs) {
				addActionbarTab(doc);
				doc.getPainter().rebuild(activity);
				// Index 0 puts each surface view behind the other children of editor_body.
				editor_body.addView(doc.getPainter().getSurfaceView(), 0);
				// Every document keeps a surface view in the layout, but only the current tab's
				// view is visible.
				doc.getPainter().getSurfaceView().setVisibility(getCurTab() == doc ? View.VISIBLE : View.GONE);
			}
		updateActionbarSelectedTab();
		_initListeners();
        applySettings();
        initFiltersCategories();
        D.w("initialisedFirstTime=" + initialisedFirstTime);
        // State is restored only while initialisedFirstTime is set. It is cleared at the end of
        // this method, so later calls skip restoration and only reapply layer visibility.
        if(initialisedFirstTime) {
            tabsAdapter.activateTabs();
            // Clear any stale action mode
            if(actionModeCompat != null && actionModeCompat.getActionModeListener() != null)
                actionModeCompat.getActionModeListener().actionMode = null;
            if (browser != null) browser.setVisibility(View.GONE);

            if (hasCurTab()) {
                // The current tool's views belong to the old layout and are rebuilt against the
                // new one.
                if (((BEDocument) curTab).currentTool != null) ((BEDocument) curTab).currentTool.rebuildViews();
                if (curAType == ToolType.Effects || isEffectsBarAlwaysVisible()) {
                    D.w("selected_filter_cat=" + selected_filter_cat);
                    if (selected_filter_cat >= 0) {
                        // The page for the saved category is requested before its tab is selected.
                        categoryFSPagerAdapter.getItem(selected_filter_cat);
                        // Category tab ids are offset by getFilterCategoriesStartId(). With a
                        // start id of 100 and category 2, tab 102 is selected.
                        effects_list_cat.selectTab(getFilterCategoriesStartId() + selected_filter_cat);
                        D.w("selected_filter_id=" + selected_filter_id);
                        // A value of -1 means no filter or preset was selected, so the presets row
                        // stays as it is.
                        if (selected_filter_id != -1) {
                            effects_presets_container.setVisibility(View.VISIBLE);
                            D.w("selected_filter_preset_id=" + selected_filter_preset_id);
                            if (selected_filter_preset_id != -1) {
                                _addFilterPresetButtons(selected_filter_id);
                                effects_presets_list.selectTab(selected_filter_preset_id);
                            }
                        }

                        recreateLayerThumbsList();
                    } else if (isEffectsBarAlwaysVisible())
                        selectFiltersCategory(selected_filter_cat); // rebuild views
                } else if(isBottomBarAlwaysVisible())
                    toggleFooterOptions(null, false);
                D.w("chosen_details_filter_id=" + chosen_details_filter_id);
                setChosenFilter(chosen_details_filter_id);
            }

    		// A non-null tool type means an options panel was open. The layers panel is hidden,
    		// and the options action mode and footer are rebuilt for that tool.
    		if(curAType != null){
	            toggleLayers(false);
	            startOptionsActionMode(curAType);
                toggleFooterOptions(curAType, false);
	            // rebuild views of currently selected tool
				if(curAType == ToolType.Frames) initFrames();
				if(curAType == ToolType.Stickers) initStickers();
				if(curAType == ToolType.Actions) refresh_saved_actions();
				if(curAType == ToolType.Text) initFonts();
	            if(curAType == ToolType.Browser){
	            	showBrowser(browser_newProject,browser_lastUrl);
	            }
    		} else {
	            updateActionBar();
	            showDoc(false);
				toggleLayers(layersVisible);
				recreateLayerThumbsList();
				if(hasCurTab() && getCurTab().getSelectedLayer() != null)
					startLayersActionMode();
	    	}
            if(hasCurTab()) getCurTab().refreshFast();
    	} else toggleLayers(layersVisible);

        // The current tool is told the view state was restored only after the layout and listeners
        // are set up.
        if(hasCurTab() && ((BEDocument)getCurTab()).currentTool != null) ((BEDocument)getCurTab()).currentTool.onViewStateRestored();
        initialisedFirstTime = false;
    }

    @Override public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    protected final class LayersActionMode extends ActionModeListener {
        public LayersActionMode(final ActionModeCompat actionModeCompat) {
            super(actionModeCompat, "layers");
            // The close icon is tinted white.
            closeButtonIconDrawable = DH.getTintedDrawable(BEFragment.this.activity, R.drawable.ic_arrow_back_black_24dp, Color.WHITE);
        }

        @Override
        public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
            // This assumes a current tab exists. The title is set only when a layer is selected.
            if (((BEDocument) curTab).hasSelectedLayer())
                mode.setTitle(((BEDocument) curTab).getSelectedLayer().getName());
            _createLayerMenu(menu);
            return true;
        }

        @Override   public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
            // Returns false because the menu is never changed after it is created.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
            return true;
        }
    }

}
