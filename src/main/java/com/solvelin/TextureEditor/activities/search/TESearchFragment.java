/*
 * Search and gallery screen that launches the editor activity: drawer items, the browse button,
 * gallery taps and the camera each build an editor intent and pass it to startEditorActivity,
 * whose callback refreshes the registered search fragment when the editor returns. When started by
 * the main launcher action with saved editor tabs, it reopens the editor automatically, or asks
 * first if the previous recovery attempt was under a minute ago. A wallpaper action mode redirects
 * the next image tap to setting the wallpaper, and the selection mode gains file duplication.
 * Errors go to analytics and are shown as a toast.
 */
package com.solvelin.TextureEditor.activities.search;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.TEDrawerFragment;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.documents.SaveFormat;
import com.solvelin.TextureEditor.helpers.DrawerHelper;
import com.solvelin.TextureEditor.helpers.EditorHelper;
import com.solvelin.TextureEditor.helpers.WidgetHelper;
import com.solvelin.TextureEditor.utils.ErrorDescriptor;
import com.solvelin.TextureEditor.utils.TEA;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.ContentBaseActivity;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.dialogs.DialogPrompt;
import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.DocumentHelper;
import com.solvelin.appsupport.helper.IS;
import com.solvelin.appsupport.helper.SaveLocationHelper;
import com.solvelin.appsupport.payment.InAppBillingHelper;
import com.solvelin.appsupport.runnables.Function1;
import com.solvelin.appsupport.runnables.Runnable1;
import com.solvelin.appsupport.runnables.Runnable3;
import com.solvelin.appsupport.runnables.SerializableRunnable1;
import com.solvelin.appsupport.subclasses.StaticRequestCallback;
import com.zalvotec.ImageSearchActivity.BasicSearchFragment;
import com.zalvotec.ImageSearchActivity.widgets.SearchGalleryAdapter;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class TESearchFragment extends BasicSearchFragment<TEApplication, TESearchActivity> {

	/**
	 * Preference key holding the wall-clock time in ms of the last recovery launch;
	 * autoRecoverEditor reads it to choose between recovering at once and asking first.
	 */
	private static final String PREFS_LAST_RECOVERY_ATTEMPT_KEY = "persistence_last_recovery_attempt_stamp";
	/**
	 * Window after a recovery launch within which the next recovery needs the user's confirmation
	 * instead of running automatically.
	 */
	private static final long RECOVERY_CONFIRM_TIMEOUT_MS = 60_000L /*ms*/;



	// ********** Object init **********


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Renames the thread running onCreate, which is the UI thread, so the name applies to all
		// later UI work in the process as well.
		Thread.currentThread().setName("SearchActivityThread");
	}



	// ********** Layout init/update **********


	boolean firstInit = true;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView (inflater, container, savedInstanceState);

		View fabBrowse = findViewById(R.id.fab_browse);
		// In a search action the browse button is hidden; otherwise it opens the gallery picker
		// inside runHandled, the same wrapper used for drawer items.
		if (activity.isSearchAction())
			fabBrowse.setVisibility(View.GONE);
		else
			fabBrowse.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.runHandled(new Runnable() {
						@Override
						public void run() {
							_openImageFromGallery();
							TEA.sendSearchEvent("Gallery");
						}
					});
				}
			});

		// Returns fragRootLayout rather than the super call's result; findViewById below also
		// searches it, so both rely on the base onCreateView having set it.
		return fragRootLayout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		_initLayout();

		if (firstInit) {
			firstInit = false;
		}
	}

	@Override
	protected View findViewById(int id) {
		return fragRootLayout.findViewById(id);
	}


	@Override
	protected void _initSearchView() {
		super._initSearchView();
		TypedArray a = activity.obtainStyledAttributes(new int[]{
				R.attr.searchTextColor});
		// sentinel default: keep the view's own color when the attribute is missing
		int textColor = a.getColor(0, -16777473);
		a.recycle();
		AutoCompleteTextView searchTextView = _getSearchViewTextView(mSearchView);
		if (searchTextView != null) {
			// Text colour is applied only when the theme defines the attribute; the black shadow
			// of radius 4 with no offset is added either way.
			if (textColor != -16777473)
				searchTextView.setTextColor(textColor);
			searchTextView.setShadowLayer(4, 0, 0, Color.BLACK);
		}
	}


	void _initActionBarTitle(String title) {
	}

	void _initLayout() {
		// Search actions get a null title and other launches get the app title;
		// _initActionBarTitle has an empty body here.
		String title = activity.isSearchAction()
				? null
				: activity.getString(R.string.t_app_title);

		_initActionBarTitle(title);
	}


	@Override
	protected void _toggleSearchView(boolean on) {
		// Drawers close only on a change from closed to open, and only while the fragment is
		// attached to an activity.
		if (!state.searchViewOpen
				&& on
				&& getActivity() != null)
			closeDrawers();
		super._toggleSearchView(on);
	}
	@Override
	protected boolean hasSearch() {
		return false;
	}

	public void closeDrawers() {
		if (activity.fragDrawer != null)
			((TEDrawerFragment) activity.fragDrawer).closeDrawer();
	}

	@Override
	protected void _startSearch(String query, boolean fromUser) {
		// Only user-started searches close the drawers and, when a provider is set, log that
		// provider's name.
		if (fromUser
				&& getActivity() != null)
			closeDrawers();
		super._startSearch(query, fromUser);
		if (mSearchProvider != null
				&& fromUser)
			TEA.sendSearchUserSourceEvent(mSearchProvider.getName());
	}

	// ********** Persistence **********

	private void autoRecoverEditor() {
		// With no saved tabs there is nothing to recover, so no stamp is written and no dialog
		// appears.
		int tabCount = app.getState().getTabs().size();
		if (tabCount <= 0)
			return;

		final SharedPreferences prefs = activity.getSettings();
		// With no stored stamp the default 0 makes the elapsed time huge, so the first recovery is
		// automatic; a stamp written 30,000 ms ago gives 30,000, which is not over 60,000, so the
		// user is asked instead.
		if (System.currentTimeMillis() - prefs.getLong(PREFS_LAST_RECOVERY_ATTEMPT_KEY, 0L) > RECOVERY_CONFIRM_TIMEOUT_MS) {
			TEA.sendDebugEvent("recovery", "auto-recover");
			_recoverEditor(prefs);
		} else { // confirm
			TEA.sendDebugEvent("recovery", "confirm");
			DialogConfirm.show(activity,
					getString(R.string.t_tab_recovery_confirm_dialog_title),
					getString(R.string.t_tab_recovery_confirm_dialog_message, tabCount),
					getString(R.string.t_Recover),
					getString(R.string.t_Delete),
					new Runnable1<Boolean>() {
						@Override
						public void run(Boolean confirm) {
							TEA.sendDebugEvent("recovery", confirm ? "confirm recover" : "confirm delete");
							// Recover relaunches the editor and writes a new stamp; Delete calls
							// app.resetState instead.
							if (confirm)
								_recoverEditor(prefs);
							else
								app.resetState();
						}
					});
		}
	}

	@SuppressLint("ApplySharedPref")
	private void _recoverEditor(@NonNull SharedPreferences prefs) {
		// Set before launching so that TESearchActivity.canShowInterstitialOnResume returns false
		// when this screen resumes.
		activity.editorWasRecovered = true;
		startEditorActivity(createEditorIntent("com.zalvotec.PhotoEditor.action.RECOVER"));
		// commit writes synchronously, so the stamp is stored before the method returns; an
		// onStart within the next 60 s will then ask before recovering.
		prefs.edit().putLong(PREFS_LAST_RECOVERY_ATTEMPT_KEY, System.currentTimeMillis()).commit();
	}


	// ********** Action bar / menu **********


	protected ActionMode mSetWallpaperActionMode;

	@Override
	public void onDrawerItemSelected(final int resId) {
		// Every branch runs inside runHandled; ids not matched here fall through to the base
		// drawer handling.
		activity.runHandled(new Runnable() {
			@Override
			public void run() {
				if (resId == R.id.action_drawer_new) {
					WidgetHelper.showNewImageDialog(TESearchFragment.this.activity, new Runnable3<Integer, Integer, Integer>() {
						@Override
						public void run(Integer newWidth, Integer newHeight, Integer newBackgroundColor) {
							Intent intent = createEditorIntent("com.zalvotec.PhotoEditor.action.NEW");
							intent.putExtra("WIDTH", newWidth);
							intent.putExtra("HEIGHT", newHeight);
							intent.putExtra("BACKGROUND_COLOR", newBackgroundColor);
							startEditorActivity(intent);
						}
					});
				} else if (resId == R.id.action_drawer_just_draw) {
					// Shows the loader straight away, since the editor starts with no dialog in
					// between; onResume hides it again.
					toggleLoader(true);
					Intent intent = createEditorIntent("com.zalvotec.PhotoEditor.action.NEW");
					intent.putExtra("TOOL", "Draw");
					startEditorActivity(intent);
				} else if (resId == R.id.action_drawer_open) {
					_openImageFromGallery();
				} else if (resId == R.id.action_drawer_browser) {
					if (mSearchView != null)
						mSearchView.setIconified(false);
					_toggleSearchView(true);
				} else if (resId == R.id.action_drawer_camera) {
					DrawerHelper.showImageCaptureActivity(TESearchFragment.this.activity,
							new StaticRequestCallback() {
								private static final long serialVersionUID = -5311014265544558183L;

								@Override
								public void onSuccess(@NonNull BaseActivity activity, @Nullable Intent data) {
									// Uses the activity that receives the result to launch, and
									// takes the editor class from TEApplication's registered
									// searcher; the camera file path becomes the data and the
									// intent is flagged as a temp file.
									TESearchActivity searchActivity = (TESearchActivity) activity;
									TESearchActivity core = TEApplication.getSearcher();
									Intent intent = new Intent(core, core.getEditorClass());
									intent.setAction("com.zalvotec.PhotoEditor.action.NEW");
									intent.setData(DrawerHelper.getCameraFilePath());
									intent.putExtra("isTempFile", true);
									searchActivity.frag.startEditorActivity(intent);
								}

								// the enclosing fragment is not serialized
								private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {}

								private void writeObject(ObjectOutputStream stream) throws IOException {}
							});
				} else if (resId == R.id.action_drawer_wallpaper) {
					// While this mode is active, the next onImageOpen sets the wallpaper instead
					// of opening the editor.
					mSetWallpaperActionMode = TESearchFragment.this.activity.startSupportActionMode(new SetWallpaperActionMode());
					mSetWallpaperActionMode.setTitle(getString(R.string.t_Select_wallpaper_image));
				} else
					TESearchFragment.super.onDrawerItemSelected(resId);
			}
		});
	}

	public @NonNull
	Intent createEditorIntent(@Nullable String action) {
		// The editor class comes from the concrete search activity; a null action leaves the
		// intent's action unset.
		Intent intent = new Intent(activity, activity.getEditorClass());
		if (action != null)
			intent.setAction(action);
		return intent;
	}

	public void startEditorActivity(Intent intent) {
		activity.startActivityForResult(intent, new StaticRequestCallback() {
			private static final long serialVersionUID = -1231018369163865314L;

			@Override
			public void onComplete(@NonNull BaseActivity activity, int resultCode, @Nullable Intent data) {
				// Resolves the search activity through TEApplication when the editor completes,
				// because the callback can outlive this fragment; it does nothing if no searcher
				// is registered or the searcher has no fragment.
				ContentBaseActivity core = TEApplication.getSearcherIfAny();
				if (core != null
						&& core.frag != null)
					((TESearchFragment) core.frag).refresh(true);
			}

			// the enclosing fragment is not serialized
			private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {}

			private void writeObject(ObjectOutputStream stream) throws IOException {}
		});
	}

	private void _openImageFromGallery() {
		// Opens the picked image in the editor with the OPEN action through the currently
		// registered searcher rather than this fragment, so the callback stays usable after being
		// serialized without its enclosing instance.
		SerializableRunnable1<Intent> callback = new SerializableRunnable1<Intent>() {
			private static final long serialVersionUID = 2207435290774953972L;

			@Override
			public void run(Intent data) {
				TESearchActivity core = TEApplication.getSearcher();
				Intent intent = new Intent(core, core.getEditorClass());
				intent.setAction("com.zalvotec.PhotoEditor.action.OPEN");
				intent.setData(data.getData());
				core.frag.startEditorActivity(intent);
			}

			// the enclosing fragment is not serialized
			private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {}

			private void writeObject(ObjectOutputStream stream) throws IOException {}
		};
		DrawerHelper.showImageGallery(callback);
	}

	@Override
	protected Bitmap _loadItemThumbNow(SearchGalleryAdapter.Item item, Size targetSize) throws IOException {
		// Thumbnails for the IEF format come from EditorHelper at the requested size; other types
		// use the base loader.
		if (SaveFormat.IEF.mimeType.equals(item.result.getMimeType())) {
			Uri imageUri = item.result.getImageUri(activity);
			return EditorHelper.getIefThumb(activity, imageUri, new Rect(0, 0, targetSize.width, targetSize.height));
		}
		return super._loadItemThumbNow (item, targetSize);
	}

	@Override
	public void onImageOpen(Uri imageUri, SearchGalleryAdapter.Item item, int defaultTabIndex) {
		// The loader is shown before every branch and hidden again in onResume.
		toggleLoader(true);

		if (mSetWallpaperActionMode != null) {
			_setWallpaper(item);
			// Finishing the mode triggers onDestroyActionMode, which nulls the field so later taps
			// open normally.
			mSetWallpaperActionMode.finish();
		} else if (!activity.isSearchAction()) { // open in Editor
			Intent intent = createEditorIntent(null);
			intent.setAction("com.zalvotec.PhotoEditor.action.NEW");
			intent.setData(imageUri);
			startEditorActivity(intent);
		} else
			super.onImageOpen(imageUri, item, defaultTabIndex);
	}

	public void toggleLoader(boolean on) {
		findViewById(R.id.open_progress).setVisibility(on ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Re-read on every resume so a changed gallery-title setting takes effect on returning to
		// this screen; the default is no titles.
		mGalleryAdapter.setShowItemTitle(activity.getSettings().getBoolean("sett_showgallerytitles", false));

		toggleLoader(false);
	}

	@Override
	public void onStart() {
		super.onStart();

		TEA.sendStateSuffixScreen("");

		// Recovery runs only for main launcher starts, not for search actions or other intents.
		if (AH.isAction(activity.getIntent(), Intent.ACTION_MAIN))
			autoRecoverEditor();
	}

	@Override
	public void onStop() {
		super.onStop();

		TEA.sendStateSuffixScreen("(stopped)");
	}

	private class SetWallpaperActionMode implements ActionMode.Callback {

		@Override
		public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
			return false;
		}

		@Override
		public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
			// Returning true lets the mode start; it adds no menu items, so it serves mainly as
			// the state checked in onImageOpen.
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode actionMode) {
			// Clearing the field ends wallpaper selection for onImageOpen, whether code or the
			// user finished the mode.
			mSetWallpaperActionMode = null;
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
		D.w("requestCode=" + requestCode);
		D.printCallers();

		// Results the billing helper handles are consumed here and never reach the base handler.
		if (InAppBillingHelper.handleActivityResult(requestCode, resultCode, returnedIntent))
			return;

		super.onActivityResult(requestCode, resultCode, returnedIntent);
	}

	@Override
	public void handleProcessError(Throwable t) {
		handleProcessError(t, null);
	}

	protected void handleProcessError(Throwable t, @Deprecated String extra) {
		TEA.sendErrorSuffixScreen(getExceptionInfo(t, extra, true));
		A.sendException(t, false);
		t.printStackTrace();
		String message = t.getMessage();
		// A missing, empty or literal "null" message falls back to the exception's simple class
		// name, so a bare NullPointerException is toasted as "Error: NullPointerException".
		if (message == null || message.length() == 0 || message.equals("null"))
			message = t.getClass().getSimpleName();

		if (activity != null)
			activity.toast("Error: " + message);
	}

	protected String getExceptionInfo(Throwable t, String extra, boolean sendEvent) {
		StringBuilder sb = new StringBuilder();
		try {
			// Prefixes the text with a fixed tag and whatever appendExceptionInfo adds; if
			// building the description throws, the partial prefix plus a short error marked "##"
			// is returned instead.
			sb.append("[").append("SearchActivity").append("] ");
			appendExceptionInfo(sb);
			return ErrorDescriptor.getExceptionInfo(t, sb.toString());
		} catch (Throwable t2) {
			ErrorDescriptor.appendShortError (sb, "##", t2);
			return sb.toString();
		}
	}


	@Override
	protected SelectionActionMode getNewSelectionActionMode() {
		return new SelectionActionMode() {
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.action_duplicate) {
					try {
						// Duplicate acts on the first selected item only; its URI and title are
						// captured now because the selection mode is finished right after the
						// prompt is shown, before the user answers.
						SearchGalleryAdapter.Item item = mGalleryAdapter.getSelectedItems().get(0);
						final Uri srcUri = item.result.getImageUri(activity);
						final String name = item.result.getTitle();
						DialogPrompt.show(activity, getString(R.string.t_Rename), name, false,
								new Function1<Boolean, String>() {
									@Override
									public Boolean run(String newName) {
										// An empty name returns false after a toast; a non-empty
										// name returns true even when the copy fails, and the
										// failure is only reported by a toast.
										if (newName.length() > 0) {
											try {
												duplicateFile(srcUri, newName);
											} catch (Throwable t) {
												t.printStackTrace();
												activity.toast("Error duplicating file: " + t);
											}
											return true;
										} else {
											activity.toast("Invalid file name");
											return false;
										}
									}
								});
					} catch (IOException e) {
						// An IOException from reading the item's URI is only printed; the mode is
						// still finished and the click counts as handled.
						e.printStackTrace();
					}
                    mSelectionActionMode.finish();
                    return true;
                }
                return super.onActionItemClicked(mode, menuItem);
            }
		};
	}

	void duplicateFile(Uri srcUri, String fileName) throws IOException {
		// The save format is inferred from the source's display name, and SaveLocationHelper
		// creates the destination from the new name and that format before the bytes are copied.
		SaveFormat currentFormat = SaveFormat.getFromFilePath(DocumentHelper.getContentResolverUriDisplayName(activity, srcUri));
		Uri dstUri = SaveLocationHelper.createNextNonExistentFile(activity, fileName, currentFormat, SaveFormat.values());
		IS.copyStream(activity, srcUri, dstUri);
	}
}
