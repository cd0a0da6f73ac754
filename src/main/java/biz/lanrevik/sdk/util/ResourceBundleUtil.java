/*
 * Reads typed values from a ResourceBundle, turning lookup failures into the caller's default with
 * optional logging. A missing key is detected through the MissingResourceException that getString
 * throws. The numeric getters catch every Exception, so a malformed number also falls back to the
 * default, unlike their PropertyUtil counterparts. Bundles are loaded with the default locale
 * through ResourceBundle.getBundle. The class-aware overload warns when ClassUtil reports a
 * properties location different from the class's own.
 */
package biz.lanrevik.sdk.util;

import biz.lanrevik.sdk.log.LoggerSDK;

import java.util.ResourceBundle;

/**
 * Clase {@code ResourceBundleUtil.java}
 *
 * encapsula funcionalidad básica del uso de {@link ResourceBundle}
 *
 */
public final class ResourceBundleUtil {
    private final static  String TXT_CANT_FIND_VALUE_FOR  = "Can't find value for: ";
    private final static  String TXT_USING_DEFAULT_VALUE  = ", using default value: ";

    private ResourceBundleUtil(){}

    /**
     * Verifica la existencia de la llave: {@code key}
     *
     * @param resourceBundle {@code ResourceBundle} a utilizar
     * @param key llave a verificar
     * @return {@code true} si la llave existe
     * @see ResourceBundle
     */
    public static boolean existsKey(ResourceBundle resourceBundle, String key) {
        try{
            // Only whether getString throws matters; the value is discarded, so an empty value
            // still counts as an existing key.
            resourceBundle.getString(key);
            return true;
        }catch(java.util.MissingResourceException e){
            return false;
        }
    }
    public static boolean existsValue(ResourceBundle resourceBundle, String key) {
        try{
            if(!existsKey(resourceBundle,key)){
                return false;
            }
            // The non-empty test is what separates this from existsKey, and the catch covers this
            // second lookup on its own.
            return StringUtil.notEmpty(resourceBundle.getString(key));
        }catch(java.util.MissingResourceException e){
            return false;
        }
    }

    /**
     * Consulta el valor de la llave: {@code key}
     *
     * @param resourceBundle {@code ResourceBundle} a utilizar
     * @param key llave de la cual se obtiene el valor
     * @param defValue valor por defecto
     * @param logError indica si por parte de la aplicación, se desea que se imprima un mensaje de error de recurso.
     * @return el valor encontrado para la llave o el valor por defecto si no existe o está vacío.
     */
    public static String getStringValue(ResourceBundle resourceBundle, String key, String defValue, boolean logError) {
        try {
            String value = resourceBundle.getString(key);
            if (StringUtil.isEmpty(value)){
                // Throwing here sends an empty value through the same catch as a missing key, so
                // both log and return the default the same way.
                throw new java.util.MissingResourceException(key,null,null);
            }
            return value;
        } catch (java.util.MissingResourceException e) {
            if(logError) {
                if(defValue!=null)
                    LoggerSDK.warn(new StringBuilder().append(TXT_CANT_FIND_VALUE_FOR).append(key).append(TXT_USING_DEFAULT_VALUE).append(defValue).toString());
                else
                    LoggerSDK.fatal(new StringBuilder().append(TXT_CANT_FIND_VALUE_FOR).append(key).append(", the value is required").toString());
            }
            return defValue;
        }
    }

    public static boolean getBooleanValue(ResourceBundle resourceBundle, String key, boolean defValue, boolean log) {
        try {
            // Only a missing key falls back to defValue; an empty or unrecognised value goes to
            // BooleanUtils.isTrue and gets whatever it returns.
            return BooleanUtils.isTrue(resourceBundle.getString(key));
        }catch (java.util.MissingResourceException e){
            if(log) {
                LoggerSDK.warn(new StringBuilder().append(TXT_CANT_FIND_VALUE_FOR).append(key).append(TXT_USING_DEFAULT_VALUE).append(defValue).toString());
            }
            return defValue;
        }
    }

