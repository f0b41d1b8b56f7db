/*
 * Drives an image search screen: a search provider pages results into a gallery grid, thumbnails
 * load in the background, and selected items can be shared, deleted, inspected or set as
 * wallpaper. The provider's readNextPage callbacks append items to state.galleryList, and scroll
 * events then start up to ten thumbnail loads nearest the visible range, each counted in
 * imagesLoading and released when it finishes. Starting a search clears the list, cancels the old
 * provider, creates a new one and shuts down the thumbnail pool, so loads for an older provider
 * see the change and stop. State is a Serializable bundle entry, and onCreate rebuilds the
 * provider and resets half-loaded items from it. Memory trimming turns far-away loaded thumbnails
 * back to PENDING so the loader can fetch them again later.
 */
package com.zalvotec.ImageSearchActivity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore.Images.Media;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.view.MenuItemCompat;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.activity.BaseContentFragment;
import com.solvelin.appsupport.components.GalleryView;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.dialogs.DialogInfo;
import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.DocumentHelper;
import com.solvelin.appsupport.runnables.Function;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.ImageSearchActivity.helpers.SearchHelper;
import com.zalvotec.ImageSearchActivity.helpers.WallpaperHelper;
import com.zalvotec.ImageSearchActivity.search.providers.AbstractPagedImageSearch;
import com.zalvotec.ImageSearchActivity.search.providers.PagedImageSearchHelper;
import com.zalvotec.ImageSearchActivity.search.providers.local.MediaQueryPagedImageSearch;
import com.zalvotec.ImageSearchActivity.widgets.SearchGalleryAdapter;
import com.zalvotec.ImageSearchActivity.widgets.SearchGalleryAdapter.Item;
import com.zalvotec.ImageSearchActivity.widgets.ThumbGalleryAdapter;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;
import com.zalvotec.utils.MemoryTrimmer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Holds the image search and result gallery logic of the search activity.
 */
