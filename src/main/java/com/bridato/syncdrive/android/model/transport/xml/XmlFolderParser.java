/*
 * Reads a folder listing in XML with a pull parser and turns it into a root FolderNode whose files
 * and subfolders are flat lists. parseFolder walks the events in one loop. While only the root
 * folder is open, its child tags fill the root's own fields. While a file or folder element is
 * open, its child tags fill a FileNode or FolderNode, which is added to its list when its end tag
 * arrives. Open subfolders wait on a stack so that a nested folder hands control back to its
 * parent on close. A static totalCount, reset by each constructor, records the count the response
 * reports.
 */
package com.bridato.syncdrive.android.model.transport.xml;

import android.util.Xml;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.FileNode;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Link;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.FolderNode;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.sync.dv.SystemAttributeKeys;
import com.minonia.android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@AutoFactory
public class XmlFolderParser extends BaseParser implements SystemAttributeKeys {

    /**
     * Shared by all instances: each constructor sets it to zero and parseFolder overwrites it from
     * a totalCount attribute, so getTotalCount reports the last value any parser wrote.
     */
    private static int totalCount;

    // Number of file/folder elements currently open; 1 means only the root folder is open.
    private int nestingDepth;

    public static int getTotalCount() {
        return totalCount;
    }

    public XmlFolderParser(@Provided Converter converter, @Provided Log log, InputStream stream) {
            super(converter, log, stream);
            // Resets the shared count so that, during the next parse, the first folder or
            // nodeCollection tag is allowed to set it.
            totalCount = Converter.parseIntValue("0");
    }

