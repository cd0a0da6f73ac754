/*
 * Sends an EMailData over SMTP with JavaMail, using settings from an EMailSenderConfiguration.
 * send checks the configuration and the message, copies the settings into session Properties,
 * converts the recipient lists to addresses, and builds a multipart message whose first part is
 * the body and whose later parts are the attachments. The class is its own Authenticator and
 * supplies credentials when SMTP authorization is on; with STARTTLS it passes them instead on an
 * explicit transport connect. MessagingException and UnsupportedEncodingException are wrapped in
 * EMailException. The static methods at the end build sample messages and send them with debug
 * output.
 */
package biz.lanrevik.sdk.mail;

import biz.lanrevik.sdk.util.CollectionUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * 
 * This class is used to send e-mails
 * 
 * 
 */
public class EMailSender extends Authenticator {

  /**
   * Read again on every send and every authentication request.
   */
  private EMailSenderConfiguration configuration;


  public EMailSender(EMailSenderConfiguration configuration) {
    this.configuration = configuration;
  }


  @Override
  public PasswordAuthentication getPasswordAuthentication() {
    // With authorization off, JavaMail gets null and so no credentials.
    if (configuration.isMailSmtpAuthorization())
      return new PasswordAuthentication(configuration.getMailSmtpUser(), configuration.getMailSmtpPassword());
    return null;
  }

  /**
   * Send the e-mail
   * 
   * @param email
   * @throws EMailException
   */
  public void send(final EMailData email) throws EMailException {
    send(email, false);
  }

  public void send(final EMailData aEMailData, final boolean debugEnable) throws EMailException {
    // The return values are ignored; only an EMailException thrown by these checks stops the send.
    configuration.isValidSmtp();
    aEMailData.isValid();

    // Every value put here must be non-null, since Properties throws NullPointerException on a
    // null value.
    final Properties prop = new Properties();
    prop.put("mail.transport.protocol", configuration.getMailSmtpProtocol());
    prop.put("mail.smtp.host", configuration.getMailSmtpHost());
    prop.put("mail.smtp.port", configuration.getMailSmtpPort());
    prop.put("mail.smtp.user", configuration.getMailSmtpUser());
    prop.put("mail.from", configuration.getMailFrom());
    prop.put("mail.user", configuration.getMailUser());
    prop.put("mail.host", configuration.getMailHost());
    if (configuration.isMailSmtpAuthorization()) {
      prop.put("mail.smtp.auth", "true");
    }
    if (configuration.isMailStartTls()) {
      prop.put("mail.smtp.starttls.enable", "true");
      prop.put("mail.smtp.starttls.required", "true");
    }
    // Opens an SSL socket on the SMTP port from the start, with no fallback to a plain socket.
    if (configuration.isMailSmtpSsl()) {
      prop.put("mail.smtp.starttls.enable", "true");
      prop.put("mail.smtp.socketFactory.port", configuration.getMailSmtpPort());
      prop.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
      prop.put("mail.smtp.socketFactory.fallback", "false");
    }

    try {
      // Each array is null when its list is empty, and such a type is skipped below.
      InternetAddress[] toArray = aEMailData.getInternetAddresses();
      InternetAddress[] ccArray = aEMailData.getInternetAddressesCC();
      InternetAddress[] bccArray = aEMailData.getInternetAddressesBCC();

      // With STARTTLS the credentials are passed on connect instead of through the authenticator
      final Session mailSession = configuration.isMailStartTls() ? Session.getInstance(prop) : Session.getInstance(prop, this);
      mailSession.setDebug(debugEnable);
      final Message message = new MimeMessage(mailSession);
      // The sent date is the current time, and the sender comes from the configuration, not from
      // the message's dateSent or from fields.
      message.setSentDate(new Date());
      message.setFrom(configuration.getSender());
      message.setSubject(aEMailData.getSubject());
      if (toArray != null)
        message.setRecipients(Message.RecipientType.TO, toArray);
      if (ccArray != null)
        message.setRecipients(Message.RecipientType.CC, ccArray);
      if (bccArray != null)
        message.setRecipients(Message.RecipientType.BCC, bccArray);
      final Multipart multiPart = new MimeMultipart();
      // The body part's type header comes from getContentTypeAndEncoding, for example "text/html;
      // charset=Cp1252".
      final BodyPart messageBodyPart = new MimeBodyPart();
      // Lee el content type and encoding
      messageBodyPart.setContent(aEMailData.getContent(), aEMailData.getContentTypeAndEncoding());
      multiPart.addBodyPart(messageBodyPart);
      // Each attachment is one more body part that reads the file at its location and is named
      // with File.getName.
      if (CollectionUtil.notEmpty(aEMailData.getFiles())) {
        for (EMailData.File aFile : aEMailData.getFiles()) {
          final DataSource source = new FileDataSource(new File(aFile.getLocation()));
          final BodyPart messageAttacheFilePart = new MimeBodyPart();
          messageAttacheFilePart.setDataHandler(new DataHandler(source));
          messageAttacheFilePart.setFileName(aFile.getName());
          multiPart.addBodyPart(messageAttacheFilePart);
        } // for
      } // if
      message.setContent(multiPart);
      // On the STARTTLS path, the message goes to getAllRecipients, which includes BCC. The
      // finally block closes the transport even when connect or send fails.
      if (configuration.isMailStartTls()) {
        final Transport transport = mailSession.getTransport();
        try {
          transport.connect(configuration.getMailSmtpHost(), configuration.getMailSmtpUser(), configuration.getMailSmtpPassword());
          transport.sendMessage(message, message.getAllRecipients());
        } finally {
          transport.close();
        }
      } else {
        // Transport.send takes its credentials from the session's authenticator, which is this
        // object.
        Transport.send(message);
      }
    } catch (UnsupportedEncodingException | MessagingException e) {
      // The original exception is kept as the cause.
      throw new EMailException(e);
    }

  }



