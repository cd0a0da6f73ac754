/*
 * Holds the settings for reading a mailbox and builds the mail Store from them. Host, user,
 * password and port go into a URLName. getStore returns a POP3 SSL store when the SSL flag is set,
 * and a store from the default session otherwise. The port is kept as a string: the int setter and
 * enableSSL convert it, and getURLName parses it back, so a non-numeric port fails only when the
 * store is built.
 */
package biz.lanrevik.sdk.mail;

import com.sun.mail.pop3.POP3SSLStore;

import java.util.Properties;

import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;

public class EMailCheckerConfiguration extends EMailConfiguration {

	private String emailHost;
	private String emailUser;
	private String emailPwd;
	private String emailPort;
	private boolean emailSSL;
	//Normalmente no debe de tocarse el valor por defecto de abajo
	private String protocol = PROTOCOL_POP3;
	private String folderName = "INBOX";
	/**
	 * 1000 * 60 * 5 = 300000 ms, five minutes; EMailChecker connects without a timeout when this
	 * is zero or less.
	 */
	private long connTimeOut =  1000 * 60 * 5;
	private boolean useConnectionTimeOutV2 = true;

	private String sslFactory = "javax.net.ssl.SSLSocketFactory";
	private boolean sslFallback = false;


	private String temporalPath = System.getProperty("java.io.tmpdir");


	public EMailCheckerConfiguration () {
		// Starts at "110"; enableSSL or either setEmailPort overload replaces it.
		emailPort = DEFAULT_MAIL_POP3_PORT;
	}

	private URLName getURLName(String port) {
		// Integer.valueOf throws NumberFormatException if the port string is not numeric.
		return new URLName(protocol, emailHost, Integer.valueOf(port), "", emailUser, emailPwd);
	}

	private Store getDefaultStore() throws NoSuchProviderException {
		Properties props = new Properties();
		// getDefaultInstance shares one session across the JVM, so these empty properties apply
		// only when no default session exists yet.
		Session session = Session.getDefaultInstance(props, null);
		return session.getStore(getURLName(emailPort));
	}

	private Store getSSLStore() {
		Properties pop3Props = new Properties();
		// The properties use the mail.pop3 prefix, and a POP3SSLStore is built whatever the
		// protocol field holds.
		pop3Props.setProperty("mail.pop3.socketFactory.class", sslFactory);
		pop3Props.setProperty("mail.pop3.socketFactory.fallback", Boolean.valueOf(sslFallback).toString());
		pop3Props.setProperty("mail.pop3.port", emailPort);
		pop3Props.setProperty("mail.pop3.socketFactory.port", emailPort);
		// getInstance makes a new session on each call, so these properties are not shared with
		// other sessions.
		Session session = Session.getInstance(pop3Props, null);
		return new POP3SSLStore(session, getURLName(emailPort));
	}

	public void enableSSL(int port) {
		// Sets the port together with the flag; setEmailSSL(true) alone keeps the current port,
		// for example 110.
		emailPort = Integer.toString(port);
		emailSSL = true;
	}

	public Store getStore() throws NoSuchProviderException {
		return (emailSSL) ? getSSLStore() : getDefaultStore();
	}

	public void setEmailPort(int emailPort) {
		this.emailPort = Integer.toString(emailPort);
	}

	public String getEmailHost() {
		return emailHost;
	}

	public void setEmailHost(String emailHost) {
		this.emailHost = emailHost;
	}

	public String getEmailUser() {
		return emailUser;
	}

	public void setEmailUser(String emailUser) {
		this.emailUser = emailUser;
	}

	public String getEmailPwd() {
		return emailPwd;
	}

	public void setEmailPwd(String emailPwd) {
		this.emailPwd = emailPwd;
	}

	public String getEmailPort() {
		return emailPort;
	}

	public void setEmailPort(String emailPort) {
		this.emailPort = emailPort;
	}

	public boolean isEmailSSL() {
		return emailSSL;
	}

	public void setEmailSSL(boolean emailSSL) {
		this.emailSSL = emailSSL;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public long getConnTimeOut() {
		return connTimeOut;
	}

	public void setConnTimeOut(long connTimeOut) {
		this.connTimeOut = connTimeOut;
	}

	public String getSslFactory() {
		return sslFactory;
	}

	public void setSslFactory(String sslFactory) {
		this.sslFactory = sslFactory;
	}

	public boolean isSslFallback() {
		return sslFallback;
	}

	public void setSslFallback(boolean sslFallback) {
		this.sslFallback = sslFallback;
	}

	public String getTemporalPath() {
		return temporalPath;
	}

	public void setTemporalPath(String temporalPath) {
		this.temporalPath = temporalPath;
	}

	public boolean useConnectionTimeOutV2() {
		return useConnectionTimeOutV2;
	}

	public void setUseConnectionTimeOutV2(boolean useConnectionTimeOutV2) {
		this.useConnectionTimeOutV2 = useConnectionTimeOutV2;
	}

}