    public static Integer getIntegerValue(ResourceBundle resourceBundle, String key, Integer defValue, boolean logError) {
        try{
            // Catching Exception treats a value like "12a" (NumberFormatException) the same as a
            // missing key, and the message still says the value couldn't be found.
            return Integer.valueOf(resourceBundle.getString(key));
        }catch (Exception e){
            if(logError){
                if(defValue!=null)
                    LoggerSDK.warn(new StringBuilder().append(TXT_CANT_FIND_VALUE_FOR).append(key).append(TXT_USING_DEFAULT_VALUE).append(defValue).toString());
                else
                    LoggerSDK.fatal(new StringBuilder().append(TXT_CANT_FIND_VALUE_FOR).append(key).append(", the value is required").toString());
            }
            return defValue;
        }
    }

    public static Float getFloatValue(ResourceBundle resourceBundle, String key, Float defValue, boolean log) {
        try {
            return Float.valueOf(resourceBundle.getString(key));
        }catch (Exception e){
            if(log) {
                LoggerSDK.warn(new StringBuilder().append(TXT_CANT_FIND_VALUE_FOR).append(key).append(TXT_USING_DEFAULT_VALUE).append(defValue).toString());
            }
            return defValue;
        }
    }

    public static Double getDoubleValue(ResourceBundle resourceBundle, String key, Double defValue, boolean log) {
        try {
            return Double.valueOf(resourceBundle.getString(key));
        }catch (Exception e){
            if(log) {
                LoggerSDK.warn(new StringBuilder().append(TXT_CANT_FIND_VALUE_FOR).append(key).append(TXT_USING_DEFAULT_VALUE).append(defValue).toString());
            }
            return defValue;
        }
    }

    public static long getLongValue(ResourceBundle resourceBundle, String key, long defValue, boolean log) {
        try {
            // The Long is unboxed to the primitive return type. The default is a primitive, so the
            // log is always a warning.
            return Long.valueOf(resourceBundle.getString(key));
        }catch (Exception e){
            if(log) {
                LoggerSDK.warn(new StringBuilder().append(TXT_CANT_FIND_VALUE_FOR).append(key).append(TXT_USING_DEFAULT_VALUE).append(defValue).toString());
            }
            return defValue;
        }
    }

    /**
     * Carga un archivo en formato {@code ResourceBundle} con el nombre del paquete correspondiente a la clase
     * y nombre de archivo igual al nombre de la clase
     *
     * @param aClass clase para la cual cargar el recurso
     * @return {@code ResourceBundle} para la clase
     * @see java.util.Locale
     */
    public static ResourceBundle getBundle(Class<?> aClass){
        try {
            return getBundle(aClass, aClass.getName());
        }catch (java.io.UnsupportedEncodingException e){
            // Returns null instead of a bundle when the two-argument overload throws
            // UnsupportedEncodingException, so callers must handle a null result.
            return null;
        }
    }

    /**
	 * @param aClass clase para la cual cargar el recurso
	 * @param baseName base del nombre del archivo de recurso
	 * @return {@code ResourceBundle} para la clase
	 * @throws java.io.UnsupportedEncodingException si hay un error de codificación con el recurso
     * @see java.util.Locale
	 */
    public static  ResourceBundle getBundle(Class<?> aClass, String baseName)throws java.io.UnsupportedEncodingException{
        // ResourceBundle.getBundle throws MissingResourceException when no bundle exists, which
        // happens before the location check runs.
        ResourceBundle result = getBundle(baseName);
        String classLocation = ClassUtil.getLocation(aClass);
        String baseNameLocation = ClassUtil.getLocationProperties(baseName);
        if( baseNameLocation == null ) {
            LoggerSDK.warn("The class " + aClass.getName() + " couldn't load resources from: " + baseName);
        } else if( !(classLocation.equals(baseNameLocation)) ) {
            LoggerSDK.warn("The class " + aClass.getName() + " is loading resource from: " + baseNameLocation + baseName.replace('.', '/') + ".properties");
        }
        return result;
    }

    /**
     * @param baseName el {@code baseName}
     * @return {@code ResourceBundle} para el base dado
     */
    public static  ResourceBundle getBundle(String baseName){
        return java.util.ResourceBundle.getBundle(baseName);
    }
}
