// Stand-in for TContext.getGL(), whose EGLContext.getGL() Robolectric cannot reach (its sandbox has its own
// copy of the GL interface): a GL10 whose calls do nothing, as there is no GPU. TContext is instrumented for
// this in robolectric.properties.
package com.solvelin.tengine.standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

/**
 * Every getGL call returns one proxy built once for all instances. Its int methods answer 0, its
 * boolean ones false, and all others null, which void methods ignore.
 */
@Implements(className = "com.solvelin.tengine.context.TContext", isInAndroidSdk = false)
public class StandInTContext {
	private static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
			(proxy, method, args) -> method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null);

	@Implementation
	protected GL10 getGL() {
		return GL;
	}
}
