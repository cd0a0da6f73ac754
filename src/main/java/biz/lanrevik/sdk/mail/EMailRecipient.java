/*
 * Represents one mail address with an optional display name, built from a plain string, a "Name
 * <address>" string, a name and an address given apart, or a JavaMail Address. newCollection turns
 * an Address array into recipients, toString writes them back in angle-bracket form, and isValid
 * only checks that an address is present.
 */
package biz.lanrevik.sdk.mail;

import biz.lanrevik.sdk.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;

import javax.mail.Address;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.NewsAddress;

/**
 * 
 * This class describes an e-mail recipient.
 * 
 * 
 */
public class EMailRecipient {

  /**
   * The name of the recipient.
   */
  private String name;
  /**
   * The e-mail address. 
   */
  private String email;

  /**
   * Accepts either a plain address or the form "Name &lt;address&gt;".
   * 
   * @param aEmail
   */
  public EMailRecipient(String aEmail) {
    // "Ann <addr>" gives the name "Ann" and the address "addr". If there are no brackets, or ">"
    // is missing or comes before "<", the whole string is used as both name and address.
    int pb = aEmail.indexOf('<');
    int pe = aEmail.indexOf('>');
    String aName=aEmail;
    if (pb != -1 && pb < pe) {
      aName = aEmail.substring(0, pb).trim();
      aEmail = aEmail.substring(pb + 1, pe ).trim();
    }
    this.name=aName;
    this.email=aEmail;
  }


  public EMailRecipient(String aName,String aEmail) {
    this.name=aName;
    this.email=aEmail;
  }
  
  public EMailRecipient(Address address) {

    // An InternetAddress gives its personal name, which can be null, and its address. A
    // NewsAddress maps the newsgroup to the name and the host to the address. Any other Address
    // puts its toString into both fields.
    if ( address instanceof InternetAddress ) {
      name=((InternetAddress)address).getPersonal();
      email=((InternetAddress)address).getAddress();
    } else if ( address instanceof NewsAddress) {
      name=((NewsAddress)address).getNewsgroup();
      email=((NewsAddress)address).getHost();
    } else {
      final String s=address.toString();
      name=s;
      email=s;
    }
  }

  public static Collection<EMailRecipient> newCollection(Address[] aAddressesArray) {
     // A null array gives null, not an empty collection, and null entries are skipped.
     if ( aAddressesArray == null )
      return null;
     Collection<EMailRecipient> aCol=new ArrayList<EMailRecipient>();
     for(Address address:aAddressesArray){
       if ( address != null )
         aCol.add(new EMailRecipient(address));
     } // for
     return aCol;
  }

  @Override
  public String toString() {
    // With a name, no space goes before the bracket, so the result is "Ann<addr>".
    if ( StringUtil.notEmpty(name))
      return name + "<" + email + ">";
    return email;
  }
  
  /**
   * Only checks that the address is empty or not; its syntax is not checked.
   */
  public boolean isValid() throws EMailException {
    if (StringUtil.isEmpty(email))
      throw new EMailException("Not a valid email address (Name: " + StringUtil.toString(name, "N/A"));
    return true;
  }


  /**
   * Obtiene email address
   */
  public String getEmail() {
    return email;
  }


  /**
   * Define email address
   * @param email
   */
  public void setEmail(String email) {
    this.email = email;
  }


  /**
   * Obtiene name
   */
  public String getName() {
    return name;
  }


  /**
   * Define name
   * @param name
   */
  public void setName(String name) {
    this.name = name;
  }

}
