/*
 * Makes clone publicly callable by redeclaring it over the standard marker interface.
 */
package biz.lanrevik.sdk.util.interfaces;

public interface Cloneable extends java.lang.Cloneable {

	public Object clone() throws CloneNotSupportedException;
	
}
