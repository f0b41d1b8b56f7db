/*
 * Each test opens a 40 by 30 image in the editor and drives its tools as a user would. Selecting a
 * layer opens its layer menu, menu items and bottom-bar options are tapped, touches go to the
 * renderer view in canvas coordinates, and the top toolbar's last item applies. Every helper reads
 * the toolchain's current tool afresh, so each step acts on whatever tool the previous tap
 * switched to. The tests check the document's layer list, bounds and canvas size, then undo to
 * show that each change was recorded as one step. The fields are reset before every test, so no
 * state carries between tests.
 */
package com.solvelin.TextureEditor.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;


import com.solvelin.TextureEditor.EditorDriver;
import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.dialogs.DialogWarningFragment;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.ImageLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.appsupport.activity.BaseActivity;
import com.sun.net.httpserver.HttpServer;
import com.zalvotec.components.bebrowser.BeBrowser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/** The layer menu's pixel, select, transform and align tools, auto-crop, the insertables, the browser and zoom, as the editor drives them */
@RunWith(RobolectricTestRunner.class)
public class ToolFamiliesTest {
	private TEEditorActivity editor;
	private Document doc;
	/**
	 * The document's only layer when it opens, kept so a test can tell that apply replaced it and
	 * that undo put back the very same object.
	 */
	private Layer image;

	@Before
	public void open() throws Exception {
		// The 40 by 30 size is what the canvas sizes, bounds and centered positions asserted below
		// are computed from.
		editor = EditorDriver.open(40, 30);
		doc = editor.getSelectedDocument();
		image = doc.getLayers().get(0);
	}

	private Tool current() {
		// This is read on every call, because any tap may have replaced the current tool.
		return editor.getToolchain().getCurrentTool();
	}

	/** Selects the layer (its layer menu opens) and taps the menu item id */
	private Tool layerMenu(Layer layer, int id) throws Exception {
		// Selecting and settling first makes the layer's menu the current tool before the item is
		// looked up by id.
		doc.setSelectedLayer(layer);
		EditorDriver.settle(editor);
		return tap(current().topToolbar.getMenu().findItem(id));
	}

	/** Taps the item of the current tool's bottom bar titled title */
	private Tool option(int title) throws Exception {
		android.view.Menu menu = current().bottomToolbar.getMenu();
		// Titles are compared as text, since item titles are CharSequences. A missing title fails
		// with that title as the message.
		for (int i = 0; i < menu.size(); i++)
			if (editor.getString(title).contentEquals(menu.getItem(i).getTitle()))
				return tap(menu.getItem(i));
		throw new AssertionError(editor.getString(title));
	}

	private Tool apply() throws Exception {
		android.view.Menu menu = current().topToolbar.getMenu();
		// The last item of the current tool's top toolbar is the one these tests use as Apply.
		return tap(menu.getItem(menu.size() - 1));
	}

	private Tool tap(MenuItem item) throws Exception {
		EditorDriver.tap(editor, item);
		// The tool returned is the one current after the tap, which is usually not the tool whose
		// item was tapped.
		return current();
	}

