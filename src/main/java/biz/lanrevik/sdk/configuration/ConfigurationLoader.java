/*
 * Populates and persists configuration containers by reflecting over their public fields annotated
 * with ConfigurationParameter. The class-level ConfigurationPackage annotation picks the source: a
 * ResourceBundle on the classpath, or a properties file under the container's working path. Each
 * annotated field's value is resolved from its default, a system property or an indirect key, and
 * then overridden by the entry named propertyName. Failures are recorded on the container through
 * addError and the requiredLoaded flag instead of being thrown. Saving writes editable fields back
 * into the same properties file.
 */
package biz.lanrevik.sdk.configuration;

import biz.lanrevik.sdk.configuration.ConfigurationParameter.Type;
import biz.lanrevik.sdk.log.LoggerSDK;
import biz.lanrevik.sdk.util.DateUtil;
import biz.lanrevik.sdk.util.PropertyUtil;
import biz.lanrevik.sdk.util.ResourceBundleUtil;
import biz.lanrevik.sdk.util.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.Properties;
import java.util.ResourceBundle;

public class ConfigurationLoader {
	
	/**
	 * Fills the container from a ResourceBundle and returns whether start and end log lines should
	 * be printed, which is false for a log configuration.
	 */
	private static boolean loadResource(final BaseConfiguration configContainer, final ConfigurationPackage configuration) {
	    boolean printLogMessages = !configContainer.isLogConfiguration();
	    
	    if (printLogMessages) {
    		LoggerSDK.info(LoggerSDK.createMessage(ConfigurationLoader.class.getSimpleName(), 
                    "Start loading configuration for " + configContainer.getClass().getName() + " from " + configuration.configurationFile())); 
	    }
		
		ResourceBundle resourceBundle;
				
		// configurationFile is used as the bundle base name; ResourceBundle.getBundle throws
		// MissingResourceException if it cannot be found, and nothing here catches it.
		resourceBundle = ResourceBundle.getBundle(configuration.configurationFile());
		
		String stringValue;
		Integer integerValue;
		Long longValue; 
		Float floatValue;
		Double doubleValue;
		Boolean booleanValue;
		Date dateValue;
		Object value;
		
		// getFields returns only public fields, including inherited ones, so annotated non-public
		// fields are never loaded.
		for (Field field: configContainer.getClass().getFields()) {
			value = null;
			ConfigurationParameter configParameter = field.getAnnotation(ConfigurationParameter.class);
			if (configParameter != null) {
				// For the three string types, defValue plays a different role: a literal default
				// for STRING, a system property key for SYSTEM_PROPERTY, and a bundle key for
				// FILE_STRING_PROPERTY.
				if (configParameter.type() == Type.STRING || configParameter.type() == Type.SYSTEM_PROPERTY || configParameter.type() == Type.FILE_STRING_PROPERTY) {
					stringValue = configParameter.defValue();
					if (configParameter.type() == Type.STRING) {
						// An empty default on a required STRING becomes null, so no empty string
						// is passed on as a fallback for the required lookup.
						if (configParameter.required() && StringUtil.isEmpty(stringValue)) {
							stringValue = null;
						}
					}
					if (configParameter.type() == Type.SYSTEM_PROPERTY) {
						stringValue = System.getProperty(stringValue);
					}
					if (configParameter.type() == Type.FILE_STRING_PROPERTY) {
						// Indirect lookup: with defValue "a.key" and a.key=x in the bundle, the
						// fallback becomes "x".
						stringValue = ResourceBundleUtil.getStringValue(resourceBundle, stringValue, null, false);
					}
					
					// The entry named propertyName wins when present; otherwise the string
					// resolved above is used. In the example, an absent propertyName entry leaves
					// "x".
					stringValue = ResourceBundleUtil.getStringValue(resourceBundle, configParameter.propertyName(), 
							stringValue , configParameter.required());
					value = stringValue;
				}
				// INTEGER and INT share one path; no defaulting step exists here, so an unparsable
				// defValue leaves whatever the util returns as the fallback.
				if (configParameter.type() == Type.INTEGER || configParameter.type() == Type.INT) {
					integerValue = StringUtil.toInteger(configParameter.defValue());					
										
					integerValue = ResourceBundleUtil.getIntegerValue(resourceBundle, configParameter.propertyName(), 
							integerValue , configParameter.required());
					value = integerValue;
				}
				if (configParameter.type() == Type.DATE) {
					stringValue = configParameter.defValue();
					
					stringValue = ResourceBundleUtil.getStringValue(resourceBundle, configParameter.propertyName(), 
							stringValue , configParameter.required());
					// Dates use the same "yyyy-MM-dd" pattern that saveProperty writes, so a value
					// round-trips through load and save.
					dateValue = DateUtil.stringToDate(stringValue, "yyyy-MM-dd");
					value = dateValue;
				}
				if (configParameter.type() == Type.DATE_TIME) {
					stringValue = configParameter.defValue();
					
					stringValue = ResourceBundleUtil.getStringValue(resourceBundle, configParameter.propertyName(), 
							stringValue , configParameter.required());
					dateValue = DateUtil.stringToDate(stringValue, "yyyy-MM-dd HH:mm:ss");
					value = dateValue;
				}
				
				if (configParameter.type() == Type.DOUBLE) {
					doubleValue = StringUtil.toDouble(configParameter.defValue());					
										
					doubleValue = ResourceBundleUtil.getDoubleValue(resourceBundle, configParameter.propertyName(), 
							doubleValue , configParameter.required());
					value = doubleValue;
				}
				
				if (configParameter.type() == Type.FLOAT) {
					floatValue = StringUtil.toFloat(configParameter.defValue()); 					
										
					floatValue = ResourceBundleUtil.getFloatValue(resourceBundle, configParameter.propertyName(), 
							floatValue , configParameter.required());
					value = floatValue;
				}
				
				// In this resource path both LONG and LONG_P fall back to 0L when defValue does
				// not parse, so the lookup never receives a null default.
				if (configParameter.type() == Type.LONG || configParameter.type() == Type.LONG_P) {
					longValue = StringUtil.toLong(configParameter.defValue()); 					
					
					if (longValue == null && configParameter.type() == Type.LONG_P) {
						longValue = 0L;
					}
					if (longValue == null) {
						longValue = 0L;
					}
					
					longValue = ResourceBundleUtil.getLongValue(resourceBundle, configParameter.propertyName(), 
							longValue , configParameter.required());
					value = longValue;
				}
				
				// Both BOOLEAN and BOOLEAN_P fall back to false when defValue does not parse.
				if (configParameter.type() == Type.BOOLEAN || configParameter.type() == Type.BOOLEAN_P) {				
					booleanValue = StringUtil.toBoolean(configParameter.defValue());					
					
					if (booleanValue == null && configParameter.type() == Type.BOOLEAN_P) {
						booleanValue = false;
					}
					if (booleanValue == null) {
						booleanValue = false;
					}
					
					booleanValue = ResourceBundleUtil.getBooleanValue(resourceBundle, configParameter.propertyName(), 
							booleanValue , configParameter.required());
					value = booleanValue;
				}
				
				// Only one trailing separator is trimmed: "/data/" becomes "/data", while
				// "/data//" becomes "/data/".
				if (configParameter.represents() == ConfigurationParameter.Represents.PATH && value instanceof String) {
					if (((String)value).endsWith(File.separator)) {
						value = ((String)value).substring(0, ((String)value).length() - 1);
					}
				}			
				
				// A failed set is recorded on the container and the loop moves on to the next
				// field. IllegalArgumentException covers a value that does not fit the field, such
				// as null for a primitive. Only required parameters clear requiredLoaded.
				try {
					field.set(configContainer, value);
				} catch (IllegalArgumentException e) {
					if (configParameter.required()) {
						configContainer.setRequierdLoaded(false);
					}
					configContainer.addError("Error setting value (" + value + ") to parameter: " + field.getName() + ". Error: " + e.getMessage());
					LoggerSDK.error(e);
				} catch (IllegalAccessException e) {
					if (configParameter.required()) {
						configContainer.setRequierdLoaded(false);
					}
					configContainer.addError("Error setting value (" + value + ") to parameter: " + field.getName() + ". Error: " + e.getMessage());
					LoggerSDK.error(e);
				}
			}
			
		}
		return printLogMessages;
	}	
	
