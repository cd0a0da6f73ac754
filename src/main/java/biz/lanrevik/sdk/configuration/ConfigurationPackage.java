/*
 * Class-level runtime annotation that tells ConfigurationLoader which file holds a container's
 * values and how to load it.
 */
package biz.lanrevik.sdk.configuration;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConfigurationPackage {
	
	/**
	 * RESOURCE reads a classpath bundle; PROPERTY and PROPERTY_WEB read a file under the working
	 * path, with PROPERTY_WEB adding WEB-INF/classes. Only the two property types can be saved.
	 */
	public static enum Type {
		RESOURCE,
		PROPERTY,
		PROPERTY_WEB;
	}
	
	String configurationFile();
	
	boolean canDoTest() default false;
	
	boolean canEdit() default true;
	
	Type loadType() default Type.RESOURCE;
}
