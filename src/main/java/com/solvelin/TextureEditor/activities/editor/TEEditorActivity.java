/*
 * Runs the tabbed image editor screen: each tab holds a Document, and a shared Toolchain from the
 * application state decides which Tool receives menus, keys and back presses. onCreate restores
 * the tab and layer id counters from settings, sets up thumbnail poses, starts ThumbsManager and
 * then handles the launching intent, which usually adds a tab through EditorHelper; onPause writes
 * the counters back. The layers drawer's visibility is recomputed from the current tool, the
 * user's manual choice kept in the app state, and the layer count of the selected document. When
 * the active editor is destroyed, it clears GL objects, the texture registry and the painter
 * pools.
 */
package com.solvelin.TextureEditor.activities.editor;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.AnyThread;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.TEDrawerFragment;
import com.solvelin.TextureEditor.activities.TEPreferenceActivity;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.app.TEApplicationState;
import com.solvelin.TextureEditor.activities.app.TEApplicationTab;
import com.solvelin.TextureEditor.database.SQLoh;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.Painter;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.documents.layers.abstracts.TextureLayer;
import com.solvelin.TextureEditor.helpers.EditorHelper;
import com.solvelin.TextureEditor.helpers.GeneralHelper;
import com.solvelin.TextureEditor.helpers.WidgetHelper;
import com.solvelin.TextureEditor.tools.AlignTool;
import com.solvelin.TextureEditor.tools.CameraTool;
import com.solvelin.TextureEditor.tools.CropTool;
import com.solvelin.TextureEditor.tools.DocumentTool;
import com.solvelin.TextureEditor.tools.DrawTool;
import com.solvelin.TextureEditor.tools.EraseAreaTool;
import com.solvelin.TextureEditor.tools.EraserTool;
import com.solvelin.TextureEditor.tools.FillTool;
import com.solvelin.TextureEditor.tools.FramesTool;
import com.solvelin.TextureEditor.tools.GalleryTool;
import com.solvelin.TextureEditor.tools.LayerPropertiesTool;
import com.solvelin.TextureEditor.tools.LayerTool;
import com.solvelin.TextureEditor.tools.ResizeTool;
import com.solvelin.TextureEditor.tools.RotateTool;
import com.solvelin.TextureEditor.tools.SearchTool;
import com.solvelin.TextureEditor.tools.StickersTool;
import com.solvelin.TextureEditor.tools.TextTool;
import com.solvelin.TextureEditor.tools.Toolchain;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.drawables.Handle;
import com.solvelin.TextureEditor.tools.shortcuts.FilterShortcut;
import com.solvelin.TextureEditor.utils.ImageShare;
import com.solvelin.TextureEditor.utils.TEA;
import com.solvelin.TextureEditor.utils.ThumbsManager;
import com.zalvotec.BitmapEditor.widgets.LayersDrawerLayout;
import com.solvelin.TextureEditor.widgets.LayersView;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseActivity;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseActivityState;
import com.solvelin.appsupport.adapter.worker.WorkerThread;
import com.solvelin.appsupport.components.helper.FontInfo;
import com.solvelin.appsupport.components.menu.FontsListMenu;
import com.solvelin.appsupport.components.menu.SeekbarsSubMenu;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.IS;
import com.solvelin.appsupport.runnables.CompletionListener;
import com.solvelin.appsupport.runnables.Runnable3;
import com.solvelin.appsupport.subclasses.StaticRequestCallback;
import com.solvelin.system.ScaleMode;
import com.solvelin.tengine.renderer.TRenderer;
import com.solvelin.tengine.textures.TStoreTexturePool;
import com.solvelin.tengine.textures.TTexture;
import com.zalvotec.appchooser.AppsService;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;
import com.zalvotec.utils.MemoryTrimmer;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Subclasses supply the search activity class and the advanced flag. The class registers itself
 * with MemoryTrimmer in onCreate, so trim requests reach trimMemory below.
 */
