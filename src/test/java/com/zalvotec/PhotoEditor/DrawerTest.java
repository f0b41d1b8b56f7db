/*
 * Taps drawer items as a user would, starting from the gallery (or from the editor for feedback),
 * then follows the activity each item starts and checks the editor's document, tool or stored
 * result. editorFrom picks up the editor that the gallery started and waits until its document has
 * a layer, because the document is made after the activity is set up. The media store holds no
 * images here, so the grid stays empty.
 */
package com.zalvotec.PhotoEditor;

import static com.zalvotec.PhotoEditor.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.RatingBar;

import com.zalvotec.BitmapEditor.BEFragment;
import com.zalvotec.BitmapEditor.BEFragment.ToolType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.OutputStream;

/** The drawer's items, chosen in the gallery (or the editor) as the user does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawerTest
{
	/** the editor that the gallery's drawer item starts, with its document made */
	static PEActivity editorFrom(PESearchActivity g) throws Exception
	{
		PEActivity e = follow(g, PEActivity.class);
		waitFor(() -> e.frag.hasCurTab() && e.frag.getCurTab().getLayers().size() > 0);
		return e;
	}

	static PEActivity editorFrom(int drawerItem) throws Exception
	{
		// No images: the gallery waits only for its options menu.
		PESearchActivity g = gallery();
		drawer(g, drawerItem);
		return editorFrom(g);
	}

	@Test
	public void newMakesABlankImageOfTheChosenSize() throws Exception
	{
		PESearchActivity g = gallery();
		drawer(g, R.id.action_drawer_new);
		AlertDialog d = dialog();
		((EditText) d.findViewById(R.id.width)).setText("120");
		((EditText) d.findViewById(R.id.height)).setText("90");
		press(DialogInterface.BUTTON_POSITIVE);
		PEActivity e = editorFrom(g);
		// The dialog's 120×90 gives a document of that size; (60, 45) is its centre pixel, which
		// must hold the default background colour.
		assertEquals(120, e.frag.getCurTab().getWidth());
		assertEquals(90, e.frag.getCurTab().getHeight());
		assertEquals(BEFragment.DEFAULT_NEW_BACKGROUND_COLOR, e.frag.getCurTab().getLayers().get(0).getBitmap().getPixel(60, 45));
	}

	@Test
	public void justDrawStickersAndFramesOpenTheirTools() throws Exception
	{
		PEActivity e = editorFrom(R.id.action_drawer_just_draw);
		// Just draw makes a document as wide as the screen.
		assertEquals(e.getResources().getDisplayMetrics().widthPixels, e.frag.getCurTab().getWidth());
		// The tool is chosen after the document exists, so it is awaited rather than read at once.
		waitFor(() -> e.frag.curAType == ToolType.Pencil);
		assertEquals(ToolType.Pencil, e.frag.curAType);

		PEActivity s = editorFrom(R.id.action_drawer_stickers);
		waitFor(() -> s.frag.curAType == ToolType.Stickers);
		assertEquals(ToolType.Stickers, s.frag.curAType);

		PEActivity f = editorFrom(R.id.action_drawer_frames);
		waitFor(() -> f.frag.curAType == ToolType.Frames);
		assertEquals(ToolType.Frames, f.frag.curAType);
	}

	@Test
	public void cameraPhotoOpensAsANewDocument() throws Exception
	{
		PESearchActivity g = gallery();
		drawer(g, R.id.action_drawer_camera);
		ShadowActivity.IntentForResult r = shadowOf(g).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, r.intent.getAction());
		// the camera app writes its photo through the uri it was given
		Uri out = r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("content", out.getScheme());
		Bitmap photo = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
		try (OutputStream o = app().getContentResolver().openOutputStream(out))
		{
			photo.compress(Bitmap.CompressFormat.JPEG, 90, o);
		}
		// The result carries no data intent, since the photo is already at the output uri.
		shadowOf(g).receiveResult(r.intent, Activity.RESULT_OK, null);
		PEActivity e = editorFrom(g);
		assertEquals(64, e.frag.getCurTab().getWidth());
	}

	@Test
	public void feedbackStoresTheRatingAndMailsIt() throws Exception
	{
		PEActivity e = editor(new Intent("com.zalvotec.PhotoEditor.action.NEW"));
		drawer(e, R.id.rating_stars_container);
		AlertDialog d = dialog();
		((RatingBar) d.findViewById(R.id.rating)).setRating(3);
		((EditText) d.findViewById(R.id.comment)).setText("nice");
		press(DialogInterface.BUTTON_POSITIVE);
		// The started activity wraps the mail intent in EXTRA_INTENT, as a chooser does; a rating
		// of 3 ends the subject with "(3/5)" and is kept in the settings under store_user_rating.
		Intent mail = shadowOf(e).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("(3/5)"));
		assertEquals("nice", mail.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(3, e.getSettings().getInt("store_user_rating", 0));
	}
}
