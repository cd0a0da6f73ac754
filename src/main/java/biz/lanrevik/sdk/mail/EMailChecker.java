package biz.lanrevik.sdk.mail;

import biz.lanrevik.sdk.log.LoggerSDK;
import biz.lanrevik.sdk.util.FileUtil;
import biz.lanrevik.sdk.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Flags.Flag;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Message.RecipientType;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Store;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

/**
 * Clase de apoyo para conectarse a nuestra casilla
 */
public class EMailChecker {

	private static final String TXT_TIME = "Time: ";

	private EMailCheckerConfiguration configuration = null;
	private Store store;
	private Folder folder;
	private Message[] messages;
	/**
	 * Set by the connecting thread or task and read by the caller after the wait; it is cleared at
	 * the start of each timed connect.
	 */
	private Exception connectException;

	public EMailChecker(EMailCheckerConfiguration configuration) {
		this.configuration = configuration;
	}

	private void doLog(Exception ex) {
		LoggerSDK.error(ex);
	}

	/**
	 * Any failure reading the header yields null instead of an exception, so one bad recipient
	 * header does not abort the whole message.
	 */
	private Address[] getRecipientsFor(Message message, RecipientType forType) {
		try {
			return message.getRecipients(forType);
		} catch (Exception ex) {
			//Si no lo encuentra no hace nada
		}
		return null;
	}

	/**
	 * Busca información del e-mail.
	 * @throws EMailException 
	 */
	private EMailData retrieve(Message message, boolean delete) throws EMailException {
		EMailData emailVo = new EMailData();
		try {
			// Only the first From address is kept.
			if ((message.getFrom() != null) && (message.getFrom().length > 0)) {
				emailVo.setFrom(new EMailRecipient(message.getFrom()[0]));
			}
			emailVo.setRecipients(EMailRecipient.newCollection(getRecipientsFor(message, RecipientType.TO)));
			emailVo.setRecipientsCC(EMailRecipient.newCollection(getRecipientsFor(message, RecipientType.CC)));
			emailVo.setRecipientsBCC(EMailRecipient.newCollection(getRecipientsFor(message, RecipientType.BCC)));
			// Falls back to the current time when the server supplies no received date.
			emailVo.setDateRecived(message.getReceivedDate() != null ? message.getReceivedDate() : new Date());
			emailVo.setDateSent(message.getSentDate());
			emailVo.setSubject(message.getSubject() == null ? message.getSubject() : MimeUtility.decodeText(message.getSubject()));
			processContent(emailVo, message);

			// DELETED only marks the message; the server removes it when the folder is closed with
			// expunge in disconnectFolder.
			if (delete) {
				message.setFlag(Flag.DELETED, true);
			}
			// Leaves the message marked unread after its content has been read.
			message.setFlag(Flag.SEEN, false);

		} catch (MessagingException | UnsupportedEncodingException ex) {
			throw new EMailException(ex);
		} catch (EMailException ex) {
			throw new EMailException(ex);
		}

		return emailVo;
	}

	private void attachInputStream(EMailData emailVo, InputStream input, String fileNamePart) throws IOException {
		String path = FileUtil.saveToFile(input, toStoredFileName(fileNamePart), configuration.getTemporalPath());
		emailVo.addFile(new EMailData.File(fileNamePart, path));
	}

	/**
	 * Deja solo el nombre del archivo, sin carpetas, para guardarlo en la carpeta temporal.
	 */
	private static String toStoredFileName(String fileName) {
		if (fileName == null) {
			return "nullNamed";
		}
		// Keeps only the text after the last '/' or '\', so the stored name has no folder part.
		// For example, "a/b\c.txt" gives "c.txt".
		String base = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
		// A name that ends in a separator, or is "." or "..", is stored as "nullNamed".
		if (base.isEmpty() || base.equals(".") || base.equals("..")) {
			return "nullNamed";
		}
		return base;
	}

