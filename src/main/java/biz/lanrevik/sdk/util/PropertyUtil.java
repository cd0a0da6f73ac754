/*
 * Reads typed values out of java.util.Properties and loads or saves .properties files. Every
 * getter follows the same path: it looks up the raw string and treats it as present only when
 * StringUtil.notEmpty accepts it. Otherwise it may log, and then returns the caller's default.
 * When logging is on, a non-null default gives a warning naming the key and the default, and a
 * null default gives a fatal message saying the value is required. Loading turns a dotted base
 * name into a file under the directory that ClassUtil.getLocationProperties reports. The
 * class-aware overload also warns when that directory differs from the class's own location.
 */
package biz.lanrevik.sdk.util;

import biz.lanrevik.sdk.log.LoggerSDK;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Clase {@code PropertyUtil.java}
 *
 * encapsula funcionalidad básica de los archivos .properties.
 *
 */
public final class PropertyUtil {
	/**
	 * Message fragments shared by the getters. A log line is built as fragment, key, then either
	 * the default or the required suffix, e.g. "Can't find value for: port, using default value:
	 * 8080".
	 */
	private final static  String TXT_CANT_FIND_VALUE_FOR  = "Can't find value for: ";
	private final static  String TXT_USING_DEFAULT_VALUE  = ", using default value: ";
	private final static  String TXT_THE_VALUE_IS_REQUIRED  = ", the value is required";

	private PropertyUtil(){}

	/**
	 * verifica la existencia de la llave: {@code key}
	 * @param properties Properties a utilizar
	 * @param key llave a verificar
	 * @return true si la llave existe y tiene un valor no vacío
	 */
	public static boolean existsKey(Properties properties, String key) {
		String value = properties.getProperty(key);
		return StringUtil.notEmpty(value);
	}

	/**
	 * Answers exactly as existsKey does, because existsKey already applies StringUtil.notEmpty to
	 * the same lookup, so the second test cannot change the result.
	 */
	public static boolean existsValue(Properties properties, String key) {
		if(!existsKey(properties,key)){
			return false;
		}
		return StringUtil.notEmpty(properties.getProperty(key));
	}

	/**
	 * @param properties Properties a utilizar
	 * @param key llave de la cual se obtiene el valor
	 * @param defValue valor por defecto
	 * @param logError indica si por parte de la aplicación, se desea que se imprima un mensaje de error de recurso.
	 * @return el valor encontrado para la llave o el valor por defecto.
	 */
	public static String getPropertyValue(Properties properties, String key, String defValue, boolean logError) {
		String value = properties.getProperty(key);
		// An absent key and an empty value are handled alike: both fall through to the default.
		if (StringUtil.isEmpty(value) ) {
    		if(logError) {
				if(defValue!=null)
					LoggerSDK.warn(new StringBuilder().append(TXT_CANT_FIND_VALUE_FOR).append(key).append(TXT_USING_DEFAULT_VALUE).append(defValue).toString());
				else
					LoggerSDK.fatal(new StringBuilder().append(TXT_CANT_FIND_VALUE_FOR).append(key).append(TXT_THE_VALUE_IS_REQUIRED).toString());
    		}
    		return defValue;
    	} else {
    		return value;
    	}
	}

	/**
	 * @param properties Properties a utilizar
	 * @param key llave de la cual se obtiene el valor
	 * @param defValue valor por defecto
	 * @param log indica si por parte de la aplicación, se desea que se imprima una advertencia cuando no hay valor
	 * @return el valor encontrado para la llave o el valor por defecto.
	 */
	public static boolean getBooleanValue(Properties properties, String key, boolean defValue, boolean log) {
		String value = properties.getProperty(key);
		// A present value is interpreted by BooleanUtils.isTrue, so text it rejects yields false
		// rather than the default. The default applies only to an absent or empty value, and since
		// it is a primitive the log is always a warning.
		if (StringUtil.notEmpty(value)) {
			return BooleanUtils.isTrue(value);
		} else {
			if(log) {
				LoggerSDK.warn(new StringBuilder().append(TXT_CANT_FIND_VALUE_FOR).append(key).append(TXT_USING_DEFAULT_VALUE).append(defValue).toString());
			}
			return defValue;
		}
	}

	/**
	 * @param properties Properties a utilizar
	 * @param key llave de la cual se obtiene el valor
	 * @param defValue valor por defecto
	 * @param logError indica si por parte de la aplicación, se desea que se imprima un mensaje de error de recurso
	 * @return el valor encontrado para la llave o el valor por defecto.
	 */
	public static Integer getIntegerValue(Properties properties, String key, Integer defValue, boolean logError) {
		String value = properties.getProperty(key);
		if (StringUtil.notEmpty(value)) {
			// Integer.valueOf throws NumberFormatException for text such as "12a", and that
			// exception reaches the caller; the default covers only a missing or empty value.
			return Integer.valueOf(value);
		}
		if(logError){
			if(defValue!=null)
				LoggerSDK.warn(new StringBuilder().append(TXT_CANT_FIND_VALUE_FOR).append(key).append(TXT_USING_DEFAULT_VALUE).append(defValue).toString());
			else
				LoggerSDK.fatal(new StringBuilder().append(TXT_CANT_FIND_VALUE_FOR).append(key).append(TXT_THE_VALUE_IS_REQUIRED).toString());
		}
		return defValue;
	}
	public static Double getDoubleValue(Properties properties, String key, Double defValue, boolean logError) {
		String value = properties.getProperty(key);
		if (StringUtil.notEmpty(value)) {
			// As with integers, unparsable text makes Double.valueOf throw NumberFormatException
			// to the caller instead of returning the default.
			return Double.valueOf(value);
		}
		if(logError){
			if(defValue!=null)
				LoggerSDK.warn(new StringBuilder().append(TXT_CANT_FIND_VALUE_FOR).append(key).append(TXT_USING_DEFAULT_VALUE).append(defValue).toString());
			else
				LoggerSDK.fatal(new StringBuilder().append(TXT_CANT_FIND_VALUE_FOR).append(key).append(TXT_THE_VALUE_IS_REQUIRED).toString());
		}
		return defValue;
	}
	public static Long getLongValue(Properties properties, String key, Long defValue, boolean logError) {
		String value = properties.getProperty(key);
		if (StringUtil.notEmpty(value)) {
			return Long.valueOf(value);
		}
		if(logError){
			if(defValue!=null)
				LoggerSDK.warn(new StringBuilder().append(TXT_CANT_FIND_VALUE_FOR).append(key).append(TXT_USING_DEFAULT_VALUE).append(defValue).toString());
			else
				LoggerSDK.fatal(new StringBuilder().append(TXT_CANT_FIND_VALUE_FOR).append(key).append(TXT_THE_VALUE_IS_REQUIRED).toString());
		}
		return defValue;
	}

