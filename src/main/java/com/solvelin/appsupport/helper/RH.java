/*
 * Reads one field by reflection, bypassing its access modifier.
 */
package com.solvelin.appsupport.helper;

import java.lang.reflect.Field;

/**
 * Reflection helper.
 */
public final class RH {

	private RH() {
	}

	/** the value of a field declared by cls (private ones too) in obj */
	public static Object getField(Class<?> cls, Object obj, String fieldName) {
		try {
			// getDeclaredField finds only fields declared by cls itself, not inherited ones; a
			// missing name ends in the IllegalStateException below.
			Field f = cls.getDeclaredField(fieldName);
			f.setAccessible(true);
			return f.get(obj);
		} catch (NoSuchFieldException | IllegalAccessException e) {
			throw new IllegalStateException(cls.getName() + "." + fieldName, e);
		}
	}
}
