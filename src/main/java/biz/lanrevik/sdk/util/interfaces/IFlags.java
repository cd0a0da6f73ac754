/*
 * Contract for objects holding a flags string; the true and false values are given both as
 * one-character strings and as chars taken from them.
 */
package biz.lanrevik.sdk.util.interfaces;

public interface IFlags {
	
	public final static String FLAG_VALUE_TRUE = "1";
	public final static char FLAG_CHAR_TRUE = FLAG_VALUE_TRUE.charAt(0);
	
	public final static String FLAG_VALUE_FALSE = "0";
	public final static char FLAG_CHAR_FALSE = FLAG_VALUE_FALSE.charAt(0);
	
	public final static String FLAG_SQL_UNKNOW_VALUE = "_";
	
	public String getFlags();
	
	public void setFlags(String flags);

}
