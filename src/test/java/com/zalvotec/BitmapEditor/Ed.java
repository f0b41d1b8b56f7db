package com.zalvotec.BitmapEditor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.appcompat.view.menu.MenuBuilder;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.components.menu.MenuToolbar;
import com.zalvotec.PhotoEditor.AppDriver;
import com.zalvotec.PhotoEditor.PEActivity;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: starts the editor as the gallery does (an intent with the image) and waits for its threads. */
class Ed
{
	static File file(String name, byte[] bytes) throws Exception
	{
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream o = new FileOutputStream(f)) { o.write(bytes); }
		return f;
	}

	/** a PNG of w x h in the colour c, with the pixel (0,0) in c0 */
	static File png(String name, int w, int h, int c, int c0) throws Exception
	{
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(c);
		b.setPixel(0, 0, c0);
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
		return f;
	}

	static Intent intent(File f)
	{
		return new Intent(RuntimeEnvironment.getApplication(), PEActivity.class).setData(Uri.fromFile(f));
	}

	/** the editor's document on the image, once it holds a layer */
	static BEDocument open(File f) throws Exception
	{
		return doc(start(intent(f)));
	}

	static BEDocument doc(PEActivity a) throws Exception
	{
		until(() -> a.frag.hasCurTab() && a.frag.getCurTab().getLayers().size() > 0);
		sync(a.frag.getCurTab());
		return a.frag.getCurTab();
	}

	static PEActivity start(Intent i) throws Exception
	{
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BaseActivity.Permission.READ_WRITE_EXTERNAL_STORAGE);
		// the status views hold their alpha with an endless animation: frames follow the clock
		ShadowChoreographer.setPaused(true);
		PEActivity a = Robolectric.buildActivity(PEActivity.class, i).setup().get();
		// the host reports no free space unless told: 400 MB for the layers' files
		ShadowStatFs.registerStats(BESettings.STORAGE_VM_PATH, 100000, 100000, 100000);
		return a;
	}

	/** answers the request the activity started last for a result */
	static void result(Activity a, Intent data)
	{
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
	}

	static void until(BooleanSupplier c) throws Exception
	{
		for (int i = 0; i < 400 && !c.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(5);
		}
		assertTrue(c.getAsBoolean());
	}

	/** lets the worker and the main thread finish what they were given */
	static void sync(BEDocument d) throws Exception
	{
		for (int r = 0; r < 3; r++)
		{
			AtomicBoolean done = new AtomicBoolean();
			d.worker.runOnWorkerThreadHandled(() -> done.set(true));
			until(done::get);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** runs a command to its end */
	static BEDocument run(BEDocument d, com.zalvotec.BitmapEditor.commands.AbstractCommand c) throws Exception
	{
		d.executeCommand(c);
		sync(d);
		return d;
	}

	/** clicks the item of that title in the layer menu the fragment builds */
	static void layerMenu(BEFragment f, int title) throws Exception
	{
		MenuBuilder m = new MenuBuilder(f.activity);
		f._createLayerMenu(m);
		assertTrue(AppDriver.choose(m, f.getString(title)));
		sync(f.getCurTab());
	}

	/** opens the tool as its menu entry does; its options bar's menu once built */
	static Menu tool(BEFragment f, BEFragment.ToolType t) throws Exception
	{
		until(() -> !f.isInLongProgress);
		// what the last change posted (a layer's selection restarting the layers' action mode) runs first
		sync(f.getCurTab());
		f.doAction(BEFragment.ToolAction.OpenOptions, t, BEFragment.MenuType.MainMenu);
		sync(f.getCurTab());
		ViewGroup g = (ViewGroup) f.getToolbarView(t);
		// each opening adds its bar over the ones before
		for (int i = g == null ? -1 : g.getChildCount() - 1; i >= 0; i--)
			if (g.getChildAt(i) instanceof MenuToolbar)
			{
				Menu m = ((MenuToolbar) g.getChildAt(i)).getMenu();
				until(() -> m.size() > 0);
				return m;
			}
		return null;
	}

	static void click(Menu m, BEFragment f, int title) throws Exception
	{
		// a command still holding the lock refuses the click
		until(() -> !f.isInLongProgress);
		assertTrue(AppDriver.choose(m, f.getString(title)));
		sync(f.getCurTab());
	}

	/** the OK of the open tool */
	static void ok(BEFragment f) throws Exception
	{
		// a command still holding the lock refuses the OK
		until(() -> !f.isInLongProgress);
		f.doAction(BEFragment.ToolAction.CloseOptionsOk, f.curAType, BEFragment.MenuType.OptionsMenu);
		sync(f.getCurTab());
	}

	/** a touch on the canvas through the points given in canvas pixels (x, y, x, y, ...) */
	static void touch(BEDocument d, float... p) throws Exception
	{
		BEPainter pt = d.getPainter();
		for (int i = 0; i < p.length; i += 2)
		{
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == p.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent e = MotionEvent.obtain(0, i, action, pt.getSurfaceX(p[i]), pt.getSurfaceY(p[i + 1]), 0);
			pt.getSurfaceView().dispatchTouchEvent(e);
			sync(d);
		}
	}

	static int px(BufferedImage b, int x, int y)
	{
		return b.getRGB(x, y, 1, 1, null, 0, 1)[0];
	}

	static int px(BELayer l, int x, int y)
	{
		return px(l.getBitmap(), x, y);
	}
}
