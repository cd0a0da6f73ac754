/*
 * Stores an input stream as a named file inside a given folder.
 */
package biz.lanrevik.sdk.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File helpers.
 */
public final class FileUtil {

	private FileUtil(){}

	/**
	 * Writes the stream into fileName inside the folder path, replacing a file already there.
	 * @return the absolute path of the file written
	 */
	public static String saveToFile(InputStream input, String fileName, String path) throws IOException {
		File file = new File(path, fileName);
		// Files.copy reads the stream to its end but does not close it, so the caller still owns
		// input, and the folder must already exist.
		Files.copy(input, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return file.getAbsolutePath();
	}
}
