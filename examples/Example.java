/*
 * Declares a configuration class whose public fields are bound to property keys by annotations. It
 * writes a matching properties file into a fresh temporary folder and hands
 * ConfigurationLoader.load an instance pointing at that folder. The logger is set up first so that
 * the messages read back with getMessages can be logged. The loaded values are then printed once
 * as a text line and once as a small SimpleXml tree.
 */
import biz.lanrevik.sdk.configuration.BaseConfiguration;
import biz.lanrevik.sdk.configuration.ConfigurationLoader;
import biz.lanrevik.sdk.configuration.ConfigurationPackage;
import biz.lanrevik.sdk.configuration.ConfigurationParameter;
import biz.lanrevik.sdk.log.ILoggerCaller;
import biz.lanrevik.sdk.log.LoggerSDK;
import biz.lanrevik.sdk.log.LoggerStd;
import biz.lanrevik.sdk.xml.SimpleXml;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Loads a configuration from a properties file and prints it, as text and as XML.
 */
public class Example {

	@ConfigurationPackage(configurationFile = "example.properties", loadType = ConfigurationPackage.Type.PROPERTY)
	public static class ServerConfiguration extends BaseConfiguration {

		@ConfigurationParameter(propertyName = "server.name", required = true)
		public String name;

		@ConfigurationParameter(propertyName = "server.port", type = ConfigurationParameter.Type.INT, defValue = "8080")
		public int port;

		@ConfigurationParameter(propertyName = "server.debug", type = ConfigurationParameter.Type.BOOLEAN_P)
		public boolean debug;

		/**
		 * Folder given by main and returned by getWorkinPath; main writes example.properties there
		 * before loading.
		 */
		private final String workingPath;

		public ServerConfiguration(String workingPath) {
			super(true);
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

	public static void main(String[] args) throws Exception {
		// Each level of the caller goes to the LoggerStd method of the same level.
		LoggerSDK.init(new ILoggerCaller() {
			public void info(String msg) { LoggerStd.logInfo(msg); }
			public void debug(String msg) { LoggerStd.logDebug(msg); }
			public void warn(String msg) { LoggerStd.logWarning(msg); }
			public void fatal(String msg) { LoggerStd.logFatal(msg); }
			public void error(String msg) { LoggerStd.logError(msg); }
		});

		// A new folder per run keeps the file apart from earlier runs; nothing here deletes it
		// afterwards.
		File folder = Files.createTempDirectory("sdk-example").toFile();
		Files.write(new File(folder, "example.properties").toPath(),
				Arrays.asList("server.name=example", "server.port=9090", "server.debug=yes"));

		ServerConfiguration configuration = new ServerConfiguration(folder.getAbsolutePath());
		ConfigurationLoader.load(configuration);
		LoggerSDK.log(configuration.getMessages());

		System.out.println("name=" + configuration.name + " port=" + configuration.port + " debug=" + configuration.debug);

		SimpleXml xml = new SimpleXml("server");
		xml.addProperty("name", configuration.name);
		// String.valueOf turns the int and the boolean into text, e.g. an int 9090 becomes "9090".
		xml.addChild("port", String.valueOf(configuration.port));
		xml.addChild("debug", String.valueOf(configuration.debug));
		System.out.println(xml.generate());
	}
}
