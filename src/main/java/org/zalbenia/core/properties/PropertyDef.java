/*
 * Holder of one property value, which may be null; the value is set only by the constructor.
 */
package org.zalbenia.core.properties;

/**
 * One value of a property.
 */
public class PropertyDef {

	private Object value;

	public PropertyDef(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}
}
