/*
 * Base of the uniform value types: each subclass names its GLSL type and uploads itself with the
 * matching glUniform call. It also exposes its value as an object that equality and hashing rest
 * on, so TProgram.equals compares programs by uniform values.
 */
package com.solvelin.tengine.programs.vars.uniforms;

import androidx.annotation.NonNull;

import com.solvelin.tengine.gl.GLThread;

import java.io.Serializable;

/**
 * Value of a GLSL uniform. A TProgram declares one "uniform TYPE NAME;" for each of its uniform
 * fields, NAME being the field's name, and uploads the value before drawing.
 * Uniforms are equal when they hold equal values.
 */
public abstract class TUniform implements Serializable {
	private static final long serialVersionUID = 2946085036526183453L;

	@NonNull
	public abstract String getGLSLType();

	@GLThread
	public abstract void upload(int location);

	@NonNull
	protected abstract Object _value();

	@Override public boolean equals(Object o) {
		// Needs the same concrete class, so a float and an int uniform holding equal numbers never
		// match.
		return o != null && o.getClass() == getClass() && _value().equals(((TUniform) o)._value());
	}

	@Override public int hashCode() {
		return _value().hashCode();
	}
}
