/*
 * Pins how StringUtils treats null and empty input across its null-to-default helpers, line
 * splitting, joining of arrays and collections, and null-aware equality.
 */
package com.amazon.dcp.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.junit.Test;

public class StringUtilsTest {
    @Test
    public void nullDefaults() {
        assertEquals("", StringUtils.emptyWhenNull(null));
        assertEquals("a", StringUtils.emptyWhenNull("a"));
        assertEquals("d", StringUtils.defaultWhenNull(null, "d"));
        assertTrue(StringUtils.isNullOrEmpty(null));
        assertTrue(StringUtils.isNullOrEmpty(""));
        // A blank but non-empty string does not count as empty.
        assertFalse(StringUtils.isNullOrEmpty(" "));
    }

    @Test
    public void splitLinesDropsOnlyTrailingEmptyLines() {
        // The trailing newline gives no final empty entry, but the blank middle line stays:
        // "a\n\nb\n" gives three items, not four. Empty input still gives one empty line.
        assertEquals(Arrays.asList("a", "", "b"), StringUtils.splitLines("a\n\nb\n"));
        assertEquals(Arrays.asList(""), StringUtils.splitLines(""));
    }

    @Test
    public void joinPutsTheSeparatorOnlyBetweenElements() {
        assertEquals("1,b", StringUtils.join(",", new Object[] { 1, "b" }));
        assertEquals("a-b-c", StringUtils.join("-", new String[] { "a", "b", "c" }));
        assertEquals("a", StringUtils.join("-", Collections.singletonList("a")));
        assertEquals("", StringUtils.join("-", Collections.emptyList()));
        // The casts pick the Object[], String[] and Collection overloads in turn, and each gives
        // null rather than "" for null input.
        assertNull(StringUtils.join(",", (Object[]) null));
        assertNull(StringUtils.join(",", (String[]) null));
        assertNull(StringUtils.join(",", (Collection<?>) null));
    }

    @Test
    public void equalsMatchesNullWithNull() {
        assertTrue(StringUtils.equals(null, null));
        assertFalse(StringUtils.equals(null, "a"));
        assertFalse(StringUtils.equals("a", null));
        assertTrue(StringUtils.equals("a", "a"));
        assertTrue(StringUtils.equalsAny("b", "a", "b"));
        // equalsAny uses the same null matching as equals, so a null candidate matches a null
        // target. With no candidates the result is false.
        assertTrue(StringUtils.equalsAny(null, "a", null));
        assertFalse(StringUtils.equalsAny(null, "a"));
        assertFalse(StringUtils.equalsAny("a"));
    }
}
