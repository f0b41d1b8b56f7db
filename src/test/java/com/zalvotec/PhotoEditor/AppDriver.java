/*
 * Drives the app's activities in Robolectric as a user and the platform would. media fills the
 * fake media store, launch and gallery start the launcher, follow and editor start the next screen
 * from an intent, and drawer, choose, press and actionMode act on what is shown. Every helper goes
 * through app(), which pauses the choreographer, so frames and queued work advance only when
 * waitFor moves the main looper's clock. waitFor also sleeps in real time between steps so
 * background threads can finish, and tests check results only after it returns.
 */
package com.zalvotec.PhotoEditor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.ActionMenuView;

import com.solvelin.appsupport.activity.BaseActivity;
import com.zalvotec.BitmapEditor.BEPainter;
import com.zalvotec.BitmapEditor.utils.LogBitmap;
import com.zalvotec.ImageSearchActivity.MediaTable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Starts PhotoEditor's screens the way the app starts them, and waits for their work. */
public class AppDriver
{
	/** the app; frames run only as the clock moves (the editor asks for frames while busy, so idling would not end) */
	static Application app()
	{
		// Setting the pause on every call keeps it in force whichever helper a test reaches first.
		ShadowChoreographer.setPaused(true);
		return RuntimeEnvironment.getApplication();
	}

	static File png(String name, int w, int h, int color) throws Exception
	{
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		File f = new File(app().getCacheDir(), name);
		try (FileOutputStream o = new FileOutputStream(f))
		{
			// PNG is lossless, so the quality argument has no effect; the file has w×h pixels all
			// of one colour and replaces any earlier file of that name in the cache dir.
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		return f;
	}

	/** runs the main looper and the background work until done holds (10 s at most) */
	static void waitFor(BooleanSupplier done) throws Exception
	{
		// 200 rounds of 50 ms of looper time make the 10 s, and each round also sleeps 20 ms of
		// real time (about 4 s in all) for worker threads. When done never holds, the loop just
		// ends without failing, so waitFor(() -> false) lets all pending work settle before a test
		// asserts.
		for (int i = 0; i < 200; i++)
		{
			// idleFor advances the paused clock and runs every main-thread task and frame that
			// falls due within it.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (done.getAsBoolean())
				return;
			Thread.sleep(20);
		}
	}

	/** the media store with the given images (title "img" + index, newest last), storage allowed */
	static void media(File... images)
	{
		shadowOf(app()).grantPermissions(BaseActivity.Permission.READ_WRITE_EXTERNAL_STORAGE);
		// Installed before the rows are added, because add goes through the content resolver to
		// this provider.
		MediaTable.install();
		for (int i = 0; i < images.length; i++)
			MediaTable.add(app(), "img" + i, i, images[i]);
	}

	/** the launcher, started as the home screen starts it */
	static ActivityController<PESearchActivity> launch()
	{
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		// Checks the manifest: the launch intent must resolve to the gallery activity.
		assertEquals(PESearchActivity.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(PESearchActivity.class, launch).setup();
	}

	/** the launcher on those images, with its first page and its menu */
	static PESearchActivity gallery(File... images) throws Exception
	{
		media(images);
		PESearchActivity a = launch().get();
		// When no images are given the grid count stays 0, so only the options menu is awaited.
		waitFor(() -> (grid(a).getCount() > 0 || images.length == 0) && a.menu != null);
		return a;
	}

	static AdapterView<?> grid(Activity a)
	{
		return a.findViewById(R.id.gallery);
	}

	/** the activity that from started last, started on its intent */
	static <T extends Activity> T follow(Activity from, Class<T> cls) throws Exception
	{
		// Takes the next intent from the shadow's queue of started activities, so successive calls
		// see successive starts.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	/** taps the drawer item */
	static void drawer(BaseActivity<?, ?, ?> a, int id)
	{
		// The id is looked up only in the drawer fragment's layout, so it must belong to the
		// drawer.
		a.fragDrawer.fragRootLayout.findViewById(id).performClick();
	}

	/** the first view under root that matches */
	static View find(View root, Predicate<View> p)
	{
		if (p.test(root))
			return root;
		// Depth-first in pre-order: a parent is tested before its children, and earlier children
		// before later ones.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
		{
			View v = find(((ViewGroup) root).getChildAt(i), p);
			if (v != null)
				return v;
		}
		return null;
	}

	/** the shown text view of that text */
	static View text(Activity a, String text)
	{
		// isShown is false for views that are hidden or under a hidden ancestor, so text in a
		// closed part of the screen does not match.
		return find(a.getWindow().getDecorView(), v -> v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString()));
	}

	/** chooses the item of that title (or id) in the menu or its submenus, as a tap on it does */
	public static boolean choose(Menu m, Object titleOrId)
	{
		for (int i = 0; i < m.size(); i++)
		{
			MenuItem item = m.getItem(i);
			// An Integer argument is compared with the boxed item id and a String with the title,
			// so an argument of the wrong type never matches.
			if (titleOrId.equals(item.getItemId()) || titleOrId.equals(String.valueOf(item.getTitle())))
			{
				((MenuBuilder) m).performItemAction(item, 0);
				return true;
			}
			if (item.hasSubMenu() && choose(item.getSubMenu(), titleOrId))
				return true;
		}
		return false;
	}

	/** the menu of the action mode the activity shows */
	static Menu actionMode(Activity a)
	{
		// The parent check picks the contextual action bar's menu view rather than the toolbar's
		// own ActionMenuView.
		return ((ActionMenuView) find(a.getWindow().getDecorView(), v -> v instanceof ActionMenuView && v.getParent() instanceof ActionBarContextView)).getMenu();
	}

	static AlertDialog dialog()
	{
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** taps the button of the dialog shown last */
	static void press(int which) throws Exception
	{
		AlertDialog d = dialog();
		d.getButton(which).performClick();
		// Returns once the click has dismissed the dialog, so work the button starts is under way.
		waitFor(() -> !d.isShowing());
	}

	static PEActivity editor(Intent i) throws Exception
	{
		shadowOf(app()).grantPermissions(BaseActivity.Permission.READ_WRITE_EXTERNAL_STORAGE);
		// setClass aims the intent at the editor, so callers can pass an intent that carries only
		// an action or data.
		PEActivity a = Robolectric.buildActivity(PEActivity.class, i.setClass(app(), PEActivity.class)).setup().get();
		// The document counts as ready once the current tab has at least one layer.
		waitFor(() -> a.frag.hasCurTab() && a.frag.getCurTab().getLayers().size() > 0);
		return a;
	}

	static void shot(Activity a, String path) throws Exception
	{
		View root = a.getWindow().getDecorView();
		// The decor view must already be laid out, since its size gives the bitmap's size.
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		if (a instanceof PEActivity && ((PEActivity) a).frag.hasCurTab())
		{
			// that draw queued the document's rendering; the compositor shows it at the surface view
			BEPainter p = ((PEActivity) a).frag.getCurTab().getPainter();
			waitFor(() -> p.shared.lastRenderState != null);
			// The surface's bitmap is set as the surface view's foreground for a second draw, then
			// removed so the live view is left as it was.
			p.getSurfaceView().setForeground(new BitmapDrawable(a.getResources(), LogBitmap.getBitmap(p.shared.surface.bmp)));
			root.draw(new Canvas(b));
			p.getSurfaceView().setForeground(null);
		}
		try (FileOutputStream o = new FileOutputStream(path))
		{
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}
}
