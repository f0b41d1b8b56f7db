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
import com.zalvotec.BitmapEditor.tool.ColorsTool;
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
import android.content.ActivityNotFoundException;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import androidx.fragment.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.widget.RatingBar;
import com.solvelin.appsupport.components.actionbar.ActionModeCompat;
import com.zalvotec.BitmapEditor.dialogs.DialogFeedbackFragment;
import com.solvelin.appsupport.helper.DH;
import com.solvelin.appsupport.payment.InAppBillingHelper;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipDescription;
import android.os.Build;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.zalvotec.BitmapEditor.commands.AlignCommand;
import com.zalvotec.BitmapEditor.utils.BEA;
import static com.zalvotec.BitmapEditor.BEFragment.MenuType.*;
import static com.zalvotec.BitmapEditor.BEFragment.ToolAction.*;
import static com.zalvotec.BitmapEditor.BEFragment.ToolType.*;
import android.graphics.Rect;
import com.zalvotec.BitmapEditor.commands.FlipCommand;
import com.zalvotec.BitmapEditor.commands.FramesCommand;
import com.zalvotec.BitmapEditor.commands.LayerPropertiesCommand;
import com.zalvotec.BitmapEditor.tool.EraseAreaTool;
import com.zalvotec.BitmapEditor.tool.MoveTool;
import com.zalvotec.BitmapEditor.utils.ErrorDescriptor;
import com.zalvotec.analytics.A;
import com.zalvotec.helpers.Num;
import android.graphics.drawable.Drawable;
import com.zalvotec.BitmapEditor.commands.AutocropCommand;
import com.zalvotec.BitmapEditor.commands.ColorsCommand;
import com.zalvotec.BitmapEditor.commands.CropCommand;
import com.zalvotec.BitmapEditor.commands.DrawPathCommand;
import com.zalvotec.BitmapEditor.commands.DrawTextCommand;
import com.zalvotec.BitmapEditor.commands.FillCommand;
import com.zalvotec.BitmapEditor.commands.FiltersCommand;
import com.zalvotec.BitmapEditor.commands.MergeCommand;
import com.zalvotec.BitmapEditor.commands.ResizeCommand;
import com.zalvotec.BitmapEditor.commands.RotateCommand;
import com.zalvotec.BitmapEditor.commands.SelectionSeparateCommand;
import com.zalvotec.BitmapEditor.commands.ShapeCommand;
import com.zalvotec.BitmapEditor.commands.StickersCommand;
import com.zalvotec.BitmapEditor.commands.TransformCommand;
import com.zalvotec.helpers.Str;
import java.util.Locale;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import com.zalvotec.BitmapEditor.tool.Tool;
import com.zalvotec.appchooser.AppChooser;
import android.content.Context;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import com.solvelin.appsupport.helper.MH;
import com.solvelin.appsupport.runnables.Function;
import com.solvelin.appsupport.runnables.Runnable2;
import com.zalvotec.BitmapEditor.data.FilterOptionData;
import android.content.ContentValues;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.MenuInflater;
import com.zalvotec.BitmapEditor.commands.LayerImportCommand;
import com.zalvotec.BitmapEditor.utils.BEAction;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import android.app.Dialog;
import com.zalvotec.BitmapEditor.dialogs.DialogExitFragment;
import android.util.TypedValue;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.graphics.Size;
import com.zalvotec.BitmapEditor.commands.LayerAddCommand;
import com.zalvotec.BitmapEditor.commands.LayerDeleteCommand;
import com.zalvotec.BitmapEditor.commands.LayerDepthCommand;
import com.zalvotec.BitmapEditor.commands.LayerDuplicateCommand;
import com.zalvotec.BitmapEditor.commands.LayerPasteCommand;
import com.zalvotec.BitmapEditor.dialogs.DialogCloseFragment;
import java.util.Arrays;
import androidx.core.util.Pools;
import androidx.core.view.MenuItemCompat;
import android.view.SubMenu;
import android.widget.AdapterView;
import com.zalvotec.BitmapEditor.dialogs.DialogExitConfirmationFragment;
import com.zalvotec.BitmapEditor.exceptions.BEFragmentRecycledError;
import android.widget.ImageButton;
import com.zalvotec.BitmapEditor.widgets.CategoryFragment;
import com.zalvotec.BitmapEditor.widgets.ThumbPreview;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import com.zalvotec.classes.java.awt.image.BufferedImageOp;
import android.app.ActivityManager;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Looper;
import android.text.Html;
import android.view.InflateException;
import com.solvelin.appsupport.dialogs.DialogBugReportFragment;
import com.solvelin.appsupport.dialogs.DialogConfirmBuilder;
import com.solvelin.appsupport.dialogs.DialogInfo;
import com.zalvotec.BitmapEditor.exceptions.BEProgressInterruptedError;
import com.zalvotec.helpers.Geom;
import java.text.SimpleDateFormat;
import java.util.Date;
import android.view.animation.DecelerateInterpolator;

/**
 * Abstract base for the editor screen: subclasses must supply showBottomMenuNames and
 * getSearchActivityClass, and may override the empty hooks (_initFabDone, applySettings,
 * updateMainMenuGroup, onBuildSurfaceView) and the layout switches isEffectsBarAlwaysVisible and
 * isBottomBarAlwaysVisible. The SeekBar listener methods it implements here only run the
 * action-allowed checks.
 */
