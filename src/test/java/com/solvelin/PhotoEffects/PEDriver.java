/*
 * Static helpers that the PhotoEffects tests import. They seed the media table and launch the
 * gallery the same way the launcher does, pop started intents, and build the editor from such an
 * intent. Every wait goes through waitFor, which advances the main looper in steps and sleeps in
 * real time so that worker threads can finish. shot renders an activity's decor view into a PNG
 * file.
 */
package com.solvelin.PhotoEffects;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;

import com.solvelin.PhotoEffects.activities.editor.PEEditorActivity;
import com.solvelin.PhotoEffects.activities.search.PESearchActivity;
import com.solvelin.TextureEditor.EditorDriver;
import com.solvelin.appsupport.activity.BaseActivity;
import com.zalvotec.ImageSearchActivity.MediaTable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Starts PhotoEffects' screens the way the app starts them, and waits for their work. */
class PEDriver
{
	static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	static File png(String name, int w, int h, int color) throws Exception
	{
		return EditorDriver.png(name, w, h, color);
	}

	/** runs the main looper and the background work until done holds (10 s at most) */
	static void waitFor(BooleanSupplier done) throws Exception
	{
		// Each round moves the main looper 50 ms and then sleeps 20 ms of real time so worker
		// threads progress. There are at most 200 rounds, or 10 s of looper time. The method
		// returns without error when the condition never holds, so callers assert afterwards.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
		// A last idle runs whatever the final round or the condition itself posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** the media store with the given images (image i added at time i), storage allowed, then the launcher */
	static PESearchActivity gallery(File... images) throws Exception
	{
		// The permission is granted before the activity starts, so its storage check passes on
		// creation.
		shadowOf(app()).grantPermissions(BaseActivity.Permission.READ_WRITE_EXTERNAL_STORAGE);
		MediaTable.install();
		for (int i = 0; i < images.length; i++)
			MediaTable.add(app(), "img" + i, i, images[i]);
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		// Confirms that the package's launcher entry is PESearchActivity.
		assertEquals(PESearchActivity.class.getName(), launch.getComponent().getClassName());
		PESearchActivity a = Robolectric.buildActivity(PESearchActivity.class, launch).setup().get();
		// Waits until the grid shows every seeded image. With no images, a count of 0 ends the
		// wait at once.
		waitFor(() -> grid(a).getCount() == images.length);
		return a;
	}

	static AdapterView<?> grid(Activity a)
	{
		return a.findViewById(com.zalvotec.ImageSearchActivity.R.id.gallery);
	}

	/** the intent of the activity that from started last, which must be of class cls */
	static Intent started(Activity from, Class<?> cls)
	{
		// getNextStartedActivity removes the intent from the queue, so each call consumes one
		// start. A missing start gives a null intent.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	/** the editor on the intent, waited for until its selected tab has a layer */
	static PEEditorActivity editor(Intent i) throws Exception
	{
		shadowOf(app()).grantPermissions(BaseActivity.Permission.READ_WRITE_EXTERNAL_STORAGE);
		// setClass points the intent at the editor, since the intent is built directly and not
		// resolved.
		PEEditorActivity e = Robolectric.buildActivity(PEEditorActivity.class, i.setClass(app(), PEEditorActivity.class)).setup().get();
		waitFor(() -> e.getSelectedTab() != null && e.getSelectedTab().getDocument().getLayers().size() > 0);
		return e;
	}

	static void shot(Activity a, String path) throws Exception
	{
		View root = a.getWindow().getDecorView();
		// Takes its size from the laid-out decor view.
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		try (FileOutputStream o = new FileOutputStream(path))
		{
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}
}
