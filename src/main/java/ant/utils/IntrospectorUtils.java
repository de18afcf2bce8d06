package ant.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Finds the getter and setter of a field as the message classes name them:
 * getX/isX/setX for a field x, and isX()/setX for a boolean field named isX.
 */
public final class IntrospectorUtils {

	private IntrospectorUtils() {
	}

	/**
	 * @return the public getter of the field, or null
	 */
	public static Method findGetMethod(Class<?> clazz, Field field) {
		String name = field.getName();
		String cap = capitalize(name);
		String[] candidates = isPrefixed(name) ? new String[] { "get" + cap, "is" + cap, name }
				: new String[] { "get" + cap, "is" + cap };
		for (String candidate : candidates) {
			Method m = findMethod(clazz, candidate);
			if (m != null) {
				return m;
			}
		}
		return null;
	}

	/**
	 * @return the public one-argument setter of the field, or null
	 */
	public static Method findSetMethod(Class<?> clazz, Field field) {
		String name = field.getName();
		Method m = findMethod(clazz, "set" + capitalize(name), field.getType());
		if (m == null && isPrefixed(name)) {
			m = findMethod(clazz, "set" + name.substring(2), field.getType());
		}
		return m;
	}

	private static Method findMethod(Class<?> clazz, String name, Class<?>... params) {
		try {
			return clazz.getMethod(name, params);
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	/** a boolean field named like isXxx */
	private static boolean isPrefixed(String name) {
		return name.length() > 2 && name.startsWith("is") && Character.isUpperCase(name.charAt(2));
	}

	private static String capitalize(String name) {
		return Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}
}
