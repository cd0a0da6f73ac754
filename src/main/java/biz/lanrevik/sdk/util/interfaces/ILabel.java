/*
 * Contract for objects exposing a label plus default text and tooltip strings.
 */
package biz.lanrevik.sdk.util.interfaces;

public interface ILabel {
	
	public String getLabel();
	
	public String getDefaultText();
	
	public String getDefaultTooltip();

}
