/*
 * Drives the image gallery under Robolectric with native graphics, on PNG files the AppDriver
 * helpers put into the media store. It covers listing order and paging, title search, the share,
 * details and delete actions on a selection, the wallpaper, and the pick mode the editor starts
 * for a result. Each test builds its own gallery; counts and dialogs that fill in later are
 * awaited with waitFor rather than read at once.
 */
package com.zalvotec.PhotoEditor;

import static com.zalvotec.PhotoEditor.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.AdapterView;

import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.SearchView;

import com.zalvotec.ImageSearchActivity.widgets.SearchGalleryAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** The gallery (PESearchActivity) on images put into the media store. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest
{
	/**
	 * png runs once and Arrays.fill repeats that File, so the gallery gets n copies of one 40x30
	 * image, told apart only by title, img0 to img(n-1).
	 */
	static File[] images(int n) throws Exception
	{
		File[] f = new File[n];
		Arrays.fill(f, png("g.png", 40, 30, 0xff2080c0));
		return f;
	}

	static String title(PESearchActivity g, int pos)
	{
		return ((SearchGalleryAdapter.Item) grid(g).getItemAtPosition(pos)).title;
	}

	@Test
	public void listsNewestFirstAndLoadsTheNextPageOnScroll() throws Exception
	{
		PESearchActivity g = gallery(images(25));
		AdapterView<?> v = grid(g);
		// Newest first: of 25, the last inserted, img24, is at position 0.
		assertEquals("img24", title(g, 0));
		v.setSelection(19);
		waitFor(() -> v.getCount() == 25);
		assertEquals("img0", title(g, 24));
	}

	@Test
	public void searchesByTitle() throws Exception
	{
		PESearchActivity g = gallery(images(12));
		((SearchView) g.menu.findItem(R.id.search_query).getActionView()).setQuery("img1", true);
		// Of img0 to img11, the query img1 matches img1, img10 and img11.
		waitFor(() -> grid(g).getCount() == 3);
		assertEquals(Arrays.asList("img11", "img10", "img1"), Arrays.asList(title(g, 0), title(g, 1), title(g, 2)));
	}

	@Test
	public void selectionSharesShowsDetailsAndDeletes() throws Exception
	{
		PESearchActivity g = gallery(images(3));
		AdapterView<?> v = grid(g);
		// The long click starts the action mode on position 0; the plain click on 2 then adds to
		// the selection, giving two.
		v.getOnItemLongClickListener().onItemLongClick(v, v.getChildAt(0), 0, 0);
		v.performItemClick(v.getChildAt(2), 2, 0);
		assertEquals("2 selected", ((ActionBarContextView) find(g.getWindow().getDecorView(), x -> x instanceof ActionBarContextView)).getTitle().toString());

		assertTrue(choose(actionMode(g), R.id.action_share));
		// Share starts a chooser whose EXTRA_INTENT carries the SEND_MULTIPLE intent.
		Intent send = shadowOf(g).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		List<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// Newest first, position 0 is the third inserted (id 3) and position 2 the first (id 1).
		assertEquals(Arrays.asList(Uri.parse("content://media/external/images/media/3"), Uri.parse("content://media/external/images/media/1")), uris);
		assertEquals(40, editor(new Intent(send)).frag.getCurTab().getWidth()); // as PhotoEditor's own SEND_MULTIPLE filter receives it

		choose(actionMode(g), R.id.action_details);
		waitFor(() -> dialog() != null);
		assertEquals("File name: img2.png\n\nOpened from: content://media/external/images/media/3", shadowOf(dialog()).getMessage().toString());
		dialog().dismiss();

		assertNull(actionMode(g).findItem(R.id.action_duplicate)); // only PhotoEffects serves it
		choose(actionMode(g), R.id.action_delete);
		waitFor(() -> dialog() != null && dialog().isShowing());
		press(DialogInterface.BUTTON_POSITIVE);
		// Deleting positions 0 and 2 leaves the middle image, img1.
		waitFor(() -> v.getCount() == 1);
		assertEquals("img1", title(g, 0));
	}

	@Test
	public void setsTheWallpaperFromTheSelectionAndFromTheDrawer() throws Exception
	{
		PESearchActivity g = gallery(png("w.png", 60, 40, 0xff40a060));
		WallpaperManager wm = WallpaperManager.getInstance(g);
		AdapterView<?> v = grid(g);
		v.getOnItemLongClickListener().onItemLongClick(v, v.getChildAt(0), 0, 0);
		choose(actionMode(g), R.id.action_set_wallpaper);
		assertEquals(0xff40a060, shadowOf(wm).getBitmap(WallpaperManager.FLAG_SYSTEM).getPixel(10, 10));
		assertTrue(shadowOf(g).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

		// A 1x1 bitmap resets the wallpaper, so width 60 below can come only from the drawer
		// route.
		wm.setBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		drawer(g, R.id.action_drawer_wallpaper);
		v.performItemClick(v.getChildAt(0), 0, 0);
		assertEquals(60, shadowOf(wm).getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());
	}

	@Test
	public void pickModeReturnsTheImageToTheEditor() throws Exception
	{
		// The media store holds only this 50x70 image, so each pick's gallery has one item.
		media(png("p.png", 50, 70, 0xffa02040));
		PEActivity e = editor(new Intent().setData(Uri.fromFile(png("doc.png", 80, 60, 0xff000000))));

		// drawer "Search": the pick opens as a new document (request 258)
		drawer(e, R.id.action_drawer_browser);
		pick(e, 258);
		waitFor(() -> e.frag.tabs.size() == 2 && e.frag.getCurTab().getLayers().size() == 1);
		// 50 is the width of p.png; doc.png is 80 wide.
		assertEquals(50, e.frag.getCurTab().getWidth());

		// the "Add" list's Search: the pick is a new layer of the current document (request 257)
		text(e, "Add").performClick();
		waitFor(() -> text(e, "Search") != null);
		text(e, "Search").performClick();
		pick(e, 257);
		waitFor(() -> e.frag.getCurTab().getLayers().size() == 2);
		// Still two tabs: this pick opened no new document.
		assertEquals(2, e.frag.tabs.size());
	}

	/** the gallery the editor started for a pick, with a tap on its first image, answered back */
	static void pick(PEActivity e, int requestCode) throws Exception
	{
		// Each call consumes the next activity the editor started for a result; its request code
		// tells which route started it.
		ShadowActivity.IntentForResult r = shadowOf(e).getNextStartedActivityForResult();
		assertEquals(requestCode, r.requestCode);
		PESearchActivity g = Robolectric.buildActivity(PESearchActivity.class, r.intent).setup().get();
		waitFor(() -> grid(g).getCount() == 1);
		grid(g).performItemClick(grid(g).getChildAt(0), 0, 0);
		assertTrue(g.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(g).getResultCode());
		// receiveResult finds the request code by r.intent and hands the gallery's result to the
		// editor, which Robolectric does not do on its own when the gallery finishes.
		shadowOf(e).receiveResult(r.intent, Activity.RESULT_OK, shadowOf(g).getResultIntent());
	}
}