	/** Touches on the renderer view at canvas points, the first pressing and the last lifting */
	private void touch(float... xy) throws Exception {
		View canvas = editor.findViewById(R.id.renderer);
		// One down time makes all events a single gesture, and point pair i is stamped i*10 ms
		// later. touch(10, 10, 30, 20, 30, 20) gives DOWN at 10,10, MOVE at 30,20 after 20 ms, and
		// UP at 30,20 after 40 ms.
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < xy.length; i += 2) {
			// The first pair presses, the last pair lifts and any between move. A single pair
			// sends only DOWN, so callers pass at least two pairs and repeat the end point to lift
			// where the last move went.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Canvas points are turned into view points by the document's own conversion, so a
			// tool reading them back gets the canvas points given.
			canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, doc.getViewX_vv(xy[i]), doc.getViewY_vv(xy[i + 1]), 0));
		}
		EditorDriver.settle(editor);
	}

	/** The button of the insertables bar described as name */
	private void bar(String name) throws Exception {
		// The insertables bar is taken as the first child of the bottom container's last child,
		// which is the bar added most recently.
		ViewGroup row = (ViewGroup) ((ViewGroup) editor.getBottomContainer().getChildAt(editor.getBottomContainer().getChildCount() - 1)).getChildAt(0);
		for (int i = 0; i < row.getChildCount(); i++)
			if (name.contentEquals(row.getChildAt(i).getContentDescription()))
				row.getChildAt(i).performClick();
		EditorDriver.settle(editor);
	}

	/** Apply replaced the image by an image layer of its id; undo brings it back */
	private void assertReplacedThenUndone() {
		// Apply keeps the layer's id but puts a new ImageLayer object in slot 0, so object
		// identity, not the id, tells the old layer from the new one.
		Layer now = doc.getLayers().get(0);
		assertTrue(now instanceof ImageLayer);
		assertNotSame(image, now);
		assertEquals(image.getId(), now.getId());
		// A single undo must restore the exact original object, which shows the replace was
		// recorded as one step.
		doc.undo();
		assertSame(image, doc.getLayers().get(0));
	}

	@Test
	public void drawEraserFillAndEraseAreaGiveTheLayerNewPixels() throws Exception {
		assertTrue(layerMenu(image, R.id.actionDraw) instanceof DrawTool);
		touch(10, 10, 30, 20, 30, 20);
		apply();
		assertReplacedThenUndone();

		assertTrue(layerMenu(image, R.id.actionEraser) instanceof EraserTool);
		touch(10, 10, 30, 20, 30, 20);
		apply();
		assertReplacedThenUndone();

		FillTool fill = (FillTool) layerMenu(image, R.id.actionFillArea);
		// A tap at 5.5,7.5 records the pixel it falls in. The fractions are dropped, giving 5 and
		// 7, not the 6 and 8 that rounding would give.
		touch(5.5f, 7.5f, 5.5f, 7.5f);
		assertEquals(5, fill.pointX);
		assertEquals(7, fill.pointY);
		apply();
		assertReplacedThenUndone();

		FillTool erase = (FillTool) layerMenu(image, R.id.actionEraseArea);
		// Erase Area opens a FillTool with its erase flag set, and it applies without any touch.
		assertTrue(erase instanceof EraseAreaTool && erase.erase);
		apply();
		assertReplacedThenUndone();
	}

	@Test
	public void selectCopiesItsRectangleToALayerThatAlignMoves() throws Exception {
		assertTrue(layerMenu(image, R.id.actionSelect) instanceof SelectTool);
		// Applied untouched, the selection is the rectangle 10,7 to 30,23: 20 by 16 and centered
		// on the 40 by 30 canvas ((40-20)/2 = 10, (30-16)/2 = 7). It is copied to a new top layer,
		// which becomes selected.
		apply();
		assertEquals(2, doc.getLayers().size());
		Layer copy = doc.getLayers().get(1);
		assertEquals(new Rect(10, 7, 30, 23), copy.getBounds());
		assertSame(copy, doc.getSelectedLayer());

		assertTrue(layerMenu(copy, R.id.actionAlign) instanceof AlignTool);
		// Left and top alignment move the 20 by 16 copy to the canvas origin and keep its size.
		option(R.string.align_hor_left);
		option(R.string.align_ver_top);
		apply();
		assertEquals(new Rect(0, 0, 20, 16), copy.getBounds());
		// The first undo puts the copy back where it was, and the second removes the copy, so
		// align and select each recorded one step.
		doc.undo();
		assertEquals(new Rect(10, 7, 30, 23), doc.getLayers().get(1).getBounds());
		doc.undo();
		assertEquals(1, doc.getLayers().size());
	}

	@Test
	public void aLayerDraggedPastTheCanvasEdgeIsMovedWhereItShows() throws Exception {
		EditorDriver.select(editor, image);
		// Dragging 180 canvas units right would put the layer's left edge at 180. The layer stops
		// at 40, the canvas width.
		touch(20, 15, 100, 15, 200, 15);
		assertEquals(40, image.getX()); // held at the right edge
		editor.onBackPressed(); // closing the layer menu records the drag
		EditorDriver.settle(editor);
		// The position recorded when the menu closes is the held 40, not the raw drag.
		assertEquals(40, image.getX());
	}

	@Test
	public void autoCropFindsNoOpaquePixelsUnderTheStandInAndFitsTheCanvasToTheLayers() throws Exception {
		// the layer's pixels read as zeros here: nothing opaque to crop to
		layerMenu(image, R.id.actionAutoCrop);
		assertEquals(editor.getString(R.string.t_Nothing_to_crop), ShadowToast.getTextOfLatestToast());
		// With nothing opaque, the tool only shows a toast and leaves the same layer object in
		// place.
		assertSame(image, doc.getLayers().get(0));

		layerMenu(image, R.id.actionDuplicate); // the copy goes to 50,50, outside the canvas
		// With no layer selected, AutoCropTool works on the document as a whole and fits the
		// canvas to all of its layers.
		doc.setSelectedLayer(null);
		EditorDriver.settle(editor);
		AutoCropTool.getNewInfo().open(doc);
		EditorDriver.settle(editor);
		// The layers span 0,0 to 90,80: the original is 40 by 30 and the copy at 50,50 reaches
		// 50+40 = 90 and 50+30 = 80.
		assertEquals(90, doc.getCanvasWidth());
		assertEquals(80, doc.getCanvasHeight());
		doc.undo();
		assertEquals(40, doc.getCanvasWidth());
	}

	@Test
	public void flipAndTransformRecordTheLayerTransformed() throws Exception {
		FlipTool flip = (FlipTool) layerMenu(image, R.id.actionFlip);
		option(R.string.Flip_horizontally);
		// A horizontal flip is a scale of -1 on x and 1 on y.
		assertEquals(-1f, flip.getChanges().scaleX, 0);
		assertEquals(1f, flip.getChanges().scaleY, 0);
		apply();
		// The flipped layer keeps its 40 width, within 1.
		assertEquals(40, doc.getLayers().get(0).getWidth(), 1);
		assertReplacedThenUndone();

		// the corner handle dragged from 40,30 to -10,55 around the center 20,15: a quarter turn, twice the size
		TransformTool transform = (TransformTool) layerMenu(image, R.id.actionTransform);
		// From the center, the handle's offset goes from 20,15 (length 25) to -30,40 (length 50),
		// which is the first offset turned 90 degrees and doubled. The middle point is only a
		// move.
		touch(40, 30, 15, 45, -10, 55, -10, 55);
		assertEquals(90f, transform.getChanges().rotationDeg, 0.5f);
		assertEquals(2f, transform.getChanges().scaleX, 0.02f);
		apply();
		Layer turned = doc.getLayers().get(0);
		// Turned a quarter and doubled, the 40 by 30 layer becomes 30*2 = 60 wide and 40*2 = 80
		// high.
		assertEquals(60, turned.getWidth(), 2);
		assertEquals(80, turned.getHeight(), 2);
		assertReplacedThenUndone();
		// The restored layer still has its 0,0,40,30 bounds, so the transform never changed the
		// old object.
		assertEquals(new Rect(0, 0, 40, 30), image.getBounds());
	}

	/** The activity the editor started for a result, answered with RESULT_OK and data */
	private Intent answer(Intent data) throws Exception {
		// Each call takes one started-for-result request off the shadow's queue and answers it. If
		// nothing was started, r is null and the call throws.
		ShadowActivity.IntentForResult r = shadowOf(editor).getNextStartedActivityForResult();
		// Delivering RESULT_OK runs the editor's result handling as if the started activity had
		// returned.
		shadowOf(editor).receiveResult(r.intent, Activity.RESULT_OK, data);
		return r.intent;
	}

	@Test
	public void galleryAndCameraAddThePickedImageAsALayerOrTab() throws Exception {
		// Reading the picked file needs this permission granted to the application under test.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BaseActivity.Permission.READ_WRITE_EXTERNAL_STORAGE);
		GalleryTool.getNewInfo().open(doc);
		Intent pick = answer(new Intent().setData(Uri.fromFile(EditorDriver.png("picked.png", 12, 8, 0xff336699))));
		// The gallery pick is launched through a chooser intent.
		assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
		// The new layer arrives asynchronously, so the test waits for the layer count rather than
		// only settling.
		EditorDriver.waitFor(() -> doc.getLayers().size() == 2);
		assertEquals(12, doc.getLayers().get(1).getWidth());

		CameraTool.getNewInfo().open(doc);
		// Peek leaves the capture request queued, so answer below still consumes it.
		ShadowActivity.IntentForResult r = shadowOf(editor).peekNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, r.intent.getAction());
		// The editor supplies the output Uri in EXTRA_OUTPUT. A 16 by 6 PNG is written there, as a
		// camera would, before the result is answered with no data.
		try (OutputStream o = editor.getContentResolver().openOutputStream(r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			Bitmap.createBitmap(16, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		answer(null);
		EditorDriver.waitFor(() -> doc.getLayers().size() == 3);
		assertEquals(16, doc.getLayers().get(2).getWidth());

		// Open from the drawer puts the picked image in a new tab, not a new layer. That gives two
		// tabs, and the new document has one layer and a 14-wide canvas.
		editor.onDrawerItemSelected(R.id.action_drawer_open);
		answer(new Intent().setData(Uri.fromFile(EditorDriver.png("tab.png", 14, 9, 0xff336699))));
		EditorDriver.waitFor(() -> editor.getTabs().size() == 2 && editor.getSelectedDocument().getLayers().size() == 1);
		assertEquals(14, editor.getSelectedDocument().getCanvasWidth());
	}

	@Test
	public void stickersFramesAndTheWebBrowserAddImageLayers() throws Exception {
		StickersTool.getNewInfo().open(doc);
		EditorDriver.settle(editor);
		bar("Heart");
		Layer sticker = doc.getLayers().get(1);
		// The 128 px sticker is centered on the canvas center 20,15: 20-64 = -44 and 15-64 = -49
		// give the left and top edges.
		assertTrue(sticker instanceof ImageLayer);
		assertEquals(new Rect(-44, -49, 84, 79), sticker.getBounds()); // 128 px, centered
		assertTrue(current() instanceof TransformTool);
		editor.onBackPressed(); // the sticker stays as it is

		FramesTool.getNewInfo().open(doc);
		EditorDriver.settle(editor);
		// The Simple frame becomes the third layer.
		bar("Simple");
		assertEquals(3, doc.getLayers().size());
		assertEquals(new Rect(0, 0, 40, 30), doc.getLayers().get(2).getBounds()); // stretched over the canvas

		// the web button of the frames bar; an address that is not a web URL is refused
		FramesTool.getNewInfo().open(doc);
		EditorDriver.settle(editor);
		// The frames bar's web button switches the current tool to WebBrowserTool.
		bar(editor.getString(R.string.t_Web));
		WebBrowserTool web = (WebBrowserTool) current();
		BeBrowser address = editor.findViewById(R.id.browser_bb);
		File made = EditorDriver.png("web.png", 8, 6, 0xff00ff00);
		// A file Uri of a real PNG is typed in. Applying it raises a warning dialog, and the
		// browser tool stays current.
		address.setText(Uri.fromFile(made).toString());
		apply();
		assertTrue(editor.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof DialogWarningFragment));
		assertSame(web, current());

		// served over loopback HTTP (a file: URL fails the web-address check) as plain bytes (the host JVM maps image/png to an AWT handler)
		byte[] png = Files.readAllBytes(made.toPath());
		// Port 0 lets the system choose a free port, which getAddress reads back below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			x.getResponseHeaders().set("Content-Type", "application/octet-stream");
			// The body length is sent up front, so the response has a fixed length.
			x.sendResponseHeaders(200, png.length);
			try (OutputStream o = x.getResponseBody()) {
				o.write(png);
			}
		});
		server.start();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BaseActivity.Permission.READ_WRITE_EXTERNAL_STORAGE); // the download goes to the cache dir
		// The server is stopped in finally, so a failing wait does not leave it running.
		try {
			address.setText("http://127.0.0.1:" + server.getAddress().getPort() + "/web.png");
			apply();
			EditorDriver.waitFor(() -> doc.getLayers().size() == 4);
		} finally {
			server.stop(0);
		}
		assertEquals(new Rect(0, 0, 40, 30), doc.getLayers().get(3).getBounds()); // resized to the canvas, as frames are
		// Once the downloaded image is added, the browser is no longer counted as an extra tool.
		assertTrue(!editor.getToolchain().isExtra(web));
	}

	@Test
	public void zoom100AndCancelRestoresTheView() throws Exception {
		// The editor opens zoomed to fit, which is not 1 for this canvas, so Zoom 100 is a real
		// change.
		float fit = doc.getViewZoomX();
		assertTrue(fit != 1);
		// The Zoom item comes from the main menu's top toolbar, since no layer is selected.
		assertTrue(tap(current().topToolbar.getMenu().findItem(R.id.actionZoom)) instanceof ZoomTool); // the main menu's Zoom
		option(R.string.t_Zoom_100);
		assertEquals(1f, doc.getViewZoomX(), 0);
		// Backing out cancels the zoom, restoring the fit zoom and returning to DocumentTool.
		editor.onBackPressed();
		EditorDriver.settle(editor);
		assertEquals(fit, doc.getViewZoomX(), 0);
		assertTrue(current() instanceof DocumentTool);
	}
}
