/*
 * Wraps a value for Java serialization, writing a Uri as its string form and any other value as
 * itself.
 */
package com.solvelin.appsupport.subclasses;

import android.net.Uri;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Holds a value that may not be serializable itself: a Uri is written as its string.
 */
public class ObjectSerializable<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	private transient T value;

	public ObjectSerializable(T value) {
		this.value = value;
	}

	public T get() {
		return value;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		boolean isUri = value instanceof Uri;
		// The flag is written first so readObject knows whether to parse the string back into a
		// Uri; both methods must keep this order.
		out.writeBoolean(isUri);
		// A value that is not a Uri must itself be Serializable; a null value is written as null
		// with the flag false.
		out.writeObject(isUri ? value.toString() : value);
	}

	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		boolean isUri = in.readBoolean();
		Object o = in.readObject();
		value = (T) (isUri ? Uri.parse((String) o) : o);
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