	/**
	 * Decodifica un string dependiendo del tipo de charset utilizado.
	 * @param original
	 * @return
	 */
	private String getDecodedString(String original) {
		if (original == null) {
			return null;
		}
		String decodedString = null;
		// Each EMAIL_CHARTSET row is {prefix, charset name}. A row is tried only when the string
		// starts with its prefix.
		for (int i = 0; i < EMailConfiguration.EMAIL_CHARTSET.length && decodedString != null; i++) {
			String encode = EMailConfiguration.EMAIL_CHARTSET[i][0];
			String charsetId = EMailConfiguration.EMAIL_CHARTSET[i][1];
			if (original.startsWith(encode)) {
				try {
					byte[] bytes = original.getBytes(charsetId);
					Charset charset = Charset.forName(charsetId);
					CharsetDecoder decoder = charset.newDecoder();
					decodedString = decoder.decode(ByteBuffer.wrap(bytes)).toString();
				} catch (CharacterCodingException ex) {
					doLog(ex);
				} catch (UnsupportedEncodingException ex) {
					doLog(ex);
				}
			}
		}
		// Any decoding failure is logged, not thrown, and the caller gets the input unchanged.
		return decodedString == null ? original : decodedString; //Si no puede decodificar pongo el original
	}

	private void setContent(EMailData emailVo, long settingStart, String contentType, Object contentObject) throws EMailException {
		// settingStart is passed down unchanged through the recursion, so the 5-second budget
		// covers the whole message. Parts reached after it runs out are dropped without error.
		if ((System.currentTimeMillis() - settingStart) > 5000) {
			//5 segundos es el tiempo maximo hasta el cual lee
			return;
		}
		// Multipart is tested before html and text because a type like "multipart/alternative"
		// would otherwise not be walked part by part.
		if (EMailConfiguration.isMultipart(contentType) && contentObject instanceof Multipart) {
			Multipart multiPart = (Multipart) contentObject;
			String contentTypeMultiPart = multiPart.getContentType(); //x si lo necesito
			try {
				for (int i = 0; i < multiPart.getCount(); i++) {
					Part part = multiPart.getBodyPart(i);
					String disposition = null;
					String fileNamePart = null;
					boolean isPartAttach = false;
					try {
						disposition = part.getDisposition();
						// Both attachment and inline dispositions are saved as files, not added to
						// the body text.
						isPartAttach = (disposition != null && (disposition.equals(Part.ATTACHMENT) || disposition.equals(Part.INLINE)));
						if (isPartAttach) {
							fileNamePart = part.getFileName();
						}
					} catch (ParseException pe) {
						//Indica que hay un error en el header content-disposition: attachment
						isPartAttach = part.getInputStream() != null;
						if (isPartAttach) {
							int indexName = part.getContentType().indexOf("name=");
							fileNamePart = indexName == -1 ? null : part.getContentType().substring(indexName+5);
						}
						doLog(pe);
					}
					if (isPartAttach) {
						fileNamePart = fileNamePart == null ? "nullNamed" : MimeUtility.decodeText(fileNamePart);
						InputStream in = part.getInputStream();
						attachInputStream(emailVo, in, fileNamePart);
					} else {
						try {
							// Nested parts recurse. A failure in one part is logged, and the
							// remaining parts are still read.
							setContent(emailVo, settingStart, part.getContentType(), part.getContent());
						} catch (Exception exp) {
							//nada por aqui, si falla
							doLog(exp);
						}
					}
				}
			} catch (MessagingException ex) {
				throw new EMailException(ex);
			} catch (IOException ex) {
				throw new EMailException(ex);
			}
		} else if (EMailConfiguration.isHtml(contentType)) {
			String inputPart = contentObject.toString();
			String inputPartDecoded = getDecodedString(inputPart);
			// Appends to the HTML already collected from earlier parts instead of replacing it.
			// The content type left at the end is the one from the last text part handled.
			emailVo.setContent(false, StringUtil.join(null, StringUtil.get(emailVo.getContent(false), ""), inputPartDecoded));
			emailVo.setContentTypeAndEncoding(contentType);
		} else if (EMailConfiguration.isText(contentType)) {
			String inputPart = contentObject.toString();
			String inputPartDecoded = getDecodedString(inputPart);
			emailVo.setContent(true, StringUtil.join(null, StringUtil.get(emailVo.getContent(true), ""), inputPartDecoded));
			emailVo.setContentTypeAndEncoding(contentType);
		} else if (contentType.indexOf("image/") != -1) {
			//Tomamos el nombre para guardarlo;
			String fileNamePart = null;
			InputStream input = null;
			try {
				// The name parameter, quoted or not; null when the type has none.
				fileNamePart = new ContentType(contentType).getParameter("name");
				input = (InputStream) contentObject;
				emailVo.addFile(new EMailData.File(fileNamePart, FileUtil.saveToFile(input, toStoredFileName(fileNamePart), configuration.getTemporalPath())));
			} catch (IOException | MessagingException ex) {
				//ignore
				doLog(ex);
			}
		}
	}