	/**
	 * Builds the file path from the working path, an optional "WEB-INF/classes" segment and the
	 * file name. For example, "/app" with "cfg.properties" and isForWeb false gives
	 * "/app/cfg.properties".
	 */
	private static boolean loadProperty(final BaseConfiguration configContainer, final ConfigurationPackage configuration, boolean isForWeb) {
	    boolean printLogMessages = !configContainer.isLogConfiguration();
	    
	    if (printLogMessages) {
    		LoggerSDK.info(LoggerSDK.createMessage(ConfigurationLoader.class.getSimpleName(), 
                    "Start loading configuration for " + configContainer.getClass().getName() + " from " + configuration.configurationFile())); 
	    }
		
		
	    String fileName = configuration.configurationFile();
	    
	    String separator = "";
	    
	    if (isForWeb) {
	    	separator = "WEB-INF" + File.separator + "classes";
	    }
	    
	    File propertiesFile = new File(configContainer.getWorkinPath() + File.separator + separator + fileName);
	    
	    // An unreadable file is only recorded as an error and logged; requiredLoaded is not
	    // touched on this path.
	    try {	
	    	loadProperty(configContainer, propertiesFile);
		} catch (IOException e) {
			configContainer.addError("Error loading properties from: " + fileName + ". Error: " + e.getMessage());
			LoggerSDK.error(e);
		}
	    
	    return printLogMessages;
	}
	