	/**
	 * @param properties Properties a utilizar
	 * @param key llave de la cual se obtiene el valor
	 * @param defValue valor por defecto
	 * @param log indica si por parte de la aplicación, se desea que se imprima una advertencia cuando no hay valor
	 * @return el valor encontrado para la llave o el valor por defecto.
	 */
	public static Float getFloatValue(Properties properties, String key, Float defValue, boolean log) {
		String value = properties.getProperty(key);
		if (StringUtil.notEmpty(value)) {
			// A malformed value throws NumberFormatException to the caller. Logging here is always
			// a warning, even when defValue is null, and StringBuilder then appends the text
			// "null" as the default.
			return new Float(value);
		} else {
			if(log) {
				LoggerSDK.warn(new StringBuilder().append(TXT_CANT_FIND_VALUE_FOR).append(key).append(TXT_USING_DEFAULT_VALUE).append(defValue).toString());
			}
			return defValue;
		}
	}

	public static void setValue(Properties properties, String key, Object value){
		// Properties.setProperty rejects a null key with NullPointerException; the value is first
		// converted by StringUtil.toString with "" as the fallback argument.
		properties.setProperty(key, StringUtil.toString(value,"") );
	}

	public static Properties getProperties(Class<?> aClass)throws IOException {
		// Uses the fully qualified class name as the base name, so class a.b.Config resolves to
		// a/b/Config.properties.
		return getProperties(aClass, aClass.getName());
	}

	public static Properties getProperties(Class<?> aClass, String baseName)throws IOException {
		// The file is read before any location check, so a missing file throws IOException and
		// logs nothing. The warnings only describe where a successfully read file came from.
		Properties result = getProperties(baseName);
		String classLocation = ClassUtil.getLocation(aClass);
		String baseNameLocation = ClassUtil.getLocationProperties(baseName);
		if( baseNameLocation == null ) {
			LoggerSDK.warn("The class " + aClass.getName() + " couldn't load resources from: " + baseName);
		} else if( !(classLocation.equals(baseNameLocation)) ) {
			LoggerSDK.warn("The class " + aClass.getName() + " is loading resource from: " + baseNameLocation + baseName.replace('.', '/') + ".properties");
		}
		return result;
	}

	public static Properties getProperties(String baseName)throws IOException {
		// Dots become path separators and ".properties" is appended. If ClassUtil returns null,
		// new File with a null parent resolves the name against the working directory.
		return getProperties(new File(ClassUtil.getLocationProperties(baseName), baseName.replace('.', '/') + ".properties"));
	}

	public static Properties getProperties(File file)throws IOException {
		try (FileInputStream  inFile = new FileInputStream(file) ){
			Properties properties = new Properties();
			// Properties.load(InputStream) reads bytes as ISO 8859-1, so other characters need
			// unicode escapes; the encoding overload reads through a Reader instead.
			properties.load(inFile);
			return properties;
		}catch (IOException ex){
			throw ex;
		}
	}

	/**
	 * @param file Archivo a consultar
	 * @param encoding codificación con la que se lee el archivo
	 * @return las propiedades cargadas desde el archivo
	 */
	public static Properties getProperties(File file, String encoding)throws IOException {
		try (FileInputStream  inFile = new FileInputStream(file) ){
			try ( FileInputStream  fstream = new FileInputStream(file) ){
				try(DataInputStream in = new DataInputStream (fstream)){
					try( InputStreamReader isr = new InputStreamReader(in, encoding)) {
						Properties properties = new Properties();
						// Loading from a Reader decodes with the given encoding. An unknown
						// encoding name makes the InputStreamReader constructor throw
						// UnsupportedEncodingException, which is an IOException.
						properties.load(isr);
						isr.close();
						in.close();
						fstream.close();
						inFile.close();
						return properties;
					}
				}
			}
		}catch (IOException ex){
			throw ex;
		}
	}

	/**
	 * @param properties properties a almacenar
	 * @param file archivo destino
     * @throws IOException si ocurre algun error
	 */
	public static void saveProperties(Properties properties, File file)throws IOException {
		try(FileOutputStream outFile = new FileOutputStream(file)) {
			// store writes escaped key=value lines after a header built from the empty comment.
			// try-with-resources closes the stream even when store fails, and the exception is
			// rethrown unchanged.
			properties.store(outFile, "");
			outFile.flush();
		} catch (IOException ex){
			throw ex;
		}
	}
}