	private void processContent(EMailData emailVo, Message message) throws EMailException {
		try {
			String contentType = message.getContentType();
			Object contentObject = message.getContent();
			long settingStart = System.currentTimeMillis();
			setContent(emailVo, settingStart, contentType, contentObject);
		} catch (EMailException ex) {
			throw new EMailException(ex);
		} catch (IOException ex) {
			throw new EMailException(ex);
		} catch (MessagingException ex) {
			throw new EMailException(ex);
		}
	}

	private void disconnectFolder() throws EMailException {
		try {
			if (folder != null) {
				// close(true) expunges, so messages flagged DELETED are removed here.
				folder.close(true);
			}
		} catch (MessagingException ex) {
			 throw new EMailException(ex);
		} finally {
			// Fields are cleared even if close fails, so a later retrieveEmails reopens the
			// folder.
			messages = null;
			folder = null;
		}
	}

	private void connectWithTimeout() throws EMailException {
		connectException = null;
		final Runnable connect = new Runnable() {
			public void run() {
				try {
					try {
						//Por las dudas
						Thread.sleep(100);
					} catch (InterruptedException ex) {
						//ignore
					}
					store.connect();
				} catch (MessagingException ex) {
					connectException = ex;
				}
			}
		};
		Thread connector = new Thread(connect);
		// The lock is taken before start so the end-of-thread notification cannot happen before
		// wait begins. When a Thread ends it notifies waiters on itself, so wait returns early
		// once connect finishes.
		synchronized (connector) {
			connector.start();
			try {
				// Waits at most getConnTimeOut() milliseconds; on timeout the thread is stopped
				// below.
				connector.wait(configuration.getConnTimeOut());
			} catch (InterruptedException ex) {
				doLog(ex);
			}
			if (connector.isAlive()) {
				connector.stop();
			}
			if (connectException != null) {
				throw new EMailException(connectException);
			}
		}
	}

	private void connectWithTimeoutV2() throws EMailException {
		//V2
		ExecutorService executor = Executors.newSingleThreadExecutor();
 		Callable<Exception> callable = new Callable<Exception>() {
			@Override
			public Exception call() throws Exception {
				try {
					store.connect();
				} catch (Exception exp) {
					return exp;
				}
				return null;
			}
		};
		// The connect runs on the single executor thread, and get bounds the wait. The task
		// returns its failure instead of throwing it.
		Future<Exception> future = executor.submit(callable);
		try {
			//Vale por las dudas
			connectException = new EMailException("Timeout: " + configuration.getConnTimeOut() + " ms.");
			connectException = future.get(configuration.getConnTimeOut(), TimeUnit.MILLISECONDS);
		} catch (InterruptedException | ExecutionException | TimeoutException ex) {
			// A timeout comes out here as a TimeoutException wrapped in EMailException. The store
			// may still be connecting and holds its lock, so it is let go before the cleanup.
			store = null;
			throw new EMailException(ex);
		} finally {
			//Indicamos que ya no recibiremos mas tareas
			executor.shutdown();
		}
		if (connectException != null) {
			throw new EMailException(connectException);
		}
	}

