/*
 * Drives the gallery activity under Robolectric and checks each job it starts: opening a tapped
 * image, a new image of a chosen size and colour, recovering the tabs of an editor that was
 * closed, picking a file through the system document picker, drawing, taking a camera photo,
 * setting the wallpaper, the drawer strip, duplicating a file and showing a project's thumbnail.
 * Most tests build the gallery with the static helpers of PEDriver, act on its views, read the
 * intent it started, and open that intent in an editor to check the document's canvas and layers.
 * A waitFor whose condition is never true is used only for its wait before the next check.
 */
package com.solvelin.PhotoEffects;

import static com.solvelin.PhotoEffects.PEDriver.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.ActionMenuView;

import com.solvelin.PhotoEffects.activities.editor.PEEditorActivity;
import com.solvelin.PhotoEffects.activities.search.PESearchActivity;
import com.solvelin.TextureEditor.EditorDriver;
import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.app.TEApplicationState;
import com.solvelin.TextureEditor.activities.app.TEApplicationTab;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.documents.SaveFormat;
import com.solvelin.TextureEditor.documents.layers.ColorLayer;
import com.solvelin.TextureEditor.tools.DrawTool;
import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.StorageHelper;
import com.solvelin.appsupport.runnables.CompletionListener;
import com.zalvotec.ImageSearchActivity.MediaTable;
import com.zalvotec.ImageSearchActivity.widgets.ThumbGalleryAdapter.Item.Status;
import com.zalvotec.ImageSearchActivity.widgets.SearchGalleryAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

