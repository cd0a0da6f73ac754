/*
 * Field-level runtime annotation that names the property key for a public field and tells
 * ConfigurationLoader how to convert, default and post-process its value.
 */
package biz.lanrevik.sdk.configuration;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigurationParameter {
	
	/**
	 * The loader assigns a converted value only for the scalar, string and date types; for
	 * DB_CONNECTION, COLLECTION and OBJECT it sets the field to null.
	 */
	public static enum Type {
		STRING,
		INTEGER,
		DOUBLE,
		FLOAT,
		BOOLEAN,
		SYSTEM_PROPERTY,
		INT,
		LONG_P,
		LONG,
		BOOLEAN_P,
		FILE_STRING_PROPERTY,
		DB_CONNECTION,
		DATE,
		DATE_TIME,
		COLLECTION,
		OBJECT;
	}
	
	public static enum Represents {
		VALUE,
		/**
		 * PATH values loaded as strings have one trailing file separator removed.
		 */
		PATH,
		FILE;
	}
	
	String propertyName();
	boolean required() default false;
	/**
	 * Its meaning depends on type: the literal default, a system property key for SYSTEM_PROPERTY,
	 * or an indirect key for FILE_STRING_PROPERTY.
	 */
	String defValue() default "";
	ConfigurationParameter.Type type() default ConfigurationParameter.Type.STRING;
	ConfigurationParameter.Represents represents() default ConfigurationParameter.Represents.VALUE; 
	
	String helpLabel() default "";
	
	// Only editable parameters are written back when saving
	boolean editable() default true;
	
}
