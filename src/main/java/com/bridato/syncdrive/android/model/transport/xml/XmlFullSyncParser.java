/*
 * Streams a sync response in XML into a Commands object, building one delete, store-file or
 * store-folder command per element and filling its properties from the child tags. When a command
 * element closes, the command is added to its list, and notifyCallback may hand the accumulated
 * commands to the callback as a batch. A PROCESSED reply clears the lists, and a CANCELED reply
 * stops the loop. The stream is closed even if parsing fails, and the returned Commands hold
 * whatever no batch call cleared.
 */
package com.bridato.syncdrive.android.model.transport.xml;

import android.util.Xml;

import com.bridato.lcc.dv.model.Attribute;
import com.bridato.lcc.dv.model.Command;
import com.bridato.lcc.dv.model.Commands;
import com.bridato.lcc.dv.model.Delete;
import com.bridato.lcc.dv.model.StoreFile;
import com.bridato.lcc.dv.model.StoreFolder;
import com.bridato.lcc.dv.model.UserDetails;
import com.bridato.syncdrive.android.model.util.Converter;
import com.minonia.android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlFullSyncParser extends BaseParser {

    /**
     * Receives batches during parsing. PROCESSED tells the parser to clear its lists, CANCELED
     * ends the parse, and IGNORED keeps the commands so they are offered again, with more, after
     * the next command closes.
     */
    public static interface ProcessCommandsCallback {
        enum Result {
            IGNORED,
            PROCESSED,
            CANCELED
        }

        Result process(Commands cmds);

    }

    /**
     * Number of queued commands that triggers the callback; -1 turns batching off so all commands
     * are returned at the end.
     */
    private final int BATCH_SIZE;

    private final ProcessCommandsCallback callback;


    public XmlFullSyncParser(Converter converter, Log log, InputStream stream, int batchSize,
            ProcessCommandsCallback callback) {
        super(converter, log, stream);

        BATCH_SIZE = batchSize;
        this.callback = callback;
    }

    public final Commands parseCommands() throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(stream, null);

        Commands cmds;

        int eventType = parser.getEventType();
        String currentTag = null;
        Command cmd = null;
        UserDetails details = null;
        // Set when the callback answers CANCELED; it ends the loop before another event is read.
        boolean callbackCanceled = false;

        cmds = new Commands();

        try {

        while (XmlPullParser.END_DOCUMENT != eventType && !callbackCanceled) {
            switch (eventType) {
            case XmlPullParser.START_TAG:
                currentTag = parser.getName();

                // Each command tag starts a new command and takes its path from the path
                // attribute. The command is filed only when its matching end tag arrives.
                if (currentTag.equalsIgnoreCase("delete")) {
                    cmd = new Delete();
                    applyPath(parser, cmd);
                }
                else if (currentTag.equalsIgnoreCase("storeFile")) {
                    cmd = new StoreFile();

                    applyPath(parser, cmd);
                }
                else if (currentTag.equalsIgnoreCase("storeFolder")) {
                    cmd = new StoreFolder();

                    applyPath(parser, cmd);
                }
                else if (currentTag.equalsIgnoreCase("author")) {
                    // Author details are gathered from the phone, email and name tags that follow,
                    // and are attached to the command when author closes.
                    details = new UserDetails();
                }
                else if (currentTag.equalsIgnoreCase("systemAttribute")
                        || currentTag.equalsIgnoreCase("clientAttribute")) {
                    // Both attribute kinds are stored under their tag name as a name and value
                    // pair: the name comes from the name attribute and the value from the element
                    // text.
                    if (null != cmd) {
                        Attribute attr = new Attribute();
                        attr.setName(parser.getAttributeValue(null, "name"));
                        attr.setValue(parser.nextText());

                        cmd.setProperty(currentTag, attr);
                    }
                }
                else if (currentTag.equalsIgnoreCase("size")) {
                    try {
                        if (null != cmd) {
                            cmd.setProperty(
                                    currentTag,
                                    Converter.parseLongValue(parser.nextText()));
                        }
                    } catch (ParseException e) {
                        // A size that cannot be parsed is logged and not stored.
                        log.verboseWithThrowable(
                                "XmlFullSyncParser",
                                "Can't parse size value", e);
                    }
                }
                else if (currentTag.equalsIgnoreCase("versionCreated")
                        || currentTag.equalsIgnoreCase("commentsUpdated")) {
                    try {
                        if (null != cmd) {
                            cmd.setProperty(
                                   currentTag,
                                    converter.parseDate(parser
                                            .nextText()));
                        }
                    } catch (ParseException e) {
                        log.warn("XmlFullSyncParser",
                                "Can't parse %s value",
                                currentTag, e);
                    }
                }
                else if (currentTag.equalsIgnoreCase("commentCount")
                        || currentTag.equalsIgnoreCase("version")
                        || currentTag.equalsIgnoreCase("fromVersion")) {
                    // These counters are stored as ints parsed from the element text.
                    if (null != cmd) {
                        cmd.setProperty(
                                currentTag,
                                Converter.parseIntValue(parser.nextText()));
                    }
                }
                else if (currentTag.equalsIgnoreCase("phone")
                        || currentTag.equalsIgnoreCase("email")
                        || currentTag.equalsIgnoreCase("firstName")
                        || currentTag.equalsIgnoreCase("lastName")) {
                    if (null != details) {
                        details.setProperty(
                                currentTag,
                                parser.nextText());
                    }
                }
                else {
                    // Any other tag inside an open command is stored as text under its own tag
                    // name. Outside a command, such as at the root element, no text is read.
                    if (null != cmd) {
                        cmd.setProperty(
                                currentTag,
                                parser.nextText());
                    }
                }
                break;
            case XmlPullParser.END_TAG:
                currentTag = parser.getName();

                if (currentTag.equalsIgnoreCase("delete")) {
                    if (null != cmd) {
                        // The command is filed and cmd cleared before the callback runs, so a
                        // PROCESSED batch already includes this command.
                        cmds.getDeletes().addElement(cmd);
                        cmd = null;

                        if (notifyCallback(cmds) == ProcessCommandsCallback.Result.CANCELED) {
                            callbackCanceled = true;
                        }
                    }
                }
                else if (currentTag.equalsIgnoreCase("storeFile")) {
                    if (null != cmd) {
                        cmds.getStoreFiles().addElement(cmd);
                        cmd = null;

                        if (notifyCallback(cmds) == ProcessCommandsCallback.Result.CANCELED) {
                            callbackCanceled = true;
                        }
                    }
                }
                else if (currentTag.equalsIgnoreCase("storeFolder")) {
                    if (null != cmd) {
                        cmds.getStoreFolders().addElement(cmd);
                        cmd = null;

                        if (notifyCallback(cmds) == ProcessCommandsCallback.Result.CANCELED) {
                            callbackCanceled = true;
                        }
                    }
                }
                else if (currentTag.equalsIgnoreCase("author")) {
                    // The author block becomes a property of the open command. Outside a command
                    // the details stay pending until the next author tag replaces them.
                    if (null != cmd && null != details) {
                        cmd.setProperty(
                                currentTag,
                                details);
                        details = null;
                    }
                }
                break;
            }

            eventType = parser.next();
        }
        } finally {
            // Runs whether the loop finishes, is canceled or throws, so the input is released on
            // every exit from the loop.
            closeStream();
        }

        // A last check after the loop calls the callback only if what is left still reaches the
        // batch size. With a batch size of 10 and 23 commands, all PROCESSED, the callback sees 10
        // and then 10, and the last 3 come back in the returned object.
        notifyCallback(cmds);

        return cmds;
    }

    private static void applyPath(final XmlPullParser parser, final Command cmd) {
        cmd.setPath(parser.getAttributeValue(null, "path"));
    }

    /**
     * Returns IGNORED without calling anyone when there is no callback, batching is off, or fewer
     * than BATCH_SIZE commands are queued.
     */
    private ProcessCommandsCallback.Result notifyCallback(Commands cmds) {
        ProcessCommandsCallback.Result result = ProcessCommandsCallback.Result.IGNORED;

        if (null != callback && BATCH_SIZE != -1) {
            // The threshold counts all three lists together, so with BATCH_SIZE 2, one delete plus
            // one stored file triggers a call.
            if (cmds.getDeletes().size() + cmds.getStoreFiles().size() + cmds.getStoreFolders().size() >= BATCH_SIZE) {
                result = callback.process(cmds);

                if (result == ProcessCommandsCallback.Result.PROCESSED) {
                    cmds.getDeletes().clear();
                    cmds.getStoreFiles().clear();
                    cmds.getStoreFolders().clear();
                }
            }
        }

        return result;
    }
}
