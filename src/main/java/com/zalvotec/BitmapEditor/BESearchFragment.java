/*
 * Connects the image search gallery to the editor activity: drawer items, the browse button and
 * gallery picks each build an Intent for getEditorClass() and start it with request code 9, and
 * results from other activities come back through onActivityResult. When an editor started with
 * code 9 returns, the gallery is refreshed; any other result that is not cancelled is passed on to
 * the editor in a PASS_ACTIVITY_RESULT intent. The mSetWallpaperActionMode field is shared between
 * the drawer handler, onImageOpen and the action mode callback: while it is non-null, the next
 * picked image goes to _setWallpaper instead of the editor. toggleLoader shows the progress view
 * before each launch.
 */
package com.zalvotec.BitmapEditor;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import androidx.appcompat.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.RatingBar;

import com.solvelin.appsupport.dialogs.DialogInfo;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.payment.InAppBillingHelper;
import com.solvelin.appsupport.runnables.Runnable3;
import com.zalvotec.BitmapEditor.utils.BEA;
import com.zalvotec.BitmapEditor.utils.ErrorDescriptor;
import com.zalvotec.ImageSearchActivity.BasicSearchFragment;
import com.zalvotec.ImageSearchActivity.widgets.SearchGalleryAdapter;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BESearchFragment extends BasicSearchFragment<BEApplication, BESearchActivity<BESearchFragment>> {
    /**
     * Non-null only between the wallpaper drawer action and onDestroyActionMode, which sets it
     * back to null; onImageOpen reads it to choose between wallpaper and editor.
     */
    protected ActionMode mSetWallpaperActionMode;
    /**
     * An instance field, so clearVM runs once for each fragment instance, not once per process; a
     * recreated fragment clears the directory again.
     */
    boolean firstInit = true;
    boolean exiting = false;

    public BESearchFragment() {
        D.w();
    }

    /**
     * Every intent built in this fragment targets the class returned here, so overriding it in a
     * subclass changes the target of all launches at once.
     */
    protected Class<?> getEditorClass() {
        D.w();
        return BEActivity.class;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate runs on the main thread, so this renames the UI thread and that name shows in
        // logs and stack traces from then on.
        Thread.currentThread().setName("SearchActivityThread");
    }

    @Override
    protected void updateAd() {
        if (AH.appStartedStandard(activity))
            super.updateAd();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // findViewById searches fragRootLayout, which is returned below after the super call, so
        // the lookup of fab_browse depends on the super call coming first.
        super.onCreateView(inflater, container, savedInstanceState);

        View fabBrowse = findViewById(R.id.fab_browse);
        // In search-action mode the browse button is hidden. Otherwise it opens an external app
        // chooser, and when no app can handle it, ActivityNotFoundException becomes an info dialog
        // instead of a crash.
        if (activity.isSearchAction())
            fabBrowse.setVisibility(View.GONE);
        else
            fabBrowse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // open other app in chooser
                    try {
                        BEFragment.showImageOpenActivityChooser(activity);
                    } catch (ActivityNotFoundException e) {
                        dialog("No apps found to open image, please install some image apps first.", "No open apps found");
                    }
                }
            });

        return fragRootLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        D.w();

        super.onActivityCreated(savedInstanceState);
        _initLayout();

        // clear storage_vm dir on start
        if (firstInit) {
            // Deletes leftover .db files from the VM directory but keeps the camera file. It does
            // nothing if initStorageDirectory has not yet set STORAGE_VM_PATH.
            BESettings.clearVM();
            firstInit = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Uses the same "state" key as onStop, passing an empty suffix where onStop passes "
        // (stopped)".
        A.updateScreenSuffix("state", "");
    }

    @Override
    public void onResume() {
        super.onResume();

        // update rating stars
        RatingBar drawerStars = (RatingBar) findViewById(R.id.rating_stars);
        // The rating bar may be missing from the layout, so it is checked for null; a rating that
        // was never stored shows 0 stars.
        if (drawerStars != null)
            drawerStars.setRating(AH.getSettings(activity).getInt("store_user_rating", 0));

        // update item titles
        mGalleryAdapter.setShowItemTitle(activity.getSettings().getBoolean("sett_showgallerytitles", false));
    }

    @Override
    public void onStop() {
        super.onStop();

        A.updateScreenSuffix("state", " (stopped)");
    }

    @Override
    public void onDrawerItemSelected(int itemId) {
        // Each branch that opens the editor shows the loader first and then goes through
        // startEditorActivity. Ids that match no branch fall through to the superclass.
        if (itemId == R.id.action_drawer_browser) {
            mSearchView.setIconified(false);
            // Goes through the overridden _toggleSearchView, which closes the drawers when the
            // search view changes from closed to open.
            _toggleSearchView(true);
        } else if (itemId == R.id.action_drawer_open) {
            // open other app in chooser
            try {
                BEFragment.showImageOpenActivityChooser(activity);
            } catch (ActivityNotFoundException e) {
                dialog("No apps found to open image, please install some image apps first.", "No open apps found");
            }
        } else if (itemId == R.id.action_drawer_just_draw) {
            toggleLoader(true);
            Intent intent = new Intent(activity, getEditorClass());
            intent.setAction("com.zalvotec.PhotoEditor.action.NEW");
            intent.putExtra("START_ACTION_CUSTOM", "just_draw");
            startEditorActivity(intent);
        } else if (itemId == R.id.action_drawer_new) {
            // The dialog callback supplies width, height and background color, which travel as the
            // WIDTH, HEIGHT and BACKGROUND_COLOR extras of a NEW action.
            BEFragment.showNewImageDialog(activity, new Runnable3<Integer, Integer, Integer>() {
                @Override
                public void run(final Integer width, final Integer height, final Integer backgroundColor) {
                    toggleLoader(true);
                    Intent intent = new Intent(activity, getEditorClass());
                    intent.setAction("com.zalvotec.PhotoEditor.action.NEW");
                    intent.putExtra("WIDTH", width);
                    intent.putExtra("HEIGHT", height);
                    intent.putExtra("BACKGROUND_COLOR", backgroundColor);
                    startEditorActivity(intent);
                }
            });
        } else if (itemId == R.id.action_drawer_camera) {
            try {
                // A missing camera app gives a toast; any other Throwable goes to the activity's
                // error handler, so none of them leaves this method.
                BEFragment.showImageCaptureActivity(activity, true);
            } catch (ActivityNotFoundException e) {
                activity.toast(R.string.no_camera_app);
            } catch (Throwable e) {
                activity.handleProcessError(e);
            }
        } else if (itemId == R.id.action_drawer_stickers) {
            toggleLoader(true);
            Intent intent = new Intent(activity, getEditorClass());
            intent.setAction("com.zalvotec.PhotoEditor.action.NEW");
            intent.putExtra("TOOL", "Stickers");
            startEditorActivity(intent);
        } else if (itemId == R.id.action_drawer_stickers_collections) {
            toggleLoader(true);
            Intent intent = new Intent(activity, getEditorClass());
            intent.setAction("com.zalvotec.PhotoEditor.action.NEW");
            intent.putExtra("START_ACTION_CUSTOM", "stickers_collections");
            startEditorActivity(intent);
        } else if (itemId == R.id.action_drawer_frames) {
            toggleLoader(true);
            Intent intent = new Intent(activity, getEditorClass());
            intent.setAction("com.zalvotec.PhotoEditor.action.NEW");
            intent.putExtra("TOOL", "Frames");
            startEditorActivity(intent);
        } else if (itemId == R.id.action_drawer_wallpaper) {
            // Keeping the returned mode routes the next gallery pick to _setWallpaper in
            // onImageOpen.
            mSetWallpaperActionMode = activity.startSupportActionMode(new SetWallpaperActionMode());
            mSetWallpaperActionMode.setTitle(activity.getString(R.string.Select_wallpaper_image));
        } else
            super.onDrawerItemSelected(itemId);
    }

    protected void startEditorActivity(final Intent intent) {
        D.w();
        // All editor launches share request code 9; _processActivityResult treats 9 as a return
        // from the editor and refreshes the gallery.
        startActivityForResult(intent, 9);
    }

    public void dialog(String message, String title) {
        DialogInfo.show(activity, message, title, getString(R.string.Ok));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        D.w("requestCode=" + requestCode);
        D.printCallers();
        // The billing helper handles the result first; if it consumes it, neither the superclass
        // nor _processActivityResult sees it.
        if (!InAppBillingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
            _processActivityResult(requestCode, resultCode, data);
        }
    }

    protected void _processActivityResult(int requestCode, int resultCode, Intent intent) {
        D.w("requestCode=" + requestCode);
        // A resultCode of 0 is RESULT_CANCELED. Example: code 9 turns the loader on and refreshes;
        // a camera result with RESULT_OK (-1) turns it on and is forwarded; a cancelled non-editor
        // request hides the loader and does nothing else.
        toggleLoader(requestCode == 9 || resultCode != 0);
        if (requestCode == 9)
            refresh(true);
        else if (resultCode != 0) {
            // pass back to editor activity
            Intent passIntent = new Intent(activity, getEditorClass());
            // The original request and result codes and the data intent go along as extras. The
            // editor is relaunched with code 9, so its own return later refreshes the gallery.
            passIntent.setAction("com.zalvotec.PhotoEditor.action.PASS_ACTIVITY_RESULT");
            passIntent.putExtra("requestCode", requestCode);
            passIntent.putExtra("resultCode", resultCode);
            passIntent.putExtra("intent", intent);
            startEditorActivity(passIntent);
        }
    }

    public void toggleLoader(boolean on) {
        findViewById(R.id.open_progress).setVisibility(on ? View.VISIBLE : View.GONE);
    }

    public void restartActivity() {
        exiting = true;
        AH.restartActivity(activity);
    }

    @Override
    public void onImageOpen(Uri imageUri, final SearchGalleryAdapter.Item item, int pos) {
        D.w("imageUri=" + imageUri);
        toggleLoader(true);

        // Wallpaper mode takes priority over search-action mode. finish() triggers
        // onDestroyActionMode, which sets the field to null, so each wallpaper selection applies
        // only one image.
        if (mSetWallpaperActionMode != null) {
            _setWallpaper(item);
            mSetWallpaperActionMode.finish();
        } else if (activity.isSearchAction())
            super.onImageOpen(imageUri, item, pos);
        else {
            D.w("starting activity=" + getEditorClass());
            Intent intent = new Intent(activity, getEditorClass());
            intent.setData(imageUri);
            startEditorActivity(intent);
        }
    }

    void _initLayout() {
        // Passes a null title in search-action mode and the app title otherwise.
        _initActionBarTitle(activity.isSearchAction() ? null : activity.getString(R.string.app_title));
    }

    void _initActionBarTitle(String title) {
    }

    @Override
    protected View findViewById(int id) {
        // Searches only the fragment's root view, not the whole activity, so ids outside the
        // fragment layout are not found.
        return fragRootLayout.findViewById(id);
    }

    @Override
    protected void _initSearchView() {
        super._initSearchView();

        // Reads one theme attribute, and -2 is the marker for "not set". The TypedArray is
        // recycled right after the read because it is a pooled resource.
        TypedArray a = activity.obtainStyledAttributes(new int[]{R.attr.searchTextColor});
        final int themeTextColor = a.getColor(0, -2);
        a.recycle();

        AutoCompleteTextView searchTextView = _getSearchViewTextView(mSearchView);
        if (searchTextView != null) {
            // The text color is replaced only when the theme defines searchTextColor. The shadow
            // is always added: an opaque black glow of radius 4 with no offset.
            if (themeTextColor != -2)
                searchTextView.setTextColor(themeTextColor);
            searchTextView.setShadowLayer(4, 0, 0, 0xff000000);
        }
    }

    @Override
    protected void _toggleSearchView(boolean open) {
        // This runs before the super call, so state.searchViewOpen still holds the old value.
        // Drawers close only when the view goes from closed to open and the fragment is attached.
        if (!state.searchViewOpen && open && getActivity() != null) {
            // close editor drawer
            closeDrawers();
        }

        super._toggleSearchView(open);
    }

    public void closeDrawers() {
        // The drawer fragment is cast to BEDrawerFragment, so a drawer of another type would throw
        // ClassCastException.
        if (activity.fragDrawer != null) {
            ((BEDrawerFragment) activity.fragDrawer).closeDrawer();
        }
    }

    @Override
    protected void _startSearch(final String query, final boolean fromUser) {
        // Only searches the user starts close the drawer and send the behavior event below. The
        // event is sent after the search starts, and it is skipped when there is no provider.
        if (fromUser && getActivity() != null) {
            // close editor drawer on user search
            closeDrawers();
        }

        super._startSearch(query, fromUser);

        // sent behavior event for user search
        if (mSearchProvider != null && fromUser)
            BEA.sendBehaviorEvent("image user search source", mSearchProvider.getName());
    }

    @Override
    public void handleProcessError(Throwable exception) {
        handleProcessError(exception, null);
    }

    protected void handleProcessError(Throwable exception, String extraInfo) {
        String exceptionDescription = getExceptionInfo(exception, extraInfo, true);
        // send crash to developer
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ENGLISH).format(new Date());
        A.updateScreenSuffix("error", exceptionDescription + " @" + time);
        A.sendException(exceptionDescription, false);
        // print exception for finding handled error
        exception.printStackTrace();
        String errMsg = exception.getMessage();
        // If there is no useful message, the class name is used instead; for example, a
        // NullPointerException without a message gives the toast "Error: NullPointerException".
        if (errMsg == null || errMsg.length() == 0 || errMsg.equals("null"))
            errMsg = exception.getClass().getSimpleName();
        // activity may be null once the fragment is detached; the toast is then skipped, but
        // reporting above has already run.
        if (activity != null)
            activity.toast("Error: " + errMsg);
    }

    protected String getExceptionInfo(Throwable exception, String extraInfo, boolean details) {
        StringBuilder sb = new StringBuilder();
        try {
            // The "[SearchActivity]" tag and the context added by appendExceptionInfo form the
            // prefix. If building the description throws, the partial text plus a short note of
            // that second error after "##" is returned instead.
            sb.append("[SearchActivity] ");
            appendExceptionInfo(sb);

            return ErrorDescriptor.getExceptionInfo(exception, sb.toString());
        } catch (Throwable e) {
            ErrorDescriptor.appendShortError(sb, "##", e);
            return sb.toString();
        }
    }

    /**
     * Has no menu items. Its only effect is to clear mSetWallpaperActionMode when the mode ends,
     * whether through finish() or when the user dismisses it.
     */
    class SetWallpaperActionMode implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The action mode is created only if this returns true.
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mSetWallpaperActionMode = null;
        }

    }

}
