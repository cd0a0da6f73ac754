/*
 * Holds everything needed to build or describe one e-mail: a sender, three recipient lists, dates,
 * a subject, a text body and an HTML body, a content type kept apart from its charset, and
 * attachment files. The recipient and file lists start as null and are created by the first add
 * call, while the setters replace them whole. The package-private address getters turn each
 * recipient list into InternetAddress arrays for the sender, and isValid checks recipients and
 * attachment files before a send. The current content type decides which of the two body fields
 * getContent() and setContent(String) use, so set the type before calling setContent(String).
 */
package biz.lanrevik.sdk.mail;

import biz.lanrevik.sdk.util.CollectionUtil;
import biz.lanrevik.sdk.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import javax.mail.internet.InternetAddress;

public class EMailData {

  /**
   * Marker that setContentTypeAndEncoding searches for, matched without regard to case, and that
   * getContentTypeAndEncoding puts back in front of the encoding.
   */
  private static final String CONSTANT_CHARSET = "charset=";


  private String mailStoreProtocol = EMailConfiguration.DEFAULT_MAIL_STORE_PROTOCOL;

  /**
   * Type and charset are stored apart: getContentTypeAndEncoding joins them into one header value,
   * and setContentTypeAndEncoding splits such a value back into these two fields.
   */
  private String contentType = EMailConfiguration.DEFAULT_MAIL_CONTENT_TYPE;
  private String contentEncoding = EMailConfiguration.DEFAULT_MAIL_CONTENT_ENCODING;
  private EMailRecipient from;
  /**
   * Null until addRecipient or setRecipients is called; the CC and BCC lists below follow the same
   * rule.
   */
  private Collection<EMailRecipient> recipients;
  private Collection<EMailRecipient> recipientsCC;
  private Collection<EMailRecipient> recipientsBCC;
  private Date dateRecived;
  private Date dateSent;
  private String subject;
  private String contentText;
  private String contentHtml;
  /**
   * Null until addFile or setFiles is called; each entry is read from disk only when the message
   * is sent.
   */
  private Collection<File> files;



  /**
   * A file attached to the e-mail.
   */
  public static class File {
    /**
     * Name given to the attachment in the message, which can differ from the file name on disk.
     */
    private String name;
    /**
     * Path that isValid checks and that the file is read from when the message is sent.
     */
    private String location;

    public File(String aName, String aLocation) {
      name = aName;
      location = aLocation;
    }

    /**
     * The name is the last path segment and the location is resolved against the working
     * directory, so "docs/a.pdf" gives the name "a.pdf" and an absolute path ending in docs/a.pdf.
     */
    public File(String aFileLocation) {
      java.io.File aFile = new java.io.File(aFileLocation);
      name = aFile.getName();
      location = aFile.getAbsolutePath();
    }

    /**
     * Checks run in order: the path exists, it is a regular file, it can be read. The first
     * failure throws, so this method never returns false.
     */
    public boolean isValid() throws EMailException {
      java.io.File file = new java.io.File(location);
      if (!file.exists())
        throw new EMailException("Can't find file: " + location);
      if (!file.isFile())
        throw new EMailException("The file: " + location + ", is not a file.");
      if (!file.canRead())
        throw new EMailException("Can't read file: " + location);
      return true;
    }

    public String getName() {
      return name;
    }

    public void setName(final String inName) {
      name = inName;
    }

    public String getLocation() {
      return location;
    }
  } // class

  /**
   * Builds one InternetAddress per recipient, in iteration order, carrying the personal name and
   * the address. A null or empty collection gives null rather than an empty array, and callers
   * test for null before setting that recipient type. setPersonal throws
   * UnsupportedEncodingException when the name cannot be encoded.
   */
  private InternetAddress[] getAddresses(Collection<EMailRecipient> col) throws UnsupportedEncodingException {
    if (CollectionUtil.notEmpty(col)) {
      InternetAddress[] array = new InternetAddress[col.size()];
      int count = 0;
      for (EMailRecipient rec : col) {
        InternetAddress address = new InternetAddress();
        address.setPersonal(rec.getName());
        address.setAddress(rec.getEmail());
        array[count++] = address;
      }
      return array;
    } else
      return null;
  }

  /**
   * Only the address is shown; the name is left out.
   */
  private String recipientsToString(EMailRecipient rec) {
    return rec.getEmail();
  }

  /**
   * Joins the addresses with " - " and adds no trailing separator, so two recipients a and b give
   * "a - b"; a null collection gives "".
   */
  private String recipientsToString(Collection<EMailRecipient> col) {
    StringBuilder buffer = new StringBuilder();

    if (col != null) {
      Iterator<EMailRecipient> it = col.iterator();
      while (it.hasNext()) {
        EMailRecipient rec = it.next();
        buffer.append(rec.getEmail());
        if (it.hasNext())
          buffer.append(" - ");
      } // while
    } // if

    return buffer.toString();
  }

  InternetAddress[] getInternetAddresses() throws UnsupportedEncodingException {
    return getAddresses(recipients);
  }

