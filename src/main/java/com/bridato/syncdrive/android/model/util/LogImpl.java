package com.bridato.syncdrive.android.model.util;

import android.content.Context;
import android.text.TextUtils;

import com.minonia.android.util.Log;
import com.minonia.mockable.java.lang.ThreadUtils;

import java.io.StringReader;
import java.io.StringWriter;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Logs through android.util.Log with "VZ" before the tag and the thread id before the message.
 * Nothing is logged until setEnabled(true), because enabled starts false.
 */
@Singleton
public class LogImpl implements Log {

    private boolean enabled;
    private boolean logStackTrace;
    private String tagPrefix = "VZ";
    private final ThreadUtils threadUtils;
    private Context context;

    @Inject
    public LogImpl(ThreadUtils threadUtils, Context context) {
        this.threadUtils = threadUtils;
        this.context = context;
    }

    /**
     *
     * Returns true if logging is enabled
     *
     * @return returns boolean value
     */
    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    /**
     *
     * Sets logging enable or disable
     *
     * @param enabled
     *            - true logging enable, false logging disable
     */
    @Override
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * For example, thread 12 gives "[12]\t ".
     */
    private String threadInfo() {
        return String.format("[%d]\t ", ThreadUtils.currentThread().getId());
    }

    /**
     *
     * Logs a formatted message at debug level
     *
     * @param tag
     *            - tag name to show
     * @param message
     *            - message to show
     * @param arguments
     *            - variables need to display
     * @return result of the platform log call, or 0 when nothing is logged
     */
    @Override
    public final int verboseFormat(String tag, String message, Object... arguments) {
        // When disabled, the message is not formatted and no caller lookup is done; the method
        // returns 0.
        message = prependCallerInfo(enabled ? formatMessage(message, arguments) : message);
        return enabled && message != null ? android.util.Log.d(tagPrefix + tag, threadInfo() + message) : 0;
    }

    /**
     *
     * Logs a formatted message with a throwable at error level
     *
     * @param tag
     *            - tag name to show
     * @param message
     *            - message to show
     * @param t
     *            - throwable object
     * @param arguments
     *            - variables need to display
     * @return result of the platform log call, or 0 when nothing is logged
     */
    @Override
    public final int verboseWithThrowable(String tag, String message, Throwable t, Object... arguments) {
        message = prependCallerInfo(enabled ? formatMessage(message, arguments) : message);
        return enabled && message != null ? android.util.Log.e(tagPrefix + tag, threadInfo() + message, t) : 0;
    }

    /**
     *
     * Logs a formatted message at error level
     *
     * @param tag
     *            - tag name to show
     * @param message
     *            - message to show
     * @param arguments
     *            - variables need to display
     * @return result of the platform log call, or 0 when nothing is logged
     */
    @Override
    public final int warn(String tag, String message, Object... arguments) {
        message = prependCallerInfo(enabled ? formatMessage(message, arguments) : message);
        return enabled && message != null ? android.util.Log.e(tagPrefix + tag, threadInfo() + message) :0;
    }

    /**
     * Logs a formatted message at verbose level.
     */
    @Override
    public final int info(String tag, String message, Object... arguments) {
        message = prependCallerInfo(enabled ? formatMessage(message, arguments) : message);
        return enabled && message != null ? android.util.Log.v(tagPrefix + tag, threadInfo() + message) : 0;
    }

    /**
     * Logs a formatted message at info level.
     */
    @Override
    public final int debug(String tag, String message, Object... arguments) {
        message = prependCallerInfo(enabled ? formatMessage(message, arguments) : message);
        return enabled && message != null ? android.util.Log.i(tagPrefix + tag, threadInfo() + message) : 0;
    }

    /**
     * Logs a formatted message at warn level.
     */
    @Override
    public final int error(String tag, String message, Object... arguments) {
        message = prependCallerInfo(enabled ? formatMessage(message, arguments) : message);
        return enabled && message != null ? android.util.Log.w(tagPrefix + tag, threadInfo() + message) : 0;
    }

    /**
     * Logs a throwable at warn level.
     *
     * @param tag
     *            - tag name to show
     * @param t
     *            - throwable object
     * @return result of the platform log call, or 0 when nothing is logged
     */
    @Override
    public final int verboseError(String tag, Throwable t) {
        // Logs only the thread prefix and the throwable, with no message text.
        return enabled ? android.util.Log.w(tagPrefix + tag, threadInfo(), t) : 0;
    }

