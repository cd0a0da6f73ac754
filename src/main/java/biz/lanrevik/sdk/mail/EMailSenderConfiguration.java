/*
 * Holds the outgoing-mail settings on top of EMailConfiguration, with defaults for protocol and
 * port taken from its constants. Setters store values without checks. isValidSmtp is the one place
 * that checks them and reports the first missing one as an EMailException, and getSender builds
 * the From address from two of the fields.
 */
package biz.lanrevik.sdk.mail;

import biz.lanrevik.sdk.util.StringUtil;

import java.io.UnsupportedEncodingException;

import javax.mail.internet.InternetAddress;

/**
 * SMTP settings used by EMailSender. The port is kept as text.
 */
public class EMailSenderConfiguration extends EMailConfiguration {

	/**
	 * This class has no setter for it, so it keeps the inherited default.
	 */
	private String mailSmtpProtocol = DEFAULT_MAIL_TRANSPORT_PROTOCOL;
	private String mailSmtpHost;
	/**
	 * Never parsed here, so isValidSmtp only requires that it is not empty.
	 */
	private String mailSmtpPort = DEFAULT_MAIL_SMTP_PORT;
	private String mailSmtpUser;
	private String mailSmtpPassword;
	private String mailFrom;
	/**
	 * The sender's display name.
	 */
	private String mailUser;
	private String mailHost;
	private boolean mailSmtpAuthorization;
	private boolean mailStartTls;
	private boolean mailSmtpSsl;

	/**
	 * mailFrom with mailUser as its personal name.
	 */
	public InternetAddress getSender() throws UnsupportedEncodingException {
		// InternetAddress throws UnsupportedEncodingException when the personal name cannot be
		// encoded.
		return new InternetAddress(mailFrom, mailUser);
	}

	/**
	 * Never returns false: the first empty value is thrown, the password only when authorization
	 * is on.
	 */
	public boolean isValidSmtp() throws EMailException {
		// Checks run in this order, so with host and port both empty the message names only the
		// host: "The mail SMTP host is not defined."
		checkNotEmpty(mailSmtpProtocol, "SMTP protocol");
		checkNotEmpty(mailSmtpHost, "SMTP host");
		checkNotEmpty(mailSmtpPort, "SMTP port");
		checkNotEmpty(mailSmtpUser, "SMTP user");
		checkNotEmpty(mailFrom, "from");
		checkNotEmpty(mailUser, "user");
		checkNotEmpty(mailHost, "host");
		// mailStartTls and mailSmtpSsl are not examined, and with authorization off an empty
		// password passes.
		if (mailSmtpAuthorization) {
			checkNotEmpty(mailSmtpPassword, "SMTP password");
		}
		return true;
	}

	private static void checkNotEmpty(String value, String name) throws EMailException {
		// Whether a value counts as empty is left to StringUtil.isEmpty.
		if (StringUtil.isEmpty(value)) {
			throw new EMailException("The mail " + name + " is not defined.");
		}
	}

	public String getMailSmtpProtocol() {
		return mailSmtpProtocol;
	}

	public String getMailSmtpHost() {
		return mailSmtpHost;
	}

	public void setMailSmtpHost(String mailSmtpHost) {
		this.mailSmtpHost = mailSmtpHost;
	}

	public String getMailSmtpPort() {
		return mailSmtpPort;
	}

	public void setMailSmtpPort(String mailSmtpPort) {
		this.mailSmtpPort = mailSmtpPort;
	}

	public String getMailSmtpUser() {
		return mailSmtpUser;
	}

	public void setMailSmtpUser(String mailSmtpUser) {
		this.mailSmtpUser = mailSmtpUser;
	}

	public String getMailSmtpPassword() {
		return mailSmtpPassword;
	}

	public void setMailSmtpPassword(String mailSmtpPassword) {
		this.mailSmtpPassword = mailSmtpPassword;
	}

	public String getMailFrom() {
		return mailFrom;
	}

	public void setMailFrom(String mailFrom) {
		this.mailFrom = mailFrom;
	}

	public String getMailUser() {
		return mailUser;
	}

	public void setMailUser(String mailUser) {
		this.mailUser = mailUser;
	}

	public String getMailHost() {
		return mailHost;
	}

	public void setMailHost(String mailHost) {
		this.mailHost = mailHost;
	}

	public boolean isMailSmtpAuthorization() {
		return mailSmtpAuthorization;
	}

	public void setMailSmtpAuthorization(boolean mailSmtpAuthorization) {
		this.mailSmtpAuthorization = mailSmtpAuthorization;
	}

	public boolean isMailStartTls() {
		return mailStartTls;
	}

	public void setMailStartTls(boolean mailStartTls) {
		this.mailStartTls = mailStartTls;
	}

	public boolean isMailSmtpSsl() {
		return mailSmtpSsl;
	}

	public void setMailSmtpSsl(boolean mailSmtpSsl) {
		this.mailSmtpSsl = mailSmtpSsl;
	}

}
