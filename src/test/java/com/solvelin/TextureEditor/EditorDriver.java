/*
 * Supplies the fixtures the editor tests share, running PhotoEffects' editor under Robolectric.
 * png writes a solid-colour image into the app cache, and open starts the activity on such an
 * image and returns once its document has layers and a context. tap, select and the other actions
 * each finish with settle, so the document's worker and the main looper have both run before the
 * test asserts anything. Every wait goes through waitFor, which advances the paused main looper
 * and briefly sleeps the test thread so background threads can post their results. controller is
 * static and replaced by every open, so a test must use it right after its own open.
 */
package com.solvelin.TextureEditor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuItemImpl;

import com.solvelin.PhotoEffects.activities.editor.PEEditorActivity;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.tools.LayerTool;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** Opens PhotoEffects' editor on an image made in the test, and waits for its work */
public class EditorDriver {
	/** Of the editor open() started last */
	public static ActivityController<PEEditorActivity> controller;

	/**
	 * Fills an ARGB_8888 bitmap with one colour and writes it as PNG; the quality argument has no
	 * effect on the lossless PNG output. Reusing a name overwrites the file written earlier under
	 * it.
	 */
	public static File png(String name, int w, int h, int color) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream o = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		return f;
	}

	/** Runs the main looper and the background work until done holds (10 s at most) */
	public static void waitFor(BooleanSupplier done) throws Exception {
		// The condition is checked before each round, so one that already holds costs nothing.
		// Otherwise each round advances looper time by 50 ms and sleeps 20 ms of real time: 200
		// rounds × 50 ms is the 10 s limit.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
		// One last idle runs what was posted after the final check, and the check after it
		// decides. A condition that only turns true during this idle still passes.
		shadowOf(Looper.getMainLooper()).idle();
		if (!done.getAsBoolean())
			throw new AssertionError("timed out");
	}

	/** The editor as the gallery opens it (ACTION_NEW with the image), its document loaded */
	public static PEEditorActivity open(Intent intent) throws Exception {
		// setClass changes the caller's intent itself. setup() takes the activity through create,
		// start and resume, and visible() attaches its window so views and menus exist.
		controller = Robolectric.buildActivity(PEEditorActivity.class,
				intent.setClass(RuntimeEnvironment.getApplication(), PEEditorActivity.class)).setup().visible();
		PEEditorActivity a = controller.get();
		// Waits until all three hold: a selected document, at least one layer in it, and a
		// context.
		waitFor(() -> a.getSelectedDocument() != null && a.getSelectedDocument().getLayers().size() > 0
				&& a.getSelectedDocument().getContext() != null);
		settle(a);
		return a;
	}

	public static PEEditorActivity open(int w, int h) throws Exception {
		// A fixed file name, so every call rewrites in.png.
		return open(new Intent(TEEditorActivity.ACTION_NEW, Uri.fromFile(png("in.png", w, h, 0xff3366cc))));
	}

	/** Waits until the document's worker has run what was queued before, then runs the main looper */
	public static void settle(TEEditorActivity a) throws Exception {
		Document doc = a.getSelectedDocument();
		// The countdown is queued behind everything already on the worker, so when the latch
		// reaches zero those earlier tasks have run.
		CountDownLatch done = new CountDownLatch(1);
		doc.runInWorkerAsync(done::countDown);
		waitFor(() -> done.getCount() == 0);
	}

	/** A tap on the menu item, then the work it queued */
	public static void tap(TEEditorActivity a, MenuItem item) throws Exception {
		((MenuItemImpl) item).invoke();
		// invoke performs the item's action just as a tap would, and settle then runs the work
		// that action queued.
		settle(a);
	}

	/** Selects the layer, which opens its layer menu */
	public static void select(TEEditorActivity a, Layer layer) throws Exception {
		a.getSelectedDocument().setSelectedLayer(layer);
		settle(a);
		// Fails here, rather than in a later step, if selecting the layer did not switch to the
		// layer tool.
		assertTrue(a.getCurrentTool() instanceof LayerTool);
	}

	/** The first view under v of the type with the text (any text if null), or null */
	public static <V extends View> V find(View v, Class<V> type, String text) {
		// Pre-order and depth-first, so v itself is tested before its children, and children are
		// tested in index order. The cast to TextView is only reached when text is non-null; a
		// non-TextView type with non-null text would throw ClassCastException.
		if (type.isInstance(v) && (text == null || text.contentEquals(((TextView) v).getText())))
			return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				V found = find(((ViewGroup) v).getChildAt(i), type, text);
				if (found != null)
					return found;
			}
		return null;
	}
}
