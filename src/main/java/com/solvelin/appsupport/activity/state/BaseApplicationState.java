/*
 * Marks the application state as Serializable and provides helpers that write and read one object
 * with Java object serialization over streams that the caller owns.
 */
package com.solvelin.appsupport.activity.state;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * The persistent state of the application, saved and loaded by BaseApplication.
 */
public class BaseApplicationState implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Writes the object with Java serialization; the stream is flushed, not closed. */
	public static void writeObjectToFile(Serializable object, OutputStream stream) throws IOException {
		// Each call writes a fresh serialization header, so the object must be read back with a
		// new ObjectInputStream, which readObjectFromFile creates.
		ObjectOutputStream out = new ObjectOutputStream(stream);
		out.writeObject(object);
		out.flush();
	}

	/** Reads one object; the stream is left open (it may be a zip entry). */
	public static Object readObjectFromFile(InputStream stream) throws IOException {
		try {
			return new ObjectInputStream(stream).readObject();
		} catch (ClassNotFoundException e) {
			// A missing class is reported as an IOException, so callers handle a single exception
			// type.
			throw new IOException(e);
		}
	}
}
