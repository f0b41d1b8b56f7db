/*
 * Checks that a renderer built on its own queues work until a TRendererView gives it a surface.
 * The work then runs on the renderer's thread, and the renderer takes the view's size. A latch
 * carries completion back from that thread, and idling the main looper lets the view lay out and
 * attach the renderer.
 */
package com.solvelin.tengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;

import com.solvelin.tengine.renderer.TRenderer;
import com.solvelin.tengine.views.TRendererView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TRendererViewTest {

	@Test
	public void rendererInAViewGetsItsSurfaceAndRunsWorkQueuedBeforeIt() throws Throwable {
		TEngineTest.readCapabilities();
		TRenderer renderer = new TRenderer(64, 48);
		CountDownLatch ran = new CountDownLatch(1);
		AtomicReference<String> thread = new AtomicReference<>();
		renderer.runOnceReadyUsync(() -> {
			thread.set(Thread.currentThread().getName());
			ran.countDown();
		});
		assertEquals(1, ran.getCount()); // not ready: queued

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TRendererView view = new TRendererView(activity);
		activity.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		view.setRenderer(renderer);
		// Idling the main looper runs layout and surface setup so the renderer becomes ready.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(ran.await(10, TimeUnit.SECONDS));
		assertNotNull(renderer.getContext());
		// The queued task ran on the renderer's own thread, whose name starts with "TRenderer#".
		assertTrue(thread.get(), thread.get().startsWith("TRenderer#"));
		// The renderer reports the view's size, not the 64 by 48 it was built with.
		assertEquals(view.getWidth(), renderer.getViewWidth_v());
		assertEquals(view.getHeight(), renderer.getViewHeight_v());
		assertTrue(renderer.getContext().getGL() != null);
	}
}
