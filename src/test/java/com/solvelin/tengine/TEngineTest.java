/*
 * Tests the GL engine on worker threads. inWorker runs each body on a new thread and rethrows its
 * failure here. Tests that bind a context call readCapabilities first. The tests cover: binding is
 * refused on the UI thread; context setters return the state they replace so it can be put back; a
 * wrapped context shares, and on destroy kills, its share; TProgram builds shader declarations
 * from its public fields; and the texture pool hands back released textures by exact size.
 */
package com.solvelin.tengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.graphics.Rect;
import android.opengl.GLES20;

import com.solvelin.tengine.context.TContext;
import com.solvelin.tengine.context.TEgl;
import com.solvelin.tengine.programs.TProgram;
import com.solvelin.tengine.programs.vars.attributes.TAttributeVec2;
import com.solvelin.tengine.programs.vars.uniforms.TUniformBool;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec4;
import com.solvelin.tengine.textures.TStoreTexturePool;
import com.solvelin.tengine.textures.TTexture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Rules of the GL engine, on the GL stand-in (src/test/java/com/solvelin/tengine/standin) */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TEngineTest {

	/** Runs the code on a new thread (GL code must not run on the UI thread) and rethrows its failure */
	static void inWorker(Runnable code) throws Throwable {
		// The thread's failure is carried out through an AtomicReference, since JUnit would not
		// see an exception thrown on another thread.
		AtomicReference<Throwable> error = new AtomicReference<>();
		Thread t = new Thread(() -> {
			try {
				code.run();
			} catch (Throwable e) {
				error.set(e);
			}
		});
		t.start();
		// Joining orders the thread's write of the error before it is read here.
		t.join();
		if (error.get() != null)
			throw error.get();
	}

	/** Reads the GPU capabilities once; their report to the editor fails as no editor is open */
	static void readCapabilities() throws Throwable {
		inWorker(() -> {
			try {
				TEgl.insureCapabilitiesRead();
			} catch (RuntimeException noEditor) {
				// TEA.updateGpuInfo() needs an active activity; the capabilities are read before it
			}
		});
		// The flag must be set even when the report after the read throws.
		assertTrue(TEgl.CAPABILITIES_READ);
	}

	@Test
	public void eglRefusesToBindOnTheUiThread() {
		try {
			// This is called on the test thread, which Robolectric runs as the main thread, so the
			// bind must throw.
			TEgl.bindCompatible();
			fail();
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void contextSettersReturnThePreviousStateAndRestoreIt() throws Throwable {
		readCapabilities();
		inWorker(() -> {
			TEgl.bindCompatible(20, 10, null);
			TContext c = TEgl.context();
			// setViewport returns the previous rectangle. Here 0,0,20,10 is the bound 20 by 10
			// surface, and x,y,w,h 1,2,3,4 comes back as Rect 1,2,4,6 from the next call.
			assertEquals(new Rect(0, 0, 20, 10), c.setViewport(1, 2, 3, 4));
			assertEquals(new Rect(1, 2, 4, 6), c.setViewport(new Rect(0, 0, 20, 10)));

			Rect oldScissor = c.setScissor(new Rect(5, 5, 8, 9));
			assertEquals(new Rect(5, 5, 8, 9), c.getScissor());
			assertEquals(new Rect(5, 5, 8, 9), c.setScissor(oldScissor));
			assertEquals(oldScissor, c.getScissor());

			// Boolean setters return the previous flag. Scissor test and blending both start off.
			assertEquals(false, c.setScissorTestEnabled(true));
			assertEquals(true, c.setScissorTestEnabled(false));
			assertEquals(false, c.setBlendEnabled(true));
			assertEquals(true, c.setBlendEnabled(false));

			// Each setBlendMode returns the mode it replaced, so old is restored last.
			TContext.BlendMode old = c.setBlendMode(TContext.BlendMode.DST_OVER);
			assertSame(TContext.BlendMode.DST_OVER, c.setBlendMode(TContext.BlendMode.SRC_OVER));
			assertSame(TContext.BlendMode.SRC_OVER, c.setBlendMode(old));
		});
	}

	@Test
	public void shareOfAWrappedContextDiesWithIt() throws Throwable {
		readCapabilities();
		inWorker(() -> {
			TContext c = new TContext(null);
			// The wrapper is built from the first context's display, config and context, and it
			// must reuse that context's share object.
			TContext wrapped = new TContext(c.getEGLDisplay(), c.getEGLConfig(), c.getEGLContext());
			assertSame(c.getShare(), wrapped.getShare());
			wrapped.destroy();
			assertFalse(c.getShare().isAlive());
		});
	}

	/**
	 * The vertex source uses a_position and u_amount, and the fragment source uses u_color and
	 * u_amount. Neither uses u_unused.
	 */
	public static class Probe extends TProgram {
		public TUniformFloat u_amount = new TUniformFloat();
		public TUniformVec4 u_color = new TUniformVec4();
		public TUniformBool u_unused = new TUniformBool();
		public TAttributeVec2 a_position = new TAttributeVec2();

		Probe() {
			super("varying vec2 v_uu;\nvoid main() { v_uu = a_position; gl_Position = vec4(a_position * u_amount, 0., 1.); }",
					"varying vec2 v_uu;\nvoid main() { gl_FragColor = u_color * u_amount; }");
		}
	}

	public static class SubProbe extends Probe {
		public TUniformFloat u_amount = new TUniformFloat(); // hides Probe's
	}

	@Test
	public void programDeclaresEachUniformFromItsFieldsOnce() throws Throwable {
		readCapabilities();
		inWorker(() -> {
			TEgl.bindCompatible();
			// SubProbe carries two u_amount fields, yet each shader must declare it only once.
			SubProbe p = new SubProbe();
			p.a_position.set(new float[]{-1, -1, 1, -1, -1, 1, 1, 1});
			p.draw();

			int[] program = new int[1], count = new int[1], shaders = new int[2];
			// The draw leaves its program current, so its two attached shaders can be read back.
			GLES20.glGetIntegerv(GLES20.GL_CURRENT_PROGRAM, program, 0);
			GLES20.glGetAttachedShaders(program[0], 2, count, 0, shaders, 0);
			assertEquals(2, count[0]);
			String vertex = GLES20.glGetShaderSource(shaders[0]), fragment = GLES20.glGetShaderSource(shaders[1]);

			assertEquals(1, occurrences(vertex, "uniform float u_amount;"));
			assertEquals(1, occurrences(vertex, "attribute vec2 a_position;"));
			assertEquals(0, occurrences(vertex, "u_color;"));
			assertEquals(1, occurrences(fragment, "uniform float u_amount;"));
			assertEquals(1, occurrences(fragment, "uniform vec4 u_color;"));
			assertEquals(0, occurrences(fragment, "a_position;"));
			assertEquals(0, occurrences(vertex + fragment, "u_unused"));
			// The generated fragment source must also contain a default float precision.
			assertTrue(fragment.contains("precision mediump float;"));
		});
	}

	@Test
	public void programDeclaresAUniformSetAfterAnEarlierDraw() throws Throwable {
		readCapabilities();
		inWorker(() -> {
			TEgl.bindCompatible();
			Probe p = new Probe();
			// u_color is null at the first draw, so it is left out. The second draw must pick up
			// the new field and declare it once.
			p.u_color = null;
			p.draw();
			p.u_color = new TUniformVec4();
			p.draw();

			int[] program = new int[1], count = new int[1], shaders = new int[2];
			GLES20.glGetIntegerv(GLES20.GL_CURRENT_PROGRAM, program, 0);
			GLES20.glGetAttachedShaders(program[0], 2, count, 0, shaders, 0);
			assertEquals(1, occurrences(GLES20.glGetShaderSource(shaders[1]), "uniform vec4 u_color;"));
		});
	}

	private static int occurrences(String s, String what) {
		// Counts non-overlapping literal matches. Quoting keeps the spaces and semicolons literal.
		int n = 0;
		for (Matcher m = Pattern.compile(Pattern.quote(what)).matcher(s); m.find(); )
			n++;
		return n;
	}

	@Test
	public void poolReusesAReleasedTextureOfTheSameSizeOnly() {
		// Reuse needs an exact width and height match. 8 by 16 does not take the released 16 by 8,
		// and once that texture is taken again the next 16 by 8 is new.
		TStoreTexturePool pool = new TStoreTexturePool(0);
		TTexture t = pool.obtain(16, 8);
		pool.release(t);
		TTexture other = pool.obtain(8, 16);
		assertNotSame(t, other);
		assertSame(t, pool.obtain(16, 8));
		assertNotSame(t, pool.obtain(16, 8));

		pool.release(new TTexture(4, 4, true)); // read-only textures are not pooled
		// Obtaining 4 by 4 after the read-only release yields a writable texture.
		assertEquals(false, pool.obtain(4, 4).isReadOnly());
	}
}