public class BasicSearchFragment<APP extends BaseApplication<?>, T extends BasicSearchActivity<APP, ?, ?, ?>> extends BaseContentFragment<APP, T>
		implements
			MemoryTrimmer.MemoryTrimmable
{
	/**
	 * Bundle key under which the whole State object is saved in onSaveInstanceState and read back
	 * in onCreate.
	 */
	protected static final String KEY_FRAGMENT_STATE = "fragment.state";

	/**
	 * Fraction of the shorter screen side used as the target thumbnail width; 0.3 on a 1080-wide
	 * portrait screen gives 324 px, which becomes three columns.
	 */
	static protected float THUMB_IDEAL_WIDTH_RATIO = 0.3F;
	/**
	 * A loaded thumbnail is scaled down only when it is more than this factor larger than the cell
	 * on both sides.
	 */
	static protected float THUMB_BITMAP_RESIZE_RATIO = 1.5F;
	/**
	 * Upper bound on thumbnail loads counted in imagesLoading at once;
	 * _loadNextResultImagesIfNecessary stops starting new loads at this value.
	 */
	protected static final int MAX_CONCURRENT_LOADING_IMAGES = 10;
	/**
	 * Number of items before the first and after the last visible item that the loader looks at;
	 * trimMemory also uses it for its distance thresholds.
	 */
	protected static final int MAX_PRELOAD_RANGE = 60;

	// views
	protected GalleryView mGallery;
	/**
	 * Created once and backed by state.galleryList, so it survives view recreation and sees every
	 * change to that list after notifyDataSetChanged.
	 */
	protected SearchGalleryAdapter mGalleryAdapter;
	/**
	 * Replaced with a new instance each time the menu is inflated; null until then, which is why
	 * hideKeyboard checks it.
	 */
	protected SearchView mSearchView;
	/**
	 * Everything needed to rebuild the screen after the fragment is recreated; it is written to
	 * the saved Bundle as one serializable object.
	 */
	public static class State implements Serializable
	{
		/**
		 * Fixed so a saved instance stays readable across builds.
		 */
		private static final long serialVersionUID = -355699155712274362L;
		/**
		 * The list shown by the gallery; it is also used as the lock for loader bookkeeping and
		 * page insertion.
		 */
		public ArrayList<SearchGalleryAdapter.Item> galleryList = new ArrayList<>();
		/**
		 * Provider the current results come from; set by setActiveSearchProvider and used to
		 * recreate the provider on restore.
		 */
		public String activeProviderName = null;
		/**
		 * Provider the user picked from the menu; kept apart from the active name so closing and
		 * reopening the search view can return to that pick.
		 */
		public String userSelectedProviderName = null;
		public boolean searchViewOpen = false;
		/**
		 * Provider parameters, set only while saving and cleared right after restore so they are
		 * not held during normal use.
		 */
		public TreeMap<String, String> searchParams;

		/**
		 * Only subclasses and this fragment create a state; onCreate makes a fresh one on first
		 * start.
		 */
		protected State()
		{
		}
	}
	/**
	 * Never null after onCreate: either restored from the Bundle or newly created.
	 */
	protected State state;

	/**
	 * Non-null only while items are selected; onDestroyActionMode sets it back to null.
	 */
	protected ActionMode mSelectionActionMode;
	/**
	 * Set only by initShareMenuIcon; _setDefaultShareIntent skips the update while it is null.
	 */
	protected ShareActionProvider mShareActionProvider = null;

	/**
	 * Stays at -1 until the first onScroll callback; with both bounds at -1 the loader searches
	 * from index 0 up to index 59.
	 */
	protected int mGalleryFirstVisibleItem = -1;
	protected int mGalleryLastVisibleItem = -1;
	/**
	 * Provider used when the search view is open; an intent extra named searchProvider can
	 * override it on first creation.
	 */
	protected String mDefaultSearchProviderName = "mediaquery";
	/**
	 * Provider used when the search view is closed; setActiveSearchProvider does not touch the
	 * menu for this name.
	 */
	protected String mImplicitSearchProviderName = "mediaquery";

	/**
	 * Replaced on each new search; thumbnail tasks keep a weak reference to the instance they
	 * started with and abort once it differs.
	 */
	protected AbstractPagedImageSearch mSearchProvider;
	/**
	 * Created lazily by _executeThumbTask and shut down on each new search, which interrupts
	 * running loads.
	 */
	protected ThreadPoolExecutor thumbThreadExecutor;

	/**
	 * Count of thumbnail loads in flight; it rises in the loader, falls in onPostExecute and is
	 * reset to zero when a new search starts.
	 */
	protected int imagesLoading = 0;

	/** Deletes the files directly inside the given directory. */
	public static void _emptyDir(String dirPath)
	{
		// A null or empty path, or a path that is not a directory, leaves the disk unchanged.
		if (dirPath == null || dirPath.length() == 0) return;
		File dir = new File(dirPath);
		if (!dir.isDirectory()) return;
		File[] files = dir.listFiles();
		// Each delete result is ignored; a subdirectory is removed only if it is already empty,
		// since File.delete fails on non-empty directories.
		for (File file : files)
			file.delete();
	}

	@Override
	public int getFragmentLayoutId()
	{
		return R.layout.search_frag_body;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Registers for trimMemory callbacks so far-away thumbnails can be dropped under memory
		// pressure.
		MemoryTrimmer.addTrimmable(this);

		// A saved State means the fragment is being recreated, so results are restored instead of
		// starting a new search.
		if (savedInstanceState != null && savedInstanceState.getSerializable(KEY_FRAGMENT_STATE) != null)
		{ // recycling
			state = (State) savedInstanceState.getSerializable(KEY_FRAGMENT_STATE);
			// Rebuilds the provider from its saved name and parameters so paging can continue
			// where it left off.
			mSearchProvider = PagedImageSearchHelper.create(activity, state.activeProviderName, state.searchParams);
			state.searchParams = null;

			for (SearchGalleryAdapter.Item item : state.galleryList)
			{
				// Items with a cached thumbnail file are reloaded from it at once; items that were
				// mid-load, or marked loaded without a bitmap, go back to PENDING so the loader
				// fetches them again.
				if (item.result.hasCachedThumbFile())
				{
					_setItemBitmap(item, SearchHelper.loadItemCachedThumbCache(item));
				}
				else if (item.status == ThumbGalleryAdapter.Item.Status.LOADING
						|| item.status == ThumbGalleryAdapter.Item.Status.LOADED && item.getBitmap() == null)
					item.status = ThumbGalleryAdapter.Item.Status.PENDING;
			}

			// Runs before the transient fields are set up on the items, so the loader only needs
			// their saved status and position.
			_loadNextResultImagesIfNecessary(); // Load the pending embedded images
			SearchHelper.setupItemsTransientFields(activity, state.galleryList);
		}
		else
		{ // first initialization
			state = new State();
			// A search action opens with the search view expanded, which selects the default
			// provider; otherwise the implicit one is used.
			state.searchViewOpen = activity.isSearchAction();

			String targetSearch = activity.getIntent().getStringExtra("searchProvider");
			if (targetSearch != null)
				mDefaultSearchProviderName = targetSearch;

			// state management
			state.activeProviderName = state.searchViewOpen ? mDefaultSearchProviderName : mImplicitSearchProviderName;
			// Starts with an empty query; the actual search is started later by refresh or by the
			// user.
			mSearchProvider = PagedImageSearchHelper.create(activity, state.activeProviderName, "");
		}

		// Runs on both the restore and first-start paths.
		SearchHelper.initDownloadsAndCacheDirectories(activity);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// Needs state, which onCreate has already set.
		_initGallery();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Not forced, so a media-query gallery is reloaded only when _galleryMayBeOutdated reports
		// a change.
		refresh(false);
	}

	/**
	 * Reloads results: for the media-query provider after storage permission is granted, otherwise
	 * only when the intent asks for an automatic search.
	 */
	public void refresh(final boolean force)
	{
		if ((mSearchProvider instanceof MediaQueryPagedImageSearch))
		{
			activity.runWithPermissions(BaseActivity.Permission.READ_WRITE_EXTERNAL_STORAGE, new BaseActivity.OnPermissionsGrantedListener()
			{
				@Override
				public void onPermissionsGranted(boolean permissionGranted, int[] grantResults)
				{
					// Without storage permission the gallery stays as it is.
					if (!permissionGranted) return;
					boolean mediaQueryOutdated = _galleryMayBeOutdated();
					// force is true after deletions or permission recovery; otherwise the gallery
					// reloads only when it is empty or no longer matches the media store.
					if (force || mediaQueryOutdated) _startSearch(null, false);
				}
			});
		}
		else
		{
			// Both extras come from the launching intent, so the same query reruns on each
			// onStart.
			boolean autosearch = activity.getIntent().getBooleanExtra("autosearch", false);
			String query = activity.getIntent().getStringExtra("query");
			if (autosearch)
			{
				// Fills the search box without submitting, then starts the search directly so the
				// empty-query toast is never shown.
				mSearchView.setQuery(query, false);
				_startSearch(query, false);

				// Clearing focus is posted so it runs after the search view has handled setQuery.
				mSearchView.post(new Runnable()
				{
					@Override
					public void run()
					{
						hideKeyboard();
					}
				});
			}
		}
	}

	@Override
	protected void onInitFinished()
	{
		super.onInitFinished();
		// Requests the first page once the base fragment has finished initializing; it returns at
		// once if a fetch is already running.
		_loadNextSearchPageIfNecessary();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Keeps the soft keyboard from reopening on return because the search view still has
		// focus.
		hideKeyboard();
	}

	protected void hideKeyboard()
	{
		if (mSearchView != null) mSearchView.clearFocus();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Copies the provider's parameters into state right before serializing, so a recreated
		// fragment can rebuild the same search.
		state.searchParams = mSearchProvider.getParams();
		outState.putSerializable(KEY_FRAGMENT_STATE, state);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		// The action mode belongs to the old view; dropping it lets the next selection start a new
		// one.
		mSelectionActionMode = null;
	}

	/** @inheritDoc */
	@Override
	protected void inflateMenu()
	{
		// Subclasses that return false from hasSearch get no search menu at all.
		if (!hasSearch()) return;

		activity.getMenuInflater().inflate(R.menu.search, menu);
		// Runs after inflation so an existing selection gets its action mode and title back.
		_updateGallerySelectionActionMode();

		// search init
		_initSearchView();
		if (activity != null && activity.isSearchAction())
		{
			// Restores the provider the user picked earlier, since the new search view would
			// otherwise switch back to the default.
			String userSearchProviderName = state.userSelectedProviderName;
			if (userSearchProviderName != null) setActiveSearchProvider(userSearchProviderName, true);
		}

		final SubMenu providersSubMenu = menu.findItem(R.id.search_providers_list).getSubMenu();
		for (int i = 0; i < providersSubMenu.size(); ++i)
		{
			MenuItem subItem = providersSubMenu.getItem(i);
			// Every entry in the providers submenu switches provider; returning false lets the
			// menu run its default handling as well.
			subItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					_searchProviderSelectedMenuItemChange(item);
					return false;
				}
			});
		}
	}

	protected void _searchProviderSelectedMenuItemChange(MenuItem item)
	{
		// Remembers the pick and then reruns the current query text with the new provider.
		setActiveSearchProvider(_getSelectedSearchProviderName(item.getItemId()), true);
		String searchQuery = mSearchView.getQuery().toString();

		_startSearch(searchQuery, false);
	}

	public void onImageOpen(Uri imageUri, SearchGalleryAdapter.Item item, int position)
	{
		activity.onImageOpen(imageUri, item, position);
	}

	protected void _initGallery()
	{
		mGallery = (GalleryView) findViewById(R.id.gallery);

		// The adapter is kept across view recreation because it wraps state.galleryList directly.
		if (mGalleryAdapter == null) mGalleryAdapter = new SearchGalleryAdapter(activity, state.galleryList);
		mGalleryAdapter.setItemOverlayResource(R.drawable.gallery_selection_overlay);
		mGalleryAdapter.setShowItemTitle(activity.getIntent().getBooleanExtra("thumbInfo", true));
		// The padding extra is in dp and is converted to pixels with AH.px; a missing extra gives
		// zero padding.
		mGalleryAdapter.setThumbPadding(AH.px(activity, activity.getIntent().getFloatExtra("thumbPadding", 0)));
		mGallery.setAdapter(mGalleryAdapter);

		mGallery.setOnSizeChangedListener(new GalleryView.OnSizeChangedListener()
		{
			@Override
			public void onSizeChanged(int w, int h, int oldw, int oldh)
			{
				// Recomputes columns and cell size from the real gallery width once layout knows
				// it.
				_updateGalleryThumbSize(w);
			}
		});

		mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Taps open the item normally, but while selection mode is active they toggle
				// selection instead.
				if (mSelectionActionMode == null)
				{
					final int pos = position;
					final Item selectedItem = mGalleryAdapter.getItem(pos);
					// Opening may download the image first; the callback receives the URI only if
					// the item could be resolved.
					_openItem(selectedItem, null, new Runnable1<Uri>()
					{
						@Override
						public void run(Uri imageToOpenUri)
						{
							BasicSearchFragment.this.onImageOpen(imageToOpenUri, selectedItem, pos);
						}
					});
				}
				else
				{
					_toggleGalleryItemSelection(position);
				}
			}
		});
		mGallery.setOnSizeChangedListener(new GalleryView.OnSizeChangedListener()
		{
			@Override
			public void onSizeChanged(int w, int h, int oldw, int oldh)
			{
				_updateGalleryThumbSize(w);
			}
		});
		mGallery.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				// A long press starts or extends selection.
				_toggleGalleryItemSelection(position);

				// also interrupt further processing by canceling current touch gesture,
				// before it can result into high speed MotionUp scrolling
				MotionEvent cancelEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
				mGallery.onTouchEvent(cancelEvent);
				cancelEvent.recycle();

				return true;
			}
		});
		mGallery.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				// Each scroll state change checks whether the next page should be fetched.
				_loadNextSearchPageIfNecessary();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				// Stores the visible range that the thumbnail loader and trimMemory measure
				// distances from.
				mGalleryFirstVisibleItem = firstVisibleItem;
				mGalleryLastVisibleItem = firstVisibleItem + visibleItemCount - 1;

				_loadNextResultImagesIfNecessary();
			}
		});

		// Sizes thumbnails before layout so early loads have a thumb size to wait for.
		_updateGalleryThumbSize(-1); // -1 = use the device width
	}

	protected void _toggleGalleryItemSelection(int position)
	{
		// Flips the selection of a single position; the action mode then reflects the new count.
		mGalleryAdapter.setSelected(position, !mGalleryAdapter.isSelected(position));

		_updateGallerySelectionActionMode();
	}

	protected void _updateGallerySelectionActionMode()
	{
		// Can be called from inflateMenu before the view exists.
		if (mGallery == null) return; // gallery not initialized yet

		boolean hasSelection = mGalleryAdapter.getSelectedItemsCount() >= 1;
		// The action mode starts only on the first selected item and is reused while the selection
		// is not empty.
		if (hasSelection && mSelectionActionMode == null)
		{
			mSelectionActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(getNewSelectionActionMode());
		}

		if (hasSelection == true)
		{
			String title = AH.string(activity, R.string.t_n_selected, mGalleryAdapter.getSelectedItemsCount());

			mSelectionActionMode.setTitle(title);
		}
		else if (hasSelection == false && mSelectionActionMode != null)
		{
			// Finishing calls onDestroyActionMode, which clears the selection and nulls the field.
			mSelectionActionMode.finish();
		}
	}

	/**
	 * Subclasses can return their own callback to add selection actions.
	 */
	protected SelectionActionMode getNewSelectionActionMode()
	{
		return new SelectionActionMode();
	}

	protected void _setDefaultShareIntent()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Builds the share intent on a worker thread, since resolving selected items may
				// do I/O, then applies it on the UI thread.
				final Intent shareIntent = SearchHelper.getItemsShareIntent(activity, mGalleryAdapter.getSelectedItems());
				_runOnUiThreadSafe(new Runnable()
				{
					@Override
					public void run()
					{
						if (mShareActionProvider != null) mShareActionProvider.setShareIntent(shareIntent);
					}
				});
			}
		}).start();
	}

	/**
	 * Action-mode callback for the multi-select toolbar: share, details, delete and set-wallpaper
	 * on the selected items.
	 */
	public class SelectionActionMode implements ActionMode.Callback
	{
		@SuppressLint("NewApi")
		@Override
		public boolean onCreateActionMode(final ActionMode mode, Menu menu)
		{
			activity.getMenuInflater().inflate(R.menu.search_selection, menu);

			MenuItem shareItem = menu.findItem(R.id.action_share);
			// Sharing goes through a chooser started from a click listener instead of a
			// ShareActionProvider.
			initShareMenuIconLegacy(shareItem);

			// Adds a hidden debug entry to the overflow menu only when debug dialogs are enabled.
			if (BaseActivity.isDebugDialogEnabled(activity))
			{
				MenuItem moreAction = menu.findItem(R.id.action_more);
				moreAction.getSubMenu().add(".").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
				{
					@Override
					public boolean onMenuItemClick(MenuItem item)
					{
						mode.finish();
						activity.showDebugDialog();
						return false;
					}
				});
			}

			return true;
		}

		@SuppressLint("NewApi")
		private void initShareMenuIcon(MenuItem shareItem)
		{
			// Creates the provider and stores it in the fragment field so _setDefaultShareIntent
			// can update its intent.
			mShareActionProvider = new ShareActionProvider(activity);
			MenuItemCompat.setActionProvider(shareItem, mShareActionProvider);

			mShareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener()
			{
				@Override
				public boolean onShareTargetSelected(ShareActionProvider source, Intent intent)
				{
					// Fills the intent with the selected files just before it is sent to the
					// chosen target.
					addSelectedFilesToShareIntent(intent);
					return true;
				}
			});
		}

		@SuppressLint("NewApi")
		private void initShareMenuIconLegacy(MenuItem shareItem)
		{
			shareItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					// ACTION_SEND with an image type; addSelectedFilesToShareIntent switches it to
					// ACTION_SEND_MULTIPLE when more than one item is selected.
					Intent shareIntent = new Intent();
					shareIntent.setAction(Intent.ACTION_SEND);
					shareIntent.setType("image/*");
					addSelectedFilesToShareIntent(shareIntent);

					startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.t_Share_the_selected_images)));

					return true;
				}
			});
		}

		private void addSelectedFilesToShareIntent(final Intent intent)
		{
			// Captured before the call because the callback may run later, after the selection has
			// changed.
			final List<Item> selectedItems = mGalleryAdapter.getSelectedItems();

			// For local results _openItems runs the callback before it returns, so the extras are
			// already set when the chooser starts.
			_openItems(selectedItems, null, new Runnable1<List<Uri>>()
			{
				@Override
				public void run(List<Uri> uris)
				{
					// Removes any stream from an earlier share before adding the new one.
					intent.removeExtra(Intent.EXTRA_STREAM);

					// A single selection is sent as one URI; if it could not be resolved the
					// intent is sent without a stream.
					if (selectedItems.size() == 1)
					{
						if (!uris.isEmpty()) intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
					}
					else
					{
						ArrayList<Uri> uriList = new ArrayList<Uri>();
						for (Uri ou : uris)
							uriList.add(ou);
						intent.setAction(Intent.ACTION_SEND_MULTIPLE);
						intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
					}
				}
			});
		}

		// Called each time the action mode is shown. Always called after onCreateActionMode, but
		// may be called multiple times if the mode is invalidated.
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			// Setting a wallpaper needs exactly one image; deleting is offered only for
			// media-query results.
			menu.findItem(R.id.action_set_wallpaper).setEnabled(mGalleryAdapter.getSelectedItemsCount() == 1);
			menu.findItem(R.id.action_delete).setEnabled(mSearchProvider instanceof MediaQueryPagedImageSearch);
			return false; // Return false if nothing is done
		}

		// Called when the user selects a contextual menu item
		@SuppressLint("NewApi")
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			if (item.getItemId() == R.id.action_set_wallpaper)
			{
				// Uses the first selected item; the menu entry is enabled only with exactly one
				// selected.
				if (mGalleryAdapter.getSelectedItemsCount() >= 1) _setWallpaper(mGalleryAdapter.getSelectedItems().iterator().next());

				return true;
			}

			else if (item.getItemId() == R.id.action_details)
			{
				if (mGalleryAdapter.getSelectedItemsCount() >= 1)
				{
					Item selectedItem = mGalleryAdapter.getSelectedItems().iterator().next();
					String info = "";
					try
					{
						// On IOException the dialog still opens, with empty details.
						Uri fileUri = selectedItem.result.getImageUri(activity);
						String displayName = DocumentHelper.getContentResolverUriDisplayName(activity, fileUri);
						info += "File name: " + displayName;
						info += "\n\nOpened from: " + fileUri;
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}

					DialogInfo.display(activity, "File details", info, activity.getString(R.string.t_Close), null);
				}

				return true;
			}

			else if (item.getItemId() == R.id.action_delete)
			{
				DialogConfirm.show(activity, "Confirm delete", "Are you sure you want to delete the selected photos", new Runnable1<Boolean>()
				{
					@Override
					public void run(Boolean accepted)
					{
						// Cancelling the confirm dialog leaves the selection and files as they
						// are.
						if (!accepted) return;
						boolean hasDeleteError = false;

						for (Item selectedItem : mGalleryAdapter.getSelectedItems())
						{
							// After the first failed file delete the remaining items are skipped,
							// so only one error toast is shown.
							if (hasDeleteError) continue;
							// Only local results can be deleted; remote items in the selection are
							// skipped.
							if (!selectedItem.result.isLocal()) continue;

							try
							{
								AbstractPagedImageSearch.Result result = selectedItem.result;
								if (result instanceof MediaQueryPagedImageSearch.MediaQueryResult)
								{
									// Media-store entries are removed through the content
									// resolver, which refreshes the gallery in its own callback.
									removeFromMediaProvider(selectedItem);
								}
								else
								{
									File imageFile = result.getImageFile(activity);
									if (!imageFile.exists()) continue;
									// Each successful delete forces a refresh; a missing file is
									// skipped without counting as an error.
									if (imageFile.delete()) refresh(true);
									else
									{
										hasDeleteError = true;
										activity.toast("Could not delete " + imageFile);
									}
								}
							}
							catch (Throwable t)
							{
								D.e("ERROR e=" + t);
								t.printStackTrace();
								activity.toast("Error: " + t.getMessage());
							}
						}

						// Ends selection mode, which clears the selection, after every item has
						// been handled.
						mSelectionActionMode.finish();
					}
				});

				return true;
			}
			return false;
		}

		private void removeFromMediaProvider(Item selectedItem)
		{
			AbstractPagedImageSearch.Result result = selectedItem.result;
			if (result instanceof MediaQueryPagedImageSearch.MediaQueryResult)
			{
				MediaQueryPagedImageSearch.MediaQueryResult mqResult = (MediaQueryPagedImageSearch.MediaQueryResult) result;
				// Removal goes through AH, which runs the runnable afterwards to reload the
				// gallery.
				AH.deleteFromMediaProvider(activity, mqResult.uri.get(), new Runnable()
				{
					@Override
					public void run()
					{
						// Refresh the results here
						refresh(true);
					}
				});
			}
		}

		// Called when the user exits the action mode
		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			// Clears selection highlights and lets the next selection start a new action mode.
			mGalleryAdapter.removeSelection();
			mSelectionActionMode = null;
		}
	};

	/**
	 * Sets the image of the given item as the device wallpaper.
	 * 
	 * @param item
	 */
	protected void _setWallpaper(Item item)
	{
		// Requests a square image as large as the longer screen side, e.g. 1080x1920 becomes
		// 1920x1920, so the wallpaper can be cropped in either orientation.
		Size fullImageSizeHint = AH.getDeviceSize(activity);
		fullImageSizeHint.width = fullImageSizeHint.height = Math.max(fullImageSizeHint.width, fullImageSizeHint.height);
		_openItem(item, fullImageSizeHint, new Runnable1<Uri>()
		{
			@Override
			public void run(Uri imageFile)
			{
				WallpaperManager wpManager = WallpaperManager.getInstance(activity);
				try
				{
					WallpaperHelper.WallpaperSizeInfo idealWSize = WallpaperHelper.getWallpaperIdealSize(getContext());
					// Caps decoding at twice the ideal wallpaper size so a very large source is
					// not decoded at full resolution.
					Size maxSize = new Size(idealWSize.idealWidthMax * 2, idealWSize.idealHeight * 2);
					Bitmap wallpaperBitmap = SearchHelper.loadLocalImageMemorySafe(activity, imageFile, maxSize);
					wpManager.setBitmap(wallpaperBitmap);
					// Sends the user to the home screen so the new wallpaper is visible.
					AH.minimizeToDesktop(activity);
				}
				catch (FileNotFoundException e)
				{
					activity.toast("Image not found: " + imageFile);
				}
				catch (Throwable e)
				{
					activity.toast("There was an error setting the wallpaper: " + e.getMessage());
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Single-item form of _openItems; the callback runs only when a URI was found.
	 */
	protected void _openItem(final Item item, final Size idealSize, final Runnable1<Uri> onOpenUriFound)
	{
		_openItems(Arrays.asList(new Item[]{item}), idealSize, new Runnable1<List<Uri>>()
		{
			@Override
			public void run(List<Uri> uris)
			{
				if (uris.size() >= 1) onOpenUriFound.run(uris.get(0));
			}
		});
	}

	/**
	 * Resolves items to URIs that can be handed to other apps: local results at once, remote ones
	 * after downloading them to files with a progress dialog.
	 */
	protected void _openItems(final List<SearchGalleryAdapter.Item> items, final Size idealSize, final Runnable1<List<Uri>> onOpenUrisFound)
	{
		if (items != null && items.size() != 0)
		{
			// Only the first item is checked; the whole list is then treated as local or as
			// remote.
			boolean allItemsAreLocalImages = items.get(0).result.isLocal();
			if (allItemsAreLocalImages)
			{
				List<Uri> openableUris = new ArrayList<>(items.size());
				for (Item item : items)
				{
					try
					{
						// Items whose URI cannot be resolved are left out, so the callback may get
						// fewer URIs than items.
						openableUris.add(item.result.getImageUri(activity));
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				onOpenUrisFound.run(openableUris);
			}
			else
			{
				new AsyncTask<Void, Void, List<File>>()
				{
					ProgressDialog dialog;
					boolean canceled = false;
					// Synchronized lists because the executor's worker threads add to them at the
					// same time.
					List<Item> failedItems = Collections.synchronizedList(new ArrayList<Item>());
					List<File> downloadedFiles = Collections.synchronizedList(new ArrayList<File>(items.size()));

					@Override
					protected void onPreExecute()
					{
						dialog = new ProgressDialog(activity);
						_updateDialogMessage();
						dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface di, int which)
							{
								// Flags the cancel so onPostExecute, if it still runs, does not
								// pass results on, and interrupts the background wait.
								canceled = true;
								task.cancel(true);
								di.dismiss();
							}
						});
						dialog.show();
					}

					// Initialized when the task is constructed, so the cancel listener set in
					// onPreExecute can reach it.
					final AsyncTask<Void, Void, List<File>> task = this;

					@Override
					protected List<File> doInBackground(Void... params)
					{
						Thread.currentThread().setName("BasicSearchFragment.ItemsOpenerThread");
						try
						{
							// One pool per open request, sized by the provider's concurrency limit
							// with 5 as the fallback.
							ExecutorService executor = Executors.newFixedThreadPool(mSearchProvider.getConcurrentFetchLimit(5));

							for (final Item item : items)
							{
								executor.execute(new Runnable()
								{
									@Override
									public void run()
									{
										try
										{
											File downloadedFile;
											// With a size hint only a thumbnail of that size is
											// fetched; otherwise the full image file is
											// downloaded.
											if (idealSize != null) downloadedFile = item.result.getThumbFile(activity, idealSize, false);
											else downloadedFile = item.result.getImageFile(activity);

											if (downloadedFile != null) downloadedFiles.add(downloadedFile);
											publishProgress();
										}
										catch (Throwable e)
										{
											failedItems.add(item);
											publishProgress();
											e.printStackTrace();
										}
									}
								});
							}

							executor.shutdown();
							// Waits at most five minutes; items still unfinished by then are
							// missing from the returned list.
							executor.awaitTermination(5 * 60, TimeUnit.SECONDS);

							return downloadedFiles;

						}
						catch (InterruptedException e)
						{
							// Interruption, such as a cancel from the dialog, yields no list.
							return null;
						}
					}

					@Override
					protected void onProgressUpdate(Void... values)
					{
						_updateDialogMessage();
					}

					void _updateDialogMessage()
					{
						if (items.size() == 1)
							dialog.setMessage("Downloading image...");
						else
							dialog.setMessage("Downloading images (" + failedItems.size() + "/" + items.size() + ")..."
									+ ((failedItems.size() > 0) ? "\n\nFailed downloading " + failedItems.size() + " file(s)" : ""));
					}

					@Override
					protected void onPostExecute(List<File> downloadedFiles)
					{
						if (dialog.isShowing()) dialog.dismiss();
						// Any shortfall, whether from failures or the timeout, is reported as a
						// count of images that could not be downloaded.
						if (downloadedFiles.size() < items.size())
						{
							if (items.size() == 1)
								activity.toast("Image could not be downloaded");
							else
								activity.toast((items.size() - downloadedFiles.size()) + " image(s) could not be downloaded");
						}
						if (!canceled)
						{
							ArrayList<Uri> openableUris = new ArrayList<>();
							for (File downloadedFile : downloadedFiles)
								openableUris.add(AH.getIntentFileUri(activity, downloadedFile));
							onOpenUrisFound.run(openableUris);
						}
					}
				}.execute();
			}
		}
	}

	/**
	 * Subclasses return false to skip the search menu.
	 */
	protected boolean hasSearch()
	{
		return true;
	}

	/**
	 * Picks the column count and square cell size for the gallery; a negative width means the
	 * device width is used.
	 */
	protected void _updateGalleryThumbSize(int optionalWidth)
	{
		// The thumbWidthDp extra, converted with AH.px, replaces the computed width when it is
		// positive.
		int overrideThumbWidthDp = AH.px(getActivity(), activity.getIntent().getIntExtra("thumbWidthDp", 0));

		Size deviceSize = AH.getDeviceSize(activity);
		final int PADDING = mGalleryAdapter.getThumbPadding() * 2;
		int galleryWidth = optionalWidth >= 0 ? optionalWidth : deviceSize.width;
		float idealThumbWidth = Math.min(deviceSize.width, deviceSize.height) * THUMB_IDEAL_WIDTH_RATIO;
		if (overrideThumbWidthDp > 0) idealThumbWidth = overrideThumbWidthDp;
		// Example with no padding on 1080x1920: ideal width 1080*0.3 = 324, columns = 1080/324 =
		// 3, cell = ceil(1080/3) = 360 px.
		int cols = (int) ((galleryWidth + PADDING) / (idealThumbWidth + PADDING));
		double thumbWidth = Math.ceil((float) (galleryWidth + PADDING) / cols);
		// Without an override the width stays the computed cell width, truncated to an integer;
		// with one the override is used as is.
		if (overrideThumbWidthDp == 0) thumbWidth = (int) (thumbWidth - PADDING) + PADDING;
		else thumbWidth = overrideThumbWidthDp;

		mGallery.setNumColumns(cols);
		// Padding is added once more on each side, so cells are thumbnail width plus 2*padding.
		mGalleryAdapter.setThumbSize(new Size((int) thumbWidth + PADDING, (int) thumbWidth + PADDING));
	}

	/** Get whether the gallery is empty or no longer matches the media query results */
	protected boolean _galleryMayBeOutdated()
	{
		if (mSearchProvider instanceof MediaQueryPagedImageSearch)
		{
			MediaQueryPagedImageSearch mqSearch = (MediaQueryPagedImageSearch) this.mSearchProvider;
			// Only the unfiltered media query is compared; other queries never count as outdated
			// here.
			if (mqSearch.isEmptySearch())
			{
				if (mGalleryAdapter.getCount() == 0) return true;

				Cursor cursor = mqSearch.getCursor();
				// A cursor with fewer rows than the gallery means images were removed.
				if (cursor == null || cursor.getCount() < mGalleryAdapter.getCount()) return true;

				int colID = cursor.getColumnIndex(Media._ID);

				// Holds the column count, not the row count; it is only used in the debug message.
				int rowsCount = cursor.getColumnCount();
				for (int i = 0; i < mGalleryAdapter.getCount(); ++i)
				{
					Item item = (Item) mGalleryAdapter.getItem(i);

					if (item.result instanceof MediaQueryPagedImageSearch.MediaQueryResult)
					{
						MediaQueryPagedImageSearch.MediaQueryResult itemResult = (MediaQueryPagedImageSearch.MediaQueryResult) item.result;
						// Compares row i of the cursor with gallery item i; any differing image id
						// means the order or content changed.
						cursor.moveToPosition(i);
						try
						{
							// A _ID column index outside the cursor's columns is reported and
							// treated as outdated.
							if (colID >= cursor.getColumnCount())
							{
								A.sendDebugEvent("BasicSearchFragment._galleryMayBeOutdated() CursorIndexOutOfBoundsException",
										"Skipping catch for column id == column count, colID = " + colID + ", columnCount = " + cursor.getColumnCount()
												+ " (initial count: " + rowsCount + ")");
								return true;
							}
							if (cursor.getInt(colID) != itemResult.imageId) return true;
						}
						catch (CursorIndexOutOfBoundsException e)
						{
							// A row outside the cursor is reported and the check moves on to the
							// next item.
							A.sendDebugEvent("BasicSearchFragment._galleryMayBeOutdated() CursorIndexOutOfBoundsException", "e=" + D.getExceptionInfo(e));
						}
					}
				}
			}
		}
		return false;
	}

	protected void _initSearchView()
	{
		// Built with the action bar's context so it matches the toolbar's theme.
		mSearchView = new SearchView(activity.getActionbarContext());
		mSearchView.setMaxWidth(AH.pxFromDp(activity, 200));

		// Expanded or collapsed to match the saved state, which also selects the matching provider
		// below.
		mSearchView.setIconified(!state.searchViewOpen);
		MenuItemCompat.setActionView(activity.menu.findItem(R.id.search_query), mSearchView);
		_toggleSearchView(state.searchViewOpen);

		mSearchView.setOnSearchClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				_toggleSearchView(true);
			}
		});
		mSearchView.setOnCloseListener(new SearchView.OnCloseListener()
		{
			@Override
			public boolean onClose()
			{
				_toggleSearchView(false);
				// Closing reruns the search with no query, which goes back to the implicit
				// provider's unfiltered results.
				_startSearch(null, false);
				return false;
			}
		});

		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{
			@Override
			public boolean onQueryTextSubmit(String query)
			{
				// An empty submitted query shows a toast unless the active provider is the media
				// query.
				_startSearch(query, true);
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText)
			{
				// No search while typing; only submit starts a search.
				return false;
			}
		});
	}

	/**
	 * Records the open state, shows the providers menu only while open, and chooses the active
	 * provider to match.
	 */
	protected void _toggleSearchView(boolean forceOpen)
	{
		state.searchViewOpen = forceOpen;
		MenuItem providersMenu = activity.menu.findItem(R.id.search_providers_list);
		if (providersMenu != null) providersMenu.setVisible(forceOpen);
		// A search action always reopens with the default provider; otherwise the user's earlier
		// pick wins, and closing returns to the implicit provider.
		if (activity.isSearchAction())
		{
			if (forceOpen) setActiveSearchProvider(mDefaultSearchProviderName, false);
		}
		else
		{
			if (forceOpen)
			{
				if (state.userSelectedProviderName != null) setActiveSearchProvider(state.userSelectedProviderName, false);
				else setActiveSearchProvider(mDefaultSearchProviderName, false);
			}
			else setActiveSearchProvider(mImplicitSearchProviderName, false);
		}
	}

	protected void _openSearchViewWithQuery(String query)
	{
		mSearchView.setIconified(false);
		mSearchView.setQuery(query, false);
		EditText editText = mSearchView.findViewById(R.id.search_src_text);
		// Puts the cursor at the start of the text so the beginning of a long query stays in view.
		editText.setSelection(0);
		hideKeyboard();
	}

	public String getActiveSearchProviderName()
	{
		return state.activeProviderName;
	}

	/**
	 * Sets the active provider name and, when asked, records it as the user's choice; the menu
	 * check and icon follow unless it is the implicit provider.
	 */
	public void setActiveSearchProvider(String name, boolean rememberSelection)
	{
		state.activeProviderName = name;
		if (rememberSelection) state.userSelectedProviderName = name;

		// The implicit provider has no menu entry, so the menu is left as it is.
		if (!name.equals(mImplicitSearchProviderName))
		{
			// Throws for names without a menu entry; only mediaquery is mapped here unless a
			// subclass overrides the lookup.
			int itemId = _getSearchProviderMenuItemId(name);
			MenuItem item = activity.menu.findItem(itemId);
			if (item != null)
			{
				item.setChecked(true);
				// Copies the picked provider's icon onto the submenu anchor so the toolbar shows
				// the current provider.
				activity.menu.findItem(R.id.search_providers_list).setIcon(item.getIcon());
			}
		}
	}

	protected AutoCompleteTextView _getSearchViewTextView(SearchView sv)
	{
		try
		{
			// Walks child indices 0, 2, 1 and 0 of the search view's own layout; any cast failure
			// or null child returns null.
			LinearLayout sv_parent1 = (LinearLayout) sv.getChildAt(0);
			LinearLayout sv_parent2 = (LinearLayout) sv_parent1.getChildAt(2);
			LinearLayout sv_parent3 = (LinearLayout) sv_parent2.getChildAt(1);
			return (AutoCompleteTextView) sv_parent3.getChildAt(0);
		}
		catch (Throwable t)
		{
			return null;
		}
	}

	public void performSearch(String query, String providerName)
	{
		_openSearchViewWithQuery(query);
		_startSearch(query, false);
	}

	/**
	 * Starts a new search with the active provider; for providers other than the media query an
	 * open search view with a blank query is refused.
	 */
	protected void _startSearch(String query, boolean showToastIfQueryIsEmpty)
	{
		final boolean isMediaQuery = "mediaquery".equals(state.activeProviderName);
		if (state.searchViewOpen && !isMediaQuery && Str.isWhitespace(query))
		{
			if (showToastIfQueryIsEmpty) activity.toast(R.string.t_search_empty_query);
			return;
		}

		// Resets the list and provider first, so the page load below starts from position zero.
		_initializeSearchProvider(query);
		_toggleSearchProgress(true);
		_loadNextSearchPageIfNecessary();
		hideKeyboard();
	}

	protected void _initializeSearchProvider(String query)
	{
		// Clears results and tells the gallery at once so no stale items stay on screen.
		state.galleryList.clear();
		mGalleryAdapter.notifyDataSetChanged();

		// Cancels the old provider before it is replaced, so its late responses do not fill the
		// new list.
		if (mSearchProvider != null) mSearchProvider.cancel();
		mSearchProvider = _createSearchProvider(state.activeProviderName, query);

		// Interrupts running thumbnail loads; their tasks also abort because the provider
		// reference changes, so the counter is reset here by hand.
		if (thumbThreadExecutor != null) thumbThreadExecutor.shutdownNow();
		imagesLoading = 0;
	}

	/**
	 * Subclasses can override this to build providers in another way.
	 */
	protected AbstractPagedImageSearch _createSearchProvider(String name, String query)
	{
		return PagedImageSearchHelper.create(activity, name, query);
	}

	/**
	 * Fetches the next result page only when the user is close to the end of what is loaded;
	 * response callbacks run on the UI thread and call this again until enough is loaded.
	 */
	protected void _loadNextSearchPageIfNecessary()
	{
		if (mSearchProvider == null) return;
		// Locks the provider so two callers cannot start a fetch at the same time.
		synchronized (mSearchProvider)
		{
			// If there are no more results, don't try to fetch more
			// If it currently is fetching, wait until the job is done
			if (mSearchProvider.isFetching() || mSearchProvider.hasNoMoreResults()) return;

			final int SCROLL_CACHE_PERCENT = 100;
			int lastVisiblePos = mGallery.getLastVisiblePosition();
			int galleryLength = mGallery.getCount();
			// Fetches until 10 items past the last visible one are loaded, or 20 before anything
			// is visible; e.g. last visible 35 needs more than 45 items, so a gallery of 50 skips
			// the fetch.
			int nextPageStartPos = lastVisiblePos > 0 ? lastVisiblePos + SCROLL_CACHE_PERCENT * 10 / 100 : 2 * 10;
			if (galleryLength > nextPageStartPos) // Enough results are already loaded ahead
			{
				// Hides the progress bar because no fetch is needed.
				_toggleSearchProgress(false);
				return;
			}

			AbstractPagedImageSearch.OnResponseListener onResponse = new AbstractPagedImageSearch.OnResponseListener()
			{

				@Override
				public void run(final List<AbstractPagedImageSearch.Result> results, final int startPosition)
				{
					_runOnUiThreadSafe(new Runnable()
					{
						@Override
						public void run()
						{
							// Same lock as the thumbnail loader, so the list does not change while
							// it scans.
							synchronized (state.galleryList)
							{
								if (results.size() > 0)
								{
									_toggleSearchProgress(false);

									// Drops items at or past startPosition so a page delivered
									// again replaces its old entries.
									for (int i = state.galleryList.size() - 1; i >= startPosition; i--)
									{
										state.galleryList.remove(i);
									}

									if (state.galleryList.size() > startPosition)
									{
										throw new Error("Invalid state: galleryListSize=" + state.galleryList.size() + " must be equal to startPosition="
												+ startPosition);
									}

									for (int i = 0; i < results.size(); ++i)
									{
										AbstractPagedImageSearch.Result resultItem = results.get(i);
										SearchGalleryAdapter.Item searchItem = new SearchGalleryAdapter.Item();
										// New items start PENDING with the loading placeholder, so
										// the loader picks them up.
										_setItemStatus(searchItem, ThumbGalleryAdapter.Item.Status.PENDING);
										searchItem.title = resultItem.getTitle();
										searchItem.result = resultItem;

										state.galleryList.add(searchItem);

										mGallery.getCount();
									}
									if (results.size() > 0) mGalleryAdapter.notifyDataSetChanged();
								}
							}

							// Starts thumbnail loads for the new items, then checks whether
							// another page is needed.
							_loadNextResultImagesIfNecessary();// In case the gallery view is not fully initialized yet
							_loadNextSearchPageIfNecessary();// In case initial page is not full, so we load the next page
						}
					});
				}
			};

			Runnable onSearchEnd = new Runnable()
			{
				@Override
				public void run()
				{
					_runOnUiThreadSafe(new Runnable()
					{
						@Override
						public void run()
						{
							// The provider reports the end of results; only the progress bar
							// changes.
							D.i("No more results");
							_toggleSearchProgress(false);
						}
					});
				}
			};

			Runnable1<String> onFetchError = new Runnable1<String>()
			{
				@Override
				public void run(final String errorMsg)
				{
					_runOnUiThreadSafe(new Runnable()
					{
						@Override
						public void run()
						{
							D.e("page read error: " + errorMsg);
							activity.toast("Error: " + errorMsg);
							_toggleSearchProgress(false);
						}
					});
				}
			};

			// Called by the provider when the query needs a permission refresh; it forces a full
			// reload.
			Runnable onPermissionRefreshRequired = new Runnable()
			{
				@Override
				public void run()
				{
					refresh(true);
				}
			};

			mSearchProvider.readNextPage(onResponse, onSearchEnd, onFetchError, onPermissionRefreshRequired);
		}
	}

	/**
	 * Starts loading the thumbnails of the pending items closest to the visible area, up to the concurrent loading limit.
	 */
	protected void _loadNextResultImagesIfNecessary()
	{
		synchronized (state.galleryList)
		{
			// Starts loads one at a time until ten are in flight or no candidate is left.
			while (imagesLoading < MAX_CONCURRENT_LOADING_IMAGES)
			{
				Item nearInvisibleItem = null;
				float minVisibilityDist = Float.MAX_VALUE;
				{ // Find the pending item closest to the center of the visible area
					// Half the visible span; ERROR_OOM items are retried only this close to the
					// center, while PENDING ones are taken from the whole window.
					float validRange = (mGalleryLastVisibleItem - mGalleryFirstVisibleItem) / 2.0F;

					int startSearchIndex = Math.max(mGalleryFirstVisibleItem - MAX_PRELOAD_RANGE, 0);
					// Window of 60 items on each side of the visible range, clipped to the list;
					// with the -1 defaults it is indices 0 to 59.
					int endSearchIndex = Math.min(mGalleryLastVisibleItem + MAX_PRELOAD_RANGE, state.galleryList.size() - 1);
					for (int i = startSearchIndex; i <= endSearchIndex; i++)
					{
						Item item = state.galleryList.get(i);
						float visibilityDist = _getItemVisibilityDist(i);
						if (visibilityDist < minVisibilityDist) // Always minimize distance
						{
							if (item.status == ThumbGalleryAdapter.Item.Status.PENDING)
							{
								minVisibilityDist = visibilityDist;
								nearInvisibleItem = item;
							}
							else if (visibilityDist <= validRange && item.status == ThumbGalleryAdapter.Item.Status.ERROR_OOM)
							{
								minVisibilityDist = visibilityDist;
								nearInvisibleItem = item;
							}
						}
					}
				}

				if (nearInvisibleItem == null) break;
				// Marked LOADING under the lock so the next pass of the loop picks a different
				// item.
				nearInvisibleItem.status = ThumbGalleryAdapter.Item.Status.LOADING;
				imagesLoading++;
				_loadItemThumbAsync(nearInvisibleItem);
			}
		}
	}

	/**
	 * Distance of an item from the middle of the visible range, in items.
	 */
	protected float _getItemVisibilityDist(int itemOffset)
	{
		final int VISIBILITY_RESIDUAL_RATIO = 4;
		float scrollCenter = (mGalleryFirstVisibleItem + mGalleryLastVisibleItem) / 2f;
		// Integer division: 4/(offset+1) is at least 1 for offsets 0 to 3 and 0 from offset 4 on.
		int compressionFactor = VISIBILITY_RESIDUAL_RATIO / (itemOffset + 1);// residual distance
		// 1/(compressionFactor+1) is also integer division, so offsets 0 to 3 get distance 0 and
		// later items get the plain distance; e.g. center 4.5 and offset 10 give 5.5.
		float itemVisibilityDist = Math.abs(scrollCenter - itemOffset) * (1 / (compressionFactor + 1));
		return itemVisibilityDist;
	}

	protected void _runOnUiThreadSafe(final Runnable r)
	{
		// Checked both before posting and when the runnable runs, because the activity may start
		// finishing in between.
		if (isFinishing()) return;
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (isFinishing()) return;
				r.run();
			}
		});
	}

	/**
	 * Loads the thumbnail of the given item on the current thread
	 * 
	 * @param item
	 */
	protected Bitmap _loadItemThumbNow(Item item, Size thumbSize) throws IOException
	{
		// The item's result produces a bitmap at the requested size; called on the background
		// thread.
		return item.result.getThumb(thumbSize, true);
	}

	/**
	 * Loads the thumbnail of the given item in the background and sets it on the item
	 * 
	 * @param item
	 */
	protected void _loadItemThumbAsync(final Item item)
	{
		// Sets LOADING again because the restore path can reach here through the loader.
		item.status = ThumbGalleryAdapter.Item.Status.LOADING;

		// Weak so a running task does not keep an old provider alive; comparing it with the
		// current one tells the task its search was replaced.
		final WeakReference<AbstractPagedImageSearch> activeSearchProvider = new WeakReference<AbstractPagedImageSearch>(mSearchProvider);
		AsyncTask<Void, Bitmap, Void> thumbTask = new AsyncTask<Void, Bitmap, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				Thread.currentThread().setName("BasicSearchFragment.ItemsThumbLoaderThread");
				if (_shouldAbort()) return null;

				try
				{
					// Wait for the thumb size to be determined, since too large bitmaps can crash the UI & UI thread
					for (int i = 1; i < 10000; i *= 2)
					{
						if (mGalleryAdapter != null && mGalleryAdapter.getThumbSize() != null) break;
						Thread.sleep(i);
						if (isCancelled() || isFinishing()) return null;
					}

					{
						final Size thumbSize = mGalleryAdapter.getThumbSize();
						// The load goes through MemoryTrimmer.create; IOExceptions are wrapped so
						// they reach the outer catch.
						Bitmap resultThumb = MemoryTrimmer.create(new Function<Bitmap>()
						{
							public Bitmap run()
							{
								try
								{
									return _loadItemThumbNow(item, thumbSize);
								}
								catch (IOException e)
								{
									throw new RuntimeException(e);
								}
							}
						});
						// Checks again after the slow load, so a result for a replaced search is
						// dropped.
						if (_shouldAbort()) return null;

						if (resultThumb != null)
						{ // Check if the bitmap is too large and resize it if it is
							// Scale factor of the smaller side; e.g. 1200x900 into a 360x360 cell
							// gives min(3.33, 2.5) = 2.5, above 1.5, so it is scaled to 480x360.
							float resizeRatio = Math.min((float) resultThumb.getWidth() / thumbSize.width, (float) resultThumb.getHeight() / thumbSize.height);
							if (resizeRatio > THUMB_BITMAP_RESIZE_RATIO) // Size must be at least +50%
							{
								final int newWidth = Math.round(resultThumb.getWidth() / resizeRatio);
								final int newHeight = Math.round(resultThumb.getHeight() / resizeRatio);
								Bitmap resampledBitmap = MemoryTrimmer.create(new Function<Bitmap>()
								{
									public Bitmap run()
									{
										return Bitmap.createScaledBitmap(resultThumb, newWidth, newHeight, true);
									}
								});
								_setItemBitmap(item, resampledBitmap);
							}
							else
							{
								_setItemBitmap(item, resultThumb);
							}
						}
						else
						{
							// A null bitmap marks the item as a non-memory error and shows the bad
							// image placeholder.
							_setItemBitmap(item, null);
						}
					}
				}
				catch (Throwable e)
				{
					// Interruptions come from a new search or cancellation and are not logged; the
					// item is still marked as an error.
					if (!(e instanceof InterruptedException))
					{
						D.e("bad result thumb load: " + (mGalleryAdapter == null ? "?" : item.result.getThumbUrl(mGalleryAdapter.getThumbSize(), true)));
						e.printStackTrace();
					}
					// An OutOfMemoryError root cause gives ERROR_OOM, which the loader retries
					// once the item is near the center.
					_setItemError(item, e);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result)
			{
				// Aborted tasks return here, which is why _initializeSearchProvider resets the
				// counter.
				if (_shouldAbort()) return;
				synchronized (state.galleryList)
				{
					imagesLoading--;
				}
				// Redraws with the new bitmap and fills the freed slot with the next candidate.
				mGalleryAdapter.notifyDataSetChanged();
				_loadNextResultImagesIfNecessary();
			}

			private boolean _shouldAbort()
			{
				if (isCancelled() || Thread.currentThread().isInterrupted() || isFinishing() || !isAdded()) return true;
				// Aborts when a new search has replaced the provider the task was started for.
				if (mSearchProvider != activeSearchProvider.get()) return true;
				return false;
			}
		};
		_executeThumbTask(thumbTask);

	}

	// launch task in a shared thread pool
	@SuppressLint("NewApi")
	protected <P> void _executeThumbTask(AsyncTask<P, ?, ?> task)
	{
		// From API 11 thumbnail tasks share one pool instead of the default executor.
		if (Build.VERSION.SDK_INT >= 11)
		{
			if (thumbThreadExecutor == null || thumbThreadExecutor.isTerminating() || thumbThreadExecutor.isTerminated())
			{
				// Two threads with an unbounded queue; a new pool replaces one shut down by a new
				// search.
				thumbThreadExecutor = new ThreadPoolExecutor(2, 2, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
			}
			task.executeOnExecutor(thumbThreadExecutor, (P[]) null);
		}
		else
		{
			task.execute((P[]) null);
		}
	}

	protected void _toggleSearchProgress(boolean visible)
	{
		findViewById(R.id.search_progress).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	protected String _getSelectedSearchProviderName(int menuItemID)
	{
		// Only the gallery entry is mapped to a provider here; any other id throws.
		if (menuItemID != R.id.search_provider_gallery) throw new RuntimeException("No search provider selected");

		return "mediaquery";
	}

	protected int _getSearchProviderMenuItemId(String name)
	{
		if ("mediaquery".equals(name)) return R.id.search_provider_gallery;

		throw new RuntimeException("Search provider could not be found");
	}

	protected View findViewById(int res_id)
	{
		// Looks the view up in the activity, so it also finds views outside this fragment's
		// layout.
		return activity.findViewById(res_id);
	}

	protected void _setItemBitmap(SearchGalleryAdapter.Item item, Bitmap resultThumb)
	{
		// Skips the update once the fragment is detached, since getResources would then fail.
		if (!isAdded()) return;
		if (resultThumb != null) item.setBitmap(getResources(), resultThumb);
		else
		{
			_setItemStatus(item, ThumbGalleryAdapter.Item.Status.ERROR_OTHER);
		}
	}

	protected void _setItemError(final SearchGalleryAdapter.Item item, Throwable error)
	{
		Throwable rootError = AH.getRootError(error);
		// Uses the root cause, so an OutOfMemoryError wrapped by the loader is still seen as OOM.
		ThumbGalleryAdapter.Item.Status status = (rootError instanceof OutOfMemoryError ? ThumbGalleryAdapter.Item.Status.ERROR_OOM
				: ThumbGalleryAdapter.Item.Status.ERROR_OTHER);
		_setItemStatus(item, status);
	}

	/**
	 * Shows the placeholder for a non-loaded status: loading image for PENDING and LOADING, bad
	 * image for error states; LOADED is rejected because it needs a real bitmap.
	 */
	protected void _setItemStatus(final SearchGalleryAdapter.Item item, ThumbGalleryAdapter.Item.Status status)
	{
		if (!isAdded()) return;
		Resources res = getResources();
		if (status == ThumbGalleryAdapter.Item.Status.PENDING || status == ThumbGalleryAdapter.Item.Status.LOADING)
		{
			item.setBitmap(res, SearchHelper.loadResourceImageCached(res, R.drawable.loading), status);
		}
		else if (ThumbGalleryAdapter.Item.Status.isError(status))
		{
			item.setBitmap(res, SearchHelper.loadResourceImageCached(res, R.drawable.bad_image), status);
		}
		else
		{
			throw new InvalidParameterException("Invalid status type for this method: " + status);
		}
	}

	@Override
	public boolean trimMemory(int level)
	{
		// A detached or finishing fragment reports nothing trimmed.
		if (!isAdded() || isFinishing()) return false;
		boolean trimmedItems = false;

		for (int i = 0; i < state.galleryList.size(); i++)
		{
			Item item = state.galleryList.get(i);

			// Only items with a loaded bitmap can be trimmed.
			boolean highPreDelete = item.status == ThumbGalleryAdapter.Item.Status.LOADED;
			float visibilityDist = _getItemVisibilityDist(i);
			float spreadFactor = (mGalleryLastVisibleItem - mGalleryFirstVisibleItem) / 2F;
			// Example with items 0 to 9 visible: spread 4.5, center 4.5; item 200 at distance
			// 195.5 exceeds 124.5 and is trimmed at any level, while item 80 at 75.5 exceeds 64.5
			// and is trimmed from the medium level on.
			if (highPreDelete && (visibilityDist > MAX_PRELOAD_RANGE * 2 + spreadFactor // Gradual caution until distance expires
					|| (visibilityDist > MAX_PRELOAD_RANGE + spreadFactor && MemoryTrimmer.isLevelMedium(level)) // Initial higher caution threshold
					|| (visibilityDist > spreadFactor && MemoryTrimmer.isLevelHigh(level)) // Immediate threshold
					|| MemoryTrimmer.isLevelCritical(level)))
			{
				// Going back to PENDING swaps in the placeholder, and the loader fetches the image
				// again once it is near the view.
				_setItemStatus(item, ThumbGalleryAdapter.Item.Status.PENDING);
				trimmedItems = true;
			}
		}

		return trimmedItems;
	}

	public void appendExceptionInfo(StringBuilder dataSB)
	{
		// Adds the provider class name to crash reports, or ? when no provider exists.
		dataSB.append("search=" + (mSearchProvider != null ? mSearchProvider.getClass().getName() : "?"));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// AH handles this result and runs the runnable, which forces a gallery reload.
		AH.handleOnActivityResultRecoverableSecurityException(activity, requestCode, resultCode, new Runnable()
		{
			@Override
			public void run()
			{
				refresh(true);
			}
		});
	}
}
