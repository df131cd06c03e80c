package com.bridato.serialization;

/**
 * What a model object says about one of its properties: the XML name, the Java type (and element
 * type of a list), the class and namespace that declare it, and how it appears in XML.
 */
public class PropertyInfo {
    /** The property is an XML attribute of the object's element. */
    public static final int ATTRIBUTE = 1;
    /** The property is the text content of the object's element. */
    public static final int TEXT = 2;
    /** The property is a child element. */
    public static final int ELEMENT = 8;

    public String name;
    public String type;
    public String elementType;
    public String className;
    public String namespace;
    public int flags;
}
