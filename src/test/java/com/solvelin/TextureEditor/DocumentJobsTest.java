/*
 * Robolectric tests, with native graphics, of the editor's main-menu jobs: quick save, share and
 * details. They also cover setting the wallpaper from the drawer and importing a font. open()
 * writes a 40x30 in.png to the cache and opens it through a content uri, as another app would.
 * menu() taps an item of the current DocumentTool's top toolbar, and sent() unwraps the send
 * intent from the started chooser. size() reads an image's dimensions without decoding its pixels.
 * EditorDriver.settle and waitFor let the saves finish before files are checked.
 */
package com.solvelin.TextureEditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuItemImpl;

import com.solvelin.TextureEditor.activities.app.TEApplicationTab;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.commands.AddLayerCommand;
import com.solvelin.TextureEditor.documents.layers.ColorLayer;
import com.solvelin.TextureEditor.tools.DocumentTool;
import com.solvelin.TextureEditor.tools.TextTool;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.components.menu.FontsListMenu;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.StorageHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** The main menu's document jobs (quick save, share, details), wallpaper from the drawer and font import, through the editor */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentJobsTest {

	/** A tap on the item of the main menu (the DocumentTool's top toolbar) */
	private static void menu(TEEditorActivity editor, int id) throws Exception {
		// The cast holds only while the DocumentTool is current, which is why callers close other
		// menus first.
		DocumentTool tool = (DocumentTool) editor.getCurrentTool();
		EditorDriver.tap(editor, tool.topToolbar.getMenu().findItem(id));
	}

	/** The editor on a 40x30 image shared by another app (a content Uri with a display name), storage allowed */
	private static TEEditorActivity open() throws Exception {
		// The storage permission is granted before the editor starts, so saves to storage are
		// allowed.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BaseActivity.Permission.READ_WRITE_EXTERNAL_STORAGE);
		File in = EditorDriver.png("in.png", 40, 30, 0xff3366cc);
		return EditorDriver.open(new Intent(TEEditorActivity.ACTION_NEW, AH.getIntentFileUri(RuntimeEnvironment.getApplication(), in)));
	}

	/** The ACTION_SEND in the chooser the editor started */
	private static Intent sent(TEEditorActivity editor) throws Exception {
		// peek leaves the intent queued, and the next call then removes it.
		EditorDriver.waitFor(() -> shadowOf(editor).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		return send;
	}

	private static int[] size(File f) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// decodeFile then returns no bitmap but fills outWidth and outHeight, which stay -1 if the
		// file cannot be decoded.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getPath(), o);
		return new int[]{o.outWidth, o.outHeight};
	}

	@Test
	public void quickSaveOverwritesTheSourceAfterConfirmingOrSavesANewPng() throws Exception {
		TEEditorActivity editor = open();
		// The source is overwritten as 5x5 so the save shows up: after confirming, it is 40x30
		// again.
		File source = EditorDriver.png("in.png", 5, 5, 0xff00ff00); // changed on disk meanwhile
		assertEquals("in.png", editor.getSelectedTab().getSourceFile().getLastPathSegment());
		menu(editor, R.id.actionQuickSave);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// Nothing is written while the confirm dialog is open.
		assertEquals(5, size(source)[0]);
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		EditorDriver.waitFor(() -> !confirm.isShowing()); // the click runs from the main looper, queuing the save before settle's mark
		EditorDriver.settle(editor);
		assertEquals(40, size(source)[0]);
		assertEquals(30, size(source)[1]);

		EditorDriver.png("in.png", 5, 5, 0xff00ff00); // now overridable: no second confirm
		menu(editor, R.id.actionQuickSave);
		EditorDriver.settle(editor);
		// No new dialog appears, so the latest dialog is still the first confirm.
		assertSame(confirm, ShadowDialog.getLatestDialog());
		assertEquals(40, size(source)[0]);

		// A new intent with size extras opens a second, blank 24x18 tab and selects it.
		EditorDriver.controller.newIntent(new Intent(TEEditorActivity.ACTION_NEW)
				.putExtra(TEEditorActivity.EXTRA_WIDTH, 24).putExtra(TEEditorActivity.EXTRA_HEIGHT, 18));
		EditorDriver.waitFor(() -> editor.getTabs().size() == 2 && editor.getSelectedTab() == editor.getTabs().get(1));
		EditorDriver.settle(editor);
		TEApplicationTab tab = editor.getSelectedTab();
		// A tab without a source file skips the confirm. Quick save gives it a new .png in the
		// storage folder.
		assertEquals(null, tab.getSourceFile());
		menu(editor, R.id.actionQuickSave);
		File saved = new File(tab.getSourceFile().getPath());
		assertEquals(new File(StorageHelper.getStorageUri(editor).getPath()), saved.getParentFile());
		assertTrue(saved.getName(), saved.getName().endsWith(".png"));
		assertEquals(24, size(saved)[0]);
		assertEquals(18, size(saved)[1]);
	}

	@Test
	public void shareSendsTheSourceOrAFreshSaveOfTheChangedImage() throws Exception {
		TEEditorActivity editor = open();
		menu(editor, R.id.actionShare);
		// An unchanged document is shared as its source uri itself.
		assertEquals(editor.getSelectedTab().getSourceFile(), sent(editor).getParcelableExtra(Intent.EXTRA_STREAM));

		// Adding a layer changes the document, so sharing renders a fresh share_ file in the
		// cache.
		editor.getSelectedTab().executeUsync(new AddLayerCommand<>(new ColorLayer(10, 10, 0xffff0000)));
		EditorDriver.settle(editor);
		editor.onBackPressed(); // closes the new layer's menu
		menu(editor, R.id.actionShare);
		Uri stream = sent(editor).getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(stream.toString(), stream.getLastPathSegment().startsWith("share_"));
		File shared = new File(new File(StorageHelper.getCacheUri(editor).getPath()), stream.getLastPathSegment());
		assertEquals(40, size(shared)[0]);
		// The shared file has the 40x30 canvas size, not the 10x10 size of the added layer.
		assertEquals(30, size(shared)[1]);
	}

	@Test
	public void detailsShowSizeNameFormatAndSource() throws Exception {
		TEEditorActivity editor = open();
		menu(editor, R.id.actionDetails);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		String msg = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
		// Lists size, name, mime type and the content uri the image came from.
		assertEquals("Canvas size: 40 x 30 pixels\n\nName: in.png\n\nFormat: image/png\n\nOpened from: \n"
				+ AH.getIntentFileUri(editor, new File(editor.getCacheDir(), "in.png")), msg);
	}

	@Test
	@Config(qualifiers = "w300dp-h500dp-mdpi")
	public void drawerWallpaperSetsTheImageAtTheScreenSize() throws Exception {
		TEEditorActivity editor = open();
		editor.findViewById(R.id.action_drawer_wallpaper).performClick();
		WallpaperManager wm = WallpaperManager.getInstance(editor);
		EditorDriver.waitFor(() -> shadowOf(wm).getBitmap(WallpaperManager.FLAG_SYSTEM) != null);
		Bitmap set = shadowOf(wm).getBitmap(WallpaperManager.FLAG_SYSTEM);
		assertEquals(300, set.getWidth());
		assertEquals(500, set.getHeight());
	}

	@Test
	public void fontPickedFromFilesIsCopiedAndListed() throws Exception {
		TEEditorActivity editor = open();
		// Opening the text tool shows a dialog, and its positive button makes TextTool the current
		// tool.
		TextTool.getNewInfo().open(editor.getSelectedDocument());
		EditorDriver.settle(editor);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TextTool text = (TextTool) editor.getCurrentTool();
		// Keeps the current fonts menu to show later that it has been replaced.
		Object fontsMenu = text.menuBuilder.subitems.get(1);

		assertEquals(null, editor.getFontInfo("Imported"));
		Menu bar = text.bottomToolbar.getMenu();
		// The last item of the bottom toolbar holds a submenu, and its first entry is Add font.
		Menu more = bar.getItem(bar.size() - 1).getSubMenu();
		assertEquals(editor.getString(R.string.t_Add_font), more.getItem(0).getTitle());
		((MenuItemImpl) more.getItem(0)).invoke();
		ShadowActivity.IntentForResult r = shadowOf(editor).getNextStartedActivityForResult();
		// The request wraps ACTION_GET_CONTENT in EXTRA_INTENT.
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) r.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		File ttf = new File(editor.getCacheDir(), "Imported.ttf");
		// The path of the bundled font is relative to the test's working folder.
		Files.copy(new File("src/main/assets/fonts/DejaVuSerif.ttf").toPath(), ttf.toPath(), StandardCopyOption.REPLACE_EXISTING);
		shadowOf(editor).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(AH.getIntentFileUri(editor, ttf)));
		EditorDriver.settle(editor);

		File copy = new File(FontsListMenu.getUserAddedFontsDir(editor), "Imported.ttf");
		// The font is copied whole into the user fonts folder.
		assertEquals(ttf.length(), copy.length());
		assertTrue(editor.getFontInfo("Imported").tryGetTypeface() != null);
		FontsListMenu listed = (FontsListMenu) text.menuBuilder.subitems.get(1);
		// A new fonts menu instance is built, and it lists the imported font.
		assertNotSame(fontsMenu, listed);
		assertTrue(listed.getFontInfosList().stream().anyMatch(f -> f.getName().equals("Imported")));
	}
}