  /**
   * Runs only the first sample.
   */
  public static void main(String[] args) throws Exception {
    testAdinet();
  }

  /**
   * Sample send: one recipient, a long HTML body with in-page anchors, a Cp1252 charset,
   * authorized SMTP without SSL, and debug output on.
   */
  public static void testAdinet() throws Exception {
    EMailData m = new EMailData();
    m.addRecipient(new EMailRecipient("Sample User", "user@mail.example"));
    m.setContentType("text/html");
    m.setContentEncoding("Cp1252");
    m.setSubject("Enviando desde adinet");
    m.setContent("<p>\r\n" 
        + "<a href=\"#C4\">See also Chapter 4</a>\r\n" 
        + "</p>\r\n" 
        + "\r\n" 
        + "<p>\r\n" 
        + "<p>\r\n" 
        + "<a href=\"#C17\">See also Chapter 17</a>\r\n" 
        + "</p>\r\n" 
        + "\r\n" 
        + "<p>\r\n" 
        + "<h2>Chapter 1</h2>\r\n" 
        + "<p>This chapter explains ba bla bla</p>\r\n" 
        + "\r\n" 
        + "<h2>Chapter 2</h2>\r\n" 
        + "<p>This chapter explains ba bla bla</p>\r\n" 
        + "\r\n" 
        + "<h2>Chapter 3</h2>\r\n" 
        + "<p>This chapter explains ba bla bla</p>\r\n" 
        + "\r\n" 
        + "<h2><a name=\"C4\">Chapter 4</a></h2>\r\n" 
        + "<p>This chapter explains ba bla bla</p>\r\n" 
        + "\r\n" 
        + "<h2>Chapter 5</h2>\r\n" 
        + "<p>This chapter explains ba bla bla</p>\r\n" 
        + "\r\n" 
        + "<h2>Chapter 6</h2>\r\n" 
        + "<p>This chapter explains ba bla bla</p>\r\n" 
        + "\r\n" 
        + "<h2>Chapter 7</h2>\r\n" 
        + "<p>This chapter explains ba bla bla</p>\r\n" 
        + "\r\n" 
        + "<h2>Chapter 8</h2>\r\n" 
        + "<p>This chapter explains ba bla bla</p>\r\n" 
        + "\r\n" 
        + "<h2>Chapter 9</h2>\r\n" 
        + "<p>This chapter explains ba bla bla</p>\r\n" 
        + "\r\n" 
        + "<h2>Chapter 10</h2>\r\n" 
        + "<p>This chapter explains ba bla bla</p>\r\n" 
        + "\r\n" 
        + "<h2>Chapter 11</h2>\r\n" 
        + "<p>This chapter explains ba bla bla</p>\r\n" 
        + "\r\n" 
        + "<h2>Chapter 12</h2>\r\n" 
        + "<p>This chapter explains ba bla bla</p>\r\n" 
        + "\r\n" 
        + "<h2>Chapter 13</h2>\r\n" 
        + "<p>This chapter explains ba bla bla</p>\r\n" 
        + "\r\n" 
        + "<h2>Chapter 14</h2>\r\n" 
        + "<p>This chapter explains ba bla bla</p>\r\n" 
        + "\r\n" 
        + "<h2>Chapter 15</h2>\r\n" 
        + "<p>This chapter explains ba bla bla</p>\r\n" 
        + "\r\n" 
        + "<h2>Chapter 16</h2>\r\n" 
        + "<p>This chapter explains ba bla bla</p>\r\n" 
        + "\r\n" 
        + "<h2><a name=\"C17\">Chapter 17</a\"></h2>\r\n" 
        + "<p>This chapter explains ba bla bla</p>\r\n");
    EMailSenderConfiguration configuration = new EMailSenderConfiguration();

    configuration.setMailFrom("sender@relay.example");
    configuration.setMailUser("Sample User");
    configuration.setMailHost("smtp.relay.example");
    configuration.setMailSmtpHost("relay.example");
    configuration.setMailSmtpUser("sampleuser");
    configuration.setMailSmtpPassword("<smtp-password>");
    configuration.setMailSmtpPort("225");
    configuration.setMailSmtpAuthorization(true);
    configuration.setMailSmtpSsl(false);
    
    EMailSender sender = new EMailSender(configuration);
    sender.send(m, true);

  }

