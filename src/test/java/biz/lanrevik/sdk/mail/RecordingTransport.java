/*
 * Stands in for an SMTP transport in tests: it connects nowhere, records the addresses it was
 * asked to send to, and exposes its newest instance through a static field.
 */
package biz.lanrevik.sdk.mail;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.URLName;

/**
 * Test transport for the "recording" protocol: connects to nothing and keeps the last instance and
 * what it was given to send.
 */
public class RecordingTransport extends Transport {

	/**
	 * Every construction overwrites this, so tests read it right after send.
	 */
	static RecordingTransport last;

	Address[] sentTo;

	public RecordingTransport(Session session, URLName urlname) {
		super(session, urlname);
		last = this;
	}

	@Override
	protected boolean protocolConnect(String host, int port, String user, String password) {
		return true;
	}

	@Override
	public void sendMessage(Message message, Address[] addresses) {
		sentTo = addresses;
	}
}
