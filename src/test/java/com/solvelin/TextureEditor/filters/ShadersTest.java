/*
 * Finds every concrete FilterProgram in the filters package by walking its compiled class
 * directory. It collects the shader sources of each program, of the passes a Filter queues, and of
 * every blend operation. Each vertex and fragment pair is then compiled and linked by
 * glslangValidator with a config tightened to ES 2.0 limits. Other tests cover what presets set,
 * equality that ignores what a run sets, the order of queued passes, blend code replacing its
 * marker, and how apply grows the rect on a thread with GL bound. A plain Application is
 * configured, so the app's own application class does not take part.
 */
package com.solvelin.TextureEditor.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.BlendFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.filters.helpers.FilterPassQueue;
import com.solvelin.tengine.context.TEgl;
import com.solvelin.tengine.textures.TStoreTexturePool;
import com.solvelin.tengine.textures.TTexture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The shaders of every program of the filters package, assembled as TProgram hands them to GL,
 * compiled and linked by glslangValidator (Debian's glslang-tools) under the limits of OpenGL ES 2.0
 * (GLSL ES 1.00 appendix A: constant loops, constant indexing); and the rules filters are built on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShadersTest {
	/**
	 * Used to rebuild class names from file paths, and to shorten names in the pass-order check.
	 */
	private static final String PACKAGE = "com.solvelin.TextureEditor.filters";

	/** A program of each class of the package (nested ones included) that has a no-arg constructor */
	static List<FilterProgram> allPrograms() throws Exception {
		ClassLoader loader = FilterProgram.class.getClassLoader();
		// the directory of the package's main classes (the test classes may have one of their own)
		URL url = loader.getResource(FilterProgram.class.getName().replace('.', '/') + ".class");
		Path root = Paths.get(url.toURI()).getParent();
		List<Path> files;
		try (Stream<Path> s = Files.walk(root)) {
			// Walks subdirectories too and sorts the paths, so discovery order and map order are
			// the same on every run.
			files = s.filter(p -> p.toString().endsWith(".class")).sorted().collect(Collectors.toList());
		}
		List<FilterProgram> programs = new ArrayList<>();
		for (Path f : files) {
			// For example, abstracts/BlendFilter.class becomes PACKAGE.abstracts.BlendFilter. A
			// nested GlintFilter$ThresholdPass.class keeps its $, which is the binary name
			// Class.forName expects.
			String name = PACKAGE + "." + root.relativize(f).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
			// Loads without initializing, so classes that are skipped never run their static
			// initializers.
			Class<?> c = Class.forName(name, false, loader);
			// Interfaces carry the abstract modifier too, so they are skipped along with abstract
			// classes.
			if (!FilterProgram.class.isAssignableFrom(c) || Modifier.isAbstract(c.getModifiers()))
				continue;
			Constructor<?> constructor;
			try {
				// Also finds private constructors; setAccessible below makes them callable.
				constructor = c.getDeclaredConstructor();
			} catch (NoSuchMethodException e) {
				// passes made by their filter are reached through its queue
				if (c.getEnclosingClass() != null)
					continue;
				// A top-level program without a no-arg constructor fails the discovery instead of
				// being silently left out.
				throw new AssertionError(name + " has no no-arg constructor", e);
			}
			constructor.setAccessible(true);
			programs.add((FilterProgram) constructor.newInstance());
		}
		return programs;
	}

	/** The vertex and fragment sources of each program and of the passes it queues, by a label */
	static Map<String, String[]> allSources() throws Exception {
		Map<String, String[]> sources = new LinkedHashMap<>();
		for (FilterProgram p : allPrograms()) {
			List<FilterProgram> programs = new ArrayList<>();
			programs.add(p);
			// When the queue holds p itself, as with GlintFilter and BoxBlurFilter below, that
			// entry gets p's plain label, and its put replaces p's entry instead of adding one.
			if (p instanceof Filter) {
				FilterPassQueue queue = new FilterPassQueue();
				p.queuePasses(queue);
				programs.addAll(queue.getPrograms());
			}
			for (FilterProgram q : programs) {
				String label = p.getClass().getName() + (q != p ? " pass " + q.getClass().getName() : "");
				// A blend filter's fragment source depends on u_operation, so it is compiled once
				// per operation; the instance keeps the last operation set.
				if (q instanceof BlendFilter)
					for (BlendFilter.BlendOperation op : BlendFilter.BlendOperation.values()) {
						((BlendFilter) q).u_operation.set(op.getId());
						sources.put(label + " " + op, q.getShaderSources());
					}
				else
					sources.put(label, q.getShaderSources());
			}
		}
		return sources;
	}

	/** glslangValidator's limits with those of OpenGL ES 2.0 (appendix A of GLSL ES 1.00) */
	static File strictConfig(File dir) throws Exception {
		// -c prints glslangValidator's default limits. In multi-line mode the regex switches to 0
		// the lines for non-inductive for loops, while and do-while loops, and every
		// general…Indexing entry.
		String conf = run("glslangValidator", "-c").replaceAll(
				"(?m)^(nonInductiveForLoops|whileLoops|doWhileLoops|general\\w+Indexing) 1$", "$1 0");
		File f = new File(dir, "es2.conf");
		Files.write(f.toPath(), conf.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	private static String run(String... command) throws IOException, InterruptedException {
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		// The output is read to its end before waitFor, so a process with a lot of output cannot
		// block on a full pipe.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		// A non-zero exit is marked by the "exit N" prefix, which callers test for, and the output
		// is kept for the failure message.
		return p.exitValue() == 0 ? out : "exit " + p.exitValue() + "\n" + out;
	}

	@Test
	public void everyShaderCompilesAndLinks() throws Exception {
		File dir = Files.createTempDirectory("shaders").toFile();
		File conf = strictConfig(dir);
		Map<String, String[]> sources = allSources();
		List<String> failures = new ArrayList<>();
		int n = 0;
		for (Map.Entry<String, String[]> e : sources.entrySet()) {
			// The numbered names keep every pair apart. The .vert and .frag extensions tell
			// glslangValidator each stage, and -l links the two.
			File vertex = new File(dir, n + ".vert"), fragment = new File(dir, n + ".frag");
			n++;
			Files.write(vertex.toPath(), e.getValue()[0].getBytes(StandardCharsets.UTF_8));
			Files.write(fragment.toPath(), e.getValue()[1].getBytes(StandardCharsets.UTF_8));
			String out = run("glslangValidator", "-l", conf.getPath(), vertex.getPath(), fragment.getPath());
			if (out.startsWith("exit "))
				failures.add(e.getKey() + ":\n" + out + "\n" + e.getValue()[0] + "\n" + e.getValue()[1]);
		}
		// Guards against discovery finding nothing, since an empty map would report zero failures.
		assertTrue(sources.containsKey(GlowFilter.class.getName()));
		// The temporary directory is flat, holding only the written files and the config, so
		// deleting them leaves it empty to remove.
		for (File f : dir.listFiles())
			f.delete();
		dir.delete();
		// The message lists each failing label with the validator's output and both sources.
		assertEquals(failures.size() + " of " + n + " programs fail\n" + String.join("\n\n", failures), 0, failures.size());
	}

	@Test
	public void presetsSetTheUniformsTheirToolsRead() {
		// 800×600 bounds whose corner is at (100, 50); the shorter side is 600.
		Rect bounds = new Rect(100, 50, 900, 650);

		// A single preset sigma sets both the x and y sigma.
		GaussianFilter gaussian = new GaussianFilter.Preset(0, "Strong", 4f).createFilter(bounds);
		assertEquals(4f, gaussian.getSigmaX_c(), 0);
		assertEquals(4f, gaussian.u_sigma_c.getY(), 0);

		BoxBlurFilter box = new BoxBlurFilter.Preset(0, "Fast Run", 10f, 0, 5).createFilter(bounds);
		assertEquals(10f, box.getRadiusX_c(), 0);
		assertEquals(0f, box.getRadiusY_c(), 0);
		assertEquals(5, box.getIterations());
		assertTrue(box.getPremultiplyAlpha());

		// Arguments traced: amount .3, length 12, gaussian sigma 3, glint-only true.
		GlintFilter glint = new GlintFilter.Preset(0, "x", .5f, .3f, 12f, 3f, true).createFilter(bounds);
		assertEquals(.3f, glint.u_amount.get(), 0);
		assertEquals(3f, glint.gaussian.getSigmaX_c(), 0);
		assertEquals(12f, glint.u_length_c.get(), 0);
		assertTrue(glint.u_glintOnly.get());

		// fractions of the bounds become canvas pixels: sizes of the shorter side, centers from the bounds' corner
		assertEquals(80f, new BlockFilter.Preset(0, "Huge", 2f / 15).createFilter(bounds).u_blockSize_c.get(), 1e-3);
		FlareFilter flare = new FlareFilter.Preset(0, "Sun", 0xFFFFFF99, .1f, 10, .5f, 15, .875f, .125f, .3f).createFilter(bounds);
		// Centre x is 100 + .875 × 800 = 800, and y is 50 + .125 × 600 = 125. The radius 180 is .3
		// × 600 and the ring width 60 is .1 × 600.
		assertEquals(100 + .875f * 800, flare.u_center_cc.getX(), 1e-3);
		assertEquals(50 + .125f * 600, flare.u_center_cc.getY(), 1e-3);
		assertEquals(180f, flare.u_radius_c.get(), 1e-3);
		assertEquals(60f, flare.u_ringWidth_c.get(), 1e-3);
		assertEquals(0xFFFFFF99, flare.u_color.get().getAsColor());
		KaleidoscopeFilter kaleidoscope = new KaleidoscopeFilter.Preset(0, "Cross", 4, 45, 135, .5f, .5f, 1).createFilter(bounds);
		assertEquals(4, kaleidoscope.u_sides.get());
		// 45° becomes π/4 radians; the centre .5 gives 100 + 400 = 500, and radius 1 gives 600.
		assertEquals(Math.PI / 4, kaleidoscope.u_angleRad.get(), 1e-6);
		assertEquals(500f, kaleidoscope.u_center_cc.getX(), 1e-3);
		assertEquals(600f, kaleidoscope.u_radius_c.get(), 1e-3);
		FadeFilter fade = new FadeFilter.Preset(0, "Cut Corner", 45f, 1, 1f, .5f, true).createFilter(bounds);
		// The start 600 is 1 × 600, and the width 300 is .5 × 600.
		assertEquals(600f, fade.u_fadeStart_c.get(), 1e-3);
		assertEquals(300f, fade.u_fadeWidth_c.get(), 1e-3);
		assertTrue(fade.u_invert.get());
		LookupFilter lookup = new LookupFilter.Preset(0, "Water", LookupFilter.Type.RGB, 0xFF000000, 0xFF00ABFF, 0xFFFFFFFF).createFilter(bounds);
		assertEquals(3, lookup.u_noColors.get());
		assertEquals(0xFF00ABFF, lookup.u_color2.get().getAsColor());
		assertEquals(LookupFilter.Type.RGB, LookupFilter.Type.getById(lookup.u_type.get()));
		GrayscaleFilter gray = new GrayscaleFilter.Preset(0, "Ntsc Luma", GrayscaleFilter.Composition.NTSC_LUMA).createFilter(bounds);
		assertEquals(GrayscaleFilter.Composition.NTSC_LUMA, GrayscaleFilter.Composition.getById(gray.u_composition.get()));
		LaplaceFilter laplace = new LaplaceFilter.Preset(0, "Dark Strong", 16, false).createFilter(bounds);
		assertEquals(16f, laplace.rangePass.u_contrast.get(), 0);
		assertFalse(laplace.rangePass.u_invert.get());
		assertEquals(3f, new HighPassFilter.Preset(0, "x", 3).createFilter(bounds).gaussian.getSigmaX_c(), 0);
		assertEquals(BlendFilter.BlendOperation.SCREEN.getId(), new FourColorFilter.Preset(0, "Blue Sky", 0xFF0000FF, -1, -1, 0xFF0000FF,
				BlendFilter.BlendOperation.SCREEN).createFilter(bounds).u_operation.get());

		// equal presets make equal filters (thumbnail cache keys)
		assertEquals(new GaussianFilter(4), gaussian);
		assertEquals(new GaussianFilter(4).hashCode(), gaussian.hashCode());
		// Changing sigma to 5 breaks equality with a sigma-4 filter; the glint differs from one
		// built with sigma 4 by its sigma alone.
		gaussian.setSigma(5);
		assertFalse(new GaussianFilter(4).equals(gaussian));
		assertFalse(new GlintFilter(.5f, .3f, 12f, 4f, true).equals(glint));
	}

	@Test
	public void splitFilterQueuesItsSecondaryPassesThenItself() {
		GlintFilter glint = new GlintFilter(.5f, .3f, 12f, 3f, false);
		FilterPassQueue queue = new FilterPassQueue();
		glint.queuePasses(queue);
		List<String> classes = new ArrayList<>();
		for (FilterProgram p : queue.getPrograms())
			classes.add(p.getClass().getName().replace(PACKAGE + ".", ""));
		// Secondary passes come first, then the filter itself. GlintFilter's threshold pass leads,
		// followed by its gaussian's horizontal pass, the gaussian, and finally the glint.
		assertEquals("[GlintFilter$ThresholdPass, GaussianFilter$HorizontalPass, GaussianFilter, GlintFilter]", classes.toString());
		assertSame(glint, queue.getPrograms().get(3));
		assertSame(glint.gaussian, queue.getPrograms().get(2));

		// what a run sets is no part of the filter's value (thumbnail cache keys)
		GlowFilter glow = new GlowFilter(.5f);
		// The hash is taken before the filter is queued, and must survive queueing so cached
		// thumbnails still match.
		int hash = glow.hashCode();
		glow.queuePasses(new FilterPassQueue());
		assertEquals(hash, glow.hashCode());

		BoxBlurFilter box = new BoxBlurFilter(2, 2, 3);
		queue = new FilterPassQueue();
		box.queuePasses(queue);
		// Six programs in all, with the filter itself last.
		assertEquals(6, queue.size());
		assertSame(box, queue.getPrograms().get(5));
	}

	@Test
	public void blendFilterPutsTheChosenOperationsCodeAtTheMarker() {
		GradientFilter gradient = new GradientFilter(0xFFFF0000, 0xFF0000FF, GradientFilter.Type.LINEAR, 0, false,
				GradientFilter.Interpolation.LINEAR, 0, 0, BlendFilter.BlendOperation.SCREEN);
		String fragment = gradient.getShaderSources()[1];
		// The marker must be fully replaced. The screen code, written with the names gc and tc,
		// carries the formula 1 − (1 − s)(1 − b).
		assertFalse(fragment.contains(BlendFilter.MARKER_BLEND));
		String screen = BlendFilter.BlendOperation.SCREEN.getCode("gc", "tc");
		assertTrue(fragment.contains(screen));
		assertTrue(screen.contains("1. - (1. - bs_) * (1. - bb_)"));
		assertFalse(fragment.contains(BlendFilter.BlendOperation.MULTIPLY.getCode("gc", "tc")));

		// the tool's choice takes effect on the next draw
		gradient.u_operation.set(BlendFilter.BlendOperation.MULTIPLY.getId());
		// The sources are rebuilt on each call, so a new u_operation shows up without building a
		// new filter.
		assertTrue(gradient.getShaderSources()[1].contains(BlendFilter.BlendOperation.MULTIPLY.getCode("gc", "tc")));
		// getById must map every id back to its own operation.
		for (BlendFilter.BlendOperation op : BlendFilter.BlendOperation.values())
			assertSame(op, BlendFilter.BlendOperation.getById(op.getId()));
	}

	@Test
	public void applyRunsThePassesAndGrowsTheRectByTheBlur() throws Throwable {
		AtomicReference<Throwable> error = new AtomicReference<>();
		// GL is bound on a separate thread. Any error is kept and rethrown after join, since a
		// failed assertion on another thread would not fail the test.
		Thread t = new Thread(() -> {
			try {
				try {
					TEgl.insureCapabilitiesRead();
				} catch (RuntimeException noEditor) {
					// reporting the capabilities needs an open editor; they are read before
				}
				TEgl.bindCompatible();
				// source is 10×20, the same size as rect.
				TStoreTexturePool pool = new TStoreTexturePool(0);
				TTexture source = pool.obtain(10, 20);
				Rect rect = new Rect(5, 5, 15, 25);
				TTexture result = new GlowFilter(.5f).apply(source, rect, pool);
				// blur 2 reaches 6 pixels on each side
				assertEquals(new Rect(-1, -1, 21, 31), rect);
				assertEquals(22, result.getWidth());
				assertEquals(32, result.getHeight());
				assertNotSame(source, result);

				rect = new Rect(5, 5, 15, 25);
				// A zero-sigma gaussian leaves the rect as it was, yet still returns a texture
				// other than the source.
				result = new GaussianFilter(0).apply(source, rect, pool);
				assertEquals(new Rect(5, 5, 15, 25), rect);
				assertNotSame(source, result);
			} catch (Throwable e) {
				error.set(e);
			}
		});
		t.start();
		t.join();
		if (error.get() != null)
			throw error.get();
	}
}