	/**
	 * Mirrors loadResource field by field but reads from a Properties object; IOException from
	 * reading the file goes to the caller.
	 */
	private static void loadProperty(final BaseConfiguration configContainer, File propertiesFile) throws IOException {
		Properties properties = PropertyUtil.getProperties(propertiesFile);
		
		String stringValue;
		Integer integerValue;
		Long longValue;
		Float floatValue;
		Double doubleValue;
		Boolean booleanValue;
		Date dateValue;
		Object value;
		
		for (Field field: configContainer.getClass().getFields()) {
			value = null;
			ConfigurationParameter configParameter = field.getAnnotation(ConfigurationParameter.class);
			if (configParameter != null) {
				if (configParameter.type() == Type.STRING || configParameter.type() == Type.SYSTEM_PROPERTY || configParameter.type() == Type.FILE_STRING_PROPERTY) {
					stringValue = configParameter.defValue();
					if (configParameter.type() == Type.STRING) {
						if (configParameter.required() && StringUtil.isEmpty(stringValue)) {
							stringValue = null;
						}
					}
					if (configParameter.type() == Type.SYSTEM_PROPERTY) {
						stringValue = System.getProperty(stringValue);
					}
					if (configParameter.type() == Type.FILE_STRING_PROPERTY) {
						stringValue = PropertyUtil.getPropertyValue(properties, stringValue, null, false);
					}
					stringValue = PropertyUtil.getPropertyValue(properties, configParameter.propertyName(), 
							stringValue , configParameter.required());
					value = stringValue;
				}
				// Unlike the resource path, LONG gets no 0L fallback here, so an unparsable
				// default reaches getLongValue as null; only LONG_P is defaulted.
				if (configParameter.type() == Type.INTEGER || configParameter.type() == Type.INT) {
					integerValue = StringUtil.toInteger(configParameter.defValue());					
										
					integerValue = PropertyUtil.getIntegerValue(properties, configParameter.propertyName(), 
							integerValue , configParameter.required());
					value = integerValue;
				}
				if (configParameter.type() == Type.DATE) {
					stringValue = configParameter.defValue();
					
					stringValue = PropertyUtil.getPropertyValue(properties, configParameter.propertyName(), 
							stringValue , configParameter.required());
					dateValue = DateUtil.stringToDate(stringValue, "yyyy-MM-dd");
					value = dateValue;
				}
				if (configParameter.type() == Type.DATE_TIME) {
					stringValue = configParameter.defValue();
					
					stringValue = PropertyUtil.getPropertyValue(properties, configParameter.propertyName(), 
							stringValue , configParameter.required());
					dateValue = DateUtil.stringToDate(stringValue, "yyyy-MM-dd HH:mm:ss");
					value = dateValue;
				}
				
				if (configParameter.type() == Type.DOUBLE) {
					doubleValue = StringUtil.toDouble(configParameter.defValue());					
										
					doubleValue = PropertyUtil.getDoubleValue(properties, configParameter.propertyName(), 
							doubleValue , configParameter.required());
					value = doubleValue;
				}
				
				if (configParameter.type() == Type.FLOAT) {
					floatValue = StringUtil.toFloat(configParameter.defValue()); 					
										
					floatValue = PropertyUtil.getFloatValue(properties, configParameter.propertyName(), 
							floatValue , configParameter.required());
					value = floatValue;
				}
				
				// Unlike the resource path, LONG gets no 0L fallback here, so an unparsable
				// default reaches getLongValue as null; only LONG_P is defaulted.
				if (configParameter.type() == Type.LONG || configParameter.type() == Type.LONG_P) {
					longValue = StringUtil.toLong(configParameter.defValue()); 					
					
					if (longValue == null && configParameter.type() == Type.LONG_P) {
						longValue = 0L;
					}
					longValue = PropertyUtil.getLongValue(properties, configParameter.propertyName(), 
							longValue , configParameter.required());
					value = longValue;
				}
				
				if (configParameter.type() == Type.BOOLEAN || configParameter.type() == Type.BOOLEAN_P) {				
					booleanValue = StringUtil.toBoolean(configParameter.defValue());					
					
					if (booleanValue == null && configParameter.type() == Type.BOOLEAN_P) {
						booleanValue = false;
					}
					if (booleanValue == null) {
						booleanValue = false;
					}
					
					booleanValue = PropertyUtil.getBooleanValue(properties, configParameter.propertyName(), 
							booleanValue , configParameter.required());
					value = booleanValue;
				}
				
				if (configParameter.represents() == ConfigurationParameter.Represents.PATH && value instanceof String) {
					if (((String)value).endsWith(File.separator)) {
						value = ((String)value).substring(0, ((String)value).length() - 1);
					}
				}	
				
				try {
					field.set(configContainer, value);
				} catch (IllegalArgumentException e) {
					if (configParameter.required()) {
						configContainer.setRequierdLoaded(false);
					}
					configContainer.addError("Error setting value (" + value + ") to parameter: " + field.getName() + ". Error: " + e.getMessage());
					LoggerSDK.error(e);
				} catch (IllegalAccessException e) {
					if (configParameter.required()) {
						configContainer.setRequierdLoaded(false);
					}
					configContainer.addError("Error setting value (" + value + ") to parameter: " + field.getName() + ". Error: " + e.getMessage());
					LoggerSDK.error(e);
				}
			}
			
		}		
	}

