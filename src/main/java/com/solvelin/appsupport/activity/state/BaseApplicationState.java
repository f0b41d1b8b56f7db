package com.solvelin.appsupport.activity.state;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * The persistent state of the application, saved and loaded by BaseApplication.
 */
public class BaseApplicationState implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Writes the object with Java serialization; the stream is flushed, not closed. */
	public static void writeObjectToFile(Serializable object, OutputStream stream) throws IOException {
		ObjectOutputStream out = new ObjectOutputStream(stream);
		out.writeObject(object);
		out.flush();
	}

	/** The packages (and java.io.File) whose classes a saved state or project may hold */
	private static final String[] READABLE_PACKAGES = {"com.solvelin.", "com.zalvotec.", "java.lang.", "java.util.", "java.io.File", "android.graphics."};

	/**
	 * Reads one object; the stream is left open (it may be a zip entry). A class outside
	 * READABLE_PACKAGES, as in a project file from elsewhere, is refused before it is loaded.
	 */
	public static Object readObjectFromFile(InputStream stream) throws IOException {
		try {
			return new ObjectInputStream(stream) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					// "[[Lpkg.Name;" is an array of pkg.Name, "[F" an array of a primitive
					String name = desc.getName().replaceFirst("^\\[+L?", "");
					boolean readable = name.length() == 1;
					for (String pkg : READABLE_PACKAGES)
						readable |= name.startsWith(pkg);
					if (!readable)
						throw new InvalidClassException(desc.getName(), "not a class of a saved state");
					return super.resolveClass(desc);
				}
			}.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		}
	}
}