    /**
     * Returns the root folder. Its file list holds every file found at any depth, and its
     * subfolder list holds every folder below the root, inner folders before their parents. The
     * lists are attached only if the document ends right after a searchResults, folder or
     * nodeCollection tag; otherwise the root comes back without them. Malformed XML surfaces as
     * XmlPullParserException.
     */
    public final FolderNode parseFolder() throws XmlPullParserException, IOException {

        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the pull parser detect the encoding from the document itself.
        parser.setInput(stream, null);

        // Stays the result when the root element is searchResults or nodeCollection rather than a
        // folder, since only a folder at depth 1 replaces it.
        FolderNode current = new FolderNode();

        int eventType = parser.getEventType();
        FileNode currentFile = null;
        FolderNode currentFolder = null;
        String currentTag = null;
        List<FileNode> files = null;
        List<FolderNode> folders = null;
        // Stack of enclosing subfolders whose end tags are still pending; the innermost open
        // subfolder is held in currentFolder instead.
        List<FolderNode> openFolders = new ArrayList<FolderNode>();

        while (XmlPullParser.END_DOCUMENT != eventType) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    // The parser starts at START_DOCUMENT, so these lists are created once before
                    // any tag is seen.
                    files = new ArrayList<FileNode>();
                    folders = new ArrayList<FolderNode>();
                    currentTag = null;
                    break;
                case XmlPullParser.START_TAG:
                    currentTag = parser.getName();
                    // A file's links (its content, thumbnail and alternates), as the description
                    // factory reads them.
                    if (null != currentFile && currentTag.equalsIgnoreCase("link")) {
                        // The link list is created lazily on a file's first link. Link tags are
                        // read from attributes only and match none of the later branches, so no
                        // element text is consumed for them.
                        if (null == currentFile.getLinks()) {
                            currentFile.setLinks(new ArrayList<Link>());
                        }
                        currentFile.getLinks().add(new Link(parser.getAttributeValue(null, "href"),
                                parser.getAttributeValue(null, "rel"), parser.getAttributeValue(null, "type"),
                                parser.getAttributeValue(null, "width"), parser.getAttributeValue(null, "height")));
                    }
                    // A searchResults tag always sets the count, while a folder or nodeCollection
                    // tag sets it only while it is still zero. With nodeCollection
                    // totalCount="12", for example, the nested folder tags leave 12 in place.
                    if (currentTag.equalsIgnoreCase("searchResults")
                            || ((currentTag.equalsIgnoreCase("folder") || currentTag
                                    .equalsIgnoreCase("nodeCollection")) && totalCount == 0)) {
                        totalCount = Converter.parseIntValue(parser.getAttributeValue(null,
                                "totalCount"));
                    }
                    // A new file replaces the open file reference; its end tag later adds it to
                    // the files list.
                    if (currentTag.equalsIgnoreCase("file")) {
                        currentFile = new FileNode();
                        nestingDepth++;
                    }
                    else if (currentTag.equalsIgnoreCase("folder")
                            && 2 <= parser.getDepth()) {
                        // getDepth() is 1 for the root element, so depth 2 or more marks a
                        // subfolder. The subfolder already open, if any, is pushed so it can be
                        // resumed when this one closes.
                        if (null != currentFolder) {
                            openFolders.add(currentFolder);
                        }
                        currentFolder = new FolderNode();
                        nestingDepth++;
                    }
                    else if (currentTag.equalsIgnoreCase("folder")
                            && 1 == parser.getDepth()) {
                        // The root folder becomes the result, and its own child fields are read by
                        // the next branch.
                        current = new FolderNode();
                        nestingDepth++;
                    }
                    else if (1 == nestingDepth && null == currentFile && null == currentFolder) {
                        if (currentTag.equalsIgnoreCase("name")) {
                            // nextText moves the parser to this element's end tag, so the loop's
                            // next() steps past it and the END_TAG case never sees that element.
                            current.setFileName(parser.nextText());
                        }
                        if (currentTag.equalsIgnoreCase("versionCreated")) {
                            try {
                                current.setCreatedDate(converter.parseDate(parser
                                        .nextText()));
                            } catch (ParseException e) {
                                current.setCreatedDate(new Date());

                            }
                        }
                        if (currentTag.equalsIgnoreCase("parentPath")) {
                            current.setPath(Converter.toPath(parser.nextText()));
                        }
                        if (currentTag.equalsIgnoreCase("size")) {
                            try {
                                // A size that fails to parse is printed and the size is left as it
                                // was.
                                current.setSize(Converter.parseLongValue(parser.nextText()));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                        // For the root, versionCreated and lastModified both write the created
                        // date, and whichever comes later in the document wins. An unreadable date
                        // becomes the current time.
                        if (currentTag.equalsIgnoreCase("lastModified")) {
                            try {
                                current.setCreatedDate(converter.parseDate(parser.nextText()));
                            } catch (ParseException e) {
                                 current.setCreatedDate(new Date());
                            }
                        }
                    }
                    else if (null != currentFile) {

                        if (currentTag.equalsIgnoreCase("name")) {
                            currentFile.setFileName(parser.nextText());
                        }
                        if (currentTag.equalsIgnoreCase("parentPath")) {
                            currentFile.setPath(Converter.toPath(parser.nextText()));
                        }
                        if (currentTag.equalsIgnoreCase("size")) {
                            try {
                                currentFile.setSize(Converter.parseLongValue(parser.nextText()));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }

                        // versionCreated fills the date only when nothing has set it, whereas
                        // lastModified below always overwrites, so lastModified wins in either
                        // order. A failed parse here leaves the date unchanged.
                        if (currentTag.equalsIgnoreCase("versionCreated")
                                && currentFile.getCreatedDate() == null) {
                                    try {
                                        currentFile.setCreatedDate(converter.parseDate(parser
                                                .nextText()));
                                    } catch (ParseException e) {

                        }
                        }

                        if (currentTag.equalsIgnoreCase("lastModified")) {
                            try {
                                currentFile.setCreatedDate(converter.parseDate(parser
                                        .nextText()));
                            } catch (ParseException e) {
                                currentFile.setCreatedDate(new Date());
                            }
                        }

                        // The name attribute picks which file field receives the element text.
                        // Names not listed here are skipped, and their text is not read.
                        if (currentTag.equalsIgnoreCase("systemAttribute")) {

                            String attributeName = parser.getAttributeValue(null, "name");

                            if (attributeName.equalsIgnoreCase(
                                    "Timeline-Date")) {

                                try {
                                    currentFile.setTimelineDate(converter.parseDate(parser.nextText()));
                                } catch (ParseException e) {
                                }

                            } else if (attributeName
                                    .equalsIgnoreCase("Mime-Type")) {

                                currentFile.setMimeType(parser.nextText());

                            }
                            else if (attributeName
                                    .equalsIgnoreCase("Album")) {

                                currentFile.setAlbum(parser.nextText());

                            }
                            else if (attributeName
                                    .equalsIgnoreCase("Artist")) {

                                currentFile.setArtist(parser.nextText());

                            }
                            else if (attributeName
                                    .equalsIgnoreCase("Duration")) {

                                currentFile.setDuration(parser.nextText());

                            }
                            else if (attributeName
                                    .equalsIgnoreCase("Genre")) {

                                currentFile.setGenre(parser.nextText());

                            }
                            else if (attributeName
                                    .equalsIgnoreCase("Width")) {
                                currentFile.setWidth(parser.nextText());

                            }
                            else if (attributeName
                                    .equalsIgnoreCase("Height")) {
                                currentFile.setHeight(parser.nextText());

                            }
                            else if (attributeName
                                    .equalsIgnoreCase("Title")) {

                                currentFile.setTitle(parser.nextText());

                            } else if (attributeName
                                    .equalsIgnoreCase("Track")) {

                                currentFile.setTrack(parser.nextText());

                            }

                        }
                        // Checksum, content token, extension and repository are copied as plain
                        // text.
                        if (currentTag.equalsIgnoreCase("checksum")) {
                            currentFile.setChecksum(parser.nextText());
                        }
                        if (currentTag.equalsIgnoreCase("contentToken")) {
                            currentFile.setContentToken(parser.nextText());

                        }
                        if (currentTag.equalsIgnoreCase("extension")) {
                            currentFile.setExtension(parser.nextText());
                        }
                        if (currentTag.equalsIgnoreCase("repository")) {
                            currentFile.setRepository(parser.nextText());
                        }

                    }
                    else if (null != currentFolder) {
                        // Fields of the innermost open subfolder, read by the same rules as for
                        // files but without links or system attributes.
                        if (currentTag.equalsIgnoreCase("name")) {
                            currentFolder.setFileName(parser.nextText());
                        }
                        if (currentTag.equalsIgnoreCase("parentPath")) {
                            currentFolder.setPath(Converter.toPath(parser.nextText()));
                        }
                        if (currentTag.equalsIgnoreCase("size")) {
                            try {
                                currentFolder.setSize(Converter.parseLongValue(parser.nextText()));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }

                        if (currentTag.equalsIgnoreCase("versionCreated")
                                && currentFolder.getCreatedDate() == null) {
                                    try {
                                        currentFolder.setCreatedDate(converter
                                                .parseDate(parser.nextText()));
                                    } catch (ParseException e) {

                        }
                        }

                        // As for files, lastModified takes precedence over versionCreated and
                        // falls back to the current time when unreadable.
                        if (currentTag.equalsIgnoreCase("lastModified")) {
                            try {
                                currentFolder.setCreatedDate(converter.parseDate(parser
                                        .nextText()));
                            } catch (ParseException e) {
                                currentFolder.setCreatedDate(new Date());
                            }
                        }

                        if (currentTag.equalsIgnoreCase("repository")) {
                            currentFolder.setRepository(parser.nextText());
                        }

                    }

                    break;
                case XmlPullParser.END_TAG:
                    // Only elements not consumed by nextText arrive here, which includes every
                    // file and folder element.
                    currentTag = parser.getName();

                    if (currentTag.equalsIgnoreCase("file")) {
                        // Closing a file lowers the depth and appends the file to the single flat
                        // list, whatever folder it sat in.
                        nestingDepth--;
                        if (null != currentFile) {

                            files.add(currentFile);

                            currentFile = null;
                        }
                    }

                    if (currentTag.equalsIgnoreCase("folder")) {
                        nestingDepth--;
                        if (null != currentFolder) {

                            // Closing a subfolder appends it and resumes its parent from the
                            // stack. For root > A > B, B closes first, giving [B] with A current;
                            // then A closes, giving [B, A] with nothing current. Closing the root
                            // finds no current subfolder and only lowers the depth.
                            folders.add(currentFolder);
                            currentFolder = openFolders.isEmpty() ? null
                                    : openFolders.remove(openFolders.size() - 1);
                        }
                    }
                    break;
                default:
                    // Text and other non-tag events clear the remembered tag name.
                    currentTag = null;
                    break;
            }

            eventType = parser.next();

            // currentTag still holds the name from the event just handled, so the lists are
            // attached only when the end of the document directly follows a searchResults, folder
            // or nodeCollection tag.
            if (XmlPullParser.END_DOCUMENT == eventType
                    && (currentTag.equalsIgnoreCase("searchResults")
                            || currentTag.equalsIgnoreCase("folder") || "nodeCollection"
                                .equalsIgnoreCase(currentTag))) {

                if (null != current) {
                    current.setFiles(files);
                    current.setSubFolders(folders);
                }

            }
        }
        // closeStream comes from BaseParser and releases the input once the whole document has
        // been read.
        closeStream();
        return current;
    }
}