  /**
   * Like the first sample, with a short HTML body that contains a non-ASCII character.
   */
  public static void testDeloittePersona() throws Exception {
    EMailData m = new EMailData();
    m.addRecipient(new EMailRecipient("Client App", "sender@relay.example"));
    m.setContentType("text/html");
    m.setContentEncoding("Cp1252");
    m.setSubject("Enviando desde Client App");
    m.setContent("<b>c\u00f3digo</b> html");
    EMailSenderConfiguration configuration = new EMailSenderConfiguration();
    configuration.setMailFrom("app@client.example");
    configuration.setMailUser("Client App");
    configuration.setMailHost("client.example");
    configuration.setMailSmtpHost("appmail.client.example");
    configuration.setMailSmtpUser("app@client.example");
    configuration.setMailSmtpPassword("<smtp-password>");
    configuration.setMailSmtpPort("25");
    configuration.setMailSmtpAuthorization(true);
    configuration.setMailSmtpSsl(false);
    
    EMailSender sender = new EMailSender(configuration);
    sender.send(m, true);

  }

  /**
   * The same short body, sent with both STARTTLS and SSL turned on and port 465.
   */
  private static void testAmazonSes() throws EMailException {
    EMailData m = new EMailData();
    m.addRecipient(new EMailRecipient("Sample User", "user@mail.example"));
    m.setContentType("text/html");
    m.setContentEncoding("Cp1252");
    m.setSubject("Enviado por aws ses");
    m.setContent("<b>c\u00f3digo</b> html");
    EMailSenderConfiguration configuration = new EMailSenderConfiguration();
    configuration.setMailFrom("noc@company.example");
    configuration.setMailUser("noc@company.example");
    configuration.setMailHost("company.example");
    configuration.setMailSmtpHost("smtp.gmail.com");
    configuration.setMailSmtpUser("noc@company.example");
    configuration.setMailSmtpPassword("<smtp-password>");
    configuration.setMailSmtpPort("465");
    configuration.setMailSmtpAuthorization(true);
    configuration.setMailStartTls(true);
    configuration.setMailSmtpSsl(true);
    
    EMailSender sender = new EMailSender(configuration);
    sender.send(m, true);

  }
}
