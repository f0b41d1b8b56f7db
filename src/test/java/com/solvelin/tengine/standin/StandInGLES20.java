// Stand-in for the GLES20 driver (android.opengl.GLES20 natives) under Robolectric, which has no GPU. It hands
// out names for textures, framebuffers, shaders and programs, keeps shader sources, reports shaders
// compiled and programs linked, gives uniform and attribute locations, limits and version strings, and tracks
// the bound program and framebuffer of each thread. It computes no pixels: draws and clears do nothing and
// glReadPixels leaves the buffer as it is (zeros). Every other GLES20 call keeps Robolectric's default (does
// nothing, returns 0).
package com.solvelin.tengine.standin;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * All objects of every kind take their names from one counter starting at 1, so no two share a
 * name and none is 0. Sources, attachments and locations sit in static maps under the class lock,
 * because the view's GL thread and the test thread both call in. Bindings are kept per thread
 * instead. Names are never checked, so a name that was never created still takes a source,
 * attachments and locations.
 */
@Implements(GLES20.class)
public class StandInGLES20 {
	/** Texture and viewport limit, the pbuffer limit of the stand-in EGLImpl */
	private static final int MAX_SIZE = 4096;
	/**
	 * The resetter leaves this alone, so names keep rising across tests and no test gets a name
	 * from an earlier one.
	 */
	private static final AtomicInteger names = new AtomicInteger(1);
	private static final Map<Integer, String> sources = new HashMap<>();
	private static final Map<Integer, List<Integer>> attached = new HashMap<>();
	/**
	 * Per program, a map from a prefixed name ("u " or "a ") to its location.
	 */
	private static final Map<Integer, Map<String, Integer>> locations = new HashMap<>();
	/** Bound program and framebuffer of each thread */
	private static final ThreadLocal<int[]> bound = ThreadLocal.withInitial(() -> new int[2]);

	/**
	 * Runs between tests and empties the maps; the counter and each thread's bindings stay as they
	 * are.
	 */
	@Resetter
	public static synchronized void reset() {
		sources.clear();
		attached.clear();
		locations.clear();
	}

	/**
	 * Writes n consecutive names starting at out[offset]; n of 0 writes nothing.
	 */
	private static void _gen(int n, int[] out, int offset) {
		for (int i = 0; i < n; i++)
			out[offset + i] = names.getAndIncrement();
	}

	@Implementation protected static void glGenTextures(int n, int[] textures, int offset) { _gen(n, textures, offset); }
	@Implementation protected static void glGenFramebuffers(int n, int[] framebuffers, int offset) { _gen(n, framebuffers, offset); }
	@Implementation protected static int glCreateShader(int type) { return names.getAndIncrement(); }
	@Implementation protected static int glCreateProgram() { return names.getAndIncrement(); }

	@Implementation protected static synchronized void glShaderSource(int shader, String source) { sources.put(shader, source); }
	@Implementation protected static synchronized String glGetShaderSource(int shader) { return sources.get(shader); }

	@Implementation protected static synchronized void glAttachShader(int program, int shader) {
		// Attaching one shader twice lists it twice; nothing detaches, so a list only grows until
		// reset.
		attached.computeIfAbsent(program, p -> new ArrayList<>()).add(shader);
	}

	/**
	 * Copies at most maxCount names in attach order and stores that number in count; an unknown
	 * program gives 0.
	 */
	@Implementation protected static synchronized void glGetAttachedShaders(int program, int maxCount, int[] count, int countOffset, int[] shaders, int shadersOffset) {
		List<Integer> s = attached.getOrDefault(program, new ArrayList<>());
		int n = Math.min(maxCount, s.size());
		for (int i = 0; i < n; i++)
			shaders[shadersOffset + i] = s.get(i);
		count[countOffset] = n;
	}

	/**
	 * Only the compile status is answered (true); every other query, the info log length among
	 * them, reads 0.
	 */
	@Implementation protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
		params[offset] = pname == GLES20.GL_COMPILE_STATUS ? GLES20.GL_TRUE : 0;
	}

	/**
	 * Linking always succeeds, and the attached count follows glAttachShader; other queries read
	 * 0.
	 */
	@Implementation protected static synchronized void glGetProgramiv(int program, int pname, int[] params, int offset) {
		params[offset] = pname == GLES20.GL_LINK_STATUS ? GLES20.GL_TRUE
				: pname == GLES20.GL_ATTACHED_SHADERS ? attached.getOrDefault(program, new ArrayList<>()).size() : 0;
	}

	/**
	 * The prefixes keep a uniform and an attribute of the same name apart.
	 */
	@Implementation protected static int glGetUniformLocation(int program, String name) { return _location(program, "u " + name); }
	@Implementation protected static int glGetAttribLocation(int program, String name) { return _location(program, "a " + name); }

	private static synchronized int _location(int program, String key) {
		Map<String, Integer> m = locations.computeIfAbsent(program, p -> new HashMap<>());
		// A new key gets the size of the map before it is inserted, so locations count up from 0
		// in the order of first query. Uniform x and then attribute p give 0 and 1, and asking for
		// x again gives 0. No name gets -1, so every name looks active.
		return m.computeIfAbsent(key, k -> m.size());
	}

	/**
	 * Index 0 holds the calling thread's program and index 1 its framebuffer; glGetIntegerv reads
	 * both back.
	 */
	@Implementation protected static void glUseProgram(int program) { bound.get()[0] = program; }
	@Implementation protected static void glBindFramebuffer(int target, int framebuffer) { bound.get()[1] = framebuffer; }
	@Implementation protected static int glCheckFramebufferStatus(int target) { return GLES20.GL_FRAMEBUFFER_COMPLETE; }

	@Implementation protected static void glGetIntegerv(int pname, int[] params, int offset) {
		switch (pname) {
			case GLES20.GL_MAX_TEXTURE_SIZE: params[offset] = MAX_SIZE; break;
			// Fills two entries, width and then height, so params needs room at offset + 1.
			case GLES20.GL_MAX_VIEWPORT_DIMS: params[offset] = params[offset + 1] = MAX_SIZE; break;
			case GLES20.GL_MAX_TEXTURE_IMAGE_UNITS: params[offset] = 8; break;
			case GLES20.GL_MAX_FRAGMENT_UNIFORM_VECTORS: params[offset] = 256; break;
			case GLES20.GL_CURRENT_PROGRAM: params[offset] = bound.get()[0]; break;
			case GLES20.GL_FRAMEBUFFER_BINDING: params[offset] = bound.get()[1]; break;
			default: params[offset] = 0;
		}
	}

	@Implementation protected static String glGetString(int name) {
		switch (name) {
			case GLES20.GL_VENDOR: return "Robolectric stand-in";
			case GLES20.GL_RENDERER: return "No GPU (stand-in)";
			case GLES20.GL_VERSION: return "OpenGL ES 2.0 stand-in";
			case GLES20.GL_SHADING_LANGUAGE_VERSION: return "OpenGL ES GLSL ES 1.00 stand-in";
			case GLES20.GL_EXTENSIONS: return "GL_OES_texture_npot";
			default: return null;
		}
	}
}
