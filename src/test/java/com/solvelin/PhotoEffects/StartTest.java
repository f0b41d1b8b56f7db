/*
 * Runs the start path with native graphics so views draw real pixels. The test saves a screenshot
 * of the launcher gallery, then opens the tapped image in the editor and saves a second
 * screenshot.
 */
package com.solvelin.PhotoEffects;

import static com.solvelin.PhotoEffects.PEDriver.*;
import static org.junit.Assert.assertEquals;

import android.widget.AdapterView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.solvelin.PhotoEffects.activities.editor.PEEditorActivity;
import com.solvelin.PhotoEffects.activities.search.PESearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start command: the launcher's gallery (target/pe-gallery.png), then the editor on a tapped image (target/pe-editor.png). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest
{
	@Test
	public void galleryThenEditor() throws Exception
	{
		// a.png is added at time 0 and b.png (200x300) at time 1, so b.png comes first.
		PESearchActivity g = gallery(png("a.png", 300, 200, 0xff3366cc), png("b.png", 200, 300, 0xffcc6633));
		DrawerLayout dl = (DrawerLayout) GalleryTest.find(g.getWindow().getDecorView(), DrawerLayout.class, 0);
		dl.closeDrawer(GravityCompat.START, false); // no slide: the shot shows the gallery, not a fading scrim
		// A condition that never holds runs every round, so the drawer and the grid settle before
		// the shot.
		waitFor(() -> false);
		shot(g, "target/pe-gallery.png");

		AdapterView<?> v = grid(g);
		// Position 0 is b.png, which is why the editor's canvas width must be 200.
		v.performItemClick(v.getChildAt(0), 0, 0);
		PEEditorActivity e = editor(started(g, PEEditorActivity.class));
		assertEquals(200, e.getSelectedTab().getDocument().getCanvasWidth());
		shot(e, "target/pe-editor.png");
	}
}