/** The launcher's gallery jobs. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest
{
	@Test
	public void newestFirstAndTapOpensThatImage() throws Exception
	{
		// The two files get the titles img0 and img1 in the order they are given, so finding img1
		// at position 0 shows that the newer image is listed first.
		PESearchActivity g = gallery(png("old.png", 30, 20, 0xff112233), png("new.png", 20, 30, 0xff445566));
		AdapterView<?> v = grid(g);
		assertEquals("Photo Effects", g.getSupportActionBar().getTitle().toString());
		assertEquals("img1", ((SearchGalleryAdapter.Item) v.getItemAtPosition(0)).result.getTitle());
		assertEquals("img0", ((SearchGalleryAdapter.Item) v.getItemAtPosition(1)).result.getTitle());

		// Position 1 is img0, the 30x20 file. The 30x20 canvas then shows that the tapped image
		// was opened, not the first one in the grid.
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
		// The background swatch opens a colour popup, which is read as the app's latest popup
		// window.
		d.findViewById(R.id.background).performClick();
		PopupWindow pw = shadowOf(app()).getLatestPopupWindow();
		// The third SeekBar of the popup, counted breadth first, is brightness. Stepping it to 0
		// with key presses makes the colour black, which is checked below as 0xff000000.
		SeekBar brightness = (SeekBar) find(pw.getContentView(), SeekBar.class, 2);
		while (brightness.getProgress() > 0)
			brightness.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		pw.dismiss();
		((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the dialog's positive action start the editor before started() looks for its
		// intent.
		waitFor(() -> false);

		PEEditorActivity e = editor(started(g, PEEditorActivity.class));
		assertEquals(64, e.getSelectedTab().getDocument().getCanvasWidth());
		assertEquals(48, e.getSelectedTab().getDocument().getCanvasHeight());
		// The chosen colour becomes the bottom layer, a ColorLayer.
		ColorLayer bg = (ColorLayer) e.getSelectedTab().getDocument().getLayers().get(0);
		assertEquals(0xff000000, bg.getState().color);
	}

	@Test
	public void editorRecoveryOnStart() throws Exception
	{
		File f = png("r.png", 40, 30, 0xff00ff00);
		Intent open = new Intent(app(), PEEditorActivity.class).setAction("com.zalvotec.PhotoEditor.action.NEW").setData(Uri.fromFile(f));
		// setup runs the activity through create, start and resume with the open intent.
		ActivityController<PEEditorActivity> c = Robolectric.buildActivity(PEEditorActivity.class, open).setup();
		// Wait until the file has loaded into a layer, so the tab saved in the app state has
		// content.
		waitFor(() -> c.get().getSelectedTab() != null && c.get().getSelectedTab().getDocument().getLayers().size() > 0);
		c.pause().stop().destroy(); // the editor is gone; its tab stays in the app state
		TEApplicationState state = ((TEApplication) app()).getState();
		assertEquals(1, state.getTabs().size());

		PESearchActivity g = gallery();
		// With a tab left in the state, the gallery starts the editor to recover it rather than
		// with a new document.
		Intent i = started(g, PEEditorActivity.class);
		assertEquals("com.zalvotec.PhotoEditor.action.RECOVER", i.getAction());
		PEEditorActivity e = editor(i);
		assertEquals(1, e.getTabs().size());
		assertEquals(40, e.getSelectedTab().getDocument().getCanvasWidth());
		AtomicBoolean saved = new AtomicBoolean(); // the recovered tab draws its layers: saving renders them
		// The listener stores the save's outcome; waitFor returns once it is true, and assertTrue
		// fails if it never became true.
		e.getSelectedTab().saveAsync(SaveFormat.PNG, 100, Uri.fromFile(new File(app().getCacheDir(), "r-out.png")), new CompletionListener()
		{
			@Override
			public void onComplete(boolean success)
			{
				saved.set(success);
			}
		});
		waitFor(saved::get);
		assertTrue(saved.get());

		gallery(); // again within a minute: asks; Delete resets the tabs
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(d);
		// The negative button is the one that drops the recovered tabs.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> false);
		assertEquals(0, ((TEApplication) app()).getState().getTabs().size());
	}

	@Test
	public void browsePicksThroughSafAndOpensTheEditor() throws Exception
	{
		PESearchActivity g = gallery();
		TEApplication.activeEditor = null; // the picker starts from the active activity: no editor is left from an earlier test
		g.findViewById(R.id.fab_browse).performClick();
		// The picker is started for a result, and the started intent carries the actual open
		// request in its EXTRA_INTENT extra.
		ShadowActivity.IntentForResult r = shadowOf(g).getNextStartedActivityForResult();
		Intent pick = r.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		Uri picked = Uri.fromFile(png("picked.png", 36, 24, 0xff336699));
		// Hands the gallery a picked file, as the picker would, through the result it is waiting
		// for.
		shadowOf(g).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(picked));
		waitFor(() -> false);
		Intent i = started(g, PEEditorActivity.class);
		// The editor opens the picked Uri itself, and the 36-pixel width confirms the file was
		// loaded.
		assertEquals(TEEditorActivity.ACTION_OPEN, i.getAction());
		assertEquals(picked, i.getData());
		assertEquals(36, editor(i).getSelectedTab().getDocument().getCanvasWidth());
	}

	@Test
	public void justDrawOpensABlankTabWithTheDrawTool() throws Exception
	{
		PESearchActivity g = gallery();
		g.findViewById(R.id.action_drawer_just_draw).performClick();
		Intent i = started(g, PEEditorActivity.class);
		assertEquals(TEEditorActivity.ACTION_NEW, i.getAction());
		// The tool is named by string extra; the editor then starts with a ColorLayer at the
		// bottom and the DrawTool current.
		assertEquals("Draw", i.getStringExtra(TEEditorActivity.EXTRA_TOOL));
		PEEditorActivity e = editor(i);
		assertTrue(e.getSelectedTab().getDocument().getLayers().get(0) instanceof ColorLayer);
		assertTrue(e.getToolchain().getCurrentTool() instanceof DrawTool);
	}

	@Test
	public void cameraPhotoOpensAsANewDocument() throws Exception
	{
		PESearchActivity g = gallery();
		g.findViewById(R.id.action_drawer_camera).performClick();
		ShadowActivity.IntentForResult r = shadowOf(g).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, r.intent.getAction());
		Bitmap photo = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888); // the camera app writes through the uri it was given
		// The photo is written as a JPEG to the output Uri the gallery put in the capture intent.
		try (OutputStream o = app().getContentResolver().openOutputStream(r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)))
		{
			photo.compress(Bitmap.CompressFormat.JPEG, 90, o);
		}
		// The result carries no data, so the gallery has to read the photo from the Uri it
		// supplied.
		shadowOf(g).receiveResult(r.intent, Activity.RESULT_OK, null);
		Intent i = started(g, PEEditorActivity.class);
		assertEquals(TEEditorActivity.ACTION_NEW, i.getAction());
		// The photo is opened as a temporary file, and its 64-pixel width shows that the written
		// image was read.
		assertTrue(i.getBooleanExtra("isTempFile", false));
		assertEquals(64, editor(i).getSelectedTab().getDocument().getCanvasWidth());
	}

	@Test
	public void setsTheWallpaperFromTheDrawer() throws Exception
	{
		PESearchActivity g = gallery(png("w.png", 60, 40, 0xff40a060));
		WallpaperManager wm = WallpaperManager.getInstance(g);
		AdapterView<?> v = grid(g);
		for (int other : new int[]{R.id.action_drawer_stickers, R.id.action_drawer_stickers_collections, R.id.action_drawer_frames,
				R.id.action_drawer_donate, R.id.action_drawer_no_ads, R.id.get_no_ads, R.id.rating_stars_container})
			assertNull(g.findViewById(other)); // PhotoEditor's drawer items
		// Wallpaper mode changes what a tap on a grid item does: it sets the image as the system
		// wallpaper instead of opening it.
		g.findViewById(R.id.action_drawer_wallpaper).performClick();
		v.performItemClick(v.getChildAt(0), 0, 0);
		assertEquals(60, shadowOf(wm).getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());
	}

	@Test
	public void drawerShowsTheImagesAtLeastAsLargeAsTheScreen() throws Exception
	{
		Size screen = AH.getDeviceSize(app());
		// The large image exactly matches the screen size and the small one is 30x20; only the
		// large one passes the strip's size test.
		File large = png("large.png", screen.width, screen.height, 0xff2040a0);
		PESearchActivity g = gallery(png("small.png", 30, 20, 0xff112233), large);
		ViewGroup row = g.findViewById(R.id.drawer_gallery);
		waitFor(() -> row.getChildCount() > 0);
		assertEquals(View.VISIBLE, row.getVisibility());
		assertEquals(1, row.getChildCount());
		// Each strip entry carries its file path as a tag, which identifies the one image shown.
		assertEquals(large.getAbsolutePath(), row.getChildAt(0).getTag());
	}

	@Test
	public void duplicateUsesThePromptedName() throws Exception
	{
		File src = png("d.png", 30, 20, 0xff805020);
		PESearchActivity g = gallery(src);
		AdapterView<?> v = grid(g);
		// A long press starts the selection action mode, whose menu choose() then taps.
		v.getOnItemLongClickListener().onItemLongClick(v, v.getChildAt(0), 0, 0);
		choose(g, R.id.action_duplicate);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText name = d.findViewById(com.solvelin.appsupport.R.id.input_value);
		// The name prompt is prefilled with the source's title.
		assertEquals("img0", name.getText().toString());
		name.setText("copy");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		File copy = new File(StorageHelper.getStorageUri(g).getPath(), "copy.png");
		// The copy lands in the app's storage folder under the prompted name with the source's
		// extension, byte for byte equal to the source.
		assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(copy.toPath()));

		MediaTable.add(app(), "copy", 1, copy); // the device's media store indexes the new file
		waitFor(() -> v.getCount() == 2);
		// Once the media row exists the grid grows to two items, with the copy first as the
		// newest.
		assertEquals("copy", ((SearchGalleryAdapter.Item) v.getItemAtPosition(0)).result.getTitle());
	}

	@Test
	public void iefProjectShowsItsThumbnail() throws Exception
	{
		TEApplicationTab tab = EditorDriver.open(40, 30).getSelectedTab();
		File ief = new File(app().getCacheDir(), "p.ief");
		AtomicBoolean saved = new AtomicBoolean();
		// The project is saved in the IEF format through the tab's own save path; the flag records
		// success.
		tab.saveAsync(SaveFormat.IEF, 100, Uri.fromFile(ief), new CompletionListener()
		{
			@Override
			public void onComplete(boolean success)
			{
				saved.set(success);
			}
		});
		waitFor(saved::get);

		PESearchActivity g = gallery();
		ContentValues row = new ContentValues();
		row.put("title", "p");
		row.put("_display_name", "p.ief");
		row.put("mime_type", SaveFormat.IEF.mimeType);
		// A media store row pointing at the project file with the IEF MIME type, so the gallery
		// lists it among the images.
		row.put("_data", ief.getPath());
		app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		// Status constants at or past LOADED end the wait; the assertion below then requires
		// exactly LOADED.
		waitFor(() -> grid(g).getCount() == 1 && ((SearchGalleryAdapter.Item) grid(g).getItemAtPosition(0)).status.compareTo(Status.LOADED) >= 0);
		SearchGalleryAdapter.Item item = (SearchGalleryAdapter.Item) grid(g).getItemAtPosition(0);
		assertEquals(Status.LOADED, item.status);
		assertEquals(40, item.getBitmap().getWidth());
		// The thumbnail is rendered at the project's 40x30 canvas size.
		assertEquals(30, item.getBitmap().getHeight());
	}

	/** taps the item of the selection action mode's menu (or its submenu) */
	static void choose(Activity a, int id) throws Exception
	{
		// The action mode's bar is the first ActionBarContextView in the window, and its menu
		// lives in its first ActionMenuView.
		View bar = find(a.getWindow().getDecorView(), ActionBarContextView.class, 0);
		Menu m = ((ActionMenuView) find(bar, ActionMenuView.class, 0)).getMenu();
		((MenuBuilder) m).performItemAction(m.findItem(id), 0);
		waitFor(() -> false);
	}

	/** the n-th view of the class under v (breadth first) */
	static android.view.View find(android.view.View v, Class<?> cls, int n)
	{
		java.util.ArrayDeque<android.view.View> todo = new java.util.ArrayDeque<>();
		todo.add(v);
		while (!todo.isEmpty())
		{
			android.view.View x = todo.poll();
			// n is decremented only for matching views, so n = 2 returns the third match in
			// breadth-first order.
			if (cls.isInstance(x) && n-- == 0)
				return x;
			if (x instanceof ViewGroup)
				for (int c = 0; c < ((ViewGroup) x).getChildCount(); c++)
					todo.add(((ViewGroup) x).getChildAt(c));
		}
		// Fewer than n + 1 matches under v.
		return null;
	}
}
