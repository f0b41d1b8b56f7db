/*
 * Gathers static helpers that the app's activities call directly. The only shared state is
 * pendingDeleteUri, which links deleteFromMediaProvider to
 * handleOnActivityResultRecoverableSecurityException across the system's consent prompt, so the
 * activity must pass its onActivityResult on to the latter. Unit conversions round dp to whole
 * pixels with the context's density. Theme lookups always recycle their TypedArray. The toast
 * helpers move to the main thread, so they may be called from any thread.
 */
package com.solvelin.appsupport.helper;

import android.app.Activity;
import android.app.RecoverableSecurityException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.PreferenceBaseActivity;
import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.subclasses.StaticRequestCallback;
import com.zalvotec.debug.D;

import java.io.File;
import java.io.Serializable;
import java.nio.ByteOrder;
import java.util.InputMismatchException;

/**
 * Activity helper: units, display, settings, theme values, views, messages, threads, intents and
 * files.
 */
public final class AH {

	/**
	 * Keeps the helper from being instantiated.
	 */
	private AH() {
	}

	// Units

	public static int px(Context context, float dp) {
		// Rounds to the nearest pixel: 4 dp at density 2.625 is 10.5 and becomes 11.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	/** with the system density, where no context is at hand */
	public static int px(float dp) {
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}

	public static int pxFromDp(Context context, float dp) {
		return px(context, dp);
	}

	public static float dpFromPx(Context context, int px) {
		// No rounding: 11 px at density 2.625 gives about 4.19 dp.
		return px / context.getResources().getDisplayMetrics().density;
	}

	public static float pxToSp(Context context, float px) {
		// scaledDensity includes the user's font scale, so the same px gives fewer sp when text is
		// enlarged.
		return px / context.getResources().getDisplayMetrics().scaledDensity;
	}

	// Display

	public static DisplayMetrics getDefaultDisplayMetrics(Context context) {
		// Filled from the WindowManager's default display, not from the context's resources.
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
		return dm;
	}

	/** the display size in px */
	public static Size getDeviceSize(Context context) {
		DisplayMetrics dm = getDefaultDisplayMetrics(context);
		return new Size(dm.widthPixels, dm.heightPixels);
	}

	/** the display size in dp */
	public static Size getDeviceDPSize(Context context) {
		DisplayMetrics dm = getDefaultDisplayMetrics(context);
		// Each side is divided and rounded on its own: 1080 px at density 2.625 gives 411 dp.
		return new Size(Math.round(dm.widthPixels / dm.density), Math.round(dm.heightPixels / dm.density));
	}

	// Settings

	public static SharedPreferences getSettings(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static void saveSetting(Context context, String key, boolean value) {
		setSetting(context, key, value);
	}

	public static void setSetting(Context context, String key, boolean value) {
		// apply() updates the in-memory values at once and writes to storage in the background,
		// without reporting errors.
		getSettings(context).edit().putBoolean(key, value).apply();
	}

	public static void setSetting(Context context, String key, int value) {
		getSettings(context).edit().putInt(key, value).apply();
	}

	/** true only the first time it is called for the key */
	public static boolean setOneTimeSetting(Context context, String key) {
		SharedPreferences settings = getSettings(context);
		// A missing key reads as false, so the first call writes true and returns true. Because
		// apply() updates the in-memory values at once, an immediate second call already returns
		// false.
		if (settings.getBoolean(key, false))
			return false;
		settings.edit().putBoolean(key, true).apply();
		return true;
	}

	// Theme values

	public static int getCurrentThemeAttrColor(Context context, int attr) {
		// Resolved against the context's theme. A missing or non-colour attribute gives 0, which
		// DH.tintDrawable treats as no tint.
		TypedArray a = context.obtainStyledAttributes(new int[]{attr});
		try {
			return a.getColor(0, 0);
		} finally {
			// Recycled in finally, so the TypedArray is released even if reading it throws.
			a.recycle();
		}
	}

	public static int getColorFromThemeAttr(Context context, int attr) {
		return getCurrentThemeAttrColor(context, attr);
	}

	/** the resource id the current theme gives the attribute */
	public static int getCurrentThemeAttrRid(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs true, references are followed to the final value. 0 when the theme
		// lacks the attribute.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** the resource id of the attribute in the style; further attributes are looked up in the style found */
	public static int getThemeResId(Context context, int themeRes, int... attrs) {
		// Each pass reads the next attribute in the style the previous pass found. With attrs {A,
		// B}, A is read in themeRes and B in the style A names. With no attrs, themeRes itself is
		// returned.
		int res = themeRes;
		for (int attr : attrs) {
			TypedArray a = context.obtainStyledAttributes(res, new int[]{attr});
			// A missing attribute gives 0, and the next pass then uses 0 as its style.
			res = a.getResourceId(0, 0);
			a.recycle();
		}
		return res;
	}

	/** the dimension (px) of the last attribute, in the style reached through the others */
	public static float getThemeDimension(Context context, int themeRes, int... attrs) {
		// Needs at least one attribute. With attrs {A, B}, _getStyle finds the style A names in
		// themeRes, and B is read there as a dimension, giving 0 if it is absent.
		TypedArray a = context.obtainStyledAttributes(_getStyle(context, themeRes, attrs), new int[]{attrs[attrs.length - 1]});
		try {
			return a.getDimension(0, 0);
		} finally {
			a.recycle();
		}
	}

	public static int getThemeColor(Context context, int themeRes, int attr) {
		// Reads from the given style resource rather than from the context's current theme. 0 when
		// absent.
		TypedArray a = context.obtainStyledAttributes(themeRes, new int[]{attr});
		try {
			return a.getColor(0, 0);
		} finally {
			a.recycle();
		}
	}

	public static float getThemeFloat(Context context, int styleRes, int attr) {
		TypedArray a = context.obtainStyledAttributes(styleRes, new int[]{attr});
		try {
			return a.getFloat(0, 0);
		} finally {
			a.recycle();
		}
	}

	public static String getThemeText(Context context, int themeRes, int attr) {
		TypedArray a = context.obtainStyledAttributes(themeRes, new int[]{attr});
		try {
			// Null when the style lacks the attribute.
			return a.getString(0);
		} finally {
			a.recycle();
		}
	}

	private static int _getStyle(Context context, int themeRes, int[] attrs) {
		// Drops the last attribute so the chain stops at the style that holds it. An empty attrs
		// gives a negative array size and throws.
		int[] styleAttrs = new int[attrs.length - 1];
		System.arraycopy(attrs, 0, styleAttrs, 0, styleAttrs.length);
		return getThemeResId(context, themeRes, styleAttrs);
	}

	// Views

	/** repeats tiled bitmap backgrounds of the view and its children again (lost on some versions) */
	public static void fixTiledBackground(View view) {
		Drawable bg = view.getBackground();
		if (bg instanceof BitmapDrawable) {
			BitmapDrawable bd = (BitmapDrawable) bg;
			// Only bitmap backgrounds with a tile mode on at least one axis are changed.
			if (bd.getTileModeX() != null || bd.getTileModeY() != null) {
				// mutate() comes first, so the new tile mode does not spread to other views that
				// share the same drawable state.
				bd.mutate();
				bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			}
		}
		// Walks the whole view tree depth-first.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				fixTiledBackground(((ViewGroup) view).getChildAt(i));
	}

	public static void setHeightInPx(View view, int height) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		// Without layout params, a plain ViewGroup.LayoutParams with MATCH_PARENT width is
		// created. Otherwise the view's own params keep their type and width.
		if (lp == null)
			lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
		lp.height = height;
		// Also needed when lp is the existing object, because setLayoutParams makes the view lay
		// out again.
		view.setLayoutParams(lp);
	}

	/** height in dp; MATCH_PARENT and WRAP_CONTENT pass as they are */
	public static void setHeight(View view, int height) {
		setHeightInPx(view, height < 0 ? height : px(view.getContext(), height));
	}

	/** width and height in dp (negative values pass as they are), in a LinearLayout with the weight */
	public static void setWH(View view, int width, int height, int weight) {
		// Always creates new LinearLayout.LayoutParams and replaces any existing ones. For
		// example, 100 dp at density 2 becomes 200 px, while -1 stays MATCH_PARENT.
		view.setLayoutParams(new LinearLayout.LayoutParams(width < 0 ? width : px(view.getContext(), width),
				height < 0 ? height : px(view.getContext(), height), weight));
	}

	public static void setWHinPx(View view, int width, int height) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		// Like setHeightInPx, but both sides are set in pixels with no dp conversion.
		if (lp == null)
			lp = new ViewGroup.LayoutParams(width, height);
		lp.width = width;
		lp.height = height;
		view.setLayoutParams(lp);
	}

	/** moves the view into the parent (at the front when asked) */
	public static void addViewToParent(View view, ViewGroup parent, boolean atFront, ViewGroup.LayoutParams lp) {
		// A view can have only one parent and addView throws otherwise, so the view is removed
		// first. This also lets the method move a view within the same parent.
		if (view.getParent() instanceof ViewGroup)
			((ViewGroup) view.getParent()).removeView(view);
		parent.addView(view, atFront ? 0 : parent.getChildCount(), lp);
	}

	public static void hideKeyboard(Activity activity, View view) {
		// A null view does nothing. The keyboard is hidden through the view's window token.
		if (view != null)
			((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void showKeyboard(Activity activity, View view) {
		// Focus comes first so that the input method attaches to this view. SHOW_IMPLICIT is only
		// a request to the system.
		view.requestFocus();
		((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void requestFocusWithoutKeyboard(Activity activity, View view) {
		// Focusing may bring up the keyboard, so it is hidden afterwards.
		view.requestFocus();
		hideKeyboard(activity, view);
	}

	/**
	 * @throws NumberFormatException for text that is no number
	 * @throws InputMismatchException for a number outside [min, max]
	 */
	public static int parseEditInt(EditText edit, int min, int max) {
		// The text is trimmed, so " 12 " parses as 12. With [1, 10] it then throws
		// InputMismatchException "12 not in [1, 10]". Empty text throws NumberFormatException.
		int value = Integer.parseInt(edit.getText().toString().trim());
		if (value < min || value > max)
			throw new InputMismatchException(value + " not in [" + min + ", " + max + "]");
		return value;
	}

	// Messages

	/** a long toast, from any thread */
	public static void msg(final Context context, final String message) {
		runOnUI(new Runnable() {
			public void run() {
				// Uses the application context, so the toast does not depend on the given context
				// staying alive.
				Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
		});
	}

	/** a short toast, from any thread */
	public static void toast(final Context context, final String message) {
		runOnUI(new Runnable() {
			public void run() {
				Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static String string(Context context, int resId, Object... args) {
		// args are the format arguments of the resource string.
		return context.getString(resId, args);
	}

	// Threads

	public static boolean isUiThread() {
		// myLooper() is null on a thread without a looper, and that case counts as not the UI
		// thread.
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/** runs at once on the UI thread, else posts to it */
	public static void runOnUI(Runnable runnable) {
		// On the UI thread the runnable runs before this method returns. From another thread it is
		// only queued, so the caller cannot rely on it having run.
		if (isUiThread())
			runnable.run();
		else
			new Handler(Looper.getMainLooper()).post(runnable);
	}

	public static void runOnUI(Activity activity, Runnable runnable) {
		// Activity.runOnUiThread also runs at once on the UI thread and posts otherwise.
		activity.runOnUiThread(runnable);
	}

	public static void runOnUiThread(Runnable runnable) {
		runOnUI(runnable);
	}

	public static void runOnUiThread(Activity activity, Runnable runnable) {
		activity.runOnUiThread(runnable);
	}

	// Activities and intents

	public static void restartActivity(Activity activity) {
		// recreate() builds a new instance of the activity through the normal destroy and create
		// calls.
		activity.recreate();
	}

	public static void minimizeToDesktop(Activity activity) {
		// Starts the home screen, which leaves this app's task in the background.
		activity.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/** started from the launcher (or with no action) */
	public static boolean appStartedStandard(Activity activity) {
		Intent intent = activity.getIntent();
		// A null intent, a null action or ACTION_MAIN all count as a standard start.
		return intent == null || intent.getAction() == null || isAction(intent, Intent.ACTION_MAIN);
	}

	public static boolean isAction(Intent intent, String action) {
		// action must not be null. A null intent gives false.
		return intent != null && action.equals(intent.getAction());
	}

	public static boolean isKnownDestroyed(Activity activity) {
		return activity.isDestroyed();
	}

	// Files and URIs

	/** the file path of the uri, or null */
	public static String getPath(Context context, Uri uri) {
		if (uri == null)
			return null;
		// A missing scheme is treated like file:, so a bare path parsed as a Uri returns that
		// path. Any other scheme goes to DocumentHelper.getDocumentPath.
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null)
			return uri.getPath();
		return DocumentHelper.getDocumentPath(context, uri);
	}

	/** a content uri of the file that other apps may be given (through the app's FileProvider) */
	public static Uri getIntentFileUri(Context context, File file) {
		// The authority is the package name plus ".fileprovider" and must match the app's declared
		// provider. FileProvider throws IllegalArgumentException for files outside its configured
		// paths.
		return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
	}

	/** the path of the file the intent carries (data or stream), or null */
	public static String getIntentFilePath(Intent intent) {
		if (intent == null)
			return null;
		Uri uri = intent.getData();
		// The data uri is used first. EXTRA_STREAM is used only when there is no data uri, and
		// only if it holds a Uri.
		if (uri == null && intent.getExtras() != null && intent.getExtras().get(Intent.EXTRA_STREAM) instanceof Uri)
			uri = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);
		// Returns the uri's path part, whatever the scheme.
		return uri != null ? uri.getPath() : null;
	}

	public static boolean hasPermissions(Context context, String[] permissions) {
		// Stops at the first permission not granted. An empty array gives true.
		for (String permission : permissions)
			if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
				return false;
		return true;
	}

	/**
	 * Ties the consent result back to handleOnActivityResultRecoverableSecurityException.
	 */
	private static final int REQUEST_DELETE_MEDIA = 0x7a01;
	/**
	 * The one uri waiting for consent. A second pending deletion replaces the first.
	 */
	private static Uri pendingDeleteUri;

	/** deletes the media item; where the user must allow it first, the deletion ends in handleOnActivityResultRecoverableSecurityException() */
	public static void deleteFromMediaProvider(Activity activity, Uri uri, Runnable onDeleted) {
		try {
			activity.getContentResolver().delete(uri, null, null);
			// Runs only when delete returns without throwing.
			onDeleted.run();
		} catch (SecurityException e) {
			// Only a RecoverableSecurityException on API 29 or later can be settled by asking the
			// user. Any other SecurityException goes to the caller.
			if (Build.VERSION.SDK_INT < 29 || !(e instanceof RecoverableSecurityException))
				throw e;
			// Stored before the prompt starts, because the answer arrives later in
			// onActivityResult.
			pendingDeleteUri = uri;
			IntentSender sender = ((RecoverableSecurityException) e).getUserAction().getActionIntent().getIntentSender();
			try {
				// The answer comes back to the activity's onActivityResult with
				// REQUEST_DELETE_MEDIA, and the activity must pass it on.
				activity.startIntentSenderForResult(sender, REQUEST_DELETE_MEDIA, null, 0, 0, 0);
			} catch (IntentSender.SendIntentException e2) {
				throw new RuntimeException(e2);
			}
		}
	}

	/** finishes a deletion the user has allowed; true when the result was that one */
	public static boolean handleOnActivityResultRecoverableSecurityException(Activity activity, int requestCode, int resultCode, Runnable onDeleted) {
		// Other request codes return false, so the caller handles them itself.
		if (requestCode != REQUEST_DELETE_MEDIA)
			return false;
		Uri uri = pendingDeleteUri;
		// Cleared first, so a repeated result cannot repeat the deletion.
		pendingDeleteUri = null;
		// If the user allowed it, the delete is tried again and runs onDeleted once it succeeds.
		// On refusal nothing runs, but the result still counts as handled.
		if (resultCode == Activity.RESULT_OK && uri != null)
			deleteFromMediaProvider(activity, uri, onDeleted);
		return true;
	}

	public interface OnBrowseWritableFolderFinishedListener extends Serializable {
		void onBrowseWritableFolderFinished(BaseActivity activity, String value);
	}

	/**
	 * Lets the user pick a folder (a document tree) to write to; the listener gets its uri. With
	 * persist, the write permission is kept across restarts.
	 */
	public static void browseWritableFolder(PreferenceBaseActivity activity, String startFolder, final boolean persist, final OnBrowseWritableFolderFinishedListener listener) {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		// The start folder is passed only on API 26 or later and only when it is a content uri.
		// Otherwise the picker opens where it chooses.
		if (startFolder != null && Build.VERSION.SDK_INT >= 26 && startFolder.startsWith("content:"))
			intent.putExtra("android.provider.extra.INITIAL_URI", Uri.parse(startFolder));
		// The callback works with the activity it is handed, not with the activity captured here.
		activity.startActivityForResult(intent, new StaticRequestCallback<BaseActivity<?, ?, ?>>() {
			private static final long serialVersionUID = 1L;

			@Override
			public void onSuccess(BaseActivity<?, ?, ?> a, Intent data) {
				Uri uri = data != null ? data.getData() : null;
				// A cancelled pick, or a result with no uri, ends here and the listener is not
				// called.
				if (uri == null)
					return;
				// Asks for read and write together, so both are kept with the grant.
				if (persist)
					a.getContentResolver().takePersistableUriPermission(uri,
							Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				// The listener receives the tree uri as text, not a file path.
				listener.onBrowseWritableFolderFinished(a, uri.toString());
			}
		});
	}

	// Info

	public static String getFreeMemoryInfo() {
		Runtime rt = Runtime.getRuntime();
		long mb = 1024 * 1024;
		// Free heap plus what the heap may still grow by. With max 256 MB, total 100 MB and free
		// 20 MB, this gives "176/256MB". Integer division drops fractions.
		return (rt.maxMemory() - rt.totalMemory() + rt.freeMemory()) / mb + "/" + rt.maxMemory() / mb + "MB";
	}

	public static String getFreeSpaceInfo(String path) {
		try {
			// StatFs throws for a bad path. Any Throwable becomes text starting with "#error:"
			// instead of being passed on.
			StatFs stat = new StatFs(path);
			long mb = 1024 * 1024;
			return stat.getAvailableBytes() / mb + "/" + stat.getTotalBytes() / mb + "MB";
		} catch (Throwable e) {
			return "#error:" + e.getMessage();
		}
	}

	public static String getByteOrderName() {
		// Gives "LITTLE_ENDIAN" or "BIG_ENDIAN".
		return ByteOrder.nativeOrder().toString();
	}

	/** the innermost cause */
	public static Throwable getRootError(Throwable e) {
		// Stops at a cause that points to itself. Null gives null, and an error with no cause is
		// its own root.
		while (e != null && e.getCause() != null && e.getCause() != e)
			e = e.getCause();
		return e;
	}

	/** debug log of a named value */
	public static void deb(String name, Object value) {
		D.w(name + "=" + value);
	}
}
