/*
 * Maps XML to model objects and back by asking each object, through getPropertyInfo, what type a
 * property name has. Reading walks the pull parser event by event. Attributes and child elements
 * with a java.* type are converted from text. Other types are instantiated by class name and
 * filled recursively, unknown elements are skipped, and collected text goes to a "#text" property.
 * Writing emits attributes first, then text, child elements and list items, in the object's
 * property order.
 */
package com.bridato.serialization;

import com.bridato.kobjects.isodate.IsoDate;
import com.bridato.lcc.LCCObject;
import com.bridato.lcc.platform.Log;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Reads model objects from XML and writes them back, led by what each object tells of its
 * properties (PropertyInfo). The root element's class comes from the registered entities: the
 * first whose getPropertyInfo knows the element's name.
 */
public class DataModelSerializer {
    /**
     * Prototype objects consulted by newEntity; their order decides which class is chosen when
     * several describe the same element name.
     */
    private final LCCObject[] entities;
    private final Log log;

    public DataModelSerializer(LCCObject[] entities, Log log) {
        this.entities = entities;
        this.log = log;
    }

    /**
     * The parser stands on the start tag of the element to read; on return it stands on its end
     * tag. With a null target the class is looked up among the entities by the element's name.
     */
    public Object deserialize(XmlPullParser parser, LCCObject target, String elementNamespace, String elementName,
                              String namespace) throws XmlPullParserException, IOException {
        LCCObject object = target;
        if (object == null) {
            object = newEntity(elementName);
            if (object == null) {
                throw new XmlPullParserException("Unexpected element " + elementName, parser, null);
            }
        }
        // Attributes the object does not describe (info.type null) are ignored.
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            PropertyInfo info = new PropertyInfo();
            object.getPropertyInfo(parser.getAttributeName(i), info);
            if (info.type != null) {
                object.setProperty(parser.getAttributeName(i), convert(parser.getAttributeValue(i), info.type));
            }
        }
        StringBuilder text = new StringBuilder();
        // Moves past the start tag. The loop ends at this element's own end tag, because each
        // nested element is consumed fully by skip, readText or the recursive call.
        int event = parser.next();
        while (event != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                PropertyInfo info = new PropertyInfo();
                object.getPropertyInfo(name, info);
                // For a list property the element type is used, so each repeated child is
                // converted or built on its own and passed to setProperty once per child element.
                String type = "java.util.Vector".equals(info.type) ? info.elementType : info.type;
                if (type == null) {
                    log.debug("DataModelSerializer", "Skipping element " + name);
                    skip(parser);
                } else if (isScalar(type)) {
                    object.setProperty(name, convert(readText(parser), type));
                } else {
                    // Builds nested objects by reflection, so the class needs an accessible
                    // no-argument constructor; any failure becomes an IllegalStateException.
                    LCCObject child = newInstance(type);
                    // The recursion leaves the parser on the child's end tag, which the loop's
                    // next() then moves past.
                    deserialize(parser, child, parser.getNamespace(), name, namespace);
                    object.setProperty(name, child);
                }
            } else if (event == XmlPullParser.TEXT) {
                // Collects only text lying directly inside this element, because text inside child
                // elements is consumed by the branches above.
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document", parser, null);
            }
            event = parser.next();
        }
        PropertyInfo textInfo = new PropertyInfo();
        object.getPropertyInfo("#text", textInfo);
        // Whitespace-only text, such as indentation between children, is ignored; other text is
        // trimmed before conversion.
        if (textInfo.type != null && text.toString().trim().length() > 0) {
            object.setProperty("#text", convert(text.toString().trim(), textInfo.type));
        }
        return object;
    }

    /**
     * Writes object as the element name, its properties in getPropertyNames order.
     */
    public void serialize(XmlSerializer out, LCCObject object, String name, String namespace) throws IOException {
        // Attributes must follow startTag before any content, which is why they get their own
        // first pass over the properties.
        out.startTag(namespace, name);
        String[] names = object.getPropertyNames();
        for (int i = 0; i < names.length; i++) {
            PropertyInfo info = new PropertyInfo();
            object.getPropertyInfo(names[i], info);
            Object value = object.getProperty(names[i]);
            // Null properties are left out entirely, both as attributes and as elements.
            if (value != null && (info.flags & PropertyInfo.ATTRIBUTE) != 0) {
                out.attribute(null, names[i], toText(value));
            }
        }
        for (int i = 0; i < names.length; i++) {
            PropertyInfo info = new PropertyInfo();
            object.getPropertyInfo(names[i], info);
            Object value = object.getProperty(names[i]);
            if (value == null || (info.flags & PropertyInfo.ATTRIBUTE) != 0) {
                continue;
            }
            if ((info.flags & PropertyInfo.TEXT) != 0) {
                out.text(toText(value));
            } else if (value instanceof Vector) {
                Vector list = (Vector) value;
                for (int j = 0; j < list.size(); j++) {
                    writeValue(out, names[i], list.elementAt(j), namespace);
                }
            } else {
                writeValue(out, names[i], value, namespace);
            }
        }
        out.endTag(namespace, name);
    }

    private void writeValue(XmlSerializer out, String name, Object value, String namespace) throws IOException {
        // Model objects go back through serialize, and any other value becomes a leaf element
        // holding its text.
        if (value instanceof LCCObject) {
            serialize(out, (LCCObject) value, name, namespace);
        } else {
            out.startTag(namespace, name);
            out.text(toText(value));
            out.endTag(namespace, name);
        }
    }

    private LCCObject newEntity(String elementName) {
        for (int i = 0; i < entities.length; i++) {
            PropertyInfo info = new PropertyInfo();
            entities[i].getPropertyInfo(elementName, info);
            // Entities are tried in order, and the first that describes elementName with a type
            // not starting with "java." gives the class to instantiate.
            if (info.type != null && !isScalar(info.type)) {
                return newInstance("java.util.Vector".equals(info.type) ? info.elementType : info.type);
            }
        }
        return null;
    }

    private static LCCObject newInstance(String className) {
        try {
            return (LCCObject) Class.forName(className).newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }

    private static boolean isScalar(String type) {
        // Any type starting with "java." counts as scalar, so its values are handled as text
        // rather than built as objects.
        return type.startsWith("java.");
    }

    private static String toText(Object value) {
        if (value instanceof Date) {
            // Dates are written in the IsoDate.DATE_TIME form that convert reads back with the
            // same mode.
            return IsoDate.dateToString((Date) value, IsoDate.DATE_TIME);
        }
        return value.toString();
    }

    static Object convert(String text, String type) {
        // String properties keep their text untrimmed, while other types are trimmed before
        // parsing, e.g. " 42 " becomes Integer 42.
        if (text == null || "java.lang.String".equals(type)) {
            return text;
        }
        String s = text.trim();
        if ("java.lang.Integer".equals(type)) {
            // Malformed numbers throw NumberFormatException, which is not caught here and ends the
            // read.
            return Integer.valueOf(s);
        } else if ("java.lang.Long".equals(type)) {
            return Long.valueOf(s);
        } else if ("java.lang.Boolean".equals(type)) {
            // Boolean.valueOf gives true only for "true" in any letter case, so text such as "1"
            // or "yes" gives false.
            return Boolean.valueOf(s);
        } else if ("java.lang.Double".equals(type)) {
            return Double.valueOf(s);
        } else if ("java.util.Date".equals(type)) {
            return IsoDate.stringToDate(s, IsoDate.DATE_TIME);
        }
        // Other java.* types fall back to the original untrimmed text.
        return text;
    }

    /**
     * Returns all text up to the element's end tag and drops nested elements through skip, e.g.
     * <a>x<b>y</b>z</a> read from a's start tag gives "xz".
     */
    private static String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        StringBuilder sb = new StringBuilder();
        int event = parser.next();
        while (event != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.TEXT) {
                sb.append(parser.getText());
            } else if (event == XmlPullParser.START_TAG) {
                skip(parser);
            }
            event = parser.next();
        }
        return sb.toString();
    }

    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Starts at depth 1 for the start tag already consumed. Each nested start tag adds one and
        // each end tag subtracts one, so the loop stops on the matching end tag. For example, from
        // the start of <a><b/></a>: b's start gives 2, b's end gives 1, and a's end gives 0.
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                // Truncated input would leave depth above zero with no end tag to come, so the
                // read stops here with an error.
                throw new XmlPullParserException("Unexpected end of document", parser, null);
            }
        }
    }
}
