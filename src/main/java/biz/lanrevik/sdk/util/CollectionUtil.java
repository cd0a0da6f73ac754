/*
 * Null-tolerant checks and bulk operations on collections: a null collection behaves as an empty
 * one, and a null target or source is skipped without error.
 */
package biz.lanrevik.sdk.util;

import java.util.Collection;

/**
 * Null-safe collection helpers.
 */
public final class CollectionUtil {

	private CollectionUtil(){}

	/**
	 * True when every collection given is null or empty.
	 */
	public static boolean isEmpty(Collection<?>... collections) {
		// A null varargs array or a call with no arguments counts as all empty, so the result is
		// true.
		if (collections != null) {
			for (Collection<?> collection : collections) {
				if (notEmpty(collection)) {
					return false;
				}
			}
		}
		return true;
	}

	public static boolean notEmpty(Collection<?> collection) {
		return collection != null && !collection.isEmpty();
	}

	public static int size(Collection<?> collection) {
		return collection == null ? 0 : collection.size();
	}

	public static int size(Object[] array) {
		return array == null ? 0 : array.length;
	}

	public static <T> void addAll(Collection<T> target, Collection<? extends T> source) {
		if (target != null && source != null) {
			target.addAll(source);
		}
	}

	public static void clear(Collection<?> collection) {
		if (collection != null) {
			collection.clear();
		}
	}
}
