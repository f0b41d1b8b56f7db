/*
 * Builds, caches and runs a GL program whose variables come from the object's own fields. _fields
 * collects the variable fields once per class by reflection and _values reads their current values
 * in that order. One index then ties a field, its value and its location in Linked together. draw
 * calls _link, which rebuilds the declared sources only when the shader bodies or the set of null
 * fields change. It then finds or builds the Linked program in a per-share map keyed by class and
 * sources. Both static caches are guarded by synchronizing on the maps themselves.
 */
package com.solvelin.tengine.programs;

import android.opengl.GLES20;

import androidx.annotation.NonNull;

import com.solvelin.tengine.context.TContextShare;
import com.solvelin.tengine.context.TEgl;
import com.solvelin.tengine.exceptions.XGLException;
import com.solvelin.tengine.gl.GLThread;
import com.solvelin.tengine.programs.vars.attributes.TAttribute;
import com.solvelin.tengine.programs.vars.uniforms.TUniform;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

/**
 * A GL program whose uniforms and attributes are its TUniform and TAttribute fields (of this class
 * and its subclasses), named like the fields. The shader sources given leave them undeclared: each
 * shader gets a declaration of every variable it mentions, the fragment shader also a precision.
 * Programs are compiled and linked once per context share and source. draw() uploads the values
 * and draws a triangle strip over the attributes' vertices (4 without attributes).
 * Programs are equal when of one class with equal variable values.
 */
public class TProgram implements Serializable {
	private static final long serialVersionUID = -6046307458163218417L;

	private static final String FRAGMENT_PRECISION = ""
			+ "#ifdef GL_FRAGMENT_PRECISION_HIGH\n"
			+ "precision highp float;\n"
			+ "#else\n"
			+ "precision mediump float;\n"
			+ "#endif\n";

	/**
	 * Field order per program class, filled lazily by _fields and never evicted.
	 */
	private static final Map<Class<?>, Field[]> varFields = new HashMap<>();
	/**
	 * Weak keys let a share's program map drop once the share itself is collected; no GL delete
	 * happens here.
	 */
	private static final WeakHashMap<TContextShare, Map<String, Linked>> linked = new WeakHashMap<>();

	@NonNull private final String vertexShader, fragmentShader;
	/**
	 * Caches of getShaderSources; sourcesInput records the input they were built from, and a null
	 * vertexSource after deserialization forces a rebuild.
	 */
	private transient String vertexSource, fragmentSource, sourcesInput;

	public TProgram(@NonNull String vertexShader, @NonNull String fragmentShader) {
		this.vertexShader = vertexShader;
		this.fragmentShader = fragmentShader;
	}

	/** Vertex shader body; subclasses may derive it */
	@NonNull protected String _getVertexShader() { return vertexShader; }
	/** Fragment shader body; subclasses may derive it (e.g. from a mold) */
	@NonNull protected String _getFragmentShader() { return fragmentShader; }

	@GLThread
	public void draw() {
		// Must come before glUseProgram, since linking may create the program on its first use in
		// this share.
		Linked l = _link();
		GLES20.glUseProgram(l.program);
		Object[] values = _values();
		// -1 means no attribute uploaded yet; the vertex count is the smallest over all
		// attributes, so no attribute array is read past its end.
		int vertices = -1;
		for (int i = 0; i < values.length; i++) {
			// A negative location means the linker has no such variable, for instance because no
			// shader mentions it; null fields were never declared and are skipped too.
			if (l.locations[i] < 0 || values[i] == null)
				continue;
			if (values[i] instanceof TUniform)
				((TUniform) values[i]).upload(l.locations[i]);
			else {
				int n = ((TAttribute) values[i]).upload(l.locations[i]);
				// Example: attributes holding 8 and 6 vertices give min(8, 6) = 6.
				vertices = vertices < 0 ? n : Math.min(vertices, n);
			}
		}
		// With no attribute set the shader must make its own positions; 4 strip vertices form two
		// triangles.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertices < 0 ? 4 : vertices);
		// Disabling after the draw keeps these arrays from staying enabled for the next program,
		// whose locations may differ.
		for (int i = 0; i < values.length; i++)
			if (l.locations[i] >= 0 && values[i] instanceof TAttribute)
				GLES20.glDisableVertexAttribArray(l.locations[i]);
	}

	@GLThread @NonNull
	private Linked _link() {
		// Joins both bodies with NUL separators and adds one '0' or '1' per field for null or set,
		// since nullness decides what gets declared; bodies "A" and "B" with fields (set, null)
		// give "A\0B\010".
		StringBuilder sb = new StringBuilder(_getVertexShader()).append('\0').append(_getFragmentShader()).append('\0');
		for (Object v : _values())
			sb.append(v == null ? '0' : '1');
		String input = sb.toString();
		// Rebuilding only on change keeps the regex scans of _declare out of every frame.
		if (vertexSource == null || !input.equals(sourcesInput)) {
			String[] sources = getShaderSources();
			vertexSource = sources[0];
			fragmentSource = sources[1];
			sourcesInput = input;
		}
		TContextShare share = TEgl.contextShare();
		// The class name is part of the key because locations follow the class's field list, so
		// two classes with identical sources still get separate Linked entries.
		String key = getClass().getName() + '\n' + vertexSource + '\n' + fragmentSource;
		// The static map is shared by all programs; Linked is built inside the lock, so compiling
		// and linking happen while holding it.
		synchronized (linked) {
			Map<String, Linked> programs = linked.get(share);
			if (programs == null)
				linked.put(share, programs = new HashMap<>());
			Linked l = programs.get(key);
			if (l == null)
				programs.put(key, l = new Linked(vertexSource, fragmentSource, _fields(getClass())));
			return l;
		}
	}