	private void connectWithoutTimeout() throws EMailException {
		try {
			store.connect();
		} catch (MessagingException ex) {
			throw new EMailException(ex);
		}
	}


	/**
	 * Obtenemos un EMailData apartir de una posicion del vector de mensajes
	 * de la cuenta previamente especificada.
	 * @param position posicion en el array de mensajes.
	 * @return EMailData
	 * @throws EMailException
	 */
	public EMailData retrieveEmail(int position) throws EMailException {
		return retrieveEmail(position, false);
	}

	/**
	 * Obtenemos un EMailData apartir de una posicion del vector de mensajes
	 * de la cuenta previamente especificada. A su vez tambien indicamos si queremos que lo borre
	 * @param position posicion en el array de mensajes.
	 * @param deleteAfter true si queremos que se borre .
	 * @return EMailData
	 * @throws EMailException
	 */
	public EMailData retrieveEmail(int position, boolean deleteAfter) throws EMailException {
		// Requires retrieveEmails to have loaded messages. A position out of range returns null.
		if (position >= 0 && position < messages.length){
			/* Obtenemos el e-mail 'posi'*/
			Message message = messages[position];
			Flags flags;
			try {
				/* Comprobamos los flags del sistema*/
				flags = message.getFlags();
				Flag[] sflags = flags.getSystemFlags(); // get the system flags
				// Reads a message that has no system flags, or one whose system flags include
				// SEEN. Any other message returns null.
				if (sflags.length != 0) {
					// at least one system flag is set
					for (int i = 0; i < sflags.length; i++) {
						Flag sf = sflags[i];
						if (Flag.SEEN == null || Flag.SEEN.equals(sf)) {
							// a system flag matches
							return retrieve(message, deleteAfter);
						}
					}
				} else {
					return retrieve(message, deleteAfter);
				}
			} catch (MessagingException ex) {
				throw new EMailException(ex);
			} catch (EMailException ex) {
				throw new EMailException(ex);
			}
		}
		return null;
	}

	/**
	 * Borra un mensaje de los que se tienen cargados
	 * @param position
	 */
	public void deleteMessage(int position) throws EMailException {
		try {
			// Position must be a valid index. The message is removed when the folder is closed,
			// not here.
			Message message = messages[position];
			message.setFlag(Flag.DELETED, true);
			message.setFlag(Flag.SEEN, true);
		} catch (MessagingException ex) {
			throw new EMailException(ex);
		}
	}

	/**
	 * @return int - Entero representando la cantidad de e-mail de nuestra casilla
	 * o -1 si la conexion al servidor fallo o no se realizo una previa descarga
	 * de los emails. 
	 */
	public int getAmountEmails() {
		// -1 means not connected, or retrieveEmails has not been called since connecting.
		int amountEmails = -1;
		if (isConnected() && messages != null) {
			amountEmails = messages.length;
		}
		return amountEmails;
	}
	
	/**
	 * @return boolean - Descarga la informacion de los emails 
	 */
	public boolean retrieveEmails() throws EMailException {
		if (isConnected()) {
			try {
				folder = store.getFolder(configuration.getFolderName());
				// READ_WRITE is needed so the DELETED and SEEN flags set later are kept by the
				// server.
				folder.open(Folder.READ_WRITE);
				messages = folder.getMessages();
				return true;
			} catch (MessagingException ex) {
				throw new EMailException(ex);
			}
		}
		return false;
	}

	/**
	 * @return boolean
	 */
	public boolean isConnected() {
		if ((store != null) && (store.isConnected())) {
			return true;
		}
		return false;
	}
	
	/**
	 * Desconecta el e-mail
	 * @throws EMailException
	 */
	public void disconnect() throws EMailException {
		try {
			disconnectFolder();
			if (store != null) {
				store.close();
			}
		} catch (MessagingException ex) {
			throw new EMailException(ex);
		} catch (EMailException ex) {
			try {
				if (store != null) {
					store.close();
				}
			} catch (MessagingException exInternal) {
				throw new EMailException(exInternal);
			}
			throw ex;
		} finally {
			messages = null;
			folder = null;
			store = null;
		}
	}