	/**
	 * Reads the current file first, writes the editable fields into those properties, then writes
	 * the file back. It returns false if reading or writing fails.
	 */
	private static boolean saveProperty(final BaseConfiguration configContainer, final ConfigurationPackage configuration, boolean isForWeb) {
		LoggerSDK.info(LoggerSDK.createMessage(ConfigurationLoader.class.getSimpleName(), "Start saveing configuration for " + configContainer.getClass().getName() + " from " + configuration.configurationFile()));
		
		Object value;
		Properties properties = null;
		
		try {			
		    String separator = "";
		    if (isForWeb) {
		    	separator = "WEB-INF" + File.separator + "classes";
		    }
		    String filename = configContainer.getWorkinPath() + File.separator + separator + configuration.configurationFile();
			properties = PropertyUtil.getProperties(new File(filename));
		} catch (FileNotFoundException e) {
			configContainer.addError("Error saveing properties from: " + configuration.configurationFile() + ". Error: " + e.getMessage());
			LoggerSDK.error(e);
			return false;
		} catch (IOException e) {
			configContainer.addError("Error saveing properties from: " + configuration.configurationFile() + ". Error: " + e.getMessage());
			LoggerSDK.error(e);
			return false;
		}
		
		for (Field field: configContainer.getClass().getFields()) {
			ConfigurationParameter configParameter = field.getAnnotation(ConfigurationParameter.class);
			// Fields with editable set to false are skipped, so their entries are not written from
			// the container.
			if (configParameter != null && configParameter.editable()) {		
				try {
					value = field.get(configContainer);
					
					// Date fields are formatted with the same pattern used on load; other values
					// are passed to setValue unchanged.
					if (value instanceof Date) {
						if (configParameter.type() == Type.DATE) {
							value = DateUtil.formatDateTime((Date)value, "yyyy-MM-dd");
						}
						if (configParameter.type() == Type.DATE_TIME) {
							value = DateUtil.formatDateTime((Date)value, "yyyy-MM-dd HH:mm:ss");
						}
					}
					
					PropertyUtil.setValue(properties, configParameter.propertyName(), value);
				} catch (IllegalArgumentException e) {
					// Here any read failure clears requiredLoaded, whether or not the parameter is
					// required.
					configContainer.setRequierdLoaded(false);
					configContainer.addError("Error setting value to parameter: " + field.getName() + ". Error: " + e.getMessage());
					LoggerSDK.error(e);
				} catch (IllegalAccessException e) {
					configContainer.setRequierdLoaded(false);
					configContainer.addError("Error setting value to parameter: " + field.getName() + ". Error: " + e.getMessage());
					LoggerSDK.error(e);
				}
			}
		}
		try {
		    String separator = "";
		    if (isForWeb) {
		    	separator = "WEB-INF" + File.separator + "classes";
		    }
			// A write failure clears requiredLoaded, records an error and reports the save as
			// failed.
			PropertyUtil.saveProperties(properties, new File(configContainer.getWorkinPath() + File.separator + File.separator + separator + configuration.configurationFile()));
		} catch (IOException e) {
			configContainer.setRequierdLoaded(false);
			configContainer.addError("Error saveing configuration to file: " + ConfigurationParameter.class + ". Error: " + e.getMessage());
			LoggerSDK.error(e);
			return false;
		}
		
		return true;
	}	
	
