/*
 * Builds an XML string from an in-memory tree of elements. A subclass sets the tag name,
 * attributes, text content or named child containers, and generate calls its prepareToGenerate
 * hook before writing the tree recursively. Children are grouped by container name; each container
 * becomes a wrapper element holding strings, escaped through processString, or nested BaseXml
 * objects rendered one indent level deeper. Content, when set, replaces children entirely. Only an
 * object flagged as main tag writes the XML declaration, and adding an object as a child clears
 * that flag.
 */
package biz.lanrevik.sdk.xml;

import biz.lanrevik.sdk.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;

public abstract class BaseXml implements Serializable {

    private static final long serialVersionUID = -3571253047209047709L;

    public static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>";

    private static final String TAG_START = "<";
    private static final String TAG_END = ">";

    /**
     * Attributes of this element, created on first add; it is a HashMap, so attribute order in the
     * output is not fixed.
     */
    private HashMap<String, String> properties;
    /**
     * Child items keyed by container element name; a null key writes its items without a wrapper.
     * addChild and addChilds create it as a LinkedHashMap, so containers come out in insertion
     * order.
     */
    private HashMap<String, Collection<Object>> childs;
    /**
     * Attributes for each container wrapper element, keyed like childs.
     */
    private HashMap<String, HashMap<String, String>> childsProperties;
    private String tagName;
    private String content;
    /**
     * When true, content is written unescaped as ready-made markup.
     */
    private boolean contentAsXml;
    /**
     * Set by addChild and addChilds; together with content it decides whether the element gets a
     * closing tag or is self-closed.
     */
    private boolean allowChilds;
    /**
     * Controls whether generate prefixes the XML declaration; cleared on any object added as a
     * child, so nested elements do not repeat it.
     */
    private boolean mainTag;

    public BaseXml(String tagName) {
        this.tagName = tagName;
    }

    /**
     * Metodo que prepara el objeto para luego se generado
     */
    protected abstract void prepareToGenerate();

    /**
     * Devuelve el objeto en formato xml
     */
    public String generate() {
        return this.generate(false);
    }

    public String generate(boolean format) {
        return this.generate(format, 0);
    }

    public String generate(boolean format, int tabs) {
        // The hook runs on every call, before any field is read, so whatever it sets is reflected
        // in this output; repeated calls run it again.
        this.prepareToGenerate();
        StringBuilder buffer = new StringBuilder();
        if(mainTag) buffer.append(XML_HEADER);
        String space = "";
        // With format, each level adds four spaces, so tabs 2 gives eight; without format no
        // indentation or line breaks are written.
        if(format) for(int i = 0; i < tabs; i++) space += "    ";

        // An element with neither content nor children is self-closed: tag item with attribute id
        // 7 gives <item id="7" />, since each attribute carries its own leading and trailing
        // space.
        boolean allowChilds = this.content != null || this.allowChilds;
        // If notEmpty rejects the tag name, this element's own open and close tags are skipped and
        // only its content or children are written.
        if(StringUtil.notEmpty(this.tagName)) {
            buffer.append(space);
            buffer.append(TAG_START);
            buffer.append(this.tagName);
            buffer.append(this.processProperties(this.properties));
            if(!allowChilds) buffer.append("/");
            buffer.append(TAG_END);
            if(format) buffer.append("\r\n");
        }
        if(allowChilds) {
            // Content wins over children: when content is set, childs is ignored even if filled.
            // It is escaped through processString unless contentAsXml is set.
            if(this.content != null) {
                buffer.append(this.contentAsXml ? this.content : this.processString(this.content));
            } else {
                buffer.append(this.processChilds(format, tabs + 1));
            }
            if(StringUtil.notEmpty(this.tagName)) {
                buffer.append(space);
                buffer.append("</" + this.tagName + TAG_END);
                if(format) buffer.append("\r\n");
            }
        }
        return buffer.toString();
    }

    /**
     * Replaces any attribute already stored under the same name.
     */
    protected void addProperty(String name, String value) {
        if(this.properties == null) this.properties = new HashMap<String, String>();
        this.properties.put(name, value);
    }

    protected void removeProperty(String name) {
        if(this.properties == null) return;
        this.properties.remove(name);
    }

    /**
     * Returns null both when the attribute is absent and when no attribute was ever added.
     */
    protected String getProperty(String name) {
        if(this.properties == null) return null;
        return this.properties.get(name);
    }

    /**
     * Merges into existing attributes; entries in the argument replace ones of the same name.
     */
    protected void addProperties(HashMap<String, String> properties) {
        if(this.properties == null) this.properties = new HashMap<String, String>();
        this.properties.putAll(properties);
    }

    /**
     * The container is created even when child is null, and allowChilds is still set, so
     * addChild("items", null) yields an empty <items></items> wrapper.
     */
    protected void addChild(String container, Object child) {
    	if(this.childs == null) this.childs = new LinkedHashMap<String, Collection<Object>>();
        Collection<Object> cont = this.childs.get(container);
        if(cont == null) {
            cont =  new ArrayList<Object>();
            this.childs.put(container, cont);
        }
        if(child != null) {
            if(child instanceof BaseXml) ((BaseXml) child).setMainTag(false);
            cont.add(child);
        }
        this.allowChilds = true;
    }

