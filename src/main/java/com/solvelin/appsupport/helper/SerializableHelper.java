/*
 * Writes a Rect as four ints and reads it back; the two methods must keep the same field order.
 */
package com.solvelin.appsupport.helper;

import android.graphics.Rect;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Writes and reads framework types that are not Serializable.
 */
public final class SerializableHelper {

	private SerializableHelper() {
	}

	public static void writeRect(ObjectOutputStream out, Rect r) throws IOException {
		out.writeInt(r.left);
		out.writeInt(r.top);
		out.writeInt(r.right);
		out.writeInt(r.bottom);
	}

	public static Rect readRect(ObjectInputStream in) throws IOException {
		// Java evaluates constructor arguments left to right, so the four reads come back as left,
		// top, right, bottom.
		return new Rect(in.readInt(), in.readInt(), in.readInt(), in.readInt());
	}
}
