/*
 * Checks the appsupport library's pieces inside a bare AppCompatActivity: the menu toolbar with
 * button, check, seek bar and submenu items, the confirm dialog, and the path helpers of AH. Each
 * test builds its own activity through activity(), and idle() runs queued main-thread work
 * wherever a call posts it. pathsOfFileAndContentUris registers the nested Media provider under
 * "test.media", so a content uri can be resolved to the file path stored in its row.
 */
package com.zalvotec.PhotoEditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.SeekEdit;
import com.solvelin.appsupport.components.menu.ButtonMenu;
import com.solvelin.appsupport.components.menu.CheckMenu;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.solvelin.appsupport.components.menu.MenuToolbar;
import com.solvelin.appsupport.components.menu.SeekbarMenu;
import com.solvelin.appsupport.components.menu.SubMenu;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Runnable1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The menus, dialogs and helpers the tools rest on, in a real activity. */
@RunWith(RobolectricTestRunner.class)
public class AppSupportTest
{
	private static Activity activity()
	{
		// The theme is set on the instance before setup, so it is in force when onCreate builds
		// the views.
		ActivityController<AppCompatActivity> c = Robolectric.buildActivity(AppCompatActivity.class);
		c.get().setTheme(R.style.Material);
		return c.setup().get();
	}