	/** The vertex and fragment shader sources, as handed to GL */
	@NonNull
	public String[] getShaderSources() {
		// The precision block must precede the fragment declarations, as GLSL ES fragment shaders
		// have no default float precision.
		return new String[]{_declare(_getVertexShader(), true), FRAGMENT_PRECISION + _declare(_getFragmentShader(), false)};
	}

	/** The body preceded by a declaration of each variable it mentions */
	@NonNull
	private String _declare(@NonNull String body, boolean vertex) {
		StringBuilder sb = new StringBuilder();
		Field[] fields = _fields(getClass());
		Object[] values = _values();
		for (int i = 0; i < fields.length; i++) {
			String name = fields[i].getName();
			// The word-boundary match finds "pos" in "pos.x" but not in "position"; null fields
			// are never declared.
			if (values[i] == null || !Pattern.compile("\\b" + name + "\\b").matcher(body).find())
				continue;
			if (values[i] instanceof TUniform)
				sb.append("uniform ").append(((TUniform) values[i]).getGLSLType());
			else if (vertex)
				sb.append("attribute ").append(((TAttribute) values[i]).getGLSLType());
			else
				continue;
			sb.append(' ').append(name).append(";\n");
		}
		return sb.append(body).toString();
	}

	@NonNull
	private Object[] _values() {
		Field[] fields = _fields(getClass());
		Object[] values = new Object[fields.length];
		try {
			for (int i = 0; i < fields.length; i++)
				values[i] = fields[i].get(this);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return values;
	}

	/** Variable fields, superclasses' first; a field hidden by a subclass field of its name counts once */
	@NonNull
	private static Field[] _fields(@NonNull Class<?> c) {
		synchronized (varFields) {
			Field[] r = varFields.get(c);
			if (r == null) {
				Map<String, Field> byName = new LinkedHashMap<>();
				// Recursion ends at TProgram, whose own fields hold no variables, so its list is
				// empty.
				if (c != TProgram.class)
					for (Field f : _fields(c.getSuperclass()))
						byName.put(f.getName(), f);
				for (Field f : c.getDeclaredFields())
					if (!Modifier.isStatic(f.getModifiers()) && (TUniform.class.isAssignableFrom(f.getType()) || TAttribute.class.isAssignableFrom(f.getType()))) {
						f.setAccessible(true);
						// A subclass field of the same name replaces the inherited one but keeps
						// its slot, since LinkedHashMap keeps the first insertion position.
						byName.put(f.getName(), f);
					}
				varFields.put(c, r = byName.values().toArray(new Field[0]));
			}
			return r;
		}
	}

	@Override public int hashCode() {
		// Starts from the class name, matching equals, which needs the same class, and spreading
		// equal values in different classes.
		int h = getClass().getName().hashCode();
		for (Object v : _values())
			h = 31 * h + (v == null ? 0 : v.hashCode());
		return h;
	}

	@Override public boolean equals(Object o) {
		if (o == this)
			return true;
		// An exact class match rather than instanceof, so a subclass never equals its parent and
		// equals stays symmetric.
		if (o == null || o.getClass() != getClass())
			return false;
		// The same class means the same _fields array, so a and b line up index by index.
		Object[] a = _values(), b = ((TProgram) o)._values();
		for (int i = 0; i < a.length; i++)
			if (a[i] == null ? b[i] != null : !a[i].equals(b[i]))
				return false;
		return true;
	}

	/** A linked program and the locations of the variables */
	private static class Linked {
		final int program;
		/**
		 * Parallel to the fields array given to the constructor; -1 where the linker has no such
		 * name.
		 */
		final int[] locations;

		@GLThread
		Linked(@NonNull String vertexSource, @NonNull String fragmentSource, @NonNull Field[] fields) {
			int vs = _compile(GLES20.GL_VERTEX_SHADER, vertexSource);
			int fs = _compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
			program = GLES20.glCreateProgram();
			GLES20.glAttachShader(program, vs);
			GLES20.glAttachShader(program, fs);
			GLES20.glLinkProgram(program);
			// deleted with the program
			GLES20.glDeleteShader(vs);
			GLES20.glDeleteShader(fs);
			int[] status = new int[1];
			GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
			if (status[0] != GLES20.GL_TRUE) {
				String log = GLES20.glGetProgramInfoLog(program);
				// Deleted before throwing so a failed link leaves no program behind.
				GLES20.glDeleteProgram(program);
				throw new XGLException("Program link failed: " + log + "\n" + vertexSource + "\n" + fragmentSource);
			}
			locations = new int[fields.length];
			for (int i = 0; i < fields.length; i++) {
				String name = fields[i].getName();
				// Chooses the lookup by the declared field type, matching how _declare declared
				// it.
				locations[i] = TUniform.class.isAssignableFrom(fields[i].getType())
						? GLES20.glGetUniformLocation(program, name) : GLES20.glGetAttribLocation(program, name);
			}
		}

		private static int _compile(int type, @NonNull String source) {
			int shader = GLES20.glCreateShader(type);
			GLES20.glShaderSource(shader, source);
			GLES20.glCompileShader(shader);
			int[] status = new int[1];
			GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
			// The failed shader is deleted before throwing; the other one, if already compiled,
			// stays as it is.
			if (status[0] != GLES20.GL_TRUE) {
				String log = GLES20.glGetShaderInfoLog(shader);
				GLES20.glDeleteShader(shader);
				throw new XGLException("Shader compile failed: " + log + "\n" + source);
			}
			return shader;
		}
	}
}