	/**
	 * Conecta al e-mail
	 * @return boolean
	 */
	public boolean connect() throws EMailException {
		return connect(true);
	}

	/**
	 * Conecta al e-mail definiendo timeout
	 * @return boolean
	 */
	public boolean connect(boolean withTimeOut) throws EMailException {
		// A second connect first releases the previous store and folder.
		if (store != null) {
			disconnect(); // Nos desconectamos previamente si es lo necesario
		}
		// A timeout of zero or less always means an untimed connect, whatever the caller asked.
		if (configuration.getConnTimeOut() <= 0) {
			withTimeOut = false;
		}
        try {
    		store = configuration.getStore();
        	if (withTimeOut) {
        		if (configuration.useConnectionTimeOutV2()) {
        			connectWithTimeoutV2();
        		} else {
        			connectWithTimeout();
        		}
        	} else {	// connectWithoutTimeout
        		connectWithoutTimeout();
        	}
    		return store.isConnected();
		} catch (Exception ex) {
			// On any failure, the state is reset and the store is set to null, so isConnected() is
			// false afterwards.
			try {
				disconnect();
			} catch (Exception exIns) {
				// ignore
			}
	    	store = null;
			throw new EMailException(ex);
		}
	}

	public static void main(String[] args) throws Exception {
		long start, end = -1L;
		for (int i = 0; i < 1; i++) {
			start = System.currentTimeMillis();
			test(4000, true);
			end = System.currentTimeMillis();
			System.out.println(TXT_TIME + (end - start) + " for: main");
		}
	}
	
	
	public static void test(int timeout, boolean v2) throws Exception {
		
		EMailCheckerConfiguration configuration = new EMailCheckerConfiguration ();
		configuration.setEmailHost("pop3.mail.example");
		configuration.setEmailPort(110);
		configuration.setEmailUser("user@mail.example");
		configuration.setEmailPwd("PASSWORD");
		configuration.setConnTimeOut(timeout);
		configuration.setUseConnectionTimeOutV2(v2);
		long start = -1L;
		long end = -1L;
		System.out.println();
		System.out.println("Timeout: " + timeout + " ms - v2: " + v2);
		start = System.currentTimeMillis();
		EMailChecker checker = new EMailChecker(configuration);
		end = System.currentTimeMillis();
		System.out.println(TXT_TIME + (end - start) + " ms for: new EmailChecked");
		start = System.currentTimeMillis();
		boolean result = checker.connect(timeout > 0);
		end = System.currentTimeMillis();
		System.out.println(TXT_TIME + (end - start) + " ms for: checker.connect = " + result);
		
		start = System.currentTimeMillis();
		result = checker.retrieveEmails();
		end = System.currentTimeMillis();
		System.out.println(TXT_TIME + (end - start) + " ms for: checker.retrieveEmails = " + result);

		start = System.currentTimeMillis();
		int amount = checker.getAmountEmails();
		end = System.currentTimeMillis();
		System.out.println(TXT_TIME + (end - start) + " ms for: checker.getAmountEmails = " + amount);
		
		// When not connected, amount is -1 and this loop does not run.
		for (int i = 0; i < amount; i++) {
			boolean ok = true;
			String error = "";
			try {
				start = System.currentTimeMillis();
				checker.retrieveEmail(i);
			} catch (Exception ex) {
				ok = false;
				error = ex.getMessage();
			}
			end = System.currentTimeMillis();
			System.out.println(TXT_TIME + (end - start) + " ms for: checker.retrieveEmail" + " - ok: " + ok + " - error: " + error);
		}

		start = System.currentTimeMillis();
		checker.disconnect();
		end = System.currentTimeMillis();
		System.out.println(TXT_TIME + (end - start) + " ms for: checker.disconnect");
		
	}
}
