/*
 * Checks one uploaded file by name and content, failing with HttpServletRequestFileException.
 */
package biz.lanrevik.sdk.http.upload;

import java.io.File;

public interface IHttpServletRequestFileValidation {

	void validate(String fileName, File fileToValidate) throws HttpServletRequestFileException;
	
}
