/*
 * Describes one group of a share's resources by type and subtype, with a count and one sample
 * Resource, as four keyed properties kept by CSObject. Share holds these in its
 * resourceSummaryGroup Vector. getPropertyInfo declares each key's Java type and getPropertyNames
 * reports the keys in array order.
 */
package com.bridato.lcc.cs.model;

import com.bridato.serialization.PropertyInfo;

/**
 * The resources of a share of one type: their count and a sample.
 */
public class ResourceSummaryGroup extends CSObject {

    private static final String[] propertyNames = {"type", "subtype", "count", "sample"};

    public ResourceSummaryGroup() {
        typeName = "resourceSummaryGroup";
        namespace = "http://cloud.share.bridato.com/ns/1.0";
    }

    public final String getType() {
        return (String) getProperty("type");
    }

    public final void setType(String value) {
        setProperty("type", value);
    }

    public final String getSubtype() {
        return (String) getProperty("subtype");
    }

    public final void setSubtype(String value) {
        setProperty("subtype", value);
    }

    /**
     * count is a boxed Integer; unboxing it throws NullPointerException when the stored value is
     * null.
     */
    public final Integer getCount() {
        return (Integer) getProperty("count");
    }

    public final void setCount(Integer value) {
        setProperty("count", value);
    }

    /**
     * sample is a whole nested Resource, not a list, so getPropertyInfo gives it the Resource
     * class as its type and sets no elementType.
     */
    public final Resource getSample() {
        return (Resource) getProperty("sample");
    }

    public final void setSample(Resource value) {
        setProperty("sample", value);
    }

    @Override
    public void getPropertyInfo(String key, PropertyInfo property) {
        if ("type".equals(key)) {
            property.name = "type";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("subtype".equals(key)) {
            property.name = "subtype";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("count".equals(key)) {
            property.name = "count";
            property.type = "java.lang.Integer";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("sample".equals(key)) {
            property.name = "sample";
            property.type = "com.bridato.lcc.cs.model.Resource";
            property.flags = PropertyInfo.ELEMENT;
        } else {
            // Unknown keys go to CSObject.
            super.getPropertyInfo(key, property);
        }
    }

    @Override
    public String[] getPropertyNames() {
        return propertyNames;
    }
}