public abstract class TEEditorActivity extends TabbedBaseActivity<TEApplication, TEDrawerFragment<?>, TEApplicationTab, TabbedBaseActivityState>
		implements MemoryTrimmer.MemoryTrimmable {

	/**
	 * Settings key for the tab id counter. onCreate reads it and onPause writes it, so ids keep
	 * growing across launches instead of restarting at 1.
	 */
	public static final String SETT_NEXT_TAB_ID_KEY = "editor_next_tab_id";
	public static final String SETT_NEXT_LAYER_ID_KEY = "editor_next_layer_id";
	/**
	 * Held weakly, so a copied layer is not kept alive by this reference alone.
	 */
	public transient @Nullable WeakReference<Layer> copyLayerRef;

	/**
	 * With this action, _processIntent reads EXTRA_WIDTH, EXTRA_HEIGHT, EXTRA_BACKGROUND_COLOR and
	 * EXTRA_TOOL, or opens the intent's data when it has any.
	 */
	public static final String ACTION_NEW = "com.zalvotec.PhotoEditor.action.NEW";
	public static final String EXTRA_WIDTH = "WIDTH";
	public static final String EXTRA_HEIGHT = "HEIGHT";
	public static final String EXTRA_BACKGROUND_COLOR = "BACKGROUND_COLOR";
	public static final String EXTRA_TOOL = "TOOL";

	public static final String ACTION_OPEN = "com.zalvotec.PhotoEditor.action.OPEN";

	/**
	 * When the activity starts with this action, onCreate removes every extra tool before
	 * notifying the toolchain.
	 */
	public static final String ACTION_RELOAD = "com.zalvotec.PhotoEditor.action.RELOAD";

	public static final String ACTION_RECOVER = "com.zalvotec.PhotoEditor.action.RECOVER";

	public static final String INTENT_GET_FRAME = "imageeditor.intent.action.GET_FRAME";

	public static final String INTENT_GET_BITMAP = "imageeditor.intent.action.GET_BITMAP";
	/**
	 * Edge value passed to every layers drawer call (shadow, lock, open, close, visibility check);
	 * they must all use the same value to address the same drawer.
	 */
	private static final int LAYERS_VIEW_EDGE = 5;

	private @Nullable AppsService appsService;

	/**
	 * Created on the first call and reused afterwards.
	 */
	public @NonNull AppsService getAppsService() {
		if (appsService == null) {
			appsService = new AppsService(this);
		}
		return appsService;
	}

	/**
	 * Shortcut thumbnails are this many times as wide as the bar row is high; a 48 px row gives
	 * (int)(48 * 1.25) = 60 px.
	 */
	final double SHORTCUT_THUMB_WIDTH_RATIO = 1.25;

	/**
	 * Static, so it is shared by every editor instance; getFontInfosList fills it once and
	 * _addFontFromFile appends to it.
	 */
	protected static @Nullable List<FontInfo> fontInfoList;

	private @Nullable SQLoh db;

	private @Nullable WorkerThread worker;

	/**
	 * Started on the first call; onDestroy shuts it down only if some call created it.
	 */
	public @NonNull WorkerThread getWorker() {
		if (worker == null) {
			worker = new WorkerThread("TEEditorActivity.worker");
			worker.start();
		}
		return worker;
	}

	public static final boolean DEBUG_VRAM = false;

	private LayersDrawerLayout layersDrawerLayout;
	private @Nullable LayersView layersView;

	/**
	 * Stays null until initContentLayout creates it, so callers must handle null.
	 */
	@Nullable public LayersView getLayersView() {
		return layersView;
	}

	public abstract Class<?> getSearchClass();

	/**
	 * Builds one bracketed entry per tab: canvas size, then each layer's class initials joined by
	 * '+', with the texture size added for TextureLayer instances. A 800x600 tab with one texture
	 * layer of a class named ImageLayer gives "[800x600:IL800x600]".
	 */
	public @NonNull
	String getDocumentsDebug() {
		StringBuilder sb = new StringBuilder();
		List<TEApplicationTab> tabs = getTabs();
		for (int t = 0; t < tabs.size(); t++) {
			if (t > 0)
				sb.append(", ");

			sb.append('[');

			Document document = tabs.get(t).getDocument();
			sb.append(document.getCanvasWidth() + "x" + document.getCanvasHeight() + ":");

			List<Layer> layers = document.getLayers();
			for (int i = 0; i < layers.size(); i++) {
				if (i > 0)
					sb.append('+');

				Layer layer = layers.get(i);

				// Keeps only the capital letters of the concrete class name, e.g. TextureLayer
				// becomes "TL".
				sb.append(layer.getClass().getSimpleName().replaceAll("[^A-Z]", ""));

				if (layer instanceof TextureLayer) {
					TTexture texture = ((TextureLayer) layer).getTexture();
					sb.append(texture.getWidth() + "x" + texture.getHeight());
				}

			}

			sb.append(']');
		}
		return sb.toString();
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		// Registered before super.onCreate, so the editor reference is already in place while the
		// base class builds its state and tabs.
		TEApplication.activeEditor = new WeakReference<TEEditorActivity>(this);
		super.onCreate(savedInstanceState);
		Thread.currentThread().setName("TEEditorActivityThread");

		MemoryTrimmer.addTrimmable(this);

		db = new SQLoh(this);

		// Restores the id counters; 1 is used when nothing was saved yet.
		TEApplicationTab.nextId.set(getSettings().getInt(SETT_NEXT_TAB_ID_KEY, 1));
		Layer.nextId.set(getSettings().getInt(SETT_NEXT_LAYER_ID_KEY, 1));

		Handle.setup();

		TEA.logCrashEvents(this);

		// Runs after super.onCreate, over whatever tabs the base class left in place.
		_clearAllEGLObjects();

		// Layer thumbnails are square and fitted; filter shortcut thumbnails use the wider size
		// computed below and fill their box.
		LayersView.pose = new ThumbsManager.Pose(getResources().getDimensionPixelSize(R.dimen.layer_thumb_size), ScaleMode.FIT);

		int barHeight = getResources().getDimensionPixelSize(R.dimen.shortcuts_bar_row_height);
		int thumbWidth = (int) (barHeight * SHORTCUT_THUMB_WIDTH_RATIO);
		FilterShortcut.pose = new ThumbsManager.Pose(thumbWidth, barHeight, ScaleMode.FILL);

		ThumbsManager.start();

		Intent intent = getIntent();

		// Skipped on recreation, so the same launching intent does not add its tab a second time.
		if (!state.recreated)
			_processIntent(intent);

		if (intent != null && ACTION_RELOAD.equals(intent.getAction())) {
			// hide interactive tools
			getToolchain().removeAllExtra(true);
		}

		// Called last, after the intent may already have started tools.
		getToolchain().notifyInterfaceAvailable();
	}

	/**
	 * Builds a context string such as "tool=DrawTool, UNCAUGHT+F-" (finishing, not known
	 * destroyed). If building it throws, the string becomes "##" plus that error's message. For
	 * uncaught errors it also clears the crash alert flag before delegating to TEApplication.
	 */
	@Override public void handleException(@NonNull Throwable t, boolean uncaught) {
		String info = "";
		try {
			info = "tool=" + getCurrentTool().getClass().getSimpleName();
			if (uncaught) {
				info += ", UNCAUGHT" + (isFinishing() ? "+F" : "-") + (AH.isKnownDestroyed(this) ? "+D" : "-");
				getSettings().edit().remove("editor_crash_alert").apply();
			}
		} catch (Throwable t2) { info = "##" + t2.getMessage(); }
		TEApplication.handleException(this, t, info, uncaught);
	}

	@Override protected void onStart() {
		super.onStart();
		ThumbsManager.setPaused(false);
	}

	@Override protected void onResume() {
		// Set before resuming. onPause, reload and uncaught exceptions remove it, so it stays true
		// only while the screen is between resume and one of those.
		getSettings().edit().putBoolean("editor_crash_alert", true).apply();

		super.onResume();
	}

	@Override protected void onPause() {
		// Saves both id counters on every pause, so ids handed out in this session are not reused
		// after a restart.
		getSettings().edit().
						 putInt(SETT_NEXT_TAB_ID_KEY, TEApplicationTab.nextId.get()).
						 putInt(SETT_NEXT_LAYER_ID_KEY, Layer.nextId.get()).
						 remove("editor_crash_alert").
						 apply();

		super.onPause();
	}

	@Override protected void onStop() {
		// stop only current active, not on every Editor switch to non-active
		if (TEApplication.getEditorIfAny() == this) {
			ThumbsManager.setPaused(true);
		}
		super.onStop();
	}

	/**
	 * Shared static state (GL objects, texture registry, painter pools, ThumbsManager) is torn
	 * down only when this instance is the active editor. Destroying an older editor therefore
	 * leaves the current one's resources alone.
	 */
	@Override protected void onDestroy() {
		if (worker != null) {
			worker.shutdown();
		}

		if (TEApplication.getEditorIfAny() == this) {
			_clearAllEGLObjects();
			TEApplication.activeEditor = null;

			ThumbsManager.stop();

			List<WeakReference<TTexture>> allTexturesRefs = TTexture.allTexturesRefs;
			// The texture list is a shared static list, so it is cleared under its own lock.
			synchronized (allTexturesRefs) {
				allTexturesRefs.clear();
			}

			for (TStoreTexturePool pool : Painter.pools) {
				pool.clear();
			}
		}

		super.onDestroy();
	}

	/**
	 * Order of consumption: the current tool first, then a view reset to FIT when the view has
	 * moved, then closing the selected tab. Only with no tab selected, or while finishing, does
	 * the default back handling run.
	 */
	@Override public void onBackPressed() {

		if (!isFinishing()) {

			if (getCurrentTool().onBackPressed()) {
				return;
			}

			TEApplicationTab tab = getSelectedTab();

			if (tab != null) {
				TRenderer document = tab.getDocument();
				if (!document.hasViewMove(ScaleMode.FIT)) {
					document.setViewUsync(ScaleMode.FIT);
					document.requestRender();
					toastNow(R.string.t_zoom_reset_toast);
					return;
				}
			}

			if (tab != null) {
				tab.close();
				return;
			}

		}

		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {

		TTexture.onVRAMInfoChanged = new Runnable() {
			@Override public void run() {
			}
		};
		TTexture.onVRAMInfoChanged.run();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean removeTab(@NonNull TEApplicationTab tab) {
		// The tab's uri is unset only when the removal succeeded, but the activity finishes
		// whenever no tabs remain.
		boolean ret = super.removeTab(tab);
		if (ret)
			tab.unsetUri();

		if (getTabs().size() == 0)
			finish();

		return ret;
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		// Context menu creation and selection are forwarded to whichever tool is current, through
		// the active editor's runHandled.
		TEApplication.getEditor().runHandled(new Runnable() {
			@Override public void run() {
				getCurrentTool().onCreateContextMenu(menu, v, menuInfo);
			}
		});
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		TEApplication.getEditor().runHandled(new Runnable() {
			@Override public void run() {
				getCurrentTool().onContextItemSelected(item);
			}
		});
		// Reports the item as handled whatever the tool did with it.
		return true;
	}

	@Override
	public void onDrawerItemSelected(final @IdRes int itemId) {
		super.onDrawerItemSelected(itemId);

		final TEApplicationTab tab = getSelectedTab();
		if (tab == null)
			return;

		// Drawer actions need a selected tab and run through that tab's interactHandled.
		tab.interactHandled(new Runnable() {
			@Override public void run() {

				if (itemId == R.id.action_drawer_new) {

					WidgetHelper.showNewImageDialog(TEEditorActivity.this, new Runnable3<Integer, Integer, Integer>() {
						@Override public void run(Integer w, Integer h, Integer c) {
							EditorHelper.addTab(w, h, c);
						}
					});

				} else if (itemId == R.id.action_drawer_just_draw) {

					// "Just draw" builds an ACTION_NEW intent with the Draw tool and sends it
					// through _processIntent, the same path an external launch takes.
					Intent intent = new Intent();
					intent.setAction(ACTION_NEW);
					intent.putExtra(TEEditorActivity.EXTRA_TOOL, "Draw");

					_processIntent(intent);

				} else if (itemId == R.id.action_drawer_open) {

					getToolchain().startExtra(new GalleryTool(true));

				} else if (itemId == R.id.action_drawer_browser) {

					getToolchain().startExtra(new SearchTool(true));

				} else if (itemId == R.id.action_drawer_wallpaper) {

					EditorHelper.setDeviceWallpaperAsync(TEEditorActivity.this, tab);

				} else if (itemId == R.id.action_drawer_camera) {
					getToolchain().startExtra(new CameraTool(true));
				}
			}
		});
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// Fans out to every registered trimmable, which includes this activity's trimMemory.
		MemoryTrimmer.trim(level);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		MemoryTrimmer.trim(80);
	}

	/**
	 * Does nothing while finishing. Otherwise each tab and the thumbnail cache trim at the given
	 * level; failures are reported as debug events instead of being thrown, and the result is true
	 * in every case.
	 */
	@Override
	public boolean trimMemory(int level) {
		if (isFinishing())
			return true;

		try {
			for (TEApplicationTab tab : getTabs()) {
				tab.trimMemory(level);
			}

			ThumbsManager.trimMemory(level);

		} catch (Throwable t) {
			TEA.sendDebugEvent("TEEditorActivity.trimMemory() error", "level=" + level + ", aa=" + TEApplication.getActiveActivityIfAny() + ", e=" + D.getExceptionInfo(t));
		}

		return true;

	}

	@Override protected int getLayoutId() {
		return R.layout.activity_editor;
	}

	@Override public Class<?> getPreferenceClass() {
		return TEPreferenceActivity.class;
	}

	@Override public void reload() {
		getSettings().edit().remove("editor_crash_alert").apply();
		_clearAllEGLObjects();
		super.reload();
	}

	@Override
	protected void initState(@Nullable Bundle savedInstanceState, @Nullable Intent intent) {
		super.initState(savedInstanceState, intent);
	}

	@Override public boolean canShowSingleTabTitleInActionbar() {
		return false;
	}

	@Override
	protected void updateTabMenu() {

	}

	/** The layers bar lists the layers of the tab selected (none before the bar is made) */
	@Override
	public void selectTab(@Nullable TEApplicationTab tab) {
		// Refreshes the layers bar for the newly selected tab by calling the layers-changed
		// listener directly.
		super.selectTab(tab);
		if (tab != null && layersView != null)
			new OnEditorLayersChangedListener().onLayersChanged(tab.getDocument().getLayers(), tab.getDocument());
	}

	/**
	 * Static listener: it reaches the editor through TEApplication.getEditor at call time instead
	 * of holding an activity reference.
	 */
	public static class OnEditorSelectedLayerChangedListener implements Document.OnSelectedLayerChangedListener {
		@Override
		public void onSelectedLayerChanged(@Nullable Layer selected) {
			TEEditorActivity editor = TEApplication.getEditor();
			editor.layersView.onSelectedLayerChanged(selected);
			editor.getCurrentTool().onSelectedLayerChanged(selected);

			ThumbsManager.notifyChanges();
		}
	}

	public static class OnEditorLayersChangedListener implements Document.OnLayersChangedListener {
		@Override
		public void onLayersChanged(@NonNull List<Layer> layers_, @NonNull Document doc) {

			TEEditorActivity editor = TEApplication.getEditor();

			// Visibility is recomputed first, because a change in layer count can change the
			// default shown/hidden state.
			editor.updateLayersBarVisibility();

			LayersView layersView = editor.getLayersView();
			if (layersView != null)
				layersView.onLayersListChanged(layers_, doc);

			ThumbsManager.notifyChanges();
		}
	}

	public List<FontInfo> getFontInfosList() {
		if (fontInfoList == null) {
			fontInfoList = FontsListMenu.getNewFontInfosList(this);
		}
		return fontInfoList;
	}

	/**
	 * Linear search by exact name. A null name matches no entry, so the result is null.
	 */
	public @Nullable FontInfo getFontInfo(@Nullable String name) {
		for (FontInfo fontInfo : getFontInfosList()) {
			if (fontInfo.getName().equals(name)) {
				return fontInfo;
			}
		}
		return null;
	}

	public void startFontBrowseIntent() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		// The MIME type list is attached only on API 19 and later; older versions just use the
		// wildcard type.
		if (Build.VERSION.SDK_INT >= 19)
			intent.putExtra(Intent.EXTRA_MIME_TYPES,
					new String[]{"font/ttf", "font/opentype", "application/font-woff", "application/font-woff2",
							"application/font-sfnt",
							"application/x-font-type1", "application/x-font-ttf", "application/x-font-opentype",
							"application/x-truetype-font",
							"application/vnd.ms-fontobject", "image/svg+xml"});
		intent.addCategory(Intent.CATEGORY_OPENABLE);

		try {
			startActivityForResult(Intent.createChooser(intent, "Select a font file"), new StaticRequestCallback<BaseActivity<?, ?, ?>>() {

				// The import goes ahead only if a tab is selected and the Text tool is current.
				// Otherwise an error dialog is shown and a debug event is sent.
				@Override public void onSuccess(@NonNull BaseActivity<?, ?, ?> activity, @Nullable Intent intent) {
					Tool currentTool = getCurrentTool();

					if (getSelectedTab() == null || !(currentTool instanceof TextTool)) {
						dialogInfo("Import Error", "There is no opened image with text tool to import the font into.\n\n" +
								"This can happen if you have run out of memory.");
						TEA.sendDebugEvent("BEFragment._processActivityResult() text-tool font import with null current-tab", "currentTool=" + currentTool);
						return;
					}

					// intent may be null when cancel pressed
					if (intent != null)
						_addFontFromFile(intent.getData());
					else
						activity.toast("No font selected");
				}
			});
		} catch (ActivityNotFoundException ex) {
			toast("Please install a File Manager.");
		}
	}

	/**
	 * Copies the chosen file into the user fonts directory and names the font after the copy's
	 * file name. The font joins the shared list only if a typeface loads from it. If the copy
	 * fails, the method returns without any message.
	 */
	protected void _addFontFromFile(Uri uri) {
		String filepath;
		try {
			File file = IS.getFileCopy(this, uri, FontsListMenu.getUserAddedFontsDir(this));
			filepath = file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		D.w("filepath=" + filepath);

		// Drops only the last extension: "My.Font.ttf" becomes "My.Font", and a name without a dot
		// stays as it is.
		String name = new File(filepath).getName().replaceFirst("[.][^.]+$", "");

		FontInfo info = new FontInfo(getAssets(), name, filepath);
		if (info.tryGetTypeface() != null) {
			getFontInfosList().add(info);
			if (getCurrentTool() instanceof TextTool)
				((TextTool) getCurrentTool()).notifyFontsListChanged();
			toast("Added to fonts list: " + name);
		} else {
			dialogInfo("Invalid Font", "The following file did not contain a valid font:\n\n" + filepath);
			TEA.sendDebugEvent("Invalid custom font", "filepath=" + filepath);
		}
	}

	/**
	 * The database is created in onCreate, so calling this before that throws.
	 */
	public @NonNull SQLoh getDb() {
		if (db == null)
			throw new IllegalStateException("db should never be null");
		return db;
	}

	public @NonNull TEApplicationState getAppState() {
		return app.getState();
	}

	public @Nullable Document getSelectedDocument() {
		TEApplicationTab tab = getSelectedTab();
		if (tab != null)
			return tab.getDocument();
		return null;
	}

	public @NonNull Toolchain getToolchain() {
		return getAppState().getToolchain();
	}

	public @NonNull Tool getCurrentTool() {
		return getToolchain().getCurrentTool();
	}

	@SuppressLint("WrongViewCast")
	public FrameLayout getTabsHolder() {
		return findViewById(R.id.tabsHolder);
	}

	public LinearLayout getContainer() {
		return findViewById(R.id.container);
	}

	public FrameLayout getBottomContainer() {
		return findViewById(R.id.bottom_container);
	}

	public abstract boolean isAdvanced();

	public void setUserManualLayersShow(boolean visible) {
		getAppState().setUserManualLayersShow(visible);
		updateLayersBarVisibility();
	}

	/**
	 * Posts the work to the UI thread. Priority: a modal tool hides the bar and locks the drawer.
	 * Otherwise the user's manual choice wins when set. Otherwise the bar shows only when the
	 * selected document has at least 2 layers, so 1 layer means hidden and 3 means shown.
	 */
	@AnyThread
	public void updateLayersBarVisibility() {
		runOnUiThreadHandled(new Runnable() {
			@Override public void run() {

				Tool tool = getCurrentTool();

				if (layersView != null) {

					if (tool.isModal()) {
						_setLayersBarVisibility(false);
					} else if (getAppState().getUserManualLayersShow() != null) {
						_setLayersBarVisibility(getAppState().getUserManualLayersShow());
					} else {
						Document doc = getSelectedDocument();
						_setLayersBarVisibility(doc != null && doc.getLayers().size() >= 2);
					}

					if (layersDrawerLayout != null) {
						// 1 = locked closed, 0 = unlocked
						int lockMode = tool.isModal() ? 1 : 0;
						layersDrawerLayout.setDrawerLockMode(lockMode, LAYERS_VIEW_EDGE);
					}
				} else {
					TEA.sendDebugEvent("TEEditorActivity.updateLayersBarVisibility() layersView is null", "trace=" + D.getTrace());
				}
			}
		});
	}

	@UiThread private void _setLayersBarVisibility(boolean visible) {

		// The view itself is always made visible; showing and hiding is done by opening and
		// closing the drawer.
		layersView.setVisibility(View.VISIBLE);

		// Opens or closes the drawer only when its state differs from the request.
		if (visible != layersDrawerLayout.isDrawerVisible(LAYERS_VIEW_EDGE)) {
			if (visible)
				layersDrawerLayout.openDrawer(LAYERS_VIEW_EDGE);
			else
				layersDrawerLayout.closeDrawer(LAYERS_VIEW_EDGE);
		}

		// The tabs holder is padded by the drawer's current width while it is shown, so the canvas
		// is not covered. Before layout that width is 0.
		int w = findViewById(R.id.layers_drawer).getWidth();
		findViewById(R.id.tabsHolder).setPadding(0, 0, visible ? w : 0, 0);

		// Keeps the "show layers" menu check mark in step with the bar.
		if (menu_2 != null) {
			MenuItem toggleLayers = menu_2.findItem(R.id.actionShowLayers);
			if (toggleLayers != null)
				toggleLayers.setChecked(visible);
		}
	}

	/**
	 * Dispatches on the intent action. Every branch that opens something does it by adding a tab
	 * through EditorHelper.
	 */
	@UiThread protected void _processIntent(@Nullable Intent intent) {

		AH.deb("intent", intent);

		if (intent == null)
			return;

		String action = intent.getAction();

		if (ACTION_NEW.equals(action)) {

			DisplayMetrics dm = AH.getDefaultDisplayMetrics(this);
			// Missing size extras default to the display's pixel size.
			int width = intent.getIntExtra(EXTRA_WIDTH, dm.widthPixels);
			int height = intent.getIntExtra(EXTRA_HEIGHT, dm.heightPixels);
			int color = intent.getIntExtra(EXTRA_BACKGROUND_COLOR, WidgetHelper.DEFAULT_NEW_BACKGROUND_COLOR);

			// With data, the image is opened instead of a blank canvas. The isTempFile extra marks
			// the resulting tab.
			if (intent.getData() != null) {

				TEApplicationTab tab = EditorHelper.addTab(new ImageShare(this, intent));
				if (tab != null && intent.getBooleanExtra("isTempFile", false))
					tab.isOpenedFromTempFile = true;

			} else {

				TEApplicationTab tab = EditorHelper.addTab(width, height, color);

				String toolName = intent.getStringExtra(EXTRA_TOOL);

				// A "just_draw" start action overrides any EXTRA_TOOL value with Draw.
				String startAction = intent.getStringExtra("START_ACTION_CUSTOM");
				if ("just_draw".equals(startAction))
					toolName = "Draw";

				if (toolName != null) {

					// Unknown tool names are ignored, leaving just the new blank tab.
					switch (toolName) {
						case "StickerColl":
							StickersTool.openCollections();
							break;
						case "Stickers":
							getToolchain().startExtra(new StickersTool());
							break;
						case "Frames":
							getToolchain().startExtra(new FramesTool());
							break;
						case "Draw":
							DrawTool tool = new DrawTool();
							tool.setColor(0xff212121);
							tool.setWidth(TEApplication.getEditor().px(3));
							getToolchain().startExtra(tool);

							// The Draw case also switches the new tab's view to FILL after
							// starting the tool.
							tab.getDocument().setViewUsync(ScaleMode.FILL);
							break;
					}
				}
			}

		} else if (ACTION_OPEN.equals(action)) {
			EditorHelper.addTab(new ImageShare(TEApplication.getEditor(), intent));
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
			// Every uri in the list is opened. haveValidUri becomes true as soon as the list has
			// one entry, so the dialog appears only for an empty list.
			List<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

			if (uris != null) {
				boolean haveValidUri = false;

				for (Uri uri : uris) {
					EditorHelper.addTab(new ImageShare(this, uri));
					haveValidUri = true;
				}

				if (!haveValidUri)
					dialogInfo(R.string.t_image_open_no_path_title, R.string.t_image_open_no_path_message);
			}
		} else if (Intent.ACTION_MAIN.equals(action)) {

			// do nothing from Android Launcher shortcuts

		} else {

			// Any other action is handled after the storage permission request completes, back on
			// the UI thread. The branches below run in either outcome of that request.
			GeneralHelper.runWithReadWriteExternalPermissions(new CompletionListener() {
				@Override public void onComplete(boolean working) {
					AH.runOnUiThread(new Runnable() {
						@Override public void run() {

							if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
								List<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

								if (uris != null) {
									boolean haveValidUri = false;

									for (Uri uri : uris) {
										if (!Str.isEmpty(AH.getPath(TEEditorActivity.this, uri))) {
											EditorHelper.addTab(new ImageShare(TEEditorActivity.this, uri));
											haveValidUri = true;
										}
									}

									if (!haveValidUri)
										dialogInfo(R.string.t_image_open_no_path_title, R.string.t_image_open_no_path_message);
								}

							} else if (Intent.ACTION_SEND.equals(action)) {
								// A single shared stream is opened, or the no-path dialog is shown
								// when the extra is absent.
								Uri uri = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);

								if (uri != null)
									EditorHelper.addTab(new ImageShare(TEEditorActivity.this, uri));
								else
									dialogInfo(R.string.t_image_open_no_path_title, R.string.t_image_open_no_path_message);

							} else {

								if (intent.getData() != null)
									EditorHelper.addTab(new ImageShare(TEEditorActivity.this, intent.getData()));
							}
						}
					});
				}
			});
		}
	}

	/**
	 * The new intent is handled directly; setIntent is not called, so getIntent still returns the
	 * launching intent.
	 */
	@Override protected void onNewIntent(Intent intent) {
		_processIntent(intent);
	}

	@Override
	protected void initContentLayout() {
		super.initContentLayout();

		// Sets up the layers drawer. The listener records a manual show/hide choice only for user
		// drags, not for programmatic opens.
		layersDrawerLayout = findViewById(R.id.layers_drawer_layout);

		layersDrawerLayout.setDrawerLockMode(LayersDrawerLayout.LOCK_MODE_UNLOCKED);
		layersDrawerLayout.setDrawerShadow(R.drawable.layers_shadow, LAYERS_VIEW_EDGE);

		layersDrawerLayout.setDrawerListener(new LayersDrawerLayout.DrawerListener() {
			// Becomes true on STATE_DRAGGING and false again on STATE_IDLE. An open or close that
			// follows a drag counts as the user's choice. Opens done by _setLayersBarVisibility
			// never pass through dragging, so they do not overwrite that choice.
			boolean isUserDragging = false;

			@Override
			public void onDrawerOpened(View drawerView) {
				if (isUserDragging)
					setUserManualLayersShow(true);
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				if (isUserDragging)
					setUserManualLayersShow(false);
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
			}

			@Override
			public void onDrawerStateChanged(int newState) {
				if (newState == LayersDrawerLayout.STATE_DRAGGING)
					isUserDragging = true;
				else if (newState == LayersDrawerLayout.STATE_IDLE)
					isUserDragging = false;
			}
		});

		// Created last; until then updateLayersBarVisibility finds it null and only sends a debug
		// event.
		layersView = WidgetHelper.createLayersView(this);
	}

	/**
	 * Asks each tab's document to clear its GL objects.
	 */
	private void _clearAllEGLObjects() {
		for (TEApplicationTab tab : getTabs()) {
			tab.getDocument().clearEGLObjects();
		}
	}

	// keyboard shortcuts for view, tools and layer actions
	@Override public boolean onKeyUp(int keyCode, KeyEvent event) {

		D.w("keyCode=" + keyCode);
		Document doc = getSelectedDocument();
		if (doc == null)
			return super.onKeyUp(keyCode, event);

		Layer layer = doc.getSelectedLayer();

		Tool tool = getToolchain().getCurrentTool();

		// View and tool keys work with any tool: 0 fits the view, 1 sets zoom 1, minus halves and
		// equals doubles the zoom.
		if (keyCode == KeyEvent.KEYCODE_0) {
			doc.setViewUsync(ScaleMode.FIT);
			doc.requestRender();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_1) {
			doc.setViewZoom(1);
			doc.requestRender();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MINUS) {
			doc.setViewZoom(doc.getViewZoomX() / 2);
			doc.requestRender();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_EQUALS) {
			doc.setViewZoom(doc.getViewZoomX() * 2);
			doc.requestRender();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_4 || keyCode == KeyEvent.KEYCODE_6 || keyCode == KeyEvent.KEYCODE_8 || keyCode == KeyEvent.KEYCODE_2) {
			float centerX = doc.getViewCenterX();
			float centerY = doc.getViewCenterY();
			// The pan step is 100 divided by the zoom, e.g. 50 at zoom 2, so each press covers the
			// same distance on screen. The keys 4, 6, 8 and 2 move the view center left, right, up
			// and down.
			float offset = 100f / doc.getViewZoomX();

			if (keyCode == KeyEvent.KEYCODE_4) centerX -= offset;
			if (keyCode == KeyEvent.KEYCODE_6) centerX += offset;
			if (keyCode == KeyEvent.KEYCODE_8) centerY -= offset;
			if (keyCode == KeyEvent.KEYCODE_2) centerY += offset;

			doc.setViewCenter(centerX, centerY);
			doc.requestRender();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_S) {
			ResizeTool.getNewInfo().open(doc);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_C) {
			CropTool.getNewInfo().open(doc);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_R) {
			RotateTool.getNewInfo().open(doc);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_D) {
			DrawTool.getNewInfo().open(doc);
			return true;
		}

		// Undo and redo on the bracket keys apply only while a document or layer tool is current.
		if (tool instanceof DocumentTool || tool instanceof LayerTool) {
			if (keyCode == KeyEvent.KEYCODE_LEFT_BRACKET) {
				doc.undo();
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_RIGHT_BRACKET) {
				doc.redo();
				return true;
			}
		}

		// Delete, merge down and both duplicate actions need the layer tool to be current.
		if (tool instanceof LayerTool) {
			LayerTool lt = (LayerTool) tool;
			if (keyCode == KeyEvent.KEYCODE_DEL) {
				lt.delete();
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_G) {
				lt.mergeDown();
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_V) {
				lt.duplicate();
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_N) {
				lt.duplicateInNewProject();
				return true;
			}
		}

		// These shortcuts need a selected layer.
		if (layer != null) {
			if (keyCode == KeyEvent.KEYCODE_M) {
				LayerPropertiesTool t = new LayerPropertiesTool(layer);
				getToolchain().startExtra(t);
				// The first submenu can only be shown once the bottom toolbar's view exists, so
				// the call waits for that callback.
				t.bottomToolbar.setOnViewCreatedListener(new Runnable() {
					@Override public void run() {
						((SeekbarsSubMenu) t.menuBuilder.subitems.get(0)).show();
					}
				});
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_A) {
				getToolchain().startExtra(new AlignTool(layer));
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_E) {
				EraserTool.getNewInfo().open(doc);
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_F) {
				getToolchain().startExtra(new FillTool(layer));
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_B) {
				getToolchain().startExtra(new EraseAreaTool(layer));
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_H) {
				doc.toggleLayerVisibility(layer);
				return true;
			}
		}

		// Keys not matched above, or matched without their tool or layer precondition, fall
		// through to the default handling.
		return super.onKeyUp(keyCode, event);
	}

}
