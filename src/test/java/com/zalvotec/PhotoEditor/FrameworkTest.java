/*
 * Runs the app's activities through the BaseActivity framework: the settings screen reached from
 * the editor's drawer, the about and credits dialogs, state kept across a configuration change,
 * permission results, exceptions from handled threads, and document tabs. The tests use
 * AppDriver's helpers, so work advances only inside waitFor; waitFor(() -> false) runs its full
 * ten simulated seconds to let dialogs, lists and restored state settle before asserting. newImage
 * builds the editor's new-image intent, which editor() or buildActivity then aims at the editor
 * class.
 */
package com.zalvotec.PhotoEditor;

import static com.zalvotec.PhotoEditor.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.BitmapEditor.BEDocument;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The activity framework under PhotoEditor's screens: settings, state, permissions, handled threads, tabs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameworkTest
{
	static Intent newImage(int w, int h)
	{
		// WIDTH and HEIGHT give the size of the blank document the editor makes.
		return new Intent("com.zalvotec.PhotoEditor.action.NEW").putExtra("WIDTH", w).putExtra("HEIGHT", h);
	}

	@Test
	public void settingsOpenFromTheEditorAndShowThePreferences() throws Exception
	{
		PEActivity e = editor(newImage(30, 20));
		drawer(e, R.id.actionSettings);
		ShadowActivity.IntentForResult r = shadowOf(e).getNextStartedActivityForResult();
		// The settings screen is started for a result with request code 1000.
		assertEquals(1000, r.requestCode);
		PEPreferenceActivity p = Robolectric.buildActivity(PEPreferenceActivity.class, r.intent).setup().get();
		// The preferences sit in a fragment tagged "frag".
		PreferenceFragmentCompat f = (PreferenceFragmentCompat) p.getSupportFragmentManager().findFragmentByTag("frag");
		for (String key : new String[]{"report", "sett_save_path", "sett_historyentries", "sett_enableanalytics"})
			assertNotNull(key, f.findPreference(key));
		assertNull(f.findPreference("sett_choose_save_path")); // only PhotoEffects serves it
		// The preference list is built on later frames, so its Theme row is awaited before the
		// list preference is used.
		waitFor(() -> text(p, "Theme") != null);

		// the Theme list's dialog, its entry tapped
		ListPreference theme = f.findPreference("sett_theme");
		theme.performClick();
		waitFor(() -> false);
		ListView list = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// The entry is found by its label, so the tap picks Pinky whatever the entry order; the
		// setting then stores that entry's value.
		int pinky = Arrays.asList(theme.getEntries()).indexOf("Pinky");
		list.performItemClick(list.getChildAt(pinky), pinky, pinky);
		waitFor(() -> false);
		assertEquals("DarkActionBar.PhotoEditor.Paper", AH.getSettings(p).getString("sett_theme", null));
	}

	@Test
	public void aboutAndCreditsNameTheAppAndItsMaker() throws Exception
	{
		PEPreferenceActivity p = Robolectric.buildActivity(PEPreferenceActivity.class).setup().get();
		PreferenceFragmentCompat f = (PreferenceFragmentCompat) p.getSupportFragmentManager().findFragmentByTag("frag");
		f.findPreference("about_app").performClick();
		// Reads the dialogs' text views by the appsupport ids; the about text begins with the app
		// name, version and package.
		String about = ((TextView) dialog().findViewById(com.solvelin.appsupport.R.id.appMessage)).getText().toString();
		assertTrue(about, about.startsWith("Photo Editor version 1.0 / 1\nPackage: com.zalvotec.PhotoEditor"));
		f.findPreference("credits").performClick();
		assertEquals("Made by App Vendor.", ((TextView) dialog().findViewById(com.solvelin.appsupport.R.id.devMessage)).getText().toString());
	}

	/** a configuration change (Robolectric's recreate stops at a window that is laid out on a later frame) */
	static void recreate(ActivityController<? extends Activity> c) throws Exception
	{
		try
		{
			// recreate can throw NullPointerException when the new window is laid out only on a
			// later frame; the catch then waits for the new decor view to attach, so callers get
			// an attached activity either way.
			c.recreate();
		}
		catch (NullPointerException laterFrame)
		{
			waitFor(() -> c.get().getWindow().getDecorView().isAttachedToWindow());
		}
	}

	@Test
	public void stateSurvivesARecreate() throws Exception
	{
		// Twelve images, img0 to img11, with img11 the newest.
		media(GalleryTest.images(12));
		ActivityController<PESearchActivity> c = launch();
		waitFor(() -> grid(c.get()).getCount() > 0 && c.get().menu != null);
		((SearchView) c.get().menu.findItem(R.id.search_query).getActionView()).setQuery("img1", true);
		waitFor(() -> grid(c.get()).getCount() == 3);
		recreate(c);
		waitFor(() -> false);
		// After the recreate, the query and its filtered results are restored rather than reset to
		// all 12 images.
		assertEquals(3, grid(c.get()).getCount());
		assertEquals("img11", GalleryTest.title(c.get(), 0));

		ActivityController<PEActivity> ec = Robolectric.buildActivity(PEActivity.class, newImage(30, 20).setClass(app(), PEActivity.class)).setup();
		waitFor(() -> ec.get().frag.hasCurTab() && ec.get().frag.getCurTab().getLayers().size() > 0);
		BEDocument doc = ec.get().frag.getCurTab();
		recreate(ec);
		waitFor(() -> false);
		// The same document object survives, so the editor keeps it across the change instead of
		// reloading it.
		assertSame(doc, ec.get().frag.getCurTab());
		assertEquals(30, ec.get().frag.getCurTab().getWidth());
	}

	@Test
	public void permissionCallbackOnDenialAndOnGrant() throws Exception
	{
		// denied: the gallery stays empty
		media(GalleryTest.images(2));
		// Denied before launch, so the gallery asks for the permission when it starts.
		shadowOf(app()).denyPermissions(BaseActivity.Permission.READ_WRITE_EXTERNAL_STORAGE);
		PESearchActivity g = launch().get();
		ShadowActivity.PermissionsRequest q = shadowOf(g).getLastRequestedPermission();
		assertEquals(Arrays.asList(BaseActivity.Permission.READ_WRITE_EXTERNAL_STORAGE), Arrays.asList(q.requestedPermissions));
		// The denial is fed straight to the callback, in the form the system dialog would deliver
		// it.
		g.onRequestPermissionsResult(q.requestCode, q.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
		waitFor(() -> false);
		assertEquals(0, grid(g).getCount());

		// granted: the editor opens the image it was asked for
		PEActivity e = Robolectric.buildActivity(PEActivity.class, new Intent(app(), PEActivity.class).setData(Uri.fromFile(png("a.png", 40, 30, 0xff000000)))).setup().get();
		waitFor(() -> shadowOf(e).getLastRequestedPermission() != null);
		q = shadowOf(e).getLastRequestedPermission();
		// The shadow is granted first so that later permission checks pass; then the callback
		// reports the grant.
		shadowOf(app()).grantPermissions(q.requestedPermissions);
		e.onRequestPermissionsResult(q.requestCode, q.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		// The file loads only after the grant, giving one layer 40 pixels wide.
		waitFor(() -> e.frag.getCurTab().getLayers().size() == 1);
		assertEquals(40, e.frag.getCurTab().getWidth());
	}

	@Test
	public void handledThreadsRouteExceptionsToTheErrorDialog() throws Exception
	{
		PEActivity e = editor(newImage(30, 20));
		// The exception thrown on the named worker thread is reported on the main thread in an
		// error dialog that carries its message.
		e.runOnNewThreadHandled("worker", () -> { throw new IllegalStateException("off the main thread"); });
		waitFor(() -> dialog() != null);
		assertEquals("off the main thread", shadowOf(dialog()).getMessage().toString());
		// The first dialog is dismissed so that the wait below for a showing dialog is not met by
		// it.
		press(DialogInterface.BUTTON_POSITIVE);

		e.runOnUiThreadHandled(() -> { throw new IllegalStateException("on the main thread"); });
		waitFor(() -> dialog().isShowing());
		assertEquals("on the main thread", shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void documentTabsAddSelectAndClose() throws Exception
	{
		PEActivity e = editor(new Intent().setData(Uri.fromFile(png("a.png", 40, 30, 0xff000000))));
		BEDocument first = e.frag.getCurTab();
		drawer(e, R.id.action_drawer_new);
		// The new-image dialog is confirmed with its default values, which adds a second tab and
		// selects it.
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> e.frag.tabs.size() == 2);
		ActionBar bar = e.getSupportActionBar();
		assertEquals(2, bar.getTabCount());
		assertEquals(1, bar.getSelectedNavigationIndex());

		// Selecting tab 0 makes the opened file the editor's current document again.
		bar.getTabAt(0).select();
		assertSame(first, e.frag.getCurTab());

		// Close acts on the current tab, which is the opened file, so the untitled new document
		// remains; with one tab left the action bar leaves tab navigation.
		assertTrue(choose(e.menu, "Close"));
		waitFor(() -> e.frag.tabs.size() == 1);
		assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, bar.getNavigationMode());
		// The star marks the remaining document as unsaved.
		assertEquals("*Untitled", bar.getTitle().toString()); // unsaved
	}
}
