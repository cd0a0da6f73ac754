/*
 * Small reflective helpers that report a class's simple name, an object's identity hash, the
 * calling code's location taken from the current stack trace, and the class path root that a class
 * or properties resource came from. getLocation and getLocationProperties both turn dots into
 * slashes to build a resource path and pass it to getRoot. getRoot resolves that path to a URL and
 * cuts it back to the jar file or folder that holds it.
 */
package biz.lanrevik.sdk.util;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Class, caller and class path helpers.
 */
public final class ClassUtil {

	private ClassUtil(){}

	public static String getClassName(Class<?> aClass) {
		return aClass.getSimpleName();
	}

	/**
	 * A short identity text for the object: its identity hash in hex.
	 */
	public static String getId(Object object) {
		return Integer.toHexString(System.identityHashCode(object));
	}

	/**
	 * "class.method(File:line)" of the first frame outside ClassUtil and outside the class that
	 * called this method, or null when there is none.
	 */
	public static String getParentCaller() {
		String caller = null;
		for (StackTraceElement element : new Throwable().getStackTrace()) {
			String className = element.getClassName();
			if (className.equals(ClassUtil.class.getName())) {
				continue;
			}
			// The first frame outside ClassUtil is taken as the caller's class, and later frames
			// of that class are skipped, so helper methods inside the caller don't count. If A.run
			// calls A.helper, A.helper calls this method and B.main called A.run, the result is
			// B.main with its file and line.
			if (caller == null) {
				caller = className;
			} else if (!className.equals(caller)) {
				return className + "." + element.getMethodName() + "(" + element.getFileName() + ":" + element.getLineNumber() + ")";
			}
		}
		return null;
	}

	/**
	 * False for null and for an empty String.
	 */
	public static boolean notEmpty(Object value) {
		if (value instanceof String) {
			return StringUtil.notEmpty((String) value);
		}
		return value != null;
	}

	/**
	 * The class path root (folder or jar) that the class was loaded from.
	 */
	public static String getLocation(Class<?> aClass) {
		return getRoot(aClass.getClassLoader(), aClass.getName().replace('.', '/') + ".class");
	}

	/**
	 * The class path root that holds baseName's .properties file, or null when none does.
	 */
	public static String getLocationProperties(String baseName) {
		return getRoot(ClassUtil.class.getClassLoader(), baseName.replace('.', '/') + ".properties");
	}

	/**
	 * A folder root keeps its trailing separator, so root plus resource is the resource's path.
	 */
	private static String getRoot(ClassLoader loader, String resource) {
		// Classes from the bootstrap loader report a null loader, so the system loader is asked
		// instead.
		URL url = loader == null ? ClassLoader.getSystemResource(resource) : loader.getResource(resource);
		if (url == null) {
			return null;
		}
		try {
			String location = url.toString();
			if (location.startsWith("jar:")) {
				// For jar:file:/x/app.jar!/a/B.class the text between the jar: prefix and !/ is
				// the jar's own URI, so the jar file path is returned.
				return new File(new URI(location.substring(4, location.indexOf("!/")))).getPath();
			}
			String path = new File(url.toURI()).getPath();
			// Cutting the resource's length off the file path leaves the folder and its trailing
			// separator, so /build/classes/a/B.class minus a/B.class gives /build/classes/.
			return path.substring(0, path.length() - resource.length());
		} catch (URISyntaxException e) {
			return null;
		}
	}
}
