/*
 * Finds by reflection which classes a subclass supplies for a generic superclass's type
 * parameters. It first walks the superclass chain, collecting each type variable's binding, and
 * then resolves every parameter through those bindings.
 */
package com.solvelin.appsupport.types;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.HashMap;
import java.util.Map;

/**
 * Resolves the raw classes that a subclass binds to the type parameters of a generic superclass.
 */
public class TypeResolver {

	/**
	 * The raw classes of genericType's type arguments, as bound by subType (through any number of
	 * superclasses). An argument left unbound gives the raw class of its first bound.
	 */
	public static <T, S extends T> Class<?>[] resolveRawArguments(Class<T> genericType, Class<S> subType) {
		Map<TypeVariable<?>, Type> bindings = new HashMap<>();
		Class<?> c = subType;
		// Walks superclasses only, not interfaces; each parameterized superclass maps its own
		// variables to the given arguments, e.g. for C extends B<String> and B<U> extends A<U>, U
		// maps to String and A's T maps to U.
		while (c != null && c != genericType) {
			Type sup = c.getGenericSuperclass();
			if (sup instanceof ParameterizedType) {
				ParameterizedType p = (ParameterizedType) sup;
				TypeVariable<?>[] vars = ((Class<?>) p.getRawType()).getTypeParameters();
				Type[] args = p.getActualTypeArguments();
				for (int i = 0; i < vars.length; i++)
					bindings.put(vars[i], args[i]);
			}
			c = c.getSuperclass();
		}
		TypeVariable<Class<T>>[] params = genericType.getTypeParameters();
		Class<?>[] result = new Class<?>[params.length];
		for (int i = 0; i < params.length; i++)
			result[i] = rawClass(params[i], bindings);
		return result;
	}

	private static Class<?> rawClass(Type type, Map<TypeVariable<?>, Type> bindings) {
		// Follows chains of bindings, so A's T resolves through U to String; a variable with no
		// binding falls back to its first bound, which is Object when none is declared.
		while (type instanceof TypeVariable) {
			Type bound = bindings.get(type);
			type = bound != null ? bound : ((TypeVariable<?>) type).getBounds()[0];
		}
		if (type instanceof ParameterizedType)
			return (Class<?>) ((ParameterizedType) type).getRawType();
		if (type instanceof GenericArrayType)
			return java.lang.reflect.Array.newInstance(rawClass(((GenericArrayType) type).getGenericComponentType(), bindings), 0).getClass();
		// A wildcard or any other kind of Type gives Object.
		return type instanceof Class ? (Class<?>) type : Object.class;
	}
}