    /**
     * These attributes go on the container wrapper element, not on the items inside it. An empty
     * property name still creates the container's attribute map but stores nothing.
     */
    protected void addChildProperty(String container, String property, String value) {
    	if(this.childsProperties == null) this.childsProperties = new HashMap<String, HashMap<String, String>>();
    	HashMap<String, String> properties = this.childsProperties.get(container);
    	if(properties == null) {
    		properties = new HashMap<String, String>();
    		this.childsProperties.put(container, properties);
    	}
    	if(StringUtil.notEmpty(property)) properties.put(property, value);

    }

    /**
     * Collection form of addChild: a null collection and null elements are skipped, but the
     * container and allowChilds are still set.
     */
    protected void addChilds(String container, Collection<? extends BaseXml> childs) {
    	if(this.childs == null) this.childs = new LinkedHashMap<String, Collection<Object>>();
        Collection<Object> cont = this.childs.get(container);
        if(cont == null) {
            cont =  new ArrayList<Object>();
            this.childs.put(container, cont);
        }
        if(childs != null) for(BaseXml child : childs) if(child != null) {
            child.setMainTag(false);
            cont.add(child);
        }
        this.allowChilds = true;
    }

    /**
     * Escaping hook for content and String children, overridden by subclasses to change how text
     * is written; attribute values bypass it.
     */
    protected String processString(String string) {
        return StringUtil.toXml(string);
    }

    /**
     * Each non-null key opens a wrapper element, its items follow, then the wrapper closes;
     * wrapper tags get no indentation or line breaks. Null items and items that are neither String
     * nor BaseXml are skipped.
     */
    private String processChilds(boolean format, int tabs) {
        if(this.allowChilds && this.childs != null) {
            StringBuilder buffer = new StringBuilder();
            for(String key : this.childs.keySet()) {
                Collection<Object> tags = this.childs.get(key);
                if(key != null) {
                    buffer.append(TAG_START);
                    buffer.append(key);
                    // Once any container has attributes, every wrapper gets an extra space after
                    // its name, even one without any, where the lookup is null and
                    // processProperties returns empty: <a  k="v" > and <b >.
                    if(this.childsProperties != null) {
                    	buffer.append(" ");
                    	buffer.append(this.processProperties(this.childsProperties.get(key)));
                    }
                    buffer.append(TAG_END);
                }
                if(tags != null) for(Object obj : tags) if(obj != null) {
                    if(obj instanceof String) {
                        buffer.append(this.processString((String) obj));
                    } else if(obj instanceof BaseXml) {
                        // Nested elements recurse with the same format flag and the deeper tab
                        // level, each running its own prepareToGenerate.
                        buffer.append(((BaseXml) obj).generate(format, tabs));
                    }
                }
                if(key != null) buffer.append("</" + key + TAG_END);
            }
            return buffer.toString();
        }
        return "";
    }

    /**
     * A null map yields an empty string; otherwise each entry becomes a space followed by
     * name="value" and a trailing space.
     */
    private String processProperties(HashMap<String, String> propertiesToProcess) {
        if(propertiesToProcess != null) {
            StringBuilder buffer = new StringBuilder();
            String value;
            for(String key : propertiesToProcess.keySet()) {
                value = propertiesToProcess.get(key);
                buffer.append(" ");
                buffer.append(this.createProperty(key, value));
            }
            return buffer.toString();
        }
        return "";
    }

    private String createProperty(String property, String value) {
        // A null value becomes an empty attribute. Values are escaped with StringUtil.toXml
        // directly, not through processString, so subclass overrides do not apply here.
        if(value == null) value = "";
        return property + "=\"" + StringUtil.toXml(value) + "\" ";
    }

    //-------------------- Getters y Setters ---------------------------------

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isAllowChilds() {
        return allowChilds;
    }

    public void setAllowChilds(boolean allowChilds) {
        this.allowChilds = allowChilds;
    }

    /**
     * Returns the live map, so changes made by callers affect later output.
     */
    public HashMap<String , Collection<Object>> getChilds() {
        return childs;
    }

    /**
     * This replaces children without setting allowChilds, so they are written only if allowChilds
     * is set separately; a plain HashMap also gives no fixed container order.
     */
    public void setChilds(HashMap<String, Collection<Object>> childs) {
        this.childs = childs;
    }

    public boolean isMainTag() {
        return mainTag;
    }

    public void setMainTag(boolean mainTag) {
        this.mainTag = mainTag;
    }

    public HashMap<String, String> getProperties() {
        return properties;
    }

    /**
     * Replaces the attribute map outright; later addProperty calls write into the map given here.
     */
    public void setProperties(HashMap<String, String> properties) {
        this.properties = properties;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public boolean getContentAsXml() {
        return contentAsXml;
    }

    public void setContentAsXml(boolean contentAsXml) {
        this.contentAsXml = contentAsXml;
    }

}
