/*
 * Tests PropertyUtil and ResourceBundleUtil on the properties resource named by BASE_NAME next to
 * this class, on files written to a temporary folder, and on what they log.
 * RecordingLogger.install captures log lines as "level message" strings. The @After method resets
 * LoggerSDK with null so the next test starts without the recorder.
 */
package biz.lanrevik.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import biz.lanrevik.sdk.log.LoggerSDK;
import biz.lanrevik.sdk.log.RecordingLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.ResourceBundle;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PropertyUtilTest {

	private static final String BASE_NAME = "biz.lanrevik.sdk.util.PropertyUtilTest";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void reset() {
		LoggerSDK.init(null);
	}

	@Test
	public void readsPropertiesFromTheClassPath() throws Exception {
		RecordingLogger logger = RecordingLogger.install();
		Properties properties = PropertyUtil.getProperties(PropertyUtilTest.class);
		// Loading by class and by base name finds the same resource, and neither logs anything.
		assertEquals(properties, PropertyUtil.getProperties(BASE_NAME));
		assertTrue(logger.lines.isEmpty());

		assertEquals("value", PropertyUtil.getPropertyValue(properties, "name", "d", true));
		// An empty value counts as missing, so the default is used.
		assertEquals("d", PropertyUtil.getPropertyValue(properties, "empty", "d", true));
		assertNull(PropertyUtil.getPropertyValue(properties, "absent", null, true));
		assertEquals(Integer.valueOf(12), PropertyUtil.getIntegerValue(properties, "count", null, true));
		assertEquals(Integer.valueOf(3), PropertyUtil.getIntegerValue(properties, "absent", 3, true));
		assertEquals(Double.valueOf(1.5), PropertyUtil.getDoubleValue(properties, "price", null, false));
		assertEquals(Float.valueOf(0.5f), PropertyUtil.getFloatValue(properties, "ratio", null, false));
		assertEquals(Long.valueOf(99), PropertyUtil.getLongValue(properties, "big", null, false));
		assertNull(PropertyUtil.getLongValue(properties, "absent", null, true));
		assertTrue(PropertyUtil.getBooleanValue(properties, "flag", false, false));
		assertTrue(PropertyUtil.getBooleanValue(properties, "absent", true, true));
		assertTrue(PropertyUtil.existsValue(properties, "name"));
		// PropertyUtil treats a key with an empty value as absent, unlike
		// ResourceBundleUtil.existsKey further down.
		assertFalse(PropertyUtil.existsKey(properties, "empty"));
		// Each missing value read with the last argument true is logged, in call order. The level
		// is warn when a default is used and fatal when that default is null.
		assertEquals(Arrays.asList("warn Can't find value for: empty, using default value: d",
				"fatal Can't find value for: absent, the value is required",
				"warn Can't find value for: absent, using default value: 3",
				"fatal Can't find value for: absent, the value is required",
				"warn Can't find value for: absent, using default value: true"), logger.lines);
	}

	@Test
	public void aBundleFromElsewhereIsWarnedAbout() throws Exception {
		RecordingLogger logger = RecordingLogger.install();
		PropertyUtil.getProperties(Test.class, BASE_NAME);
		// Loading through a class from another location logs a warning that names the class and
		// the resource path.
		assertTrue(logger.contains("warn", "The class org.junit.Test is loading resource from: "));
		assertTrue(logger.contains("warn", "biz/lanrevik/sdk/util/PropertyUtilTest.properties"));
		ResourceBundleUtil.getBundle(PropertyUtilTest.class, "biz.lanrevik.sdk.configuration.resource");
		// Getting this library's bundle through this class adds no line.
		assertEquals(1, logger.lines.size());
		try {
			PropertyUtil.getProperties(Test.class, "biz.lanrevik.sdk.util.Missing");
			fail();
		} catch (FileNotFoundException e) {
			// A missing resource fails with FileNotFoundException, and the message names the
			// .properties file.
			assertTrue(e.getMessage().contains("Missing.properties"));
		}
	}

	@Test
	public void savesAndReadsFilesInAnEncoding() throws Exception {
		Properties properties = new Properties();
		PropertyUtil.setValue(properties, "name", "caf\u00e9");
		PropertyUtil.setValue(properties, "none", null);
		File file = folder.newFile("saved.properties");
		PropertyUtil.saveProperties(properties, file);
		// Saving and then loading gives equal Properties, with the non-ASCII value intact.
		assertEquals(properties, PropertyUtil.getProperties(file));

		File utf8 = folder.newFile("utf8.properties");
		Files.write(utf8.toPath(), "name=caf\u00e9\n".getBytes("UTF-8"));
		// The file holds UTF-8 bytes, which read correctly when that encoding is named.
		assertEquals("caf\u00e9", PropertyUtil.getProperties(utf8, "UTF-8").getProperty("name"));
	}

	@Test
	public void readsResourceBundles() {
		RecordingLogger logger = RecordingLogger.install();
		ResourceBundle bundle = ResourceBundleUtil.getBundle(PropertyUtilTest.class);
		assertTrue(logger.lines.isEmpty());
		assertEquals("value", ResourceBundleUtil.getStringValue(bundle, "name", "d", true));
		assertEquals("d", ResourceBundleUtil.getStringValue(bundle, "empty", "d", false));
		assertEquals(Integer.valueOf(12), ResourceBundleUtil.getIntegerValue(bundle, "count", null, true));
		// The non-numeric "value" gives the default 4.
		assertEquals(Integer.valueOf(4), ResourceBundleUtil.getIntegerValue(bundle, "name", 4, false));
		assertEquals(Double.valueOf(1.5), ResourceBundleUtil.getDoubleValue(bundle, "price", null, false));
		assertEquals(Float.valueOf(0.5f), ResourceBundleUtil.getFloatValue(bundle, "ratio", null, false));
		// getLongValue returns a primitive long here and takes a plain default.
		assertEquals(99L, ResourceBundleUtil.getLongValue(bundle, "big", 0, false));
		assertEquals(7L, ResourceBundleUtil.getLongValue(bundle, "absent", 7, true));
		assertTrue(ResourceBundleUtil.getBooleanValue(bundle, "flag", false, false));
		// Text that is not a boolean reads as false, not as the default.
		assertFalse(ResourceBundleUtil.getBooleanValue(bundle, "name", true, false));
		assertTrue(ResourceBundleUtil.existsKey(bundle, "empty"));
		assertFalse(ResourceBundleUtil.existsValue(bundle, "empty"));
		assertEquals(Arrays.asList("warn Can't find value for: absent, using default value: 7"), logger.lines);
	}
}
