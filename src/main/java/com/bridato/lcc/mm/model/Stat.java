/*
 * Holds one statistic sample, made up of a period number, a count and a byte total, which can be
 * set and read both through typed accessors and through the key-based property methods; other keys
 * pass on to MMObject.
 */
package com.bridato.lcc.mm.model;

import com.bridato.serialization.PropertyInfo;

public class Stat extends MMObject {

    private static final String[] propertyNames = { "period", "count",
            "bytes" };

    /**
     * period is an Integer while count and bytes are Long, and getPropertyInfo reports the same
     * split, so values set by key must use the matching boxed type.
     */
    protected Integer period;
    protected Long count;
    protected Long bytes;

    public Stat() {
        typeName = "Stat";
        namespace = "http://mm.provider.example/ns/1.0";
    }

    public final Integer getPeriod() {
        return period;
    }
    public final void setPeriod(Integer period) {
        this.period = period;
    }
    public final Long getCount() {
        return count;
    }
    public final void setCount(Long count) {
        this.count = count;
    }
    public final Long getBytes() {
        return bytes;
    }
    public final void setBytes(Long bytes) {
        this.bytes = bytes;
    }
    
    /**
     * Casts do not widen boxed numbers: an Integer 42 set under "count" throws ClassCastException
     * and must be passed as a Long 42L instead, while null clears the field.
     */
    @Override
    public final void setProperty(String key, Object value) {
        if ("period".equals(key)) {
            period = (Integer) value;
        } else if ("count".equals(key)) {
            count = (Long) value;
        } else if ("bytes".equals(key)) {
            bytes = (Long) value;
        } else {
            super.setProperty(key, value);
        }
    }

    @Override
    public final Object getProperty(String key) {
        return ("period".equals(key)) ? period
                        : ("count".equals(key)) ? count
                        : ("bytes".equals(key)) ? bytes
                        : super.getProperty(key);
    }

    /**
     * className is written even for keys that fall through to MMObject.
     */
    @Override
    public final void getPropertyInfo(String key, PropertyInfo property) {
        property.className = "com.bridato.lcc.mm.model.Stat";
        property.namespace = "http://mm.provider.example/ns/1.0";
        if ("period".equals(key)) {
            property.name = "period";
            property.type = "java.lang.Integer";
            property.flags = 8;
        } else if ("count".equals(key)) {
            property.name = "count";
            property.type = "java.lang.Long";
            property.flags = 8;
        } else if ("bytes".equals(key)) {
            property.name = "bytes";
            property.type = "java.lang.Long";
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
