/*
 * General-purpose builder usable without subclassing: it makes child and attribute adding public,
 * flattens collections into separate children, and its constructors mark it as a root that writes
 * the XML declaration.
 */
package biz.lanrevik.sdk.xml;

import biz.lanrevik.sdk.util.CollectionUtil;
import biz.lanrevik.sdk.util.StringUtil;

import java.util.Collection;

public class SimpleXml extends BaseXml {
	
	public SimpleXml() {
		// Passes no tag name, leaving the output to the children.
		super(null);
		super.setMainTag(true);
	}
	
	public SimpleXml(String name) {
		super(name);
		super.setMainTag(true);
	}
	
	public SimpleXml(String tag, String value) {
		super(null);
		super.setMainTag(true);
		this.addChild(tag, value);
	}
	
	@Override
	public void addChild(String container, Object child) {
		// Each element of a collection becomes its own child in the same container; when the
		// CollectionUtil check fails, nothing is added and the container is not created.
		if(child instanceof Collection) {
			Collection<? extends Object> childs = (Collection<?>) child;
			if(CollectionUtil.notEmpty(childs)) {
				for(Object aChild : childs) {
					super.addChild(container, aChild);
				}
			}
		} else {
			super.addChild(container, child);
		}
	}
	
	public void addProperty(String name, Object value) {
		super.addProperty(name, StringUtil.toString(value, ""));
	}
	
	/**
	 * A null container writes the child with no wrapper element.
	 */
	public void addChild(Object child) {
		this.addChild(null, child);
	}

	/**
	 * Empty because children and attributes are added directly rather than built at generate time.
	 */
	@Override
	protected void prepareToGenerate() {
	}

}