public abstract class BEFragment extends TabbedBaseContentFragment<BEDocument, BEApplication, BEActivity<BEFragment, BEDrawerFragment<ContentBaseActivity<?, ?, ?, ?>>, BEState>>
        implements SeekBar.OnSeekBarChangeListener {

    /**
     * Tabs are built without icons; tabsHaveIcons is later handed to the ActionBarTabsAdapter
     * created in getNewTabAdapter.
     */
    public BEFragment() {
        super();
        tabsHaveIcons = false;
    }

    /**
     * Tool identifiers used by doAction, getToolbarView and getOptionsTitle. Several values share
     * one tool object: Transform, Rotate, Resize and Flip all use TransformTool
     * (isTransformToolType), Crop and Select use CropTool (isSelectionToolType), Pencil and Eraser
     * use PencilTool, and FillArea and EraseArea use the fill panel.
     */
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

    /**
     * Which full-screen view is active; showBrowser sets Browser and show_main_toolbars sets
     * Editor, and isBrowserMode reads it so the back key can drive the browser's history.
     */
    public enum Screen {
        Editor, Browser
    }


    // CONSTANTS
    // intent actions

    public static final String INTENT_GET_FRAME = "imageeditor.intent.action.GET_FRAME";
    /**
     * Intent actions recognised by _isImportableIntent and _openImage: an incoming image carrying
     * any of them is imported as a layer over the current document instead of opening in a new
     * tab, and the two frame actions also stretch the image to the canvas.
     */
    public static final String INTENT_GET_BITMAP = "imageeditor.intent.action.GET_BITMAP";
    public static final String INTENT_EDIT_WITH_STICKER = "imageeditor.intent.action.EDIT_WITH_STICKER";
    public static final String INTENT_EDIT_WITH_FRAME = "imageeditor.intent.action.EDIT_WITH_FRAME";

    // dialogs
    protected static final int DLG_RENAME = 2;
    /**
     * Dialog ids passed to showDialogFragment and switched on in onCreateDialog; DLG_RENAME
     * renames a saved action and DLG_INFO shows dlg_info_title with dlg_info_message, clearing the
     * message once shown.
     */
    protected static final int DLG_INFO = 3;

    /**
     * ARGB background colour used by the new-image dialog, the drawer's just-draw shortcut and as
     * the fallback BACKGROUND_COLOR extra of the NEW intent; it is a mutable static, so a change
     * affects every later new image.
     */
    public static int
            DEFAULT_NEW_BACKGROUND_COLOR = 0xFFF3E4CE;
    /**
     * MAX_PROPS sizes the parameter arrays: saved commands are written to columns prop0 up to
     * prop16 and read back into arrays of this length, and filter value arrays have this many
     * slots, though applyEffects forwards only the first nine.
     */
    protected static final int MAX_PROPS = 17, MAX_PROPS_SCHEMA_V6 = 9;
    /**
     * Prefix stripped from tool class names by getExceptionInfo so error reports show short names.
     */
    public static String packagePrefix = "com.zalvotec.BitmapEditor.";


    // CLASS VARIABLES
    public ArrayList<Filter> allFilters;
    /**
     * Font list in the order the text tool offers them: initFontsList appends three system faces
     * and then every file in the fonts asset folder, and addFontFromFile appends custom ones;
     * fontNamesList mirrors the names at the same indices, so both lists must grow together.
     */
    public ArrayList<FontInfo> fontInfos = new ArrayList<>();
    public List<String> fontNamesList;
    public ArrayAdapter<String> fontNamesListAdapter;
    /**
     * Guards initFonts; _initLayout resets it to false so the font names are rebuilt for a newly
     * created view.
     */
    public boolean fontsInitialised = false;

    public boolean resize_more = false, resize_ratio = true;
    /**
     * Set before opening a picker for the wallpaper shortcut; onAddLayer consumes it by setting
     * the document as wallpaper once its layer arrives, and _processActivityResult clears it when
     * a result other than request 4 comes back not OK.
     */
    public boolean autorun_set_wallpaper = false;

    /**
     * Effects selection state, -1 meaning none: selected_filter_cat is the category index
     * (negative values are the tool categories), selected_filter_id is the allFilters index whose
     * presets are shown, selected_filter_preset_id is the preset, and chosen_details_filter_id is
     * the filter whose detailed property panel is open.
     */
    public int
            selected_filter_id = -1,
            selected_filter_preset_id = -1,
            chosen_details_filter_id = -1;

    /**
     * staticView is raised while frames, stickers or fill areas are previewed and lowered when
     * those tools close; previewMode is set by the transform, crop, pencil and text tools and
     * cleared by align.
     */
    public boolean
            staticView = false,
            previewMode = false;


    /**
     * Theme flags copied from the application in onAttach and again in inflateMenu so the menus
     * match the current theme.
     */
    public boolean settLightTheme = true, settDarkActionBarTheme = true;

    /**
     * The tool whose options are open, or null; startActionMode sets it and the end of
     * CloseOptionsCancel and CloseOptionsOk clears it. Many methods branch on it, including the
     * back key, the reset and apply menu items and cancelCurrentAction.
     */
    public ToolType curAType = null;
    /**
     * When non-null, a colour picked on the canvas by the document worker goes to this picker
     * instead of the pencil (see onColorChange in addDoc).
     */
    public ColorPickerView activeColorPicker = null;

    /**
     * Memory diagnostics that only getExceptionInfo reads when reporting out-of-memory errors; the
     * times are System.nanoTime values, with -1 meaning the event never happened.
     */
    public List<Integer> __lastOnTrimMemoryLevels = new ArrayList<>();
    public long __lastOnLowMemoryTime = -1, __lastMemoryTrimmed = -1, __memoryTrims = 0;

    protected Screen curScreen = Screen.Editor;

    /**
     * When true createNew leaves the new bitmap without the background fill; reset("new") sets it
     * back to false.
     */
    protected boolean
            new_transparent = false;
    /**
     * Colour handed to the pencil, fill and shape tools when they open; a colour picked from the
     * canvas updates it while no colour picker is active.
     */
    protected int
            currColor = Color.RED,
            prevColor = currColor;
    /**
     * Lazy-initialisation flags and selections for the filter tabs, frame list and sticker list;
     * selected_frame and selected_sticker index the frames and stickers arrays, with -1 meaning
     * nothing selected.
     */
    protected boolean filters_initilised = false;
    protected int selected_filter_cat = 0;
    protected boolean frames_initilised = false;
    protected int selected_frame = -1;
    protected boolean stickers_initilised = false;
    protected int selected_sticker = -1;

    /**
     * Database opened in _initLayout and closed in onDestroy; it holds the actions table (id,
     * name) and the commands table rebuilt by refresh_action_commands. row keeps the last cursor
     * returned by a query.
     */
    protected SQLoh db = null;
    protected Cursor row = null;
    /**
     * When set, onInitFinished processes this stored activity result instead of the launch intent
     * and then clears it, so only one of the two runs.
     */
    protected ActivityResultData postponedActivityResultData = null;
    /**
     * Set to "frame" or "sticker" by the list items that open the browser; when it equals "frame"
     * loadLayerFromUrl passes true as the third argument of addLayerFromFile, and a successful
     * load resets it to empty.
     */
    protected String browser_mode = "";

    /**
     * Kept because onContextItemSelected receives only the menu item and needs the row it belongs
     * to.
     */
    protected View contextMenuView = null; // The view that opened the context menu

    /**
     * Layer and document remembered by the layer Copy menu item; actionPasteLayer clones the layer
     * when pasting, and deleteDoc clears both when the owning document closes.
     */
    protected BELayer copy_layer = null;
    protected BEDocument copy_layer_doc = null;

    AssetManager am;
    /**
     * Save format and quality remembered while the external save-as picker (request 2) is open;
     * _processActivityResult applies them to save and then resets them.
     */
    BEWorker.SaveFormat browseSaveFormat;
    int browseSaveFormatQuality;
    /**
     * Browser state kept so _initLayout can reopen the browser on the same address after the view
     * is rebuilt.
     */
    boolean browser_newProject = true;
    String browser_lastUrl = null;
    /**
     * Completion callback for a file-manager save; it receives false when request 2 returns
     * without a file.
     */
    Runnable1<Boolean> onSaveAsPictureRequestListener;
    /**
     * Action run once by onAddLayer after the first layer of a document created by createNew
     * arrives, then cleared; for just-draw documents it opens the pencil.
     */
    Runnable startAction;

    // Tool screen items
    public RelativeLayout body;
    protected TextView statusText;
    /**
     * Faders for the status bar, its text and progress bar; ProgressManager only touches the
     * status views while all of these are non-null, and onDestroy nulls them.
     */
    protected PersistentAlphaAnimation statusTextFader, statusFader;
    protected ProgressBar statusProgress;
    protected PersistentAlphaAnimation statusProgressFader;
    protected View statusView;
    protected RelativeLayout mainLayout, toolbar_holder;
    protected LinearLayout footer, footerBottom, layersContainer;

    /**
     * Stays null in this class because _initFabDone is empty; _initListeners attaches the
     * save-and-close handler only when a subclass has created it.
     */
    protected FloatingActionButton fabDone;

    /**
     * Stack trace taken when an action mode starts, attached to the "unclosed tool" debug event
     * raised by addDoc.
     */
    protected String __startActionModeTrace;

    // Tool options screen items
    protected View crop_options, transform_options, fill_options, pencil_options, align_options, frames_options, stickers_options, move_options, new_options, zoom_options, effects_options, select_options, browser_options;
    /**
     * Public option panels looked up in _initViewVars; text and shape tools reach them directly.
     */
    public View shape_options, text_options, no_tool_options;
    protected LinearLayout editor_body_drawer;
    protected View frames_list, stickers_list;
    protected TabsView<?> effects_list_cat, effects_presets_list, saved_actions;
    /**
     * One page per displayed category; the page index is the category id plus
     * filterCategoriesStartId, so the tool categories -2 and -1 sit before the filter categories.
     */
    public ViewPager effectsListPager;
    protected LinearLayout effects_presets_container;
    protected LinearLayout frames_holder, stickers_holder, browser;
    protected EditText new_width, new_height;

    // End Tool options screen items
    MenuToolbar effectsMenuToolbar;
    /**
     * Main menu items whose enabled state updateMenuHistoryItems refreshes from the undo history.
     */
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

    /**
     * Parallel resource arrays: index i of frames or stickers is the value passed to the tool and
     * command, and the same index of the names array is its label.
     */
    protected String[] frames, stickers, frames_names, stickers_names;
    /**
     * Last toast shown, reused by msg when an instant message replaces it.
     */
    protected Toast lastMsg;
    protected TabsView<?> actions;
    /**
     * Tool reopened by onClosedActionMode after the current action mode closes; Effects sets it so
     * closing the detail panel returns to the filter list.
     */
    ToolType prevAType = null;

    public View actions_options;

    protected BeBrowser beBrowser;

    /**
     * The two action mode listeners; comparing actionModeCompat.getActionModeListener() with them
     * tells which mode is open.
     */
    protected ActionModeListener layersAM, optionsAM;

    /**
     * Layer thumbnails list inside the right drawer; recreateLayerThumbsList fills it with the top
     * layer first.
     */
    public TabsView<ListItem> layersView;
    protected AppsService appsService;

    /**
     * Drawer layout whose right-hand drawer holds the layers list; its lock mode is managed by
     * _updateLayersLock.
     */
    protected LayersDrawerLayout editor_layout;
    /**
     * The options action mode, captured in OptionsActionMode.onCreateActionMode so its title can
     * be changed to the chosen filter's name.
     */
    public ActionMode mnuTitle;
    /**
     * undo_history is the first row of the saved actions list (tag 0); curr_action_btn is the row
     * currently selected and decides which context menu the command rows get.
     */
    View undo_history = null;
    View curr_action_btn = null;

    LinearLayout mLayersShadow;

    /**
     * Flags written by setMoreOptionsVisibility; getMoreOptionsVisibility does not read them and
     * always reports true.
     */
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
    /**
     * Small render of the current image shared by every filter thumbnail; built lazily by
     * _filterQueueThumbPreview under the effectPresetsThumbPreviewManager lock and recycled by
     * cleanupEffectTool.
     */
    protected BufferedImage effectThumbPreview;

    // Tools:
    protected ZoomTool toolZoom;
    /**
     * One tool object per kind, replaced by a new instance each time its panel is opened through
     * doAction.
     */
    protected TransformTool toolTransform;
    protected CropTool toolCrop;
    protected ShapeTool toolShape;
    public TextTool toolText;
    protected PencilTool toolPencil;
    protected FillTool toolFill;
    protected ColorsTool toolColors;
    protected LayerPropertiesTool toolLayerProperties;
    protected AlignTool toolAlign;
    protected FramesTool toolFrames;
    protected StickersTool toolStickers;
    public FiltersTool toolFilters;
    CategoryFSPagerAdapter categoryFSPagerAdapter;
    boolean fontsListInitialised = false;
    /**
     * Volatile because workers and the UI thread both read it; while true noNewActionAllowed
     * refuses new actions.
     */
    protected volatile boolean isInLongProgress;
    protected ViewGroup editor_body;
    /**
     * Title and message for the DLG_INFO dialog; the message is cleared after the dialog is built.
     */
    String dlg_info_message = "", dlg_info_title = "";
    AlertDialog progress_dialog;

    boolean firstActionBarAutoSelect = true;

    /**
     * Created in onAttach, so every method that touches progress needs the fragment to be attached
     * first.
     */
    protected ProgressManager progressManager;
    /**
     * Number of extra categories shown before the real filter categories; getFilterCategories sets
     * it and all pager index conversions add or subtract it.
     */
    protected int filterCategoriesStartId;

    /**
     * Whether the effect preview is shown; applyEffects switches it on whenever it applies a
     * filter.
     */
    public boolean effects_preview;
    /**
     * Set by a long back press so the key-up that follows is not also treated as a normal back
     * press.
     */
    protected boolean longPressed = false;

    /**
     * Id of the saved action whose commands are listed; 0 selects the undo history.
     */
    int curr_action = 0;

    /**
     * Clone of the selected layer's state taken when LayerProperties or Align opens.
     */
    public BELayer.State prevLayerState;

    /**
     * When true, a back press cancels the open tool (see handleBackPressed); assignBackKey sets
     * it.
     */
    boolean runCloseOptionsCleanup = false, forceNoSeekProgressEvent = false;

    /**
     * Set by the Effects cancel that only leaves the detail panel, so handleBackPressed keeps
     * runCloseOptionsCleanup on and the next back press can close the filter list too.
     */
    protected boolean keepRunCloseOptionsCleanup = false;
    /**
     * Quality last chosen by the user in the save dialog; restored when switching away from PNG.
     */
    protected int saveDialogQualityValue;

    protected long lastSplashShownTime = 0;
    protected boolean _ignoreActionbarTabEvents = false;
    /**
     * Layer seen at the last selection change; compared in
     * onTabOrDocumentLayerStateOrSelectionChanged to detect a real change.
     */
    BELayer previousSelectedLayer;
    /**
     * layersVisible mirrors the layers drawer; userManualLayersShow stays null until the user
     * opens the drawer or uses the Show layers item, after which showLayersBarsIfNecesary follows
     * that choice instead of the layer count.
     */
    protected boolean layersVisible = false;
    protected Boolean userManualLayersShow = null;
    /**
     * Debug aids read by listenMenuItem: when the group id is 2 and there is no tab or history,
     * the traces are sent with a debug event.
     */
    protected int __menuGroupId = -1;
    protected ArrayList<String> __menuTraces = new ArrayList<String>();
    /**
     * True while a browser address is being loaded, so loadLayerFromUrl refuses a second load.
     */
    protected boolean browserLoadingFile = false;

    /**
     * Separate queues for category thumbnails and preset thumbnails, so one can be cleared without
     * the other.
     */
    protected ThumbPreviewManager effectsThumbPreviewManager = new ThumbPreviewManager();
    protected ThumbPreviewManager effectPresetsThumbPreviewManager = new ThumbPreviewManager();

    /**
     * Generation counter: cleanupEffectTool increments it, and thumbnail threads started with an
     * older value drop the preview they were building.
     */
    protected volatile int effectThumbPreviewId = 0;
    /**
     * Preset thumbnails finished before the presets bar has slid fully into view are queued on the
     * event and run when the slide-up animation ends.
     */
    protected volatile boolean effectsPresetsViewFullyVisible = false;
    protected Event onceEffectsPresetsViewFullyVisible = new Event();
    /**
     * Handler that was installed before onCreate replaced it; the replacement chains to it, and
     * onDestroy puts it back.
     */
    Thread.UncaughtExceptionHandler mDefaultHandler;

    /**
     * Prevents a second error dialog while one is already shown.
     */
    protected boolean isErrorDialogShown = false;
    AlertDialog numpad_dialog;
    /**
     * System.nanoTime of the last numpad popup; touches within the MH.nanoSec(1) interval after it
     * are swallowed.
     */
    long lastTimeShownNumpad = 0;
    /**
     * Raised while tool panels are closed so focus listeners on edit fields return without acting.
     */
    boolean ignoreFocusChanges = false;
    /**
     * Saved action row being renamed by DLG_RENAME, and command copied by a context menu for
     * pasting into a saved action.
     */
    TabButton renameActionBtn = null;
    AbstractCommand copyCommand = null;

    int mLayerSwipeSpeed = 100;

    // Collage
    protected DialogCollageFragment collageDialog;
    /**
     * State of a collage build, which adds one image per callback: clgX and clgY are the next
     * placement, clgLineH the tallest image placed so far, clgWLMax and clgHLMax the half-canvas
     * size limits, and clgAtlasEntries the atlas lines collected.
     */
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
     * Shows the new-image dialog prefilled with the display size and the default background
     * colour. On OK, width and height must be integers between 1 and 50000; an invalid value only
     * shows a toast and returns, and the dialog still closes as usual for an AlertDialog button.
     */
    public static void showNewImageDialog(final Activity activity, final Runnable3<Integer, Integer, Integer> onCreateNew) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        final DisplayMetrics dm = AH.getDefaultDisplayMetrics(activity);

        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_new, null);

        // Width
        final EditText wEdit = (EditText) view.findViewById(R.id.width);
        wEdit.setText("" + dm.widthPixels);
        // Height
        final EditText hEdit = (EditText) view.findViewById(R.id.height);
        hEdit.setText("" + dm.heightPixels);
        // Background Color
        final Button mBackground = (Button) view.findViewById(R.id.background);
        mBackground.setBackgroundResource(R.drawable.color_preview_background);
        WidgetHelper.setColorPreviewBackground(mBackground, DEFAULT_NEW_BACKGROUND_COLOR);
        // The button's tag holds the current colour, so the colour popup starts from it and the OK
        // handler reads the last colour chosen.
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
                                D.w("color=#" + Integer.toHexString(color));
                                D.printCallers();
                                WidgetHelper.setColorPreviewBackground(mBackground, color);
                                mBackground.setTag(color);
                            }
                        });
                cpw.showAsDropDown(mBackground);
            }
        });

        builder
                .setView(view)
                .setPositiveButton(R.string.New, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        int w, h;
                        try {
                            // The two catch blocks tell a non-number apart from a number outside
                            // 1..50000, each with its own message.
                            w = AH.parseEditInt(wEdit, 1, 50000);
                        } catch (final NumberFormatException nfe) {
                            AH.toast(activity, "Invalid width value, please enter a number value");
                            return;
                        } catch (final InputMismatchException ime) {
                            AH.toast(activity, "Invalid width value, please enter a value between 1 and 50000");
                            return;
                        }
                        try {
                            h = AH.parseEditInt(hEdit, 1, 50000);
                        } catch (final NumberFormatException nfe) {
                            AH.toast(activity, "Invalid height value, please enter a number value");
                            return;
                        } catch (final InputMismatchException ime) {
                            AH.toast(activity, "Invalid height value, please enter a value between 1 and 50000");
                            return;
                        }

                        // onCreateNew receives width, height and the colour taken from the button
                        // tag.
                        if (onCreateNew != null)
                            onCreateNew.run(w, h, (Integer) mBackground.getTag());
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .setCancelable(true)
                .show();
    }

    /**
     * The old capture file is deleted first so a cancelled capture cannot leave a previous photo
     * to be loaded; request code 4 opens the photo as a new document and 83 imports it over the
     * current one (see _processActivityResult).
     */
    public static void showImageCaptureActivity(Activity activity, boolean newProject) {
        File tmpf = new File(BESettings.STORAGE_VM_PATH + "/" + BEActivity.STORAGE_VM_CAMERA_FILENAME);
        if (tmpf.exists()) tmpf.delete();
        Uri uri = AH.getIntentFileUri(activity, tmpf);

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        activity.startActivityForResult(cameraIntent, newProject ? 4 : 83);
    }

    public static void showImageOpenActivityChooser(Activity activity) {
        // Request code 1: the chosen picture opens as a new document.
        showImageActivityChooser(activity, 1, R.string.Select_app_to_browse_for_picture);
    }

    public static void showFolderSelectionActivityChooser(Activity activity) {
        // Request code 7: the result is handed to the collage dialog as its source folder.
        showImageActivityChooser(activity, 7, R.string.Select_app_to_browse_for_picture);
    }

    public static void showImageImportActivityChooser(Activity activity) {
        // Request code 3: the chosen picture is imported as a layer over the current document.
        showImageActivityChooser(activity, 3, R.string.Select_Picture);
    }

    public static void showCollageImageSelectionActivityChooser(Activity activity) {
        // Request code 8: the result is handed to the collage dialog as its destination.
        showImageActivityChooser(activity, 8, R.string.Select_app_to_browse_for_picture);
    }

    static void showImageActivityChooser(Activity activity, int selectFileActivityId, int titileResId) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        Intent chooser = Intent.createChooser(intent, activity.getString(titileResId));
        activity.startActivityForResult(chooser, selectFileActivityId);
    }

    /**
     * The colour popup samples colours from a fast render of the document's visible layers; an
     * Error is thrown if that render fails.
     */
    public static ColorMenu.OnShowColorPopupWindowListener getOnShowColorPopupWindowListener(final BEDocument tab) {
        return new ColorMenu.OnShowColorPopupWindowListener() {
            @Override
            public Bitmap getPickerBitmap() {
                LogBitmap lPickerBitmap = tab
                        .getPainter()
                        .renderVisLayers(
                                tab.getLayers(),
                                BELayer.RenderType.FAST);
                if (lPickerBitmap == null)
                    throw new Error("invalid pickerBitmap=" + lPickerBitmap);
                return LogBitmap.getBitmap(lPickerBitmap);
            }
        };
    }

    @Override
    protected BEDocument getNewTab(TabbedBaseContentFragment<BEDocument, BEApplication, BEActivity<BEFragment, BEDrawerFragment<ContentBaseActivity<?, ?, ?, ?>>, BEState>> ol, String name) {
        // The name argument is not used; the new document starts with a null path.
        return new BEDocument(ct, (String) null, this);
    }

    @Override
    protected TabsAdapter<BEDocument> getNewTabAdapter() {
        // Selecting tab i in the action bar selects tabs.get(i); setStandardTitle is overridden to
        // do nothing so the adapter never overwrites the titles written by updateTitle.
        return new ActionBarTabsAdapter<BEDocument>(
                tabs,
                tabsHaveIcons,
                (TabbedContentBaseActivity) activity,
                menuToolbar,
                new Action1<Integer>() {
                    @Override
                    public void call(Integer i) {
                        selectDocument(tabs.get(i));
                    }
                },
                (Action1) null
        ) {
            @Override
            protected void setStandardTitle(String s) {
            }
        };

    }

    @Override
    protected void selectPreviousTab() {
        super.selectPreviousTab();
    }


    @Override
    public void onDrawerItemSelected(final int res_id) {
        // Dispatches a navigation drawer item to its action; the first matching branch wins, so
        // the later branches testing the same ids are not reached.
        if(res_id == R.id.action_drawer_browser) {
            // Launch the search activity
            final Intent i = new Intent(activity, getSearchActivityClass());
            // Configure behaviour
            i.setAction("com.zalvotec.PhotoEditor.action.SEARCH");
            // Start Search activity
            ((BEActivity<?, ?, ?>) activity).startActivityForResult(i, 258);
        }
        else if (res_id == R.id.action_drawer_open) {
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
                showImageCaptureActivity(activity, true);
            } catch (final ActivityNotFoundException e) {
                ((BEActivity<?, ?, ?>) activity).toast(R.string.no_camera_app);
            } catch (final Throwable e) {
                handleProcessError(e);
            }
        }
        else if (res_id == R.id.action_drawer_stickers) {
            // Any open tool is cancelled first because doAction would otherwise open the stickers
            // panel over it.
            doAction(ToolAction.CloseOptionsCancel, curAType, null);
            doAction(ToolAction.OpenOptions, ToolType.Stickers, null);
        }
        else if (res_id == R.id.action_drawer_stickers_collections) {
            doAction(ToolAction.CloseOptionsCancel, curAType, null);
            openStickerCollections();
        }
        else if (res_id == R.id.action_drawer_frames) {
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
            // Refreshes the ad area and the drawer's no-ads button from the purchase state.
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
        // Installs a global handler that reports uncaught errors through handleProcessError and
        // then passes them on to the previously installed handler; a failure while reporting is
        // only printed so the chain is not broken.
        super.onCreate(savedInstanceState);
        _loadSettings();
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(final Thread thread, final Throwable ex) {
                try {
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
        // The rating bar is optional in the layout; when present it shows the stored user rating,
        // 0 by default.
        final RatingBar stars = (RatingBar)findViewById(R.id.rating_stars);
        if(stars != null)
            stars.setRating(AH.getSettings(activity).getInt("store_user_rating", 0));
    }

    @Override public int getFragmentLayoutId() {return R.layout.main_frag;}

    @Override public void onAttach(final Activity activity) {
        // Documents keep a reference to the activity, so after re-attachment each one is pointed
        // at the new activity.
        super.onAttach(activity);
        settLightTheme = app.settLightTheme;
        settDarkActionBarTheme = app.settDarkActionBarTheme;
        progressManager = new ProgressManager(activity);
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
        // A result that arrived before initialisation is replayed now and takes the place of the
        // launch intent.
        if(postponedActivityResultData != null) {
            _processActivityResult(postponedActivityResultData.requestCode, postponedActivityResultData.resultCode,
                postponedActivityResultData.data);
            postponedActivityResultData = null;
        } else
            _processIntent(getIntent());
        updateActionBar();
        // Restores the detail panel of a chosen filter when no tool or the Effects tool was open.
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

        // Redraws the current document quickly when the fragment becomes visible again.
        if(hasCurTab()) getCurTab().refreshFast();
    }
    @Override public void onStop() {
        super.onStop();
    }
    @Override  public void onDestroy() {
        // exiting is raised first so updateTitle, deleteDoc and error handling stop touching the
        // UI during teardown.
        exiting = true;
        try {
            if (beBrowser != null)
                beBrowser.recycle();
            final int countFiles = tabs.size();
            // Each pass closes the last document, so indices stay valid while the list shrinks;
            // the loop count is taken before any removal.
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
            // Puts back the uncaught-exception handler replaced in onCreate.
            Thread.setDefaultUncaughtExceptionHandler(mDefaultHandler);
            mDefaultHandler = null;
            System.gc();
        } catch (final Throwable e) {
            // Teardown failures are only printed so super.onDestroy still runs.
            e.printStackTrace();
        }
        super.onDestroy();
    }
    @Override public void onDetach() {
        // Drops references to the activity and the action mode listeners and empties the three
        // lists before detaching.
        activity = null;
        optionsAM = null;
        layersAM = null;
        actions.removeAllTabs();
        layersView.removeAllTabs();
        saved_actions.removeAllTabs();
        super.onDetach();
    }



    public View findViewById(final int id){
        // Looks views up in the fragment's root layout, so it returns null until that layout
        // exists.
        return fragRootLayout.findViewById(id);
    }
    public void showDialogFragment(final int id, final String title, final String tag) {
        final FragmentTransaction ft = ((BEActivity<?, ?, ?>) activity).getSupportFragmentManager().beginTransaction();
        // The id and title are passed to BEDialogFragment, which asks the editor for the matching
        // dialog.
        final BEDialogFragment newFragment = BEDialogFragment.newInstance(id, title);
        // Create and show the dialog.
        newFragment.show(ft, tag);
    }
    PackageManager getPackageManager() {        return ((BEActivity<?, ?, ?>) activity).getPackageManager();    }
    ApplicationInfo getApplicationInfo() {        return ((BEActivity<?, ?, ?>) activity).getApplicationInfo();    }
    AssetManager getAssets() {        return ((BEActivity<?, ?, ?>) activity).getAssets();    }
    Object getSystemService(final String name) {        return ((BEActivity<?, ?, ?>) activity).getSystemService(name);    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
        // Only runs the allowed check, which shows the reason to the user when work is refused.
        if(noNewActionAllowed()) return;
    }



    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {
    }


    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        // Only runs the initialisation and allowed checks.
        if(fragNotInitialisedOrNoNewActionAllowed()) return;
    }


    @Override
    protected void createView(final LayoutInflater inflater, final ViewGroup container) {
        super.createView(inflater, container);
        // Builds the editor widgets once the fragment view exists.
        _initLayout();
    }

    /**
     * Called from createView() once the fragment view is created
     */
    protected void _initLayout() {
        // Runs on every view creation, including after a configuration change. View fields are
        // looked up first because the browser and layers views are attached to body and
        // editor_body_drawer. When initialisedFirstTime is set, the open documents, filter
        // selection and open tool are restored into the new views.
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
    		// A database failure is reported but does not stop the layout from being built; later
    		// action features need db.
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
				// The painter is rebuilt for the new activity and its surface inserted at index 0
				// of editor_body so it stays behind the other children.
				doc.getPainter().rebuild(activity);
				editor_body.addView(doc.getPainter().getSurfaceView(), 0);
				doc.getPainter().getSurfaceView().setVisibility(getCurTab() == doc ? View.VISIBLE : View.GONE);
			}
		updateActionbarSelectedTab();
		_initListeners();
        applySettings();
        initFiltersCategories();
        D.w("initialisedFirstTime=" + initialisedFirstTime);
        // Restore path for an existing fragment state: reactivates tabs, clears a stale action
        // mode and reselects the previous filter category, filter and preset.
        if(initialisedFirstTime) {
            tabsAdapter.activateTabs();
            // Clear any stale action mode
            if(actionModeCompat != null && actionModeCompat.getActionModeListener() != null)
                actionModeCompat.getActionModeListener().actionMode = null;
            if (browser != null) browser.setVisibility(View.GONE);

            if (hasCurTab()) {
                if (curTab.currentTool != null) curTab.currentTool.rebuildViews();
                if (curAType == ToolType.Effects || isEffectsBarAlwaysVisible()) {
                    D.w("selected_filter_cat=" + selected_filter_cat);
                    if (selected_filter_cat >= 0) {
                        // Asking the pager adapter for the item creates the category fragment
                        // before its tab is selected.
                        categoryFSPagerAdapter.getItem(selected_filter_cat);
                        effects_list_cat.selectTab(getFilterCategoriesStartId() + selected_filter_cat);
                        D.w("selected_filter_id=" + selected_filter_id);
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

    		// Reopens the options of the tool that was open, rebuilding lists such as frames,
    		// stickers, saved actions and fonts that live in recreated views.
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
	            // With no tool open, the document, layers drawer and layers action mode are
	            // restored instead.
	            updateActionBar();
	            showDoc(false);
				toggleLayers(layersVisible);
				recreateLayerThumbsList();
				if(hasCurTab() && getCurTab().getSelectedLayer() != null)
					startLayersActionMode();
	    	}
            if(hasCurTab()) getCurTab().refreshFast();
    	} else toggleLayers(layersVisible);

        if(hasCurTab() && getCurTab().currentTool != null) getCurTab().currentTool.onViewStateRestored();
        // Later view creations go through the restore path.
        initialisedFirstTime = false;
    }

    @Override public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    /**
     * Action mode shown while a layer is selected: its title is the layer name and its menu comes
     * from _createLayerMenu. onActionItemClicked just returns true because every item has its own
     * click listener from listenMenuItem.
     */
    protected final class LayersActionMode extends ActionModeListener {
        public LayersActionMode(final ActionModeCompat actionModeCompat) {
            super(actionModeCompat, "layers");
            // The close button shows a white back arrow.
            closeButtonIconDrawable = DH.getTintedDrawable(BEFragment.this.activity, R.drawable.ic_arrow_back_black_24dp, Color.WHITE);
        }

        @Override
        public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
            if (curTab.hasSelectedLayer())
                mode.setTitle(curTab.getSelectedLayer().getName());
            _createLayerMenu(menu);
            return true;
        }

        @Override   public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
            // Returning false tells the platform the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
            return true;
        }
    }



	protected void _initViewVars() {
		// Needs the fragment root layout, because every lookup below goes through findViewById.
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

		// The toolbar holder starts hidden; populateCategoryToolsButtons also keeps it hidden.
		toolbar_holder.setVisibility(View.GONE);

		// Loads every filter definition; filter ids used across the class are indices into this
		// list.
		allFilters = Filter.getFilters(activity);

		// Frame and sticker values and names are parallel arrays; see initFrames and initStickers.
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
		// Must follow the effects_options lookup, since the presets container is inserted into
		// that view.
		_createEffectsPresetsList();
		frames_holder = (LinearLayout) findViewById(R.id.frames_holder);
		frames_list = findViewById(R.id.frames_list);
		stickers_holder = (LinearLayout) findViewById(R.id.stickers_holder);
		stickers_list = findViewById(R.id.stickers_list);
		statusView = findViewById(R.id.status_bar);
		statusText = (TextView) findViewById(R.id.status_text);
		statusProgress = (ProgressBar) findViewById(R.id.status_progress);
		statusFader = new PersistentAlphaAnimation(statusView);
		statusProgressFader = new PersistentAlphaAnimation(statusProgress);
		statusTextFader = new PersistentAlphaAnimation(statusText);

		effectsListPager = (ViewPager) findViewById(R.id.effects_list_pager);
		// The pager shows one CategoryFragment per displayed category.
		effectsListPager.setAdapter(categoryFSPagerAdapter);

		effectsListPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Page changes only select a category after initialisation, so restoring the pager
				// during setup does not reset the selection; false keeps the filter list from
				// being rebuilt.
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

		// The pager is 48 dp high and pinned to the bottom of its parent.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) effectsListPager.getLayoutParams();

		lp.height = AH.px(activity, 48f);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		effectsListPager.setLayoutParams(lp);
	}

	private void _buildToolPanel(final ToolType toolType, final boolean reset) {
		// Builds the panel inside the view that getToolbarView returns for the tool type.
		_buildToolPanel(toolType, reset, (RelativeLayout) getToolbarView(toolType));
	}

	private void _buildToolPanel(final ToolType toolType, final boolean reset, final RelativeLayout viewGroup) {
		// The menu is built asynchronously from a MenuBuilder; each tool adds its own items when
		// its type matches, and transform, selection, fill and pencil types reach their shared
		// tools through the type helpers. Every panel except Effects also gets a close button that
		// cancels the current tool.
		final MenuToolbar tb = new MenuToolbar(activity, false);
		showToolbar(tb, viewGroup, (toolType != ToolType.Effects), new MenuToolbar.MenuBuilderGetter() {

			@Override
			public MenuBuilder getMenuBuilder() {
				final MenuBuilder mb = new MenuBuilder();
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
				doAction(ToolAction.CloseOptionsCancel, curAType, null);
			}
		});
	}

	protected void showToolbar(final MenuToolbar tb, final RelativeLayout viewGroup, boolean close, MenuToolbar.MenuBuilderGetter mbGetter, View.OnClickListener closeListener) {
		// The toolbar is positioned right after its content is requested.
		tb.showMenuAsync(mbGetter, viewGroup, true, close, closeListener);
		positionToolbar(tb);

	}

	protected void positionToolbar(final MenuToolbar tb) {
		// Leaves 20 dp above the toolbar.
		tb.setPadding(0, AH.px(ct, 20f), 0, 0);
	}

	protected void _initListeners() {

		// Only set up when a subclass created the button; tapping it saves the document to the
		// gallery if changed and then closes it.
		if (fabDone != null) {
			fabDone.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					D.w();
					try {
						BEA.sendBehaviorEvent("General", "Done", 0.001f);
						BEDocument tab = getCurTab();
						if (tab == null) throw new Error("invalid state: getCurTab()=" + tab + ", tabs.size()=" + (tabs != null ? tabs.size() : "?"));
						saveToGalleryIfChangedAndCloseCurrentDocument();
					} catch (Throwable e) {
						handleProcessError(e);
					}
				}
			});
		}
		// Lets the document's current tool wire its own widgets.
		if (hasCurTab() && getCurTab().currentTool != null) getCurTab().currentTool.initInterface(false);

		// The new-image size fields use the numpad popup instead of the soft keyboard.
		prepareEditText(new_width);
		prepareEditText(new_height);
	}

	protected void _unsetListeners() {
	}

	public void previewAlign() {
		if (noNewActionAllowed()) return;
		// Aligns the selected layer by the horizontal and vertical choices of the align tool as a
		// preview command; CloseOptionsOk later commits it with applyPreviewCommand.
		final AlignCommand
				alignCmd
				= new AlignCommand(getCurTab(), toolAlign.horizontalAlign, toolAlign.verticalAlign);

		getCurTab().previewCommand(alignCmd, new Runnable() {
			@Override
			public void run() {
				// The execution results tell whether anything moved, so the user learns when the
				// layer was already aligned.
				if (!alignCmd.lastExecutionResults.moved) msg(t(R.string.already_aligned));
				getCurTab().refreshFull();
			}
		});
	}

	public int getThemeAttr(int resAttr) {
		// Resolves a theme attribute to a resource id through the current context.
		return AH.getCurrentThemeAttrRid(ct, resAttr);
	}

	@Override
	protected void registerForDrag(View v) {
		// Drag needs API level 11; a long press starts a drag whose clip carries a plain-text item
		// and a URI item.
		if (Build.VERSION.SDK_INT >= 11) {
			v.setOnLongClickListener(new View.OnLongClickListener() {
				@SuppressLint(
						"NewApi"
				)
				@Override
				public boolean onLongClick(View v) {
					String[] mimeTypes = {ClipDescription.MIMETYPE_TEXT_PLAIN, ClipDescription.MIMETYPE_TEXT_URILIST};
					ClipData dragData = new ClipData(((BEActivity) activity).getLocalClassName(), mimeTypes, new ClipData.Item("Drag & Drop"));

					Uri myUri = Uri.parse("http://www.samsung.net/");
					ClipData.Item item2 = new ClipData.Item(myUri);
					dragData.addItem(item2);

					View.DragShadowBuilder dragShadowBuilder = new View.DragShadowBuilder();

					return v.startDrag(dragData, dragShadowBuilder, null, 0);
				}
			});
		}
	}

	public void doAction(ToolAction action, ToolType type, MenuType menuType) {
		// Same as the four-argument form with no extra parameters; only the Browser type needs
		// them.
		doAction(action, type, menuType, null);
	}


	// functions:
	protected void doAction(ToolAction action, ToolType type, MenuType menuType, Object[] params) {

		// Central dispatcher for tool panels. OpenOptions creates the tool, shows its panel and
		// finally starts the options action mode; CloseOptionsOk commits the tool's result through
		// the document and restores MoveTool; CloseOptionsCancel discards it; ResetOptions
		// restores defaults. Checks such as noNewActionAllowed or a missing selected layer return
		// before the action mode starts. Opening and confirming are also counted under the menu
		// they came from.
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

			// Layer properties need a selected layer; otherwise the layers drawer opens, the user
			// is told, and the method returns before any action mode starts.
			if (type == LayerProperties) {
				if (noNewActionAllowed())
					return;

				if (getCurTab().getSelectedLayer() == null) {

					toggleLayers(true);
					msg(t(R.string.alert_select_layer_to_position));
					return;
				}
				// A copy of the layer state is kept before the tool can change it.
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
				// The zoom before the tool opened is kept so cancelling can restore it.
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
				toggleFooterOptions(type);

				assignBackKey(true);

				// Fits the view around the selection before the transform tool resets.
				getCurTab().zoomToFitSelection(true, true, false);
				reset("transform");

				D.w("end");
			}
			if (type == Effects) {
				if (noNewActionAllowed())
					return;

				// When the effects bar is always visible the existing FiltersTool is reused so its
				// values survive; otherwise a fresh one is made.
				if (!isEffectsBarAlwaysVisible() || toolFilters == null)
					toolFilters = new FiltersTool(getCurTab());
				getCurTab().setTool(toolFilters);
				toggleFooterOptions(Effects);

				// Any previously open detail panel is closed on entry.
				setChosenFilter(-1);

				if (!isEffectsBarAlwaysVisible() && selected_filter_id == -1) {
					initFilters();
				}
				// With a detail panel open, Effects is remembered as the tool to reopen and the
				// back key cancels; otherwise back is left to the default handling.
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

				// The first frame is preselected and previewed immediately.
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

				// No sticker is selected on entry; confirming without one is refused by
				// selectSticker.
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
				// Eraser is the pencil tool with erasing as its default mode; both share the
				// pencil panel.
				toolPencil.pencilEraseDefault = (type == Eraser);

				getCurTab().setTool(toolPencil);
				toggleFooterOptions(Pencil);
				reset("pencil");
				assignBackKey(true);
			}
			if (type == FillArea || type == EraseArea) {
				if (noNewActionAllowed())
					return;

				// Fill and erase-area work on a layer, so one must be selected.
				if (getCurTab().getSelectedLayer() == null) {
					toggleLayers(true);
					msg(t(R.string.no_layer_selected));
					return;
				}
				staticView = true;
				if (type == EraseArea)
					toolFill = new EraseAreaTool(getCurTab());
				else
					toolFill = new FillTool(getCurTab());
				// The EraseArea tool is a FillTool subtype, so it shares the fill panel and the
				// colour setting.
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

				// The text tool keeps a selected layer only when it is a text layer; any other
				// selection is dropped before it opens.
				if (getCurTab().getSelectedLayer() != null && !getCurTab().getSelectedLayer().isTextLayer())
					getCurTab().selectCanvas(false);

				previewMode = true;
				// Text selection changes trigger a fast redraw.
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
			// Select uses CropTool in Delete mode; its panel is shown before the tool is
			// installed.
			if (type == Select) {
				if (noNewActionAllowed())
					return;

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

				// Rebuilds the saved actions list and the command rows before showing the panel.
				refresh_saved_actions();
				toggleFooterOptions(Actions);
				reset("actions");
				getCurTab().setTool(new MoveTool(getCurTab()));
				assignBackKey(true);
			}
			if (type == Browser) {
				// Browser requires params as {Boolean newProject, String url}; null url opens the
				// browser without an address.
				boolean newProject = (Boolean) params[0];
				String url = (String) params[1];
				showBrowser(newProject, url);
				toggleFooterOptions(Browser);
			}
			// Reached only by an OpenOptions that did not return early; it also sets curAType to
			// this type.
			startOptionsActionMode(type);
		}

		if (action == CloseOptionsCancel) {
			// Focus listeners are muted while panels are taken down, and re-enabled near the end
			// of the cancel.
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
				// Returns to the zoom recorded when the tool opened.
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
				// Cancel works in levels: an open detail panel only closes back to the filter list
				// and returns with Effects still open; otherwise a selected filter is first
				// deselected, which also returns when the effects bar is not always visible. Only
				// a cancel with nothing selected closes the tool.
				if (chosen_details_filter_id != -1) {

					setChosenFilter(-1);
					applyEffects();
					mnuTitle.setTitle(getOptionsTitle(type));

					if (isEffectsBarAlwaysVisible()) {
						show_main_toolbars();
						actionModeCompat.closeActionMode();
					}

					assignBackKey(true);

					// Keeps the back-key cancel active for the next level.
					keepRunCloseOptionsCleanup = true;
					return;
				} else {	// also cancel selected filter if any
					D.w("selected_filter_id=" + selected_filter_id);
					if (selected_filter_id != -1) {

						selectFilter(-1, -1);

						if (!isEffectsBarAlwaysVisible()) {
							assignBackKey(true);

							prevAType = Effects;
							D.w("prevAType=" + prevAType);
							return;
						}
					}
					// else if none selected normally close
					prevAType = null;
					D.w("prevAType=" + prevAType);

					getCurTab().setTool(new MoveTool(getCurTab()));
					show_main_toolbars();
					if (!isEffectsBarAlwaysVisible()) {
						getCurrentPagerEffectsList().removeAllTabs();
						effects_options.setVisibility(View.GONE);
					}
					runCloseOptionsCleanup = false;
					// Stops thumbnail work and drops the shared preview image.
					cleanupEffectTool();
				}
			}
			if (type == Frames) {
				// The frame list is emptied and flagged uninitialised, so reopening rebuilds it.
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

				// close_select_options also closes the action mode.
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

			// Clearing curAType before closing the action mode lets the close callbacks see that
			// no tool is open any more.
			curAType = null;

			if (actionModeCompat.isActionModeOpened())
				actionModeCompat.closeActionMode();

			ignoreFocusChanges = false;
			if (hasCurTab()) {
				// Drops cached renders so the full redraw shows the document without any tool
				// preview.
				getCurTab().clearBuffers();
				getCurTab().refreshFull();
			}
		}

		if (action == CloseOptionsOk) {
			ignoreFocusChanges = true;
			if (type == LayerProperties) {
				if (noNewActionAllowed())
					return;

				// Commits position, alpha and overlay from the layer properties tool through the
				// document's doAction.
				getCurTab().doAction(getCurTab().currentTool, false, new Object[] { toolLayerProperties.x, toolLayerProperties.y, toolLayerProperties.alpha,
						toolLayerProperties.overlay });

				getCurTab().setTool(new MoveTool(getCurTab()));
				show_main_toolbars();
				move_options.setVisibility(View.GONE);
			}
			if (type == Align) {
				if (noNewActionAllowed())
					return;

				// Commits the preview command built by previewAlign.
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

				// Chooses the cheapest command for the final transform: a plain move when scales
				// are 1 and rotation is 0, a FlipCommand for mirrored scales or right-angle
				// rotations, and the generic transform only otherwise. All comparisons use a
				// tolerance of 0.01.
				TransformTool.Transform transform = toolTransform.getSafeTransform();
				boolean appliedFastCommand = false;
				if (!transform.isIdentity()) {
					float eps = 0.01f;
					float sX = transform.scaleX, sY = transform.scaleY, r = transform.rotation, tX = transform.translateX, tY = transform.translateY;
					// Normalises the angle into [0, 360): for r = -90, (-90 % 360 + 360) % 360 =
					// 270, which then selects FlipCommand mode 5.
					r = (r % 360 + 360) % 360;

					// Angles within 0.01 of 0 or of 360 both count as no rotation, so 359.995 is
					// treated like 0.
					boolean noRotation = Num.isWithin(r, 0, eps) || Num.isWithin(r, 360, eps);
					if (noRotation) {	// no rotation
						if (Num.isWithin(sX, 1, eps)) {	// scaleX not flipped
							if (Num.isWithin(sY, 1, eps))	{// scaleY not flipped either => no rotation, no flip
								// Only the integer translation is applied, e.g. tX = 12.7 becomes
								// 12.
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

					// Anything else, such as a 45 degree rotation or a 1.5 scale, goes through the
					// tool with the full matrix values.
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

				// The detail panel's filter wins when its id is above 0; otherwise the selected
				// filter is used, and -1 means nothing to apply.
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

					Filter filter = allFilters.get(filterId);
					BEA.sendBehaviorEvent("filter applications", filter.name, 0.025f);
					BEA.sendBehaviorEvent("filter applications [cat " + filter.category + "]", filter.name, 0.025f);

					if (chosen_details_filter_id == -1)
						BEA.sendBehaviorEvent("filter preset applications", filter.getPresetLogName(selected_filter_preset_id), 0.25f);
					else {
						// For the analytics event, each property value is turned into text with
						// its property's stringify, e.g. "Blur [4, true], size=800x600".
						Object[] v = new Object[MAX_PROPS];
						_readChosenFilterProps(v);
						StringBuilder sb = new StringBuilder();
						for (int i = 0; i < filter.properties.length; ++i)
							sb.append((i > 0 ? ", " : "") + filter.properties[i].stringify(v[i]));
						BEA.sendBehaviorEvent("filter application settings", filter.name + " [" + sb + "], size=" + getCurTab().getWidth() + "x" + getCurTab().getHeight());
					}

					staticView = false;
					// Commits the effect preview as a real command.
					getCurTab().applyPreviewCommand();

					getCurTab().setTool(new MoveTool(getCurTab()));
					show_main_toolbars();
					cleanupEffectTool();

					getCurrentPagerEffectsList().removeAllTabs();

					prevAType = null;
					D.w("prevAType=" + prevAType);

					// With the effects bar always visible the panel stays open for the next
					// effect, the detail panel is closed and preview is switched off.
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

				// A frame must be selected before confirming.
				if (selected_frame == -1) {
					msg(t(R.string.alert_select_desired_effect));
					return;
				}
				frames_holder.removeAllViews();
				frames_initilised = false;
				staticView = false;

				// The frame is applied as an undoable command, replacing the live preview.
				getCurTab().executeCommand(new FramesCommand(getCurTab(), frames[selected_frame]));

				getCurTab().setTool(new MoveTool(getCurTab()));
				show_main_toolbars();
				frames_options.setVisibility(View.GONE);
			}
			if (type == Stickers) {
				// selectSticker performs the sticker command; when it returns true the common end
				// of confirmation still runs below.
				if (noNewActionAllowed() || !selectSticker())
					return;
			}
			if (isSelectionToolType(type)) {
				if (noNewActionAllowed())
					return;

				// Crop mode commits through the tool; the other selection modes close the panel
				// first and pass two flags, {true, false} for Delete, {true, true} for Separate
				// and {false, true} for Duplicate.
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

				// Nothing is committed if the user drew nothing.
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

				// Shape parameters in the order the tool expects; corner roundness is stored as a
				// percentage and sent as a fraction, so 25 becomes 0.25.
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
				// Text parameters in the order DrawTextCommand stores them, including shadow
				// settings.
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

				// Runs only the rows the user left selected, in list order from the top.
				ArrayList<AbstractCommand> commands = new ArrayList<>();
				for (int i = 0; i < actions.getTabCount(); ++i) {
					View btn = actions.getTabAt(i);
					if (!btn.isSelected())
						continue;
					AbstractCommand command = (AbstractCommand) btn.getTag();
					commands.add(command);
				}
				// Refuses to run an empty selection.
				if (commands.size() <= 0) {
					msg(t(R.string.alert_select_actions_to_run));
					return;
				}
				getCurTab().runActions(commands);
				getCurTab().setTool(new MoveTool(getCurTab()));
				show_main_toolbars();
				select_options.setVisibility(View.GONE);
			}
			if (type == Browser) {
				// Starts loading the typed address and returns with the browser still open;
				// loadLayerFromUrl closes the browser once the load succeeds.
				loadLayerFromUrl(beBrowser.getText(), browser_newProject);
				return;
			}
			// Every confirmation that reaches here clears the tool, closes the action mode and
			// redraws.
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

				// Reset needs an open detail panel and a filter with properties; it then rebuilds
				// the inputs and re-applies the effect.
				if (chosen_details_filter_id == -1)
					msg(t(R.string.alert_select_desired_effect));
				else if (allFilters.get(chosen_details_filter_id).properties.length <= 0)
					msg(t(R.string.alert_effect_has_no_properties));
				else
					reset("effects");
			}
			// Frames, stickers and the browser have nothing to reset.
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


protected void cancelCurrentAction()
{
	// Up to three cancels are tried while a tool stays open, because a cancel can leave Effects
	// open (detail panel or selected filter) or reopen a remembered tool. The state before the
	// attempt is captured for the debug report.
	ToolType pre_curAType = curAType;
	BEDocument pre_getCurTab = getCurTab();
	String pre_getCurTab__recycleTrace = pre_getCurTab != null ? pre_getCurTab.__recycleTrace : "?";
	// retry up to 3 times while the tool is still open
	try 
	{ 
		for(int i=0;i<3 && curAType!=null;i++)
			doAction(ToolAction.CloseOptionsCancel, curAType, null);
	} 
	catch(Throwable e) 
	{
		// Errors are reported unless F.hasIgnorableRootError accepts them for the tab that was
		// current.
		if(!F.hasIgnorableRootError(e, pre_getCurTab))
			BEA.sendDebugEvent("BEFragment.cancelCurrentAction() error", 
				"e="+ErrorDescriptor.getExceptionInfo(e)+
				", pre_curAType="+pre_curAType+", pre_getCurTab="+pre_getCurTab+
					", pre_getCurTab__recycleTrace="+pre_getCurTab__recycleTrace);
	}
}

///////////////////////////////
// error checks before starting actions 
public boolean fragNotInitialisedOrNoNewActionAllowed()
{
	// Also refuses work before the fragment has finished initialising.
	return !initialised || noNewActionAllowed();
}

/* checks current tab, worker and lock */
public boolean noNewActionAllowed()
{
	// Checks in order: a current tab, its worker, its initialisation and no long progress. The
	// first failure shows a message, the first three also send a debug event, and the callers are
	// printed whenever work is refused.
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
				getCurTab().__recycleTrace);
		action_canceled = true;
	}
	else if(tab.initialized==false) 
	{ 
		msg(t(R.string.doc_not_initialized));
		BEA.sendDebugEvent("BEFragment.noNewActionAllowed() tab not initialized",
				"trace="+ErrorDescriptor.getTrace()+", __recycleTrace="+
				getCurTab().__recycleTrace);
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

protected void close_select_options()
{
	// Installs MoveTool only when a tab exists, but always restores the main toolbars, hides the
	// select panel and closes the action mode.
	if(hasCurTab())
		getCurTab().setTool(new MoveTool(getCurTab()));
	show_main_toolbars(); 
	select_options.setVisibility(View.GONE);
	actionModeCompat.closeActionMode();
}
// END TOOLBAR 
////////////////////////////////////////

// DATABASE 
protected void refresh_saved_actions()
{
	// Rebuilds the saved actions list: first the Undo history row with tag 0, then one row per
	// saved action sorted by name with its database id as tag, and finally the command rows for
	// the current selection.
	saved_actions.removeAllTabs();

	ListItem btn = new ListItem(ct, t(R.string.Undo_history));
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
	// The do-while only runs when the cursor has rows, since moveToFirst on an empty cursor leaves
	// it unpositioned.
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
			// Only saved actions get a context menu; the Undo history row does not.
			registerForContextMenu(btn);

		} while (row.moveToNext());
	}
	refresh_commands();
}

protected void refresh_commands()
{
	// A saved action id above 0 lists its stored commands; 0 lists the run history.
	if(curr_action>0) 
		refresh_action_commands(curr_action);
	else 
		refreshHistoryCommands();
}

protected void select_action(View v)
{
	// The row's tag is the action id (0 for history); selecting it rebuilds the command rows.
	int id = (Integer)v.getTag();
	curr_action = id;	
	curr_action_btn = v;
	saved_actions.selectTab(v);
	refresh_commands();
}

public void refreshHistoryCommands()
{
	actions.removeAllTabs();
	// History commands are added oldest first; since addAction inserts at index 0, the newest ends
	// up at the top.
	AbstractCommand[] commands = getCurTab().layersHistory.getAllRunCommands();
	for(int i=0; i<commands.length; i++)
		addAction(commands[i], false);
}
protected void refresh_action_commands(int action_id)
{
	actions.removeAllTabs();
	
	// Column layout of the commands table: id at 0, name at 2, target layer ids at 4, and
	// serialized properties from column 5 onward.
	row = db.query("SELECT * FROM "+SQLoh.Tbl.commands+" WHERE action_id="+action_id+" ORDER BY id asc");
	row.moveToFirst();
	if(row.getCount()>0)
	{
		do {
			int id = Integer.parseInt(row.getString(0));			
			String name = row.getString(2);
			String layerIds = row.getString(4);
			byte[][] params = new byte[MAX_PROPS][];
			for(int i=0; i<Math.min(MAX_PROPS, row.getColumnCount()); i++)
			{
				try {
					// A property that cannot be read is reported and left null, so the command is
					// still rebuilt with the remaining values.
					params[i] = row.getBlob(i+5);
				}
				catch(Throwable e)
				{ 
					msg("Error reading property no. "+i+". "+e.getMessage());
					params[i] = null;
					handleProcessError(e);
				}
			}
			
			// Commands that fail to rebuild come back null and are skipped; the rest keep their
			// database id for deletion.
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
	// Parses comma-separated layer ids, e.g. "1,3" gives [1, 3]; empty text or "null" gives null,
	// and unparsable ids are reported and skipped.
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


protected AbstractCommand getCommandByName(String name, String layerIds, byte[][] params)
{
	// Maps a stored command name to its constructor. The positions in params must match the order
	// in which each command wrote its params when saved; any name not listed is treated as a
	// filter and all its params are unserialized. A failed cast or read shows a message, is
	// reported and yields null.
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
			// Filter commands receive every stored property unserialized, nulls included.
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
	// Each command row shows the command name and an icon named after it, falling back to a
	// generic icon when no drawable with that name exists; the command itself is the tag.
	// Saved-action rows start selected so confirming runs all of them, tapping toggles the
	// selection, and new rows go to the top.
	try {
		ListItem btn = new ListItem(ct);
		btn.setText(action!=null ? action.name : "(invalid action)");
		btn.setTag(action);
		if(history)
			btn.setSelected(true);
		btn.setIcon(_themeDrwBkg(action==null || app.getDrawableId(action.name)==0 ? "ic_brush_magic_black_32dp" : action.name));
		btn.setBackgroundResource(getThemeAttr(R.attr.selectableItemBackground));
		btn.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { v.setSelected(!v.isSelected()); }	});
		registerForContextMenu(btn); 
		actions.addTab(btn, 0);
	} 
	catch(IndexOutOfBoundsException e)
	{
		throw e;
	}
	
}
public Drawable _themeDrwBkg(String name) {
	// Dark theme uses the drawable with a "_light" suffix; light theme uses the plain drawable
	// tinted by the theme.
	return !((BEApplication)((BEActivity)activity).app).settLightTheme ? ((BEActivity)activity).getResourceDrawable(name+"_light") :
		((BEActivity)activity).getDrawable(name, R.attr.drawableTint);
}


////////////////////////////////////////
// TOOLS

protected void showDoc(boolean tool_mode)
{
	// Shows the current document; in tool mode it is also redrawn quickly.
	if(hasCurTab()) 
	{
		getCurTab().setVisibility(View.VISIBLE);
		getCurTab().invalidateSurfaceView();
		if(tool_mode)
			getCurTab().refreshFast();
	}
}

protected View getToolbarView(ToolType type) { 
	// Panel for each tool type; every ToolType has one, so null only comes back for a null type.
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

/**
 * Every tool panel is shown; the show-more flags are only stored.
 */
protected boolean getMoreOptionsVisibility(ToolType type) { return true;
	}

protected void setMoreOptionsVisibility(ToolType type, boolean on) {
		// Records the choice per tool and refreshes the menu item.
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

protected void updateMoreOptionsVisibility(ToolType type) {
		
		// The menu item is always shown checked, regardless of the flags.
		final boolean on = true;
			
		if(mnu_show_more!=null) {
			mnu_show_more.setChecked(on);
			mnu_show_more.setIcon(themeToggle(R.drawable.ic_tune_black_24dp, R.drawable.ic_tune_off_black_24dp, on));
		}
			
		if(noNewActionAllowed())
			return;
	}
protected void toggleFooterOptions(ToolType type) { toggleFooterOptions(type, true); }
/**
 * Fill and erase-area share the fill panel.
 */
boolean isFillAreaTool(ToolType type){
	return type == ToolType.FillArea || type == ToolType.EraseArea; 
}
/**
 * Pencil and eraser share the pencil panel.
 */
boolean isPencilTool(ToolType type){
	return type == ToolType.Pencil || type == ToolType.Eraser;
}
protected void toggleFooterOptions(ToolType type, boolean manual_settings_update) {
	
	// Toolbar-based tools get their panel built here, with manual_settings_update passed on as the
	// reset flag. Since getMoreOptionsVisibility returns true, the tool panel is shown and
	// no_tool_options hidden. The layers drawer is closed and the action bar tabs updated.
	boolean footer_visible = getMoreOptionsVisibility(type); 
	if( type==ToolType.Text || type==ToolType.Shapes || isTransformToolType(type) || isSelectionToolType(type) || isFillAreaTool(type) || isPencilTool(type) || type==ToolType.Align || type==ToolType.Zoom || type==ToolType.LayerProperties)
	{
		footer_visible = true;
		_buildToolPanel(type, manual_settings_update);
	} 
	
	if(footer_visible)
		updateMoreOptionsVisibility(type);

	if(type==ToolType.Effects) {
		// Effects reopens later when a detail panel, or (without an always-visible bar) a filter
		// with a preset, is selected.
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
	// With the effects bar always visible only an open detail panel counts; otherwise a selected
	// filter with a selected preset counts too.
	return isEffectsBarAlwaysVisible() ? 
			chosen_details_filter_id != -1 :
				chosen_details_filter_id != -1 || (selected_filter_id != -1 && selected_filter_preset_id != -1);
}
// END TOOLS
////////////////////////////////////////

protected BEDocument addDoc(String name, String path, boolean select)
{
	// Adding a document closes any open tool first; a tool left open while there were no tabs
	// (other than the browser) is reported as a debug event.
	if(curAType!=null)
	{
		if(tabs.size() == 0 && curAType!=ToolType.Browser)
			BEA.sendDebugEvent("unclosed tool", "addDoc("+name+", "+path+", "+select+
					"), info="+ErrorDescriptor.getStandardInfo()+", tabs.size()="+
					tabs.size()+", curAType="+curAType+", __startActionModeTrace="+__startActionModeTrace);
		cancelCurrentAction();
	}
	// The document builds its views inside editor_body; a non-empty path marks it as saved since
	// it matches the file.
	final BEDocument newDoc = new BEDocument(ct, path, this);
	D.w();
	newDoc.rebuildViews(editor_body, true);
	if(path!=null && path.length()>0)
		newDoc.saved = true;
	
	if(!select) 
		newDoc.setVisibility(View.GONE);
	
		// The id is the list size at the time of adding, so ids can repeat after documents close.
		newDoc.id = tabs.size();
		newDoc.name = name;
		
		tabs.add(newDoc);
		
		addActionbarTab(newDoc);
		updateActionBar();
		
		// Worker events: colours picked on the canvas go to the active colour picker, or else to
		// the pencil with a message such as "#FF112233", and deleted layers lose their thumbnail
		// row.
		newDoc.worker.setEvents(new BEViewEvents(null) {
			@Override public void onZoom(float zoom) {   }

			@Override
			public void onColorChange(int newColor) {
				if(activeColorPicker != null) 
				{
					activeColorPicker.setColor(newColor);
					activeColorPicker.setPickerActive(false);
				} 
				else if(toolPencil != null) 
				{ 
					currColor = newColor;
					toolPencil.setColor(currColor);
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
		// A document added without selection stays hidden until selected.
		if(select)
			selectDocument(newDoc);
		// The options menu is rebuilt when the activity already has one.
		if(((BEActivity)activity).menu!=null)
		{
			menu_2.clear();
			inflateMenu();
		}
		return newDoc;
}


	public void onAddLayer(BELayer layer) {
		// Runs after a layer is added to the current document with a live worker: opens the layers
		// drawer when appropriate, applies a pending wallpaper request, then either runs the
		// pending startAction once or restarts the layers action mode.
		if (layer != null && hasCurTab()) {
			if (getCurTab().worker != null) {
				showLayersBarsIfNecesary();
				if (autorun_set_wallpaper) {
					autorun_set_wallpaper = false;
					getCurTab().setAsWallpaper();
				}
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
		// Only plain navigation (no tool or MoveTool) shows the layers mode: on with a selected
		// layer, closed otherwise.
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
	public void assignBackKey(boolean on) {
		// True makes the next back press cancel the open tool.
		this.runCloseOptionsCleanup = on;
	}

	@Override
	public void selectDocument(BEDocument newTab) {
		// Before switching, the old document's layer is deselected, its surface marked as not
		// drawn and any open tool cancelled. The Errors below are thrown after the base class has
		// already switched, for a null or recycled document.
		if (newTab == getCurTab()) return;
		if (hasCurTab()) {
			if (getCurTab().getSelectedLayer() != null)
				getCurTab().selectCanvas(false);
			getCurTab().getPainter().shared.surfaceDrawn = false;
			doAction(ToolAction.CloseOptionsCancel, curAType, null);
		}

		super.selectDocument(newTab);

		if (newTab == null) throw new Error("invalid doc=" + newTab);
		if (newTab.recycled) throw new Error("invalid state: can not select a recycled tab: doc.recycled=" + newTab.recycled);

		// Rebuilds the layer thumbnails and filter thumbnails for the new document.
		recreateLayerThumbsList();
		onTabOrDocumentLayerStateOrSelectionChanged(false);


		if (newTab.getSelectedLayer() != null)
			newTab.selectCanvas(false);
		updateActionbarSelectedTab();

		newTab.refreshFast();
		updateTitle();
	}
	//  ---------- Frames Tool ----------
	protected void initFrames() {
		// One row per frame with a thumbnail scaled to the thumb size, tagged with its index as
		// text and preselected when it matches selected_frame. Two extra rows follow: Collections,
		// which closes the tool and lets an external app answer GET_FRAME (request 6), and Open
		// url, which opens the browser in frame mode.
		frames_initilised = true;
		int i = -1;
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
					// Tapping a frame previews it and moves the selection highlight to that row.
					int id = Integer.parseInt((String) v.getTag());
					selectFrame(id);
					deselectAllFrames();
					v.setSelected(true);
				} });
		}
		ListItem btn = new ListItem(activity);
		frames_holder.addView(btn);
		btn.setText(t(R.string.Collections));
		btn.setTag("0");
		Drawable d = app.getResourceDrawable(R.drawable.frames_collections_128);
		btn.setIcon(d);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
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
				// The browser opens on a prebuilt image search for frames, as an import rather
				// than a new project.
				browser_mode = "frame";
				String terms = "frame";
				doAction(ToolAction.OpenOptions, ToolType.Browser, null, new Object[]{false, "https://www.google.com/search?tbm=isch&q=" + terms + "&tbs=ift:png,isz:l,imgo:1"});
			} });
	}

	protected void deselectAllFrames() {
		// Clears the selected state of every row, including the two extra rows.
		for (int i = 0; i < frames_holder.getChildCount(); i++)
			frames_holder.getChildAt(i).setSelected(false);
	}

	protected void selectFrame(int id) {
		// Previews a frame once the list exists: the view is forced to fit the selection and the
		// tool shows the frame.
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
		// Hands the selected frame value to the frames tool while the list is built.
		if (frames_initilised)
			toolFrames.setValues(getCurTab(), frames[selected_frame]);
	}

	public Drawable resizedDrawable(Drawable image, int dstW, int dstH, Drawable sticker) {
		// Draws the image letterboxed into a dstW x dstH bitmap: a 200x100 source into 60x48 gives
		// p = min(0.3, 0.48) = 0.3, so it is drawn 60x30 at offset (0, 9). An optional sticker is
		// drawn at screen density in the bottom-right corner. Both drawables must be
		// BitmapDrawables; a null image gives a message and null.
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


	public float fitZoom(int srcW, int srcH, int dstW, int dstH) {
		// Largest uniform scale that fits the source inside the destination.
		float p = (float) dstW / (float) srcW;
		float p1 = (float) dstH / (float) srcH;
		p = Math.min(p, p1);
		return p;
	}
	//  ---------- Stickers Tool ----------
	protected void initStickers() {
		// One row per sticker with a scaled thumbnail; tapping applies the sticker at once. A
		// Collections row closes the tool and opens sticker apps, and an Open url row opens the
		// browser in sticker mode on a prebuilt image search.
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
		// The app list is loaded asynchronously, then the chooser for GET_BITMAP (request 5) is
		// started on the UI thread; the load result is not checked.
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

	protected void selectSticker(int id) {
		// A tap previews the sticker and then immediately commits it through selectSticker.
		if (!stickers_initilised) return;
		staticView = true;
		selected_sticker = id;
		try {
			getCurTab().zoomToFitSelectionForced();
		} catch (Throwable e) { handleProcessError(e); }
		applySticker();
		selectSticker();
	}

	protected boolean selectSticker() {
		// Commits the selected sticker as a command covering the visible canvas rectangle. When it
		// finishes, the new sticker layer is selected and the Transform tool opens so it can be
		// placed. Returns false when no sticker was selected or an error occurred.
		D.w();
		try {
			if (selected_sticker == -1) {
				msg(t(R.string.alert_select_desired_effect));
				return false;
			} else {
				stickers_holder.removeAllViews();
				stickers_initilised = false;
				staticView = false;
				final StickersCommand stickerCmd = new StickersCommand(getCurTab(), stickers[selected_sticker], getCurTab().getPainter().getCanvasVisRectF());
				getCurTab().executeCommand(stickerCmd, new Runnable() {
					@Override public void run() {
						D.w();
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
		// Hands the selected sticker value to the stickers tool.
		if (stickers_initilised)
			toolStickers.setValues(getCurTab(), stickers[selected_sticker]);
	}

	//  ---------- Resources ----------

	public int filterR(String name) {
		// Drawable resource names are built from lowercase names, e.g. "Abc" gives effect_abc_128.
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
		// Resets the tool named by key, the same keys doAction passes; errors are reported rather
		// than thrown, and keys with no branch such as "actions" do nothing.
		D.w("action="+action);
		try {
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

	public int getFontIndex(String fontName) {
		// Returns the index of the font with this name in fontInfos, or -1 when none matches.
		int i;
		for (i=0;i<fontInfos.size();i++) {
			FontInfo fontInfo = fontInfos.get(i);
			if (fontInfo.name.equals(fontName))
				break;
		}
		if (i<0||i>=fontInfos.size()) i = -1;
		return i;
	}
	protected void initFontsList() {
		// Adds the three system faces and then every file in the fonts asset folder, named by the
		// text before the first dot, so "myfont.ttf" becomes "myfont". Runs once per fragment.
		if (!fontsListInitialised) {
			fontsListInitialised = true;
			fontInfos.add(new FontInfo(am, "sans", Typeface.SANS_SERIF, true));
			fontInfos.add(new FontInfo(am, "serif", Typeface.SERIF, true));
			fontInfos.add(new FontInfo(am, "monospace", Typeface.MONOSPACE, true));
			try {
				am = getAssets();
				String[] list = am.list("fonts");
				for (int i = 0; i < list.length; i++) {
					String file = list[i];
					String filename = file.substring(0, file.indexOf("."));
					fontInfos.add(new FontInfo(am, filename, file));
				}
			} catch (Throwable e) { handleProcessError(e); }
		}
	}
	public void initFonts() {
		// Builds the names list once; a failure re-arms the flag for a later try. An empty font
		// list is an Error.
		if (!fontsInitialised)
			try {
				fontsInitialised = true;
				initFontsList();
				fontNamesList = new ArrayList<>(fontInfos.size());
				for (FontInfo fi : fontInfos)
					fontNamesList.add(fi.name);
			} catch (Throwable e) {
				fontsInitialised = false;
				handleProcessError(e);
			}
		if (fontInfos.size() == 0) throw new Error("invalid fInfos.size()=" + fontInfos.size());
	}

	protected void addFontFromFile(String filepath) {
		// The name drops only the last extension, so "dir/My.Font.ttf" becomes "My.Font". Needs
		// initFonts and the text tool's adapter to exist, since both lists and the adapter are
		// updated.
		String name = new File(filepath).getName().replaceFirst("[.][^.]+$", "");
		FontInfo fi = new FontInfo(am, name, filepath);
		Typeface tf = fi.tryGetTypeface();
		if (tf == null) {
			dialog("The following file did not contain a valid font:\n\n" + filepath, "Invalid font");
			BEA.sendDebugEvent("Invalid custom font", "filepath=" + filepath);
		} else {
			fontInfos.add(fi);
			fontNamesList.add(name);
			fontNamesListAdapter.notifyDataSetChanged();
		}
	}

	public void prepareEditText(EditText et) {
		// Edit field with no refresh type and no listener, so changes go to the effects handler.
		prepareEditText(et, null, null);
	}


    public interface OnEditTextChangedListener {
        /**
         * Called when an edit field's value is committed.
         */
        void onTextChanged();
    }
    public enum RefreshType {
        /**
         * Redraw to run after a listener handles a committed value.
         */
        NONE, FAST, FULL
    }
    public class EditTextParams {
        /**
         * Bundles an edit field with its redraw type and listener for the numpad and focus
         * handlers.
         */
        EditText et;
        RefreshType refreshType;
        OnEditTextChangedListener onEditTextChangedListener;
        public EditTextParams(EditText et, RefreshType refreshType, OnEditTextChangedListener onEditTextChangedListener) {
            this.et = et;
            this.refreshType = refreshType;
            this.onEditTextChangedListener = onEditTextChangedListener;
        }
    }

    public void prepareEditText(final EditText et, final RefreshType refreshType, final OnEditTextChangedListener onEditTextChangedListener) {
        // The soft keyboard is hidden immediately; touches open the numpad popup instead, at most
        // once per MH.nanoSec(1) interval, with all text selected. The touch is always consumed.
        this.hideKeyboard(et); // do not show keyboard on first view (do it as early as possible)
        final EditTextParams etp = new EditTextParams(et, refreshType, onEditTextChangedListener);
        et.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (System.nanoTime() - lastTimeShownNumpad > MH.nanoSec(1)) {
                    final EditText et = (EditText) v;
                    // select all text and make focus but without showing soft keyboard
                    lastTimeShownNumpad = System.nanoTime();
                    AH.requestFocusWithoutKeyboard(activity, v);
                    et.selectAll();
                    NumpadPopupWindow npw = new NumpadPopupWindow(ct, null, app.settThemeResid, false, BEFragment.this);
                    npw.show(etp);
                }
                return true;
            }
        });

        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                D.w();
                // Returns early while initialised or while focus changes are muted; otherwise
                // losing focus commits the value and gaining it selects the text.
                if (initialised || ignoreFocusChanges) {
                    return;
                }
                final EditText et = (EditText) v;
                if (!v.isFocused()) { // Loosing focus
                    onEditTextChanged(etp);
                } else { // Gaining focus
                    et.selectAll();
                    hideKeyboard(v);
                }
            }
        });
    }
    void onEditTextChanged(EditTextParams etp) {
        // A listener takes priority and is followed by the requested redraw; without one the value
        // is treated as an effect property.
        if (etp.onEditTextChangedListener != null) {
            etp.onEditTextChangedListener.onTextChanged();
            if (etp.refreshType == RefreshType.FAST) {
                getCurTab().refreshFast();
            }
            if (etp.refreshType == RefreshType.FULL) {
                getCurTab().refreshFull();
            }
        } else {
            onEditTextChanged(etp.et);
        }
    }
    void onEditTextChanged(View view) {
        D.w("view=" + view);
        try {
            EditText editText = (EditText) view;
            // Turns a typed effect property value into seek bar progress. GEOM_PERC and PERC
            // values are percentages mapped onto the bar; an ANGLE from 0 to 360 wraps, so -30
            // gives 330 and 725 gives 5; other types offset by the minimum, so min 10 and value 25
            // give 15. Unparsable text is replaced by the field's default.
            if (curAType == ToolType.Effects) {
                if (chosen_details_filter_id == -1) {
                    msg(t(R.string.alert_select_desired_effect));
                } else {
                    FilterOptionData data = (FilterOptionData) editText.getTag();
                    Filter filter = allFilters.get(chosen_details_filter_id);
                    if(filter == null)
                        BEA.sendDebugEvent("BEFragment.onEditTextChanged() null filter", "chosen_filter_id=" + chosen_details_filter_id + ", filter=" + filter);
                    FilterProperty fp = filter.properties[data.id];

                    double val;
                    try {
                        val = Float.parseFloat(editText.getText().toString());
                    } catch (NumberFormatException e) {
                        editText.setText(data.defaultEditValue);
                        val = Float.parseFloat(data.defaultEditValue);
                    }

                    double progress;
                    if (fp.type == FilterProperty.Type.GEOM_PERC) {
                        double p = F.gunmix(fp.min, fp.max, val / 100);
                        progress = F.mix(0, data.seek.getMax(), p);
                    } else if (fp.type == FilterProperty.Type.PERC) {
                        progress = F.mix(0, data.seek.getMax(), val / 100);
                    } else {
                        int min = (int) (fp.min);
                        if (fp.type == FilterProperty.Type.ANGLE && min == 0 && fp.max == 360) {
                            progress = (val % 360 + 360) % 360;
                        } else {
                            progress = val - min;
                        }
                    }
                    // Setting the progress moves the bar, then the effect is re-applied.
                    data.seek.setProgress((int) progress);
                    applyEffects();
                }
            }

        } catch (Throwable e) {
            handleProcessError(e);
        }
    }
    protected void hideKeyboard() {
        // Any view of the window gives the token, so the width field is used.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(new_width.getWindowToken(), 0);
    }
    protected void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public void closeActiveDoc() {
        // After closing, the first remaining document is selected; closing the last one runs
        // onClosedLastTab, which exits here.
        try {
            deleteDoc(getCurTab());
            if (tabs.size() > 0) {
                selectDocument(tabs.get(0));
            } else {
                onClosedLastTab();
            }
        } catch (Throwable e) {
            handleProcessError(e);
        }
    }
    /** overwrite if needed **/
    protected void onClosedLastTab() {
        exit();
    }

    protected void updateMenuHistoryItems() {
        if (hasCurTab()) {
            if (mnuMainUndo != null) {
                // Undo and redo are enabled when at least one step is available.
                mnuMainUndo.setEnabled(getCurTab().layersHistory.canUndo(1));
            }
            if (mnuMainRedo != null) {
                mnuMainRedo.setEnabled(getCurTab().layersHistory.canRedo(1));
            }
        }
    }
    protected String getEffectsTitle() {
        return t(R.string.Effects);
    }
    protected String getOptionsTitle(ToolType type) {
        // Title for the options action mode; unmatched types show "Unknown".
        return type == ToolType.Actions ? t(R.string.Actions) :
                type == ToolType.Align ? t(R.string.Align) :
                        type == ToolType.Browser ? t(R.string.Open_url) :
                                type == ToolType.Crop ? t(R.string.Crop) :
                                        type == ToolType.Effects ? getEffectsTitle() :
                                                type == ToolType.FillArea ? t(R.string.Fill_Area) :
                                                        type == ToolType.EraseArea ? t(R.string.Erase_Area) :
                                                                type == ToolType.Flip ? t(R.string.Flip) :
                                                                        type == ToolType.Frames ? t(R.string.Frames) :
                                                                                type == ToolType.LayerProperties ? t(R.string.Layer_properties) :
                                                                                        type == ToolType.Pencil ? t(R.string.Draw) :
                                                                                                type == ToolType.Eraser ? t(R.string.Eraser) :
                                                                                                        type == ToolType.Resize ? t(R.string.Resize) :
                                                                                                                type == ToolType.Rotate ? t(R.string.Rotate) :
                                                                                                                		type == ToolType.Transform ? t(R.string.Transform) :
                                                                                                        				type == ToolType.Resize ? t(R.string.Resize) :
                                                                                                                        type == ToolType.Select ? t(R.string.Select) :
                                                                                                                                type == ToolType.Shapes ? t(R.string.Shapes) :
                                                                                                                                        type == ToolType.Stickers ? t(R.string.Stickers) :
                                                                                                                                                type == ToolType.Text ? t(R.string.Text) :
                                                                                                                                                        type == ToolType.Zoom ? t(R.string.Zoom) :
                                                                                                                                                                "Unknown";
    }

    void startLayersActionMode() {
        // Layers mode has no tool type.
        startActionMode(null, layersAM);
    }

    protected void startOptionsActionMode(ToolType type) {
        // Starts or switches the options mode for this tool.
        startActionMode(type, optionsAM);
    }

    protected void startActionMode(final ToolType type, final ActionModeListener amListener) {
        // Nothing happens when the same listener is already active for the same type. Otherwise
        // fresh callbacks are registered: start refreshes the layout, done confirms the tool (or
        // deselects the layer for the layers mode), and a close by the user cancels the tool. A
        // close caused by the browser favorites mode is ignored.
        if (actionModeCompat.getActionModeListener() != amListener || //
                (amListener instanceof OptionsActionMode && ((OptionsActionMode) amListener).type != type)) {

            __startActionModeTrace = ErrorDescriptor.getTrace();
            if (amListener instanceof OptionsActionMode)
                ((OptionsActionMode) amListener).type = type;
            amListener.setOnStartedActionModeListener(new Runnable() {
                @Override
                public void run() {
                    _updateLayout();
                    updateActionBar();
                }
            });

            amListener.setOnDoneActionModeListener(new Runnable() {
                @Override
                public void run() {
                    ToolType toolTypeToBeApplied = null;
                    if (amListener instanceof OptionsActionMode)
                        toolTypeToBeApplied = ((OptionsActionMode)amListener).type;

                    if (toolTypeToBeApplied == null) {
                        D.w("closing layers AM and selecting canvas");
                        // Done in the layers mode ends the layer selection.
                        getCurTab().selectCanvas(true);
                    } else {
                        doAction(ToolAction.CloseOptionsOk, toolTypeToBeApplied, actionModeCompat.getActionModeListener() == layersAM ? MenuType.LayerMenu : MenuType.OptionsMenu);
                    }
                }
            });

            amListener.setOnClosedActionModeListener(new Runnable2<ActionModeListener, Boolean>() {
                @Override
                public void run(ActionModeListener closedByAnotherActionBar, Boolean fromUser) {
                    // ignore being closed by the browser favorites action mode
                    if (closedByAnotherActionBar != null &&
                    		closedByAnotherActionBar.getName().equals("browser favorites")) {
                    	return;
                    }

                    ToolType toolTypeToBeClosed = null;
                    if (amListener instanceof OptionsActionMode)
                        toolTypeToBeClosed = ((OptionsActionMode)amListener).type;

                    // Only user closes cancel; programmatic closes come from doAction itself.
                    if (fromUser) {
                        if (toolTypeToBeClosed != null) {
                            if (!(actionModeCompat.getActionModeListener() == layersAM)) {
                                doAction(ToolAction.CloseOptionsCancel, toolTypeToBeClosed, null);
                            }
                        } else { // closing layers AM
                            // close canvas
                            if(closedByAnotherActionBar == null && hasCurTab()) {
                            	getCurTab().selectCanvas(true);
	                            D.w("canvas selected");
                            }
                        }
                    }
                    onBeforeCloseActionMode();
                    // onClosedActionMode runs only when no other action mode caused the close.
                    if (closedByAnotherActionBar == null)
                        onClosedActionMode();
                }
            });

            boolean treatAsNewState = false;
            if (amListener instanceof OptionsActionMode) {
                if(((OptionsActionMode)amListener).type != type)
                	treatAsNewState = true;
            }
            // curAType follows the mode being started, null for the layers mode.
            curAType = type;
            actionModeCompat.startActionMode(amListener, treatAsNewState, false);
        }
    }

    /** overwrite if needed **/
    protected void onBeforeCloseActionMode() {
        // Refreshes the layout and tabs before the mode's closing actions.
        _updateLayout();
        updateActionBar();
    }
    protected void _destroyApplyButton() {
    }

    protected void onClosedActionMode() {
        // A remembered tool is reopened once, cleared first so the reopening cannot loop;
        // otherwise the layers mode returns if a layer is selected. Any preview command left over
        // is cancelled.
        _destroyApplyButton();

        if (prevAType != null) {
            ToolType tmp_prevAType = prevAType;
            prevAType = null;
            D.w("prevAType=" + prevAType);
            doAction(ToolAction.OpenOptions, tmp_prevAType, null);
        } else {
            restartLayersActionModeIfLayerSelected();
        }
        // close current preview
        if (hasCurTab() && getCurTab().layersHistory != null) {
            getCurTab().cancelPreviewCommand();
        }
    }

    /** UI changes **/
    protected void _updateLayout() {
        // The bottom bar shows when no action mode or the layers mode is open, and also while
        // Effects is open with an always-visible bar; when shown with that bar the effects toolbar
        // is removed from it.
        if (isBottomBarAlwaysVisible()) {
            boolean showBottomBar = actionModeCompat.getActionModeListener() == null ||  //
                    actionModeCompat.getActionModeListener() == layersAM;
            if(isEffectsBarAlwaysVisible() && curAType == ToolType.Effects)
                showBottomBar = true;
            getBottomBar().setVisibility(showBottomBar ? View.VISIBLE : View.GONE);
            if(showBottomBar && isEffectsBarAlwaysVisible() && effectsMenuToolbar != null) {
            	((ViewGroup)effects_options).removeView(effectsMenuToolbar);
            }
        }
        _updateAdLayout();
        _updateLayersLock();
    }

    protected View getBottomBar() {
    	// The effects panel doubles as the bottom bar when the effects bar is always visible.
    	return isEffectsBarAlwaysVisible() ? effects_options : no_tool_options;
    }

    protected void _updateLayersLock() {
        LayersDrawerLayout ld = editor_layout;
        // The layers drawer is locked closed while an action mode is open and the layers are
        // hidden, and unlocked otherwise.
        ld.setDrawerLockMode(  //
                layersVisible ? LayersDrawerLayout.LOCK_MODE_UNLOCKED :  //
                        actionModeCompat.isActionModeOpened() ? LayersDrawerLayout.LOCK_MODE_LOCKED_CLOSED : LayersDrawerLayout.LOCK_MODE_UNLOCKED,
                Gravity.RIGHT);
    }

    void restartLayersActionModeIfLayerSelected() {
        // Restores the layers mode after a tool closes when a layer is still selected.
        if (hasCurTab() && getCurTab().getSelectedLayer() != null)
            startLayersActionMode();
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only a back key release during an action mode is handled here; everything else is left
        // to the caller.
        if (actionModeCompat.getActionModeListener() != null && actionModeCompat.getActionModeListener().actionMode != null &&
                event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            return handleBackPressed();
        }
        return false;
    }

    protected boolean paste() {
        // Imports files named in the clipboard text as layers; "a.png|b.png" gives two imports,
        // and entries that are not existing files are skipped. Returns false only when the
        // clipboard holds no text.
        boolean result = true;
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard.hasText()) {
            String clipboardText = clipboard.getText().toString();
            String paths[];
            if (clipboardText.indexOf("|") > -1)
                paths = clipboardText.split("[|]");
            else
                paths = new String[] { clipboardText };

            for (String path : paths)
                if (path.length() > 0) {
                    File f = new File(path);
                    if (f.isFile())
                        importImage(path, false);
                }
        } else {
            result = false;
        }
        return result;
    }

    public void showSaveDialog() {
        // Save dialog without a completion callback.
        showSaveDialog(null);
    }
    public void showSaveDialog(final Runnable1<Boolean> onFinishListener) {
        // Save dialog with format options. PNG disables the quality bar and pins it to the
        // maximum; JPG and WEBP restore the last user quality. With the options unchecked the
        // format is null and save picks it from the file extension. Browse opens a file manager
        // and Gallery saves to the default folder; cancelling the dialog reports false.
        BEA.sendBehaviorEvent("save dialogs", "save", 0.1f);

        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
        dlgAlert.setTitle(t(R.string.Save_location));

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View body = inflater.inflate(R.layout.dialog_save, null);

        final CheckBox showQualityOptions = (CheckBox) body.findViewById(R.id.show_quality_options);
        final RadioButton formatPng = (RadioButton) body.findViewById(R.id.format_png);
        final RadioButton formatJpg = (RadioButton) body.findViewById(R.id.format_jpg);
        final RadioButton formatWebp = (RadioButton) body.findViewById(R.id.format_webp);
        final SeekBar formatQuality = (SeekBar) body.findViewById(R.id.format_quality_bar);
        final LinearLayout qualityOptions = (LinearLayout) body.findViewById(R.id.quality_options);
        final TextView formatQualityText = (TextView) body.findViewById(R.id.format_quality_text);

        showQualityOptions.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                qualityOptions.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        qualityOptions.setVisibility(showQualityOptions.isChecked() ? View.VISIBLE : View.GONE);

        CompoundButton.OnCheckedChangeListener updateFormatOptions = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                formatQuality.setEnabled(!formatPng.isChecked());
                formatQuality.setProgress(formatPng.isChecked() ? formatQuality.getMax() : saveDialogQualityValue);
            }
        };
        formatPng.setOnCheckedChangeListener(updateFormatOptions);
        formatJpg.setOnCheckedChangeListener(updateFormatOptions);
        formatWebp.setOnCheckedChangeListener(updateFormatOptions);
        formatQuality.setEnabled(!formatPng.isChecked());
        formatQuality.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser)
                    saveDialogQualityValue = progress;
                formatQualityText.setText(progress + "%");
            }
        });
        // The quality starts at the bar's maximum.
        saveDialogQualityValue = formatQuality.getMax();
        formatQualityText.setText(saveDialogQualityValue + "%");

        // WEBP is offered only when supported.
        formatWebp.setVisibility(BEWorker.SaveFormat.WEBP.isSupported() ? View.VISIBLE : View.GONE);

        final Function<BEWorker.SaveFormat> getSaveFormat = new Function<BEWorker.SaveFormat>() {
            public BEWorker.SaveFormat run() {
                return showQualityOptions.isChecked() ? (formatJpg.isChecked() ? BEWorker.SaveFormat.JPG : //
                        formatWebp.isChecked() ? BEWorker.SaveFormat.WEBP : BEWorker.SaveFormat.PNG) : null;
            };
        };

        dlgAlert.setView(body);
        dlgAlert.setCancelable(true);
        dlgAlert.setNegativeButton(t(R.string.Cancel), null);
        dlgAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (onFinishListener != null)
                    onFinishListener.run(false);
            }
        });
        dlgAlert.setNeutralButton(t(R.string.Browse) + "...", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showFileManagerSaveAsDialog(getSaveFormat.run(), formatQuality.getProgress(), onFinishListener);
            }
        });
        dlgAlert.setPositiveButton(t(R.string.Gallery), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                BEA.sendBehaviorEvent("save dialogs", "to gallery", 0.1f);
                saveToGallery(getSaveFormat.run(), formatQuality.getProgress(), false, onFinishListener);
            }
        });
        dlgAlert.create().show();
    }


	protected void saveToGallery(BEWorker.SaveFormat saveFormat, int formatQuality, boolean waitForScanCompletedIfAddedToGallery, Runnable1<Boolean> onSaved) {
		// A new file name is generated in the storage folder and overwriting is allowed before
		// saving.
		BEDocument tab = getCurTab();
		if (tab == null)
			throw new Error("invalid state: getCurTab()=" + tab);
		tab.generateFilename(BESettings.STORAGE_PATH, saveFormat);
		tab.canOverwrite = true;
		save(saveFormat, formatQuality, waitForScanCompletedIfAddedToGallery, onSaved);
	}

	public void showQuickSaveDialog() {
		// Confirms replacing the existing file before saving over it.
		BEA.sendBehaviorEvent("save dialogs", "quick save", 0.1f);
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
		dlgAlert.setTitle((CharSequence) t(R.string.Confirm_replace));
		dlgAlert.setMessage((CharSequence) t(R.string.Confirm_replace_message));
		dlgAlert.setNegativeButton((CharSequence) t(R.string.Cancel), (DialogInterface.OnClickListener) null);
		dlgAlert.setPositiveButton((CharSequence) t(R.string.Replace_image), new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				BEA.sendBehaviorEvent("save dialogs", "replace", 0.1f);
				getCurTab().canOverwrite = true;
				BEFragment.this.save();
			}
		});
		dlgAlert.setCancelable(true);
		dlgAlert.create().show();
	}

	public void showReadOnlyQuickSaveDialog() {
		// For a file that cannot be written, offers the normal save dialog so a new location can
		// be chosen.
		BEA.sendBehaviorEvent("save dialogs", "read-only quick save", 0.1f);
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
		dlgAlert.setTitle((CharSequence) t(R.string.Read_only_image));
		dlgAlert.setMessage((CharSequence) t(R.string.Read_only_image_message));
		dlgAlert.setNegativeButton((CharSequence) t(R.string.Cancel), (DialogInterface.OnClickListener) null);
		dlgAlert.setPositiveButton((CharSequence) t(R.string.Save), new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				BEA.sendBehaviorEvent("save dialogs", "read-only save", 0.1f);
				showSaveDialog();
			}
		});
		dlgAlert.setCancelable(true);
		dlgAlert.create().show();
	}

	public void showFileManagerSaveAsDialog(BEWorker.SaveFormat saveFormat, int saveQuality, Runnable1<Boolean> onFinishListener) {
		// Remembers format, quality and callback for the result of request 2, then asks a file
		// manager app to pick a destination with the current path or "untitled" plus the default
		// extension, adjusted to the chosen format.
		BEA.sendBehaviorEvent("save dialogs", "file-manager", 0.1f);
		this.browseSaveFormat = saveFormat;
		this.browseSaveFormatQuality = saveQuality;
		this.onSaveAsPictureRequestListener = onFinishListener;

		String fileName;
		if (!Str.isEmpty(getCurTab().filepath))
			fileName = getCurTab().filepath;
		else // no name yet
			fileName = "untitled." + BEWorker.SaveFormat.DEFAULT.getDefaultExtension();
		if (saveFormat != null)
			fileName = saveFormat.fixExtension(fileName);

		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction("android.intent.action.POST_CONTENT");
		intent.putExtra("operation", 2);
		intent.putExtra("filepath", fileName);

		AppChooser.startActivity(activity, appsService.apps, intent, 2, false, false);
	}

	public void save() {
		// Saves with the format from the file path, default quality and no callback.
		save(null, -1, false, null);
	}

	public void save(final BEWorker.SaveFormat saveFormat, final int quality
			, boolean waitForScanCompletedIfAddedToGallery
			, final Runnable1<Boolean> onSaved) {
		// Saving needs an open document with a worker; a missing path is generated in the storage
		// folder. A null format is taken from the extension: "a.png" gives PNG, no extension gives
		// the default, and an unsupported one such as "a.bmp" shows a dialog and stops. The path's
		// extension is then made to match the format.
		if (!hasCurTab() || getCurTab().worker == null) {
			msg("Error: can not save file. No image opened.");
			return;
		}
		if (getCurTab().filepath == null) {
			getCurTab().generateFilename(BESettings.STORAGE_PATH, null);
		}
		String filePath = getCurTab().filepath;
		updateTitle();
		BEWorker.SaveFormat f = saveFormat;

		File file = new File(filePath);
		if (file.getName().length() == 0)
			msg(t(R.string.alert_invalid_file_path));
		else if (!file.getParentFile().exists())
			msg(t(R.string.alert_no_folder));
		else {
			// Check for supported save extension
			if (f == null) {
				String ext = BEWorker.SaveFormat.getExtension(filePath);
				if (ext != null) {
					f = BEWorker.SaveFormat.getByExtension(ext);
					if (f == null) {
						String msg = "Unsupported saving format: " + ext + "\n\nSupported formats are: png, jpg"
								+ (BEWorker.SaveFormat.WEBP.isSupported() ? ", webp" : "");
						dialog(msg, "Unsuppported format");
						return;
					}
				} else
					f = BEWorker.SaveFormat.DEFAULT;
			}
			filePath = f.fixExtension(filePath);
			msg(t("Saving image to $1", filePath));
			getCurTab().save(filePath, f, quality, waitForScanCompletedIfAddedToGallery, onSaved);
		}
	}

	public void createNew(BELayer layer) {
		// Opens a new document whose only layer is a copy of the given layer's bitmap at zoom 1;
		// on failure the partial bitmap is recycled and the user is told.
		addDoc(layer.getName(), null, true);
		BufferedImage bi = null;
		try {
			bi = new BufferedImage(layer.getBitmap(), getCurTab().worker);
			getCurTab().setZoom(1.0f, false);
			getCurTab().addLayer(bi, true, 0, 0);
			updateTitle();
			getCurTab().filepath = "";
		} catch (Throwable t) { // Out of memory?
			handleProcessError(t);
			if (bi != null)
				try {
					bi.recycle();
				} catch (IOException ioe) {
					handleProcessError(ioe);
				}
			msg("ERROR creating new sheet. " + t.getMessage());
		}
	}

	public void createNewJustDraw() {
		// Reads the size from the new-image fields and uses a fixed light HSV background.
		int w = Integer.parseInt(String.valueOf(new_width.getText()));
		int h = Integer.parseInt(String.valueOf(new_height.getText()));

		int backgroundColor = Color.HSVToColor(new float[]{35, .15f, .95f});

		createNewJustDraw(w, h, backgroundColor);
	}

	public void createNewJustDraw(int w, int h, final int backgroundColor) {
		// After the first layer arrives the pencil opens, then is replaced by a fresh pencil with
		// a dark default colour and a 3 dp default size.
		Runnable startAction = new Runnable() {
			@Override
			public void run() {
				doAction(ToolAction.OpenOptions, ToolType.Pencil, null);
				toolPencil = new PencilTool(getCurTab());
				currColor = Color.rgb(33, 33, 33);
				toolPencil.setDefaultColor(currColor);
				toolPencil.setDefaultPencilSize(pxFromDp(3));
				getCurTab().setTool(toolPencil);
			}
		};
		createNew(w, h, backgroundColor, startAction);
	}


	public void createNew(int w, int h, int backgroundColor, Runnable startAction) {
		// The document is added before the bitmap is allocated, so a failure such as running out
		// of memory closes it again and tells the user the requested size. startAction is stored
		// before addLayer so onAddLayer can run it.
		BEDocument newDoc = addDoc(t(R.string.Untitled), null, true);
		LogBitmap bmp = null;
		try { // Out of memory
			bmp = LogBitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			// new_transparent leaves the freshly created bitmap without the background fill.
			if (!new_transparent)
				bmp.eraseColor(backgroundColor);
			newDoc.setZoom(1f, false);
			updateTitle();
			this.startAction = startAction;
			newDoc.addLayer(new BufferedImage(bmp, getCurTab().worker), true, 0, 0);
		} catch (Throwable t) {
			if (bmp != null)
				bmp.recycle();
			closeActiveDoc();
			if (t instanceof OutOfMemoryError)
				msg("Not enough memory available to create new image of size " + w + " x " + h);
			else
				msg("Error creating new image: " + t.getMessage());
			handleProcessError(t);
		}
	}

	protected BEDocument isFileOpened(String filePath) {
		// Returns the open document with a live worker whose path equals the given one, or null.
		for (BEDocument doc : tabs)
			if (doc != null && doc.worker != null && doc.filepath != null && doc.filepath.equals(filePath))
				return doc;
		return null;
	}

	public void importImage(String filePath, boolean newImage) {
		importImage(filePath, newImage, false, null);
	}

	public void importImage(String filePath, boolean newImage, boolean stretchToCanvas, String title) {
		importImage(filePath, newImage, stretchToCanvas, title, null);
	}

	public void importImage(String filePath, boolean newImage, boolean stretchToCanvas, String title,
	                        BEAction onFinishListener) {
		File f = new File(filePath);
		if (!f.exists()) {
			msg(t(R.string.File_does_not_exist));
			return;
		}

		if (newImage) {
			if (title == null) {
				((BEActivity) activity).registerLastOpened(filePath);
				title = filePath.substring(filePath.lastIndexOf("/") + 1);
			}
			addDoc(title, filePath, true);
		} else {
			if (!hasCurTab()) {
				dialog("There is no opened image to import the picture over.\n\nThis can happen if you have run out of memory.", "Import Error");
				BEA.sendDebugEvent("BEFragment.importImage() import with null current-tab",
						"trace=" + ErrorDescriptor.getTrace() + ", tabs.size()=" + (tabs != null ? tabs.size() : "?"));
				return;
			}

			LayerImportCommand importCmd = new LayerImportCommand(getCurTab(), filePath, false, stretchToCanvas, null, onFinishListener);
			if (!newImage) {
				getCurTab().executeCommand(importCmd);
			} else {
				try {
					importCmd.execute(false);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		updateTitle();
	}

	public void updateTitle() {
		// The tab title of the current document gets a "*" prefix while unsaved, e.g.
		// "*photo.jpg".
		try {
			if (!exiting && hasCurTab()) {
				String docTitle = getCurTab().name;
				if (!getCurTab().saved)
					docTitle = "*" + docTitle;
				int index = tabs.indexOf(getCurTab());
				if (index > -1)
					((BEActivity) activity).tabLayout.getTabAt(index).setText(docTitle);
			}
		} catch (Throwable t) {
			handleProcessError(t);
		}
	}

	public MenuItem setContextListener(MenuItem mi) {
		// Routes a menu item's clicks to onContextItemSelected.
		mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				return BEFragment.this.onContextItemSelected(item);
			}
		});
		return mi;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The row's grandparent's parent tells which list it belongs to; command rows get the
		// history menu while the Undo history is selected and the saved action menu otherwise.
		contextMenuView = v;
		MenuInflater inflater = ((BEActivity) activity).getMenuInflater();

		// the list item sits three levels below the tabs view that holds it
		if (v.getParent().getParent().getParent() == actions) {
			ListItem el = (ListItem) v;
			if (curr_action_btn != undo_history)
				inflater.inflate(R.menu.actions_context, menu);
			else
				inflater.inflate(R.menu.history_context, menu);
			menu.setHeaderTitle(el.getText());
		} else if (v.getParent().getParent().getParent() == saved_actions) {
			ListItem el = (ListItem) v;
			inflater.inflate(R.menu.saved_actions_context, menu);
			menu.setHeaderTitle(el.getText());
		} else {
			menu.setHeaderTitle("Unknown context");
			setContextListener(menu.add(0, 0, 0, "Parent not found"));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Saved action rows can be renamed, deleted with their commands, or receive the copied
		// command; command rows can be run, deleted, copied, or used as an undo point.
		if (contextMenuView.getParent().getParent().getParent() == saved_actions) { // we have a saved actions list menu
			View el = contextMenuView;
			int savedActionId = (int) el.getTag();
			if (item.getItemId() == R.id.saved_action_rename) {
				renameActionBtn = (TabButton) el;
				showDialogFragment(DLG_RENAME, "dlg_rename_title", "dlg_rename");
			} else if (item.getItemId() == R.id.saved_action_delete) {
				db.delete("actions", "id=" + savedActionId);
				db.delete(SQLoh.Tbl.commands.toString(), "action_id=" + savedActionId);
				refresh_saved_actions();
				if (curr_action == savedActionId)
					select_action(undo_history);
			} else if (item.getItemId() == R.id.saved_action_paste) {
				if (copyCommand == null)
					msg(t(R.string.select_copy_command_first));
				else {
					// paste
					saveCommandToAction(savedActionId, copyCommand);
					select_action(el);
				}
			}
		} else if (contextMenuView.getParent().getParent().getParent() == actions) {
			View el = contextMenuView;
			AbstractCommand command = (AbstractCommand) el.getTag();
			if (item.getItemId() == R.id.action_run) {
				if (!noNewActionAllowed()) {
					ArrayList<AbstractCommand> commands = new ArrayList<AbstractCommand>();
					commands.add(command);
					getCurTab().runActions(commands);
				}
			} else if (item.getItemId() == R.id.action_delete) {
				db.delete(SQLoh.Tbl.commands.toString(), "id=" + command.id);
				select_action(curr_action_btn);
			} else if (item.getItemId() == R.id.history_action_run) {
				if (!noNewActionAllowed()) {
					ArrayList<AbstractCommand> commands = new ArrayList<AbstractCommand>();
					commands.add(command);
					getCurTab().runActions(commands);
				}
			} else if (item.getItemId() == R.id.history_action_undo) {
				if (!noNewActionAllowed()) {
					// Rows run newest first, so the first row undoes 1 step and the third row
					// undoes 3, that entry and the two newer ones above it.
					int count = (actions.indexOfTab(el) + 1); // undo up to and including the selected entry
					getCurTab().undo(count);
				}
			} else if (item.getItemId() == R.id.history_action_copy) {
				copyCommand = command;
				msg(t(R.string.command_copied));
			} else if (item.getItemId() == R.id.action_copy) {
				copyCommand = command;
				msg(t(R.string.command_copied));
			}
		} else
			msg("Context select error: parent not found");

		return true;
	}

	protected void saveCommandToAction(long action_id, AbstractCommand command) {
		// Writes one command row under an action: name, action id, comma-joined target layer ids,
		// the global flag, and each parameter serialized into prop0, prop1 and so on, stored as
		// NULL when null. Parameters beyond MAX_PROPS are dropped.
		D.w("");
		try {
			ContentValues cv = new ContentValues();
			cv.put("name", command.name);
			cv.put("action_id", action_id);
			cv.put("layers", Str.join(",", command.targetLayerIds));
			cv.put("all_canvas", command.applyGlobally() ? 1 : 0);
			for (int j = 0; j < Math.min(MAX_PROPS, command.params.length); j++) {
				Object prm = command.params[j];
				if (prm != null)
					cv.put("prop" + j, objectToBytes(prm));
				else
					cv.putNull("prop" + j);
			}
			db.insert(SQLoh.Tbl.commands.toString(), cv);
		} catch (Throwable t) {
			msg("Error saving command to action. " + t.getMessage());
			handleProcessError(t);
		}
	}

	/**
	 * Returns resulting byte array for Binding.
	 *
	 * @param ob Parcelable or Serializable object
	 * @return resulting bytes
	 * @throws java.io.IOException
	 */
	public byte[] objectToBytes(Object ob) throws IOException {
		// Serializable is checked first, so a type that is both is written with Java
		// serialization; anything else gives a message and null bytes.
		byte[] bs;
		if (Serializable.class.isInstance(ob))
			bs = ser(ob);
		else if (Parcelable.class.isInstance(ob))
			bs = parcelableToBytes((Parcelable) ob);
		else {
			msg("ERROR: Argument must be Serializable or Parcelable, but it is " + ob.getClass().getName());
			bs = null;
		}
		return bs;
	}

	/**
	 * Returns resulting byte array for SQLite.
	 *
	 * @param parcelable a Parcelable object
	 * @return resulting bytes
	 * @throws java.io.IOException
	 */
	public byte[] parcelableToBytes(Parcelable parcelable) throws IOException {
		// Marshals the object through a pooled Parcel, which is recycled before returning.
		Parcel parcel = Parcel.obtain();
		parcelable.writeToParcel(parcel, 0);
		byte[] dst = parcel.marshall();
		parcel.recycle();
		return dst;
	}

	protected Parcel bytesToParcel(byte[] src) throws IOException, ClassNotFoundException {
		// The read position is rewound so createFromParcel starts at the beginning; the caller
		// gets the Parcel.
		Parcel parcel = Parcel.obtain();
		parcel.unmarshall(src, 0, src.length);
		parcel.setDataPosition(0);
		return parcel;
	}

	public byte[] ser(Object ob) throws IOException {
		// Java serialization into a byte array.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(baos);
		out.writeObject(ob);
		return baos.toByteArray();
	}

	protected Rect bytesToRect(byte[] src) throws IOException, ClassNotFoundException {
		// Reads back a Rect written by parcelableToBytes.
		return Rect.CREATOR.createFromParcel(bytesToParcel(src));
	}

	protected RectF bytesToRectF(byte[] src) throws IOException, ClassNotFoundException {
		// Reads back a RectF written by parcelableToBytes.
		return RectF.CREATOR.createFromParcel(bytesToParcel(src));
	}

	protected Object unser(byte[] src) throws IOException, ClassNotFoundException {
		// Stored NULL columns unserialize to null.
		if (src == null)
			return null;
		ByteArrayInputStream bais = new ByteArrayInputStream(src);
		ObjectInputStream in = new ObjectInputStream(bais);
		return in.readObject();
	}

	protected void deleteDoc(BEDocument doc) {
		// Order matters: the document leaves the tab list before the current tab is cleared, which
		// cancels any open tool; a copied layer from it is forgotten; the layers list is cleared
		// if it was current; its surface leaves the view tree before the document is recycled.
		// Afterwards progress is interrupted and the menu rebuilt unless exiting.
		if (doc != null) {
			boolean wasCurTab = (getCurTab() == doc);
			tabs.remove(doc);
			if (wasCurTab)
				setCurTab(null);
			if (copy_layer_doc == doc) {
				copy_layer = null;
				copy_layer_doc = null;
			}
			if (wasCurTab)
				layersView.removeAllTabs();
			removeActionbarTab(doc);
			updateActionBar();
			BESurfaceView surfaceView = doc.getSurfaceView();
			if (surfaceView.getParent() instanceof ViewGroup) {
				((ViewGroup)surfaceView.getParent()).removeView(surfaceView);
			}
			doc.recycle();
		}

		System.gc();
		progressManager.interrupt();
		if (menu_2 != null) {
			menu_2.clear();
			if (!exiting)
				inflateMenu();
		}
	}


    @Override
    public void setCurTab(BEDocument newDoc) {
        // Clearing the current document first closes the open tool.
        if (newDoc == null && curAType != null)
            cancelCurrentAction();
        super.setCurTab(newDoc);
    }

    @Override
    public void setCurTabIndex(int newIndex) {
        // An index of -1 also closes the open tool first.
        if (newIndex == -1 && curAType != null)
            doAction(ToolAction.CloseOptionsCancel, curAType, null);
        super.setCurTabIndex(newIndex);
    }

    protected boolean handleBackPressed() {
        // Back key priority: before initialisation it exits; in the browser it goes back or clears
        // the address; during progress it interrupts and closes a document that never finished
        // loading; an open action mode handles it itself; a tool with back cleanup is cancelled;
        // otherwise it fits the view, then deselects the layer, then closes the document. After a
        // long press it only resets the flag.
        if (!initialised) {
            exit();
        } else {
            ActionModeListener amListener = actionModeCompat.getActionModeListener();
            ActionMode am = amListener != null ? amListener.actionMode : null;
            if (isBrowserMode() && beBrowser.isPageLoaded()) {
                if (beBrowser.canGoBack())
                    beBrowser.goBack();
                else
                    beBrowser.setText("");
                return true;
            } else if (hasCurTab() && isInProgress()
                    && (am == null || amListener == layersAM)) {
                interruptCurrentProgress();
                if (!getCurTab().initialized)
                    safelyCloseActiveDoc();
                return true;
            } if (am != null) {
                return false;
            } else if (runCloseOptionsCleanup) {
                doAction(ToolAction.CloseOptionsCancel, curAType, null);
                if (keepRunCloseOptionsCleanup == false)
                    runCloseOptionsCleanup = false;
                keepRunCloseOptionsCleanup = false;
                return true;
            } else if (longPressed == false) {
                if (hasCurTab()) {
                    try {
                        // The first back press after zooming fits the whole image; only a press at
                        // fit zoom moves on.
                        float fitZoom = getCurTab().getFitCanvasZoom();
                        if (getCurTab().getViewZoom() != fitZoom) {
                            // the image was not fully viewed, until now, so fit it
                            getCurTab().centerAndFit();
                            getCurTab().refreshFull();
                        } else if (getCurTab().hasSelectedLayer())
                            getCurTab().selectCanvas(true);
                        else
                            safelyCloseActiveDoc();
                    } catch (Throwable e) {
                        e.printStackTrace();
                        safelyExit();
                    }
                } else {
                    safelyExit();
                }
                return true;
            } else {
                longPressed = false;
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only the back key is handled.
        boolean returnValue = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                returnValue = handleBackPressed();
                break;
        }
        return returnValue;
    }

    public boolean allProjectsAreSaved() {
        // True when there are no documents or every one is saved.
        boolean returnValue = false;
        if (tabs != null & tabs.size() > 0) {
            for (BEDocument doc : tabs) {
                if (doc != null && doc.saved == false) {
                    return false;
                }
            }
            returnValue = true;
        } else
            returnValue = true;
        return returnValue;
    }

    // to force exit app
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // A long back press goes forward in the browser when it can, otherwise exits, asking first
        // about unsaved work.
        boolean returnValue = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                longPressed = true;
                if (isBrowserMode() && beBrowser.canGoForward()) {
                    beBrowser.goForward();
                } else
                    safelyExit();
                break;

            default:
                returnValue = false;
                break;
        }
        return returnValue;
    }

    public void safelyExit() {
        // Exits at once when all work is saved; otherwise the exit dialog asks first.
        if (allProjectsAreSaved()) {
            interruptCurrentProgress();
            exit();
        } else {
            new DialogExitFragment().show(((BEActivity<?, ?, ?>) activity).getSupportFragmentManager(), null);
        }
    }

    public void exit() {
        // Exiting during a long progress is reported as a debug event; exiting is raised before
        // finishing the activity.
        D.w();
        if (isInLongProgress) {
            BEA.sendDebugEvent("BEFragment.exit() during long progress",
                    "progressManager=" + progressManager + ", trace=" + ErrorDescriptor.getTrace());
        }
        exiting = true;
        ((BEActivity<?, ?, ?>) activity).finish();
    }

    protected Dialog onCreateDialog(int dialogId) {
        // Builds the dialog for an id: rename and info dialogs, and three app chooser dialogs for
        // ids 1001 to 1003. An unknown id throws; a failure while building is reported and null
        // returned.
        Throwable error;
        switch (dialogId) {
            case DLG_RENAME:
                try {
                    if (renameActionBtn == null)
                        return null;
                    AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
                    View renamelayout = LayoutInflater.from(activity).inflate(R.layout.dlg_rename, null);
                    final EditText renametext = (EditText) renamelayout.findViewById(R.id.file_name);
                    renametext.setText(renameActionBtn.getText());
                    dlg.setTitle(R.string.dlg_action_rename);
                    dlg.setView(renamelayout);
                    dlg.setPositiveButton(R.string.button_text_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialoginterface, int i) {
                            // The rename writes the new name for the row's id and updates the
                            // row's label.
                            String id = String.valueOf((Integer) renameActionBtn.getTag());
                            String newName = renametext.getText().toString();

                            ContentValues cv = new ContentValues();
                            cv.put("name", newName);
                            db.update("actions", id, cv);

                            renameActionBtn.setText(newName);
                        }

                    }).setNegativeButton(R.string.button_text_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.cancel();
                        }
                    });
                    return dlg.create();
                } catch (Throwable e) {
                    error = e;
                    break;
                }

            case DLG_INFO:
                try {
                    AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
                    View detaillayout = LayoutInflater.from(activity).inflate(R.layout.dlg_info, null);
                    ((TextView) detaillayout.findViewById(R.id.info_text)).setText(dlg_info_message);
                    // The message is used once and then cleared.
                    dlg_info_message = "";
                    dlg.setTitle(dlg_info_title);
                    dlg.setView(detaillayout);
                    dlg.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    });
                    progress_dialog = dlg.create();
                    return progress_dialog;
                } catch (Throwable e) {
                    error = e;
                    break;
                }

            case 1001:
                try {
                    return AppChooser.getOpenWithDialog(activity);
                } catch (Throwable e) {
                    error = e;
                    break;
                }

            case 1002:
                try {
                    return AppChooser.getInstallExtentionDialog(activity);
                } catch (Throwable e) {
                    error = e;
                    break;
                }

            case 1003:
                try {
                    return AppChooser.getExtentionsListDialog(activity);
                } catch (Throwable e) {
                    error = e;
                    break;
                }
            default:
                throw new IllegalArgumentException("a strange error will be raised anyway, but reason is dialog id not found: id="
                        + dialogId);
        }
        handleProcessError(error);
        return null;
    }

    /**
     * Hook for subclasses when the screen changes.
     */
    public void updateMainMenuGroup() {
    }

    public void createCollage(List<ChecksList.Item> items, int w, int h, String savePath, float imagesSize,
                              String atlasPattern, String atlasPatternEntry, String atlasPatternEntry9P) {
        // Starts a collage in a new document of w x h: every image is limited to half the canvas,
        // so 1000x800 allows at most 500x400. Images are loaded one at a time, each load calling
        // back into addNextImageToCollage, and the result is saved to savePath with an optional
        // atlas built from the patterns.
        clgItems = items;
        clgIndex = -1;

        clgW = w;
        clgH = h;
        clgX = 0;
        clgY = 0;
        clgLineH = 0;
        // Half of the canvas size, the largest size any single image may take.
        clgWLMax = clgW / 2;
        clgHLMax = clgH / 2;
        clgImagesSize = imagesSize;
        clgDstPath = savePath;

        clgAtlasPattern = atlasPattern;
        clgAtlasPatternEntry = atlasPatternEntry;
        clgAtlasPatternEntry9P = atlasPatternEntry9P;
        clgAtlasEntries = new ArrayList<>();

        toggleLayers(true);
        addDoc(t(R.string.Untitled), null, true);

        try {
            getCurTab().setSizeAndCenterView(w, h);
            getCurTab().worker.init();
            updateTitle();
            addNextImageToCollage();
        } catch (Throwable e) {
            msg("ERROR creating new collage. " + e.getMessage());
            handleProcessError(e);
        }
    }

    protected void addNextImageToCollage() {
        // Loads the next item as a layer; its name is the text before the first dot and ".9."
        // marks a nine-patch, so "btn.9.png" gives "btn" with is9patch set. The new layer is taken
        // as the last one in the list. After the last item the document is saved and then the
        // atlas is written.
        clgIndex++;

        // either make the collage
        if (clgIndex < clgItems.size()) {
            ChecksList.Item item = clgItems.get(clgIndex);
            int dotIndex = item.name.indexOf(".");
            boolean is9patch = item.name.indexOf(".9.") > -1;
            String name = item.name.substring(0, dotIndex);
            getCurTab().addLayerFromFile(item.path, false, false, name, new BEAction() {
                @Override
                public void run(Object[] o) {
                    try {
                        clgLayer = getCurTab().getLayers().get(getCurTab().getLayers().size() - 1);
                        clgLayer.is9patch = is9patch;
                        processNewCollageLayerResize();
                    } catch (IOException e) {
                        handleProcessError(e);
                    }
                }
            });
        }

        // or save the collage
        else
            getCurTab().save(clgDstPath, null, -1, false, new Runnable1<Boolean>() {
                @Override
                public void run(Boolean success) {
                    getCurTab().selectCanvas(true);
                    saveAtlas();
                }
            });
    }

    protected void processNewCollageLayerResize() throws IOException {
        // Resizes a collage layer when it is larger than the canvas or a size factor applies.
        // Worked example for a 202x102 nine-patch with factor 0.5 and limits 500x400: the border
        // is cropped to 200x100, scaled to 100x50, resized, and a new 1 px border brings it to
        // 102x52 before its markers are redrawn.
        BELayer layer = clgLayer;
        D.i("layer.name=" + layer.getName());
        D.i("layer.getW=" + layer.getWidth());
        D.i("layer.getH=" + layer.getHeight());

        int w = layer.getWidth(), h = layer.getHeight();
        if (clgImagesSize != 1.0F || w > clgW || h > clgH) {
            // 1. need resize of images

            ArrayList<AbstractCommand> cmds = new ArrayList<AbstractCommand>();
            int maxW = clgWLMax, maxH = clgHLMax;

            // A nine-patch loses 2 px to its border, so the limits shrink by 2.
            if (layer.is9patch) {
                maxW -= 2;
                maxH -= 2;
            }

            // 1.1. remove 9patch border
            if (layer.is9patch) {
                w -= 2;
                h -= 2;
                D.i("w=" + w);
                D.i("h=" + h);
                // Crops the 1 px border away: for 202x102 the rectangle is (1, 1, 201, 101).
                getCurTab().layersHistory.executeNewCommand(new CropCommand(getCurTab(), new Rect(1, 1, w + 1, h + 1), false));
            }

            // 1.2. resize to collageImageSize
            if (clgImagesSize != 1.0F) {
                w = Math.round(w * clgImagesSize);
                h = Math.round(h * clgImagesSize);
                D.i("w=" + w);
                D.i("h=" + h);
            }

            // 1.3. resize if greater than w/2,h/2
            if (w > maxW || h > maxH) {
                // Fits inside the limits keeping the aspect ratio; the multiplication truncates
                // back to int.
                float zoom = BEPainter.getZoomFit(w, h, maxW, maxH);
                w *= zoom;
                h *= zoom;
            }
            getCurTab().layersHistory.executeNewCommand(new ResizeCommand(getCurTab(), new Rect(0, 0, w, h), false));

            // 1.4. restore 9patch border
            if (layer.is9patch) {
                w += 2;
                h += 2;
                D.i("w=" + w);
                D.i("h=" + h);

                // A crop rectangle starting at -1 grows the layer by a 1 px border on each side.
                getCurTab().layersHistory.executeNewCommand(new CropCommand(getCurTab(), new Rect(-1, -1, w - 1, h - 1), false));

                // get 9patch markings
                BufferedImage bmp = layer.getBitmap();
                // Reads the stretch (s) and padding (p) markers from the border rows and columns,
                // scales them by the size factor and redraws them as 1 px black lines.
                int sl = getPadInfo(bmp, false, false, false);
                int sr = getPadInfo(bmp, false, false, true);
                int st = getPadInfo(bmp, false, true, false);
                int sb = getPadInfo(bmp, false, true, true);
                int pl = getPadInfo(bmp, true, false, false);
                int pr = getPadInfo(bmp, true, false, true);
                int pt = getPadInfo(bmp, true, true, false);
                int pb = getPadInfo(bmp, true, true, true);

                D.i("sl=" + sl);
                D.i("sr=" + sr);
                D.i("st=" + st);
                D.i("sb=" + sb);
                D.i("pl=" + pl);
                D.i("pr=" + pr);
                D.i("pt=" + pt);
                D.i("pb=" + pb);

                sl = Math.round(sl * clgImagesSize);
                sr = Math.round(sr * clgImagesSize);
                st = Math.round(st * clgImagesSize);
                sb = Math.round(sb * clgImagesSize);
                pl = Math.round(pl * clgImagesSize);
                pr = Math.round(pr * clgImagesSize);
                pt = Math.round(pt * clgImagesSize);
                pb = Math.round(pb * clgImagesSize);

                D.i("sl=" + sl);
                D.i("sr=" + sr);
                D.i("st=" + st);
                D.i("sb=" + sb);
                D.i("pl=" + pl);
                D.i("pr=" + pr);
                D.i("pt=" + pt);
                D.i("pb=" + pb);

                // add new markings
                ArrayList<PathProp> actions = new ArrayList<PathProp>();
                SerializablePath canvasPath = new SerializablePath();
                // Top row y = 0 and left column x = 0 carry the stretch areas, bottom row and
                // right column the padding; e.g. sl = 10, sr = 10, w = 102 draws from x = 11 to x
                // = 91.
                drawLine(canvasPath, sl + 1, w - 1 - sr, 0, false);
                drawLine(canvasPath, st + 1, h - 1 - sb, 0, true);
                drawLine(canvasPath, pl + 1, w - 1 - pr, h - 1, false);
                drawLine(canvasPath, pt + 1, h - 1 - pb, w - 1, true);
                actions.add(new PathProp(canvasPath, 1f, Color.BLACK, false, false));
                getCurTab().layersHistory.executeNewCommand(new DrawPathCommand(getCurTab(), actions));
            }

            getCurTab().runActions(cmds, new BEAction() {
                @Override
                public void run(Object[] o) {
                    processNewCollageLayer();
                }
            });
        } else {
            // 2. collage image is resized to collageImageSize
            processNewCollageLayer();
        }
    }

    // used to draw border and image markings on 9patch collage
    void drawLine(SerializablePath canvasPath, int x1, int x2, int y, boolean vertical) {
        // A zero-length line is widened to 1 px; vertical lines swap the roles of the coordinates.
        if (x1 == x2) x2 = x1 + 1;
        if (vertical == false) {
            canvasPath.moveTo(x1, y);
            canvasPath.lineTo(x2, y);
        } else {
            canvasPath.moveTo(y, x1);
            canvasPath.lineTo(y, x2);
        }
    }

    protected void processNewCollageLayer() {
        // Places images left to right in rows: when the next image would pass the canvas width, x
        // returns to 0 and y moves down by clgLineH, the tallest height seen so far. E.g. with
        // width 500, x at 450 and a 100 px image, the image starts a new row.
        BELayer layer = clgLayer;
        D.i("layer.name=" + layer.getName());
        D.i("layer.getW=" + layer.getWidth());
        D.i("layer.getH=" + layer.getHeight());

        if (clgX + layer.getWidth() > clgW) {
            clgX = 0;
            clgY += clgLineH;
        }
        layer.setX(clgX);
        layer.setY(clgY);
        clgX += layer.getWidth();
        clgLineH = Math.max(clgLineH, layer.getHeight());

        // 1.5. extract coordinates for atlas builder
        if (clgAtlasPatternEntry != null) {
            BufferedImage bmp = layer.getBitmap();
            int w = layer.getWidth(), h = layer.getHeight();
            int x = layer.getX(), y = layer.getY();

            int sl = getPadInfo(bmp, false, false, false);
            int sr = getPadInfo(bmp, false, false, true);
            int st = getPadInfo(bmp, false, true, false);
            int sb = getPadInfo(bmp, false, true, true);
            int pl = getPadInfo(bmp, true, false, false);
            int pr = getPadInfo(bmp, true, false, true);
            int pt = getPadInfo(bmp, true, true, false);
            int pb = getPadInfo(bmp, true, true, true);

            String entry9P = "";
            if (layer.is9patch) {
                entry9P = clgAtlasPatternEntry9P;
                entry9P = entry9P.replace("$sl", String.valueOf(sl));
                entry9P = entry9P.replace("$sr", String.valueOf(sr));
                entry9P = entry9P.replace("$st", String.valueOf(st));
                entry9P = entry9P.replace("$sb", String.valueOf(sb));
                entry9P = entry9P.replace("$pl", String.valueOf(pl));
                entry9P = entry9P.replace("$pr", String.valueOf(pr));
                entry9P = entry9P.replace("$pt", String.valueOf(pt));
                entry9P = entry9P.replace("$pb", String.valueOf(pb));

                x += 1;
                y += 1;
                w -= 2;
                h -= 2;
            }
            String entry = clgAtlasPatternEntry;
            entry = entry.replace("$name", String.valueOf(layer.getName()));
            entry = entry.replace("$w", String.valueOf(w));
            entry = entry.replace("$h", String.valueOf(h));
            entry = entry.replace("$x", String.valueOf(x));
            entry = entry.replace("$y", String.valueOf(y));
            entry = entry.replace("$9patchinfo", entry9P);
            clgAtlasEntries.add(entry);
        }

        // Continues with the next image, which ends in the save once all are placed.
        addNextImageToCollage();
    }

    // used on getting 9patch markings from image
    int getPadInfo(BufferedImage bmp, boolean lastLine, boolean vertical, boolean fromEnd) {
        // Scans the first or last row (or column when vertical) for the first pure black pixel,
        // from the start or from the end, returning its offset minus 1: black at index 5 from the
        // start gives 4; with max 99, black at 90 from the end gives 8; no black gives 0.
        int max;
        if (vertical)
            max = bmp.getHeight() - 1;
        else
            max = bmp.getWidth() - 1;
        int line = 0;
        if (lastLine)
            if (vertical)
                line = bmp.getWidth() - 1;
            else
                line = bmp.getHeight() - 1;
        if (fromEnd == false) {
            for (int i = 0; i <= max; i++) {
                int pixel = getPixel(bmp, i, line, vertical);
                if (pixel == Color.BLACK)
                    return i - 1;
            }
        } else {
            for (int i = max; i >= 0; i--) {
                int pixel = getPixel(bmp, i, line, vertical);
                if (pixel == Color.BLACK)
                    return max - i - 1;
            }
        }
        return 0;
    }

    // used on getting 9patch markings from image
    int getPixel(BufferedImage bmp, int x, int y, boolean inverse) {
        // Swapping x and y lets getPadInfo scan a column with the same loop as a row.
        return inverse ? bmp.getPixel(y, x) : bmp.getPixel(x, y);
    }

    void saveAtlas() {
        // Writes the atlas next to the saved image, so "/x/out.png" gives "/x/out.atlas", filling
        // $filename and joining all entries for $entries.
        D.i("");
        if (clgAtlasPattern != null) {
            File f = new File(clgDstPath);
            String dstPath = f.getParent() + "/" + Str.getFileNameNoExt(f.getName()) + ".atlas";

            D.w("dstPath=" + dstPath);
            String out = clgAtlasPattern;
            out = out.replace("$filename", String.valueOf(f.getName()));
            out = out.replace("$entries", Str.join("", clgAtlasEntries));

            D.w("out=" + out);
            F.saveToFile(dstPath, out);
        }
    }

    protected void show_main_toolbars() {
        // Returns to the plain editor: hides all panels and the keyboard, disables back cleanup,
        // restores layers and the document, and shows the bottom bar.
        curScreen = Screen.Editor;
        updateMainMenuGroup();
        assignBackKey(false);
        hideAllOptions();
        hideKeyboard();
        showLayersBarsIfNecesary();
        recreateLayerThumbsList();
        updateActionBar();
        showDoc(false);
        getBottomBar().setVisibility(View.VISIBLE);
        if (initialised)
            A.sendScreen("/Editor");
    }

	/*
	 * Layers & Layer Thumbs
	 */


	protected void hideAllOptions()
	{
		// Hides every option panel, then restores the bottom bar's visibility so the bar stays as
		// it was when it is one of them; closes the navigation drawer once initialised.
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
		// Also hides every document and closes the layers drawer, used before the browser takes
		// the screen.
		hideAllOptions();
		for(BEDocument document : tabs)
			document.setVisibility(View.GONE);
		toggleLayers(false);
	}


	@Override
	protected void updateActionBar()
	{
		// Document tabs show only when documents exist and either no action mode or the layers
		// mode is open.
		toggleActionbarTabs(tabs.size() > 0 && (actionModeCompat.getActionModeListener() == null || actionModeCompat.getActionModeListener() == layersAM));
	}
	protected void toggleActionbarTabs(boolean on)
	{
		// With several documents the selected tab is refreshed too.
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
		// The adapter reads the tab list itself, so adding or removing only needs a refresh.
		tabsAdapter.notifyDataSetChanged();
	}
	protected void removeActionbarTab(BEDocument doc)
	{
		tabsAdapter.notifyDataSetChanged();
	}
	protected void updateActionbarSelectedTab()
	{
		// Safe to call before the adapter exists.
		if(tabsAdapter != null)
			tabsAdapter.notifyDataSetChanged();
	}
	protected void initLayersView()
	{
		// Layers 
		layersContainer.setVisibility(View.GONE);

		
		// Background colour comes from the layersBackgroundColor theme attribute, white when it is
		// missing.
		TypedValue outValue = new TypedValue();  
	    int layersBackgroundColor = 0xffffffff;
	    if(((BEActivity)activity).getTheme().resolveAttribute(R.attr.layersBackgroundColor, outValue, true))
	    	layersBackgroundColor = outValue.data;
	    
		layersView = new TabsView<ListItem>(activity, null, false, false, true);
		layersView.setBackgroundColor(layersBackgroundColor);

        // The layers list is one thumbnail wide (68 dp).
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(getLayerThumbSize().width, RelativeLayout.LayoutParams.MATCH_PARENT);
		editor_body_drawer.addView(layersView, lp);
		
		final LayersDrawerLayout ld = editor_layout;
		// Gravity value 5 is Gravity.RIGHT, the same side used for the drawer lock and open calls.
		ld.setDrawerShadow(R.drawable.layers_shadow, 5);
		ld.setDrawerListener(new LayersDrawerLayout.DrawerListener() {
			
			public void onDrawerStateChanged(int newState)
			{
			}
			
			public void onDrawerSlide(View drawerView, float slideOffset)
			{
			}
			
			// Opening the drawer by hand counts as a user choice to show layers.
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
        // Square thumbnails of 68 dp.
        return new Size(AH.pxFromDp(activity, 68f), AH.pxFromDp(activity, 68f));
    }


	protected void showLayersBarsIfNecesary()
	{
		// Only acts while layers are hidden: a user choice wins, otherwise layers open when the
		// document has more than one.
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
		// Visibility of the layers list is driven by the drawer: the list itself stays visible and
		// the drawer opens or closes. The editor body gets right padding equal to the drawer width
		// while it is open.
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
		// Tapping a layer toggles its selection; a newly selected layer is highlighted in the
		// list.
		if(noNewActionAllowed())
			return;
		boolean selected = !layer.isSelected();
		getCurTab().selectLayer(selected ? layer : null);
		if(selected)
			layersView.selectTab(layer.listItem);
	}

	public void recreateLayerThumbsList()
	{
		// Rebuilds the thumbnails from the document's layer list; each is inserted at the top, so
		// the last (front) layer ends up first.
		if(hasCurTab() && !getCurTab().recycled)
		{
			layersView.removeAllTabs();
			for(BELayer layer : getCurTab().getLayers())
				appendLayerThumb(layer);
		}
	}

	public void appendLayerThumb(BELayer layer)
	{
		// Deleted layers keep no thumbnail.
		if(!layer.isDeleted())
		{
			ListItem item = layer.getThumbItem();
			item.setStyle(ListItem.Style.Hover);
			// newest layer goes on top of the list
			layersView.addTab(item, 0);
		}
	}


	
	/**
	 * Hook called when a document builds its surface.
	 */
	protected void onBuildSurfaceView(BESurfaceView surfaceView)
	{
		
	}

	public void trimMemory(BEDocument.MemoryTrimLevel level)
	{
		// The current document is spared unless the level is High or above.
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
		// Null once the fragment is detached.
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
			String oldTheme = app.settTheme; 
			_loadSettings();
			if(!oldTheme.equals(app.settTheme))
			{
				// A theme change restarts the activity, asking first when work is unsaved.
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
				((BEActivity) activity).runWithPermissions(BaseActivity.Permission.READ_WRITE_EXTERNAL_STORAGE, new BaseActivity.OnPermissionsGrantedListener() {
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
					// The remembered format is used once.
					browseSaveFormat = null;
					browseSaveFormatQuality = 0;
				}
				return true;
			}
			// Without a chosen file the save is reported as not done.
			if(onSaveAsPictureRequestListener != null)
				onSaveAsPictureRequestListener.run(false);
		}
		if(requestCode == 3 && resultCode == Activity.RESULT_OK)
		{
			((BEActivity) activity).runWithPermissions(BaseActivity.Permission.READ_WRITE_EXTERNAL_STORAGE, new BaseActivity.OnPermissionsGrantedListener() {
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
				// The camera photo opens in a new untitled document.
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
			 // Fonts can only be added while the text tool is open.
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
			// A picker that came back without a result ends the pending wallpaper request.
			if(autorun_set_wallpaper && resultCode != Activity.RESULT_OK && requestCode != 4)
    			autorun_set_wallpaper = false;
			return false;
		}
	}
	protected void _processIntent(Intent intent)
	{
        // Custom actions first: NEW creates an image of the given WIDTH, HEIGHT and
        // BACKGROUND_COLOR (screen size and default colour otherwise) and may open a TOOL or a
        // custom start action; PASS_ACTIVITY_RESULT replays a result; COLLAGE_DIALOG opens the
        // collage dialog. Anything else is treated as images to open.
        if(intent == null)
            return;
        if("com.zalvotec.PhotoEditor.action.NEW".equals(intent.getAction()))
        {
            Runnable startAction = null;
            if(intent.hasExtra("TOOL"))
            {
                // TOOL must be a ToolType name; valueOf throws for any other text.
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
		// SEND_MULTIPLE opens every shared stream; SEND uses EXTRA_STREAM and other actions use
		// the data URI; MAIN opens nothing. Errors while reading are shown to the user.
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
	    				// Every non-empty path is opened; the existence flag only decides whether
	    				// "No image to open." is shown.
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
		// Importable intents import over the current document when one exists; other files open in
		// a new tab unless already open, in which case that document is just selected. A
		// GET_BITMAP import ends by opening the Transform tool on the main thread.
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
		// Request 257 and the four imageeditor intent actions count as imports over the current
		// document.
		boolean importOverDoc = requestCode != null && requestCode == 257;
		return importOverDoc ||
		"imageeditor.intent.action.GET_BITMAP".equals(data.getAction()) ||
		"imageeditor.intent.action.GET_FRAME".equals(data.getAction()) ||
		"imageeditor.intent.action.EDIT_WITH_STICKER".equals(data.getAction()) ||
		"imageeditor.intent.action.EDIT_WITH_FRAME".equals(data.getAction());

	}
	protected void takePic(boolean newProject)
	{
		// Shows a message when no camera app exists.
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
		// Undo one step.
		return listenMainMenuItem(item, "Undo", new Runnable() {
			@Override
			public void run() {
				getCurTab().undo(1);
			}
		});
	}
	protected MenuItem listenRedo(MenuItem item)
	{
		// Redo one step.
		return listenMainMenuItem(item, "Redo", new Runnable() {
			@Override
			public void run() {
				getCurTab().redo();
			}
		});
	}


    protected MenuItem listenSave(MenuItem item) {
        // Opens the save dialog.
        return listenMainMenuItem(item, "Save", new Runnable() {
            public void run() {
                showSaveDialog();
            }
        });
    }

    protected MenuItem listenDone(MenuItem item)
    {
        // Saves to the gallery if changed, then closes the document.
        return listenMainMenuItem(item, "Done", new Runnable() {
            public void run() {
                try {
                    {
                        BEDocument tab = getCurTab();
                        if(tab == null)
                            throw new Error("invalid state: getCurTab()=" + tab);
                    }
                    saveToGalleryIfChangedAndCloseCurrentDocument();
                } catch (Throwable e) {
                    handleProcessError(e);
                }
            }
        });
    }

    protected void saveToGalleryIfChangedAndCloseCurrentDocument()
    {
        {
            BEDocument tab = getCurTab();
            if(tab == null)
                throw new Error("invalid state: getCurTab()=" + tab);
        }
        D.w();
        if(getCurTab().saved)
        {
            // no changes since last save/open
            closeWithSafetyIfRequired(true);
        }
        else
            saveToGallery(BEWorker.SaveFormat.DEFAULT, 100, true, new Runnable1<Boolean>() {
                                  @Override
                                  public void run(Boolean saved) {
                                      D.w("saved=" + saved);
                                      if(saved)
                                          closeWithSafetyIfRequired(true);
                                  }
                              });
    }

    protected void saveAndCloseCurrentDocument()
    {
        showSaveDialog(new Runnable1<Boolean>() {
            @Override
            public void run(Boolean saved) {
                if(saved)
                    closeWithSafetyIfRequired(true);
            }
        });
    }

    protected MenuItem listenQuickSave(MenuItem item)
    {
        // Quick save, see quickSave.
        return listenMainMenuItem(item, "Quick_save", new Runnable()
        {
            public void run()
            {
                quickSave();
            }
        });
    }

    protected MenuItem listenZoom(MenuItem item) {
        // Opens the zoom tool.
        return listenMainMenuItem(item, "Zoom", new Runnable() {
            public void run() {
                doAction(ToolAction.OpenOptions, ToolType.Zoom, MenuType.MainMenu);
            }
        });
    }

    protected MenuItem listenSetWallpaper(MenuItem item) {
        // Sets the current image as wallpaper.
        return listenMainMenuItem(item, "Set_Wallpaper", new Runnable() {
            public void run() {
                getCurTab().setAsWallpaper();
            }
        });
    }

    protected MenuItem listenShare(MenuItem item) {
        // Shares the current image.
        return listenMainMenuItem(item, "Share", new Runnable() {
            public void run() {
                getCurTab().share();
            }
        });
    }

    protected MenuItem listenRevert(MenuItem item) {
        // Undoes back to the start of the history by undoing as many steps as the current history
        // position.
        return listenMainMenuItem(item, "Revert", false, new Runnable() {
            public void run() {
                if (!getCurTab().layersHistory.canUndo(1))
                    msg("Nothing to revert");
                else
                    getCurTab().undo(getCurTab().layersHistory.getCurrentHistoryPosition());
            }
        });
    }

    protected MenuItem listenMergeAllLayers(MenuItem item) {
        // Counts visible layers among the selected ones, or among all when none are selected;
        // merging needs at least two.
        return listenMainMenuItem(item, "Merge_layers", false, new Runnable() {
            public void run() {
                int visibleLayers = 0;

                List<BELayer> targetLayers;

                if (getCurTab().getSelectedLayers() != null) {
                    targetLayers = getCurTab().getSelectedLayers();
                } else {
                    targetLayers = getCurTab().getLayers();
                }
                for (BELayer layer : targetLayers) {
                    if (layer.isVisible()) {
                        visibleLayers++;
                    }
                }
                if (visibleLayers > 1) {
                    if (getCurTab().hasSelectedLayer())
                        getCurTab().selectCanvas(false);
                    getCurTab().executeCommand(new MergeCommand(
                            getCurTab(), getCurTab().layersHistory.getSelectedLayerIds()));
                } else {
                    msg(t(R.string.alert_merge_no_layers));
                }
            }
        });
    }

    protected MenuItem listenClose(MenuItem item, final boolean safely)
    {
        // Closes the document, asking first about unsaved changes when safely is true.
        return listenMainMenuItem(item, "Close", false, new Runnable()
        {
            public void run()
            {
                closeWithSafetyIfRequired(safely);
            }
        });
    }

    protected void closeWithSafetyIfRequired(boolean safely) {
        // safely routes through the unsaved-changes check.
        if(safely)
            safelyCloseActiveDoc();
        else
            closeActiveDoc();
    }
    protected void safelyCloseActiveDoc() {
        // Closes directly when there is nothing unsaved, otherwise shows the close dialog.
        if (!hasCurTab() || getCurTab().saved)
            closeActiveDoc();
        else
            new DialogCloseFragment().show(
                    ((BEActivity<?, ?, ?>) activity).getSupportFragmentManager(),
                    null);
    }

    protected MenuItem listenWebsite(MenuItem item) {
        // Opens the product web page.
        return listenMainMenuItem(item, "Website", false, new Runnable() {
            public void run() {
                try {
                    F.launchUrl(activity, "http://vendor.example/product_info.php?products_id=29");
                } catch (Throwable e2) {
                    msg(e2.getMessage());
                }
            }
        });
    }

    protected MenuItem listenShowLayers(MenuItem item) {
        // Toggles the layers drawer and records it as the user's choice.
        return listenMainMenuItem(item, "Show_layers", new Runnable() {
            public void run() {
                toggleLayers(!layersVisible);
                userManualLayersShow = layersVisible;
            }
        });
    }

    protected MenuItem listenActions(MenuItem item) {
        // Opens the actions tool.
        return listenMainMenuItem(item, "Actions", new Runnable() {
            public void run() {
                doAction(ToolAction.OpenOptions, ToolType.Actions, MenuType.MainMenu);
            }
        });
    }

    protected MenuItem listenAutocrop(MenuItem item) {
        // Autocrops the document.
        return listenMainMenuItem(item, "Autocrop", new Runnable() {
            public void run() {
                actionAutocrop();
            }
        });
    }

    protected MenuItem listenLayerTransform(MenuItem item) {
        // Opens the transform tool for the selected layer.
        return listenLayerMenuItem(item, null, false, new Runnable() {
            public void run() {
                doAction(ToolAction.OpenOptions, ToolType.Transform, MenuType.LayerMenu);
            }
        });
    }

    protected MenuItem listenLayerDelete(MenuItem item) {
        return listenLayerMenuItem(item, "Delete", new Runnable() {
            public void run() {
                // The delete command is executed from the document's worker thread.
                getCurTab().runOnWorkerThreadHandled(new BEAction() {
                    public void run(Object[] prm) {
                        doc.executeCommand(new LayerDeleteCommand(doc));
                    }
                });
            }
        });
    }

    protected MenuItem listenLayerToggleVisibility(MenuItem item) {
        // Flips the selected layer's visibility and redraws.
        return listenLayerMenuItem(item, "Toggle_visibility", new Runnable() {
            public void run() {
                BELayer layer = getCurTab().getSelectedLayer();
                layer.setVisibility(!layer.isVisible());
                getCurTab().refreshFast();
            }
        });
    }

    protected MenuItem listenLayerOrderBTF(MenuItem item) {
        return listenLayerMenuItem(item, "Bring_to_front", _layerOrderChangeAction(LayerDepthCommand.DepthChange.bringToFront));
    }

    protected MenuItem listenLayerOrderBF(MenuItem item) {
        return listenLayerMenuItem(item, "Bring_forward", _layerOrderChangeAction(LayerDepthCommand.DepthChange.bringForward));
    }

    protected MenuItem listenLayerOrderSB(MenuItem item) {
        return listenLayerMenuItem(item, "Send_backward", _layerOrderChangeAction(LayerDepthCommand.DepthChange.sendBackward));
    }

    protected MenuItem listenLayerOrderSTB(MenuItem item) {
        return listenLayerMenuItem(item, "Send_to_back", _layerOrderChangeAction(LayerDepthCommand.DepthChange.sendToBack));
    }

    protected Runnable _layerOrderChangeAction(final LayerDepthCommand.DepthChange depthChange) {
        // The layer list runs from back (index 0) to front, so bringing forward needs an index
        // below the last and sending back needs one above 0; with three layers, the front layer at
        // index 2 cannot move forward. The thumbnails are rebuilt afterwards.
        return new Runnable() {
            public void run() {
                BELayer layer = getCurTab().getSelectedLayer();
                if (layer != null) {
                    boolean allowed = false;
                    if (depthChange == LayerDepthCommand.DepthChange.bringForward
                            || depthChange == LayerDepthCommand.DepthChange.bringToFront) {
                        allowed = getCurTab().getLayers().indexOf(layer) < getCurTab().getLayers().size() - 1;
                    } else {
                        allowed = getCurTab().getLayers().indexOf(layer) > 0;
                    }

                    if (allowed) {
                        getCurTab().executeCommand(new LayerDepthCommand(
                                getCurTab(), depthChange), new Runnable() {
                                    public void run() {
                                        recreateLayerThumbsList();
                                    }
                                });
                    }
                }
            }
        };
    }

    protected MenuItem listenLayerMergeDown(MenuItem item) {
        // Merges the selected layer with the one below it, e.g. index 2 merges [1, 2]; the bottom
        // layer or a single-layer document is refused.
        return listenLayerMenuItem(item, "Merge_down", new Runnable() {
            public void run() {
                BELayer layer = getCurTab().getSelectedLayer();
                if (getCurTab().getLayers().size() > 1) {
                    int order = getCurTab().getLayers().indexOf(layer);
                    if (order < 1) {
                        msg(t(R.string.alert_merge_no_layers));
                    } else {
                        getCurTab().executeCommand(new MergeCommand(
                                getCurTab(), Arrays.asList(order - 1, order)));
                    }
                } else {
                    msg(t(R.string.alert_merge_no_layers));
                }
            }
        });
    }

    protected MenuItem listenLayerDuplicate(MenuItem item) {
        return listenLayerMenuItem(item, "Duplicate", new Runnable() {
            public void run() {
                // The clone becomes a new layer, which is selected once the command finishes.
                try {
                    final LayerDuplicateCommand dupCmd = new LayerDuplicateCommand(
                            getCurTab(), getCurTab().getSelectedLayer().cloneLayer(true));
                    getCurTab().executeCommand(dupCmd, new Runnable() {
                        public void run() {
                            getCurTab().layersHistory.setSelectedLayer(dupCmd.lastExecutionInfo.newLayer);
                        }
                    });
                } catch (IOException ex)
                {
                    handleProcessError(ex);
                }
            }
        });
    }

    protected MenuItem listenLayerDuplicateInNewProject(MenuItem item) {
        return listenLayerMenuItem(item, "Duplicate_in_new_project", new Runnable() {
            public void run() {
                // Opens a new document from the selected layer.
                createNew(getCurTab().getSelectedLayer());
            }
        });
    }

    protected MenuItem listenLayerCopy(MenuItem item) {
        return listenLayerMenuItem(item, "Copy", new Runnable() {
            public void run() {
                // Only a reference is kept; the layer is cloned when pasted.
                BELayer layer = getCurTab().getSelectedLayer();
                copy_layer = layer;
                copy_layer_doc = getCurTab();
                msg(t(R.string.layer_copied_select_paste));
            }
        });
    }

    protected MenuItem listenLayerCrop(MenuItem item) {
        // Opens the crop tool.
        return listenLayerMenuItem(item, null, false, new Runnable() {
            public void run() {
                doAction(ToolAction.OpenOptions, ToolType.Crop, MenuType.LayerMenu);
            }
        });
    }

    protected MenuItem listenLayerAlign(MenuItem item) {
        // Opens the align tool.
        return listenLayerMenuItem(item, null, false, new Runnable() {
            public void run() {
                doAction(ToolAction.OpenOptions, ToolType.Align, MenuType.LayerMenu);
            }
        });
    }

    protected MenuItem listenLayerChangeText(MenuItem item) {
        return listenLayerMenuItem(item, null, false, new Runnable() {
            public void run() {
                // Only a text layer can have its text changed.
                if (getCurTab().getSelectedLayer() == null || !getCurTab().getSelectedLayer().isTextLayer())
                    msg(t(R.string.alert_not_text_layer));
                else {
                    doAction(ToolAction.OpenOptions, ToolType.Text, MenuType.LayerMenu);
                }
            }
        });
    }

    protected MenuItem listenLayerProperties(MenuItem item) {
        // Opens the layer properties tool.
        return listenLayerMenuItem(item, null, false, new Runnable() {
            public void run() {
                doAction(ToolAction.OpenOptions, ToolType.LayerProperties, MenuType.LayerMenu);
            }
        });
    }

    protected MenuItem listenMainMenuItem(MenuItem item, String eventLabel, Runnable action) {
        // Main menu items check the action-allowed state by default.
        return listenMainMenuItem(item, eventLabel, true, action);
    }

    protected MenuItem listenMainMenuItem(MenuItem item, String eventLabel, boolean checkAllow, Runnable action) {
        return listenMenuItem(item, "main menu", eventLabel, checkAllow, action, 0.01f);
    }

    protected MenuItem listenLayerMenuItem(MenuItem item, String eventLabel, Runnable action) {
        // Layer menu items check the action-allowed state by default.
        return listenLayerMenuItem(item, eventLabel, true, action);
    }

    protected MenuItem listenLayerMenuItem(MenuItem item, String eventLabel, boolean checkAllow, Runnable action) {
        return listenMenuItem(item, "layer menu", eventLabel, checkAllow, action, 0.01f);
    }
    protected MenuItem listenMenuItem(MenuItem item, String eventAction, final String eventLabel, final boolean checkAllow, final Runnable action, final float eventSamplingFrequency) {
        // Common click handler: when allowed (or not checked) it logs the item and runs the
        // action, routing errors to handleProcessError. Returning false leaves the event to the
        // platform's default handling.
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // Debug report when the main menu group is used without a tab or history.
                if(__menuGroupId == 2 && (! hasCurTab() || getCurTab().layersHistory == null))
                    synchronized (__menuTraces)
                    {
                        BEA.sendDebugEvent("missing tab layers-history"
                                , "getCurTab()=" + getCurTab()
                                + ", getCurTab().layersHistory=" + (hasCurTab() ? getCurTab().layersHistory : "?")
                                + ", getCurTab().isRecycled()=" + (hasCurTab() ? getCurTab().isRecycled() : "?")
                                + ", docs=" + _getDocsMemoryInfo()
                                + ", __menuTraces=" + Str.join(";", __menuTraces));
                    }
                try {
                    if (!checkAllow || !noNewActionAllowed()) {
                        if (eventAction != null)
                            BEA.sendBehaviorEvent(eventAction, eventLabel, eventSamplingFrequency);
                        action.run();
                    }
                } catch (Throwable e) {
                    handleProcessError(e);
                }
                return false;
            }
        });
        return item;
    }

    protected void actionPasteLayer()
    {
        if (copy_layer == null)
        {
            if(!paste())
                msg(t(R.string.select_copy_layer_first));
        }
        else
        {
            this.logMainMenuSelected("Paste");
            try
            {
                final LayerPasteCommand pastCmd = new LayerPasteCommand(
                        getCurTab(), copy_layer.cloneLayer(true));
                getCurTab().executeCommand(pastCmd, new Runnable() {
                    public void run() {
                        getCurTab().layersHistory.setSelectedLayer(pastCmd.lastExecutionInfo.newLayer);
                    }
                });
            } catch (Throwable e1) {
                handleProcessError(e1);
            }
        }
    }

    protected void actionNewLayer() {
        // Adds a canvas-sized layer and selects it once the command finishes.
        if (!noNewActionAllowed())
        {
            this.logMainMenuSelected("New_empty_layer");
            try
            {
                BufferedImage bitmap = new BufferedImage(
                        getCurTab().getWidth(), getCurTab().getHeight(),
                        getCurTab().worker);
                final LayerAddCommand layerAddCmd = new LayerAddCommand(
                        getCurTab(), new BELayer(bitmap, getCurTab()));
                getCurTab().executeCommand(layerAddCmd, new Runnable() {
                    public void run() {
                        getCurTab().layersHistory.setSelectedLayer(layerAddCmd.lastExecutionInfo.newLayer);
                    }
                });
            } catch (IOException x) {
                handleProcessError(x);
            }
        }
    }

    protected void actionAutocrop()
    {
        getCurTab().executeCommand(new AutocropCommand(getCurTab()));
    }

    protected void logMainMenuSelected(String menuName)
    {
        BEA.sendBehaviorEvent(
                "main menu", menuName, 0.01f);
    }

    protected void logLayerMenuSelected(String menuName)
    {
        BEA.sendBehaviorEvent(
                "layer menu", menuName, 0.01f);
    }

    public void logOptionsMenuSelected(String menuName)
    {
        BEA.sendBehaviorEvent(
                "options menu", menuName, 0.01f);
    }

    MenuItem.OnMenuItemClickListener _listenTransformType(TransformTool.TransformType transformType,
                                                          final MenuItem transformTypeGroupMenuItem,
                                                          final int iconResId) {
        return new MenuItem.OnMenuItemClickListener() {
            // handle menu clicks
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                toolTransform.setTransformType(transformType);
                getCurTab().refreshFast();

                transformTypeGroupMenuItem.setIcon(themeDrw(iconResId, R.attr.drawableTintMenuAction));
                return true; // the menu item was handled
            }
        };
    }

    void _togglePencilErase(boolean on) {
        // Erase mode is mirrored in the menu item's checked state and icon.
        toolPencil.pencilErase = on;
        miOptionsPencilErase.setChecked(on);
        miOptionsPencilErase.setIcon(themeToggle(
                R.drawable.ic_erase_black_24dp, R.drawable.ic_erase_off_black_24dp,
                on, R.attr.drawableTintMenuAction));
    }


    static public class ProgressStep {
        /**
         * Progress step kept in a pool of 20 instances; obtain sets label, maxProgress and
         * cancelled, while progress keeps whatever the pooled instance last held.
         */
        static private Pools.SynchronizedPool<ProgressStep> pool = new Pools.SynchronizedPool<>(20);

        static public ProgressStep obtain(String label, int max_progress) {
            ProgressStep instance = pool.acquire();
            if(instance == null) {
                instance = new ProgressStep();
            }
            instance.label = label;
            instance.maxProgress = max_progress;
            instance.cancelled = false;
            return instance;
        }

        public String label;
        public int maxProgress;
        public int progress;
        protected volatile boolean cancelled;
        /**
         * Volatile so workers see the cancel set by another thread.
         */
        public void markAsCancelled() {
            this.cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void recycle() {
            // Returns the step to the pool; it must not be used afterwards.
            pool.release(this);
        }

        @Override
        public String toString() {
            // Looks like {StatusStep "loading" 3/10} with " CANCELLED" appended when cancelled.
            return String.format(Locale.ENGLISH, "{StatusStep \"%s\" %d/%d%s}", label, progress, maxProgress, cancelled ? " CANCELLED" : "");
        }
    }

    /**
     * Add effects button on top toolbar
     */
    protected void addEffectsOptionsMenuItem(Menu menu) {
        // Options item on the top bar: with a filter selected and no detail panel open, it opens
        // that filter's detail panel with reset.
        mnuEffectsOptions = menu.add(t(R.string.Options));
        mnuEffectsOptions.setIcon(themeDrw(R.drawable.ic_tune_black_24dp, R.attr.drawableTintMenuAction));
        MenuItemCompat.setShowAsAction(mnuEffectsOptions, MenuItem.SHOW_AS_ACTION_ALWAYS);
        mnuEffectsOptions.setCheckable(true);
        mnuEffectsOptions.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem mi) {
                if (!noNewActionAllowed()) {
                    if (chosen_details_filter_id == -1) {
                        if (selected_filter_id == -1) {
                            msg(t(R.string.alert_select_desired_effect));
                        } else {
                            setChosenFilter(selected_filter_id, true);
                        }
                    }
                    logOptionsMenuSelected("Options");
                }
                return false;
            }
        });
    }

    /**
     * Add effects preview button
     */
    protected void addEffectsPreviewMenuItem(Menu menu) {
        // Preview toggle on the top bar; it needs a selected or chosen filter and redraws after
        // switching.
        mnuEffectsPreview = menu.add(t(R.string.Preview));
        mnuEffectsPreview.setIcon(themeToggle(R.drawable.ic_visibility_black_24dp, R.drawable.ic_visibility_off_black_24dp, effects_preview, R.attr.drawableTintMenuAction));
        MenuItemCompat.setShowAsAction(mnuEffectsPreview, MenuItem.SHOW_AS_ACTION_ALWAYS);
        mnuEffectsPreview.setCheckable(true);
        mnuEffectsPreview.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem mi) {
                if (!noNewActionAllowed()) {
                    if (chosen_details_filter_id == -1 && selected_filter_id == -1) {
                        msg(t(R.string.alert_select_desired_effect));
                    } else {
                        _toggleEffectsPreview(!effects_preview);
                        getCurTab().refreshFast();
                    }
                    logOptionsMenuSelected("Preview");
                }
                return false;
            }
        });
        _toggleEffectsPreview(effects_preview);
    }

    /**
     * Add Center image on top toolbar - empty
     */
    protected void addCenterMenuItem(Menu menu) {
    }

    /**
     * Add Save button on top toolbar
     */
    protected void addSaveMenuItem(Menu menu) {
        // Saves the selected command rows as a new action named "Action" plus the current row
        // count of the saved list, Undo history included, so with two saved actions it becomes
        // "Action 3".
        MenuItem mi = menu.add(t(R.string.Save));
        mi.setIcon(themeDrw(R.drawable.ic_save_black_24dp, R.attr.drawableTintMenuAction));
        MenuItemCompat.setShowAsAction(mi, MenuItem.SHOW_AS_ACTION_ALWAYS);
        mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem mi) {
                if (!noNewActionAllowed()) {
                    logOptionsMenuSelected("Save");
                    ArrayList<AbstractCommand> commands = new ArrayList<>();
                    for (int i = 0; i < actions.getTabCount(); i++) {
                        View btn = actions.getTabAt(i);
                        if (btn.isSelected()) {
                            AbstractCommand command = (AbstractCommand) btn.getTag();
                            commands.add(command);
                        }
                    }
                    if (commands.size() > 0) {
                        ContentValues cv = new ContentValues();
                        cv.put("name", t(R.string.Action) + " " + saved_actions.getTabCount());
                        long action_id = db.insert("actions", cv);
                        for (AbstractCommand command : commands) {
                            saveCommandToAction(action_id, command);
                        }
                        msg(t(R.string.New_action_has_been_saved));
                        refresh_saved_actions();
                    } else {
                        msg(t(R.string.alert_select_actions_to_save));
                    }
                }
                return false;
            }
        });
    }

    protected SubMenu addOverflowMenuItem(Menu menu) {
        // Overflow submenu with a fixed, untinted icon.
        SubMenu menu_overflow = menu.addSubMenu(R.string.Options);
        menu_overflow.getItem().setIcon(R.drawable.abc_ic_menu_moreoverflow_mtrl_alpha); // hardcoded, not themed
        MenuItemCompat.setShowAsAction(menu_overflow.getItem(), MenuItem.SHOW_AS_ACTION_ALWAYS);
        return menu_overflow;
    }

    /**
     * Save button plus an overflow menu holding the reset item
     */
    protected void buildActionsToolTopMenu(Menu menu) {
        // Top bar of the actions tool: save, plus an overflow menu with reset.
        addSaveMenuItem(menu);
        SubMenu menu_overflow = addOverflowMenuItem(menu);
        addResetMenuItem(menu_overflow);
    }

    protected void addOptionsMenuItem(Menu menu, boolean on) {
        // Dropdown item toggling the show-more state of the current tool.
        MenuItem mi = menu.add(t(R.string.Options));
        mi.setIcon(themeToggle(R.drawable.ic_tune_black_24dp, R.drawable.ic_tune_off_black_24dp, on, R.attr.drawableTintMenuDropdown));
        MenuItemCompat.setShowAsAction(mi, MenuItem.SHOW_AS_ACTION_NEVER);
        mi.setCheckable(true);
        mi.setChecked(on);
        mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem mi) {
                logOptionsMenuSelected("Options");
                setMoreOptionsVisibility(curAType, !getMoreOptionsVisibility(curAType));
                return false;
            }
        });
        mnu_show_more = mi;
    }

    protected void addResetMenuItem(Menu menu) {
        // Dropdown item resetting the current tool's options.
        miOptionsReset = menu.add(t(R.string.Reset));
        miOptionsReset.setIcon(themeDrw(R.drawable.ic_backspace_black_24dp, R.attr.drawableTintMenuDropdown));
        MenuItemCompat.setShowAsAction(miOptionsReset, MenuItem.SHOW_AS_ACTION_NEVER);
        miOptionsReset.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem mi) {
                doAction(ToolAction.ResetOptions, curAType, MenuType.OptionsMenu);
                return false;
            }
        });
    }

    /**
     * What doAction does with a tool.
     */
    public enum ToolAction {OpenOptions, CloseOptionsOk, CloseOptionsCancel, ResetOptions}

    ;

    /**
     * Which menu started an action; it only chooses the category an action is counted under.
     */
    public enum MenuType {MainMenu, LayerMenu, OptionsMenu}

    ;

    boolean isTransformToolType(ToolType type) {
        // Types handled by the transform tool and panel.
        return type == ToolType.Transform || type == ToolType.Rotate || type == ToolType.Resize || type == ToolType.Flip;
    }

    boolean isSelectionToolType(ToolType type) {
        // Types handled by the crop tool and panel.
        return type == ToolType.Crop || type == ToolType.Select;
    }

    /**
     * Run either positiveAction if no change information could be lost, or display the safe changes dialog with positiveAction as confirmation button
     */
    public void safelyThemeRestartApp(Runnable positiveAction) {
        // Runs the action straight away when all work is saved, otherwise behind a confirmation
        // dialog.
        if (allProjectsAreSaved()) {
            positiveAction.run();
        } else {
            new DialogExitConfirmationFragment()
                    .setPositiveAction(positiveAction)
                    .show(((BEActivity) activity).getSupportFragmentManager(), null);
        }
    }

    public void _initApplyButton(Menu menu) {
        // Apply item that fires the mode's done callbacks, which confirm the tool; stickers get
        // none since choosing one commits it.
        if (curAType != ToolType.Stickers) { // no apply button for stickers
            MenuItem mnuApply = menu.add(R.string.Apply);
            mnuApply.setIcon(themeDrw(R.drawable.ic_check_circle_black_24dp, R.attr.drawableTintAccent));
            MenuItemCompat.setShowAsAction(mnuApply, MenuItem.SHOW_AS_ACTION_ALWAYS);
            mnuApply.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem mi) {
                    actionModeCompat.triggerOnDoneEvents();
                    return false;
                }
            });
        }
    }

    protected void initBrowserView() {
        // The browser view is inflated into body and starts hidden. Its progress events map onto a
        // single ProgressStep in the progress manager, and each address change is remembered for
        // restoring the browser.
        LayoutInflater.from(activity).inflate(R.layout.browser, body);
        browser = (LinearLayout) findViewById(R.id.browser);
        beBrowser = (BeBrowser) this.findViewById(R.id.browser_bb);
        browser.setVisibility(View.GONE);
        D.w("app.settLightTheme=" + app.settLightTheme);
        beBrowser.setActionModeCompat(actionModeCompat, !app.settLightTheme);
        beBrowser.setEvents(new BeBrowser.Events() {
            ProgressStep progressStep;

            @Override
            public void onStartProgress(String stepLabel, int stepMaxProgress) {
                progressStep = ProgressStep.obtain(stepLabel, stepMaxProgress);
                progressManager.addStep(progressStep);
            }

            @Override
            public void onProgress(int newProgress) {
                if (progressStep != null) {
                    progressManager.updateStep(progressStep, newProgress);
                }
            }

            @Override
            public void onEndProgress() {
                progressManager.endStep(progressStep);
            }
        });
        beBrowser.setOnUrlChangedListener(new BeBrowser.OnUrlChangedListener() {
            @Override
            public void onUrlChanged(String url) {
                D.w("url=" + url);
                // save last url.
                browser_lastUrl = url;
            }
        });
    }

    protected void showBrowser(boolean newProject, String startingUrl) {
        // Hides the editor, shows the browser with the starting address, enables back cleanup and
        // clears pending progress.
        browser_newProject = newProject;
        hideAll();
        browser.setVisibility(View.VISIBLE);
        curScreen = Screen.Browser;
        updateMainMenuGroup();
        assignBackKey(true);
        beBrowser.setText(startingUrl);
        progressManager.interrupt();
    }

    boolean isBrowserMode() {
        // True while the browser screen is showing.
        return curScreen == Screen.Browser;
    }

    protected void clearBrowser() {
        // Clears the browser and any progress it started.
        beBrowser.clear();
        progressManager.interrupt();
    }

    protected void loadLayerFromUrl(String url, final boolean newProject) {
        // A new project loads into a hidden new document that becomes current; loading into the
        // current document needs the action-allowed check. Only one load runs at a time. Success
        // closes the browser and shows the document; failure shows an info dialog and returns to
        // the previously current document.
        D.w("browserLoadingFile=" + browserLoadingFile);
        D.w("newProject=" + newProject);
        D.w("noNewActionAllowed()=" + noNewActionAllowed());
        if (newProject || !noNewActionAllowed()) {
            if (browserLoadingFile) {
                msg("File is stil opening. Please wait");
            } else {
                String name = t(R.string.Untitled);
                int p = name.lastIndexOf("/");
                if (p > -1) {
                    name = name.substring(p + 1);
                }
                final BEDocument lastActiveDoc = getCurTab();
                if (newProject) {
                    setCurTab(addDoc(name, null, false));
                    getCurTab().resetTool();
                }
                browserLoadingFile = true; // prevent loading another file.
                D.w("calling addLayerFromFileAsync=" + url);
                getCurTab().addLayerFromFile(url, newProject, browser_mode.equals("frame"), name, new BEAction() {
                    @Override
                    public void run(Object[] params) {
                        browserLoadingFile = false;
                        boolean success = (Boolean) params[0];
                        D.w("success=" + success);
                        if (success) {
                            doAction(ToolAction.CloseOptionsCancel, ToolType.Browser, null);
                            show_main_toolbars();
                            showDoc(true);
                            getCurTab().resetTool();
                            browser_mode = "";
                        } else {
                            dlg_info_title = t(R.string.Attention);
                            dlg_info_message = t(R.string.alert_browser_invalid_address) + "\n\n" + t(R.string.alert_browser_help_google);
                            showDialogFragment(DLG_INFO, "dlg info title", "dlg info");
                            // revert to last active doc
                            setCurTab(lastActiveDoc);
                        }
                    }
                });
            }
        }
    }

    /**
     * Detaches background drawable callbacks and removes child views, recursively
     */
    protected void unbindDrawables(View view) {
        // Background callbacks are detached and children removed recursively; AdapterView is
        // skipped because it does not allow removeAllViews.
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));

            }
            ((ViewGroup) view).removeAllViews();
        }

    }

    /****************************
     * Replace $1 with arguments
     *****************************/
    public String t(int resource, String... replacements) {
        // String resource with $1, $2 and so on replaced by the arguments.
        return t(ct, resource, replacements);
    }

    public String t(Context ct, int resource, String... replacements) {
        // Same, resolved through the given context.
        return t(ct.getResources().getString(resource), replacements);
    }

    public String t(String str, String... replacements) {
        // Replaces $1 with the first argument and so on: "Saving image to $1" with "/a.png"
        // becomes "Saving image to /a.png".
        if (replacements.length > 0) {
            for (int i = 0; i < replacements.length; i++) {
                String patern = "$" + (i + 1);
                str = str.replace(patern, replacements[i]);
            }
        }
        return str;
    }

    /**
     * Throws BEFragmentRecycledError when exiting or when activity == null
     */
    public int pxFromDp(final float dp) {
        // Throws BEFragmentRecycledError instead of using a missing activity.
        if (exiting || activity == null) {
            throw new BEFragmentRecycledError();
        }
        return AH.pxFromDp(activity, dp);
    }

    protected boolean isBottomBarAlwaysVisible() {
        // Follows the effects bar setting.
        return isEffectsBarAlwaysVisible();
    }


    protected boolean isEffectsBarAlwaysVisible() {
        // The effects panel stays on screen as the bottom bar; subclasses returning false get a
        // panel that opens and closes.
        return true;
    }

    protected int getFilterCategoriesStartId() {
        // Offset between displayed and real category ids.
        return filterCategoriesStartId;
    }

    // INIT FILTERS CATEGORIES AND CONTENT
    //----------------------------------
    public Filter.FilterCategory[] getFilterCategories() {
        // Extra categories come first and set filterCategoriesStartId as a side effect: with 2
        // extra and 8 real, the array has 10 entries and real category 0 is displayed at index 2.
        Filter.FilterCategory[] realCategs = Filter.getCategories(activity);
        Filter.FilterCategory[] extraCategs = getExtraFilterCategories();
        filterCategoriesStartId = extraCategs.length;
        Filter.FilterCategory[] display = new Filter.FilterCategory[realCategs.length + filterCategoriesStartId];
        int i;
        for (i = 0; i < extraCategs.length; i++) {
            display[i] = extraCategs[i];
        }
        for (i = 0; i < realCategs.length; i++) {
            display[filterCategoriesStartId + i] = realCategs[i];
        }
        return display;
    }

    public Filter.FilterCategory[] getExtraFilterCategories() {
        // No extra categories by default.
        return new Filter.FilterCategory[0];
    }

    /**
     * Hook for subclasses adding category tabs.
     */
    protected void initExtraFiltersCategories() {
    }

    protected void initFiltersCategories() {
        // One tab per real category, built once; tapping selects it without rebuilding the list.
        if (!filters_initilised) {
            filters_initilised = true;
            initExtraFiltersCategories();
            Filter.FilterCategory[] catNames = Filter.getCategories(activity);

            for (int i = 0; i < catNames.length; i++) {
                final int id = i;
                _addFilterCategoryTab(catNames[i].title, catNames[i].iconResId, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectFiltersCategory(id, false);
                    }
                });
            }

        }
    }

    protected void _addFilterCategoryTab(String title, int iconResId, View.OnClickListener onClick) {
        // Category tab with an optional title, tinted icon and small padding.
        TabButton btn = new TabButton(activity, !showBottomMenuNames() ? null : title);
        btn.setCustomPadding(new int[]{pxFromDp(2), pxFromDp(8), 0, 0});
        btn.setIcon(((BEActivity) activity).getDrawable(iconResId, R.attr.drawableTint));
        btn.setOnClickListener(onClick);
        effects_list_cat.addTab(btn);
    }

    public void populateDisplayedCategory(int categoryDisplayedId) {
        // Converts a displayed pager index to a category id.
        D.w("categoryDisplayedId=" + categoryDisplayedId);
        populateCategory(categoryDisplayedId - filterCategoriesStartId, true);
    }

    protected void populateCategory(int categoryId, boolean refreshFilters) {
        // Negative ids are the tool categories, others list filters.
        D.w("categoryId=" + categoryId);
        if (categoryId < 0) {
            populateCategoryToolsButtons(categoryId, refreshFilters);
        } else { // filters
            populateCategoryFiltersButtons(categoryId);
        }
    }


	protected void populateCategoryToolsButtons(final int categoryId, boolean refreshFilters) {
		// Tool categories fill their page once its fragment is ready: -2 holds the add and import
		// tools (stickers, frames, text, search, gallery, shapes, camera, web, paste, empty layer)
		// and -1 the layer editing tools.
		effectsListPager.setVisibility(View.VISIBLE);
		toolbar_holder.setVisibility(View.GONE);
		if (refreshFilters) {
			final CategoryFragment cf = getCategoryFragment(categoryId);
			cf.runWhenInitialised(new Runnable() {
				@Override public void run() {

					final TabsView<?> effects_list = cf.effects_list;

					if (categoryId == -2) {
						_createEffectsListItem(effects_list, t(R.string.Stickers), R.drawable.ic_favorite_black_24dp, new View.OnClickListener() {
							@Override public void onClick(View view) {
								doAction(ToolAction.OpenOptions, BEFragment.ToolType.Stickers, BEFragment.MenuType.MainMenu);
							}
						});

						_createEffectsListItem(effects_list, t(R.string.Frames), R.drawable.ic_filter_frames_black_24dp, new View.OnClickListener() {
							@Override public void onClick(View view) {
								doAction(ToolAction.OpenOptions, BEFragment.ToolType.Frames, BEFragment.MenuType.MainMenu);
							}
						});

						_createEffectsListItem(effects_list, t(R.string.Text), R.drawable.text_black_32dp, new View.OnClickListener() {
							@Override public void onClick(View view) {
								doAction(ToolAction.OpenOptions, BEFragment.ToolType.Text, BEFragment.MenuType.MainMenu);
							}
						});

						_createEffectsListItem(effects_list, t(R.string.Search), R.drawable.ic_search_black_24dp, new View.OnClickListener() {
							@Override public void onClick(View view) {
								openSearchImages();
							}
						});

						_createEffectsListItem(effects_list, t(R.string.Gallery), R.drawable.ic_photo_library_black_24dp, new View.OnClickListener() {
							@Override public void onClick(View view) {
								importFromGallery();
							}
						});

						_createEffectsListItem(effects_list, t(R.string.Shapes), R.drawable.ic_shapes_black_32dp, new View.OnClickListener() {
							@Override public void onClick(View view) {
								doAction(ToolAction.OpenOptions, BEFragment.ToolType.Shapes, BEFragment.MenuType.MainMenu);
							}
						});

						_createEffectsListItem(effects_list, t(R.string.Camera), R.drawable.ic_camera_alt_black_24dp, new View.OnClickListener() {
							@Override public void onClick(View view) {
								importFromCamera();
							}
						});

						_createEffectsListItem(effects_list, t(R.string.Web), R.drawable.ic_web_black_24dp, new View.OnClickListener() {
							@Override public void onClick(View view) {
								doAction(ToolAction.OpenOptions, BEFragment.ToolType.Browser, BEFragment.MenuType.MainMenu, new Object[]{false, null});
							}
						});

						_createEffectsListItem(effects_list, t(R.string.Paste), R.drawable.ic_content_paste_black_24dp, new View.OnClickListener() {
							@Override public void onClick(View view) {
								actionPasteLayer();
							}
						});

						_createEffectsListItem(effects_list, t(R.string.Empty_layer), R.drawable.ic_photo_add_black_24dp, new View.OnClickListener() {
							@Override public void onClick(View view) {
								actionNewLayer();
							}
						});
					} else if (categoryId == -1) {
						_createEffectsListItem(effects_list, t(R.string.Transform), R.drawable.transform_rotate_and_scale_black_32dp, new View.OnClickListener() {
							@Override public void onClick(View view) {
								doAction(ToolAction.OpenOptions, BEFragment.ToolType.Transform, BEFragment.MenuType.LayerMenu);
							}
						});
						_createEffectsListItem(effects_list, t(R.string.Crop), R.drawable.ic_crop_black_24dp, new View.OnClickListener() {
							@Override public void onClick(View view) {
								doAction(ToolAction.OpenOptions, ToolType.Crop, MenuType.LayerMenu);
							}
						});
						_createEffectsListItem(effects_list, t(R.string.Select), R.drawable.ic_photo_size_select_large_black_24dp, new View.OnClickListener() {
							@Override public void onClick(View view) {
								doAction(ToolAction.OpenOptions, BEFragment.ToolType.Select, BEFragment.MenuType.LayerMenu);
							}
						});
						_createEffectsListItem(effects_list, t(R.string.Fill_Area), R.drawable.ic_format_color_fill_black_24dp, new View.OnClickListener() {
							@Override public void onClick(View view) {
								openFillArea();
							}
						});
						_createEffectsListItem(effects_list, t(R.string.Draw), R.drawable.ic_edit_black_24dp, new View.OnClickListener() {
							@Override public void onClick(View view) {
								doAction(ToolAction.OpenOptions, ToolType.Pencil, MenuType.LayerMenu);
							}
						});
						_createEffectsListItem(effects_list, t(R.string.Eraser), R.drawable.ic_eraser_black_32dp, new View.OnClickListener() {
							@Override public void onClick(View view) {
								openErase();
							}
						});
						_createEffectsListItem(effects_list, t(R.string.Erase_Area), R.drawable.ic_content_cut_black_24dp, new View.OnClickListener() {
							@Override public void onClick(View view) {
								openEraseArea();
							}
						});
						_createEffectsListItem(effects_list, t(R.string.Autocrop), R.drawable.ic_autocrop_black_24dp, new View.OnClickListener() {
							@Override public void onClick(View view) {
								actionAutocrop();
							}
						});
					}
				}
			});
		}
	}

	public void populateCategoryFiltersButtons(int categoryId) {
		// Lists the filters of a category, skipping slow or advanced ones when those settings hide
		// them. Tab ids count only listed filters: if filters 0 to 4 belong here and two are
		// hidden, the rest get tab ids 0 to 2. Each thumbnail is rendered with the filter's
		// default preset.
		D.w("categoryId="+categoryId);

		int tabId = 0;
		for (int filterId = 0; filterId < allFilters.size(); ++filterId) {
			final Filter filter = allFilters.get(filterId);
			boolean elligible = filter.category == categoryId;
			if (app.settHideSlowEffects && filter.speed == Filter.SPEED_SLOW)
				elligible = false;
			if (app.settHideAdvancedEffects && filter.advanced)
				elligible = false;
			if (elligible) {
				final int tabIdLocal = tabId, filterIdLocal = filterId;
				tabId++;

				//UI elements
				final ThumbPreview btn = _getThumbView(filter, filter.getTitle(), false);

				if (filter.type == Filter.TYPE_FITALL)
					btn.setTextIcon(DH.getDrawable(getResources(), R.drawable.zoom_fit_dark));
				else if (filter.type == Filter.TYPE_NOZOOM)
					btn.setTextIcon(DH.getDrawable(getResources(), R.drawable.zoom_100_dark));

				btn.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						if (noNewActionAllowed())
							return;
						// Tapping the selected filter again closes its presets.
						if (btn.isSelected()) {
							closeFilterPresetsList();
						} else {
							selectFilter(filterIdLocal, tabIdLocal);
						}
					}
				});

				// add to list
				TabsView<?> effects_list = getPagerEffectsList(categoryId);
				effects_list.addTab(btn);
				if (filterIdLocal == selected_filter_id)
					effects_list.selectTab(tabIdLocal, false);

				_filterQueueThumbPreview(btn, filter.getDefaultPresetParams(), false);

			}
		}
	}

	/******************************************
	 ** EVENT LISTENERS
	 ******************************************/
	protected void onTabOrDocumentLayerStateOrSelectionChanged(boolean selectionChanged) {
		// Treated as a change of tab or layer state.
		onTabOrDocumentLayerStateOrSelectionChanged(selectionChanged, null);
	}

	protected void onTabOrDocumentLayerStateOrSelectionChanged(boolean selectionChanged, BELayer selectedLayer) {
		// A non-selection change always counts; a selection change counts only when the layer
		// differs from last time. Effect work is cleaned up and the filter category rebuilt on the
		// UI thread.
		final boolean selectedLayerChanged = !selectionChanged || previousSelectedLayer != selectedLayer;
		if (selectionChanged)
			previousSelectedLayer = selectedLayer;
		((BEActivity)activity).runOnUiThread(new Runnable() {
			@Override public void run() {
				cleanupEffectTool();
				boolean changed = selected_filter_cat >= 0 && hasCurTab() && selectedLayerChanged;
				if (changed)
					selectFiltersCategory(selected_filter_cat);
			}
		});
	}

	protected void initFilters() {
		// Opens the first category and scrolls the tabs back to the start.
		int autoSelectId = 0;
		effects_list_cat.scrollTo(0, 0);
		selectFiltersCategory(autoSelectId);
	}

	/**
	 * selects a category by id
	 * 
	 * @param categoryId
	 */
	protected void selectFiltersCategory(int categoryId) {
		// Selects a category and rebuilds its list.
		selectFiltersCategory(categoryId, true);
	}

	protected void resetFilters(int categoryId, boolean refreshFilters) {
		// Empties the category's list only when its fragment exists and is initialised.
		D.w("categoryId="+categoryId);

		if (refreshFilters) {
			int displayCatId = categoryId + filterCategoriesStartId;
			D.w("displayCatId="+displayCatId);

			if (displayCatId < categoryFSPagerAdapter.cachedItems.size()) {
				CategoryFragment cf = categoryFSPagerAdapter.cachedItems.get(displayCatId);
				if (cf != null && cf.initialised) {
					TabsView<?> el = cf.effects_list;
					D.w("#el.removeAllTabs()");
					el.removeAllTabs();
					el.scrollTo(0, 0);
				}
			}
		}
	}

	protected void refreshEffectsList() {
		// Clears every list and refills only the selected real category.
		D.w();

		clearEffectsPager();

		final int categoryId = selected_filter_cat;
		D.w("categoryId="+categoryId);
		if (categoryId > -1) {
			CategoryFragment cf = getCategoryFragment(categoryId);
			D.w("cf.initialised="+cf.initialised);
			if (cf.initialised) {
				populateCategory(categoryId, false);
			}
		}
	}

	protected void clearEffectsPager() {
		// Empties every initialised category list.
		D.w();
		for (CategoryFragment cf : categoryFSPagerAdapter.cachedItems) {
			if (cf != null && cf.initialised) {
				TabsView<?> el = cf.effects_list;
				el.removeAllTabs();
				el.scrollTo(0, 0);
			}
		}
	}

	protected void setEffectsListPagerId(final int categoryId) {
		// Selects the displayed tab and moves the pager only when it is on another page.
		D.w("categoryId="+categoryId);
		int displayCatId = categoryId + filterCategoriesStartId;
		D.w("displayCatId="+displayCatId);
		effects_list_cat.selectTab(displayCatId);
		D.w("effectsListPager.getCurrentItem()="+effectsListPager.getCurrentItem());
		if (effectsListPager.getCurrentItem() != displayCatId) {
			D.w("calling setCurrentItem("+displayCatId+")");
			effectsListPager.setCurrentItem(displayCatId, true);
		}
	}

	/**
	 * selects a category by id
	 * 
	 * @param categoryId negative ids are the tool categories (-2 = main tools, -1 = layer tools)
	 */
	protected void selectFiltersCategory(int categoryId, boolean refreshFilters) {
		// Resets every filter selection, closes the detail panel and selects the category's tab
		// and page. For real categories the thumbnail queue is shut down after a 10000 delay and,
		// when asked, the list is refilled; tool categories are filled directly.
		if (categoryId >= 0 && categoryId != selected_filter_cat)
			if (categoryId != -1)
				BEA.sendBehaviorEvent("filter category selections", Filter.getCategories(activity)[categoryId].title, 0.05f);
		if (selected_filter_id >= 0) {
			closeFilterPresetsList();
		}
		selected_filter_cat = categoryId;
		selected_filter_id = -1;
		selected_filter_preset_id = -1;
		D.w("selected_filter_preset_id="+selected_filter_preset_id);
		setEffectsListPagerId(categoryId);

		chosen_details_filter_id = -1;
		D.w("chosen_details_filter_id="+chosen_details_filter_id);

		resetFilters(categoryId, refreshFilters);

		if (categoryId >= 0) {
			effectsThumbPreviewManager.shutdownAndClearQueueDelayed(10000, true);

			if (refreshFilters) {
				final CategoryFragment cf = getCategoryFragment(categoryId);
				D.w("categoryId="+categoryId);
				D.w("cf.initialised="+cf.initialised);
				if (cf.initialised) {
					populateCategory(categoryId, refreshFilters);
				}
			}

			effects_presets_list.selectTab(0);

			//deselect tools
			if (categoryId < 0) {
				for (int filterId = 0; filterId < filterCategoriesStartId; ++filterId) {
					if (effects_list_cat.getTabAt(filterId).isSelected()) {
						effects_list_cat.getTabAt(filterId).performClick();
						break;
					}
				}
			}
		} else {
			populateCategory(categoryId, refreshFilters);
		}
	}

	protected void openSearchImages() {
		// Opens the search activity with request 257, whose result is imported over the current
		// document.
		if (noNewActionAllowed())
			return;
		logMainMenuSelected("Search");
		Intent i = new Intent(activity, getSearchActivityClass());
		i.setAction("com.zalvotec.PhotoEditor.action.SEARCH");
		((BEActivity)activity).startActivityForResult(i, 257);
	}

	protected void importFromGallery() {
		// Opens the gallery picker with request 3.
		if (noNewActionAllowed())
			return;

		logMainMenuSelected("Paste_from_file");
		try {
			showImageImportActivityChooser(activity);
		} catch (ActivityNotFoundException anfe) {
			dialog("No apps found to open image, please install some image apps first.", "No open apps found");
		}
	}

	protected void importFromCamera() {
		// Takes a photo to import over the current document (request 83).
		if (noNewActionAllowed())
			return;
		logMainMenuSelected("Import_camera");
		takePic(false);
	}

	protected void openFillArea() {
		// A single-layer document selects its only layer automatically; with several layers one
		// must be selected.
		if (getCurTab().hasSelectedLayer()) {
			doAction(ToolAction.OpenOptions, BEFragment.ToolType.FillArea, BEFragment.MenuType.LayerMenu);
		} else {
			if (getCurTab().getLayers().size() == 1) {
				getCurTab().selectLayer(getCurTab().getLayers().get(0));
				doAction(ToolAction.OpenOptions, BEFragment.ToolType.FillArea, BEFragment.MenuType.LayerMenu);
			} else {
				msg(t(R.string.alert_select_layer_to_fill));
			}
		}
	}

	protected void openErase() {
		// Same selection rule as the fill area.
		if (getCurTab().hasSelectedLayer()) {
			doAction(ToolAction.OpenOptions, BEFragment.ToolType.Eraser, BEFragment.MenuType.LayerMenu);
		} else {
			if (getCurTab().getLayers().size() == 1) {
				getCurTab().selectLayer(getCurTab().getLayers().get(0));
				doAction(ToolAction.OpenOptions, BEFragment.ToolType.Eraser, BEFragment.MenuType.LayerMenu);
			} else {
				msg(t(R.string.alert_select_layer_to_erase));
			}
		}

	}

	protected void openEraseArea() {
		// Same selection rule as the fill area.
		if (getCurTab().hasSelectedLayer()) {
			doAction(ToolAction.OpenOptions, ToolType.EraseArea, MenuType.LayerMenu);
		} else {
			if (getCurTab().getLayers().size() == 1) {
				getCurTab().selectLayer(getCurTab().getLayers().get(0));
				doAction(ToolAction.OpenOptions, ToolType.EraseArea, MenuType.LayerMenu);
			} else {
				msg(t(R.string.alert_select_layer_to_fill));
			}
		}

	}

	/******************************************
	 ** HELPERS
	 ******************************************/

	protected ListItem _createEffectsListItem(TabsView<?> effects_list, String title, int iconResId, View.OnClickListener onClick) {
		// Tool row with an optional title and a tinted icon; icon id 0 means no icon.
		ListItem btn = new ListItem(activity);
		btn.setText(showBottomMenuNames() ? title : null);
		if (iconResId != 0)
			btn.setIcon(themeDrw(iconResId, R.attr.drawableTint));
		btn.setOnClickListener(onClick);
		effects_list.addTab(btn);
		return btn;
	}

	protected ImageButton _getNextCategoryButton() {
		// 48 dp button that moves to the next category.
		ImageButton next = new ImageButton(activity);
		next.setMinimumWidth(pxFromDp(48));
		next.setMinimumHeight(pxFromDp(48));
		next.setImageDrawable(themeDrw(R.drawable.ic_action_next_item_black_32dp, R.attr.drawableTint));
		next.setBackgroundResource(R.drawable.activated_background_holo_dark);
		next.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				selectNextCategory();
			}
		});
		return next;
	}

	protected void selectNextCategory() {
		// Closes presets and moves on.
		closeFilterPresetsList();
		selectFiltersCategory(getNextCategoryIndex());
	}

	protected int getNextCategoryIndex() {
		// Wraps around all displayed categories: with 2 extra and 8 real, category 7 is displayed
		// at 9, the next displayed index is 0, and -2 is returned.
		int allCatId = selected_filter_cat + filterCategoriesStartId;
		int allCatCount = Filter.getCategories(activity).length + filterCategoriesStartId;
		int allCatIdNext = (allCatId + 1) % allCatCount;
		return allCatIdNext - filterCategoriesStartId;
	}

	/*******************************************
	 ** FILTERS
	 ******************************************/

	public void closeFilterPresetsList() {
		// Deselects the filter and closes the action mode.
		selectFilter(-1, -1);
		actionModeCompat.closeActionMode();
	}


	public void selectFilter(int filterId, final int tabId) {
		// Selecting a real filter opens the Effects tool, resets the preset to 0, slides the
		// presets bar in (or out when going back to -1), interrupts progress, rebuilds the preset
		// thumbnails and applies the effect; -1 only redraws.
		D.w("filterId=" + filterId);

		final int lastFilterId = selected_filter_id;
		selected_filter_id = filterId;
		selected_filter_preset_id = 0;
		D.w("selected_filter_preset_id=" + selected_filter_preset_id);
		if (filterId != -1) {
			doAction(ToolAction.OpenOptions, ToolType.Effects, MenuType.LayerMenu, null);
		}

		if (filterId != chosen_details_filter_id && filterId != -1) {
			BEA.sendBehaviorEvent("allFilters selected", allFilters.get(filterId).name, 0.05F);
		}

		final CategoryFragment cf = getCategoryFragment(selected_filter_cat);
		cf.runWhenInitialised(new Runnable() {
			@Override
			public void run() {
				cf.effects_list.selectTab(tabId, false);
			}
		});
		effects_presets_list.scrollTo(0, 0);

		if (lastFilterId < 0 && filterId >= 0)
			_slideFilterPresets(true);
		else if (lastFilterId >= 0 && filterId < 0)
			_slideFilterPresets(false);

		updateFiltersLayout();
		interruptCurrentProgress();

		effectPresetsThumbPreviewManager.shutdownAndClearQueue();
		if (filterId >= 0) {
			effects_presets_list.removeAllTabs();
			_addFilterPresetButtons(filterId);
			effects_presets_list.selectTab(0);
			applyEffects();
		} else {
			getCurTab().refreshFast();
		}

	}

	protected void _addFilterPresetButtons(int filterId) {
		// One button per preset, on a background in the filter's selection colour.
		Filter filter = allFilters.get(filterId);
		for (int i = 0; i < filter.presets.length; i++) {
			_addFilterPresetBtn(filter, i);
		}
		effects_presets_container.setBackgroundColor(_getSelectionColor(filter));
	}

	public int _getSelectionColor(Filter filter) {
		// Both colours are the activity's primary colour here.
		return ((BEActivity) activity).colorPrimary;
	}

	public int _getFilterColor(Filter filter) {
		return ((BEActivity) activity).colorPrimary;
	}

	protected void _slideFilterPresets(boolean show) {
		// The slide-up end marks the bar fully visible and releases the queued preset thumbnails;
		// the slide-down start clears that flag.
		effects_presets_container.clearAnimation();
		Animation anim;
		if (show) {
			effects_presets_container.setVisibility(View.VISIBLE);
			anim = AnimationUtils.loadAnimation(activity, com.zalvotec.BitmapEditor.R.anim.filter_presets_slide_up);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					effectsPresetsViewFullyVisible = true;
					onceEffectsPresetsViewFullyVisible.callAndClear();
				}
			});
		} else {
			effectsPresetsViewFullyVisible = false;
			anim = AnimationUtils.loadAnimation(activity, com.zalvotec.BitmapEditor.R.anim.filter_presets_slide_down);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					effects_presets_container.setVisibility(View.GONE);
				}
			});
		}
		effects_presets_container.setAnimation(anim);
	}
	
	protected LinearLayout.LayoutParams getEffectsPresetsContainerLayoutParams() {
		// Full width and thumbnail height.
		return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,  AH.px(activity, getThumbHeightDp()));
	}

	protected void _createEffectsPresetsList() {
		// The presets list fills the container's width and the container is inserted as the second
		// child of effects_options.
		effects_presets_container = new LinearLayout(activity);
		effects_presets_container.setBackgroundResource(R.drawable.filter_previews_background_dark);
		effects_presets_container.setVisibility(View.GONE);
		effects_presets_list = new TabsView<>(activity, null, true, false, false);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
		lp.weight = 1;
		effects_presets_container.addView(effects_presets_list, lp);

		((ViewGroup) effects_options).addView(effects_presets_container, 1, getEffectsPresetsContainerLayoutParams());

		addPresetsCloseButton();
	}

	protected void addPresetsCloseButton() {
		// A separator and a 48 dp close button follow the presets.
		View sep = effects_presets_list.getSeparator();
		effects_presets_container.addView(sep);

		ImageButton close = new ImageButton(activity);
		close.setImageDrawable(DH.tintDrawable(((BEActivity) activity).getResourceDrawable(R.drawable.ic_close_black_24dp), Color.WHITE));
		close.setBackgroundResource(R.drawable.activated_background_holo_dark);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeFilterPresetsList();
			}
		});
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(pxFromDp(48), LinearLayout.LayoutParams.MATCH_PARENT);
		lp.gravity = Gravity.CENTER;
		effects_presets_container.addView(close, lp);
	}

	protected ThumbPreview _getThumbView(Filter filter, String label, boolean isPreset) {
		// Thumbnail button of the standard size in filter colours, with names shown per setting.
		final ThumbPreview btn = new ThumbPreview(activity, getThumbWidthDp(), getThumbHeightDp());
		btn.setText(label);
		btn.setShowName(app.settShowEffectsNames);
		btn.setColor(isPreset ? _getSelectionColor(filter) : _getFilterColor(filter));
		btn.setSelectionColor(_getSelectionColor(filter));
		return btn;
	}

	/**
	 * @param presetId
	 *            < 0 for filter itself, the id of preset otherwise
	 */
	protected void _addFilterPresetBtn(Filter filter, final int presetId) {
		// A preset thumbnail; tapping an unselected one applies it, tapping the selected one opens
		// the filter's detail panel with reset.
		final ThumbPreview btn = _getThumbView(filter, (presetId < 0 ? filter.getTitle() : filter.getPresetTitle(presetId)), true);
		btn.addPresetTabStyle();
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selected_filter_id == -1) {
					return;
				}
				if (!btn.isSelected()) {
					_selectEffectPreset(presetId);
				} else {
					setChosenFilter(selected_filter_id, true);
				}
			}
		});
		effects_presets_list.addTab(btn);

		_filterQueueThumbPreview(btn, filter.getPresetParams(presetId), true);
	}

	protected void _selectEffectPreset(int filterPresetId) {
		// Records the preset, highlights it and re-applies the effect.
		if (selected_filter_id != -1 && filterPresetId != selected_filter_preset_id) {
			BEA.sendBehaviorEvent("filter presets selected", allFilters.get(selected_filter_id).getPresetLogName(filterPresetId), 0.05F);
		}
		selected_filter_preset_id = filterPresetId;
		D.w("selected_filter_preset_id=" + selected_filter_preset_id);
		effects_presets_list.selectTab(filterPresetId);
		applyEffects();
	}

	public void cleanupEffectTool() {

		effects_presets_container.setVisibility(View.GONE);

		// Cleanup effects stuff
		effectsThumbPreviewManager.shutdownAndClearQueue();
		effectPresetsThumbPreviewManager.shutdownAndClearQueue();
		effectThumbPreviewId++;
		if (effectThumbPreview != null) {
			try {
				effectThumbPreview.recycle();
			} catch (IOException eDontCare) {
			}
			effectThumbPreview = null;
		}
	}
	
	
	public int getThumbWidthDp() {
		// Thumbnail width in dp.
		return 60;
	}
	public int getThumbHeightDp() {
		// Thumbnail height in dp.
		return 48;
	}

	public void _filterQueueThumbPreview(final ThumbPreview btn, final Object[] filterParams, final boolean isPreset) {
		@SuppressWarnings("unused")
		String name = btn.textView.getText().toString();

		// Renders a filter thumbnail off the UI thread once the document is loaded. The shared
		// small preview is built once, from the selected layer, the only layer, or the whole
		// canvas, and dropped if cleanup ran in between. The filtered result is set on the UI
		// thread, and preset thumbnails wait until the presets bar is fully visible.
		if (!hasCurTab())
			return;

		final int startEffectThumbPreviewId = effectThumbPreviewId;

		// Wait for the image to be fully loaded if still loading
		getCurTab().onceDocumentLoaded(new Runnable() {
			@Override
			public void run() {

				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// Load the small preview version if not done already
							if (effectThumbPreview == null) {
								// Double-checked: the preview is tested again under the lock so
								// only one thread builds it.
								synchronized (effectPresetsThumbPreviewManager) {
									// Check again now that the lock is held
									if (effectThumbPreview == null) {
										if (effectThumbPreviewId != startEffectThumbPreviewId)
											return;
										int tw = AH.px(activity, getThumbWidthDp());
										int th = AH.px(activity, getThumbHeightDp());
										if (getCurTab().getSelectedLayer() != null)
											effectThumbPreview = getCurTab().getSelectedLayer().getTinyPreviewBI(tw, th, BufferedImage.ScaleMode.FILL_CROPPED);
										else if (getCurTab().getLayers().size() == 1)
											effectThumbPreview = getCurTab().getLayers().get(0).getTinyPreviewBI(tw, th, BufferedImage.ScaleMode.FILL_CROPPED);
										else
											effectThumbPreview = getCurTab().getPainter().renderCanvasOptimized().scale(tw, th, BufferedImage.ScaleMode.FILL_CROPPED);
										// A cleanup during the build invalidates the result.
										if (effectThumbPreviewId != startEffectThumbPreviewId)
											effectThumbPreview = null;
										if (effectThumbPreview == null)
											return;
									}
								}
							}

							BufferedImageOp filter = new FiltersCommand(getCurTab(), filterParams).getFilter();
							if (filter == null) {
								BEA.sendDebugEvent("BEFragment._filterQueueThumbPreview() null filter", "getCurTab()=" + getCurTab() + ", filterParams[0]=" + (filterParams != null ? filterParams[0] : "?"));
							} else {
								effectsThumbPreviewManager.queueFilterWork(effectThumbPreview, filter, new Runnable1<BufferedImage>() {
									@Override
									public void run(final BufferedImage filtered) {
										if (filtered != null) {
											Runnable r = new Runnable() {
												@Override
												public void run() {
													((BEActivity) activity).runOnUiThread(new Runnable() {
														@Override
														public void run() {
															LogBitmap bmpFiltered = filtered.getBitmap();
															LogBitmap.named(bmpFiltered, "Fp");
															btn.setThumb(new BitmapDrawable(((BEActivity) activity).getResources(), LogBitmap.getBitmap(bmpFiltered)));
														}
													});
												}
											};
											if (isPreset && !effectsPresetsViewFullyVisible)
												onceEffectsPresetsViewFullyVisible.addListener(r);
											else
												r.run();
										}
									}
								});
							}
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		});
	}
	

	/**
	 * Without a detail panel the filter list and pager show, with presets only while a filter is
	 * selected; with one they are hidden. The effects menu items follow.
	 */
	protected void updateFiltersLayout() {
		if (chosen_details_filter_id == -1) {
			// choosing a filter from the list
			effects_presets_container.setVisibility(selected_filter_id == -1 ? View.GONE : View.VISIBLE);
			effects_list_cat.setVisibility(View.VISIBLE);
			effectsListPager.setVisibility(View.VISIBLE);
		} else {
			if (!isEffectsBarAlwaysVisible())
				effects_presets_container.setVisibility(View.GONE);
			effects_list_cat.setVisibility(View.GONE);
			effectsListPager.setVisibility(View.GONE);
		}
		_updateEffectsOptionsMenuItems();
	}
	

	protected void updateFilterInputs(boolean reset) {

		// Only an open detail panel has inputs to rebuild.
		if(chosen_details_filter_id >= 0)
			_buildToolPanel(BEFragment.ToolType.Effects, reset);

	}


	public View _inflateFilterOptionsRow(int layourResId) {
		// Child views do not save or restore their own state, so rows built from the same layout
		// do not overwrite each other's values with shared ids.
		View view = getLayoutInflater(null).inflate(layourResId, null);
		if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) view;
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				viewGroup.getChildAt(i).setSaveEnabled(false);
			}
		}
		return view;
	}

	public void prepareFilterSeek(SeekBar seek, final int filterPropertyId, final EditText edit) {

		seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (noNewActionAllowed())
					return;

				if (chosen_details_filter_id == -1)
					msg(t(R.string.alert_select_desired_effect));
				else
					applyEffects();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				hideKeyboard();
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (!initialised)
					return;
				if (!fromUser)
					return;
				if (noNewActionAllowed())
					return;

				if (chosen_details_filter_id == -1)
					return;

				try {
					Filter filter = allFilters.get(chosen_details_filter_id);
					FilterProperty prop = filter.properties[filterPropertyId];
					String val = null;
					if (prop.type == FilterProperty.Type.GEOM_PERC) {
						// Value as a percentage
						float p = ((float) progress / seekBar.getMax());
						val = "" + Math.round(F.gmix(prop.min, prop.max, p) * 100.0);
					} else if (prop.type == FilterProperty.Type.PERC) {
						// Value as a percentage
						float p = ((float) progress / seekBar.getMax());
						val = "" + Math.round(100.0F * p);
					} else {
						int min = (int) prop.min;
						val = "" + (min + progress);
					}
					edit.setText(val);
					// Only SPEED_INSTANT filters re-apply during the drag; the others apply when the
					// touch stops.
					if (filter.speed == Filter.SPEED_INSTANT) {
						applyEffects();
					}
				} catch (ArrayIndexOutOfBoundsException e) {
					handleProcessError(e, "selected_filter:" + chosen_details_filter_id + ",seekBar.getId():" + seekBar.getId() + ",propId=" + filterPropertyId);
				}
			}
		});
	}

	protected void setChosenFilter(int filterId) {
		// Opens or closes the detail panel without resetting its values.
		setChosenFilter(filterId, false);
	}

	protected void setChosenFilter(int filterId, boolean reset) {
		// -1 closes the detail panel and removes its toolbar. Any other id installs the filters
		// tool, opens the panel with rebuilt inputs and the filter's title, and applies the effect
		// on the worker once drawing is available, then starts the Effects action mode.
		D.w("filterId=" + filterId);
		D.w("chosen_details_filter_id=" + chosen_details_filter_id);
		
		D.printCallers();
		
		if (filterId == -1) {
			if (effectsMenuToolbar != null) {
				((ViewGroup) effects_options).removeView(effectsMenuToolbar);
			}
			chosen_details_filter_id = -1;

			D.w("chosen_details_filter_id=" + chosen_details_filter_id);
		} else {
			
			D.w();

			if (!hasCurTab()) return;
			
			if(toolFilters == null) toolFilters = new FiltersTool(getCurTab());
			getCurTab().setTool(toolFilters);

			if (filterId != chosen_details_filter_id && filterId != -1) {
				BEA.sendBehaviorEvent("allFilters chosen", allFilters.get(filterId).name, 0.05F);
			}

			chosen_details_filter_id = filterId;
			
			D.w("chosen_details_filter_id=" + chosen_details_filter_id);
			if (chosen_details_filter_id == -1 && effectsMenuToolbar != null) {
				((ViewGroup) effects_options).removeView(effectsMenuToolbar);
			}
			
			
			toggleFooterOptions(ToolType.Effects);
			
			if (filters_initilised) {
				effects_presets_container.setVisibility(View.GONE);
				effects_list_cat.setVisibility(View.GONE);
				effectsListPager.setVisibility(View.GONE);
				
				updateFilterInputs(reset);
				Filter filter = allFilters.get(chosen_details_filter_id);

				if (mnuTitle != null) {
					mnuTitle.setTitle(filter.getTitle());
				}
				
				updateFiltersLayout();
				
				// The effect is applied from the worker after buffers are cleared so the preview
				// starts from a clean render.
				getCurTab().runOnWorkerThreadHandled(new Runnable() {
					@Override
					public void run() {
						getCurTab().getPainter().runOnceDrawingAvailable(new Runnable() {
							@Override
							public void run() {
								getCurTab().clearBuffers();
								applyEffects();
							}
						});
					}
				});
			}

			startOptionsActionMode(ToolType.Effects);
		}
		updateFiltersLayout();
	}



	public void applyEffects() {
		// Applies the effect preview: values come from the detail panel when open, else from the
		// selected preset, whose params are shifted by one since element 0 is not a value, so four
		// params give three values. Only the first nine values reach the tool, and Reset is
		// enabled when any value differs from the preset.
		try {

			interruptCurrentProgress();

			int filterId = chosen_details_filter_id != -1 ? chosen_details_filter_id : selected_filter_id;
			if (!filters_initilised || filterId == -1)
				return;

			Filter filter = allFilters.get(filterId);
			Object[] v = new Object[MAX_PROPS];

			boolean hasAnyNonDefaultValues = false;
			if (chosen_details_filter_id != -1) {
				// Get values from chosen filter
				hasAnyNonDefaultValues = _readChosenFilterProps(v);
			} else {
				// Get values from preset
				Object[] params = filter.getPresetParams(selected_filter_preset_id);
				System.arraycopy(params, 1, v, 0, params.length - 1);
				castChosenFilterProps(v);
			}
			applyFilterZoom(filter);

			if (!effects_preview) {
				_toggleEffectsPreview(true);
			}

			if(toolFilters == null) toolFilters = new FiltersTool(getCurTab());
			toolFilters.setValues(getCurTab(), allFilters.get(filterId).name, v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8]);
			
			if(miOptionsReset != null) miOptionsReset.setEnabled(hasAnyNonDefaultValues);

		} catch (Throwable e) {
			handleProcessError(e);
		}
	}



    /**
     * Reads the current values of the chosen filter into v (empty strings past the filter's properties)
     * and tells whether any of them differs from the defaults of the selected preset
     */
    protected boolean _readChosenFilterProps(final Object[] v) {
        // Reads each property with its type and compares it to the selected preset's default:
        // booleans by value, colours and lists as ints (lists against the minimum), other numbers
        // within 0.0001. Slots beyond the filter's properties become empty strings.
        final Filter filter = allFilters.get(chosen_details_filter_id);
        final FilterProperty[] props = filter.properties;

        // current props, and default props of selected preset to compare having changes
        boolean hasAnyNonDefaultValues = false;
        final Object[] newValues = toolFilters.getValues();
        for (int i = 0; i < MAX_PROPS; ++i) {
            if (i < props.length) {
                final Object newValue = newValues[i];    // might be a value object with different type than the properties
                final FilterProperty prop = props[i];
                final String def = filter.getPresetParamAsString(selected_filter_preset_id, i);

                boolean isNonDefaultValue;
                if (prop.type == FilterProperty.Type.BOOL) {
                    final boolean value = (boolean) newValue;
                    v[i] = value;
                    isNonDefaultValue = value ^ FilterProperty.isTruthy(def);
                } else if (prop.type == FilterProperty.Type.COLOR) {
                    v[i] = (int) newValue;
                    isNonDefaultValue = (int) v[i] != Integer.parseInt(def);
                } else if (prop.type == FilterProperty.Type.LIST) {
                    v[i] = (int) newValue;
                    isNonDefaultValue = (int) v[i] != (int) prop.min;        // default list value is taken as min
                } else {
                    v[i] = (float) newValue;
                    isNonDefaultValue = Math.abs((float) v[i] - Float.parseFloat(def)) > 0.0001f;
                }

                if (isNonDefaultValue) hasAnyNonDefaultValues = true;
            } else v[i] = "";
        }
        return hasAnyNonDefaultValues;
    }


    /**
     * Converts the string values in v to the types of the selected filter's properties
     */
    protected void castChosenFilterProps(Object[] v) {
        // Converts text values by property type, e.g. "true" to Boolean and "0.5" to Float; values
        // already typed are kept and slots past the properties become null. Uses
        // selected_filter_id, so a filter must be selected.
        final Filter filter = allFilters.get(selected_filter_id);
        final FilterProperty[] props = filter.properties;

        for (int i = 0; i < MAX_PROPS; ++i) {
            if (i < props.length) {
                final FilterProperty prop = props[i];
                if (!(v[i] instanceof String)) continue;        // already typed, not changed

                final String newValue = (String) v[i];

                if (prop.type == FilterProperty.Type.BOOL) {
                    v[i] = Boolean.parseBoolean(newValue);
                } else if (prop.type == FilterProperty.Type.COLOR) {
                    v[i] = Integer.parseInt(newValue);
                } else if (prop.type == FilterProperty.Type.LIST) {
                    v[i] = Integer.parseInt(newValue);
                } else {
                    v[i] = Float.parseFloat(newValue);
                }
            } else v[i] = null;
        }
    }

    /**
     * Applies new filter zoom & view rect, based on filter type
     */
    protected void applyFilterZoom(final Filter filter) {
        // No-zoom filters centre on the selected area when needed and preview at 100 percent;
        // fit-all filters fit the selection.
        if (filter.type == Filter.TYPE_NOZOOM)											// if filter works inside of selection rect
        {
            if (getCurTab().hasSelectedLayer()) {
                final RectF cDstBounds = Geom.intersect(getCurTab().getSelectionRect(), getCurTab().getPainter().getCanvasRectF());    // find intersection of active layer+selection rect, on canvas
                if (!cDstBounds.contains(getCurTab().getPainter().getViewX(), getCurTab().getPainter().getViewY()))                // if we're not already at intersection rect
                {
                    getCurTab().getPainter().setView(cDstBounds.centerX(), cDstBounds.centerY());
                }
            }
            getCurTab().getPainter().setViewZoom(1f);
        } else if (filter.type == Filter.TYPE_FITALL)                // zoom to selection
        {
            getCurTab().zoomToFitSelection(true, false, true);
        }
    }

    protected void _updateEffectsOptionsMenuItems() {
        // Shows each effects menu item only in the states where it applies.
        if (mnuEffectsOptions != null)
            mnuEffectsOptions.setVisible(chosen_details_filter_id == -1 && selected_filter_id != -1);        // item 'Effect options' is visible when an effect is selected and its options are not shown

        if (mnuEffectsPreview != null)
            mnuEffectsPreview.setVisible(chosen_details_filter_id != -1 || selected_filter_id != -1);        // item 'Preview' is visible when an effect is selected or its options are shown
        if (miOptionsReset != null)
            miOptionsReset.setVisible(chosen_details_filter_id != -1);                    // item 'Reset' is visible when the options of an effect are shown
    }

    public void _toggleEffectsPreview(final boolean on) {
        // The preview menu item's checked state is the inverse of the preview flag.
        effects_preview = on;
        if (mnuEffectsPreview != null) {
            mnuEffectsPreview.setChecked(!effects_preview);
            mnuEffectsPreview.setIcon(themeToggle(R.drawable.ic_visibility_black_24dp, R.drawable.ic_visibility_off_black_24dp, effects_preview, R.attr.drawableTintMenuAction));
        }
        if (effectsPreviewMnu != null) effectsPreviewMnu.setChecked(activity, effects_preview);
    }

    protected String getSplashAdCode() {
        // Subclasses showing splash ads must override this.
        throw new Error("Splash ad code method should be overridden");
    }

    protected void _updateAdLayout() {
        // The bottom ad area shows only for banner ads that are switched on.
        final boolean isVisibleFooterBottom = (app.settShowAds && app.settAdType.equals("banner"));
        footerBottom.setVisibility(!isVisibleFooterBottom ? View.GONE : View.VISIBLE);
    }

    public boolean isInProgress() {
        // True while any progress step is pending.
        return progressManager.hasSteps();
    }

    public void onStartLongProgress() {
        // Blocks new actions until onEndLongProgress.
        D.printCallers();
        isInLongProgress = true;
    }

    public void onEndLongProgress() {
        // Allows new actions again.
        isInLongProgress = false;
    }

    /**
     * Interrupts the current progress, if any, and ends a long progress
     */
    protected void interruptCurrentProgress() {
        // Interrupts progress only when steps exist, then ends a long progress.
        if (progressManager.hasSteps()) {
            progressManager.interrupt();
        }
        if (isInLongProgress) onEndLongProgress();
    }

    /**
     * Loads values from the settings into the respective fields
     */
    public void _loadSettings() {
        // Advanced effects are hidden unless the setting says otherwise.
        _loadSettings(false, null);

        app.settHideAdvancedEffects = getSettings().getBoolean("sett_hideadvancedeffects", true);
    }

    /**
     * Hook for subclasses loading their settings.
     */
    public void _loadSettings(final boolean isMainActivity, final Integer startsWithoutAdsInitialOverride) {
    }

    /**
     * Hook for subclasses applying settings.
     */
    protected void applySettings() {
    }

    public int getMaxHistoryEntries() {
        // Falls back to 20 when the setting is not a number, e.g. "abc" or null.
        int maxHistoryEntries;
        try {
            maxHistoryEntries = Integer.parseInt(app.settHistoryEntries);
        } catch (final NumberFormatException e) {
            maxHistoryEntries = 20;
        }
        return maxHistoryEntries;
    }

    protected void saveSetting(final String key, final int value) {
        // commit writes synchronously.
        final SharedPreferences.Editor editor = getSettings().edit();
        editor.putInt(key, value);
        editor.commit();
    }

    protected void saveSetting(final String key, final boolean value) {
        // commit writes synchronously.
        final SharedPreferences.Editor editor = getSettings().edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    protected void saveSetting(final String key, final String value) {
        // commit writes synchronously.
        final SharedPreferences.Editor editor = getSettings().edit();
        editor.putString(key, value);
        editor.commit();
    }

    public SharedPreferences getSettings() {
        // Settings of the activity.
        return ((BEActivity) activity).getSettings();
    }


    /******************************************** THEME ******************************************************/

    protected Drawable themeToggle(final int resIdOn, final int resIdOff, final boolean isOn) {
        // Chooses between two drawables tinted with the default attribute.
        return themeToggle(resIdOn, resIdOff, isOn, R.attr.drawableTint);
    }

    protected Drawable themeToggle(final int resIdOn, final int resIdOff, final boolean isOn, final int attrTint) {
        // The off drawable when isOn is false.
        return ((BEActivity) activity).getDrawable(!isOn ? resIdOff : resIdOn, attrTint);
    }

    protected Drawable themeDrw(final int resId, final int attrTint) {
        // Drawable tinted by the given attribute.
        return ((BEActivity) activity).getDrawable(resId, attrTint);
    }

////////////////////////////////////////////// UTILITY /////////////////////////////////////

    /**
     * Shows a (fading out) info message
     */
    public void msg(final String message) {
        // Long toast that replaces the previous one.
        msg(message, false);
    }

    public void msg(final String message, final boolean instant) {
        D.w("message=" + message);
        // Does nothing without an activity; instant messages reuse the last toast instead of
        // making a new one.
        if (activity != null)
            ((BEActivity) activity).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (instant && lastMsg != null) {
                        if (lastMsg != null) {
                            lastMsg.setText(message);
                            lastMsg.show();
                        }
                    } else {
                        lastMsg = Toast.makeText(activity, message, Toast.LENGTH_LONG);
                        lastMsg.show();
                    }
                }
            });
    }

    public void msgCancelled() {
        // Shown instantly over the previous message.
        msg("Operation cancelled", true);
    }

    /**
     * Builds and shows a dialog with an OK button to just dismiss it
     */
    public void dialog(final String message, final String title) {
        // Info dialog with an OK button.
        DialogInfo.show(activity, message, title, t(R.string.Ok));
    }

    public void dialogNotEnoughMemory() {
        // Shown for out-of-memory errors.
        dialog("There is not enough RAM memory to complete this operation.\n\nPlease try again, and if the issue persists try restarting the app.", "Out of RAM memory");
    }

    public void dialogNotEnoughSpace() {
        // Shown for I/O errors.
        dialog("There is not enough space left on the sd-card to complete this operation.\n\nPlease free up some device memory and try again.", "Out of device memory");
    }

    /**
     * Informs the user about interruptions, lack of memory and I/O errors
     *
     * @return true if the error was a known one and the user was informed
     */
    public boolean informIfKnownError(final Throwable e) {
        // Checks the error returned by F.getRootError: an interruption shows "Operation
        // cancelled", out of memory shows the RAM dialog, and any IOException is presented as low
        // storage. Returns false for every other error.
        final Throwable re = F.getRootError(e);
        if (re instanceof BEProgressInterruptedError) msgCancelled();
        else if (re instanceof OutOfMemoryError) dialogNotEnoughMemory();
        else if (re instanceof IOException) dialogNotEnoughSpace();
        else return false;
        return true;
    }

    @Override
    public void handleProcessError(final Throwable e) {
        // Reports without extra information.
        handleProcessError(e, null);
    }

    /**
     * Reports the error, unless it's an interruption without extra info, then informs the user about it
     */
    protected void handleProcessError(final Throwable e, final String xtraInfo) {
        // Reports the error with tool, document and memory details unless it is an interruption
        // without extra info; unless exiting, tells the user through a known-error dialog, a
        // message for I/O errors or the error dialog. Pending progress steps are cleared when
        // called on the main thread.
        if (e instanceof BEProgressInterruptedError && xtraInfo == null) {
            // an interruption without extra info is not reported
        } else {
            final String ec = getExceptionInfo(e, xtraInfo, true);

            if (A.isOn() == null) A.activityStart(activity);                                    // init A

            // Timestamp with time zone added to the report.
            final String dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ENGLISH).format(new Date());
            A.updateScreenSuffix("exception", "   [error] " + ec + " @" + dt);
            A.sendException(ec, false);
        }

        if (exiting) {
            // nothing is shown while exiting
        } else {
            if (!informIfKnownError(e)) {
                D.e("--- USER ERROR: " + e + "[st=" + e.getStackTrace().length + "] ---, trace=" + ErrorDescriptor.getTrace());
                if (e != null) e.printStackTrace();

                final Throwable re = F.getRootError(e);
                if (re instanceof IOException) msg("Error: " + e.getMessage());
                else {                   // any other error
                    showErrorDialog(e);
                }
            }

            // on the main UI thread, pending progress steps are cleaned up
            if (progressManager.hasSteps() && Looper.myLooper() == Looper.getMainLooper())
                progressManager.interrupt();        // there is no strict rule that `progressManager.start()` was called, but if there are steps, they need to be cleaned
        }
    }

    protected void showErrorDialog(final Throwable e) {
        // One error dialog at a time: Restart asks permission and restarts, Report Bug opens the
        // bug report and keeps the dialog, Keep working closes it. If building the dialog fails, a
        // message is shown instead and unexpected failures are reported.
        if (activity != null && !isErrorDialogShown) {
            ((BEActivity) activity).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final String excname = e != null ? e.getClass().getSimpleName() : "[null]";
                        final String excname2 = excname;
                        final String msg = e != null ? e.getMessage() : "";
                        new DialogConfirmBuilder(activity, "An error has occurred",
                                Html.fromHtml("<big><big><big><big>:(</big></big></big></big>&nbsp&nbsp; We recommend restarting the app to avoid further issues, but you will lose any unsaved work.<br/><br/><font color=#888888><small>" +
                                        excname + ": " + msg + "</small></font><br/><br/>Restart app now?")) {
                            {
                                buttons("Restart", "Report Bug", "Keep working");
                            }

                            @Override
                            public boolean onButtonClick(final CharSequence p) {
                                BEA.sendBehaviorEvent("error dialog choice", p + "");
                                BEA.sendBehaviorEvent("error dialog choice per type", excname2 + " - " + p);

                                if ("Restart".equals(p))
                                    ((BEActivity) BEFragment.this.activity).requestRestartActivityPermission(new Runnable1<Boolean>() {
                                        @Override
                                        public void run(final Boolean allowed) {
                                            if (allowed) {
                                                AH.restartActivity(BEFragment.this.activity);
                                            }
                                        }
                                    });
                                else if ("Report Bug".equals(p)) {
                                    DialogBugReportFragment.show(BEFragment.this.activity);

                                    return true;    // keep the dialog open
                                }
                                isErrorDialogShown = false;

                                return false;
                            }
                        }.show();

                        isErrorDialogShown = true;

                    } catch (final Throwable e2) {
                        boolean isExpected = false;

                        if (e2 instanceof Resources.NotFoundException) isExpected = true;
                        else if (e2 instanceof InflateException
                                && e2.getMessage().contains("Error inflating class <unknown>"))
                            isExpected = true;
                        if (!isExpected)
                            BEA.sendDebugEvent("BEFragment.showErrorDialog() error", "e=" + ErrorDescriptor.getExceptionInfo(e2));

                        msg("Error: " + e.getMessage());

                        isErrorDialogShown = false;
                    }
                }
            });
        }
    }

    /**
     * Constructs and returns a string describing the exception together with tool, document, memory and storage details
     */
    protected String getExceptionInfo(final Throwable e, final String xtraInfo, final boolean longDetails) {
        // Builds the report text: current tool with its debug info, document, tool type, extra
        // info and memory of all documents, plus memory and trim details for out-of-memory errors
        // and free space for storage errors. Each optional part is guarded so a failure adds a
        // short marker instead of losing the report.
        final StringBuilder sb = new StringBuilder();
        String r;
        try {
            sb.append("[BEFrag]");
            sb.append(" tool=");
            if (!hasCurTab()) sb.append("-");
            else if (getCurTab().currentTool != null) {
                final String cn = ErrorDescriptor.unprefix(getCurTab().currentTool.getClass().getName(), packagePrefix);
                sb.append(cn);
                final String ti = getCurTab().currentTool.getDebugInfo();
                if (ti != null) sb.append(":" + ti);
            } else sb.append("-");

            sb.append(", getCurTab()=" + getCurTab());
            sb.append(", curAType=" + curAType);

            if (xtraInfo != null)
                sb.append(", extra=" + xtraInfo);

            try {
                sb.append(", docs=" + "(" + _getDocsMemoryInfo() + ")");
            } catch (final Throwable e2) {
                ErrorDescriptor.appendShortError(sb, "##docs:", e2);
            }

            if (e != null) {
                final String em = e.getMessage();
                try {
                    if (e instanceof NullPointerException)
                        sb.append(", curTab.recycleTrace=" + "(" + (getCurTab() != null ? getCurTab().__recycleTrace : "?") + ")");
                } catch (final Throwable e2) {
                    ErrorDescriptor.appendShortError(sb, "##rec:", e2);
                }

                try {
                    if (e instanceof OutOfMemoryError || (em != null && em.contains("exceeds the VM limit"))) {
                        final ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                        sb.append(", mem=" + AH.getFreeMemoryInfo() + ";" + am.getMemoryClass());
                        sb.append(", trimMem=" + (__lastOnTrimMemoryLevels.size() > 0 ? Str.join(",", __lastOnTrimMemoryLevels) : "-"));
                        sb.append(", lowMem=" + (__lastOnLowMemoryTime != -1 ? Num.round((System.nanoTime() - __lastOnLowMemoryTime) / 1000000000f, 2) + "s" : "-"));
                        sb.append(", trims=" + __memoryTrims + "/" + (__lastMemoryTrimmed != -1 ? Num.round((System.nanoTime() - __lastMemoryTrimmed) / 1000000000f, 2) + "s" : "-"));
                        sb.append(", bmps=" + "(" + LogBitmap.getInfos() + ")");
                    }
                } catch (final Throwable e2) {
                    ErrorDescriptor.appendShortError(sb, "##oom:", e2);
                }

                try {
                    if (em != null && (em.contains("Data recycling could not be completed") || em.contains("Insufficient free space left on device") || em.contains("open failed: EACCES"))) {
                        sb.append(", space[" + BESettings.STORAGE_PATH + "]=" + AH.getFreeSpaceInfo(BESettings.STORAGE_PATH));        // SD card spaces
                        sb.append(", space[" + BESettings.STORAGE_VM_PATH + "]=" + AH.getFreeSpaceInfo(BESettings.STORAGE_VM_PATH));
                    }
                } catch (final Throwable e2) {
                    ErrorDescriptor.appendShortError(sb, "##space:", e2);
                }
            }

            r = ErrorDescriptor.getExceptionInfo(e, sb.toString());
        } catch (final Throwable e2) {
            ErrorDescriptor.appendShortError(sb, "##", e2);

            r = sb.toString();
        }
        return r;
    }

    protected String _getDocsMemoryInfo() {
        // "-" without documents, otherwise each document's memory info joined with "|".
        String r;
        if (tabs.size() == 0) r = "-";
        else {
            final StringBuffer sb = new StringBuffer();
            for (int i = 0; i < tabs.size(); ++i) {
                if (i > 0) sb.append('|');
                sb.append(tabs.get(i).getMemoryInfo());
            }
            r = sb.toString();
        }
        return r;
    }

    ///////////////////////////////////////////// MENU /////////////////////////////////////////////////

    @Override
    protected void inflateMenu() {
        // Rebuilds the options menu; menu_2 must exist, otherwise an Error is thrown.
        ct = activity;

        settLightTheme = app.settLightTheme;
        settDarkActionBarTheme = app.settDarkActionBarTheme;

        if (menu_2 == null) throw new Error("invalid menu=" + menu_2);
        createMenu();
    }

    protected void createMenu() {
        // The options submenu is the whole menu here.
        createOptionsSubmenu(menu_2);
    }


    protected void createOptionsSubmenu(final Menu menu) {
        // Overflow-style submenu shown on the action bar.
        final SubMenu subMenu = menu.addSubMenu(R.string.Options);
        MenuItem mi = subMenu.getItem();
        _setIcon(mi, R.attr.actionMoreOverflowIcon, true);
        addOptionsSubmenuItems(subMenu, true);
    }

    protected void addOptionsSubmenuItems(final SubMenu subMenu, final boolean includeSaveButtons) {

        MenuItem mi = subMenu.getItem();

        // Redo
        mnuMainRedo = listenRedo(subMenu.add(R.string.Redo));
        _setIcon(mnuMainRedo, R.attr.actionRedoIcon);

        // Zoom
        mi = listenZoom(subMenu.add(R.string.Zoom));
        _setIcon(mi, R.attr.actionZoomIcon);

        createAdvancedSubmenu(subMenu);

        if (includeSaveButtons) {
            // Save
            mnuMainSave = listenSave(subMenu.add(R.string.Save));
            _setIcon(mnuMainSave, R.attr.actionSaveIcon);

            mnuMainSave = listenQuickSave(subMenu.add(R.string.Overwrite));
        }
        // Close
        mi = listenClose(subMenu.add(R.string.Close), true);
        _setIcon(mi, R.attr.actionCloseIcon);

        // Show layers
        mnuShowLayers = listenShowLayers(subMenu.add(R.string.Show_layers));
        mnuShowLayers.setCheckable(true);
    }


  /**
   * Action mode used while a tool's options are open; type is the tool it belongs to. The title
   * comes from curAType, the actions tool adds its save and reset menu, and every tool except
   * stickers gets the apply item.
   */
  protected final class OptionsActionMode extends ActionModeListener
  {
    protected ToolType     type = null;

    public OptionsActionMode(ActionModeCompat actionModeCompat)
    {
      super(actionModeCompat, "options");
      super.closeButtonIconDrawable = DH.getTintedDrawable(BEFragment.this.activity, R.drawable.ic_close_black_24dp, -1);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu)
    {
      D.w("selected_filter_id=" + selected_filter_id);
      mode.setTitle(getOptionsTitle(curAType));
      mnuTitle = mode;

      if (curAType == ToolType.Actions)
        buildActionsToolTopMenu(menu);

      _initApplyButton(menu);

      return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu)
    {
      D.w();

      // Returning false tells the platform the menu was not changed.
      return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item)
    {
      D.w();
      return true;
    }

    @Override
    public String toString()
    {
      return "{OptionsActionMode name=" + name + " type=" + type + " pointer=" + super.toString() + "}";
    }

  }

  protected void setShowEffectsNames(boolean visible)
  {
    D.w("visible=" + visible);
    app.settShowEffectsNames = visible;
    showEffectsNamesMenuItem.setChecked(visible);
    getSettings().edit().putBoolean("sett_showeffectsnames", app.settShowEffectsNames).commit();
    if (selected_filter_cat >= 0 && selected_filter_id == -1) {
      selectFiltersCategory(selected_filter_cat);
    }
  }

  protected void _setIcon(MenuItem mi, int iconResId)
  {
    _setIcon(mi, iconResId, false);
  }

  protected void _setIcon(MenuItem mi, int iconResId, boolean isActionItem)
  {
    mi.setIcon(activity.getDrawable(iconResId, isActionItem ? R.attr.drawableTintMenuAction : R.attr.drawableTintMenuDropdown));
    if (isActionItem) {
      // always show the item in the action bar
      MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
    }
  }


  protected void createAdvancedSubmenu(Menu subMenu)
  {
    SubMenu advancedSubMenu = subMenu.addSubMenu(R.string.Advanced);
    MenuItem mi = advancedSubMenu.getItem();
    _setIcon(mi, R.attr.actionGroupAdvanced );

    mi = listenRevert(advancedSubMenu.add(R.string.Revert));
    _setIcon(mi, R.attr.actionRevertIcon);

    listenMergeAllLayers(advancedSubMenu.add(R.string.Merge_layers));
    listenActions(advancedSubMenu.add(R.string.Actions));

    mi = advancedSubMenu.add(R.string.Show_filters_names);
    showEffectsNamesMenuItem = mi;
    mi.setCheckable(true);
    mi.setChecked(app.settShowEffectsNames);
    mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
    {
      public boolean onMenuItemClick(MenuItem item)
      {
        setShowEffectsNames(!item.isChecked());
        return false;
      }
    });

    mi = advancedSubMenu.add(R.string.Show_slow_filters);
    mi.setCheckable(true);
    mi.setChecked(!app.settHideSlowEffects);
    mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
    {
      public boolean onMenuItemClick(MenuItem item)
      {
        boolean show = !item.isChecked();
        item.setChecked(show);
        app.settHideSlowEffects = !show;
        getSettings().edit().putBoolean("sett_hidesloweffects", app.settHideSlowEffects).commit();
        if (selected_filter_cat >= 0 && selected_filter_id == -1) {
          selectFiltersCategory(selected_filter_cat);
        }
        refreshEffectsList();
        return false;
      }
    });

    mi = advancedSubMenu.add(R.string.Show_advanced_filters);
    mi.setCheckable(true);
    mi.setChecked(!app.settHideAdvancedEffects);
    mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
    {
      public boolean onMenuItemClick(MenuItem item)
      {
        boolean show = !item.isChecked();
        item.setChecked(show);
        app.settHideAdvancedEffects = !show;
        getSettings().edit().putBoolean("sett_hideadvancedeffects", app.settHideAdvancedEffects).commit();
        if (selected_filter_cat >= 0 && selected_filter_id == -1) {
          selectFiltersCategory(selected_filter_cat);
        }
        refreshEffectsList();
        return false;
      }
    });
  }

  protected void _createLayerMenu(Menu menu)
  {
    MenuItem mi = listenLayerDelete(menu.add(R.string.Delete));
    _setIcon(mi, R.attr.iconDelete, true);

    _createMultilayerSubmenu(menu, true);
    _createOtherSubmenu(menu);
  }

  protected void _createMultilayerSubmenu(Menu subMenu, boolean isActionItem) {

    SubMenu multilayerSubMenu = subMenu.addSubMenu(R.string.Multilayer_actions);
    MenuItem mi = multilayerSubMenu.getItem();
    _setIcon(mi, R.attr.iconLayers, isActionItem);

    _populateMultilayerSubmenu(multilayerSubMenu);
  }

  protected void _populateMultilayerSubmenu(SubMenu subMenu)
  {
    _createOrderSubmenu(subMenu);

    MenuItem mi = listenLayerMergeDown(subMenu.add(R.string.Merge_layers));
    _setIcon(mi, R.attr.iconMerge);

    mi = listenLayerDuplicate(subMenu.add(R.string.Duplicate));
    _setIcon(mi, R.attr.iconCopy);

    mi = listenLayerDuplicateInNewProject(subMenu.add(R.string.Duplicate_in_new_project));
    _setIcon(mi, R.attr.iconCopyNewProject);

    mi = listenLayerCopy(subMenu.add(R.string.Copy));
    _setIcon(mi, R.attr.iconMark);
  }
  
  protected void _createOrderSubmenu(Menu subMenu) {
    // Four depth changes, see _layerOrderChangeAction.
    SubMenu orderSubMenu = subMenu.addSubMenu(R.string.Order);
    MenuItem mi = orderSubMenu.getItem();
    _setIcon(mi, R.attr.iconOrder);

    mi = listenLayerOrderBTF(orderSubMenu.add(R.string.Bring_to_front));
    _setIcon(mi, R.attr.iconBringToFront);
    mi = listenLayerOrderBF(orderSubMenu.add(R.string.Bring_forward));
    _setIcon(mi, R.attr.iconBringForward);
    mi = listenLayerOrderSB(orderSubMenu.add(R.string.Send_backward));
    _setIcon(mi, R.attr.iconSendBackward);
    mi = listenLayerOrderSTB(orderSubMenu.add(R.string.Send_to_back));
    _setIcon(mi, R.attr.iconSendToBack);
  }

  protected SubMenu _createOtherSubmenu(Menu subMenu) {
    // Visibility, align, change text (text layers only) and properties; needs a current document
    // for the text check.
    SubMenu layerSubMenu = subMenu.addSubMenu(R.string.Layer_actions);
    MenuItem mi = layerSubMenu.getItem();
    _setIcon(mi, R.attr.iconActionOverflow, true);

    mi = listenLayerToggleVisibility(layerSubMenu.add(R.string.Toggle_visibility));
    _setIcon(mi, R.attr.iconPreview);

    mi = listenLayerAlign(layerSubMenu.add(R.string.Align));
    _setIcon(mi, (R.attr.iconAlign));

    // layer has text
    if (getCurTab().getSelectedLayer() != null && getCurTab().getSelectedLayer().isTextLayer()) {
      mi = listenLayerChangeText(layerSubMenu.add(R.string.Change_text));
      _setIcon(mi, R.drawable.ic_text_black_24dp);
    }

    mi = listenLayerProperties(layerSubMenu.add(R.string.Properties));
    _setIcon(mi, R.attr.iconOverlay);
    return layerSubMenu;
  }



  protected TabsView<?> getCurrentPagerEffectsList()
  {
    int selCatId = effectsListPager.getCurrentItem();
    D.w("selCatId=" + selCatId);
    return getPagerEffectsListFromDisplayCatId(selCatId);
  }

  protected CategoryFragment getCategoryFragment(int catId)
  {
    return (CategoryFragment)categoryFSPagerAdapter.getItem(filterCategoriesStartId + catId);
  }

  protected TabsView<?> getPagerEffectsListFromDisplayCatId(int displayCatId)
  {
    // Converts a displayed index back to a category id.
    return getPagerEffectsList(displayCatId - filterCategoriesStartId);
  }

  protected TabsView<?> getPagerEffectsList(int catId)
  {
    CategoryFragment cf = getCategoryFragment(catId);

    if (cf == null)
      throw new Error("invalid state cf=" + cf + " for catId=" + catId);

    if (cf.effects_list == null)
      throw new Error("invalid state cf.effects_list=" + cf.effects_list + " for catId=" + catId + "(" + (filterCategoriesStartId + catId) + "), cf=" + cf);

    return cf.effects_list;
  }


  /**
   * Whether the bottom lists show names under their icons.
   */
  abstract protected boolean showBottomMenuNames();

  /**
   * Activity started for image search.
   */
  protected abstract Class<?> getSearchActivityClass();

  protected void quickSave()
  {
    if (getCurTab().filepath == null) {
      save();
    } else {
      if (getCurTab().canOverwrite) {
        save();
      } else {
        if (!new File(getCurTab().filepath).canWrite()) {
          showReadOnlyQuickSaveDialog();
        } else {
          showQuickSaveDialog();
        }
      }
    }
  }

  /**
   * Stack of progress steps behind the status bar. Steps are added, updated and ended from any
   * thread under the manager's lock; after interrupt the next add, update or nested end removes
   * every step and throws BEProgressInterruptedError on the calling thread.
   */
  public class ProgressManager
  {
    protected long lastUpdateNs;
    protected ArrayList<ProgressStep> steps = new ArrayList<>();
    protected boolean interrupted = false;
    protected Activity activity;

    public ProgressManager(Activity activity) {
      this.activity = activity;
    }

    public boolean hasSteps()
    {
      // Not synchronized; a quick check of whether any step is pending.
      return steps.size() > 0;
    }

    public synchronized void addStep(ProgressStep step)
    {
      steps.add(step);
      _checkAndUpdate(true);
    }

    public synchronized void updateStep(ProgressStep step, int progress)
    {
      if (step == null) {
        D.w("updateStep() requires a non-null step to update");
        return;
      }
      step.progress = progress;
      _checkAndUpdate(null);
    }
    
    public synchronized void updateCurrentStep(int progress)
    {
      if (steps.size() > 0) {
        updateStep(steps.get(steps.size() - 1), progress);
      }
    }

    public synchronized void endStep(ProgressStep step)
    {
      int pos = steps.indexOf(step);
      if (pos != -1) {
        _endStep(pos);
      } else {
        D.w("progress step not found: " + step);
      }
    }

    public synchronized void endStep(String stepLabel)
    {
      // find the last step with the specified label
      int len = steps.size();
      for (int i = len - 1; i >= 0; i--) {
        ProgressStep step = steps.get(i);
        if (step.label.equals(stepLabel)) {
          _endStep(i);
          break;
        }
      }
    }

    protected void _endStep(int pos)
    {
      if (pos == 0)
        interrupted = false;
      _removeSteps(pos);
      _checkAndUpdate(steps.size() > 0);
    }
    
    protected void _removeSteps(int pos) {
      // Steps are marked cancelled before being removed so workers holding them can see it.
      for (int i = steps.size() - 1; i >= pos; i--) {
        ProgressStep step = steps.get(i);
        step.markAsCancelled();
      }
      steps.subList(pos, steps.size()).clear();
    }

    public synchronized void interrupt()
    {
      if (steps.size() > 0) {
        interrupted = true;
        _scheduleUiUpdate(false);
      }
    }

    public String getStatusText()
    {
      return getStatusText("\n");
    }

    public synchronized String getStatusText(String separator)
    {
      if (steps.size() == 0) {
        return "";
      }
      StringBuffer sb = new StringBuffer();
      for (ProgressStep step : steps) {
        if (sb.length() > 0)
          sb.append(separator);
        sb.append(step.label.toLowerCase(Locale.ENGLISH));
        if (step.progress > 0)
          sb.append(" (").append(Str.progress(step.progress, step.maxProgress)).append(")");
      }
      return sb.toString();
    }

    protected void _checkAndUpdate(Boolean setVisibility)
    {
      if (interrupted) {
        // pop all steps, from the origin of interruption
        interrupted = false;
        _removeSteps(0);
        _scheduleUiUpdate(false);
        throw new BEProgressInterruptedError();
      }

      _scheduleUiUpdate(setVisibility);
    }

    protected void _scheduleUiUpdate(final Boolean setVisibility) {
      // Visibility changes are always shown; progress-only updates are throttled to one per 80 ms
      // (8e7 ns). The UI work is skipped when the status views are gone; showing fades the bar in,
      // hiding fades it out.
      final long now = System.nanoTime();
      // throttle progress-only updates to one per 80 ms
      if (setVisibility != null || !(now < lastUpdateNs + 8e7)) {
        lastUpdateNs = now;
        activity.runOnUiThread(new Runnable() {
          public void run() {
            if (statusText != null && statusView != null && statusProgressFader != null && statusTextFader != null) {
              statusText.setText(getStatusText());
              if (setVisibility != null) {
                if (setVisibility) {
                  statusView.bringToFront();
                  statusView.setVisibility(View.VISIBLE);
                  statusProgressFader.fadeTo(1, 200);
                  statusTextFader.fadeTo(1, 200, 400);
                } else {
                  statusProgressFader.fadeTo(0, 100, new DecelerateInterpolator());
                  statusTextFader.fadeTo(0, 100, new DecelerateInterpolator());
                }
              }
            }
          }
        });
      }
    }

    @Override
    public String toString()
    {
      // Same text joined by commas.
      return getStatusText(", ");
    }

  }
}
