package biz.lanrevik.sdk.mail;

/**
 * 
 * When the e-mail service has a problem the EMailException is launched  
 * 
 *
 */
public class EMailException extends Exception {

  private static final long serialVersionUID = 3410371732822069912L;


  /**
   * Wraps a library failure, such as a MessagingException, as the cause.
   */
  public EMailException(Exception exception){
    super(exception);
  }


  
  public EMailException(String message){
    super(message);
  }
}
