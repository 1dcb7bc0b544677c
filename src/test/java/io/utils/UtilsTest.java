/*
 * Pins down Utils helpers with one assertion per edge case: paths that climb with "..", characters
 * that must be escaped, time zones on both sides of UTC, and a map value that holds "=".
 */
package io.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/**
 * The helpers' rules that a plain input can break: paths, escapes, dates and maps.
 */
class UtilsTest {
	@Test
	void aCleanedPathStaysInsideItsBase() {
		// Each ".." segment is dropped, not resolved, so nothing climbs above the base; in the
		// third case the backslashes split too, and "a\..\b" becomes "a/b" rather than "b".
		assertEquals("etc/passwd", Utils.cleanfilename("../../../etc/passwd"));
		assertEquals("./", Utils.cleanrelativepath("../.."));
		assertEquals("a/b", Utils.cleanfilename("a\\..\\b"));
	}

	@Test
	void escapesEncodeEveryCharacter() {
		assertEquals("a%0a%27%2fb", Utils.jstickescapehex("a\n'/b"));
		assertEquals("=E2=82=AC=3D1", Utils.quotedprintable("\u20ac=1", 76));
	}

	@Test
	void anRfc822DateSignsItsZone() {
		TimeZone was = TimeZone.getDefault();
		try {
			TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
			// Date(0) is midnight UTC, so Berlin in winter reads 01:00 at +0100 and New York 19:00
			// the day before at -0500; the finally restores the default zone for other tests.
			assertTrue(Utils.rfc822date(new Date(0)).endsWith(" 01:00:00 +0100"), Utils.rfc822date(new Date(0)));
			TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
			assertTrue(Utils.rfc822date(new Date(0)).endsWith(" 19:00:00 -0500"));
		} finally {
			TimeZone.setDefault(was);
		}
	}

	@Test
	void aMapReadsBackFromItsString() {
		HashMap<String, String> one = new HashMap<String, String>();
		one.put("key", "a=b");
		assertEquals(one, Utils.stringtohash(Utils.hashtostring(one, ";"), ";"));
	}
}
