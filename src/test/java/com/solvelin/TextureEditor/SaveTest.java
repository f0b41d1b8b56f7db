/*
 * Saves one edited 40 x 30 document through the tab's asynchronous save, and checks each result by
 * reading it back. PNG, JPG and WEBP files are decoded for bounds only, and must report their
 * format's MIME type and the canvas size. An IEF project is opened again through the editor's open
 * intent, and its layers are compared one by one with the saved ones. A zip whose document entry
 * holds a serialized java.net.URI must bring up a dialog without adding a tab.
 */
package com.solvelin.TextureEditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.solvelin.TextureEditor.activities.app.TEApplicationTab;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.commands.AddLayerCommand;
import com.solvelin.TextureEditor.documents.SaveFormat;
import com.solvelin.TextureEditor.documents.layers.ColorLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.appsupport.activity.state.BaseApplicationState;
import com.solvelin.appsupport.runnables.CompletionListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The editor's save job, as its save dialog runs it: raster files at the canvas size, and an IEF project that opens with its layers */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveTest {

	/**
	 * Starts the tab's asynchronous save and blocks until its listener reports, then fails with
	 * the format's extension as the message if the save was not a success.
	 */
	private static void save(TEEditorActivity editor, TEApplicationTab tab, SaveFormat format, File out) throws Exception {
		// Stays null until onComplete runs, so the wait below can tell "not finished" apart from
		// "failed".
		AtomicReference<Boolean> result = new AtomicReference<>();
		tab.saveAsync(format, 90, Uri.fromFile(out), new CompletionListener() {
			@Override
			public void onComplete(boolean success) {
				result.set(success);
			}
		});
		EditorDriver.waitFor(() -> result.get() != null);
		assertTrue(format.getDefaultExtension(), result.get());
	}

	@Test
	public void savesPngJpgWebpAtTheCanvasSizeAndAnIefProjectThatOpensWithItsLayers() throws Exception {
		// The 10 x 10 layer added next is smaller than this canvas, so the 40 x 30 checks prove
		// that the canvas size is written, not the layer's.
		TEEditorActivity editor = EditorDriver.open(40, 30);
		TEApplicationTab tab = editor.getSelectedTab();
		tab.executeUsync(new AddLayerCommand<>(new ColorLayer(10, 10, 0xffff0000)));
		EditorDriver.settle(editor);
		// The document must start out changed, so that the check after the loop shows the saves
		// cleared the flag.
		assertTrue(tab.isChanged());
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		for (SaveFormat format : new SaveFormat[]{SaveFormat.PNG, SaveFormat.JPG, SaveFormat.WEBP}) {
			File out = new File(dir, "out." + format.getDefaultExtension());
			save(editor, tab, format, out);
			BitmapFactory.Options o = new BitmapFactory.Options();
			// Only the header is parsed, which fills outMimeType, outWidth and outHeight without
			// decoding the pixels.
			o.inJustDecodeBounds = true;
			byte[] bytes = Files.readAllBytes(out.toPath());
			BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
			assertEquals(format.mimeType, o.outMimeType);
			assertEquals(40, o.outWidth);
			assertEquals(30, o.outHeight);
		}
		assertFalse(tab.isChanged());

		File ief = new File(dir, "project.ief");
		save(editor, tab, SaveFormat.IEF, ief);
		// The layers are taken after the save, so that the reopened tab is compared with exactly
		// what was written.
		List<Layer> saved = tab.getDocument().getLayers();
		EditorDriver.controller.newIntent(new Intent(TEEditorActivity.ACTION_OPEN, Uri.fromFile(ief)));
		// The reopened project arrives as a second tab at index 1, and the first tab stays open.
		EditorDriver.waitFor(() -> editor.getTabs().size() == 2);
		List<Layer> read = editor.getTabs().get(1).getDocument().getLayers();
		assertEquals(saved.size(), read.size());
		for (int i = 0; i < saved.size(); i++) {
			// The layers are matched by position, so this also checks that their order survives
			// the round trip.
			assertEquals(saved.get(i).getClass(), read.get(i).getClass());
			assertEquals(saved.get(i).getId(), read.get(i).getId());
			assertEquals(saved.get(i).getBounds(), read.get(i).getBounds());
		}

		// a project whose document entry holds another package's class is refused before it is read
		File foreign = new File(dir, "foreign.ief");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(foreign))) {
			zip.putNextEntry(new ZipEntry(TEApplicationTab.IEF_DOC_ENTRY_NAME));
			BaseApplicationState.writeObjectToFile(new URI("project"), zip);
		}
		EditorDriver.controller.newIntent(new Intent(TEEditorActivity.ACTION_OPEN, Uri.fromFile(foreign)));
		EditorDriver.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The tab count stays at 2, so the refused project opened no tab.
		assertEquals(2, editor.getTabs().size());
	}
}