	private static void idle()
	{
		// Runs only the tasks already due; the clock does not move.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void toolbarShowsItemsThatClickToggleAndReportValues()
	{
		final Activity a = activity();
		FrameLayout parent = new FrameLayout(a);
		a.setContentView(parent);
		final List<String> log = new ArrayList<>();
		MenuItem.OnMenuItemClickListener undo = item ->
		{
			log.add("undo");
			return true;
		};
		MenuItem.OnMenuItemClickListener erase = item ->
		{
			// The check state is read inside the listener, so the log shows that the toolbar
			// toggles it before calling back: the first click logs true.
			log.add("erase " + item.isChecked());
			return false;
		};
		final SeekEdit[] row = new SeekEdit[1];
		final MenuBuilder mb = new MenuBuilder();
		// The range 1 to 500 is what the clamped values below check; the anonymous subclass only
		// records the SeekEdit it builds, so the test can reach the popup's bar and text field.
		mb.add(new ButtonMenu("Undo", R.drawable.ic_undo_black_24dp, undo, null))
				.add(new CheckMenu("Erase", R.drawable.ic_erase_black_24dp, false, erase))
				.add(new SeekbarMenu("Size", R.drawable.ic_format_size_black_24dp, a, 10, 1, 500, false, 0, (String) null, v -> log.add("size " + v))
				{
					@Override
					public SeekEdit getNewSeekEdit(Activity activity)
					{
						return row[0] = super.getNewSeekEdit(activity);
					}
				})
				.add(new SubMenu("More", R.drawable.ic_more_horiz_black_24dp)
						.add(new ButtonMenu("Redo", R.drawable.ic_undo_black_24dp, item -> log.add("redo"), null)));
		MenuToolbar tb = new MenuToolbar(a, false);
		final boolean[] closed = {false};
		// The menu is built from the supplier and attached to parent later on the main looper,
		// which idle() runs before the parent is checked.
		tb.showMenuAsync(() -> mb, parent, true, true, v -> closed[0] = true);
		idle();
		assertEquals(parent, tb.getParent());

		Menu menu = tb.getMenu();
		// Four items, because the submenu counts as one and Redo sits inside it.
		assertEquals(4, menu.size());
		assertEquals("Undo", menu.getItem(0).getTitle());
		assertTrue(menu.getItem(1).isCheckable());
		assertFalse(menu.getItem(1).isChecked());
		assertTrue(menu.getItem(3).hasSubMenu());
		assertEquals("Redo", menu.getItem(3).getSubMenu().getItem(0).getTitle());

		// the items are icon buttons on the bar: a click calls the listener, a check toggles
		assertNotNull(tb.findViewById(menu.getItem(0).getItemId()));
		tb.findViewById(menu.getItem(0).getItemId()).performClick();
		tb.findViewById(menu.getItem(1).getItemId()).performClick();
		assertTrue(menu.getItem(1).isChecked());
		tb.findViewById(menu.getItem(1).getItemId()).performClick();
		assertFalse(menu.getItem(1).isChecked());
		// A submenu item has no button on the bar, so it is run through the menu by id; true means
		// a listener handled it.
		assertTrue(menu.performIdentifierAction(menu.getItem(3).getSubMenu().getItem(0).getItemId(), 0));
		assertEquals(List.of("undo", "erase true", "erase false", "redo"), log);
		log.clear();

		// the seek bar item opens a popup whose bar reports values in [1, 500]
		tb.findViewById(menu.getItem(2).getItemId()).performClick();
		PopupWindow pw = shadowOf(a.getApplication()).getLatestPopupWindow();
		assertTrue(pw.isShowing());
		// The popup's content is a group whose first child is the recorded SeekEdit.
		assertEquals(row[0], ((ViewGroup) pw.getContentView()).getChildAt(0));
		// Inside the SeekEdit the bar is the second child and the text field the third, as the
		// casts here expect.
		SeekBar bar = (SeekBar) row[0].getChildAt(1);
		// The bar's maximum maps to 500 and progress 0 maps to 1; typing 9000 and committing it is
		// clamped to 500, which gives the three logged values.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, bar.getMax(), true);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 0, true);
		EditText edit = (EditText) row[0].getChildAt(2);
		edit.setText("9000");
		edit.onEditorAction(0);
		assertEquals(List.of("size 500.0", "size 1.0", "size 500.0"), log);

		// The toolbar's first child is the control that closes it, which fires the close callback
		// given to showMenuAsync.
		tb.getChildAt(0).performClick();
		assertTrue(closed[0]);
	}

	@Test
	public void confirmCallsBackYesAndNo()
	{
		Activity a = activity();
		final List<Boolean> answers = new ArrayList<>();
		Runnable1<Boolean> l = answers::add;
		DialogConfirm.show(a, "Delete", "Delete the image?", l);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the click handling and the callback run before the second dialog is shown.
		idle();
		DialogConfirm.show(a, "Delete", "Delete the image?", l);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(d.isShowing());
		// Positive reports true and negative reports false, each once and in order.
		assertEquals(List.of(true, false), answers);
	}

	/** a media provider that knows one row, whose file is in _data */
	public static class Media extends ContentProvider
	{
		/**
		 * Static so the test can set it on the class; query reads it on every call.
		 */
		static String path;

		public boolean onCreate()
		{
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder)
		{
			// Only the _data column exists, whatever projection is asked for: a uri ending in 7
			// gets one row with path, and any other id gets an empty cursor.
			MatrixCursor c = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
			if (uri.getLastPathSegment().equals("7"))
				c.addRow(new Object[] {path});
			return c;
		}

		public String getType(Uri uri)
		{
			return null;
		}

		public Uri insert(Uri uri, ContentValues values)
		{
			return null;
		}

		public int delete(Uri uri, String s, String[] a)
		{
			return 0;
		}

		public int update(Uri uri, ContentValues v, String s, String[] a)
		{
			return 0;
		}
	}

	@Test
	public void pathsOfFileAndContentUris() throws Exception
	{
		Activity a = activity();
		File f = new File(a.getCacheDir(), "a b.png");
		// Three ASCII bytes, which is the SIZE of 3 checked below; the space in the name checks
		// that paths come back unencoded.
		Files.write(f.toPath(), "png".getBytes(StandardCharsets.US_ASCII));
		Media.path = f.getPath();
		Robolectric.setupContentProvider(Media.class, "test.media");

		assertEquals(f.getPath(), AH.getPath(a, Uri.fromFile(f)));
		// The content uri is resolved through the provider's _data column; id 8 has no row, so the
		// path is null.
		assertEquals(f.getPath(), AH.getPath(a, Uri.parse("content://test.media/images/7")));
		assertNull(AH.getPath(a, Uri.parse("content://test.media/images/8")));

		// the uri given to other apps goes through the manifest's FileProvider, which knows the file
		Uri shared = AH.getIntentFileUri(a, f);
		// The authority is the application id plus ".fileprovider", as declared in the manifest,
		// and the type comes from the .png extension.
		assertEquals("com.zalvotec.PhotoEditor.fileprovider", shared.getAuthority());
		assertEquals("image/png", a.getContentResolver().getType(shared));
		try (Cursor c = a.getContentResolver().query(shared, null, null, null, null))
		{
			assertTrue(c.moveToFirst());
			assertEquals("a b.png", c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
			assertEquals(3, c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
		}

		// The path is taken from the intent's data or, for a send intent, from EXTRA_STREAM; an
		// intent with neither gives null.
		assertEquals(f.getPath(), AH.getIntentFilePath(new Intent(Intent.ACTION_EDIT, Uri.fromFile(f))));
		assertEquals(f.getPath(), AH.getIntentFilePath(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f))));
		assertNull(AH.getIntentFilePath(new Intent(Intent.ACTION_MAIN)));
	}
}
