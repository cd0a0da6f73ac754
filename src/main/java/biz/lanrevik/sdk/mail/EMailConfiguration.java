package biz.lanrevik.sdk.mail;

/**
 * Shared mail constants and content-type tests. The tests are case-insensitive substring checks
 * and need a non-null type.
 */
public class EMailConfiguration {

	/**
	 * Tipos de contenido (of course!).
	 */
	public final static String MAIL_CONTENT_TYPE_HTML = "text/html";
	public final static String MAIL_CONTENT_TYPE_TEXT = "text/plain";

	/**
	 * Protocolos (of course!)
	 */
	public final static String PROTOCOL_SMTP = "smtp";
	public final static String PROTOCOL_IMAP = "imap";
	public final static String PROTOCOL_POP3 = "pop3";

	/**
	 * Default port (of course!)
	 */
	public final static String DEFAULT_MAIL_SMTP_PORT = "25";
	public final static String DEFAULT_MAIL_POP3_PORT = "110";

	/**
	 * Default store protocol (of course!).
	 */
	public final static String DEFAULT_MAIL_STORE_PROTOCOL = PROTOCOL_IMAP;

	/**
	 * Default transport protocol (of course!).
	 */
	public final static String DEFAULT_MAIL_TRANSPORT_PROTOCOL = PROTOCOL_SMTP;

	/**
	 * Default content type (of course!)
	 */
	public final static String DEFAULT_MAIL_CONTENT_TYPE = MAIL_CONTENT_TYPE_TEXT;

	/**
	 * Default content encoding (of course!)
	 */
	public final static String DEFAULT_MAIL_CONTENT_ENCODING = "UTF-8";


	/**
	 * Rows are {encoded-word prefix, Java charset name}. A new row must give a charset name that
	 * Charset.forName accepts.
	 */
	protected static final String[][] EMAIL_CHARTSET = {{"=?ISO-8859-1?Q?", "ISO-8859-1"}};


	public static boolean isMultipart(String contentType) {
		if (contentType.toLowerCase().indexOf("multipart") != -1) {
			return true;
		}
		return false;
	}

	public static boolean isHtml(String contentType) {
		// Matches "/html" anywhere in the header, so parameters after the type do not matter.
		if (contentType.toLowerCase().indexOf("/html") != -1) {
			return true;
		}
		return false;
	}

	public static boolean isText(String contentType) {
		if (contentType.toLowerCase().indexOf("/plain") != -1) {
			return true;
		}
		return false;
	}

}
