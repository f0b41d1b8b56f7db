package com.zalvotec.BitmapEditor;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import androidx.viewpager.widget.ViewPager;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.solvelin.appsupport.activity.ContentBaseActivity;
import com.solvelin.appsupport.activity.TabbedBaseContentFragment;
import com.solvelin.appsupport.activity.TabbedContentBaseActivity;
import com.solvelin.appsupport.adapter.tab.ActionBarTabsAdapter;
import com.solvelin.appsupport.adapter.tab.TabsAdapter;
import com.solvelin.appsupport.components.ListItem;
import com.solvelin.appsupport.components.TabButton;
import com.solvelin.appsupport.components.TabsView;
import com.solvelin.appsupport.components.actionbar.ActionModeListener;
import com.solvelin.appsupport.components.menu.CheckMenu;
import com.solvelin.appsupport.components.menu.ColorMenu;
import com.solvelin.appsupport.components.menu.MenuToolbar;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Action1;
import com.solvelin.appsupport.runnables.Event;
import com.solvelin.appsupport.runnables.Runnable1;
import com.solvelin.appsupport.runnables.Runnable3;
import com.zalvotec.BitmapEditor.commands.AbstractCommand;
import com.zalvotec.BitmapEditor.dialogs.DialogCollageFragment;
import com.zalvotec.BitmapEditor.tool.AlignTool;
import com.zalvotec.BitmapEditor.tool.FillTool;
import com.zalvotec.BitmapEditor.tool.FiltersTool;
import com.zalvotec.BitmapEditor.tool.FramesTool;
import com.zalvotec.BitmapEditor.tool.LayerPropertiesTool;
import com.zalvotec.BitmapEditor.tool.PencilTool;
import com.zalvotec.BitmapEditor.tool.StickersTool;
import com.zalvotec.BitmapEditor.tool.TransformTool;
import com.zalvotec.BitmapEditor.tool.ZoomTool;
import com.zalvotec.BitmapEditor.tool._TO_DELETE_ColorsTool;
import com.zalvotec.BitmapEditor.tool.select.CropTool;
import com.zalvotec.BitmapEditor.tool.select.ShapeTool;
import com.zalvotec.BitmapEditor.tool.select.TextTool;
import com.zalvotec.BitmapEditor.utils.LogBitmap;
import com.zalvotec.BitmapEditor.utils.PersistentAlphaAnimation;
import com.zalvotec.BitmapEditor.utils.ThumbPreviewManager;
import com.zalvotec.BitmapEditor.widgets.CategoryFSPagerAdapter;
import com.zalvotec.BitmapEditor.widgets.ColorPickerView;
import com.zalvotec.BitmapEditor.widgets.ColorPopupWindow;
import com.zalvotec.BitmapEditor.widgets.LayersDrawerLayout;
import com.zalvotec.BitmapEditor.widgets.WidgetHelper;
import com.zalvotec.appchooser.AppsService;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.components.bebrowser.BeBrowser;
import com.zalvotec.debug.D;

import de.devmil.common.ui.color.ColorSelectorView;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.InputMismatchException;
import java.util.List;

/**
 * Abstract editor fragment whose tabs are BEDocument instances. It is also the SeekBar listener
 * for its option panels.
 */