  InternetAddress[] getInternetAddressesCC() throws UnsupportedEncodingException {
    return getAddresses(recipientsCC);
  }

  InternetAddress[] getInternetAddressesBCC() throws UnsupportedEncodingException {
    return getAddresses(recipientsBCC);
  }

  /**
   * Splits a value such as "text/html; charset=UTF-8" into content type and encoding.
   */
  void setContentTypeAndEncoding(final String aMailContentTypeAndEncoding) {
    // Null or empty input leaves both fields unchanged.
    if (StringUtil.isEmpty(aMailContentTypeAndEncoding))
      return;
    // The lowercase copy is used only to find the marker, and the substrings come from the
    // original string, so the case of the type and the charset is kept.
    final String tmp = aMailContentTypeAndEncoding.toLowerCase();
    if (tmp.contains(CONSTANT_CHARSET)) {
      int p0 = tmp.indexOf(CONSTANT_CHARSET);
      // For "text/html; charset=UTF-8", p0 is 11, so the encoding becomes "charset=UTF-8" and the
      // type becomes "text/html;", which the next step trims to "text/html".
      contentEncoding = aMailContentTypeAndEncoding.substring(p0).trim();
      contentType = aMailContentTypeAndEncoding.substring(0, p0).trim();
      if (contentType.endsWith(";"))
        contentType = contentType.substring(0, contentType.length() - 1);
      // Keeps only the text after the first "=", so "charset=UTF-8" becomes "UTF-8".
      contentEncoding = contentEncoding.substring(contentEncoding.indexOf("=") + 1);
      // Parameters after the charset are moved back onto the type: "text/html; charset=UTF-8;
      // format=flowed" ends as type "text/html; format=flowed" and encoding "UTF-8".
      p0 = contentEncoding.indexOf(";");
      if (p0 != -1) {
        contentType += contentEncoding.substring(p0);
        contentEncoding = contentEncoding.substring(0, p0);
      }
    } else
      contentType = aMailContentTypeAndEncoding;
  }

  @Override
  public String toString() {
    // Builds a CRLF-separated summary. Empty recipient lists are left out, but the dates, subject
    // and bodies are always printed, and a null value appears as "null".
    StringBuilder buffer = new StringBuilder();

    buffer.append("Mail store protocol: " + mailStoreProtocol + "\r\n");
    if (from != null)
      buffer.append("From: " + recipientsToString(from) + "\r\n");

    if (recipients != null && recipients.size() > 0)
      buffer.append("Recipients (" + recipients.size() + "): " + recipientsToString(recipients) + "\r\n");
    if (recipientsCC != null && recipientsCC.size() > 0)
      buffer.append("Recipients CC (" + recipientsCC.size() + "): " + recipientsToString(recipientsCC) + "\r\n");
    if (recipientsBCC != null && recipientsBCC.size() > 0)
      buffer.append("Recipients BCC (" + recipientsBCC.size() + "): " + recipientsToString(recipientsBCC) + "\r\n");

    buffer.append("Date send: " + dateSent + "\r\n");
    buffer.append("Date received: " + dateRecived + "\r\n");
    buffer.append("Subject: " + subject + "\r\n");
    buffer.append("Content type: " + contentType + "\r\n");

    buffer.append("ContentText: " + contentText + "\r\n");
    buffer.append("ContentHtml: " + contentHtml + "\r\n");

    // Attachments are listed by their location, not by their attachment name.
    if (CollectionUtil.notEmpty(files)) {
      buffer.append("Files (" + files.size() + "): ");
      Iterator<File> it = files.iterator();
      while (it.hasNext()) {
        File aFile = it.next();
        buffer.append(aFile.getLocation());
        if (it.hasNext())
          buffer.append(" - ");
      } // while
      buffer.append("\r\n");
    } // if

    return buffer.toString();
  }

  /**
   * This method and the other add methods create an ArrayList on first use, accept duplicates and
   * nulls, and return the list size after the add.
   */
  public int addRecipient(EMailRecipient aRecipient) {
    if (recipients == null)
      recipients = new ArrayList<EMailRecipient>();
    recipients.add(aRecipient);
    return recipients.size();
  }

  public int addRecipientCC(EMailRecipient aRecipient) {
    if (recipientsCC == null)
      recipientsCC = new ArrayList<EMailRecipient>();
    recipientsCC.add(aRecipient);
    return recipientsCC.size();
  }

  public int addRecipientBCC(EMailRecipient aRecipient) {
    if (recipientsBCC == null)
      recipientsBCC = new ArrayList<EMailRecipient>();
    recipientsBCC.add(aRecipient);
    return recipientsBCC.size();
  }

  /**
   * The attachment name comes from the path, through File(String).
   */
  public int addFile(String aFileLocation) {
    return addFile(new File(aFileLocation));
  }

  public int addFile(File aFile) {
    if (files == null)
      files = new ArrayList<File>();
    files.add(aFile);
    return files.size();
  }

  public int addFile(String aFileName, String aFileLocation) {
    return addFile(new File(aFileName, aFileLocation));
  }