    /**
     * Logs content passed as an xml string in indented form.
     *
     * @param tag - tag name of the log message
     * @param xmlContent - xmlFormatted string
     */
    @Override
    public final int verbose(String tag, String xmlContent) {
        // Always returns 0. Empty or null content logs a notice instead of being parsed.
        boolean isTagEnabled = isEnabled();
        if (isTagEnabled) {
            if (TextUtils.isEmpty(xmlContent)) {
                verboseFormat(tag, "Empty/Null xml Content");
                return 0;
            }
            try {
                StreamSource xmlInput = new StreamSource(new StringReader(xmlContent));
                StreamResult xmlOutput = new StreamResult(new StringWriter());
                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                try {
                    // keep external DTDs and stylesheets from being fetched
                    transformerFactory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
                    transformerFactory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalStylesheet", "");
                } catch (IllegalArgumentException ignored) {
                    // attributes not supported by this implementation
                }
                Transformer transformer = transformerFactory.newTransformer();
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
                transformer.transform(xmlInput, xmlOutput);
                // Breaks the line after the first '>' only, e.g. "<?xml ...?><a>" becomes "<?xml
                // ...?>\n<a>".
                String xmlString = xmlOutput.getWriter().toString().replaceFirst(">", ">\n");
                // Passed with no arguments, so any '%' in the XML is not taken as a format
                // specifier.
                verboseFormat(tag, xmlString);
            } catch (TransformerException e) {
                warn(tag, (e.getCause() != null ? e.getCause().getMessage() : e.getMessage()) + "\n" + xmlContent);
            }
        }
        return 0;
    }

    /**
     * Generates warn for throwable object;
     *
     * @param tag
     *            - tag name to show
     * @param message
     *            - message to show
     * @param t
     *            - throwable object
     * @param arguments
     *            - any object
     * @return result of the platform log call, or 0 when nothing is logged
     */
    @Override
    public final int warnWithThrowable(String tag, String message, Throwable t, Object... arguments) {
        message = prependCallerInfo(enabled ? formatMessage(message, arguments) : message);
        return enabled && message != null ? android.util.Log.w(tagPrefix + tag, threadInfo() + message, t) : 0;
    }

    /**
     * Formats only when arguments are given, so a message with a literal '%' and no arguments
     * passes through unchanged. With arguments, a bad format string throws.
     */
    private static String formatMessage(String message, Object... arguments) {
        return arguments.length > 0 && message != null ? String.format(message, arguments) : message;
    }

    /**
     *
     * Sets whether the caller's location is prepended to log messages
     *
     * @param debugEnabled
     *            - flag to prepend the caller's location
     */
    @Override
    public final void setDebugEnabled(boolean debugEnabled) {
        // Turns the caller location prefix on or off. It has effect only while logging is enabled.
        logStackTrace = debugEnabled;
    }

    /**
     * Adds "File:line:Class.method" and a tab before the message, e.g.
     * "Foo.java:42:com.x.Foo.bar\tmessage". A native caller is shown through its toString.
     */
    private String prependCallerInfo(String message) {
        if (enabled && logStackTrace && message != null) {
            String elementName = null;
            String name = this.getClass().getName();
            StackTraceElement[] elements = ThreadUtils.currentThread().getStackTrace();
            StackTraceElement element = null;
            // the frame after the outermost frame of this class is the caller
            for (int index = elements.length - 1; 0 < index; --index) {
                if (name.equals(elements[index].getClassName())) {
                    element = elements[1 + index];
                    break;
                }
            }
            if (null != element) {
                elementName = element.isNativeMethod() ? element.toString() : String.format("%s:%d:%s.%s", element.getFileName(), element.getLineNumber(),
                        element.getClassName(), element.getMethodName());
            }
            return null != elementName ? elementName + '\t' + message : message;
        } else {
            return message;
        }
    }

    /**
     * Returns the tag, shortened to its first and last five characters when debug mode is off
     * @param tag tag before converting
     */
    @Override
    public final String getTag(String tag) {
        // The preference defaults to true, so tags are shortened only when in_debug_mode is
        // explicitly false. For example, "SyncManagerService" becomes "SyncM......rvice", and tags
        // of 10 characters or fewer stay whole.
        if (!context.getSharedPreferences("GeneralPref", Context.MODE_PRIVATE)
                .getBoolean("in_debug_mode", true) && tag != null && tag.length() > 10) {
            return tag.substring(0, 5) + "......" + tag.substring(tag.length() - 5, tag.length());
        }
        return tag;
    }
}
