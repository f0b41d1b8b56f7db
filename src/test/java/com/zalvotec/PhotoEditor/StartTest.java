/*
 * Runs on a fixed 360x640 dp hdpi screen, which sets the size of the two shots. The first test
 * taps from the gallery into the editor; the second checks that three intents from other apps
 * resolve to PEActivity and open the shared image.
 */
package com.zalvotec.PhotoEditor;

import static com.zalvotec.PhotoEditor.AppDriver.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.AdapterView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: the launcher's gallery (target/gallery.png), then the editor on a tapped image
 * (target/editor.png); and the editor as other apps start it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class StartTest
{
	@Test
	public void galleryThenEditor() throws Exception
	{
		PESearchActivity g = gallery(png("a.png", 300, 200, 0xff3366cc), png("b.png", 200, 300, 0xffcc6633));
		g.fragDrawer.closeDrawer();
		DrawerLayout d = g.findViewById(R.id.drawer_layout);
		waitFor(() -> !d.isDrawerOpen(GravityCompat.START));
		// computeScroll settles the drawer's slide so the shot shows no half-open drawer.
		d.computeScroll();
		shot(g, "target/gallery.png");

		AdapterView<?> v = grid(g);
		v.performItemClick(v.getChildAt(0), 0, 0);
		PEActivity e = follow(g, PEActivity.class);
		waitFor(() -> e.frag.hasCurTab() && e.frag.getCurTab().getLayers().size() > 0);
		// Newest first, position 0 holds b.png, the second given, 200 wide.
		assertEquals(200, e.frag.getCurTab().getWidth());
		// A condition that is never true makes waitFor spend its whole wait.
		waitFor(() -> false); // the effects' previews
		shot(e, "target/editor.png");
	}

	@Test
	public void anotherAppsSharedImageOpensInTheEditor() throws Exception
	{
		media(png("s.png", 70, 50, 0xff808000));
		Uri image = Uri.parse("content://media/external/images/media/1");
		for (Intent i : new Intent[]{new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, image), new Intent(Intent.ACTION_VIEW).setDataAndType(image, "image/png"),
				new Intent("imageeditor.intent.action.EDIT_WITH_STICKER").setDataAndType(image, "image/png")})
		{
			// resolveActivity matches the manifest's intent filters, so each intent must be
			// declared there, not only handled.
			ResolveInfo ri = app().getPackageManager().resolveActivity(i, 0);
			assertEquals(PEActivity.class.getName(), ri.activityInfo.name);
			assertEquals(70, editor(i).frag.getCurTab().getWidth());
		}
	}
}
