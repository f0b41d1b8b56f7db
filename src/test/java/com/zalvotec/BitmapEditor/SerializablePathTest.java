/*
 * Writes a SerializablePath through plain Java object streams, reads it back and expects the same
 * geometry: equal exact bounds and equal toString text.
 */
package com.zalvotec.BitmapEditor;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class SerializablePathTest
{
	@Test
	public void pathGeometrySurvivesSerialization() throws Exception
	{
		SerializablePath path = new SerializablePath();
		path.moveTo(10, 10);
		path.lineTo(50, 10);
		path.quadTo(50, 40);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(path);
		SerializablePath copy = (SerializablePath) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

		RectF expected = new RectF(), actual = new RectF();
		path.computeBounds(expected, true);
		copy.computeBounds(actual, true);
		assertEquals(expected, actual);
		// The bounds reach y = 25, not 40, so the point given to quadTo is not one the curve
		// passes through; x stops at 50.
		assertEquals(new RectF(10, 10, 50, 25), actual);
		assertEquals(path.toString(), copy.toString());
	}
}
