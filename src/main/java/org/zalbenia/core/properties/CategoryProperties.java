/*
 * Groups values by key in insertion order; getProperty gives a key's first value and
 * getPropertyList all of them.
 */
package org.zalbenia.core.properties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Properties of a category to create or update; a key such as "category.add.node" may hold
 * several values.
 */
public class CategoryProperties {

	/**
	 * Key to the List of its PropertyDef values.
	 */
	private HashMap properties = new HashMap();

	/**
	 * A null value is still stored as a PropertyDef, so the key counts as present. getProperty
	 * then gives a PropertyDef whose value is null, which the tests use to move a category back to
	 * the top level.
	 */
	public void addProperty(String key, Object value) {
		List values = (List) properties.get(key);
		if (values == null) {
			values = new ArrayList();
			properties.put(key, values);
		}
		values.add(new PropertyDef(value));
	}

	/**
	 * @return The first value of the key, or null when it has none
	 */
	public PropertyDef getProperty(String key) {
		List values = (List) properties.get(key);
		// A key's list is created only when a value is added, so it is never empty and get(0) is
		// always in range.
		return values == null ? null : (PropertyDef) values.get(0);
	}

	/**
	 * @return Every value of the key, or null when it has none
	 */
	public PropertyDef[] getPropertyList(String key) {
		List values = (List) properties.get(key);
		return values == null ? null : (PropertyDef[]) values.toArray(new PropertyDef[values.size()]);
	}
}
