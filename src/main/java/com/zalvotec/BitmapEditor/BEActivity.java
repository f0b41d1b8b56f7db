/*
 * Connects the editor activity to its fragment in frag, which may be null or not yet initialised,
 * so each forwarding method checks both. Activity results reach the fragment at once or wait in
 * postponedActivityResultData. Key events go to the fragment before the base class. Platform trim
 * levels are mapped to the four BEDocument levels through MemoryTrimmer, which the activity joins
 * in onCreate. TabTitles and TabTitle write document titles to the action bar.
 */
package com.zalvotec.BitmapEditor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.ActionBar;

import com.solvelin.appsupport.activity.TabbedContentBaseActivity;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.DH;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.utils.MemoryTrimmer;

/**
 * The editor activity: hosts the editor fragment (tag "frag") and the drawer, sets up the storage
 * paths with the settings, and passes results, keys, new intents and memory trims to the fragment.
 */
public abstract class BEActivity<F extends BEFragment, DF extends BEDrawerFragment<?>, S extends BEState>
		extends TabbedContentBaseActivity<BEApplication, F, DF, S> implements MemoryTrimmer.MemoryTrimmable {

	/** the camera's and the downloads' temporary file in BESettings.STORAGE_VM_PATH */
	public static final String STORAGE_VM_CAMERA_FILENAME = "camera.jpg";

	/**
	 * The theme's colorPrimary, resolved in onCreate; 0 until then.
	 */
	public int colorPrimary;
	/** the documents' titles */
	public final TabTitles tabLayout = new TabTitles();

	/** the drawable of that name as it is: names that are not tintable icons are pictures */
	public static Drawable loadDrawableFallback(Context ctx, String drawableName, int tintAttrResId) {
		// getIdentifier returns 0 when no drawable has that name, which gives null.
		int id = ctx.getResources().getIdentifier(drawableName, "drawable", ctx.getPackageName());
		return id != 0 ? DH.getDrawable(ctx.getResources(), id) : null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		colorPrimary = AH.getCurrentThemeAttrColor(this, R.attr.colorPrimary);
		// Registering lets MemoryTrimmer.trim call back trimMemory below.
		MemoryTrimmer.addTrimmable(this);
	}

	@Override
	public void loadSettings() {
		super.loadSettings();
		SharedPreferences settings = getSettings();
		// Null defaults are passed on when the settings lack those keys.
		BESettings.initStorageDirectory(this, settings.getString("sett_save_path", null), settings.getString("wmpath", null));
	}

	@Override
	protected Drawable _loadDrawableFallback(String drawableName, int tintAttrResId) {
		return loadDrawableFallback(this, drawableName, tintAttrResId);
	}

	public Drawable getDrawableTintedMenuAction(int resId) {
		return DH.getDrawableTintedMenuAction(this, resId);
	}

	/** remembers the file last opened or saved in the editor */
	public void registerLastOpened(String filePath) {
		getSettings().edit().putString("last_opened", filePath).apply();
	}

	/** answers true once a restart loses no unsaved work, or the user accepts to lose it */
	public void requestRestartActivityPermission(final Runnable1<Boolean> onAnswer) {
		// Without a fragment there is no work to lose, so the answer is true at once.
		if (frag == null)
			onAnswer.run(true);
		else
			frag.safelyThemeRestartApp(new Runnable() {
				public void run() {
					onAnswer.run(true);
				}
			});
	}

	@Override
	public void canRestartActivity(Runnable1<Boolean> onConfirmListener) {
		requestRestartActivityPermission(onConfirmListener);
	}

	/** the store's list of the vendor's apps */
	public void openMoreApps() {
		com.zalvotec.BitmapEditor.F.launchUrl(this, "market://search?q=pub:" + Uri.encode(getString(R.string.developer_title)));
	}

	@Override
	public boolean processActivityResult(int requestCode, int resultCode, Intent data) {
		boolean handled = super.processActivityResult(requestCode, resultCode, data);
		// Settings (1000) are loaded by the base; the fragment then applies its own part.
		if (frag != null && (!handled || requestCode == 1000)) {
			if (frag.initialised)
				frag._processActivityResult(requestCode, resultCode, data);
			else
				frag.postponedActivityResultData = new ActivityResultData(requestCode, resultCode, data);
			// Counted as handled whether it was processed now or postponed.
			handled = true;
		}
		return handled;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stored so later getIntent calls return this intent and not the launching one.
		setIntent(intent);
		if (frag != null)
			frag.onNewIntent(intent);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Short-circuits: the base class sees the event only when the fragment is absent,
		// uninitialised or declines it.
		return frag != null && frag.initialised && frag.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		MemoryTrimmer.trim(level);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// A low-memory callback is treated as the most severe trim level.
		MemoryTrimmer.trim(TRIM_MEMORY_COMPLETE);
	}

	@Override
	public boolean trimMemory(int level) {
		// Returns false, trimming nothing, while there is no fragment or the activity is
		// finishing.
		if (frag == null || isFinishing())
			return false;
		// Checked from the most severe level down, so a level that fits several gets the highest;
		// anything below medium becomes Low.
		frag.trimMemory(MemoryTrimmer.isLevelCritical(level) ? BEDocument.MemoryTrimLevel.Critical
				: MemoryTrimmer.isLevelHigh(level) ? BEDocument.MemoryTrimLevel.High
				: MemoryTrimmer.isLevelMedium(level) ? BEDocument.MemoryTrimLevel.Medium : BEDocument.MemoryTrimLevel.Low);
		return true;
	}

	/**
	 * The titles of the documents: the action bar's tabs while it shows them (two documents or
	 * more), else its title.
	 */
	public class TabTitles {
		public TabTitle getTabAt(int index) {
			// A new handle per call, holding only the index; the bar and the tab are looked up
			// when setText runs.
			return new TabTitle(index);
		}
	}

	public class TabTitle {
		private final int index;

		TabTitle(int index) {
			this.index = index;
		}

		public void setText(CharSequence text) {
			ActionBar bar = getSupportActionBar();
			// With no action bar there is nothing to set.
			if (bar == null)
				return;
			// In tabs mode the text goes to the tab if it exists; otherwise only a single document
			// sets the bar title, and other calls are ignored.
			if (bar.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS && index < bar.getTabCount())
				bar.getTabAt(index).setText(text);
			else if (frag != null && frag.tabs.size() == 1)
				bar.setTitle(text);
		}
	}
}
