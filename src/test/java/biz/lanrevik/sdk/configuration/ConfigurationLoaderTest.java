/*
 * Checks that ConfigurationLoader fills the annotated public fields of a BaseConfiguration and
 * that save writes edited values back. The values come from a class-path resource bundle, a
 * properties file under the working path, or WEB-INF/classes below it. TestConfiguration stubs the
 * abstract members, so each nested class only declares its fields and a source. File-backed cases
 * build their files in a TemporaryFolder with write. Problems such as a missing file or an
 * unsettable required field show up as collected messages and are not thrown.
 */
package biz.lanrevik.sdk.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import biz.lanrevik.sdk.configuration.ConfigurationParameter.Represents;
import biz.lanrevik.sdk.configuration.ConfigurationParameter.Type;
import biz.lanrevik.sdk.log.LoggerSDK;
import biz.lanrevik.sdk.log.RecordingLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigurationLoaderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	public abstract static class TestConfiguration extends BaseConfiguration {
		private final String workingPath;

		protected TestConfiguration(String workingPath) {
			super(false);
			this.workingPath = workingPath;
		}

		@Override
		public String getWorkinPath() {
			return workingPath;
		}

		@Override
		public void apply() {
		}

		@Override
		public void shutdown() {
		}
	}

	/**
	 * The key absent is missing from the bundle, so each field that uses it tests a fallback.
	 * These are a plain default, an INTEGER default of 7, a default naming a system property, a
	 * default naming another bundle key, and a Boolean with no default that still loads as false.
	 */
	@ConfigurationPackage(configurationFile = "biz.lanrevik.sdk.configuration.resource")
	public static class ResourceConfiguration extends TestConfiguration {
		@ConfigurationParameter(propertyName = "text")
		public String text;
		@ConfigurationParameter(propertyName = "absent", defValue = "def")
		public String def;
		@ConfigurationParameter(propertyName = "number", type = Type.INT)
		public int number;
		@ConfigurationParameter(propertyName = "absent", type = Type.INTEGER, defValue = "7")
		public Integer integer;
		@ConfigurationParameter(propertyName = "price", type = Type.DOUBLE)
		public Double price;
		@ConfigurationParameter(propertyName = "ratio", type = Type.FLOAT)
		public Float ratio;
		@ConfigurationParameter(propertyName = "flag", type = Type.BOOLEAN_P)
		public boolean flag;
		@ConfigurationParameter(propertyName = "absent", type = Type.BOOLEAN)
		public Boolean unset;
		@ConfigurationParameter(propertyName = "big", type = Type.LONG_P)
		public long big;
		@ConfigurationParameter(propertyName = "day", type = Type.DATE)
		public Date day;
		@ConfigurationParameter(propertyName = "moment", type = Type.DATE_TIME)
		public Date moment;
		@ConfigurationParameter(propertyName = "dir", represents = Represents.PATH)
		public String dir;
		@ConfigurationParameter(propertyName = "absent", type = Type.SYSTEM_PROPERTY, defValue = "sdk.test.property")
		public String system;
		@ConfigurationParameter(propertyName = "absent", type = Type.FILE_STRING_PROPERTY, defValue = "other.key")
		public String fromOtherKey;

		public ResourceConfiguration() {
			super(null);
		}
	}

	/**
	 * The required int has neither a key nor a default, so the loader can't set it, and this is
	 * what clears requiredLoaded.
	 */
	@ConfigurationPackage(configurationFile = "biz.lanrevik.sdk.configuration.resource")
	public static class RequiredConfiguration extends TestConfiguration {
		@ConfigurationParameter(propertyName = "absent", type = Type.INT, required = true)
		public int required;
		@ConfigurationParameter(propertyName = "text")
		public String text;

		public RequiredConfiguration() {
			super(null);
		}
	}

	/**
	 * PROPERTY reads app.properties from the working path, which each case points at its temporary
	 * folder. Because fixed is not editable, save leaves its stored value alone.
	 */
	@ConfigurationPackage(configurationFile = "app.properties", loadType = ConfigurationPackage.Type.PROPERTY)
	public static class FileConfiguration extends TestConfiguration {
		@ConfigurationParameter(propertyName = "name")
		public String name;
		@ConfigurationParameter(propertyName = "count", type = Type.LONG)
		public Long count;
		@ConfigurationParameter(propertyName = "day", type = Type.DATE)
		public Date day;
		@ConfigurationParameter(propertyName = "moment", type = Type.DATE_TIME)
		public Date moment;
		@ConfigurationParameter(propertyName = "fixed", editable = false)
		public String fixed;

		public FileConfiguration(String workingPath) {
			super(workingPath);
		}
	}

	/**
	 * PROPERTY_WEB finds /web.properties under WEB-INF/classes of the working path, which is where
	 * the web case writes it.
	 */
	@ConfigurationPackage(configurationFile = "/web.properties", loadType = ConfigurationPackage.Type.PROPERTY_WEB)
	public static class WebConfiguration extends TestConfiguration {
		@ConfigurationParameter(propertyName = "name")
		public String name;

		public WebConfiguration(String workingPath) {
			super(workingPath);
		}
	}

	@Test
	public void loadsEveryTypeFromAResourceBundle() throws Exception {
		// Set before loading so that the SYSTEM_PROPERTY field has a value to read. It is never
		// cleared, so later cases in the same JVM also see it.
		System.setProperty("sdk.test.property", "from system");
		ResourceConfiguration config = new ResourceConfiguration();
		ConfigurationLoader.load(config);

		assertEquals("hello", config.text);
		assertEquals("def", config.def);
		assertEquals(42, config.number);
		assertEquals(Integer.valueOf(7), config.integer);
		assertEquals(Double.valueOf(2.5), config.price);
		assertEquals(Float.valueOf(1.25f), config.ratio);
		assertTrue(config.flag);
		assertEquals(Boolean.FALSE, config.unset);
		assertEquals(123456789012L, config.big);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2024-02-29"), config.day);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-02-29 13:45:10"), config.moment);
		assertEquals("/opt/app", config.dir);
		assertEquals("from system", config.system);
		assertEquals("from other key", config.fromOtherKey);
		assertTrue(config.requiredLoaded());
		assertTrue(config.getMessages().isEmpty());
	}

	@Test
	public void aRequiredValueThatCannotBeSetClearsRequiredLoaded() {
		RequiredConfiguration config = new RequiredConfiguration();
		ConfigurationLoader.load(config);

		assertFalse(config.requiredLoaded());
		// The text field still loads, so one failing required field does not stop the others.
		assertEquals("hello", config.text);
		Collection<LoggerSDK.Message> messages = config.getMessages();
		assertEquals(1, messages.size());
		LoggerSDK.Message message = messages.iterator().next();
		assertEquals(2, message.getLevel());
		assertTrue(message.getMessage(), message.getMessage().startsWith("[RequiredConfiguration] Error setting value (null) to parameter: required"));
	}

	@Test(expected = RuntimeException.class)
	public void aClassWithoutConfigurationPackageIsRefused() {
		// The anonymous subclass has no ConfigurationPackage annotation, so load has no source and
		// throws.
		ConfigurationLoader.load(new TestConfiguration(null) {
		});
	}

	@Test
	public void loadsFromAPropertiesFileAndSavesItBack() throws Exception {
		// The key other maps to no field, which checks that save keeps the keys it does not own.
		File file = write(new File(folder.getRoot(), "app.properties"), "name", "first", "count", "5", "day", "2024-01-31",
				"moment", "2024-01-31 08:09:10", "fixed", "kept", "other", "untouched");
		FileConfiguration config = new FileConfiguration(folder.getRoot().getAbsolutePath());
		ConfigurationLoader.load(config);
		assertEquals("first", config.name);
		assertEquals(Long.valueOf(5), config.count);
		assertEquals("kept", config.fixed);

		config.name = "second";
		// Clearing the Long shows that save writes null as an empty value and that a reload turns
		// it back into null.
		config.count = null;
		config.day = new SimpleDateFormat("yyyy-MM-dd").parse("2025-06-01");
		config.fixed = "changed";
		ConfigurationLoader.save(config);

		assertTrue(config.isSaved());
		Properties saved = read(file);
		assertEquals("second", saved.getProperty("name"));
		assertEquals("", saved.getProperty("count"));
		assertEquals("2025-06-01", saved.getProperty("day"));
		assertEquals("2024-01-31 08:09:10", saved.getProperty("moment"));
		assertEquals("kept", saved.getProperty("fixed"));
		assertEquals("untouched", saved.getProperty("other"));

		// A fresh instance reads the file from disk, so the saved date and the empty count are
		// checked as they round-trip.
		FileConfiguration reloaded = new FileConfiguration(folder.getRoot().getAbsolutePath());
		ConfigurationLoader.load(reloaded);
		assertEquals(config.day, reloaded.day);
		assertNull(reloaded.count);
	}

	@Test
	public void loadsAWebConfigurationAndAnyFile() throws Exception {
		// newFolder with two names creates root/WEB-INF/classes, the place the web load type looks
		// for /web.properties.
		File classes = folder.newFolder("WEB-INF", "classes");
		write(new File(classes, "web.properties"), "name", "web");
		WebConfiguration config = new WebConfiguration(folder.getRoot().getAbsolutePath());
		ConfigurationLoader.load(config);
		assertEquals("web", config.name);

		File other = write(folder.newFile("other.properties"), "name", "other");
		ConfigurationLoader.loadAsProperties(config, other);
		assertEquals("other", config.name);
		// A missing file is ignored here, so the value loaded from other.properties stays.
		ConfigurationLoader.loadAsProperties(config, new File(folder.getRoot(), "none.properties"));
		assertEquals("other", config.name);
	}

	@Test
	public void aMissingFileIsLoggedAndNotSaved() {
		FileConfiguration config = new FileConfiguration(new File(folder.getRoot(), "none").getAbsolutePath());
		ConfigurationLoader.load(config);
		assertNull(config.name);
		// No field is required, so a missing file still counts as requiredLoaded. The failure
		// appears only as one message.
		assertTrue(config.requiredLoaded());
		assertEquals(1, config.getMessages().size());

		ConfigurationLoader.save(config);
		assertFalse(config.isSaved());

		ResourceConfiguration resource = new ResourceConfiguration();
		// A resource-bundle configuration has no file to write to, so save does not mark it saved
		// either.
		ConfigurationLoader.save(resource);
		assertFalse(resource.isSaved());
	}

	@Test
	public void messagesAreHandedOutOnceAndLoggedByLevel() {
		ResourceConfiguration config = new ResourceConfiguration();
		// A message added as it is keeps its own text, and level 1 is logged as warn. addInfo,
		// addError and addFatal prefix the class name in brackets, and so does addWarning unless
		// its flag is false.
		config.addMessages(Arrays.asList(new LoggerSDK.Message(1, "kept")));
		config.addInfo("info");
		config.addWarning("warning", false);
		config.addError("error");
		config.addFatal("fatal");

		Collection<LoggerSDK.Message> messages = config.getMessages();
		// getMessages hands out the collected messages and empties the store, so a second call
		// returns nothing.
		assertTrue(config.getMessages().isEmpty());
		// init(null) runs in finally so that the recording logger does not stay in place for later
		// cases, even if log throws.
		RecordingLogger logger = RecordingLogger.install();
		try {
			LoggerSDK.log(messages);
		} finally {
			LoggerSDK.init(null);
		}
		assertEquals(Arrays.asList("warn kept", "info [ResourceConfiguration] info", "warn warning",
				"error [ResourceConfiguration] error", "fatal [ResourceConfiguration] fatal"), logger.lines);
	}

	/**
	 * The arguments must be an even count of alternating key and value. Properties.store escapes
	 * them, so read and the loader see the same text.
	 */
	static File write(File file, String... keyValues) throws Exception {
		Properties properties = new Properties();
		for (int i = 0; i < keyValues.length; i += 2) {
			properties.setProperty(keyValues[i], keyValues[i + 1]);
		}
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, null);
		}
		return file;
	}

	private static Properties read(File file) throws Exception {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		}
		return properties;
	}
}
