package com.solvelin.PhotoEffects;

import static com.solvelin.PhotoEffects.PEDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.solvelin.PhotoEffects.activities.editor.PEEditorActivity;
import com.solvelin.PhotoEffects.activities.search.PESearchActivity;
import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.app.TEApplicationState;
import com.solvelin.TextureEditor.documents.layers.ColorLayer;
import com.zalvotec.ImageSearchActivity.widgets.SearchGalleryAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The launcher's gallery jobs (gaps/H 1c). */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest
{
	@Test
	public void newestFirstAndTapOpensThatImage() throws Exception
	{
		PESearchActivity g = gallery(png("old.png", 30, 20, 0xff112233), png("new.png", 20, 30, 0xff445566));
		AdapterView<?> v = grid(g);
		assertEquals("img1", ((SearchGalleryAdapter.Item) v.getItemAtPosition(0)).result.getTitle());
		assertEquals("img0", ((SearchGalleryAdapter.Item) v.getItemAtPosition(1)).result.getTitle());

		v.performItemClick(v.getChildAt(1), 1, 1);
		Intent i = started(g, PEEditorActivity.class);
		assertEquals("com.zalvotec.PhotoEditor.action.NEW", i.getAction());
		PEEditorActivity e = editor(i);
		assertEquals(30, e.getSelectedTab().getDocument().getCanvasWidth());
		assertEquals(20, e.getSelectedTab().getDocument().getCanvasHeight());
	}

	@Test
	public void newImageWithSizeAndColour() throws Exception
	{
		PESearchActivity g = gallery();
		g.findViewById(R.id.action_drawer_new).performClick();
		waitFor(() -> false);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.width)).setText("64");
		((EditText) d.findViewById(R.id.height)).setText("48");
		d.findViewById(R.id.background).performClick();
		PopupWindow pw = shadowOf(app()).getLatestPopupWindow();
		SeekBar brightness = (SeekBar) find(pw.getContentView(), SeekBar.class, 2);
		while (brightness.getProgress() > 0)
			brightness.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		pw.dismiss();
		((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> false);

		PEEditorActivity e = editor(started(g, PEEditorActivity.class));
		assertEquals(64, e.getSelectedTab().getDocument().getCanvasWidth());
		assertEquals(48, e.getSelectedTab().getDocument().getCanvasHeight());
		ColorLayer bg = (ColorLayer) e.getSelectedTab().getDocument().getLayers().get(0);
		assertEquals(0xff000000, bg.getState().color);
	}

	@Test
	public void editorRecoveryOnStart() throws Exception
	{
		File f = png("r.png", 40, 30, 0xff00ff00);
		Intent open = new Intent(app(), PEEditorActivity.class).setAction("com.zalvotec.PhotoEditor.action.NEW").setData(Uri.fromFile(f));
		ActivityController<PEEditorActivity> c = Robolectric.buildActivity(PEEditorActivity.class, open).setup();
		waitFor(() -> c.get().getSelectedTab() != null && c.get().getSelectedTab().getDocument().getLayers().size() > 0);
		c.pause().stop().destroy(); // the editor is gone; its tab stays in the app state
		TEApplicationState state = (TEApplicationState) ((TEApplication) app()).getState();
		assertEquals(1, state.getTabs().size());

		PESearchActivity g = gallery();
		Intent i = started(g, PEEditorActivity.class);
		assertEquals("com.zalvotec.PhotoEditor.action.RECOVER", i.getAction());
		PEEditorActivity e = editor(i);
		assertEquals(1, e.getTabs().size());
		assertEquals(40, e.getSelectedTab().getDocument().getCanvasWidth());

		gallery(); // again within a minute: asks; Delete resets the tabs
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(d);
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> false);
		assertEquals(0, ((TEApplicationState) ((TEApplication) app()).getState()).getTabs().size());
	}

	/** the n-th view of the class under v (breadth first) */
	static android.view.View find(android.view.View v, Class<?> cls, int n)
	{
		java.util.ArrayDeque<android.view.View> todo = new java.util.ArrayDeque<>();
		todo.add(v);
		while (!todo.isEmpty())
		{
			android.view.View x = todo.poll();
			if (cls.isInstance(x) && n-- == 0)
				return x;
			if (x instanceof ViewGroup)
				for (int c = 0; c < ((ViewGroup) x).getChildCount(); c++)
					todo.add(((ViewGroup) x).getChildAt(c));
		}
		return null;
	}
}