  /**
   * Throws when CollectionUtil.isEmpty reports the three recipient lists empty, then checks every
   * recipient and every file. The first check that fails throws, so the result is either true or
   * an EMailException. EMailSender.send calls this before it builds a message.
   */
  public boolean isValid() throws EMailException {

    if (CollectionUtil.isEmpty(recipients, recipientsCC, recipientsBCC))
      throw new EMailException("No recipient for the e-mail defined.");
    if (CollectionUtil.notEmpty(recipients)) {
      for (EMailRecipient rcp : recipients)
        rcp.isValid();
    }
    if (CollectionUtil.notEmpty(recipientsCC)) {
      for (EMailRecipient rcp : recipientsCC)
        rcp.isValid();
    }
    if (CollectionUtil.notEmpty(recipientsBCC)) {
      for (EMailRecipient rcp : recipientsBCC)
        rcp.isValid();
    }
    if (CollectionUtil.notEmpty(files)) {
      for (File aFile : files)
        aFile.isValid();
      
    }
    return true;
  }

  public String getContentTypeAndEncoding() {
    // Joins the type and the encoding. For "text/html" and "UTF-8", neither ";" nor " " is the
    // last character, so both are added and the result is "text/html; charset=UTF-8". An empty
    // encoding returns the type alone.
    StringBuilder buffer = new StringBuilder(contentType);

    if ( StringUtil.notEmpty(contentEncoding)) {
      
      // A type that already ends in ";" does not get a second one; only the space is added.
      if ( buffer.lastIndexOf(";") != buffer.length()-1)
        buffer.append(";");
      if ( buffer.lastIndexOf(" ") != buffer.length()-1)
        buffer.append(" ");
      buffer.append(CONSTANT_CHARSET);
      buffer.append(contentEncoding);
    }
    return buffer.toString();
  }

  /**
   * Also replaces contentType with the fixed text or HTML type, which discards any custom type;
   * contentEncoding is left as it is.
   */
  public void setContent(boolean isText, final String obj) {
    if (isText) {
      contentText = obj;
      contentType = EMailConfiguration.MAIL_CONTENT_TYPE_TEXT;
    } else {
      contentHtml = obj;
      contentType = EMailConfiguration.MAIL_CONTENT_TYPE_HTML;
    }
  }

  public String getContent(boolean isText) {
    if (isText)
      return contentText;
    return contentHtml;
  }

  public String getContent() {
    // Returns the HTML body when EMailConfiguration.isHtml accepts the current type, and the text
    // body otherwise.
    if(EMailConfiguration.isHtml(contentType))
      return contentHtml; 
    return contentText;
  }

  /**
   * Stores into the field that getContent() would return for the current type, so setContentType
   * must come first.
   */
  public void setContent(String obj) {
  if(EMailConfiguration.isHtml(contentType))
    contentHtml=obj;
  else
    contentText=obj;
     
  }

  public String getContentType() {
    return contentType;
  }

  /**
   * Stores the value as given; a value that includes a charset is not split here, while
   * setContentTypeAndEncoding splits it.
   */
  public void setContentType(final String aMailContentType) {
    contentType = aMailContentType;
  }

  public String getMailStoreProtocol() {
    return mailStoreProtocol;
  }

  public void setMailStoreProtocol(String aMailStoreProtocol) {
    mailStoreProtocol = aMailStoreProtocol;
  }

  /**
   * Obtiene tos
   */
  public Collection<EMailRecipient> getRecipients() {
    return recipients;
  }

  /**
   * Define tos
   * 
   * @param recipients
   */
  public void setRecipients(Collection<EMailRecipient> recipients) {
    this.recipients = recipients;
  }

  public Collection<EMailRecipient> getRecipientsBCC() {
    return recipientsBCC;
  }

  public void setRecipientsBCC(Collection<EMailRecipient> recipientsBCC) {
    this.recipientsBCC = recipientsBCC;
  }

  public Collection<EMailRecipient> getRecipientsCC() {
    return recipientsCC;
  }

  public void setRecipientsCC(Collection<EMailRecipient> recipientsCC) {
    this.recipientsCC = recipientsCC;
  }

  public String getSubject() {
    return subject;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  /**
   * Returns the stored collection itself, so a caller that changes it changes this message's
   * attachments.
   */
  public Collection<File> getFiles() {
    return files;
  }

  public void setFiles(Collection<File> files) {
    this.files = files;
  }

  public EMailRecipient getFrom() {
    return from;
  }

  public void setFrom(EMailRecipient from) {
    this.from = from;
  }

  public Date getDateRecived() {
    return dateRecived;
  }

  public void setDateRecived(Date date) {
    this.dateRecived = date;
  }

  public Date getDateSent() {
    return dateSent;
  }

  public void setDateSent(Date dateSent) {
    this.dateSent = dateSent;
  }

  public String getContentEncoding() {
    return contentEncoding;
  }

  public void setContentEncoding(String aMailContentEnconding) {
    contentEncoding = aMailContentEnconding;
  }

}
