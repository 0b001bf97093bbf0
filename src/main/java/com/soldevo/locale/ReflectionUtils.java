package com.soldevo.locale;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public final class ReflectionUtils {
	ArrayList entries;

	IntKeyedSparseMap sparseMap;

	ReflectionUtils() {
	}

	/**
	 * Invokes a static method with the given arguments on the given type.
	 * Returns the result of the invocation.
	 *
	 * @param type Class on which to invoke.
	 * @param method Name of the method to invoke.
	 * @param parameterTypes Parameter types for this method.
	 * @param args Arguments to pass to the method.
	 * @return What the method returns when invoke (includes nulls).
	 */
	public static Object invokeStatic(final Class<?> type,
			final String method, final Class[] parameterTypes,
			final Object[] args) {
		// A null target makes this a static call on type.
		return ReflectionUtils.invoke(null, type, method, parameterTypes,
				args);
	}

	public static Object invoke(final Object object,
			final Class<?> type, final String method,
			final Class[] parameterTypes, final Object... args) {
		Method m;

		try {
			Class<?> t = type;

			// With no type given, the class is taken from the target object.
			if (t == null) {
				if (object != null) {
					t = object.getClass();
				} else {
					t = Class.forName(null);
				}
			}

			// getMethod finds public methods only, inherited ones included, and parameterTypes
			// must match exactly.
			m = t.getMethod(method, parameterTypes);

			final Object _retval = m.invoke(object, args);
			return _retval;
		} catch (final NoSuchMethodException x) {
			throw new RuntimeException(x);
		} catch (final IllegalAccessException x) {
			throw new RuntimeException(x);
		} catch (final InvocationTargetException x) {
			throw new RuntimeException(x);
		} catch (final ClassNotFoundException x) {
			throw new RuntimeException(x);
		}
	}

}
