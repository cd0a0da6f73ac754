/*
 * Base for RSS elements that strip HTML tags from content and String children before escaping
 * them; attribute values are unaffected.
 */
package biz.lanrevik.sdk.xml;

import biz.lanrevik.sdk.util.HtmlUtil;
import biz.lanrevik.sdk.util.StringUtil;

public abstract class Rss extends BaseXml {

    public Rss(String tagName) {
        super(tagName);
    }
    
    @Override
    protected String processString(String string) {
        return StringUtil.toXml(HtmlUtil.removeTags(string), false);
    }

}
