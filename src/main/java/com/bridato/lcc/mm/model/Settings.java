/*
 * Wraps a list of Setting entries under the single key "setting", adding one entry each time that
 * key is set and returning the whole list when it is read.
 */
package com.bridato.lcc.mm.model;

import com.bridato.serialization.PropertyInfo;

import java.util.Vector;

public class Settings extends MMObject {

	private static final String[] propertyNames = { "setting" };

	/**
	 * The list starts empty and is only appended to; getProperty hands out this same Vector, so
	 * any changes the caller makes show up here.
	 */
	protected Vector settings = new Vector();

	public Settings() {
		typeName = "Settings";
		namespace = "http://mm.provider.example/ns/1.0";
	}

	@Override
	public final void setProperty(String key, Object value) {
		if ("setting".equals(key)) {
			settings.addElement(value);
		} else {
			super.setProperty(key, value);
		}
	}

	@Override
	public final Object getProperty(String key) {
		return ("setting".equals(key)) ? settings : super.getProperty(key);
	}

	@Override
	public final void getPropertyInfo(String key, PropertyInfo property) {
		property.className = "com.bridato.lcc.mm.model.Settings";
		property.namespace = "http://mm.provider.example/ns/1.0";
		if ("setting".equals(key)) {
			property.name = "setting";
			property.type = "java.util.Vector";
			property.elementType = "com.bridato.lcc.mm.model.Setting";
			property.flags = 8;
		} else {
			super.getPropertyInfo(key, property);
		}
	}

	@Override
	public final String[] getPropertyNames() {
		return propertyNames;
	}
}