	/**
	 * Loads straight from a given file and skips the annotation check and start/end logging. A
	 * null container, or a path that is null, missing, not a file or unreadable, returns silently
	 * without recording anything.
	 */
	public static void loadAsProperties(final BaseConfiguration configContainer, File propertiesPath) throws IOException {
		
		
		if (configContainer == null) {
			return;
		}
	
		
		if (propertiesPath != null && propertiesPath.exists() && propertiesPath.isFile() && propertiesPath.canRead()) {
			loadProperty(configContainer, propertiesPath);
		} else {
			return;
		}
	}
	
	/**
	 * Entry point for loading. The container's class must carry ConfigurationPackage, or a
	 * RuntimeException is thrown. loadType then selects resource or properties loading, and
	 * PROPERTY_WEB adds the WEB-INF segment.
	 */
	public static void load(final BaseConfiguration configContainer) {
		if (configContainer == null) {
			return;
		}
		
		ConfigurationPackage configuration = configContainer.getClass().getAnnotation(ConfigurationPackage.class);
		
		if (configuration == null) {
			throw new RuntimeException("The class " + configContainer.getClass().getName() + " is not a valid " + ConfigurationPackage.class.getName()); 
		}

		boolean configLoaded = false;
		boolean printOnEnd = false;
		if (ConfigurationPackage.Type.RESOURCE == configuration.loadType()) {
			configLoaded = true;
		    printOnEnd =  loadResource(configContainer, configuration);
		} else if (ConfigurationPackage.Type.PROPERTY == configuration.loadType() || ConfigurationPackage.Type.PROPERTY_WEB == configuration.loadType()) {
			configLoaded = true;
			printOnEnd =  loadProperty(configContainer, configuration, ConfigurationPackage.Type.PROPERTY_WEB == configuration.loadType());
		}
		// The end line is printed only when a loader ran and the container is not a log
		// configuration.
		if (configLoaded &&  printOnEnd) {
			LoggerSDK.info(LoggerSDK.createMessage(ConfigurationLoader.class.getSimpleName(), "Ended the loading for configuration for " + configContainer.getClass().getName()));
		}
	}
	
	/**
	 * Entry point for saving. RESOURCE sources cannot be written, so they and unannotated classes
	 * just mark the container as not saved. A failed properties save does the same.
	 */
	public static void save(final BaseConfiguration configContainer) {
		if (configContainer == null) {
			return;
		}
		
		ConfigurationPackage configuration = configContainer.getClass().getAnnotation(ConfigurationPackage.class);		
		
		if (configuration == null || ConfigurationPackage.Type.RESOURCE.equals(configuration.loadType())) {
			configContainer.setSaved(false);
			return;			
		} 
		
		if (ConfigurationPackage.Type.PROPERTY == configuration.loadType() || ConfigurationPackage.Type.PROPERTY_WEB == configuration.loadType()) {
			boolean saved = saveProperty(configContainer, configuration, ConfigurationPackage.Type.PROPERTY_WEB == configuration.loadType());	
			if (!saved) {
				configContainer.setSaved(false);
			}
		}
		
		// Logged whether or not the save succeeded; callers check isSaved for the outcome.
		LoggerSDK.info(LoggerSDK.createMessage(ConfigurationLoader.class.getSimpleName(), "Ended the save for configuration for " + configContainer.getClass().getName()));
	}
}
