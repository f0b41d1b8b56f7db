/*
 * Holds one attribute's per-vertex floats and hands them to GL as a client-side array. set copies
 * the values and drops the cached direct buffer. upload rebuilds the buffer lazily, enables the
 * array, points it at the buffer and returns how many whole vertices it holds. Equality and hash
 * come from the float values only.
 */
package com.solvelin.tengine.programs.vars.attributes;

import android.opengl.GLES20;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.tengine.gl.GLThread;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;

/**
 * Per-vertex float values of a GLSL attribute, size floats a vertex. A TProgram declares one
 * "attribute TYPE NAME;" in its vertex shader for each attribute field, NAME being the field's name.
 */
public abstract class TAttribute implements Serializable {
	private static final long serialVersionUID = -1580367767512081236L;

	/**
	 * Floats per vertex: 2 for vec2.
	 */
	private final int size;
	@NonNull private float[] values = new float[0];
	/**
	 * Transient and null after set, so it is rebuilt lazily, including after deserialization.
	 */
	@Nullable private transient FloatBuffer buffer;

	protected TAttribute(int size) {
		this.size = size;
	}

	@NonNull
	public abstract String getGLSLType();

	public void set(@NonNull float[] values) {
		// Cloning keeps later edits to the caller's array from reaching GL without a new set call.
		this.values = values.clone();
		buffer = null;
	}

	/** Points the attribute at the values and returns the number of vertices they hold */
	@GLThread
	public int upload(int location) {
		if (buffer == null) {
			// A direct buffer in native order, as glVertexAttribPointer needs for client arrays; 4
			// bytes a float.
			FloatBuffer b = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
			// Rewound so GL reads from the start, since put advanced the position.
			b.put(values).position(0);
			buffer = b;
		}
		GLES20.glEnableVertexAttribArray(location);
		GLES20.glVertexAttribPointer(location, size, GLES20.GL_FLOAT, false, 0, buffer);
		// Integer division drops a trailing partial vertex: 7 floats at size 2 give 3 vertices.
		return values.length / size;
	}

	@Override public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && Arrays.equals(values, ((TAttribute) o).values);
	}

	@Override public int hashCode() {
		return Arrays.hashCode(values);
	}
}
