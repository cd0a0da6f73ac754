/*
 * Runs EMailChecker against GreenMail's in-process POP3 and POP3S servers. deliver seeds the
 * mailbox with a plain text message, an HTML message and a multipart message with an attachment.
 * It also points a configuration at the plain POP3 port, with a temporary folder for saved files.
 * The configuration subclass records the last Store it created, so a test can check that
 * disconnect closed it. Tests follow the checker's call order of connect, then retrieveEmails,
 * then retrieveEmail by zero-based index, and they cover deletion, SSL, failed logins and a silent
 * server.
 */
package biz.lanrevik.sdk.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message.RecipientType;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EMailCheckerTest {

	/**
	 * The rule starts both servers before each test and stops them afterwards, so each test starts
	 * with a new mailbox.
	 */
	@Rule
	public GreenMailRule greenMail = new GreenMailRule(new ServerSetup[] { ServerSetupTest.POP3, ServerSetupTest.POP3S });

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private EMailCheckerConfiguration configuration;

	private Store lastStore;

	@Before
	public void deliver() throws Exception {
		// The delivery order sets the retrieveEmail indexes: 0 is Text, 1 is Html and 2 is
		// Attached.
		GreenMailUser user = greenMail.setUser("box@localhost", "box", "secret");
		MimeMessage text = message("Text");
		text.setText("plain body");
		user.deliver(text);

		MimeMessage html = message("Html");
		html.setContent("<p>html body</p>", "text/html; charset=UTF-8");
		user.deliver(html);

		MimeMessage multipart = message("Attached");
		MimeMultipart parts = new MimeMultipart();
		MimeBodyPart body = new MimeBodyPart();
		body.setText("see attachment");
		parts.addBodyPart(body);
		MimeBodyPart attachment = new MimeBodyPart();
		attachment.setText("attached bytes");
		attachment.setDisposition(MimeBodyPart.ATTACHMENT);
		// The attachment name carries a parent-directory segment, so the test can check where the
		// saved file lands.
		attachment.setFileName("../folder/notes.txt");
		parts.addBodyPart(attachment);
		multipart.setContent(parts);
		user.deliver(multipart);

		// Overriding getStore captures the Store that connect opens, so the test can check
		// disconnect against the store itself.
		configuration = new EMailCheckerConfiguration() {
			@Override
			public Store getStore() throws NoSuchProviderException {
				lastStore = super.getStore();
				return lastStore;
			}
		};
		configuration.setEmailHost("localhost");
		configuration.setEmailPort(ServerSetupTest.POP3.getPort());
		configuration.setEmailUser("box");
		configuration.setEmailPwd("secret");
		configuration.setConnTimeOut(5000);
		configuration.setTemporalPath(folder.getRoot().getAbsolutePath());
	}

	private static MimeMessage message(String subject) throws Exception {
		MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
		message.setFrom(new InternetAddress("from@localhost", "From Person"));
		message.setRecipients(RecipientType.TO, "box@localhost");
		message.setRecipients(RecipientType.CC, "copy@localhost");
		message.setSubject(subject);
		return message;
	}

	@Test
	public void retrievesTextHtmlAndAttachments() throws Exception {
		EMailChecker checker = new EMailChecker(configuration);
		// Before retrieveEmails the count is -1, which tells not yet read apart from an empty box.
		assertEquals(-1, checker.getAmountEmails());
		assertTrue(checker.connect());
		assertTrue(checker.retrieveEmails());
		assertEquals(3, checker.getAmountEmails());

		EMailData text = checker.retrieveEmail(0);
		assertEquals("From Person", text.getFrom().getName());
		assertEquals("from@localhost", text.getFrom().getEmail());
		assertEquals("box@localhost", text.getRecipients().iterator().next().getEmail());
		assertEquals("copy@localhost", text.getRecipientsCC().iterator().next().getEmail());
		assertEquals("Text", text.getSubject());
		assertEquals("plain body", text.getContent(true).trim());

		EMailData html = checker.retrieveEmail(1);
		assertEquals("<p>html body</p>", html.getContent(false).trim());
		assertEquals("text/html", html.getContentType());
		// The content type and the charset come back as separate values from the one header set at
		// delivery.
		assertEquals("UTF-8", html.getContentEncoding());

		EMailData attached = checker.retrieveEmail(2);
		assertEquals("see attachment", attached.getContent(true).trim());
		EMailData.File file = attached.getFiles().iterator().next();
		// getName keeps the name as sent, while the file is written directly into the temporary
		// folder under its last segment.
		assertEquals("../folder/notes.txt", file.getName());
		assertEquals(new File(folder.getRoot(), "notes.txt").getAbsolutePath(), file.getLocation());
		assertEquals("attached bytes", new String(Files.readAllBytes(new File(file.getLocation()).toPath()), "UTF-8").trim());

		// Indexes outside 0 to count-1 return null instead of throwing.
		assertNull(checker.retrieveEmail(3));
		assertNull(checker.retrieveEmail(-1));

		// After disconnect and reconnect the box holds two messages with Html first, which shows
		// the deletion was applied on disconnect.
		checker.deleteMessage(0);
		checker.disconnect();
		assertFalse(checker.isConnected());
		assertFalse(lastStore.isConnected());

		// The older timeout path and connect(false) without a timeout must both reach the same
		// mailbox.
		configuration.setUseConnectionTimeOutV2(false);
		assertTrue(checker.connect());
		checker.retrieveEmails();
		assertEquals(2, checker.getAmountEmails());
		assertEquals("Html", checker.retrieveEmail(0).getSubject());

		assertTrue(checker.connect(false));
		checker.retrieveEmails();
		assertEquals(2, checker.getAmountEmails());
		checker.disconnect();
	}

	@Test
	public void savesAnImageUnderTheNameInItsContentType() throws Exception {
		MimeMessage image = message("Image");
		// With no disposition and no file name, the file name is taken from the name parameter of
		// the content type.
		image.setDataHandler(new DataHandler(new ByteArrayDataSource("png bytes".getBytes("UTF-8"), "image/png; name=chart.png")));
		// This fourth message lands at index 3, after the three delivered in deliver.
		greenMail.setUser("box@localhost", "box", "secret").deliver(image);
		EMailChecker checker = new EMailChecker(configuration);
		checker.connect();
		checker.retrieveEmails();
		EMailData.File file = checker.retrieveEmail(3).getFiles().iterator().next();
		checker.disconnect();
		assertEquals("chart.png", file.getName());
		assertEquals(new File(folder.getRoot(), "chart.png").getAbsolutePath(), file.getLocation());
	}

	@Test
	public void connectsOverSsl() throws Exception {
		configuration.enableSSL(ServerSetupTest.POP3S.getPort());
		// GreenMail's DummySSLSocketFactory is set so that the handshake with the server's test
		// certificate completes.
		configuration.setSslFactory("com.icegreen.greenmail.util.DummySSLSocketFactory");
		EMailChecker checker = new EMailChecker(configuration);
		assertTrue(checker.connect());
		checker.retrieveEmails();
		assertEquals(3, checker.getAmountEmails());
		checker.disconnect();
	}

	@Test
	public void aFailedConnectionLeavesItDisconnected() throws Exception {
		// A wrong password must fail on every connect path, and then so must a port with no POP3
		// server.
		configuration.setEmailPwd("wrong");
		assertConnectFails(true);
		configuration.setUseConnectionTimeOutV2(false);
		assertConnectFails(true);
		assertConnectFails(false);
		configuration.setEmailPwd("secret");
		configuration.setEmailPort(1);
		assertConnectFails(true);
	}

	@Test(timeout = 10000)
	public void aServerThatNeverAnswersTimesOut() throws Exception {
		// The socket accepts into its backlog but never writes, so no greeting arrives and only
		// the 500 ms timeout ends connect; the test's own limit of 10 seconds catches a hang.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			configuration.setEmailPort(silent.getLocalPort());
			configuration.setConnTimeOut(500);
			assertConnectFails(true);
		}
	}

	/**
	 * Each call uses a new checker and expects an EMailException with the checker left
	 * disconnected; any other exception type fails the test.
	 */
	private void assertConnectFails(boolean withTimeOut) {
		EMailChecker checker = new EMailChecker(configuration);
		try {
			checker.connect(withTimeOut);
			fail();
		} catch (EMailException e) {
			assertFalse(checker.isConnected());
		}
	}
}