public abstract class BEFragment extends TabbedBaseContentFragment<BEDocument, BEApplication, BEActivity<BEFragment, BEDrawerFragment<ContentBaseActivity<?, ?, ?, ?>>, BEState>>
        implements SeekBar.OnSeekBarChangeListener {

    public BEFragment() {
        super();
        // getNewTabAdapter passes tabsHaveIcons to the adapter, so it is cleared here before any
        // adapter is built.
        tabsHaveIcons = false;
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

    public enum Screen {
        Editor, Browser
    }


    // CONSTANTS
    // intent actions

    public static final String INTENT_GET_FRAME = "imageeditor.intent.action.GET_FRAME";
    public static final String INTENT_GET_BITMAP = "imageeditor.intent.action.GET_BITMAP";
    public static final String INTENT_EDIT_WITH_STICKER = "imageeditor.intent.action.EDIT_WITH_STICKER";
    public static final String INTENT_EDIT_WITH_FRAME = "imageeditor.intent.action.EDIT_WITH_FRAME";

    // dialogs
    protected static final int DLG_RENAME = 2;
    protected static final int DLG_INFO = 3;

    public static int
            DEFAULT_NEW_BACKGROUND_COLOR = 0xFFF3E4CE;
    protected static final int MAX_PROPS = 17, MAX_PROPS_SCHEMA_V6 = 9;
    public static String packagePrefix = "com.zalvotec.BitmapEditor.";


    // CLASS VARIABLES
    public ArrayList<Filter> allFilters;
    public ArrayList<FontInfo> fontInfos = new ArrayList<>();
    public List<String> fontNamesList;
    public ArrayAdapter<String> fontNamesListAdapter;
    public boolean fontsInitialised = false;

    public boolean resize_more = false, resize_ratio = true;
    public boolean autorun_set_wallpaper = false;

    public int
            selected_filter_id = -1,
            selected_filter_preset_id = -1,
            chosen_details_filter_id = -1;

    public boolean
            staticView = false,
            previewMode = false;


    public boolean settLightTheme = true, settDarkActionBarTheme = true;

    public ToolType curAType = null;
    public ColorPickerView activeColorPicker = null;

    public List<Integer> __lastOnTrimMemoryLevels = new ArrayList<>();
    public long __lastOnLowMemoryTime = -1, __lastMemoryTrimmed = -1, __memoryTrims = 0;

    protected Screen curScreen = Screen.Editor;

    protected boolean
            new_transparent = false;
    protected int
            currColor = Color.RED,
            prevColor = currColor;
    protected boolean filters_initilised = false;
    protected int selected_filter_cat = 0;
    protected boolean frames_initilised = false;
    protected int selected_frame = -1;
    protected boolean stickers_initilised = false;
    protected int selected_sticker = -1;

    protected SQLoh db = null;
    protected Cursor row = null;
    protected ActivityResultData postponedActivityResultData = null;
    protected String browser_mode = "";

    protected View contextMenuView = null; // The view that opened the context menu

    protected BELayer copy_layer = null;
    protected BEDocument copy_layer_doc = null;

    AssetManager am;
    BEWorker.SaveFormat browseSaveFormat;
    int browseSaveFormatQuality;
    boolean browser_newProject = true;
    String browser_lastUrl = null;
    Runnable1<Boolean> onSaveAsPictureRequestListener;
    Runnable startAction;

    // Tool screen items
    public RelativeLayout body;
    protected TextView statusText;
    protected PersistentAlphaAnimation statusTextFader, statusFader;
    protected ProgressBar statusProgress;
    protected PersistentAlphaAnimation statusProgressFader;
    protected View statusView;
    protected RelativeLayout mainLayout, toolbar_holder;
    protected LinearLayout footer, footerBottom, layersContainer;

    protected FloatingActionButton fabDone;

    protected String __startActionModeTrace;

    // Tool options screen items
    protected View crop_options, transform_options, fill_options, pencil_options, align_options, frames_options, stickers_options, move_options, new_options, zoom_options, effects_options, select_options, browser_options;
    public View shape_options, text_options, no_tool_options;
    protected LinearLayout editor_body_drawer;
    protected View frames_list, stickers_list;
    protected TabsView<?> effects_list_cat, effects_presets_list, saved_actions;
    public ViewPager effectsListPager;
    protected LinearLayout effects_presets_container;
    protected LinearLayout frames_holder, stickers_holder, browser;
    protected EditText new_width, new_height;

    // End Tool options screen items
    MenuToolbar effectsMenuToolbar;
    public MenuItem
            mnuMainSave,
            mnuMainUndo,
            mnuMainRedo,
            mnuMainDone,
            mnuMainSubSave,
            mnuLayerChangeText, mnuOptionsUndo, mnuOptionsRedo;

    public MenuItem mnuEffectsPreview;
    public CheckMenu effectsPreviewMnu;
    protected MenuItem mnu_show_more;

    protected String[] frames, stickers, frames_names, stickers_names;
    protected Toast lastMsg;
    protected TabsView<?> actions;
    ToolType prevAType = null;

    public View actions_options;

    protected BeBrowser beBrowser;

    protected ActionModeListener layersAM, optionsAM;

    public TabsView<ListItem> layersView;
    protected AppsService appsService;

    protected LayersDrawerLayout editor_layout;
    public ActionMode mnuTitle;
    View undo_history = null;
    View curr_action_btn = null;

    LinearLayout mLayersShadow;

    boolean show_more_crop = false, show_more_resize = false, show_more_pencil = false, show_more_text = true;

    MenuItem showEffectsNamesMenuItem;
    protected MenuItem
            mnuEffectsShowSlow,
            mnuEffectsShowAdvanced,
            mnuEffectsOptions,
            miOptionsReset,
            miOptionsPencilErase,
            mnuShowLayers = null, mnuShowEffectsNames;

    protected HashMap<BELayer, BELayer.State> prevLayerStates;
    protected BufferedImage effectThumbPreview;

    // Tools:
    protected ZoomTool toolZoom;
    protected TransformTool toolTransform;
    protected CropTool toolCrop;
    protected ShapeTool toolShape;
    public TextTool toolText;
    protected PencilTool toolPencil;
    protected FillTool toolFill;
    protected _TO_DELETE_ColorsTool toolColors;
    protected LayerPropertiesTool toolLayerProperties;
    protected AlignTool toolAlign;
    protected FramesTool toolFrames;
    protected StickersTool toolStickers;
    public FiltersTool toolFilters;
    CategoryFSPagerAdapter categoryFSPagerAdapter;
    boolean fontsListInitialised = false;
    /**
     * volatile because the flag is read from threads other than the one that sets it.
     */
    protected volatile boolean isInLongProgress;
    protected ViewGroup editor_body;
    String dlg_info_message = "", dlg_info_title = "";
    AlertDialog progress_dialog;

    boolean firstActionBarAutoSelect = true;

    protected ProgressManager progressManager;
    protected int filterCategoriesStartId;

    public boolean effects_preview;
    protected boolean longPressed = false;

    int curr_action = 0;

    public BELayer.State prevLayerState;

    boolean runCloseOptionsCleanup = false, forceNoSeekProgressEvent = false;

    protected boolean keepRunCloseOptionsCleanup = false;
    protected int saveDialogQualityValue;

    protected long lastSplashShownTime = 0;
    protected boolean _ignoreActionbarTabEvents = false;
    BELayer previousSelectedLayer;
    protected boolean layersVisible = false;
    protected Boolean userManualLayersShow = null;
    protected int __menuGroupId = -1;
    protected ArrayList<String> __menuTraces = new ArrayList<String>();
    protected boolean browserLoadingFile = false;

    protected ThumbPreviewManager effectsThumbPreviewManager = new ThumbPreviewManager();
    protected ThumbPreviewManager effectPresetsThumbPreviewManager = new ThumbPreviewManager();

    /**
     * volatile, like the flag above, so thread-side changes to the preview id and visibility are
     * seen by other threads without locking.
     */
    protected volatile int effectThumbPreviewId = 0;
    protected volatile boolean effectsPresetsViewFullyVisible = false;
    protected Event onceEffectsPresetsViewFullyVisible = new Event();
    Thread.UncaughtExceptionHandler mDefaultHandler;

    protected boolean isErrorDialogShown = false;
    AlertDialog numpad_dialog;
    long lastTimeShownNumpad = 0;
    boolean ignoreFocusChanges = false;
    TabButton renameActionBtn = null;
    AbstractCommand copyCommand = null;

    int mLayerSwipeSpeed = 100;

    // Collage
    protected DialogCollageFragment collageDialog;
    List<String> clgAtlasEntries;
    String clgAtlasPattern;
    String clgAtlasPatternEntry;
    String clgAtlasPatternEntry9P;
    String clgDstPath;
    List<ChecksList.Item> clgItems;
    int clgIndex = -1;
    int clgW = 0;
    int clgH = 0;
    int clgX = 0;
    int clgY = 0;
    int clgLineH = 0;
    int clgWLMax = 0;
    int clgHLMax = 0;
    float clgImagesSize = 1.0f;
    BELayer clgLayer = null;

    /**
     * Shows the "new image" dialog, prefilled with the screen's pixel size and the default
     * background color. It calls onCreateNew(width, height, color) only when both sizes are valid.
     */
    public static void showNewImageDialog(final Activity activity, final Runnable3<Integer, Integer, Integer> onCreateNew) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        final DisplayMetrics dm = AH.getDefaultDisplayMetrics(activity);

        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_new, null);

        // Width
        final EditText wEdit = (EditText) view.findViewById(R.id.width);
        // For example, a 1080x1920 display prefills "1080" and "1920".
        wEdit.setText("" + dm.widthPixels);
        // Height
        final EditText hEdit = (EditText) view.findViewById(R.id.height);
        hEdit.setText("" + dm.heightPixels);
        // Background Color
        final Button mBackground = (Button) view.findViewById(R.id.background);
        mBackground.setBackgroundResource(R.drawable.color_preview_background);
        WidgetHelper.setColorPreviewBackground(mBackground, DEFAULT_NEW_BACKGROUND_COLOR);
        // The tag is set before any click can happen, so the (Integer) casts on getTag() never see
        // null.
        mBackground.setTag(DEFAULT_NEW_BACKGROUND_COLOR);
        mBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorPopupWindow cpw = new ColorPopupWindow(
                        activity,
                        (Integer) mBackground.getTag(),
                        null,
                        new ColorSelectorView.OnColorChangedListener() {
                            @Override
                            public void onColorChanged(int color, boolean fastPreview) {
                                // Each color change is logged along with its callers.
                                D.w("color=#" + Integer.toHexString(color));
                                D.printCallers();
                                WidgetHelper.setColorPreviewBackground(mBackground, color);
                                // The chosen color lives only in the button's tag. The picker
                                // reads it as its starting color and the New button reads it when
                                // pressed, so the tag must always hold an Integer.
                                mBackground.setTag(color);
                            }
                        });
                // The picker opens as a dropdown anchored under the background button.
                cpw.showAsDropDown(mBackground);
            }
        });

        builder
                .setView(view)
                .setPositiveButton(R.string.New, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        int w, h;
                        // parseEditInt accepts only 1 to 50000. A non-numeric entry ends in
                        // NumberFormatException and an out-of-range one in InputMismatchException,
                        // each with its own toast. Either way onCreateNew is skipped, but the
                        // dialog still closes because builder buttons dismiss it.
                        try {
                            w = AH.parseEditInt(wEdit, 1, 50000);
                        } catch (final NumberFormatException nfe) {
                            AH.toast(activity, "Invalid width value, please enter a number value");
                            return;
                        } catch (final InputMismatchException ime) {
                            AH.toast(activity, "Invalid width value, please enter a value between 1 and 50000");
                            return;
                        }
                        // Height is checked only after width passes, so at most one error toast is
                        // shown per press.
                        try {
                            h = AH.parseEditInt(hEdit, 1, 50000);
                        } catch (final NumberFormatException nfe) {
                            AH.toast(activity, "Invalid height value, please enter a number value");
                            return;
                        } catch (final InputMismatchException ime) {
                            AH.toast(activity, "Invalid height value, please enter a value between 1 and 50000");
                            return;
                        }

                        // A null callback is allowed; the input is still validated but nothing is
                        // created.
                        if (onCreateNew != null)
                            onCreateNew.run(w, h, (Integer) mBackground.getTag());
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .setCancelable(true)
                .show();
    }

    public static void showImageCaptureActivity(Activity activity, boolean newProject) {
        // Any earlier file at this fixed path is removed first, so a file found there afterwards
        // can only come from this capture.
        File tmpf = new File(BESettings.STORAGE_VM_PATH + "/" + BEActivity.STORAGE_VM_CAMERA_FILENAME);
        // The file is deleted only if it exists; a missing file is fine, since the camera creates
        // it.
        if (tmpf.exists()) tmpf.delete();
        // The Uri points at the same temporary file, so the result handler reads the image back
        // from BESettings.STORAGE_VM_PATH.
        Uri uri = Uri.fromFile(tmpf);

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT makes the camera app write the full image to that file instead of returning
        // a thumbnail in the result.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

        // The request code tells the result handler whether the capture opens a new project or
        // goes into the current one. These codes must match what the handler checks.
        activity.startActivityForResult(cameraIntent, newProject ? 4 : 83);
    }

    public static void showImageOpenActivityChooser(Activity activity) {
        showImageActivityChooser(activity, 1, R.string.Select_app_to_browse_for_picture);
    }

    public static void showFolderSelectionActivityChooser(Activity activity) {
        showImageActivityChooser(activity, 7, R.string.Select_app_to_browse_for_picture);
    }

    public static void showImageImportActivityChooser(Activity activity) {
        showImageActivityChooser(activity, 3, R.string.Select_Picture);
    }

    public static void showCollageImageSelectionActivityChooser(Activity activity) {
        showImageActivityChooser(activity, 8, R.string.Select_app_to_browse_for_picture);
    }

    /**
     * Opens a system chooser for any app that can return an image through ACTION_GET_CONTENT.
     * selectFileActivityId comes back as the request code, which is how the callers above are told
     * apart.
     */
    static void showImageActivityChooser(Activity activity, int selectFileActivityId, int titileResId) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        Intent chooser = Intent.createChooser(intent, activity.getString(titileResId));
        activity.startActivityForResult(chooser, selectFileActivityId);
    }

    public static ColorMenu.OnShowColorPopupWindowListener getOnShowColorPopupWindowListener(final BEDocument tab) {
        return new ColorMenu.OnShowColorPopupWindowListener() {
            @Override
            public Bitmap getPickerBitmap() {
                // Every visible layer is flattened with FAST rendering, so the picker samples what
                // is shown rather than a single layer.
                LogBitmap lPickerBitmap = tab
                        .getPainter()
                        .renderVisLayers(
                                tab.getLayers(),
                                BELayer.RenderType.FAST);
                // Error is thrown rather than an Exception, so catch (Exception) blocks in callers
                // will not intercept it.
                if (lPickerBitmap == null)
                    throw new Error("invalid pickerBitmap=" + lPickerBitmap);
                return LogBitmap.getBitmap(lPickerBitmap);
            }
        };
    }

    /**
     * The passed fragment and name are not used; every new tab starts as a BEDocument with a null
     * name bound to this fragment.
     */
    @Override
    protected BEDocument getNewTab(TabbedBaseContentFragment<BEDocument, BEApplication, BEActivity<BEFragment, BEDrawerFragment<ContentBaseActivity<?, ?, ?, ?>>, BEState>> ol, String name) {
        return new BEDocument(ct, (String) null, this);
    }

    @Override
    protected TabsAdapter<BEDocument> getNewTabAdapter() {
        return new ActionBarTabsAdapter<BEDocument>(
                tabs,
                tabsHaveIcons,
                (TabbedContentBaseActivity) activity,
                menuToolbar,
                new Action1<Integer>() {
                    @Override
                    public void call(Integer i) {
                        // i indexes into tabs, so the adapter's positions must stay in step with
                        // that list.
                        selectDocument(tabs.get(i));
                    }
                },
                (Action1) null
        ) {
            // Left empty so the adapter's standard title is never applied.
            @Override
            protected void setStandardTitle(String s) {
            }
        };

    }

    @Override
    protected void selectPreviousTab() {
        // Only delegates to the base class.
        super.selectPreviousTab();
    }

}
