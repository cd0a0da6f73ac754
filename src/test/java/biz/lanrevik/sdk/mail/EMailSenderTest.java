/*
 * Sends mail through EMailSender to an in-process GreenMail SMTP server, then checks what arrives
 * or the EMailException that send throws. Each test builds a configuration with the shared helper,
 * fills an EMailData with recipients, subject, content and files, and calls send once or twice.
 * The rules start a fresh server and a fresh temporary folder for every test. One test swaps the
 * SMTP protocol so that RecordingTransport handles the send without any network.
 */
package biz.lanrevik.sdk.mail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.File;
import java.nio.file.Files;

import javax.mail.BodyPart;
import javax.mail.Message.RecipientType;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EMailSenderTest {

	@Rule
	public GreenMailRule greenMail = new GreenMailRule(ServerSetupTest.SMTP);

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Builds a fresh configuration through the static overload; tests vary only the port.
	 */
	private EMailSenderConfiguration configuration(int port) {
		return configuration(new EMailSenderConfiguration(), port);
	}

	/**
	 * Takes the instance to fill, so a test can pass a subclass that overrides a getter. The port
	 * is stored as text because the setter takes a String.
	 */
	private static EMailSenderConfiguration configuration(EMailSenderConfiguration configuration, int port) {
		configuration.setMailFrom("sender@localhost");
		configuration.setMailUser("The Sender");
		configuration.setMailHost("localhost");
		configuration.setMailSmtpHost("localhost");
		configuration.setMailSmtpUser("sender");
		configuration.setMailSmtpPort(String.valueOf(port));
		return configuration;
	}

	@Test
	public void sendsHtmlWithAnAttachmentToEveryRecipient() throws Exception {
		// Creates the account the sender logs in with, so the server accepts the authorized
		// session.
		greenMail.setUser("sender@localhost", "sender", "secret");
		EMailSenderConfiguration configuration = configuration(ServerSetupTest.SMTP.getPort());
		configuration.setMailSmtpAuthorization(true);
		configuration.setMailSmtpPassword("secret");
		// The temp file's own name differs from the attachment name, so the later check proves
		// that the name given to addFile is used.
		File file = folder.newFile("data123.tmp");
		Files.write(file.toPath(), "report body".getBytes("UTF-8"));

		EMailData mail = new EMailData();
		mail.addRecipient(new EMailRecipient("To Person", "to@localhost"));
		mail.addRecipientCC(new EMailRecipient("cc@localhost"));
		mail.addRecipientBCC(new EMailRecipient("Bcc <bcc@localhost>"));
		mail.setSubject("Report");
		mail.setContentType("text/html");
		mail.setContentEncoding("ISO-8859-1");
		mail.setContent("<b>c\u00f3digo</b>");
		mail.addFile("report.txt", file.getAbsolutePath());
		new EMailSender(configuration).send(mail);

		MimeMessage[] received = greenMail.getReceivedMessages();
		// GreenMail keeps one copy per delivered recipient, so TO, CC and BCC give three messages.
		assertEquals(3, received.length);
		MimeMessage message = received[0];
		assertEquals("Report", message.getSubject());
		// The display name comes from setMailUser and the address from setMailFrom.
		assertEquals("The Sender <sender@localhost>", message.getFrom()[0].toString());
		assertEquals("To Person <to@localhost>", message.getRecipients(RecipientType.TO)[0].toString());
		// A recipient built from an address alone shows that address, quoted, as its name.
		assertEquals("\"cc@localhost\" <cc@localhost>", message.getRecipients(RecipientType.CC)[0].toString());
		// BCC is left out of the headers, but the server created a user for bcc@localhost on
		// delivery, so the mail was still sent there; the single-argument "Bcc <...>" form thus
		// yields the bare address.
		assertNull(message.getRecipients(RecipientType.BCC));
		assertNotNull(greenMail.getUserManager().getUserByEmail("bcc@localhost"));

		// The body is the first part of the multipart and the file is the second.
		MimeMultipart parts = (MimeMultipart) message.getContent();
		BodyPart body = parts.getBodyPart(0);
		assertTrue(body.getContentType(), body.getContentType().startsWith("text/html; charset=ISO-8859-1"));
		assertEquals("<b>c\u00f3digo</b>", body.getContent());
		BodyPart attachment = parts.getBodyPart(1);
		assertEquals("report.txt", attachment.getFileName());
		assertArrayEquals("report body".getBytes("UTF-8"), GreenMailUtil.getBodyAsBytes(attachment));

		// The same mail with a bad password must fail, with the login failure wrapped as the cause
		// of EMailException.
		configuration.setMailSmtpPassword("wrong");
		try {
			new EMailSender(configuration).send(mail);
			fail();
		} catch (EMailException e) {
			assertTrue(e.getCause() instanceof javax.mail.AuthenticationFailedException);
		}
	}

	@Test
	public void sendsPlainTextWithoutAuthorization() throws Exception {
		EMailData mail = new EMailData();
		mail.addRecipient(new EMailRecipient("Someone", "someone@localhost"));
		mail.setSubject("Hello");
		mail.setContent("plain words");
		new EMailSender(configuration(ServerSetupTest.SMTP.getPort())).send(mail);

		// Even without attachments the message is multipart; with no type or encoding set, the
		// body is text/plain in UTF-8.
		MimeMessage message = greenMail.getReceivedMessages()[0];
		BodyPart body = ((MimeMultipart) message.getContent()).getBodyPart(0);
		assertTrue(body.getContentType(), body.getContentType().startsWith("text/plain; charset=UTF-8"));
		assertEquals("plain words", body.getContent());

		mail.setContentType("text/xml");
		mail.setContent("<words/>");
		new EMailSender(configuration(ServerSetupTest.SMTP.getPort())).send(mail);
		// Reuses the same EMailData. The second message received is at index 1 because each send
		// has one recipient.
		body = ((MimeMultipart) greenMail.getReceivedMessages()[1].getContent()).getBodyPart(0);
		assertEquals("<words/>", body.getContent());
	}

	@Test
	public void startTlsClosesTheTransportItConnected() throws Exception {
		// Overriding the protocol makes the session use RecordingTransport, so port 1 is never
		// contacted.
		EMailSenderConfiguration configuration = configuration(new EMailSenderConfiguration() {
			@Override
			public String getMailSmtpProtocol() {
				return "recording";
			}
		}, 1);
		configuration.setMailStartTls(true);
		EMailData mail = new EMailData();
		mail.addRecipient(new EMailRecipient("someone@localhost"));
		mail.setContent("words");
		new EMailSender(configuration).send(mail);
		// A set sentTo proves that sendMessage ran; not being connected afterwards proves the
		// sender closed the transport it connected with STARTTLS enabled.
		assertNotNull(RecordingTransport.last.sentTo);
		assertFalse(RecordingTransport.last.isConnected());
	}

	@Test
	public void invalidDataIsRefusedBeforeConnecting() throws Exception {
		// Nothing listens on port 1, so each refusal must happen before any connection is made.
		EMailSender sender = new EMailSender(configuration(1));
		EMailData mail = new EMailData();
		assertRefused(sender, mail, "No recipient for the e-mail defined.");
		mail.addRecipientBCC(new EMailRecipient("Nobody", ""));
		// An empty address is rejected even in BCC, and the message must match exactly.
		assertRefused(sender, mail, "Not a valid email address (Name: Nobody");

		mail = new EMailData();
		mail.addRecipient(new EMailRecipient("someone@localhost"));
		File missing = new File(folder.getRoot(), "missing.txt");
		mail.addFile(missing.getPath());
		assertRefused(sender, mail, "Can't find file: " + missing.getAbsolutePath());

		// The mail still has the missing file, yet the configuration error is the one reported, so
		// configuration is checked before attachments.
		EMailSenderConfiguration configuration = configuration(1);
		configuration.setMailHost(null);
		assertRefused(new EMailSender(configuration), mail, "The mail host is not defined.");
		configuration = configuration(1);
		configuration.setMailSmtpAuthorization(true);
		assertRefused(new EMailSender(configuration), mail, "The mail SMTP password is not defined.");
	}

	/**
	 * Requires send to fail with exactly this message; if send returns normally, the test fails.
	 */
	private static void assertRefused(EMailSender sender, EMailData mail, String message) {
		try {
			sender.send(mail);
			fail();
		} catch (EMailException e) {
			assertEquals(message, e.getMessage());
		}
	}
}
