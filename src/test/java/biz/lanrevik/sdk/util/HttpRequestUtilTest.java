/*
 * Tests HttpRequestUtil's static and instance readers against a Spring mock request wrapped in
 * HttpServletRequestResponse. It covers numbers, text, presence, arrays, dates, booleans, cookies
 * and the full parameter map. JUnit creates a new instance for each test, so every test starts
 * with an empty request.
 */
package biz.lanrevik.sdk.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class HttpRequestUtilTest {

	private final MockHttpServletRequest request = new MockHttpServletRequest();
	private final HttpServletRequestResponse http = new HttpServletRequestResponse(request, new MockHttpServletResponse());
	private final Reader reader = new Reader();

	/**
	 * An empty subclass that gives the tests an instance for the non-static readers.
	 */
	static class Reader extends HttpRequestUtil {
	}

	@Test
	public void readsNumbersTextAndPresence() {
		request.setParameter("int", "42");
		request.setParameter("big", "3000000000");
		request.setParameter("comma", "1.234,5");
		request.setParameter("dot", "1.234");
		request.setParameter("empty", "");
		request.setParameter("html", "a<b>c</b>");

		assertEquals(Integer.valueOf(42), HttpRequestUtil.getStaticParameterAsInteger(http, "int", 0));
		// 3000000000 overflows int, so the integer reader falls back to -1 while the long reader
		// parses the value.
		assertEquals(Integer.valueOf(-1), HttpRequestUtil.getStaticParameterAsInteger(http, "big", -1));
		assertEquals(Long.valueOf(3000000000L), HttpRequestUtil.getStaticParameterAsLong(http, "big", null));
		// The static double reader returns its default for "1.234,5". The instance reader takes
		// the comma as the decimal mark and the dot as grouping, giving 1234.5; with a dot alone,
		// "1.234" stays 1.234.
		assertEquals(Double.valueOf(0), HttpRequestUtil.getStaticParameterAsDouble(http, "comma", 0d));
		assertEquals(1234.5, reader.getParameterAsDouble(http, "comma"), 0);
		assertEquals(1.234, reader.getParameterAsDouble(http, "dot"), 0);
		// A value that is present but empty yields the given default.
		assertEquals(Double.valueOf(9), reader.getParameterAsDouble(http, "empty", 9d));
		assertNull(reader.getParameterAsDouble(http, "absent", 9d));
		assertEquals(7, reader.getParameterAsInt(http, "absent", 7));
		// Non-numeric text gives 0.
		assertEquals(0, reader.getParameterAsInt(http, "html"));
		assertEquals(Long.valueOf(5), reader.getParameterAsLong(http, "absent", 5L));

		// The text reader strips tags the way HtmlUtil.removeTags does; the HTML reader returns
		// the raw value.
		assertEquals("a c ", reader.getParameterAsText(http, "html"));
		assertEquals("a<b>c</b>", reader.getParameterAsHtml(http, "html"));
		assertTrue(reader.parameterExist(http, "empty"));
		// isEmptyParam reports only absence, so a present but empty value does not count as empty.
		assertFalse(reader.isEmptyParam(http, "empty"));
		assertTrue(reader.isEmptyParam(http, "absent"));
		assertFalse(reader.parameterExist(http, "absent"));
	}

	@Test
	public void readsArraysDatesAndBooleans() throws Exception {
		request.setParameter("ints", "1", "x");
		request.setParameter("doubles", "1,5", "2.5", "y");
		request.setParameter("flags", "yes", "ON", "no");
		request.setParameter("days", "2024-02-29", "2023-02-29");
		request.setParameter("day", "2024-02-29");
		request.setParameter("moment", "2024-02-29 13:45:10");

		// Entries that cannot be parsed become null in place, so each result stays at its input
		// index.
		assertArrayEquals(new Integer[] { 1, null }, reader.getParameterAsArrayInt(http, "ints"));
		assertArrayEquals(new Double[] { 1.5, 2.5, null }, reader.getParameterAsArrayDouble(http, "doubles"));
		// "yes" and "ON" both read as true, so matching ignores case.
		assertArrayEquals(new Boolean[] { true, true, false }, reader.getParameterAsArrayBool(http, "flags"));
		assertNull(reader.getParameterAsArrayInt(http, "absent"));
		// Reads only the first value, "yes".
		assertTrue(reader.getParameterAsBoolean(http, "flags"));

		Date day = new SimpleDateFormat("yyyy-MM-dd").parse("2024-02-29");
		// 2023-02-29 does not exist, so it yields null rather than a rolled-over date.
		assertArrayEquals(new Date[] { day, null }, reader.getParameterAsArrayDate(http, "days"));
		assertEquals(day, reader.getParameterAsDate(http, "day"));
		Date moment = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-02-29 13:45:10");
		assertEquals(moment, reader.getParameterAsDateWithTime(http, "moment"));
		assertArrayEquals(new Date[] { moment }, reader.getParameterAsArrayDateWithTime(http, "moment"));

		Calendar time = Calendar.getInstance();
		// Month 0 is January, and milliseconds are cleared so the dates compare exactly.
		time.set(2000, 0, 1, 8, 30, 15);
		time.set(Calendar.MILLISECOND, 0);
		Date withTime = reader.getParameterAsDateTime(http, "day", time.getTimeInMillis());
		// The date comes from the parameter and the time of day from the given millis, giving
		// 2024-02-29 08:30:15.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-02-29 08:30:15"), withTime);
		assertNull(reader.getParameterAsDateTime(http, "absent"));
	}

	@Test
	public void cookiesAndAllParameters() {
		Cookie cookie = new Cookie("prefs", "");
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("lang", "es");
		values.put("size", "");
		// Writes the map into the cookie value; reading it back must return the same pairs, empty
		// values included.
		HttpRequestUtil.saveToCookie(cookie, values);
		request.setCookies(new Cookie("other", "x"), cookie);

		Cookie found = HttpRequestUtil.findCookie(http, "prefs");
		assertEquals(values, HttpRequestUtil.getFromCookie(found));
		assertNull(HttpRequestUtil.findCookie(http, "absent"));
		// An empty name matches no cookie.
		assertNull(HttpRequestUtil.findCookie(http, ""));
		assertTrue(HttpRequestUtil.getFromCookie(new Cookie("e", "")).isEmpty());
		// Extra '=' signs create no extra entries, so "key:a=b=c" gives one.
		assertEquals(1, HttpRequestUtil.getFromCookie(new Cookie("k", "key:a=b=c")).size());

		request.setParameter("a", "1", "2");
		request.setParameter("b", "3");
		Map<String, Collection<String>> all = HttpRequestUtil.getAllParametersAsMap(http);
		assertEquals(Arrays.asList("1", "2"), all.get("a"));
		assertEquals(Arrays.asList("3"), all.get("b"));
		// Only the two parameters set in this test appear, each with its values in order.
		assertEquals(2, all.size());
	}

	@Test
	public void theReplacementResponseKeepsWhatIsWritten() throws Exception {
		ReplacementHttpServletResponse response = new ReplacementHttpServletResponse(new MockHttpServletResponse());
		PrintWriter writer = response.getWriter();
		writer.print("<p>kept</p>");
		// Flushing makes the written text reach the buffer that toString returns.
		writer.flush();
		assertEquals("<p>kept</p>", response.toString());
	}
}
