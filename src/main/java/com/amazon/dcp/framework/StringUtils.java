/*
 * Static null-tolerant string helpers for defaulting, emptiness checks, newline splitting, joining
 * and equality. The array join overloads convert their input and pass it to the Collection
 * overload, which does the actual joining.
 */
package com.amazon.dcp.framework;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

public final class StringUtils {
	public static String emptyWhenNull(String str) {
		return defaultWhenNull(str, "");
	}

	public static String defaultWhenNull(String str, String def) {
		if (null != str) {
			return str;
		}
		return def;
	}

	public static boolean isNullOrEmpty(String str) {
		return str == null || str.isEmpty();
	}

	private static final Pattern NEW_LINE = Pattern.compile("\n");

	/**
	 * Splits only on "\n", so a preceding "\r" stays in the line; trailing empty strings are
	 * dropped, so "a\nb\n" gives [a, b].
	 */
	public static List<String> splitLines(String str) {
		return Arrays.asList(NEW_LINE.split(str));
	}

	/**
	 * Calls toString on each element first, so a null element throws NullPointerException, while a
	 * null array returns null.
	 */
	public static String join(String seperator, Object[] values) {
		if (null == values) {
			return null;
		}

		ArrayList<String> valuesAsString = new ArrayList<String>();
		for (Object value : values) {
			valuesAsString.add(value.toString());
		}

		return join(seperator, valuesAsString);
	}

	public static String join(String seperator, String[] values) {
		if (null == values) {
			return null;
		}

		return join(seperator, Arrays.asList(values));
	}

	public static String join(String seperator, Collection<?> values) {
		if (null == values) {
			return null;
		}

		// The separator goes before every element but the first: with "," and [a, b, c] this gives
		// "a,b,c"; an empty collection gives "".
		StringBuilder builder = new StringBuilder();
		boolean first = true;
		for (Object value : values) {
			if (first) {
				first = false;
			} else {
				builder.append(seperator);
			}
			builder.append(value);
		}

		return builder.toString();
	}

	public static boolean equals(String one, String other) {
		return null == one ? (null == other) : one.equals(other);
	}

	/**
	 * A null one matches only a null entry in others.
	 */
	public static boolean equalsAny(String one, String... others) {
		for (String other : others) {
			if ((null != one && one.equals(other)) || (null == one && null == other)) {
				return true;
			}
		}

		return false;
	}

	private StringUtils() {
	}
}
