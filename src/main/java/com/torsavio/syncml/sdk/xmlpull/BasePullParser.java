/*
 * Implements a small XmlPullParser over a Reader with no namespace support, reporting start tags,
 * end tags, text and end of document. next() chooses what to read from the current event: after a
 * start tag it reads text or CDATA up to the next '<', and otherwise readTag reads the next tag
 * and its attributes. Input arrives through a 64-char buffer via readChar and peekChar. One text
 * buffer holds the tag name during tag events and the content during text events, so getName and
 * getText read the same field. setInput must be called before next.
 */
package com.torsavio.syncml.sdk.xmlpull;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BasePullParser implements XmlPullParser
{
    /**
     * Immutable name and value pair for one parsed attribute.
     */
    private static final class TagAttribute
    {

        private String name;
        private String value;

        public String getName()
        {
            return name;
        }

        public String getValue()
        {
            return value;
        }

        public TagAttribute(String name, String value)
        {
            this.name = name;
            this.value = value;
        }
    }


    private Reader reader;
    private String encoding;
    /**
     * Set through the only recognised feature; when true, carriage returns are kept in text and
     * whitespace-only text is skipped.
     */
    private boolean relaxed;
    private boolean endOfInput;
    /**
     * Holds unread input starting at bufferPos; bufferCount is the number of unread characters
     * there, or -1 once the reader is exhausted.
     */
    private char buffer[];
    private int bufferCount;
    private int bufferPos;
    /**
     * Raised when a start tag is read and lowered on the call after an end tag, so an end tag
     * reports the same depth as its start tag.
     */
    private int depth;
    /**
     * Holds XmlPullParser event codes: 0 START_DOCUMENT, 1 END_DOCUMENT, 2 START_TAG, 3 END_TAG, 4
     * TEXT.
     */
    private int eventType;
    private StringBuffer text;
    /**
     * True when the current start tag ended with "/>", so that next reports the matching END_TAG
     * without reading input.
     */
    private boolean emptyElement;
    /**
     * Null when the last tag read had no attributes.
     */
    private Vector<TagAttribute> attributes;

    public BasePullParser()
    {
        text = new StringBuffer();
        buffer = new char[64];
    }

    /**
     * Other names are ignored, and getFeature reports false for them.
     */
    public void setFeature(String name, boolean state)
    {
        if (name.equals("torsavio.xml.feature.process.relaxed"))
            relaxed = state;
    }

    public boolean getFeature(String name)
    {
        return name.equals("torsavio.xml.feature.process.relaxed") && relaxed;
    }

    public void setProperty(String name, Object value) throws XmlPullParserException
    {
        throw new XmlPullParserException("unsupported property: " + name);
    }

    public Object getProperty(String name)
    {
        return null;
    }

    /**
     * Resets the position, depth and event to START_DOCUMENT but leaves the text buffer and
     * attributes from earlier input.
     */
    public void setInput(Reader reader)
    {
        this.reader = reader;
        bufferCount = 0;
        endOfInput = false;
        bufferPos = 0;
        depth = 0;
        eventType = 0;
    }

    public void setInput(InputStream is, String encoding) throws XmlPullParserException
    {
        if (is == null)
            throw new IllegalArgumentException("input stream is null");
        this.encoding = encoding;
        try
        {
            // A null encoding gives a reader using the platform default charset; an unsupported
            // name is rethrown as XmlPullParserException.
            setInput(((Reader) (null == encoding ? new InputStreamReader(is) : new InputStreamReader(is, this.encoding))));
        }
        catch (UnsupportedEncodingException e)
        {
            throw new XmlPullParserException("unsupported encoding: " + e.getMessage());
        }
    }

    public String getInputEncoding()
    {
        return encoding;
    }

    public void defineEntityReplacementText(String entityName, String replacementText)
    {
    }

    public int getNamespaceCount(int depth)
    {
        return 0;
    }

    public String getNamespacePrefix(int pos)
    {
        return null;
    }

    public String getNamespaceUri(int pos)
    {
        return null;
    }

    public String getNamespace(String prefix)
    {
        return null;
    }

    public int getDepth()
    {
        return depth;
    }

    public String getPositionDescription()
    {
        return "";
    }

    public int getLineNumber()
    {
        return -1;
    }

    public int getColumnNumber()
    {
        return -1;
    }

    /**
     * Valid only during TEXT. Empty text counts as whitespace, and only space, tab, LF and CR are
     * whitespace characters.
     */
    public boolean isWhitespace() throws XmlPullParserException
    {
        int i;
        if (4 != eventType)
            throw new XmlPullParserException("unexpected current token: " + XmlPullParser.TYPES[eventType]);
        if (0 == text.length())
            return true;
        i = 0;
        for (; i < text.length(); i++)
            if (!isWhitespaceChar(text.charAt(i)))
                return false;

        return true;
    }

    public String getText()
    {
        return 4 == eventType ? text.toString() : null;
    }

    /**
     * Returns a new array holding the whole text, so poslen is set to start 0 and the full length.
     */
    public char[] getTextCharacters(int poslen[])
    {
        if (4 == eventType)
        {
            poslen[0] = 0;
            poslen[1] = text.length();
            return text.toString().toCharArray();
        } else
        {
            return null;
        }
    }

    public String getNamespace()
    {
        return 2 == eventType || 3 == eventType ? "" : null;
    }

    public String getName()
    {
        return 2 == eventType || 3 == eventType ? text.toString() : null;
    }

    public String getPrefix()
    {
        return null;
    }

    public boolean isEmptyElementTag() throws XmlPullParserException
    {
        if (2 != eventType)
            throw new XmlPullParserException("current element is not START_TAG");
        else
            return emptyElement;
    }

    /**
     * Returns -1 outside a start tag and 0 when the tag had no attributes.
     */
    public int getAttributeCount()
    {
        return 2 != eventType ? -1 : attributes == null ? 0 : attributes.size();
    }

    public String getAttributeNamespace(int index)
    {
        return "";
    }

    public String getAttributeName(int index)
    {
        if (2 != eventType || attributes == null || index > attributes.size())
            throw new IndexOutOfBoundsException();
        else
            return attributes.elementAt(index).getName();
    }

    public String getAttributePrefix(int index)
    {
        return null;
    }

    public String getAttributeType(int index)
    {
        return "CDATA";
    }

    public boolean isAttributeDefault(int index)
    {
        return false;
    }

    public String getAttributeValue(int index)
    {
        if (2 != eventType || attributes == null || index > attributes.size())
            throw new IndexOutOfBoundsException();
        else
            return attributes.elementAt(index).getValue();
    }

    /**
     * Ignores the namespace and returns the first attribute with that name, taken from the last
     * tag read whatever the current event is.
     */
    public String getAttributeValue(String namespace, String name)
    {
        if (attributes == null)
        {
            return null;
        } else
        {
            for (Enumeration<TagAttribute> e = attributes.elements(); e.hasMoreElements();)
            {
                TagAttribute attribute = e.nextElement();
                if (attribute.getName().equals(name))
                    return attribute.getValue();
            }

            return null;
        }
    }

    public int getEventType()
    {
        return eventType;
    }

    /**
     * Once END_DOCUMENT is reached it is returned on every later call without reading.
     */
    public int next() throws XmlPullParserException, IOException
    {
        if (reader == null)
            throw new XmlPullParserException("no input is set");
        if (1 == eventType)
            return eventType;
        // Lowering depth here rather than when the end tag is read keeps getDepth during END_TAG
        // equal to its START_TAG's depth.
        if (3 == eventType)
            depth--;
        if (4 == eventType)
        {
            readTag();
        } else
        if (2 == eventType)
        {
            // An empty element tag yields its END_TAG from state alone; depth drops on the
            // following call.
            if (emptyElement)
                return eventType = 3;
            eventType = 4;
            text.setLength(0);
            // Text starting with "<!" is read as CDATA. Other text runs up to the next '<' or end
            // of input, dropping CR unless relaxed.
            if (60 == peekChar(0) && 33 == peekChar(1))
            {
                readCdataSection();
            } else
            {
                while (60 != peekChar(0) && -1 != peekChar(0))
                {
                	int c = readChar();
                    if (relaxed || 13 != c)
                        text.append((char)c);
                }
            }
            // eventType is already 4, as isWhitespace requires. Empty text, or whitespace-only
            // text when relaxed, is never reported: the next tag is read at once.
            if (relaxed && isWhitespace() || 0 == text.length())
                readTag();
        } else
        if (0 == eventType)
        {
            // skip the XML declaration
            if (60 == peekChar(0) && 63 == peekChar(1))
            {
                // Consumes through the first '>', so the whole declaration is dropped; end of
                // input before that throws.
                int c;
                for (c = readChar(); 62 != c && -1 != c; c = readChar());
                if (-1 == c)
                    throw new XmlPullParserException("unexpected EOF");
            }
            readTag();
        } else
        if (3 == eventType)
            readTag();
        return eventType;
    }

    /**
     * Called with the text buffer empty and "<!" next. The first loop tests the buffer before
     * appending, so it stops with c holding the first character after "<![CDATA["; input without
     * exactly that opener is read to the end and throws the EOF exception. The second loop stops
     * at a '>' following "]]" and then trims the two brackets, so "<![CDATA[a<b]]>" yields "a<b".
     */
    private void readCdataSection() throws IOException, XmlPullParserException
    {
        int c = readChar();
        do
        {
            if (-1 == c || "<![CDATA[".equals(text.toString()))
                break;
            text.append((char)c);
            c = readChar();
        } while (true);
        if (-1 == c)
            throw new XmlPullParserException("unexpected EOF");
        text.setLength(0);
        do
        {
            if (-1 == c || 62 == c && 1 < text.length() && ']' == text.charAt(text.length() - 1) && ']' == text.charAt(text.length() - 2))
                break;
            text.append((char)c);
            c = readChar();
        } while (true);
        if (-1 == c)
            throw new XmlPullParserException("unexpected EOF");
        text.setLength(text.length() - 2);
    }

    public int nextToken()
    {
        throw new RuntimeException("unsupported");
    }

    /**
     * Skips leading whitespace; end of input then gives END_DOCUMENT with depth 0. If the first
     * non-whitespace character is not '<', it is consumed and the event stays unchanged.
     */
    private void readTag() throws IOException, XmlPullParserException
    {
        int c = readChar();
        while (isWhitespaceChar(c) && -1 != c)
            c = readChar();
        if (-1 == c)
        {
            depth = 0;
            eventType = 1;
            return;
        }
        if (60 != c)
            return;
        eventType = 2;
        emptyElement = false;
        text.setLength(0);
        // A '/' right after '<' marks an end tag, which leaves depth as it is here; a start tag
        // raises it.
        if (47 == peekChar(0))
        {
            eventType = 3;
            readChar();
        } else
        {
            depth++;
        }
        // Collects the name and any attributes up to an unquoted '/' or '>'; the '<' is not included.
        int quote = 0;
        for (; (0 != quote || 47 != peekChar(0) && 62 != peekChar(0)) && -1 != c; text.append((char)c))
        {
            // quote remembers the opening quote character, so a '/' or '>' inside a quoted value
            // such as a="x>y" does not end the tag.
            c = readChar();
            if (0 == quote && ('\'' == c || '"' == c))
                quote = c;
            else if (quote == c)
                quote = 0;
        }

        if (-1 == c)
            throw new XmlPullParserException("unexpected EOF");
        // An unquoted '/' before '>' marks an empty element, and both characters are consumed.
        if (47 == peekChar(0))
        {
            emptyElement = true;
            readChar();
        }
        readChar();
        // Trimming lets a closing quote be detected even when a space precedes '>'.
        while (0 < text.length() && isWhitespaceChar(text.charAt(text.length() - 1)))
            text.setLength(text.length() - 1);
        // Content ending in a quote is taken to carry attributes: the name is everything before
        // the first space and the rest is parsed, so `item id="5"` gives name "item" and one
        // attribute. Otherwise attributes are cleared and the name is cut at the first space.
        if ('\'' == text.charAt(text.length() - 1) || '"' == text.charAt(text.length() - 1))
        {
            String tempElementContent = text.toString();
            int idxSpace = tempElementContent.indexOf(' ');
            parseAttributes(tempElementContent.substring(idxSpace + 1));
            text.setLength(idxSpace);
        } else
        {
            attributes = null;
            String tempElementName = text.toString();
            int idxName = tempElementName.indexOf(' ');
            if (-1 != idxName)
                text.setLength(idxName);
        }
    }

    public void require(int type, String namespace, String name) throws XmlPullParserException
    {
        // A null namespace or name matches anything; tags always report the empty namespace.
        if (type != eventType || namespace != null && !namespace.equals(getNamespace()) || name != null && !name.equals(getName()))
            throw new XmlPullParserException("expected " + TYPES[type] + " '" + name + "', but was " + TYPES[eventType] + " '" + currentTextOrName(eventType) + "'");
        else
            return;
    }

    private String currentTextOrName(int type)
    {
        return 2 == type || 3 == type ? getName() : 4 == type ? getText() : null;
    }

    /**
     * Returns "" when the start tag is directly followed by its end tag, which includes empty
     * element tags and text that next skips. Failures throw RuntimeException rather than
     * XmlPullParserException.
     */
    public String nextText() throws XmlPullParserException, IOException
    {
        String result = "";
        if (2 != eventType)
            throw new RuntimeException("precondition (START_TAG) violated, " + TYPES[eventType] + " [" + currentTextOrName(eventType) + "] instead");
        next();
        if (4 == eventType)
        {
            result = getText();
            next();
        }
        if (3 != eventType)
            throw new RuntimeException("END_TAG expected, found " + TYPES[eventType] + " [" + currentTextOrName(eventType) + "] instead");
        else
            return result;
    }

    /**
     * Skips at most one TEXT event, whatever its content, and throws RuntimeException if the event
     * reached is not a tag.
     */
    public int nextTag() throws XmlPullParserException, IOException
    {
        next();
        if (4 == eventType)
            next();
        if (3 != eventType && 2 != eventType)
            throw new RuntimeException("unexpected type, found " + TYPES[eventType] + " [" + currentTextOrName(eventType) + "] instead");
        else
            return eventType;
    }

    /**
     * When unread characters remain, they are moved to the front and the reader fills the rest of
     * the array; otherwise the whole array is refilled.
     */
    private void fillBuffer() throws IOException
    {
        if (0 != bufferCount)
        {
            System.arraycopy(buffer, bufferPos, buffer, 0, bufferCount);
            int tempBufferCount = reader.read(buffer, bufferCount, buffer.length - bufferCount);
            if (-1 != tempBufferCount)
                bufferCount += tempBufferCount;
            else
                bufferCount = -1;
            bufferPos = 0;
        } else
        {
            bufferPos = 0;
            bufferCount = reader.read(buffer);
        }
        if (-1 == bufferCount)
            endOfInput = true;
    }

    /**
     * Returns -1 at end of input; otherwise returns the character at bufferPos and advances,
     * refilling only when nothing is left unread.
     */
    private int readChar() throws IOException
    {
        int result = -1;
        if (endOfInput)
            return result;
        if (0 == bufferCount)
        {
            fillBuffer();
            if (endOfInput)
                return result;
        }
        bufferCount--;
        return buffer[bufferPos++];
    }

    /**
     * Returns the character posDelta places ahead without consuming it, refilling when no more
     * than posDelta characters are unread; callers pass only 0 and 1.
     */
    private int peekChar(int posDelta) throws IOException
    {
        int result = -1;
        if (endOfInput)
            return result;
        if (bufferCount <= posDelta)
        {
            fillBuffer();
            if (endOfInput)
                return result;
        }
        return buffer[bufferPos + posDelta];
    }

    private static boolean isWhitespaceChar(int c)
    {
        return 32 == c || 10 == c || 13 == c || 9 == c;
    }

    // states: 1 = name, 2 = unquoted value, 3 = attribute complete, 4 = between tokens
    private void parseAttributes(String attrStr)
    {
        // nexState is the state entered from state 4 at the next significant character, and
        // quoteCount counts quotes of the current value's kind. For `id="5"`: 'i' and 'd' go into
        // name, '=' moves to state 4, the first quote is recorded, '5' switches to state 2 and is
        // appended, and the closing quote reaches state 3, which stores the attribute.
        int state = 1;
        int nexState = 2;
        attributes = null;
        StringBuilder name = new StringBuilder();
        StringBuilder value = new StringBuilder();
        int quoteCount = 0;
        char quoteChar = 0;
        for (int i = 0; i < attrStr.length(); i++)
        {
            char c = attrStr.charAt(i);
            if (4 == state)
            {
                if (32 == c)
                    continue;
                // Only quotes of the first kind count. Two in a row right after '=' mean an empty
                // value: state 3 is set, and the attribute is stored on the following character or
                // by the check after the loop.
                if (('\'' == c || '"' == c) && (0 == quoteCount || quoteChar == c))
                {
                    quoteChar = c;
                    quoteCount++;
                    if (2 == quoteCount && 2 == nexState)
                    {
                        nexState = 1;
                        state = 3;
                    }
                    continue;
                }
                state = nexState;
            }
            if (1 == state)
            {
                if ('=' == c)
                {
                    nexState = 2;
                    state = 4;
                } else
                {
                    name.append(c);
                }
            } else
            if (2 == state)
                if (('\'' == c || '"' == c) && (0 == quoteCount || quoteChar == c))
                {
                    // Only the quote that opened the value closes it; the other kind is kept, so
                    // a="it's" gives it's.
                    nexState = 1;
                    state = 3;
                } else
                {
                    value.append(c);
                }
            if (3 == state)
            {
                // Resetting quoteCount lets the next value use either quote character.
                addAttribute(name.toString(), unescape(value));
                state = 4;
                name.setLength(0);
                value.setLength(0);
                quoteCount = 0;
            }
        }

        // Stores a name left over when the string ends before its value closes.
        if (0 != name.length())
        {
            addAttribute(name.toString(), unescape(value));
            return;
        } else
        {
            return;
        }
    }

    /**
     * Decodes "&#x" hex references and the five predefined entities, and drops any other
     * reference. For example, "a&lt;b&#x41;" gives "a<bA".
     */
    private static String unescape(StringBuilder value)
    {
        StringBuilder unescapeValue = new StringBuilder();
        for (int i = 0; i < value.length(); i++)
            if ('&' == value.charAt(i))
            {
                StringBuilder builderEntity = new StringBuilder();
                // Only the lowercase "&#x" form is read as hex; decimal references fall to the
                // named branch. Each inner loop stops on the ';', which the outer loop's increment
                // then skips.
                if ('#' == value.charAt(i + 1) && 'x' == value.charAt(i + 2) && i + 3 < value.length())
                {
                    for (i += 3; i < value.length() && ';' != value.charAt(i); i++)
                        builderEntity.append(value.charAt(i));

                    unescapeValue.append((char)Integer.parseInt(builderEntity.toString(), 16));
                } else
                {
                    for (; i < value.length() && ';' != value.charAt(i); i++)
                        builderEntity.append(value.charAt(i));

                    switch (builderEntity.toString())
                    {
                    case "&amp":
                        unescapeValue.append('&');
                        break;

                    case "&lt":
                        unescapeValue.append('<');
                        break;

                    case "&gt":
                        unescapeValue.append('>');
                        break;

                    case "&apos":
                        unescapeValue.append('\'');
                        break;

                    case "&quot":
                        unescapeValue.append('"');
                        break;

                    default:
                        break;
                    }
                }
            } else
            {
                unescapeValue.append(value.charAt(i));
            }

        return unescapeValue.toString();
    }

    private void addAttribute(String name, String value)
    {
        // xmlns is dropped because the parser reports no namespaces. The vector is created lazily,
        // so null still means no attributes.
        if (!"xmlns".equals(name))
        {
            if (attributes == null)
                attributes = new Vector<BasePullParser.TagAttribute>();
            TagAttribute att = new TagAttribute(name, value);
            attributes.addElement(att);
        }
    }


}
